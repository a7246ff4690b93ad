/*
 * Holds proxy settings: host, port, type, user and password, bypass and non-proxy host lists, and
 * an authorization string derived from the user and password. The setters for connection fields
 * throw ProtocolException 211 while the connected flag is set. Changing the user or the password
 * recomputes the authorization, and setting a type supplies a default port if none was given.
 */
package GardeZa;

public class FirewallSettings2 extends LineConstants
{
    /**
     * Toggled only through setConnected; this flag is what freezes the guarded setters.
     */
    private boolean connected = false;
    private String authorization = "";
    private String host = "";
    private String password = "";
    private int port = 0;
    private int type = 0;
    private String user = "";
    private boolean autoDetect = false;
    private String bypassList = "";
    private String nonProxyHosts = "";
    private boolean enabled = true;

    public FirewallSettings2()
    {
    }

    public String getAuthorization()
    {
        return authorization;
    }

    public String getHost()
    {
        return host;
    }

    public String getPassword()
    {
        return password;
    }

    public int getPort()
    {
        return port;
    }

    public int getType()
    {
        return type;
    }

    public String getUser()
    {
        return user;
    }

    public boolean isConnected()
    {
        return connected;
    }

    public boolean isAutoDetect()
    {
        return autoDetect;
    }

    public String getBypassList()
    {
        return bypassList;
    }

    public String getNonProxyHosts()
    {
        return nonProxyHosts;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setAuthorization(String value) throws ProtocolException
    {
        if (connected)
        {
            throw new ProtocolException(211,
                "Cannot change Firewall Authorization while connected.");
        }
        // A null value is stored as an empty string.
        this.authorization = value != null ? value : "";
    }

    public void setHost(String value)
    {
        if (connected)
        {
            throw new ProtocolException(211,
                "Cannot change Firewall Host while connected.");
        }
        this.host = value != null ? value : "";
    }

    public void setPassword(String value)
    {
        if (connected)
        {
            throw new ProtocolException(211, "Cannot change Firewall Password while connected.");
        }
        this.password = value != null ? value : "";
        // This replaces any authorization set directly, since the value is recomputed from the
        // current user and password.
        encodeCredentials();
    }

    public void setPort(int port)
    {
        if (connected)
        {
            throw new ProtocolException(211, "Cannot change Firewall Port while connected.");
        }
        this.port = port;
    }

    public void setType(int type)
    {
        if (connected)
        {
            throw new ProtocolException(211, "Cannot change Firewall Type while connected.");
        }
        this.type = type;
        // With port 0, setType(1) sets 80 and setType(2) sets 1080. A non-zero port already given
        // by setPort is left alone.
        if (this.port == 0 && type != 0)
        {
            this.port = type == 1 ? 80 : 1080;
        }
    }

    public void setUser(String value)
    {
        if (connected)
        {
            throw new ProtocolException(211, "Cannot change Firewall User while connected.");
        }
        this.user = value != null ? value : "";
        encodeCredentials();
    }

    public void setAutoDetect(boolean autoDetect)
    {
        // Enabling detection is refused with error 702 whenever ComponentBase.androidRelease is
        // non-empty, and this is checked before the connected flag.
        if (autoDetect && !StringUtil.isEmpty(ComponentBase.androidRelease))
        {
            throw new ProtocolException(702,
                "Automatic firewall detection functionality is not available in android.");
        }

        if (connected)
        {
            throw new ProtocolException(211,
                "Cannot change Firewall AutoDetect while connected.");
        }
        this.autoDetect = autoDetect;
    }

    public void setBypassList(String bypassList)
    {
        // Not guarded by the connected flag, and a null argument is stored as is.
        this.bypassList = bypassList;
    }

    public void setNonProxyHosts(String nonProxyHosts)
    {
        this.nonProxyHosts = nonProxyHosts;
    }

    // Rebuilds the authorization value from "user:password".
    private void encodeCredentials()
    {
        // When both fields are empty, the authorization is cleared instead of being built from ":"
        // alone.
        if ((user.length() == 0 && password.length() == 0))
        {
            authorization = "";
            return;
        }

        CipherDecoder buffer = new CipherDecoder(null, new Object());
        buffer.mode = 1;
        buffer.setBufferSize(65535);
        // The "user:password" text is encoded to bytes and run through CipherDecoder mode 1, and
        // the output is Base64-encoded.
        buffer.write(StringUtil4.encode(user + ":" + password));
        try
        {
            // A ProtocolException from finish is swallowed, so the Base64 step still runs on the
            // buffered bytes.
            buffer.finish(2);
        }
        catch (ProtocolException ex)
        {
        }
        this.authorization = StringUtil4.toBase64(buffer.toByteArray());
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

}
