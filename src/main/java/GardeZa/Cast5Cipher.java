package GardeZa;

import org.bouncycastle.crypto.engines.CAST5Engine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * CAST5 (CAST-128): keys of 40 to 128 bits, 128 by default, with 64-bit blocks and IV. The
 * blocks run through Bouncy Castle's CAST5 engine.
 */
public class Cast5Cipher extends BlockCipher2
{
    public Cast5Cipher() {
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(40, 128, 8) };
        ivSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        blockSize = 64;
        ivLength = 64;
        keyBits = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException3 {
        setKey(CryptoFactory.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException3 {
        setIv(CryptoFactory.randomBytes(ivLength / 8));
    }

    @Override
    public BlockTransform2 createEncryptor(final byte[] key, final byte[] iv) throws CryptoException3 {
        return new Cast5Engine(key, iv, mode, padding, false);
    }

    @Override
    public BlockTransform2 createDecryptor(final byte[] key, final byte[] iv) throws CryptoException3 {
        return new Cast5Engine(key, iv, mode, padding, true);
    }

    /**
     * CAST5 on 8-byte blocks; the decrypting engine decrypts except in modes 3 and 4, whose
     * keystream is made by encrypting.
     */
    static class Cast5Engine extends ModeEngine
    {
        private final CAST5Engine cipher = new CAST5Engine();

        Cast5Engine(byte[] key, byte[] iv, int mode, int padding, boolean decrypting)
        {
            super(iv, 8, 8, mode, padding);
            cipher.init(!(decrypting && mode != 3 && mode != 4), new KeyParameter(key));
            finalised = true;
            closed = true;
        }

        @Override
        protected void processBlock() throws Exception
        {
            cipher.processBlock(inputBuffer, 0, inputBuffer, 0);
        }
    }
}
