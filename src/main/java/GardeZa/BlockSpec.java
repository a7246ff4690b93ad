/*
 * Sets up a 64-bit block cipher with a 128-bit key by filling in the key, IV and block sizes plus
 * mode and padding codes. It generates random keys and IVs of those sizes and builds encrypting
 * and decrypting transforms from a key, an IV and the stored codes.
 */
package GardeZa;

/**
 * Cipher settings for a 64-bit block with a 128-bit key.
 */
public class BlockSpec extends BlockCipher2
{

    public BlockSpec()
    {
        // Only a 128-bit key is allowed, since minimum and maximum are equal and the step is 0.
        keySizeRanges = new CipherKeySpec[] {
            new CipherKeySpec(128, 128, 0)
        };
        ivSizeRanges = new CipherKeySpec[] {
            new CipherKeySpec(64, Integer.MAX_VALUE-32, 32)
        };

        blockSize = 64; // bits
        ivLength = 64; // bits
        keyBits = 128; // bits
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException3
    {
        // keyBits / 8 gives 16 random bytes.
        setKey(CryptoFactory.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException3
    {
        // A new random IV of ivLength/8 = 8 bytes.
        setIv(CryptoFactory.randomBytes(ivLength / 8));
    }

    @Override
    public BlockTransform2 createEncryptor(byte[] key, byte[] providedIv) throws CryptoException3
    {
        return new CbcCipher(key, providedIv, mode, padding);
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] providedIv) throws CryptoException3
    {
        // Decryption uses a different transform class from encryption, but both receive the same
        // mode and padding codes.
        return new DefaultValues(key, providedIv, mode, padding);
    }

}
