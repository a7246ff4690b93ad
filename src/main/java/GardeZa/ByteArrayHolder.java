package GardeZa;

/**
 * Gives access to a holder's whole byte array as one value.
 */
public interface ByteArrayHolder extends ByteHolder {
    byte[] getBytes();

    void setBytes(byte[] bytes);

    default byte[] getTag() { return getBytes(); }

    /** The tag a decryption must end with: set before the last block, as getTag is read after it. */
    default void setExpectedTag(byte[] tag) { setBytes(tag); }
}
