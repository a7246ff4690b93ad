/*
 * Represents a cookie with name, value, expires, domain, path, secure and discard fields. It is
 * built directly or by parse from a header string. parse takes the first header parameter as the
 * name and value and looks up the other attributes by name among the parsed parameters. Cookies
 * from parse have discard false, while both shorter constructors set it true. Equality compares
 * name, domain and path, and a String argument compares with the name alone.
 */
package GardeZa;

import java.util.Vector;

public class HttpCookie extends CertificateBase
{
    // Methods
    public static HttpCookie parse(String data)
    {
        Vector parameters = HeaderParameter.parseHeader(data);
        if (parameters.size() > 0)
        {
            HeaderParameter keyValuePair = (HeaderParameter) parameters.elementAt(0);
            String name = keyValuePair.getName();
            String theValue = keyValuePair.getValue();
            String expires = HeaderParameter.findValue(parameters, "expires");
            String domain = HeaderParameter.findValue(parameters, "domain");
            String path = HeaderParameter.findValue(parameters, "path");
            // secure takes no value: its presence among the parameters alone sets the flag.
            boolean secure = HeaderParameter.containsName(parameters, "secure");
            return new HttpCookie(name, theValue, expires, domain, path, secure, false);
        }

        // Input that yields no parameters gives null, not an empty cookie.
        return null;
    }

    public HttpCookie()
    {
        // Uses empty strings rather than null for every text field, which equals and hashCode
        // dereference.
        this("", "", "", "", "", false, true);
    }

    public HttpCookie(String name, String value)
    {
        this(name, value, "", "", "", false, true);
    }

    /**
     * Arguments are stored as given. name must be non-null for equals and hashCode, and domain and
     * path must be non-null when two cookies with equal names are compared.
     */
    public HttpCookie(String name, String value, String expires, String domain,
                      String path, boolean secure, boolean discard)
    {
        this.name = name;
        this.value = value;
        this.expires = expires;
        this.domain = domain;
        this.path = path;
        this.secure = secure;
        this.discard = discard;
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

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public boolean isDiscard()
    {
        return this.discard;
    }

    @Override
    public boolean equals(Object obj)
    {
        // A String argument compares with the name only, so a cookie named "sid" equals "sid"
        // whatever its domain or path.
        if (obj instanceof String)
        {
            return name.equals(obj);
        }

        if (obj instanceof HttpCookie)
        {
            HttpCookie cookie = (HttpCookie) obj;
            // Value, expires, secure and discard are ignored. For example, sid=1 and sid=2 with
            // the same domain and path are equal.
            return name.equals(cookie.name)
                    && domain.equals(cookie.domain)
                    && path.equals(cookie.path);
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode()
    {
        // hashCode follows the name, which every equal cookie shares.
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        // Gives only name=value. The other attributes are left out.
        return name + "=" + value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

    // Fields
    private String name;
    private String value;
    private String expires;
    private String domain;
    private String path;
    private boolean secure;
    private boolean discard;
}
