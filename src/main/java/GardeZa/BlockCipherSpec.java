package GardeZa;

/**
 * Block size is 128 bits. Key length is 128 to 256 bits in steps of 8, with a default of 256.
 */
public class BlockCipherSpec extends BaseCipherConfig64 {
   public BlockCipherSpec() {
      this.keySizes = new KeySizeRange2[]{new KeySizeRange2(128, 256, 8)};
      this.blockSizes = new KeySizeRange2[]{new KeySizeRange2(128, 128, 0)};
      this.blockSize = 128;
      this.ivSize = 128;
      this.keySize = 256;
      this.mode = 1;
      this.padding = 1;
   }

   @Override
   public CipherTransform createEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
      return new SubkeyBlockCipher(key, iv, this.mode, this.padding);
   }

   @Override
   public CipherTransform createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
      return new SubkeyBlockDecipher(key, iv, this.mode, this.padding);
   }

   @Override
   public void generateKey() throws CryptoException3 {
      // Sizes are in bits, so a 256-bit key is 32 random bytes and the IV is 16.
      this.setKey(CryptoFactory.randomBytes(this.keySize / 8));
   }

   @Override
   public void generateIv() throws CryptoException3 {
      this.setIv(CryptoFactory.randomBytes(this.ivSize / 8));
   }

   @Override
   public void setKey(byte[] key) throws CryptoException3 {
      super.setKey(key);
   }
}
