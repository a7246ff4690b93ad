/*
 * Mutable holder for one WebDAV property: its namespace, name, value, an integer status, a
 * language and an encoding. It has plain getters and setters and does no checks on the values
 * stored.
 */
package LanneTro;

public class DavProperty extends PathNodeBase {
    private String name;
    private int status;
    private String lang;
    private String encoding;
    private String namespace;
    private String value;

    /**
     * The namespace defaults to "DAV:", the status to 0 and every other string to empty, so no
     * field starts as null. The one-argument form sets only the name.
     */
    public DavProperty() {
        this("DAV:", "", 0, "", "", "");
    }

    public DavProperty(String name) {
        this("DAV:", name, 0, "", "", "");
    }

    public DavProperty(String namespace, String name, int status, String language, String encoding, String value) {
        this.namespace = namespace;
        this.name = name;
        this.status = status;
        this.lang = language;
        this.encoding = encoding;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public int getStatus() {
        return status;
    }

    public String getLang() {
        return lang;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Delegates to the inherited clone; each field here is an immutable String or an int.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
