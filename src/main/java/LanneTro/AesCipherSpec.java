package LanneTro;

public class AesCipherSpec extends AbstractSshHandler {
    public AesCipherSpec() {
        this.keySizeRanges = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        this.blockSizeRanges = new KeySizeRange[]{new KeySizeRange(128, 256, 64)};
        this.blockSize = 128;
        this.ivSize = 128;
        this.keySize = 256;
        this.cipherMode = 1;
        this.paddingMode = 1;
    }

    @Override
    public void initKeyGen() throws CryptoException3 {
        setKey(DigestFactory.randomBytes(this.keySize / 8));
    }

    @Override
    public void initIv() throws CryptoException3 {
        setIv(DigestFactory.randomBytes(this.ivSize / 8));
    }

    @Override
    public Transformer buildDecryptor(byte[] keyGen, byte[] iv) throws CryptoException3 {
        return new AesEncryptor2(keyGen, iv, this.cipherMode, this.paddingMode, this.blockSize / 8);
    }

    @Override
    public Transformer buildEncryptor(byte[] keyGen, byte[] iv) throws CryptoException3 {
        return new BlockDecoder(keyGen, iv, this.cipherMode, this.paddingMode, this.blockSize / 8);
    }
}
