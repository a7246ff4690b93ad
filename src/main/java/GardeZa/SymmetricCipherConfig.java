package GardeZa;

/**
 * Implements a symmetric key cipher function.
 */
public class SymmetricCipherConfig
      extends AbstractFunction
{
   public SymmetricCipherConfig()
   {
      // Key sizes of 8 to 2048 bits in 8-bit steps, so sizes always divide evenly into bytes.
      keySizes = new KeySizeRange[]{new KeySizeRange(8, 2048, 8)};
      macKeySizes = new KeySizeRange[]{new KeySizeRange(8, 2048, 8)};
      blockSize = 64;
      macKeySize = 64;
      keySize = 128;
      cipherMode = 1;
      paddingMode = 1;
   }

   @Override
   public void generateEncryptionKey()
         throws ConfigException
   {
      // keySize is in bits; 128 bits gives 16 random bytes.
      setKey(CryptoUtils3.randomBytes(keySize / 8));
   }

   @Override
   public void generateMacKey()
         throws ConfigException
   {
      setMacKey(CryptoUtils3.randomBytes(macKeySize / 8));
   }

   @Override
   public CipherInstance createEncryptor(byte[] iv, byte[] ekey)
         throws ConfigException
   {
      return new CipherBlockEngine(iv, ekey, cipherMode, paddingMode);
   }

   @Override
   public CipherInstance createDecryptor(byte[] iv, byte[] ekey)
         throws ConfigException
   {
      // The RC4 key stream decrypts as it encrypts, so decryption runs the same engine with the
      // same mode and padding.
      return new CipherBlockEngine(iv, ekey, cipherMode, paddingMode);
   }
}
