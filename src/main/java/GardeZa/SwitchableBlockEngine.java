package GardeZa;

/**
 * Block cipher engine that is keyed by init and switched between directions by setEncrypt.
 */
interface SwitchableBlockEngine 
{
    int update(byte[] data, int offset, int length) throws ProtocolException;

    void processBlocks(byte[] data, int inputOffset, int inputLength, int outputOffset, int outputLength) throws ProtocolException;

    void init(byte[] key);

    void setError(ProtocolException error);

    void reset();

    void setEncrypt(boolean encrypt);

    void finish();
}
