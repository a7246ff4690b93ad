package LanneTro;

/**
 * Sets up a fixed 128-bit key with a 64-bit block and IV; decrypting and encrypting use different
 * transformer classes.
 */
public class CipherSpec3 extends AbstractSshHandler {
  
  public CipherSpec3() {    
    keySizeRanges = new KeySizeRange[]{new KeySizeRange(128, 128, 0)};
    blockSizeRanges = new KeySizeRange[]{new KeySizeRange(64, 0x7fffffdf, 32)};
    blockSizeBits = 64;
    ivSizeBits = 64;
    keySizeBits = 128;
    cipherMode  = 1;
    paddingMode = 1;
  }
  
  public void initKeyGen() throws CryptoException3 {
    // Key and IV are generated at the sizes fixed in the constructor, 16 and 8 bytes.
    byte[] key = ArrayUtils.randomBytes(keySizeBits / 8);
    
    setKey(key);
  }
  
  public void initIv() throws CryptoException3 {
    byte[] iv = ArrayUtils.randomBytes(ivSizeBits / 8);
    
    setIv(iv);
  }
  
  public Transformer buildDecryptor(byte[] key, byte[] iv) 
    throws CryptoException3 {

    return new BlockCipherEngine(key, iv, cipherMode, paddingMode);
  }
  
  public Transformer buildEncryptor(byte[] key, byte[] iv) 
    throws CryptoException3 {
    
    return new KeyWordCipherMode(key, iv, cipherMode, paddingMode);
  }
}
