package LanneTro;

/**
 * Stream mode: the keystream is applied to data.
 */
class DesCipher extends AbstractCipherMode
{
    private Rc4Cipher3 key = new Rc4Cipher3();

    DesCipher(byte[] keyBytes, byte[] iv, int mode, int padding)
    {
        super(iv, 8, 8, mode, padding);
        key.setKey(keyBytes);
        keyLoaded = true;
        ready = true;
        streaming = true;
    }

    @Override
    protected void process() throws Exception
    {
        OctetStringWrapper.applyKeystream(data, key);
    }
}
