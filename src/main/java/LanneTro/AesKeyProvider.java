package LanneTro;

/**
 * Algorithm with 128 and 192 bit keys whose 8-byte key parts are
 * adjusted when the key is set.
 */
public class AesKeyProvider extends SymmetricAlgorithm {

    public AesKeyProvider() {
        // Key sizes are 128 to 192 bits in 64-bit steps, so only 128 or 192.
        legalKeySizes = new KeySizes[]{
                new KeySizes(128, 192, 64)};
        keySize = 128;
    }

    @Override
    public Transformer createEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
        // Encryption and decryption use different engine classes built from the same key, iv, mode
        // and padding.
        return new KeyedEncryptEngine(key, iv, mode, padding);
    }

    @Override
    public Transformer createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
        return new KeyedCipherEngine(key, iv, mode, padding);
    }

    @Override
    public void initKey(byte[] keyBytes) throws CryptoException3 {
        super.initKey(keyBytes);

        /* Adjust each 8-byte part of the key */
        adjustKeyPart(keyValue, 0);
        adjustKeyPart(keyValue, 8);
        if (keyValue.length == 24) {
            adjustKeyPart(keyValue, 16); // third 8-byte part of a 24-byte key
        }
    }
}
