/*
 * Holds connection settings as mutable properties: strings that default to empty rather than null,
 * an int database number, a byte payload, an enabled flag and a Vector of parameters. The
 * certificate setters at the end write into connection fields. A subject is read back through
 * getPassword, a SHA-1 fingerprint through getPath, extensions through getParameters, a signature
 * algorithm through getEncoding and a version through getComment. Only code in the same package
 * can construct an instance.
 */
package LanneTro;

import java.util.Vector;

public class ConnectionOptions2 {
    /**
     * Starts as the shared EMPTY_BYTES constant, so getData never returns null before setData is
     * called.
     */
    private byte[] data = ByteConstants.EMPTY_BYTES;
    private int database = 0;
    private String host = "";
    private String username = "";
    private String password = "";
    private String catalog = "";
    private String alias = "";
    private String charset = "";
    private String encoding = "";
    private String url = "";
    private String driver = "";
    private String path = "";
    private String label = "";
    private String comment = "";
    private String tag = "";
    private boolean enabled = false;
    /**
     * Raw Vector with untyped elements, shared with callers through both getParameters and
     * setParameters.
     */
    private Vector parameters = new Vector();
    private boolean request = false;

    ConnectionOptions2() {
    }

    public byte[] getData() {
        // Returns the stored array itself, so a caller who writes into it changes what this object
        // holds.
        return data;
    }

    public void setData(byte[] bytes) {
        // Stores whatever ByteUtils2.copy returns for the argument.
        this.data = ByteUtils2.copy(bytes);
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Vector getParameters() {
        // Returns the live Vector, so elements a caller adds or removes show up here too.
        return parameters;
    }

    public void setParameters(Vector parameters) {
        // Keeps the caller's Vector by reference and replaces any extensions set earlier through
        // setExtensions.
        this.parameters = parameters;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        // The same field receives the subject from setSubject, so the later of the two calls wins.
        this.password = password;
    }

    public String getCatalog() {
        return catalog;
    }

    public void setCatalog(String catalog) {
        this.catalog = catalog;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public int getDatabase() {
        return database;
    }

    public void setDatabase(int database) {
        this.database = database;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDriver() {
        return driver;
    }

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        // Also holds the SHA-1 fingerprint from setSha1Fingerprint, and each of the two setters
        // overwrites the other's value.
        this.path = path;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * True when the entry was read from a certificate request rather than a certificate.
     */
    public void setRequest(boolean request) {
        // This is the only method here that touches the field.
        this.request = request;
    }

    // The certificate names below are kept in the fields the stores fill (see CertificateStore8).
    public void setSubject(String subject) { setPassword(subject); }

    /**
     * For example, calling setPath("a") and then setSha1Fingerprint("b") makes getPath return "b".
     */
    public void setSha1Fingerprint(String fingerprint) { setPath(fingerprint); }

    public void setExtensions(Vector extensions) { setParameters(extensions); }

    /**
     * Overwrites any encoding set earlier, and the algorithm is then read back through
     * getEncoding.
     */
    public void setSignatureAlgorithm(String algorithm) { setEncoding(algorithm); }

    /**
     * Overwrites any comment, and the version is then read back through getComment.
     */
    public void setVersion(String version) { setComment(version); }
}
