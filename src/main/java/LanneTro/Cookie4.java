/*
 * Holds one cookie's name, value and attributes, and builds one from a header string through
 * HeaderParameter. parse takes the first parameter as the name and value, looks up expires, domain
 * and path by name, and treats the presence of secure as true. Equality with another Cookie4
 * compares name, domain and path, while equality with a String compares the name only.
 */
package LanneTro;

import java.util.Vector;

public class Cookie4 extends AbstractSettings
{
	private String name;
	private String value;
	private String expires;
	private String domain;
	private String path;
	private boolean secure;
	private boolean httpOnly;
	
	public static Cookie4 parse(String s)
	{
		Vector vector = HeaderParameter.parse(s);
		// A header that yields no parameters gives null rather than an empty cookie, so callers
		// must check the result.
		if(vector.size() > 0)
		{
			HeaderParameter header = (HeaderParameter)vector.elementAt(0);
			String name = header.getName();
			String value = header.getValue();
			String expires = HeaderParameter.find(vector, "expires");
			String domain = HeaderParameter.find(vector, "domain");
			String path = HeaderParameter.find(vector, "path");
			boolean secure = HeaderParameter.contains(vector, "secure");
			// Parsed cookies always get httpOnly false, while the two shorter constructors set it
			// to true.
			return new Cookie4(name, value, expires, domain, path, secure, false);
		} else
		{
			return null;
		}
	}

	public Cookie4()
	{
		// Empty strings rather than null for domain and path let equals call domain.equals and
		// path.equals on cookies built this way without a null check.
		this("", "", "", "", "", false, true);
	}

	public Cookie4(String name, String value)
	{
		this(name, value, "", "", "", false, true);
	}

	public Cookie4(String name, String value, String expires, String domain, String path, boolean secure, boolean httpOnly)
	{
		this.name = name;
		this.value = value;
		this.expires = expires;
		this.domain = domain;
		this.path = path;
		this.secure = secure;
		this.httpOnly = httpOnly;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public String getExpires()
	{
		return expires;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getPath()
	{
		return path;
	}

	public boolean isSecure()
	{
		return secure;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public void setValue(String value)
	{
		this.value = value;
	}

	public boolean isHttpOnly()
	{
		return httpOnly;
	}

	@Override
	public boolean equals(Object o)
	{
		// A String matches by name alone, so a cookie named sid equals "sid"; the reverse call
		// "sid".equals(cookie) is false, so the relation is not symmetric.
		if(o instanceof String)
			return name.equals(o);
		if(o instanceof Cookie4)
		{
			Cookie4 that = (Cookie4)o;
			return name.equals(that.name) && domain.equals(that.domain) && path.equals(that.path);
		} else
		{
			return super.equals(o);
		}
	}

	@Override
	public int hashCode()
	{
		// Uses the name only, which every form of equality compares.
		return name == null ? 0 : name.hashCode();
	}

	@Override
	public String toString()
	{
		return name + "=" + value;
	}

	@Override
	public Object clone()
		throws CloneNotSupportedException
	{
		return super.clone();
	}
}
