package LanneTro;

/**
 * Represents a host location based on a host IP and a target path.
 */
public class HostPathConfig implements Cloneable {
    /**
     * Port 0 is the value after reset and means no port has been configured.
     */
    private int port;
    private TextBuffer3 path  = new TextBuffer3();
    private TextBuffer3 host  = new TextBuffer3();
    private TextBuffer3 query = new TextBuffer3();

    /**
     * Explicitly sets the host path configuration information.
     *
     * @param host  The IP of the host as a string
     * @param path  The path/filename to use within the host
     * @param port  The port to use
     * @param query The query string, if not empty
     */
    public  HostPathConfig(String host, String path, int port, String query) {
        this.port = port;
        this.path.set(path);
        this.host.set(host);
        this.query.set(query);
    }

    /**
     * Constructs an empty config.
     */
    public HostPathConfig() {
        reset();
    }

    /**
     * Resets all aspects of this object.
     */
    public void reset() {
        port = 0;
        // Reset leaves the path as "/" rather than empty, while host and query are cleared.
        path.set("/");
        host.clear();
        query.clear();
    }

    /**
     * Returns an int representing the port to use for this config.
     *
     * @return the configured port
     */
    public int getPort() {
        return port;
    }

    /**
     * Returns the path (including filename) of the destination location
     *
     * @return the configured path
     */
    public String getPath() {
        return path.get();
    }

    /**
     * Sets the port of the host
     *
     * @param port The port to use
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Sets the path (including filename) of the destination location
     *
     * @param path The path/filename to use
     */
    public void setPath(String path) {
        this.path.set(path);
    }

    /**
     * Returns the host IP address as a string
     *
     * @return the configured host
     */
    public String getHost() {
        return host.get();
    }

    /**
     * Sets the host IP address.
     *
     * @param host The IP of the host
     */
    public void setHost(String host) {
        this.host.set(host);
    }

    /**
     * Returns the query string, if not empty
     *
     * @return the configured query
     */
    public String getQuery() {
        return query.get();
    }

    /**
     * Sets the query string, if not empty
     *
     * @param query The query string
     */
    public void setQuery(String query) {
        this.query.set(query);
    }

    @Override
    public Object  clone() throws CloneNotSupportedException {
        // A new instance is built from the current values, so the copy shares no buffers with this
        // one and later setters on either side do not affect the other.
        return new HostPathConfig(host.get(), path.get(), port, query.get());
    }

    // The names an XML element spec is read under: the element path, the Id and MimeType written
    // on its EncryptedData, and the encryption type (0 the whole element, 1 its content).

    public String getXmlElement() { return getPath(); }

    public String getId() { return getHost(); }

    public String getMimeType() { return getQuery(); }

    public int getEncryptionType() { return getPort(); }
}
