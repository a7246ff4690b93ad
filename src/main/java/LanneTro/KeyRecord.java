package LanneTro;

/**
 * One item of a KeyRecordList: a length and a byte array.
 */
public final class KeyRecord {
    /** The length is kept apart from the array and is not checked against bytes.length. */
    public final int length;
    public final byte[] bytes;

    public KeyRecord(int length, byte[] bytes) {
        this.length = length;
        this.bytes = bytes;
    }
}
