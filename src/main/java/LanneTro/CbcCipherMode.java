/*
 * Sets fixed size parameters for a cipher with a 128-bit block and a 256-bit default key, and
 * builds its transformers. buildEncryptor returns a KeyedBlockCipher and buildDecryptor returns a
 * RoundKeyCipherMode, and each receives the key, the IV, and the paddingSize and macSize fields,
 * both of which the constructor sets to 1. setIvBytes only delegates to the parent.
 */
package LanneTro;

public class CbcCipherMode extends AbstractCipherSpec {

    public CbcCipherMode() {
        validKeySizes = new Entry[]{new Entry(128, 256, 8)};
        keyParams = new Entry[]{new Entry(128, 128, 0)};
        ivSize = 128;
        blockSize = 128;
        keySize = 256;
        paddingSize = 1;
        macSize = 1;

    }

    @Override
    public Transformer buildDecryptor(
            byte[] key,
            byte[] iv
    ) throws CryptoException3 {
        return new RoundKeyCipherMode(key, iv, paddingSize, macSize);
    }

    @Override
    public Transformer buildEncryptor(
            byte[] key,
            byte[] iv
    ) throws CryptoException3 {
        return new KeyedBlockCipher(key, iv, paddingSize, macSize);
    }

    /**
     * Generates keySize / 8 = 32 random bytes and stores them through setIvBytes.
     */
    @Override
    public void initKeyGen() throws CryptoException3 {
        setIvBytes(DigestFactory.randomBytes(keySize / 8));
    }

    @Override
    public void initIv() throws CryptoException3 {
        setKeyBytes(DigestFactory.randomBytes(
                blockSize / 8));
    }

    @Override
    public void setIvBytes(byte[] iv) throws CryptoException3 {
        super.setIvBytes(iv);
    }


}
