package LanneTro;

/**
 * Turns a byte range into output, either written into a given array or returned as a new one.
 */
public interface Transformer {
    int transformInto(byte[] source, int inputOffset, int inputLength, byte[] dest, int destOffset)
            throws Exception;

    byte[] transform(byte[] source, int inputOffset, int inputLength) throws Exception;
}
