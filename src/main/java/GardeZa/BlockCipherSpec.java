/*
 * Sets up a block cipher with 128-bit blocks and 128-bit IVs and a 256-bit default key, and builds
 * its encryptor and decryptor from the key, the IV and the current mode and padding.
 */
package GardeZa;

public class BlockCipherSpec extends BlockCipher2 {
   public BlockCipherSpec() {
      this.keySizeRanges = new KeySizeRange2[]{new KeySizeRange2(128, 256, 8)};
      this.ivSizeRanges = new KeySizeRange2[]{new KeySizeRange2(128, 128, 0)};
      this.blockSize = 128;
      this.ivLength = 128;
      this.keyBits = 256;
      this.mode = 1;
      this.padding = 1;
   }

   @Override
   public BlockTransform2 createEncryptor(byte[] key, byte[] iv) throws CryptoException3 {
      return new SubkeyBlockCipher(key, iv, this.mode, this.padding);
   }

   @Override
   public BlockTransform2 createDecryptor(byte[] key, byte[] iv) throws CryptoException3 {
      return new SubkeyBlockDecipher(key, iv, this.mode, this.padding);
   }

   @Override
   public void generateKey() throws CryptoException3 {
      // keyBits / 8 gives 32 random bytes at the default of 256 bits.
      this.setKey(CryptoFactory.randomBytes(this.keyBits / 8));
   }

   @Override
   public void generateIv() throws CryptoException3 {
      // ivLength / 8 gives 16 random bytes.
      this.setIv(CryptoFactory.randomBytes(this.ivLength / 8));
   }

   @Override
   public void setKey(byte[] key) {
      super.setKey(key);
   }
}
