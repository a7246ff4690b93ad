/*
 * Describes a block cipher with fixed defaults. Random keys and IVs are sized from the bit fields
 * divided by eight. Encryptors and decryptors receive the current mode, padding and block size in
 * bytes.
 */
package GardeZa;

/**
 * A cipher with a 128-bit block size, a 256-bit key and a 128-bit IV size by default.
 */

public class AesCipherSpec3 extends AbstractFunction
{
  public AesCipherSpec3()
  {
    legalKeySizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
    legalBlockSizes = new KeySizeRange[] {new KeySizeRange(128, 256, 64)};
    blockSize = 128;
    ivSize = 128;
    keySize = 256;
    mode = 1;
    padding = 1;
  }

  @Override
  public void generateKey () throws ConfigException
  {
    // With the default keySize of 256 this requests 32 random bytes; a changed keySize changes the
    // length in step.
    setKey(CryptoUtils3.randomBytes(keySize / 8));
  }

  @Override
  public void generateIv () throws ConfigException
  {
    setIv(CryptoUtils3.randomBytes(ivSize / 8));
  }

  @Override
  public CipherInstance createEncryptor (byte[] key, byte[] iv) throws ConfigException
  {
    // The block size is converted from bits to bytes, so the default of 128 passes 16.
    return new KeyScheduledEngine(key, iv, mode, padding, blockSize / 8);
  }

  @Override
  public CipherInstance createDecryptor (byte[] key, byte[] iv) throws ConfigException
  {
    return new BlockDecoder(key, iv, mode, padding, blockSize / 8);
  }
}
