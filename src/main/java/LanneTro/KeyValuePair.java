package LanneTro;

import java.util.Arrays;
import java.util.Objects;

  /**
   * Represents a key-value pair.
   */
  public class KeyValuePair extends CertificateBase {
    private TextBuffer3 key = new TextBuffer3();
    private TextBuffer3 value = new TextBuffer3();
    private int kind;

    /**
     * Creates a key-value pair. The key-value type is 2 by default.
     */
    public KeyValuePair() {
        // Kind 2 is the default.
        kind = 2;
    }

    /**
     * Creates a key-value pair with given key and value. The
     * key-value type is 2 by default.
     * 
     * @param key Value of key.
     * @param value Value of value.
     */
    public KeyValuePair(String key, String value) {
        this.key.setString(key);
        this.value.setString(value);
        kind = 2;
    }

    /**
     * Creates a key-value pair with given key, value and type.
     * 
     * @param key Value of key.
     * @param value Value of value.
     * @param type Key-value type.
     */
    public KeyValuePair(String key, String value, int type) {
        this.key.setString(key);
        this.value.setString(value);
        kind = type;
    }

    /**
     * Returns key.
     * 
     * @return Value of key.
     */
    public String getKey() {
        return key.getString();
    }

    /**
     * Sets key.
     * 
     * @param key New value of key.
     */
    public void setKey(String key) {
        this.key.setString(key);
    }

    /**
     * Returns value.
     * 
     * @return Value of value.
     */
    public String getValue() {
        return value.getString();
    }

    /**
     * Sets value.
     * 
     * @param value New value of value.
     */
    public void setValue(String value) {
        this.value.setString(value);
    }

    /**
     * Returns key-value type.
     * 
     * @return Key-value type.
     */
    public int getKind() {
        return kind;
    }

    /**
     * Sets key-value type.
     * 
     * @param type Key-value type to be set.
     */
    public void setKind(int type) {
        kind = type;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own key and value buffers.
        KeyValuePair copy = (KeyValuePair)super.clone();
        copy.key = new TextBuffer3();
        copy.key.setString(key.getString());
        copy.value = new TextBuffer3();
        copy.value.setString(value.getString());
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        KeyValuePair kv;
        if (obj instanceof KeyValuePair) {
            kv = (KeyValuePair)obj;
            // Equality compares key and value bytes plus kind. hashCode is derived from the
            // same bytes and kind, so equal pairs hash alike in hash collections.
            return (kv.key.equalsBytes(key.getBytes()) && kv.value.equalsBytes(value.getBytes()) && kv.kind == kind);
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return Objects.hash(Arrays.hashCode(key.getBytes()), Arrays.hashCode(value.getBytes()), kind);
    }
}
