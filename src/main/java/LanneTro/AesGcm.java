/*
 * Provides AES in GCM mode on top of AeadCipher2. The constructor fills the legal block, key and
 * tag size entries, sets 128-bit key, block and feedback sizes, and sets a 96-bit tag length.
 * createCipher returns a GcmEncryptor and createCipherWithAad returns a GcmDecryptor, each bound
 * to the current tag length. Each transform expands keyBytes into its own GcmState, prepares the
 * engine with the second byte array as authenticated data and with the nonce, runs the bytes
 * through, then calls doFinal. The encryptor keeps the tag it computes for getTag, while the
 * decryptor checks against a tag supplied up front.
 */
package LanneTro;

public class AesGcm extends AeadCipher2 {
   /*
    * Constructor
    */
   public AesGcm() {
      this.legalBlockSizes = new Entry[]{new Entry(128, 128, 0)};
      this.legalKeySizes = new Entry[]{new Entry(128, 256, 8)};
      this.validTagLengths = new Entry[]{new Entry(96, 128, 8)};
      this.keySize = 128;
      this.blockSize = 128;
      this.feedbackSize = 128;

      try {
         this.setTagLength(96);
      } catch (CryptoException2 ignored) {
      }

   }

   /*
    * Generate an AES key.
    */
   @Override
   public void generateKey() throws CryptoException3 {
      // Key length follows keySize, 128 by default, giving 16 random bytes.
      this.setKey(CryptoUtils3.randomBytes(this.keySize / 8));
   }

   /*
    * Generate a 96-bit nonce.
    */
   @Override
   public void generateNonce() throws CryptoException3 {
      // 12 random bytes give the 96-bit nonce, and each call replaces the nonce with fresh bytes.
      this.setNonce(CryptoUtils3.randomBytes(12));
   }

   /*
    * Create an AesGcm Cipher for encryption.
    */
   @Override
   public AeadTransform createCipher(byte[] keyBytes, byte[] key, byte[] nonce) throws CryptoException3 {
      // The tag length is read now and passed as an int, so a later setTagLength does not change a
      // transform that already exists.
      return this.new GcmEncryptor(keyBytes, key, nonce, this.getTagLength());
   }

   /*
    * Create an AesGcm Cipher for decryption.
    */
   @Override
   public AeadTransform createCipherWithAad(byte[] keyBytes, byte[] key, byte[] nonce, byte[] tag) throws CryptoException3 {
      // The expected tag is fixed when the transform is created, but setTag can replace it before
      // process is called.
      return this.new GcmDecryptor(keyBytes, key, nonce, tag, this.getTagLength());
   }

   class GcmDecryptor extends BlockCipherMode3 implements AeadTransform {
      /**
       * Each transform owns its own GcmState, so two transforms never share round keys, phase or
       * tag.
       */
      private GcmState engine = new GcmState();
      private byte[] key = null;
      private byte[] nonce = null;
      private byte[] tag = null;
      private int tagBits = 96;

      GcmDecryptor(byte[] keyBytes, byte[] key, byte[] nonce, byte[] tag, int tagBits) throws CryptoException3 {
         super(key, 16, 16, 1, 1);
         this.direct = true;
         this.started = true;
         this.finished = true;
         this.engine.roundKeys = new int[64];
         this.key = key;
         this.nonce = nonce;
         this.tag = tag;
         this.tagBits = tagBits;
         // Only keyBytes feeds the AES key schedule. The second int[64] table filled by expandKey
         // is not kept, and the value it returns is stored as the round count.
         this.engine.rounds = AesCipherCore.expandKey(keyBytes, this.engine.roundKeys, new int[64]);
      }

      @Override
      protected void processBlock() throws Exception {
         this.workingBlock = this.runEngine(this.workingBlock);
      }

