package LanneTro;

/**
 * CBC settings: keys from 128 to 256 bits in steps of 8, one 128-bit block size.
 */
public class CbcCipherMode extends AbstractSshHandler {

    public CbcCipherMode() {
        keySizeRanges = new KeySizeRange[]{new KeySizeRange(128, 256, 8)};
        blockSizeRanges = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
        ivSize = 128;
        blockSize = 128;
        keyBlockSize = 256;
        paddingMode = 1;
        chainMode = 1;

    }

    @Override
    public Transformer buildDecryptor(
            byte[] key,
            byte[] iv
    ) throws CryptoException3 {
        return new CbcDecryptor(key, iv, paddingMode, chainMode);
    }

    @Override
    public Transformer buildEncryptor(
            byte[] key,
            byte[] iv
    ) throws CryptoException3 {
        return new CbcEncryptor(key, iv, paddingMode, chainMode);
    }

    /**
     * Generates keyBlockSize / 8 = 32 random bytes and stores them through setIvBytes.
     */
    @Override
    public void initKeyGen() throws CryptoException3 {
        setIvBytes(DigestFactory.randomBytes(keyBlockSize / 8));
    }

    /**
     * The IV is one block: 128 / 8 = 16 bytes.
     */
    @Override
    public void initIv() throws CryptoException3 {
        applyIv(DigestFactory.randomBytes(
                blockSize / 8));
    }

    @Override
    public void setIvBytes(byte[] iv) throws CryptoException3 {
        super.setIvBytes(iv);
    }


}
