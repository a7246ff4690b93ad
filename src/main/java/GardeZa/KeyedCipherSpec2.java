package GardeZa;

public class KeyedCipherSpec2 extends BaseCipherConfig64 {
    public KeyedCipherSpec2() {
        // Keys may be 40 to 128 bits in steps of 8. The default size is 128.
        keySizes = new KeySizeRange2[]{new KeySizeRange2(40, 128, 8)};
        // The block size is fixed at 64 bits, so the IV is 8 bytes.
        blockSizes = new KeySizeRange2[]{new KeySizeRange2(64, 64, 0)};
        blockSize = 64;
        ivSize = 64;
        keySize = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public CipherInstance createDecryptor(byte[] key, byte[] IV) throws CryptoException3 {
        return new DecryptCipher(key, IV, mode, padding);
    }

    @Override
    public CipherInstance createEncryptor(byte[] key, byte[] IV) throws CryptoException3 {
        return new EncryptCipher(key, IV, mode, padding);
    }

    @Override
    public void generateKey() throws CryptoException3 {
        // Sizes are in bits, so the default 128-bit key takes 16 random bytes.
        setKey(DigestUtil.randomBytes(keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException3 {
        setIv(DigestUtil.randomBytes(ivSize / 8));
    }

    @Override
    public void setKey(byte[] key) throws CryptoException3 {
        super.setKey(key);
    }
}
