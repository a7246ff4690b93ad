package LanneTro;

class FeedbackBlockCipher extends BaseBlockCipher
{
    FeedbackBlockCipher(byte[] key, byte[] iv, int blockSize, int mode)
    {
        super(iv, 8, 8, blockSize, mode);
        engine.setKey(key);
        started = true;
        ready = true;
        keyed = true;
    }

    @Override
    protected void processBlock()
        throws Exception
    {
        XorStreamHelper.applyXorStream(buffer, engine);
    }

    private Rc4Cipher9 engine = new Rc4Cipher9();
}
