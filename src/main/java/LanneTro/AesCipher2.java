package LanneTro;

/**
 * The only legal key size entry is built as Entry(128, 192, 64) and the default key size is 128.
 */
public class AesCipher2 extends StringField {
  public AesCipher2() {
    
    legalKeySizes = (Entry[])(Entry [])new Entry[] { new Entry(128, 192, 64)};
    keySize = 128;
  }
  
  @Override
  public BlockTransform createEncryptor(byte[] key, byte[] iv) throws ProcessingException {
    return new UpdateResult(key, iv, cipherMode, paddingMode);
  }
  
  @Override
  public BlockTransform createDecryptor(byte[] key, byte[] iv) throws ProcessingException {
    return new KeyedBlockCipher5(key, iv, cipherMode, paddingMode);
  }
  
  /**
   * A key of other than 24 bytes has only its first two 8-byte parts adjusted.
   */
  @Override
  public void setKey(byte[] key) throws ProcessingException {
    byte[] array = key;
    super.setKey(array);

    // each 8-byte part of the key is handled separately
    adjustKeyBlock(keyBytes, 0);
    adjustKeyBlock(keyBytes, 8);
    if (keyBytes.length == 24) 
      adjustKeyBlock(keyBytes, 16);
  }
}
