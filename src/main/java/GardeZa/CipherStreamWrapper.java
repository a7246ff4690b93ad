/*
 * Stream cipher built on CipherStreamBase: the constructor keys a ChaCha203 engine with key, nonce
 * and seq and sets the stream flags, and processBuffer hands the base's buffer to engine.update.
 */
package GardeZa;

class CipherStreamWrapper
    extends CipherStreamBase
{
    private ChaCha203 engine = null;

    CipherStreamWrapper(byte[] key, byte[] nonce, int inlen, int headerLen, long seq)
    {
        super(nonce, 64, 64, inlen, headerLen);
        engine = new ChaCha203();
        engine.init(key, nonce, seq);
        initialized = true;
        streaming = true;
        noPadding = true;
    }

    @Override
    protected void processBuffer() throws Exception
    {
        engine.update(buffer);
    }

}
