/*
 * Describes a cipher with a fixed 64-bit block and keys of 1 to 448 bits in steps of 1, defaulting
 * to a 64-bit key, a 128-bit IV, mode 1 and padding 1. Encryptors and decryptors are
 * TableCipherStream and TableDecipherStream built from the given key and IV with the current mode
 * and padding.
 */
package GardeZa;

public class BlockCipherSpec4 extends AbstractFunction
{
    public BlockCipherSpec4() {
        this.keySizes = new KeySizeRange[] { new KeySizeRange(1, 448, 1) };
        this.blockSizes = new KeySizeRange[] { new KeySizeRange(64, 64, 0) };
        this.blockSize = 64;
        this.keySize = 64;
        this.ivSize = 128;
        this.mode = 1;
        this.padding = 1;
    }
    
    @Override
    public CipherInstance createEncryptor(final byte[] key, final byte[] iv) throws ConfigException {
        return new TableCipherStream(key, iv, this.mode, this.padding);
    }
    
    @Override
    public CipherInstance createDecryptor(final byte[] key, final byte[] iv) throws ConfigException {
        return new TableDecipherStream(key, iv, this.mode, this.padding);
    }
    
    @Override
    public void generateIv() throws ConfigException {
        // Sizes are held in bits, so the default ivSize of 128 yields 16 random bytes and the
        // default keySize of 64 yields 8.
        this.setIv(CryptoUtils3.randomBytes(this.ivSize / 8));
    }
    
    @Override
    public void generateKey() throws ConfigException {
        this.setKey(CryptoUtils3.randomBytes(this.keySize / 8));
    }
    
    @Override
    public void setIv(final byte[] iv) throws ConfigException {
        super.setIv(iv);
    }
}
