/*
 * Holds proxy settings for a connection: host, port, type, user and password, a derived
 * authorization string, and several detection and status fields. The connection setters refuse
 * changes while the connected flag is set, so setConnected(true) freezes them until the flag is
 * cleared. Setting the user or the password rebuilds the authorization from both values, and
 * choosing a type fills in a default port when none was set.
 */
package GardeZa;

public class FirewallSettings extends CertificateBase
{
    /**
     * Set through setConnected; while it is true, the guarded setters throw error 211 and leave
     * the old value in place.
     */
    private boolean connected = false;
    private String authorization = "";
    private String host = "";
    private String password = "";
    private int port = 0;
    private int type = 0;
    private String user = "";
    private boolean autoDetect = false;
    private String detectedHost = "";
    private String detectedUser = "";
    private boolean enabled = true;
    private boolean active = false;
    private String userAgent = "";
    private String targetPath = "";

    public FirewallSettings()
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

    public String getDetectedHost()
    {
        return detectedHost;
    }

    public String getDetectedUser()
    {
        return detectedUser;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setAuthorization(String value) throws ApiException
    {
        if (connected)
        {
            throw new ApiException(211,
                "Cannot change Firewall Authorization while connected.");
        }
        // A null value is stored as an empty string.
        this.authorization = value != null ? value : "";
    }

    public void setHost(String value)
    {
        if (connected)
        {
            throw new ApiException(211,
                "Cannot change Firewall Host while connected.");
        }
        this.host = value != null ? value : "";
    }

    public void setPassword(String value)
    {
        if (connected)
        {
            throw new ApiException(211,
                "Cannot change Firewall Password while connected.");
        }
        this.password = value != null ? value : "";
        // This overwrites any value given earlier to setAuthorization, because the authorization
        // is rebuilt from the current user and password.
        updateAuthorization();
    }

    public void setPort(int port)
    {
        if (connected)
        {
            throw new ApiException(211,
                "Cannot change Firewall Port while connected.");
        }
        this.port = port;
    }

    public void setType(int type)
    {
        if (connected)
        {
            throw new ApiException(211,
                "Cannot change Firewall Type while connected.");
        }
        this.type = type;
        // The default port is applied only while port is still 0. setType(1) gives 80, any other
        // non-zero type gives 1080, and a port set earlier by setPort is kept.
        if (this.port == 0 && type != 0)
        {
            this.port = type == 1 ? 80 : 1080;
        }
    }

    public void setUser(String value)
    {
        if (connected)
        {
            throw new ApiException(211,
                "Cannot change Firewall User while connected.");
        }
        this.user = value != null ? value : "";
        updateAuthorization();
    }

    public void setAutoDetect(boolean autoDetect)
    {
        // This check runs before the connected check, so error 702 takes precedence when both
        // apply.
        if (autoDetect && !ByteUtils.isAndroid(ComponentBase.androidRelease))
        {
            throw new ApiException(702,
                "Automatic firewall detection functionality is not available in android.");
        }

        if (connected)
        {
            throw new ApiException(211,
                "Cannot change Firewall AutoDetect while connected.");
        }
        this.autoDetect = autoDetect;
    }

    public void setDetectedHost(String detectedHost)
    {
        // Unlike the guarded setters, this one is allowed while connected and stores null as
        // given.
        this.detectedHost = detectedHost;
    }

    public void setDetectedUser(String detectedUser)
    {
        this.detectedUser = detectedUser;
    }

    // Rebuilds the authorization value from "user:password".
    private void updateAuthorization()
    {
        // With both fields empty, the authorization is cleared rather than built from a lone ":".
        if ((user.length() == 0 && password.length() == 0))
        {
            authorization = "";
            return;
        }

        // The "user:password" bytes pass through a CipherDecoder in mode 1 with a 65535-byte
        // buffer, and the result is Base64-encoded.
        CipherDecoder buffer = new CipherDecoder(null, new Object());
        buffer.mode = 1;
        buffer.setBufferSize(65535);
        buffer.write(ByteUtils.toBytes(user + ":" + password));
        try
        {
            // An ApiException from finish is ignored, so the authorization is still built from
            // whatever the buffer holds.
            buffer.finish(2);
        }
        catch (ApiException ex)
        {
        }
        this.authorization = ByteUtils.toBase64(buffer.toByteArray());
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    /**
     * Whether the last connect went through the proxy; a host in the exception list bypasses it.
     */
    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    /**
     * The path a digest proxy's CONNECT is authorized for.
     */
    public String getConnectTarget()
    {
        return targetPath;
    }

    public void setTargetPath(String targetPath)
    {
        this.targetPath = targetPath;
    }

}
