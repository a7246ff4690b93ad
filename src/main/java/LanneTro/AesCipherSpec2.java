/*
 * Describes an AES cipher. The constructor fixes the key, block and IV sizes in bits, plus mode
 * and padding codes. The factory methods pass key, IV, mode and padding to separate decryptor and
 * encryptor classes.
 */
package LanneTro;

/**
 * AES cipher specification.
 */
public class AesCipherSpec2 extends AbstractSession {

    public AesCipherSpec2() {
        keySizeRanges = new Entry[]{new Entry(128, 256, 8)};
        blockSizeRanges = new Entry[]{new Entry(128, 128, 0)};
        blockSize = 128;
        keySize = 128;
        ivSize = 256;
        mode = 1;
        padding = 1;
    }

    @Override
    public BlockTransform newDecryptor(byte[] key, byte[] iv) throws ProcessingException {
        return new AesCipher3(key, iv, this.mode, this.padding);
    }

    @Override
    public BlockTransform newEncryptor(byte[] key, byte[] iv) throws ProcessingException {
        return new CipherBlockStream2(key, iv, this.mode, this.padding);
    }

    @Override
    public void generateIv() throws ProcessingException {
        // ivSize is in bits, so dividing by 8 gives the byte count: the default of 256 draws 32
        // random bytes.
        setIv(CryptoUtils.generateRandomBytes(this.ivSize / 8));
    }

    @Override
    public void generateKey() throws ProcessingException {
        // With the default keySize of 128 bits this draws 16 random bytes.
        this.setKey((CryptoUtils.generateRandomBytes(this.keySize / 8)));
    }

    @Override
    public void setIv(byte[] vector) throws ProcessingException {
        super.setIv(vector);
    }
}
