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
        return new CipherBlockStream3(key, iv, mode, padding);
    }

    @Override
    public BlockTransform2 createDecryptor(final byte[] key, final byte[] iv) throws CryptoException3 {
        return new CipherBlockStream2(key, iv, mode, padding);
    }

    /**
     * CAST5 on 8-byte blocks; the decrypting engine decrypts except in modes 3 and 4, whose
     * keystream is made by encrypting.
     */
    /**
     * Fills km with the 16 masking subkeys and kr with the 16 rotation subkeys of key; returns the
     * number of rounds, 12 for keys of up to 80 bits and 16 for longer ones.
     */
    static int expandKey(byte[] key, int[] km, byte[] kr)
    {
        return Schedule.expand(key, km, kr);
    }

    /** Encrypts the first 8 bytes of block in place with the subkeys made by expandKey. */
    static void encryptBlock(byte[] block, int[] km, byte[] kr, int rounds)
    {
        Schedule.encrypt(block, km, kr, rounds);
    }

    /** Decrypts the first 8 bytes of block in place with the subkeys made by expandKey. */
    static void decryptBlock(byte[] block, int[] km, byte[] kr, int rounds)
    {
        Schedule.decrypt(block, km, kr, rounds);
    }

    // The names the cipher streams use for the two directions.
    static void transformBlock(byte[] block, int[] km, byte[] kr, int rounds) { encryptBlock(block, km, kr, rounds); }

    static void inverseTransform(byte[] block, int[] km, byte[] kr, int rounds) { encryptBlock(block, km, kr, rounds); }

    static void transform(byte[] block, int[] km, byte[] kr, int rounds) { decryptBlock(block, km, kr, rounds); }

    /** Bouncy Castle's CAST5 engine, with its subkeys read out and set from the tables. */
    private static class Schedule extends CAST5Engine
    {
        static int expand(byte[] key, int[] km, byte[] kr)
        {
            Schedule engine = new Schedule();
            engine.setKey(key);
            for (int i = 0; i < 16; i++)
            {
                km[i] = engine._Km[i + 1];
                kr[i] = (byte) engine._Kr[i + 1];
            }
            return key.length <= 10 ? 12 : 16;
        }

        static void encrypt(byte[] block, int[] km, byte[] kr, int rounds)
        {
            engineFor(km, kr, rounds).encryptBlock(block, 0, block, 0);
        }

        static void decrypt(byte[] block, int[] km, byte[] kr, int rounds)
        {
            engineFor(km, kr, rounds).decryptBlock(block, 0, block, 0);
        }

        private static Schedule engineFor(int[] km, byte[] kr, int rounds)
        {
            Schedule engine = new Schedule();
            // A key of 10 bytes or fewer sets 12 rounds, a longer one 16; its subkeys are then
            // replaced.
            engine.setKey(new byte[rounds == 12 ? 10 : 16]);
            for (int i = 0; i < 16; i++)
            {
                engine._Km[i + 1] = km[i];
                engine._Kr[i + 1] = kr[i];
            }
            return engine;
        }
    }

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
