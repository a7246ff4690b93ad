package GardeZa;

/**
 * Gives access to a holder's whole byte array as one value.
 */
public interface ByteArrayHolder extends ByteHolder {
    byte[] getBytes();

    void setBytes(byte[] bytes);

    default byte[] getTag() { return getBytes(); }
}
