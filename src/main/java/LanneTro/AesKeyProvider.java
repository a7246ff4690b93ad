package LanneTro;

/**
 * Algorithm with 128 and 192 bit keys whose 8-byte key parts are
 * adjusted when the key is set.
 */
public class AesKeyProvider extends SymmetricAlgorithm {

    public AesKeyProvider() {
        // Key sizes are 128 to 192 bits in 64-bit steps, so only 128 or 192.
        legalKeySizes = new Entry[]{
                new Entry(128, 192, 64)};
        keySize = 128;
    }

    @Override
    public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
        // Encryption and decryption use different engine classes built from the same key, iv, mode
        // and padding.
        return new KeyedCipherEngine(key, iv, cipherMode, paddingMode);
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
        return new TripleDesCipher(key, iv, cipherMode, paddingMode);
    }

    @Override
    public void initKey(byte[] keyBytes) throws CryptoException2 {
        super.initKey(keyBytes);

        /* Adjust each 8-byte part of the key */
        adjustParity(key, 0);
        adjustParity(key, 8);
        if (key.length == 24) {
            adjustParity(key, 16); // third 8-byte part of a 24-byte key
        }
    }
}
