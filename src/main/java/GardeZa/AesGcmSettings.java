/*
 * Block cipher settings with keys of 128 to 256 bits in steps of 64, a fixed 128-bit IV, 128-bit
 * blocks, a 256-bit default key, and mode and padding code 1. Keys and IVs come from
 * CryptoFactory.randomBytes, sized in bytes. The factories pass both arrays, the mode and the
 * padding to KeyedCipherStream3 for encryption and to KeyedBlockCipher3 for decryption.
 */
package GardeZa;

public class AesGcmSettings extends BlockCipher2 {
    public AesGcmSettings() {
        this.keySizeRanges = new KeySizeRange2[] {
                new KeySizeRange2(128, 256, 64) };
        this.ivSizeRanges = new KeySizeRange2[] { new KeySizeRange2(128, 128, 0) };
        this.blockSize = 128;
        this.ivLength = 128;
        this.keyBits = 256;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException3 {
        // Converts bits to bytes, so 256 / 8 asks for 32 random bytes.
        setKey(CryptoFactory.randomBytes(this.keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException3 {
        // 128 / 8 gives a 16-byte IV.
        setIv(CryptoFactory.randomBytes(this.ivLength / 8));
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] aad) throws CryptoException3 {
        return new KeyedBlockCipher3(key, aad, this.mode, this.padding);
    }

    @Override
    public BlockTransform2 createEncryptor(byte[] param, byte[] value) throws CryptoException3 {
        return new KeyedCipherStream3(param, value, this.mode, this.padding);
    }
}
