package GardeZa;

/**
 * Represents an XML declaration.
 *
 */
public class XmlDeclaration extends LineConstants {
    // Fields
    private String version = "1.0";
    private String encoding = "utf-8";
    private boolean standalone = true;

    /**
     * Creates a new instance of the XmlDeclaration.
     */
    public XmlDeclaration() {
    }

    /**
     * Creates a new instance of the XmlDeclaration.
     * @param version The XML version.
     * @param encoding The encoding to use.
     * @param standalone True for a standalone document, otherwise False.
     */
    public XmlDeclaration(String version, String encoding, boolean standalone) {
        this.version = version;
        this.encoding = encoding;
        this.standalone = standalone;
    }

    /**
     * Resets the declaration to its defaults.
     */
    public void reset() {
        version = "1.0";
        encoding = "utf-8";
        standalone = true;
    }

    // Accessors
    /**
     * @return The XML version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * @param value The XML version.
     */
    public void setVersion(String value) {
        // Null is stored as an empty string, so hasNoVersion never hits a null.
        this.version = (value != null) ? value : "";
    }

    /**
     * @return The encoding to use.
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * @param value The encoding to use.
     */
    public void setEncoding(String value) {
        // Null is stored as an empty string.
        this.encoding = (value != null) ? value : "";
    }

    /**
     * @return True for a standalone document, otherwise False.
     */
    public boolean isStandalone() {
        return standalone;
    }

    /**
     * @param value True for a standalone document, otherwise False.
     */
    public void setStandalone(boolean value) {
        this.standalone = value;
    }

    /**
     * @return True if this declaration does not have a version attribute.
     */
    public boolean hasNoVersion() {
        return this.version.length() <= 0;
    }

    /**
     * Returns a copy of this object.
     *
     * @return Object that is actually a copy of the object
     *
     * @throws CloneNotSupportedException
     *             if cloning is not supported
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Clonning XmlDeclaration object
        return super.clone();
    }
}
