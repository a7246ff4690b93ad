package LanneTro;

/**
 * Holds the firewall (proxy) settings used for connections.
 *
 * <p>
 * The settings cannot be changed while connected.
 */
public  class FirewallSettings4 extends CertificateBase {

    private String authorization = "";

    private String host = "";

    private String password = "";

    private int port = 0;

    private int type = 0;

    private boolean enabled = true;

    private String user = "";

    private boolean autoDetect = false;

    private String proxyUnused = "";

    private String proxyOther = "";

    /**
     * While this is true, every setter except setEnabled, setUnused and setOther throws error 211.
     */
    private boolean connected = false;

    /**
     * Returns the authorization value, built from the User and Password
     * properties when either of them is set.
     *
     * @see #setUser(String)
     *
     * @see #setPassword(String)
     */
    public String getAuthorization() {
        return authorization;
    }

    /**
     * Returns the host name of the firewall.
     */
    public String getHost() {
        return host;
    }

    /**
     * Returns the password for authorization at the firewall.
     */
    public String getPassword() {
        return password;
    }

    /**
     * Returns the port of the firewall.
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the type of the firewall.
     *
     * <p>When the type is set and no port is set yet, the port becomes 80 for
     * type 1 and 1080 for the other types.
     */
    public int getType() {
        return type;
    }

    /**
     * Returns the user for authorization at the firewall.
     */
    public String getUser() {
        return user;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns whether the firewall is detected automatically.
     */
    public boolean isAutoDetect() { return autoDetect; }

    public String getUnused() {
        return proxyUnused;
    }

    public String getOther() {
        return proxyOther;
    }

    public void setAuthorization(String authorization) throws ConfigException {
        if (connected)
            throw new ConfigException(211, "Cannot change Firewall Authorization while connected.");
        this.authorization = authorization != null ? authorization : "";
    }

    public void setHost(String host) {
        if (connected)
            throw new ConfigException(211, "Cannot change Firewall Host while connected.");
        this.host = host != null ? host : "";
    }

    public void setPassword(String password) {
        if (connected)
            throw new ConfigException(211, "Cannot change Firewall Password while connected.");
        this.password = (password != null) ? password : "";
        updateAuthorization();
    }

    public void setPort(int port) {
        if (connected)
            throw new ConfigException(211, "Cannot change Firewall Port while connected.");

        this.port = port;
    }

    /**
     * Choosing a type fills in a default port only when the port is still 0: 80 for type 1 and
     * 1080 for any other non-zero type.
     */
    public void setType(int type) {
        if (connected)
            throw new ConfigException(211, "Cannot change Firewall Type while connected.");

        this.type = type;
        if (this.port == 0 && type != 0)
            this.port = type == 1 ?  80 : 1080;
    }

    public void setUser(String user) {
        if (connected)
            throw new ConfigException(211, "Cannot change Firewall User while connected.");

        this.user = (user != null) ? user : "";
        updateAuthorization();
    }

    /**
     * Auto-detection is refused whenever a platform name is set; this check runs before the
     * connected check.
     */
    public void setAutoDetect(boolean autoDetect) {

            if (autoDetect && !StringUtil3.isNullOrEmpty(BaseControl.platformName))
        		throw new ConfigException(702, "Automatic firewall detection functionality is not available in android.");
		
        if (connected)
            throw new ConfigException(211, "Cannot change Firewall AutoDetect while connected.");
        this.autoDetect = autoDetect;
        
    }

    public void setUnused(String proxyUnused) {
        this.proxyUnused = proxyUnused;
    }

    public void setOther(String proxyOther) {
        this.proxyOther = proxyOther;
    }

    /**
     * Rebuilt after every user or password change: it is empty when both are empty, otherwise it
     * is "user:password" run through HmacEngine in mode 1.
     */
    private void updateAuthorization() {
        if (user.length() == 0 && password.length() == 0) {
            authorization = "";
        }
        else {
        	HmacEngine hc = new HmacEngine(null, new Object());
            hc.mode = 1;
            hc.setMaxLength(65535);
            hc.setInput(StringUtil3.getBytes(user + ":" + password));
            try {
            	// A ConfigException here is swallowed, so the authorization is still taken from
            	// whatever output the engine holds.
            	hc.execute(2);
            } catch (ConfigException e) {

                // ignore
            }

            authorization = StringUtil3.getString(hc.getOutput());
        }
    }

    public boolean isEnabled() { return enabled; }

    /**
     * If true, firewall connection settings can be used (if any have been
     * set); false disables all access through firewalls. Defaults true.
     */
    public void setEnabled(boolean value) { enabled = value; }

    public FirewallSettings4() {

    }

    /**
     * Interior value of connection status
     */
    public void setConnected(boolean value) { connected = value; }



}
