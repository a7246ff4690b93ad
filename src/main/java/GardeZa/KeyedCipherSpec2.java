/*
 * Configures a block cipher with 64-bit blocks and IVs, keys from 40 to 128 bits in 8-bit steps,
 * and a default of 128 bits. It hands encryption to CipherBlockStream3 and decryption to
 * CipherBlockStream2, both built with its mode and padding.
 */
package GardeZa;

public class KeyedCipherSpec2 extends BlockCipher2 {
    public KeyedCipherSpec2() {
        keySizeRanges = new KeySizeRange2[]{new KeySizeRange2(40, 128, 8)};
        ivSizeRanges = new KeySizeRange2[]{new KeySizeRange2(64, 64, 0)};
        blockSize = 64;
        ivLength = 64;
        keyBits = 128;
        mode = 1;
        padding = 1;
    }

    @Override
    public BlockTransform2 createDecryptor(byte[] key, byte[] IV) throws CryptoException3 {
        return new CipherBlockStream2(key, IV, mode, padding);
    }

    @Override
    public BlockTransform2 createEncryptor(byte[] key, byte[] IV) throws CryptoException3 {
        return new CipherBlockStream3(key, IV, mode, padding);
    }

    @Override
    public void generateKey() throws CryptoException3 {
        // keyBits / 8 gives 16 random bytes, and the IV gets ivLength / 8 = 8.
        setKey(CipherUtil.randomBytes(keyBits / 8));
    }

    @Override
    public void generateIv() throws CryptoException3 {
        setIv(CipherUtil.randomBytes(ivLength / 8));
    }

    @Override
    public void setKey(byte[] key) {
        super.setKey(key);
    }
}
