/*
 * Symmetric algorithm that accepts 128- or 192-bit keys (in 64-bit steps, 128 by default). It
 * builds encryptor and decryptor transforms from the key, the IV and the inherited mode and
 * padding, and parity-adjusts each stored key in 8-byte parts.
 */
package LanneTro;

public class AesCipher2 extends SymmetricAlgorithm {
  public AesCipher2() {
    
    legalKeySizes = new Entry[] { new Entry(128, 192, 64)};
    keySize = 128;
  }
  
  @Override
  public BlockTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
    return new KeyedBlockCipher5(key, iv, cipherMode, paddingMode);
  }
  
  @Override
  public BlockTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
    return new UpdateResult(key, iv, cipherMode, paddingMode);
  }
  
  @Override
  public void setKey(byte[] key) throws CryptoException2 {
    byte[] array = key;
    super.setKey(array);

    // each 8-byte part of the key is handled separately
    adjustParity(this.key, 0);
    adjustParity(this.key, 8);
    // A 16-byte key has two parts; only a 24-byte key gets a third.
    if (this.key.length == 24) 
      adjustParity(this.key, 16);
  }
}
