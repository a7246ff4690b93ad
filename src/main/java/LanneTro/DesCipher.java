/*
 * Runs an 8-byte block mode in which each block is transformed by applying the keystream of an
 * Rc4Cipher3 keyed once in the constructor.
 */
package LanneTro;

class DesCipher extends BlockCipherMode3
{
    private Rc4Cipher3 key = new Rc4Cipher3();

    DesCipher(byte[] keyBytes, byte[] iv, int mode, int padding)
    {
        super(iv, 8, 8, mode, padding);
        key.setKey(keyBytes);
        started = true;
        finished = true;
        direct = true;
    }

    @Override
    protected void processBlock() throws Exception
    {
        OctetStringWrapper.applyKeystream(workingBlock, key);
    }
}
