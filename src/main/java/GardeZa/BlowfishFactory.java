/*
 * Configures a cipher factory for keys of 128 or 192 bits (the range 128 to 192 in 64-bit steps),
 * defaulting to 128, and setKey fixes the parity of each 8-byte key block after the base class
 * stores the key.
 */
package GardeZa;

public class BlowfishFactory extends CipherFactoryBase
{
  public BlowfishFactory()
  {
    keySizeRanges = new KeySpec2[]{ new KeySpec2(128, 192, 64) };
    keyBits = 128;
  }

  @Override
  public BlockTransform2 createEncryptor(byte[]key, byte[]cipher)
    throws CryptoException
  {
    return new TripleDesCipher2(key, cipher, mode, padding);
  }

  @Override
  public BlockTransform2 createDecryptor(byte[]key, byte[]cipher)
    throws CryptoException
  {
    return new KeyScheduleCipher2(key, cipher, mode, padding);
  }

  @Override
  public void setKey(byte[]key)
  {
    super.setKey(key);
    adjustParity(this.key, 0);
    adjustParity(this.key, 8);
    if (this.key.length == 24) adjustParity(this.key, 16);
  }
}
