/*
 * Configures a symmetric cipher with a 64-bit block and feedback size and a 128-bit key, allowing
 * sizes from 8 to 2048 bits. It generates random IV and key bytes, then builds a
 * FeedbackBlockCipher for decryption and a PaddedBlockCipher for encryption.
 */
package LanneTro;

public class CipherSpec128 extends SymmetricCipher {

    public CipherSpec128() {
        this.legalBlockSizes = new Entry[] { new Entry(8, 2048, 8) };
        this.legalKeySizes = new Entry[] { new Entry(8, 2048, 8) };
        this.blockSize = 64;
        this.feedbackSize = 64;
        this.keySize = 128;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateIv() throws QueryException {
        this.setIv(CryptoUtils2.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateKey() throws QueryException {
        this.setKey(CryptoUtils2.randomBytes(this.feedbackSize / 8));
    }

    @Override
    public StreamCodec newDecryptor(byte[] key, byte[] iv) throws QueryException {
        // mode and padding are the inherited fields the constructor sets to 1, unless changed
        // later.
        return new FeedbackBlockCipher(key, iv, mode, padding);
    }

    @Override
    public StreamCodec newEncryptor(byte[] key, byte[] iv) throws QueryException {
        return new PaddedBlockCipher(key, iv, mode, padding);
    }
}
