/*
 * Declares a byte-range transformation in two forms, one writing into a caller's array and
 * returning an int, one returning a new array; update and doFinal only delegate to them.
 */
package LanneTro;

public interface Transformer {
    int transformInto(byte[] source, int inputOffset, int inputLength, byte[] dest, int destOffset)
            throws Exception;

    byte[] transform(byte[] source, int inputOffset, int inputLength) throws Exception;

    default int update(byte[] source, int inputOffset, int inputLength, byte[] dest, int destOffset) throws Exception {
        return transformInto(source, inputOffset, inputLength, dest, destOffset);
    }

    default byte[] doFinal(byte[] source, int inputOffset, int inputLength) throws Exception {
        return transform(source, inputOffset, inputLength);
    }
}
