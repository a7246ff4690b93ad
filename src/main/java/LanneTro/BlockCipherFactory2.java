/*
 * Configures a block cipher with fixed key, block, IV and mode defaults. It generates random keys
 * and IVs sized from those bit lengths and hands out separate encryptor and decryptor objects
 * built from a key and IV.
 */
package LanneTro;

public class BlockCipherFactory2 extends AbstractCommand {

    public BlockCipherFactory2() {
        legalKeySizes = new Entry[]{new Entry(8, 2048, 8)};
        legalBlockSizes = new Entry[] {new Entry(8, 2048, 8)};
        blockSize = 64;
        ivSize = 64;
        keySize = 128;
        cipherMode = 1;
        paddingMode = 1;
    }

    @Override
    public void initKey() throws CryptoException3 {
        // Bits to bytes: the 128-bit default key yields 16 random bytes.
        setKey(CryptoUtils3.randomBytes(keySize / 8));

    }

    @Override
    public void initIv() throws CryptoException3 {
        // The 64-bit default IV yields 8 random bytes.
        setIv(CryptoUtils3.randomBytes(ivSize / 8));
    }

    @Override
    public BlockTransform2 newEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
        return new KeyedStreamCipher(key, iv, cipherMode, paddingMode);
    }

    @Override
    public BlockTransform2 newDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
        return new DesCipher(key, iv, cipherMode, paddingMode);
    }
}
