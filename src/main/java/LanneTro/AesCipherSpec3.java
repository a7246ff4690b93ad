/*
 * Holds a cipher parameter set with a fixed 128-bit block, a default 256-bit key, mode 1 and
 * padding 1, and builds encrypt and decrypt transforms from raw key and IV bytes, passing both the
 * mode and padding set in the constructor.
 */
package LanneTro;

public class AesCipherSpec3 extends CipherParameters
{
   public AesCipherSpec3() {
      legalKeySizes = (new ParameterSpec2[] {
         new ParameterSpec2(128, 256, 64)
      });
      legalBlockSizes = (new ParameterSpec2[] {
         new ParameterSpec2(128, 128, 0)
      });
      feedbackSize = 128;
      blockSize = 128;
      keySize = 256;
      mode = 1;
      padding = 1;
   }

   @Override
   public void generateKey()
      throws CryptoException3
   {
      // Key and block sizes are in bits, so the default 256 gives 32 random key bytes and the
      // 128-bit block a 16-byte IV.
      setKey(CryptoUtils3.randomBytes(keySize / 8));
   }

   @Override
   public void generateIv()
      throws CryptoException3
   {
      setIv(CryptoUtils3.randomBytes(blockSize / 8));
   }

   @Override
   public BlockTransform2 createEncryptor(byte keyData[], byte ivData[])
      throws CryptoException3
   {
      return new EcPublicKeyValue(keyData, ivData, mode, padding);
   }

   @Override
   public BlockTransform2 createDecryptor(byte keyData[], byte ivData[])
      throws CryptoException3
   {
      return new KeyedBlockCipher(keyData, ivData, mode, padding);
   }
}
