package GardeZa;

/**
 * equals compares only format and is false when format is null; getName reads format.name, so it
 * throws when format is null, as it is after construction.
 */
public class ResultInfo extends LineConstants
{
	ResultFormat format = null;
	String name = "";
	String message = "";
	int code = 0;
	String status = "";
	String detail = "";
	int flags = 0;
	String defaultMessage = "Available.";

	StreamListener2 listener = null;

	public ResultInfo(StreamListener2 listener)
	{
		status = "";
		format = null;
		message = "";
		name = "";
		code = 0;

		this.listener = listener;
	}

	public ResultInfo()
	{
		this(null);
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj instanceof ResultInfo)
		{
			return format != null && format.equals(((ResultInfo)obj).format);
		}
		else if (obj instanceof ResultFormat)
		{
			return format != null && format.equals(obj);
		}

		return false;	
	}

	@Override
	public int hashCode()
	{
		return format == null ? 0 : format.hashCode();
	}

	public String getStatus()
	{
		return status;
	}

	public String getName()
	{
		return format.name;
	}

	public String getMessage()
	{
		return message;
	}

	public String getDetail()
	{
		return name;
	}

	public int getCode()
	{
		return code;
	}

	public void setStatus(String status)
	{
		this.status = status;

		if (listener != null)
		{
			listener.statusChanged(this);
		}
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();	
	}
}
