package LanneTro;

/**
 *  Holds a session key and all its related values.
 */
public class SessionKey {
    /**
     *  Constructs a default SessionKey entry.
     */
    public SessionKey(byte[] keyBytes, byte[] dataBytes) {
        super();

        this.keyBytes  = keyBytes;
        this.dataBytes = dataBytes;

        // The creation time starts the expiry window used by isValid and the ordering used by
        // isOlderThan.
        this.timestamp = System.currentTimeMillis();
    } // end SessionKey()

    /**
     *  Gets the raw key bytes.
     */
    public byte[] getKeyBytes() { return this.keyBytes; }

    /**
     *  Gets the raw data bytes.
     */
    public byte[] getDataBytes() { return this.dataBytes; }

    public byte[] getSessionId() { return getKeyBytes(); }

    public byte[] getMasterSecret() { return getDataBytes(); }

    /**
     *  Sets the label associated with the key.
     */
    public void setLabel(String label) {
        // The label is null until set, and a null label never matches.
        this.label = label;
    } // end setLabel()

    public void setHostName(String hostName) { setLabel(hostName); }

    public boolean matchesHost(String hostName) { return matchesLabel(hostName); }

    /**
     *  Returns true if the label of this object matches the parameter.
     */
    public boolean matchesLabel(String val) {
        // A null argument never matches, even when the label is also null.
        if (val != null) {
            return val.equals(this.label);
        }
        
        return false;
    } // end matchesLabel()

    /**
     *  Gets the encoded key.
     */
    public String getKeyHex() {
        return SessionKey.toEncodedString(this.keyBytes);
    }

    /**
     *  Returns true if and only if this key is not older than 10 hrs.
     */
    public boolean isValid() {
        boolean good = false;

        // An empty or missing key is never valid, whatever its age.
        if (this.keyBytes != null && this.keyBytes.length != 0) {
            long now = System.currentTimeMillis();

            // For example, a key created at time T stays valid until T + 36,000,000 ms, which is
            // 10 hours.
            good = now < (this.timestamp + SessionKey.EXPIRY_MS);
        }

        return good;
    } // end isValid()

    public boolean isResumable() { return isValid(); }

    /**
     *  Returns true if and only if this key is older than the one in the
     *  parameter or the parameter is null.
     */
    public boolean isOlderThan(SessionKey key) {
        // A null comparison key counts as newer, so this key is treated as older.
        if (key == null) {
            return true;
        } else {
            return ((this.timestamp < key.timestamp));
        }
    } // end isOlderThan()

    /**
     *  Encode the specified byte array.
     */
    public static String toEncodedString(byte[] buf) {
        String text = FunctionUtil.encodeHex(buf, true);

        return StringUtil4.normalize(text);
    } // end toEncodedString()

    /**
     *  Returns true if the raw key bytes match the key in this object.
     */
    public boolean matchesKey(final byte[] val) {
        // Compares byte by byte, stopping at the first difference; a null argument throws.
        if (val.length != this.keyBytes.length) {
            return false;
        }

        for (int inx = 0; inx < val.length; inx++) {
            if (val[inx] != this.keyBytes[inx]) {
                return false;
            }
        }

        // Key is the same.
        return true;
    } // end matchesKey()

    public boolean matchesSessionId(byte[] sessionId) { return matchesKey(sessionId); }

    /**
     *  The default key expiry period in ms is 10 hrs.
     */
    public static final long EXPIRY_MS = 36000000;

    /**
     *  The data bytes.
     */
    private byte[] dataBytes;

    /**
     *  The key bytes.
     */
    private byte[] keyBytes;

    /**
     *  The time the object was created.
     */
    private long timestamp;

    /**
     *  The label associated with this key.
     */
    private String label;
} // end SessionKey
