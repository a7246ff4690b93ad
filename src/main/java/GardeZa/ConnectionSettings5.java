/*
 * Holds six string connection properties (URL, user, password, domain, token, file path), each
 * starting as the empty string, with helpers to copy instances and compare them field by field.
 */
package GardeZa;

public class ConnectionSettings5 implements Cloneable
{
    private String url = "";
    private String user = "";
    private String password = "";
    private String domain = "";
    private String token = "";
    private String filePath = "";

    public ConnectionSettings5()
    {
        super();
        clear();
    }

    /**
     * Clears all information in this ConnectionSettings object.
     */
    public void clear()
    {
        url = "";
        password = "";
        user = "";
        domain = "";
        token = "";
        filePath = "";
    }

    public void setUrl(String value)
    {
        url = value;
    }
    
    public void setUser(String value)
    {
        user = value;
    }
    
    public void setPassword(String value)
    {
        password = value;
    }
    
	public void setDomain(String value)
	{
		domain = value;
	}

    public void setToken(String value)
    {
        token = value;
    }

    public void setFilePath(String value)
    {
        filePath = value;
    }

    public String getUrl()
    {
        return url;
    }

    public String getUser()
    {
        return user;
    }
    
    public String getPassword()
    {
        return password;
    }

    public String getDomain()
    {
        return domain;
    }

    public String getToken()
    {
        return token;
    }

    public String getFilePath()
    {
        return filePath;
    }


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Object.clone copies the six references, so the clone shares the same immutable String
        // values.
        return super.clone();
    }

    /**
     * Creates a ConnectionSettings object and initializes it by copying the property values from connSettings.
     * @returns a new ConnectionSettings object with copies of the property values in the ConnectionSettings object received as argument.
     */
    public static ConnectionSettings5 copyOf(Object connSettings)
    {
        // A null argument gives null, and an object of any other type gives a new instance with
        // every field empty rather than an error.
        if (connSettings == null) return null;
        ConnectionSettings5 rp = new ConnectionSettings5();

        if (connSettings instanceof ConnectionSettings5)
        {
            ConnectionSettings5 cp = (ConnectionSettings5)connSettings;
            rp.url = cp.url;
            rp.user = cp.user;
            rp.password = cp.password;
            rp.domain = cp.domain;
            rp.token = cp.token;
            rp.filePath = cp.filePath;
        }
        
        return rp;
    }

	public static boolean valuesEqual(Object conn1, Object conn2)
	{
		// Either argument may be null and then counts as an instance with all fields empty, so
		// valuesEqual(null, new ConnectionSettings5()) is true; a non-null argument of another
		// type fails the cast with ClassCastException.
		ConnectionSettings5 first = (conn1 == null) ? new ConnectionSettings5() : (ConnectionSettings5)conn1;
		ConnectionSettings5 second = (conn2 == null) ? new ConnectionSettings5() : (ConnectionSettings5) conn2;

		// Comparison is case-sensitive String.equals on every field, so a URL differing only in
		// letter case makes the result false.
		return (first.url.equals(second.url)) &&
			(first.user.equals(second.user)) &&
			(first.password.equals(second.password)) &&
			(first.domain.equals(second.domain)) &&
			(first.token.equals(second.token)) &&
			(first.filePath.equals(second.filePath));
	}
}
