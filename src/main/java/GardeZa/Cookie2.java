/*
 * Holds one cookie's name, value, expires, domain, path, secure flag and session-only flag. parse
 * builds a cookie from a header string: the first parsed parameter supplies the name and value,
 * the other fields are looked up by attribute name, and the result is marked as not session-only.
 * Equality matches a String by name and another cookie by name, domain and path.
 */
package GardeZa;

import java.util.Vector;

public class Cookie2 extends CertificateBase
{
	/**
	 * Returns null when the header yields no parameters. The "secure" attribute counts by its
	 * presence alone and needs no value.
	 */
	public static Cookie2 parse( String entry )
	{
		Vector values = HeaderParameter.parseHeader( entry );
		if ( values.size() > 0 )
		{
			HeaderParameter prop = (HeaderParameter)values.elementAt( 0 );
			String name = prop.getName();
			String value = prop.getValue();

			String expires = HeaderParameter.findValue( values, "expires" );
			String domain = HeaderParameter.findValue( values, "domain" );
			String path = HeaderParameter.findValue( values, "path" );
			boolean secure = HeaderParameter.containsName( values, "secure" );
			return new Cookie2( name, value, expires, domain, path, secure, false );
		}
		else
		{
			return null;
		}
	}

	private String name;
	private String value;
	private String expires;
	private String domain;
	private String path;
	private boolean secure;
	private boolean sessionOnly;

	/**
	 * The shorter constructors fill the missing text fields with empty strings, clear secure and
	 * mark the cookie session-only.
	 */
	public Cookie2()
	{
		this( "", "", "", "", "", false, true );
	}

	public Cookie2( String name, String value )
	{
		this( name, value, "", "", "", false, true );
	}

	public Cookie2( String name, String value, String expires,
			String domain, String path, boolean secure, boolean sessionOnly )
	{
		this.name = name;
		this.value = value;
		this.expires = expires;
		this.domain = domain;
		this.path = path;
		this.secure = secure;
		this.sessionOnly = sessionOnly;
	}

	public String getName()
	{
		return this.name;
	}

	public String getValue()
	{
		return this.value;
	}
	
	public String getExpires()
	{
		return this.expires;
	}
	
	public String getDomain()
	{	
		return this.domain;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public boolean isSecure()
	{
		return this.secure;
	}
	
	public void setName( String value )
	{
		this.name = value;
	}

	public void setValue( String value )
	{
		this.value = value;
	}

	public boolean isSessionOnly()
	{
		return this.sessionOnly;
	}

	@Override
	public boolean equals( Object obj )
	{
		// A String argument is compared with the name alone, so equals("sid") is true for a cookie
		// named sid.
		if ( obj instanceof String )
    {
      return this.name.equals( obj );
    }
		else if ( obj instanceof Cookie2 )
		{
			Cookie2 cookie = (Cookie2)obj;
			return this.name.equals( cookie.name )
					&& this.domain.equals( cookie.domain )
					&& this.path.equals( cookie.path );
		}
		else
		{
			return super.equals( obj );
		}
	}

	@Override
	public int hashCode()
	{
		// hashCode uses the name alone, so cookies that are equal by name, domain and path
		// hash alike in hash-based collections.
		return this.name.hashCode();
	}

	@Override
	public String toString()
	{
		return this.name + "=" + this.value;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}
}
