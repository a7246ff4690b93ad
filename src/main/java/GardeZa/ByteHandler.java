package GardeZa;

/**
 * Receives data in chunks as it is decrypted or verified; last is set on the final chunk.
 */
interface ByteHandler {
    void handleHeader(byte[] data, int offset, int length, boolean last);

    default void handleTrailer(byte[] data, int offset, int length, boolean last) { handleHeader(data, offset, length, last); }
}
