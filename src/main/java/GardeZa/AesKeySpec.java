package GardeZa;

/**
 * Cipher spec for 128- or 192-bit keys.
 */
public class AesKeySpec extends BlockCipherSpec2
 {
  /**
   * Constructor for the AesKeySpec object
   */
  public AesKeySpec()
   {
    // Legal sizes run from 128 to 192 bits in 64-bit steps, so 128 or 192.
    legalKeySizes = (new DsaParamCache[] { new DsaParamCache(128, 192, 64) });
    keySize = 128;
   }

  @Override
  public BlockTransform2 createEncryptor(byte[] param1, byte[] param2) throws ValidationException
   {
    return new SalsaEngine(param1, param2, cipherMode, paddingMode);
   }

  @Override
  public BlockTransform2 createDecryptor(byte[] param1, byte[] param2) throws ValidationException
   {
    return new CipherDecryptor(param1, param2, cipherMode, paddingMode);
   }

  /**
   * Sets the key
   *
   * @param newKey the key bytes
   * @throws ValidationException
   */
  @Override
  public void setKey(byte[] newKey) throws ValidationException
   {
    super.setKey(newKey);
    // adjust each 8-byte block of the key
    adjustKeyBlock(key, 0);
    // The first two 8-byte blocks are always adjusted, so the key must hold at least 16 bytes; a
    // 24-byte key also gets the third block.
    adjustKeyBlock(key, 8);

    if (key.length == 24)
     {
      adjustKeyBlock(key, 16);
     }
      
   }
 }
