package GardeZa;

public class AesGcmSettings extends BaseCipherConfig64 {
    public AesGcmSettings() {
        // Keys may be 128, 192 or 256 bits. The nonce is fixed at 128 bits.
        this.keySizes = new KeySizeRange2[] {
                new KeySizeRange2(128, 256, 64) };
        this.nonceSizes = new KeySizeRange2[] { new KeySizeRange2(128, 128, 0) };
        this.blockSize = 128;
        this.nonceSize = 128;
        this.keySize = 256;
        this.cipherMode = 1;
        this.paddingMode = 1;
    }

    @Override
    public void generateKey() throws CryptoException3 {
        // The size is in bits, so 256 gives 32 random bytes.
        setKey(CryptoFactory.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateNonce() throws CryptoException3 {
        setNonce(CryptoFactory.randomBytes(this.nonceSize / 8));
    }

    @Override
    public CipherTransform createDecryptor(byte[] key, byte[] aad) throws CryptoException3 {
        return new KeyedDecipherStream(key, aad, this.cipherMode, this.paddingMode);
    }

    @Override
    public CipherTransform createEncryptor(byte[] param, byte[] value) throws CryptoException3 {
        return new KeyedCipherStream3(param, value, this.cipherMode, this.paddingMode);
    }
}
