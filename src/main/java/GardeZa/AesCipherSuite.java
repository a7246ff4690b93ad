/*
 * Cipher suite offering one 128-bit key size and 64-bit block and IV sizes. It builds encryptors
 * as ShortKeyCipher and decryptors as EncodingException objects from the stored mode and padding,
 * and fills key or IV with random bytes.
 */
package GardeZa;

public class AesCipherSuite extends CipherSuite {

    public AesCipherSuite() {
        /*
         * Init key sizes
         */
        keySizes = new KeySpec2[]{new KeySpec2(128, 128, 0)};
        blockSizes = new KeySpec2[]{new KeySpec2(64, 64, 0)};
        blockSize = 64;
        ivSize = 64;
        keySize = 128;

        mode = 1;
        padding = 1;
    }

    @Override
    public ByteHolder createEncryptor(byte[] key, byte[] initializationVector)
            throws CryptoException {
        ByteHolder provider = new ShortKeyCipher(key, initializationVector, mode, padding);
        return provider;
    }

    @Override
    public ByteHolder createDecryptor(byte[] key, byte[] initializationVector)
            throws CryptoException {
        ByteHolder provider = new EncodingException(key, initializationVector, mode, padding);
        return provider;
    }

    @Override
    public void generateKey()
            throws CryptoException {
        // Sizes are in bits: keySize 128 gives 16 random bytes here, and ivSize 64 gives 8 in
        // generateIv.
        byte[] b = BinaryCodec.randomBytes(keySize / 8);
        setKey(b);
    }

    @Override
    public void generateIv()
            throws CryptoException {
        byte[] b = BinaryCodec.randomBytes(ivSize / 8);
        setIv(b);
    }

    @Override
    public void setKey(byte[] b)
            throws CryptoException {
        super.setKey(b);
    }
}
