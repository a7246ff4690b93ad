package LanneTro;

/**
 * Blowfish spec of BlockCipherSpec3, with the sizes and engines of BlowfishCipher2. As in the other specs
 * of BlockCipherSpec3, the IV array holds the key material that the engines take first (setIv
 * checks its length against keySizeRanges) and the key array the 64-bit feedback block.
 */
public class BlowfishCipherSpec extends AbstractSession {
    public BlowfishCipherSpec() {
        keySizeRanges = new Entry[] { new Entry(1, 448, 1) };
        blockSizeRanges = new Entry[] { new Entry(64, 64, 0) };
        blockSize = 64;
        ivSize = 128;
        keySize = 64;
        mode = 1;
        padding = 1;
    }

    @Override
    public void generateIv() throws ProcessingException {
        setIv(CryptoUtils.generateRandomBytes(ivSize / 8));
    }

    @Override
    public void generateKey() throws ProcessingException {
        setKey(CryptoUtils.generateRandomBytes(keySize / 8));
    }

    @Override
    public BlockTransform newEncryptor(byte[] key, byte[] iv) throws ProcessingException {
        return new BlowfishEngine(key, iv, mode, padding);
    }

    @Override
    public BlockTransform newDecryptor(byte[] key, byte[] iv) throws ProcessingException {
        return new BlowfishCipher(key, iv, mode, padding);
    }
}
