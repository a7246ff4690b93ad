package GardeZa;

/**
 * The connection of a protocol to its remote host, as a resource factory gives it: it takes the
 * options, the logger and the listener of the connection that owns it, and keeps one session per
 * host.
 */
public interface NativeConnection
{
    public void setLogger(Logger3 logger) throws Exception;

    public void setListener(BlockCipher listener);

    public void connect() throws Exception;

    public void close() throws ApiException2;

    public void addUser(String name, String value) throws Exception;

    public void addDatabase(String name, String value, String host) throws Exception;

    /**
     * Grants the user value access to the database name; scope holds the access flags.
     */
    public void addGrant(String name, String value, int scope) throws Exception;

    /**
     * Sets the certificate the host uses for TLS.
     */
    public void setSslCertificate(KeyContainer certificate) throws Exception;

    public void setNoDelay(boolean value) throws Exception;

    public void setMaxConnections(int count) throws Exception;

    /**
     * @param timeout the timeout in milliseconds
     */
    public void setKeepAliveTime(int timeout) throws Exception;

    /**
     * @param interval the time between retries in milliseconds
     */
    public void setKeepAliveInterval(int interval) throws Exception;

    public void setKeepAlive(boolean enabled) throws Exception;

    public void setListeningPort(int port) throws Exception;

    public void setProperty(String name, Object value) throws Exception;

    public void checkLicense(String license, String edition) throws Exception;

    public boolean hasSession(String host);

    public void dropSession(String host) throws Exception;
}
