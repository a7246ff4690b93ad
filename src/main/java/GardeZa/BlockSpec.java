package GardeZa;

/**
 * Cipher settings for a 64-bit block with a 128-bit key.
 */
public class BlockSpec extends BaseCipherConfig64
{

    public BlockSpec()
    {
        // The key size is fixed at 128 bits.
        keySpecs = new CipherKeySpec[] {
            new CipherKeySpec(128, 128, 0)
        };
        ivSpecs = new CipherKeySpec[] {
            new CipherKeySpec(64, Integer.MAX_VALUE-32, 32)
        };

        blockBits = 64; // bits
        ivBits = 64; // bits
        keyBits = 128; // bits
        mode = 1;
        padding = 1;
    }

    @Override
    public void initKey() throws CryptoException3
    {
        // A new random key of keyBits/8 = 16 bytes.
        setKey(CryptoFactory.randomBytes(keyBits / 8));
    }

    @Override
    public void initIv() throws CryptoException3
    {
        // A new random IV of ivBits/8 = 8 bytes.
        setIv(CryptoFactory.randomBytes(ivBits / 8));
    }

    @Override
    public CipherTransform newEncryptor(byte[] key, byte[] providedIv) throws CryptoException3
    {
        return new DefaultValues(key, providedIv, mode, padding);
    }

    @Override
    public CipherTransform newDecryptor(byte[] key, byte[] providedIv) throws CryptoException3
    {
        return new CipherDecryptor(key, providedIv, mode, padding);
    }

}
