package LanneTro;

/**
 * Cipher spec whose encryptor and decryptor are built by different engine classes from the same
 * key, IV, mode and padding.
 */
public class CipherSpecLarge extends BaseSslHandler2 {
    public CipherSpecLarge() {
        this.legalKeySizes = new KeyPairSizeSpec[]{
                new KeyPairSizeSpec(1, 448, 1)};
        this.legalBlockSizes = new KeyPairSizeSpec[]{
                new KeyPairSizeSpec(64, 64, 0)};
        this.blockSize = 64;
        // Generated keys are 64 bits (8 bytes), inside the legal 1 to 448 bit range with step 1.
        this.keyBits = 64;
        // Generated IVs are 128 bits, so generateIv produces 16 bytes even though the block size
        // is 64 bits.
        this.ivBits = 128;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public BlockCipher3 newDecryptor(byte[] k, byte[] iv)
            throws CipherException2 {
        return new TableCipherEngine(k, iv, this.mode, this.padding);
    }

    @Override
    public BlockCipher3 newEncryptor(byte[] k, byte[] iv)
            throws CipherException2 {
        return new BlowfishCipher4(k, iv, this.mode, this.padding);
    }

    @Override
    public void generateIv() throws CipherException2 {
        // ivBits / 8 with ivBits 128 gives 16 random bytes.
        setIv(BigIntegerUtils.randomBytes(this.ivBits / 8));
    }

    @Override
    public void generateKey() throws CipherException2 {
        // keyBits / 8 with keyBits 64 gives 8 random bytes.
        setKey(BigIntegerUtils.randomBytes(this.keyBits / 8));
    }

    @Override
    public void setIv(byte[] v) throws CipherException2 {
        super.setIv(v);
    }
}
