/*
 * Represents an HTTP cookie as a name, a value and the expires, domain, path and secure
 * attributes, either parsed from a header string by parseCookie or built directly. Parsed cookies
 * are marked not new-style, while the short constructors mark cookies new-style with empty
 * attributes. Equality is by name, domain and path, or by name alone when compared with a string.
 */
package LanneTro;

import java.util.Vector;

public class Cookie3 extends CertificateBase
{
    private String name;
    private String value;
    private String expires;
    private String domain;
    private String path;
    private boolean secure;
    private boolean newStyle;

    /**
     * Splits the header with MimeUtil.parse. The first entry gives the name and value, later
     * attributes are found by key, and secure counts as set if its key appears at all. Returns
     * null when parsing yields no entries.
     */
    static public Cookie3 parseCookie(String cookie)
    {
        Vector keyvalues = MimeUtil.parse(cookie);
        if (keyvalues.size() > 0)
        {
            MimeUtil namevalue = (MimeUtil) keyvalues.elementAt(0);
            String name = namevalue.getName();
            String value = namevalue.getValue();

            String expires = MimeUtil.findValue(keyvalues, "expires");
            String domain = MimeUtil.findValue(keyvalues, "domain");
            String path = MimeUtil.findValue(keyvalues, "path");
            boolean secure = MimeUtil.hasKey(keyvalues, "secure");
            return new Cookie3(name, value, expires, domain, path, secure, false);
        }
        return null;
    }

    /**
     * Fields start as empty strings rather than null, so equals and hashCode can call methods on
     * them.
     */
    public Cookie3()
    {
        this("", "", "", "", "", false, true);
    }

    public Cookie3(String name, String value)
    {
        this(name, value, "", "", "", false, true);
    }

    public Cookie3(String name, String value, String expires, String domain, String path, boolean secure,
            boolean newStyle)
    {
        this.name = name;
        this.value = value;
        this.expires = expires;
        this.domain = domain;
        this.path = path;
        this.secure = secure;
        this.newStyle = newStyle;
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

    public boolean isNewStyle()
    {
        return newStyle;
    }

    @Override
    public boolean equals(Object cookieOrName)
    {
        if (cookieOrName instanceof String)
            return name.equals(cookieOrName);

        if (cookieOrName instanceof Cookie3)
        {
            Cookie3 other = (Cookie3) cookieOrName;
            return name.equals(other.name) && domain.equals(other.domain) && path.equals(other.path);
        }
        return super.equals(cookieOrName);
    }

    @Override
    public int hashCode()
    {
        return name.hashCode();
    }

    @Override
    public String toString()
    {
        return name + "=" + value;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        return super.clone();
    }

}
