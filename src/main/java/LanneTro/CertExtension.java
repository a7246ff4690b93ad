package LanneTro;

/**
 Node that holds a named binary value.
 */
public class CertExtension extends PathNodeBase {

    private String name = "";
    private byte[] bytes = new byte[0];
    private boolean compressed = false;

    /**
     Creates a new instance of this class.

     @param name The name of this node.
     @param bytes The byte data of this node.
     @param compressed Whether the bytes are already compressed.
     */
    public CertExtension(String name, byte[] bytes, boolean compressed) {

        this.name = name;
        this.bytes = bytes;
        this.compressed = compressed;
    }

    public String getName() {
        return this.name;
    }

    public String getOid() { return getName(); }

    public byte[] getBytes() {
        return this.bytes;
    }

    public byte[] getValue() { return getBytes(); }

    public boolean isCompressed() {
        return this.compressed;
    }

    public boolean isCritical() { return isCompressed(); }

    /**
     * The constructor stores the array as given, but this setter passes it through convertBytes
     * first.
     */
    public void setBytes(byte[] bytes) {
        this.bytes = StringUtil5.convertBytes(bytes);
    }

    public void setValue(byte[] value) { setBytes(value); }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy, so the clone shares the byte array.
        return super.clone();
    }
}
