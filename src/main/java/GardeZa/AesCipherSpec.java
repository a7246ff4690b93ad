/*
 * Describes a cipher with a 128-bit block and a 128-bit IV, using a 256-bit key unless keyBits is
 * changed, and turns its key and IV settings into cipher objects. The generate methods fill the
 * key and IV with random bytes sized from the bit fields. The create methods pass the fixed chain
 * and padding modes through with the given key and IV.
 */
package GardeZa;

public class AesCipherSpec extends AbstractFunction {

    public AesCipherSpec() {
        keyParams = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        ivParams = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        blockBits = 128;
        ivBits = 128;
        keyBits = 256;

        chainMode = 1;
        paddingMode = 1;
    }

    /**
     * Generates a random key.
     */
    @Override
    public void generateKey() throws ConfigException {
        // keyBits / 8 converts bits to bytes, so the default 256 gives a 32-byte key; changing
        // keyBits before this call changes the key length.
        setKey(CryptoUtils3.randomBytes(keyBits / 8));
    }

    /**
     * Generates a random IV.
     */
    @Override
    public void generateIv() throws ConfigException {
        // 128 bits gives a 16-byte IV.
        setIv(CryptoUtils3.randomBytes(ivBits / 8));
    }

    /**
     * create Encrypt.
     */
    @Override
    public CipherInstance createEncryptor(byte[] key, byte[] iv) throws ConfigException {
        return new RoundCipher(key, iv, chainMode, paddingMode);
    }

    /**
     * create Decrypt.
     */
    @Override
    public CipherInstance createDecryptor(byte[] key, byte[] iv) throws ConfigException {
        return new AesCipherCore(key, iv, chainMode, paddingMode);
    }

}
