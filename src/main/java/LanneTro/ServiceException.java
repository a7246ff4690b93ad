/*
 * Exception carrying an integer code, with static helpers that read the message or code from any
 * Throwable. Constructors that wrap a cause take the code from it when it is a ConfigException and
 * use SYSTEM_ERROR otherwise. getCode returns the code kept in errorCode.
 */
package LanneTro;

public class ServiceException extends ConfigException
{
    public final static int UNKNOWN_CODE = -1;
    /**
     * No error occurred.
     */
    public final static int NO_ERROR = 0;	
	public final static int USER_ERROR = 699;
	/**
	* Indicates some kind of program implementation error or system error.
	**/
	public final static int SYSTEM_ERROR = 700;				
		
	public static String messageOf(Throwable t)
	{
			return t.getMessage();
	}

	public static String describe(Throwable t) { return messageOf(t); }
	
	/**
	 * When trim is true, only spaces, tabs, CR and LF are stripped from both ends, so two spaces,
	 * x and a newline become x. An all-whitespace message becomes empty, and a null message stays
	 * null.
	 */
	public static String trimmedMessageOf(Throwable t,boolean trim)
	{
		String v=messageOf(t);
		if (v!=null && trim)
		{
			// trim it.
			int start=0;
			int end;
			end=v.length()-1;
			while(start<=end && (v.charAt(start)==' ' || v.charAt(start)=='\t' || v.charAt(start)=='\r' || v.charAt(start)=='\n'))
			{
				start++;
			}	
			while(start<=end && (v.charAt(end)==' ' || v.charAt(end)=='\t' || v.charAt(end)=='\r' || v.charAt(end)=='\n'))
			{
				end--;
			}
			if (start>end) // empty
			{
				v="";
			}
			else
			{
				v=v.substring(start,end+1);
			}
		}
		return v;
	}
	
	public static int codeOf(Throwable t)
	{
		return codeOfThrowable(t);
	}

	/**
	 * Any throwable that is not a ConfigException, including null, counts as SYSTEM_ERROR.
	 */
	private static int codeOfThrowable(Throwable t)
	{
		if (t instanceof  ConfigException)
		{
			return ((ConfigException) t).getCode();
		}
		return SYSTEM_ERROR;
	}

    // Returns a short error description.
	private static String descriptionOf(Throwable t)
	{
		// A cause that is not a ConfigException has its message prefixed with System error.
		if (t instanceof  ConfigException) return ((ConfigException) t).getMessage();
		
		return "System error: " + messageOf(t);
	} 
	
    private int errorCode = NO_ERROR;

    public ServiceException(Throwable originalEx,int code,String description)
    {
        super(originalEx,code,description);
        this.errorCode = code;
    }

    public ServiceException(int code,String description)
    {
        this(null,code,description);
    }
    
    /**
     * Without a cause, the code defaults to NO_ERROR, which is 0.
     */
    public ServiceException(String description)
   	{
   	    this(NO_ERROR ,description);
   	}

    public ServiceException(Throwable originalEx,String description)
    {
        this(originalEx,codeOfThrowable(originalEx),description);            
    }

    /**
     * Both the description and the code come from the cause; for a ConfigException, its own
     * message and code are reused.
     */
    public ServiceException(Throwable originalEx)
    {
        this(originalEx,descriptionOf(originalEx));
    }

    public int getCode()
    {
        return errorCode;
    }
    

}
