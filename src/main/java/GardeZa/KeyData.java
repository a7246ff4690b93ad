package GardeZa;

/**
 * A length and a byte array.
 */
public final class KeyData {
    /**
     * The length is stored apart from the array and is not checked against bytes.length.
     */
    int length;
    /** Byte array. */
    byte[] bytes;

    public KeyData(int length, byte[] bytes) {
        this.length = length;
        this.bytes = bytes;
    }
}
