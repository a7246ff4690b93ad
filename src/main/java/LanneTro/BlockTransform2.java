package LanneTro;

public interface BlockTransform2 extends Transformer {
    int getBlockSize();

    /**
     * Transforms the input bytes into the output buffer supplied by the caller.
     * 
     * @param inData
     *            byte array to be transformed
     * @param offset
     *            offset for the byte array
     * @param length
     *            specifies the number of bytes to process
     * @param outChunk
     *            a pointer to the output buffer
     * @param outOffset
     *            the offset within the output array for storing the result
     * @return the number of bytes in outChunk
     * @throws Exception
     */
    int transform(byte[] inData, int offset, int length, byte[] outChunk, int outOffset) throws Exception;

    /**
     * Processes the last input and returns the remaining output as a new array.
     */
    byte[] doFinal(byte[] inData, int offset, int length) throws Exception;

    default int transformBlock(byte[] inData, int offset, int length, byte[] outChunk, int outOffset) throws Exception { return transform(inData, offset, length, outChunk, outOffset); }

    default int update(byte[] inData, int offset, int length, byte[] outChunk, int outOffset) throws Exception { return transform(inData, offset, length, outChunk, outOffset); }

    default int processBlock(byte[] inData, int offset, int length, byte[] outChunk, int outOffset) throws Exception { return transform(inData, offset, length, outChunk, outOffset); }

    default byte[] transformFinalBlock(byte[] inData, int offset, int length) throws Exception { return doFinal(inData, offset, length); }

    default byte[] processBytes(byte[] inData, int offset, int length) throws Exception { return doFinal(inData, offset, length); }

    default int transformInto(byte[] inData, int offset, int length, byte[] outChunk, int outOffset) throws Exception { return transform(inData, offset, length, outChunk, outOffset); }

    default byte[] transform(byte[] inData, int offset, int length) throws Exception { return doFinal(inData, offset, length); }
}
