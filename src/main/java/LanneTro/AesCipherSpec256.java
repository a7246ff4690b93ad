package LanneTro;

/**
 * Block and key sizes range from 128 to 256 bits in steps of 64; the defaults are a 128-bit key, a
 * 128-bit IV and a 256-bit block.
 */
public class AesCipherSpec256 extends KeyParamsBase {

    public AesCipherSpec256() {
        this.blockParams = new KeySizeRange2[] { new KeySizeRange2(128, 256, 64) };
        this.keyParams = new KeySizeRange2[] { new KeySizeRange2(128, 256, 64)};
        this.keySize = 128;
        this.ivSize = 128;
        this.blockSize = 256;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException2 {
        // The key length comes from blockSize: 256 / 8 gives 32 bytes, although keySize is 128.
        this.setKey(DigestUtil3.randomBytes(this.blockSize / 8));
    }

    @Override
    public void generateIv() throws CryptoException2 {
        this.setIv(DigestUtil3.randomBytes(this.ivSize / 8));
    }

    @Override
    public BlockTransform4 createEncryptor(byte[] key, byte[] iv) throws CryptoException2 {
        // The fifth argument is keySize in bytes: 128 / 8 gives 16.
        return new RijndaelCipherMode(key, iv, this.mode, this.padding, this.keySize / 8);
    }

    @Override
    public BlockTransform4 createDecryptor(byte[] key, byte[] iv) throws CryptoException2 {
        return new CipherStreamEngine(key, iv, this.mode, this.padding, this.keySize / 8);
    }
}
