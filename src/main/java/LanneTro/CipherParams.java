/*
 * Cipher settings with one 128-bit key size range and one 64-bit block size range; it generates a
 * random IV and key sized from ivSize and keyBits, and builds encrypt and decrypt transforms from
 * a key and IV. Both transforms receive the inherited mode, the padding, and a private mode value
 * that isValidBlockSize overwrites.
 */
package LanneTro;

public class CipherParams extends AbstractSession {
    /**
     * Shadows the inherited mode field, which the constructor sets through super.mode; this one
     * becomes 64 and is passed last to both transforms.
     */
    private int mode = 0;

    public CipherParams() {
        this.keySizeRanges = new Entry[]{
                new Entry(128, 128, 0)};
        this.blockSizeRanges = new Entry[]{
                new Entry(64, 64, 0)};
        this.mode = 64;
        this.blockSize = 64;
        this.keyBits = 64;
        this.ivSize = 128;
        super.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateIv() throws ProcessingException {
        // ivSize 128 / 8 gives 16 random bytes.
        setIv(CryptoUtils.generateRandomBytes(this.ivSize / 8));
    }

    @Override
    public void generateKey() throws CryptoException5 {
        // keyBits 64 / 8 gives 8 random bytes.
        setKey(CryptoUtils.generateRandomBytes(this.keyBits / 8));
    }

    /**
     * Only stores value in the private mode field used by later newDecryptor and newEncryptor
     * calls; nothing is checked.
     */
    public void isValidBlockSize(int value) {
        this.mode = value;
    }

    @Override
    public BlockTransform newDecryptor(byte[] k, byte[] initVector)
            throws CryptoException5 {
        return new KeyedBlockCipher3(k, initVector, super.mode,
                this.padding, this.mode);
    }

    @Override
    public BlockTransform newEncryptor(byte[] k, byte[] initVector)
            throws CryptoException5 {
        return new XteaCipherMode(k, initVector, super.mode,
                this.padding, this.mode);
    }
}
