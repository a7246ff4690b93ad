/*
 * Mode engine that runs a ChaCha203 instance over its input buffer for each block, initialized
 * from the key, the nonce and a starting block counter.
 */
package GardeZa;

class StreamCipherEngine extends ModeEngine {
    private ChaCha203 engine;

    StreamCipherEngine(byte[] keyBytes, byte[] nonceBytes, int keySize, int dataLength, long blockCounter) {
        super(nonceBytes, 64, 64, keySize, dataLength);
        this.engine = new ChaCha203();
        this.engine.init(keyBytes, nonceBytes, blockCounter);
        this.passThrough = true;
        this.finalised = true;
        this.closed = true;
    }

    @Override
    protected void processBlock() throws Exception {
        this.engine.crypt(this.inputBuffer);
    }
}
