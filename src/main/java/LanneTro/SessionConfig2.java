package LanneTro;

import java.util.Vector;

/**
 * A plain holder for connection and session settings. The strings default to empty and are stored
 * without checks.
 */
public class SessionConfig2
{
	private byte[] data = SecurityProviderBase.EMPTY_BYTES;
	private int count = 0;
	private String host = "";
	private String domain = "";
	private String user = "";
	private String password = "";
	private String database = "";
	private String charset = "";
	private String encoding = "";
	private String schema = "";
	private String catalog = "";
	private String pattern = "";
	private String prefix = "";
	private String suffix = "";
	private String comment = "";
	private boolean enabled = false;
	private Vector params = new Vector();

	SessionConfig2()
	{
	}

	public byte[] getData()
	{
		return data;
	}

	/**
	 * Keeps its own copy of the array; getData returns the stored array itself.
	 */
	public void setData(byte[] data)
	{
		this.data = StringUtil5.copy(data);
	}

	public String getHost()
	{
		return host;
	}

	public void setHost(String host)
	{
		this.host = host;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public Vector getParams()
	{
		return params;
	}

	public void setParams(Vector params)
	{
		// Keeps the given Vector itself, so later changes made by the caller show through.
		this.params = params;
	}

	public String getUser()
	{
		return user;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getDatabase()
	{
		return database;
	}

	public void setDatabase(String database)
	{
		this.database = database;
	}

	public int getCount()
	{
		return count;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	public String getCharset()
	{
		return charset;
	}

	public void setCharset(String charset)
	{
		this.charset = charset;
	}

	public String getEncoding()
	{
		return encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}

	public String getSchema()
	{
		return schema;
	}

	public void setSchema(String schema)
	{
		this.schema = schema;
	}

	public String getCatalog()
	{
		return catalog;
	}

	public void setCatalog(String catalog)
	{
		this.catalog = catalog;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	public String getPrefix()
	{
		return prefix;
	}

	public void setPrefix(String prefix)
	{
		this.prefix = prefix;
	}

	public String getSuffix()
	{
		return suffix;
	}

	public void setSuffix(String suffix)
	{
		this.suffix = suffix;
	}

	public String getComment()
	{
		return comment;
	}

	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}
}
