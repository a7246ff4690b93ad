/*
 * Describes a block cipher with 128-bit blocks and IVs, a 256-bit default key, and mode and
 * padding code 1. It builds its transforms from these settings, with encryption and decryption
 * handled by two different classes that take the same key, IV, mode and padding.
 */
package LanneTro;

public class BlockCipherSpec extends ParametersBase{
    public BlockCipherSpec() {
        keySpecs = new Entry[]{new Entry(128, 256, 8)};
        ivSpecs = new Entry[]{new Entry(128, 128, 0)};

        blockSize = 128;
        ivSize = 128;
        keySize = 256;
        cipherMode = 1;
        paddingMode = 1;
    }

    @Override
    public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CipherException {
        return new WideKeyBlockCipher(key, iv, cipherMode, paddingMode);
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CipherException {
        return new LongKeyBlockCipher(key, iv, cipherMode, paddingMode);
    }

    @Override
    public void generateKey() throws CipherException {
        // keySize / 8 gives the byte count, so 256 bits need 32 random bytes.
        setKey(CryptoUtil.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() throws CipherException {
        setIv(CryptoUtil.randomBytes(ivSize / 8));
    }

    @Override
    public void setKey(byte[] toCopy) throws CipherException {
        super.setKey(toCopy);
    }
}
