package GardeZa;

/**
 * Stream cipher that runs the engine over each 64-byte buffer, starting from the given block
 * counter.
 */
class StreamCipherEngine extends BlockCipherBase2 {
    private ChaCha203 engine;

    StreamCipherEngine(byte[] keyBytes, byte[] nonceBytes, int keySize, int dataLength, long blockCounter) {
        super(nonceBytes, 64, 64, keySize, dataLength);
        this.engine = new ChaCha203();
        this.engine.init(keyBytes, nonceBytes, blockCounter);
        this.streaming = true;
        this.ready = true;
        this.keyed = true;
    }

    @Override
    protected void finishBlock() throws Exception {
        this.engine.crypt(this.buffer);
    }
}
