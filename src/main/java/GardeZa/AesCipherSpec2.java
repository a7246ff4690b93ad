/*
 * Describes a cipher setup with a 128-bit block, a 128-bit IV and a 256-bit default key, held in
 * base-class fields; the encryptor and decryptor objects are built from those settings.
 */
package GardeZa;

public class AesCipherSpec2 extends CipherSpecBase {
    public AesCipherSpec2() {
        this.legalBlockSizes = new KeySpec2[]{new KeySpec2(128, 256, 64)};
        this.legalKeySizes = new KeySpec2[]{new KeySpec2(128, 256, 64)};
        this.blockSize = 128;
        this.ivSize = 128;
        this.keySize = 256;
        this.mode = 1;
        this.padding = 1;
    }

    @Override
    public void generateKey() throws CryptoException {
        // keySize is in bits, so the default 256 gives 32 random bytes; generateIv likewise turns
        // 128 bits into 16 bytes.
        this.setKey(BinaryCodec.randomBytes(this.keySize / 8));
    }

    @Override
    public void generateIv() throws CryptoException {
        this.setIv(BinaryCodec.randomBytes(this.ivSize / 8));
    }

    @Override
    public ByteHolder createEncryptor(byte[] key, byte[] iv) throws CryptoException {
        return new BlockTransformer(key, iv, this.mode, this.padding, this.blockSize / 8);
    }

    @Override
    public ByteHolder createDecryptor(byte[] key, byte[] iv) throws CryptoException {
        return new InverseBlockTransformer(key, iv, this.mode, this.padding, this.blockSize / 8);
    }
}
