package LanneTro;

/**
 * Spec with 64-bit blocks, keys of 8 to 128 bits in steps of 8 and a 64-bit IV.
 */
public class CipherSpecSmall extends BaseSslHandler2 {
    public CipherSpecSmall() {
        this.legalKeySizes = new Entry[]{
                new Entry(8, 128, 8)};
        this.legalBlockSizes = new Entry[]{
                new Entry(64, 64, 0)};
        this.blockSize = 64;
        this.keyBits = 64;
        this.ivBits = 64;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateIv() throws CipherException2 {
        // 64 / 8 gives 8 random IV bytes, one full block.
        setIv(BigIntegerUtils.randomBytes(this.ivBits / 8));
    }

    @Override
    public void generateKey() throws CipherException2 {
        // 64 / 8 gives 8 random key bytes.
        setKey(BigIntegerUtils.randomBytes(this.keyBits / 8));
    }

    @Override
    public BlockCipher3 newDecryptor(byte[] k, byte[] iv)
            throws CipherException2 {
        return new MacEngine(k, iv, this.mode, this.padding);
    }

    @Override
    public BlockCipher3 newEncryptor(byte[] k, byte[] iv)
            throws CipherException2 {
        return new BlockCipherStream4(k, iv, this.mode, this.padding);
    }
}
