package GardeZa;

/**
 * Transforms a region of a buffer with a keyed cipher engine.
 */
class KeyedTransform extends AeadEncryptBase {

    private CipherState engine = new CipherState();

    /**
     * Sets up a transform with 8-byte input and output blocks over buf[offset, offset+len), keyed
     * with key.
     */
    KeyedTransform(byte[] key, byte[] buf, int offset, int len) {
        super(buf, 8, 8, offset, len);
        engine.setKey(key);
        initialized = true;
        canTransformMultipleBlocks = true;
        canReuseTransform = true;
    }

    @Override
    protected void process() throws Exception {
        CipherUtil4.processBlock(buffer, engine);
    }
}
