/*
 * Describes a symmetric cipher stage with a 256-bit block and a 128-bit default key and IV. It
 * makes random keys and IVs sized from those fields, and builds the encrypting and decrypting
 * transforms from the key, IV, cipher mode, padding mode and key length in bytes.
 */
package LanneTro;

public class AesCipherSpec256 extends AbstractStage {

    public AesCipherSpec256() {
        this.legalBlockSizes = new Entry[] { new Entry(128, 256, 64) };
        this.legalKeySizes = new Entry[] { new Entry(128, 256, 64)};
        this.keySize = 128;
        this.ivSize = 128;
        this.blockSize = 256;
        this.cipherMode = 1;
        this.paddingMode = 1;
    }

    @Override
    public void initKey() throws CryptoException3 {
        // The key length comes from keySize: 128 / 8 gives 16 bytes.
        this.setKey(CryptoUtils3.randomBytes(this.keySize / 8));
    }

    @Override
    public void initIv() throws CryptoException3 {
        this.setIv(CryptoUtils3.randomBytes(this.ivSize / 8));
    }

    @Override
    public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
        // The final argument is keySize / 8, which is 16 bytes by default, and the decryptor below
        // gets the same value.
        return new RijndaelCipherMode(key, iv, this.cipherMode, this.paddingMode, this.keySize / 8);
    }

    @Override
    public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
        return new CipherStreamEngine(key, iv, this.cipherMode, this.paddingMode, this.keySize / 8);
    }
}
