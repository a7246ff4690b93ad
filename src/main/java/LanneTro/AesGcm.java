package LanneTro;

public class AesGcm extends AeadCipher2 {
   /*
    * Constructor
    */
   public AesGcm() {
      // AES always uses a 128-bit block; keys may be 128 to 256 bits in steps of 8.
      this.blockSizeRanges = new KeySizeRange2[]{new KeySizeRange2(128, 128, 0)};
      this.keySizeRanges = new KeySizeRange2[]{new KeySizeRange2(128, 256, 8)};
      // Tags may be 96 to 128 bits in 8-bit steps; 96 is the starting value.
      this.validTagLengths = new KeySizeRange2[]{new KeySizeRange2(96, 128, 8)};
      this.keyBits = 128;
      this.blockBits = 128;
      this.macBits = 128;

      try {
         // 96 lies in the valid range, so the exception is not expected and is ignored.
         this.setTagLength(96);
      } catch (CryptoException2 ignored) {
      }

   }

   /*
    * Generate an AES key.
    */
   @Override
   public void generateKey() throws CryptoException2 {
      // Key length follows keyBits, 128 by default, giving 16 random bytes.
      this.setKey(CryptoUtils3.randomBytes(this.keyBits / 8));
   }

   /*
    * Generate a 96-bit nonce.
    */
   @Override
   public void generateNonce() throws CryptoException2 {
      // 12 bytes gives the 96-bit nonce length.
      this.setNonce(CryptoUtils3.randomBytes(12));
   }

   /*
    * Create an AesGcm Cipher for encryption.
    */
   @Override
   public CipherProcessor createCipher(byte[] keyBytes, byte[] key, byte[] nonce) throws CryptoException2 {
      return this.new GcmEncryptor(keyBytes, key, nonce, this.getTagLength());
   }

   /*
    * Create an AesGcm Cipher for decryption.
    */
   @Override
   public CipherProcessor createCipherWithAad(byte[] keyBytes, byte[] key, byte[] nonce, byte[] tag) throws CryptoException2 {
      return this.new GcmDecryptor(keyBytes, key, nonce, tag, this.getTagLength());
   }

   class GcmDecryptor extends AbstractCipherMode implements CipherProcessor {
      private GcmState engine = new GcmState();
      private byte[] key = null;
      private byte[] nonce = null;
      private byte[] tag = null;
      private int tagBits = 96;

      GcmDecryptor(byte[] keyBytes, byte[] key, byte[] nonce, byte[] tag, int tagBits) throws CryptoException2 {
         super(key, 16, 16, 1, 1);
         this.aeadMode = true;
         this.noPadding = true;
         this.ready = true;
         this.engine.roundKeys = new int[64];
         this.key = key;
         this.nonce = nonce;
         this.tag = tag;
         this.tagBits = tagBits;
         // Round keys are expanded from keyBytes, while key is applied to the GCM state in
         // runEngine.
         this.engine.rounds = AesAlgorithm2.expandKey(keyBytes, this.engine.roundKeys, new int[64]);
      }

      @Override
      protected void cryptBlock() throws Exception {
         this.buffer = this.runEngine(this.buffer);
      }

      protected byte[] runEngine(byte[] input) throws Exception {
         // State is set up with key and nonce only when stage is not 2, so later calls continue
         // the same stream.
         if(this.engine.stage != 2) {
            GcmOperations.init(this.engine);
            GcmOperations.applyKey(this.engine, this.key);
            GcmOperations.applyNonce(this.engine, this.nonce);
         }

         byte[] output = new byte[input.length];
         GcmOperations.crypt(this.engine, output, input, false);
         return output;
      }

      protected byte[] decryptAndVerify(byte[] input, int offset, int length) throws Exception {
         if(offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         } else if(this.tag.length <= 0) {
            throw new PgpException("Tag must be specified.");
         } else {
            String warning = "Failed to decrypt: invalid cipher/tag.";
            // The tag must be exactly tagBits/8 bytes; a 96-bit setting needs 12 bytes.
            if(this.tagBits / 8 != this.tag.length) {
               throw new PgpException(2001, warning);
            } else {
               byte[] cipherText = new byte[length];
               System.arraycopy(input, offset, cipherText, 0, length);
               // Decryption runs before the check, but the plain text is returned only if every
               // tag byte matches.
               byte[] plainText = this.runEngine(cipherText);
               byte[] computedTag = new byte[this.tag.length];
               GcmOperations.computeTag(this.engine, computedTag);

               // Stops at the first differing byte, so the comparison time depends on where they
               // differ.
               for(int i = 0; i < this.tag.length; ++i) {
                  if(computedTag[i] != this.tag[i]) {
                     throw new PgpException(2001, warning);
                  }
               }

               return plainText;
            }
         }
      }

      @Override
      public byte[] processBytes(byte[] input, int offset, int length) throws Exception {
         return this.decryptAndVerify(input, offset, length);
      }

      public byte[] getTag() {
         return this.tag;
      }

      public void setTag(byte[] tag) {
         this.tag = tag;
      }
   }

   class GcmEncryptor extends AeadBase implements CipherProcessor {
      private GcmState engine = new GcmState();
      private byte[] key = null;
      private byte[] nonce = null;
      private int tagBits = 96;

      GcmEncryptor(byte[] keyBytes, byte[] key, byte[] nonce, int tagBits) throws CryptoException2 {
         super(key, 16, 16, 1, 1);
         this.aeadMode = true;
         this.noPadding = true;
         this.ready = true;
         this.engine.roundKeys = new int[64];
         this.key = key;
         this.nonce = nonce;
         this.tagBits = tagBits;
         this.engine.rounds = AesAlgorithm2.expandKey(keyBytes, this.engine.roundKeys, new int[64]);
      }

      @Override
      protected void cryptBlock() throws Exception {
         this.buffer = this.runEngine(this.buffer);
      }

      protected byte[] runEngine(byte[] input) throws Exception {
         if(this.engine.stage != 2) {
            GcmOperations.init(this.engine);
            GcmOperations.applyKey(this.engine, this.key);
            GcmOperations.applyNonce(this.engine, this.nonce);
         }

         byte[] output = new byte[input.length];
         // Argument order is the reverse of the decryptor, with the encrypt flag set true.
         GcmOperations.crypt(this.engine, input, output, true);
         return output;
      }

      protected byte[] encryptAndTag(byte[] input, int offset, int length) throws Exception {
         if(offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         } else {
            byte[] plainText = new byte[length];
            byte[] cipherText = new byte[length];
            System.arraycopy(input, offset, plainText, 0, length);
            cipherText = this.runEngine(plainText);
            // The tag is computed after all text has gone through the engine; it is tagBits/8
            // bytes, 12 by default.
            byte[] tag = new byte[this.tagBits / 8];
            GcmOperations.computeTag(this.engine, tag);
            // The tag is kept on the engine state so getTag can return it after processing.
            this.engine.tag = tag;
            return cipherText;
         }
      }

      @Override
      public byte[] processBytes(byte[] input, int offset, int length) throws Exception {
         return this.encryptAndTag(input, offset, length);
      }

      public byte[] getTag() {
         return this.engine.tag;
      }

      // The tag is computed during encryption, so a given one is ignored.
      public void setTag(byte[] tag) {
      }
   }
}
