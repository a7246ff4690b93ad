/*
 * Configures a symmetric cipher that takes keys of 1 to 448 bits in 1-bit steps and a fixed 64-bit
 * block. It hands the key, IV, mode and padding to separate encrypting and decrypting stream
 * objects.
 */
package GardeZa;

public class BlowfishCipher extends SymmetricCipher {
  
  public BlowfishCipher() {
    this.keySizes = new KeySpec2[]{new KeySpec2(1,448,1)};
    this.blockSizes = new KeySpec2[]{new KeySpec2(64,64,0)};
    
    blockSize = 64;
    ivSize = blockSize;
    defaultKeySize = 128;
    
    mode = 1;
    padding = 1;
  }

  @Override
  public ByteHolder createEncryptor(byte[] key, byte[] iv) throws CryptoException {
    return new AlternateTableCipherStream(key, iv, mode, padding);
  }
  @Override
  public ByteHolder createDecryptor(byte[] key, byte[] iv) throws CryptoException {
    return new DecryptingCipherStream(key, iv, mode, padding);
  }
  
  @Override
  public void generateKey() throws CryptoException {
    // Sizes are kept in bits, so the default 128-bit key draws 16 random bytes and the 64-bit IV
    // draws 8.
    setKey(BinaryCodec.randomBytes(defaultKeySize/8));
  }

  @Override
  public void generateIv() throws CryptoException {
    setIv(BinaryCodec.randomBytes(ivSize/8));
  }

  @Override
  public void setKey(byte[] key) throws CryptoException {
    super.setKey(key);
  }
}
