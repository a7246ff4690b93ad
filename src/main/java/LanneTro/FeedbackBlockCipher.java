/*
 * Block mode whose per-block step XORs the working block with keystream from an Rc4Cipher9 engine.
 */
package LanneTro;

class FeedbackBlockCipher extends BlockCipherMode3
{
    FeedbackBlockCipher(byte[] key, byte[] iv, int blockSize, int mode)
    {
        super(iv, 8, 8, blockSize, mode);
        // engine already exists here, because field initializers run before this constructor body.
        engine.setKey(key);
        direct = true;
        started = true;
        finished = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        XorStreamHelper.applyXorStream(workingBlock, engine);
    }

    private Rc4Cipher9 engine = new Rc4Cipher9();
}
