/*
 * Sets up a block cipher configuration with a 128-bit default key, a 64-bit block and a 64-bit IV,
 * and mode and padding both set to 1. Encryption and decryption are built from two different
 * transform classes. Each receives the IV, the key and this instance's mode and padding. Key and
 * IV generation fill them with random bytes sized from the bit counts.
 */
package LanneTro;

/**
 * Cipher settings with a 128-bit key and a 64-bit block.
 */
public class AesGcmSpec extends AbstractSession {

    public AesGcmSpec() {
        this.keySizeRanges = new Entry[] { new Entry(40, 128, 8), };
        this.blockSizeRanges = new Entry[] { new Entry(64, 64, 0), };

        // All sizes are in bits; generateKey and generateIv divide by 8 to get byte counts.
        blockSize = 64;
        ivSize = 64;
        keySize = 128;
        mode = 1;
        padding = 1;
    }



    @Override
    public BlockTransform newDecryptor(byte[] iv, byte[] key)
            throws ProcessingException {
        // Mode and padding are read at call time, so changes made after construction reach every
        // transform created afterwards.
        return new TableCipherFilter(iv, key, this.mode, this.padding);
    }

    @Override
    public BlockTransform newEncryptor(byte[] iv, byte[] key)
            throws ProcessingException {
        return new ByteKeyedCipher(iv, key, this.mode, this.padding);
    }


    @Override
    public void generateKey() throws ProcessingException {
        // 128 bits / 8 gives a 16-byte random key, passed through setKey.
        setKey(CryptoUtils.generateRandomBytes(this.keySize / 8));
    }


    @Override
    public void generateIv() throws ProcessingException {
        // 64 bits / 8 gives an 8-byte random IV.
        setIv(CryptoUtils.generateRandomBytes(this.ivSize / 8));
    }


    @Override
    public void setKey(byte[] keyMaterial) {
        super.setKey(keyMaterial);
    }

}
