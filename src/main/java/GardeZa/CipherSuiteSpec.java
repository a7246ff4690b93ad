package GardeZa;

public class CipherSuiteSpec extends CipherBase
{

    /**
     * Initializes the default values.
     */
    public CipherSuiteSpec()
    {
        primaryParams   = new KeySizeRange[1];
        // Primary key sizes range from 128 to 256 bits in steps of 64; the secondary range allows
        // only 128.
        primaryParams[0] = new KeySizeRange(128,
                256,
                64);
        secondaryParams      = new KeySizeRange[1];
        secondaryParams[0] = new KeySizeRange(128,
                128,
                0);
        blockSize = 128;
        ivSize    = 128;
        keySize   = 256;
        rounds       = 1;
        parallelism = 1;
    }

    /**
     * Sets randomly generated key. Size equals to size set in keysize
     * parameter.
     */
    @Override
    public void initKey() throws CryptoException6
    {
        // Sizes are in bits, so 256 gives a 32-byte key and 128 a 16-byte IV.
        setKey(CipherUtil.randomBytes(keySize/8));
    }

    /**
     * Sets randomly generated IV. Size equals to size set in ivSize
     * parameter.
     */
    @Override
    public void initIv() throws CryptoException6
    {
        setIv(CipherUtil.randomBytes(ivSize/8));
    }

    /**
     * BlockCipher interface method.
     */
    @Override
    public CipherResult createEncryptor(byte[] key, byte[] iv)
    		throws CryptoException6
    {
        return new SymmetricBlockCipher(key, iv, rounds, parallelism);
    }

    /**
     * BlockCipher interface method.
     */
    @Override
    public CipherResult createDecryptor(byte[] key, byte[] iv)
    		throws CryptoException6
    {
        return  new KeyedBlockCipher3(key, iv, rounds, parallelism);
    }
}