      protected byte[] runEngine(byte[] input) throws Exception {
         // Setup runs only while engine.phase is not 2. It initialises the engine, passes the
         // stored key array to updateAad, then passes the nonce to processEncrypt.
         if(this.engine.phase != 2) {
            GaloisCounterMode.init(this.engine);
            GaloisCounterMode.updateAad(this.engine, this.key);
            GaloisCounterMode.processEncrypt(this.engine, this.nonce);
         }

         // The output has the same length as the input, since GCM adds no padding.
         byte[] output = new byte[input.length];
         GaloisCounterMode.processBytes(this.engine, output, input, false);
         return output;
      }

      protected byte[] decryptAndVerify(byte[] input, int offset, int length) throws Exception {
         if(offset + length > input.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         } else if(this.tag.length <= 0) {
            throw new PgpException("Tag must be specified.");
         } else {
            String warning = "Failed to decrypt: invalid cipher/tag.";
            // The supplied tag must match the configured length exactly. With 96 tag bits only a
            // 12-byte tag passes, and a wrong length raises the same error as a wrong tag.
            if(this.tagBits / 8 != this.tag.length) {
               throw new PgpException(2001, warning);
            } else {
               byte[] cipherText = new byte[length];
               System.arraycopy(input, offset, cipherText, 0, length);
               // Decryption runs first, then doFinal writes the computed tag. The plaintext is
               // returned only after the comparison passes.
               byte[] plainText = this.runEngine(cipherText);
               byte[] computedTag = new byte[this.tag.length];
               GaloisCounterMode.doFinal(this.engine, computedTag);

               // Every byte is compared, so the comparison time does not depend on where they
               // differ.
               if(!java.security.MessageDigest.isEqual(computedTag, this.tag)) {
                  throw new PgpException(2001, warning);
               }

               return plainText;
            }
         }
      }

      @Override
      public byte[] process(byte[] input, int offset, int length) throws Exception {
         return this.decryptAndVerify(input, offset, length);
      }

      public byte[] getTag() {
         return this.tag;
      }

      public void setTag(byte[] tag) {
         this.tag = tag;
      }
   }

   class GcmEncryptor extends BlockCipherMode4 implements AeadTransform {
      private GcmState engine = new GcmState();
      private byte[] key = null;
      private byte[] nonce = null;
      private int tagBits = 96;

      GcmEncryptor(byte[] keyBytes, byte[] key, byte[] nonce, int tagBits) throws CryptoException3 {
         super(key, 16, 16, 1, 1);
         this.direct = true;
         this.started = true;
         this.finished = true;
         this.engine.roundKeys = new int[64];
         this.key = key;
         this.nonce = nonce;
         this.tagBits = tagBits;
         this.engine.rounds = AesCipherCore.expandKey(keyBytes, this.engine.roundKeys, new int[64]);
      }

      @Override
      protected void processBlock() throws Exception {
         this.workingBlock = this.runEngine(this.workingBlock);
      }

      protected byte[] runEngine(byte[] input) throws Exception {
         if(this.engine.phase != 2) {
            GaloisCounterMode.init(this.engine);
            GaloisCounterMode.updateAad(this.engine, this.key);
            GaloisCounterMode.processEncrypt(this.engine, this.nonce);
         }

         byte[] output = new byte[input.length];
         GaloisCounterMode.processBytes(this.engine, input, output, true);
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
            // The tag size follows tagBits, so 96 bits give 12 bytes. doFinal fills the tag after
            // all bytes are processed, and it is kept in engine.tag for getTag.
            byte[] tag = new byte[this.tagBits / 8];
            GaloisCounterMode.doFinal(this.engine, tag);
            this.engine.tag = tag;
            return cipherText;
         }
      }

      @Override
      public byte[] process(byte[] input, int offset, int length) throws Exception {
         return this.encryptAndTag(input, offset, length);
      }

      public byte[] getTag() {
         // Returns whatever encryptAndTag last stored in engine.tag.
         return this.engine.tag;
      }

      // The tag is computed during encryption, so a given one is ignored.
      public void setTag(byte[] tag) {
      }
   }
}
