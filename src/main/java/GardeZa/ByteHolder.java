package GardeZa;

/**
 * A cipher or hash transform fed in blocks. transformBlock passes data on and gives the number of
 * bytes written to the output; transformFinalBlock ends the data and gives the last output.
 * initialize starts the transform over.
 */
interface ByteHolder {
    int getBlockSize();

    void initialize() throws CryptoException;

    int transformBlock(byte[] input, int inputOffset, int inputCount, byte[] output, int outputOffset) throws CryptoException;

    byte[] transformFinalBlock(byte[] input, int inputOffset, int inputCount) throws CryptoException;

    default int processInto(byte[] input, int inputOffset, int inputCount, byte[] output, int outputOffset) throws CryptoException { return transformBlock(input, inputOffset, inputCount, output, outputOffset); }

    default int update(byte[] input, int inputOffset, int inputCount, byte[] output, int outputOffset) throws CryptoException { return transformBlock(input, inputOffset, inputCount, output, outputOffset); }

    default byte[] process(byte[] input, int inputOffset, int inputCount) throws CryptoException { return transformFinalBlock(input, inputOffset, inputCount); }

    default byte[] doFinal(byte[] input, int inputOffset, int inputCount) throws CryptoException { return transformFinalBlock(input, inputOffset, inputCount); }
}
