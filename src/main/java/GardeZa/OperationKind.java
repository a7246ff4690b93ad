package GardeZa;

/**
 * XTEA key schedule and block steps for the block cipher filters; the rounds live in XteaCipher2.
 */
class OperationKind extends BlockCipher2 {

    // XTEA takes a 128-bit key with 64-bit blocks and IV; 32 rounds of the standard round function.
    public OperationKind() {
        keySizeRanges = new KeySizeRange[] { new KeySizeRange(128, 128, 0) };
        ivSizeRanges = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        blockSize = 64;
        ivLength = 64;
        keyBits = 128;
        mode = 1;
        padding = 1;
    }

    // Rounds and variant are handed to every encryptor and decryptor made after they are set.
    private int rounds = 32;
    private int variant = 0;

    public void setRounds(int rounds) {
        this.rounds = rounds;
    }

    public void setVariant(int variant) {
        this.variant = variant;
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
    public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
        return new XteaCipher5(key, iv, mode, padding, rounds, variant);
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
        return new BlockCipherStream2(key, iv, mode, padding, rounds, variant);
    }

    static void loadKey(byte[] keyBytes, int[] key) {
        XteaCipher2.loadKey(keyBytes, key);
    }

    static void expandKey(byte[] keyBytes, int[] key) { loadKey(keyBytes, key); }

    static void encrypt(byte[] block, int[] key, int rounds, int mode) {
        XteaCipher2.encipher(block, key, rounds, mode);
    }

    static void processBlock(byte[] block, int[] key, int rounds, int mode) { encrypt(block, key, rounds, mode); }

    static void decrypt(byte[] block, int[] key, int rounds, int mode) {
        XteaCipher2.decipher(block, key, rounds, mode);
    }
}
