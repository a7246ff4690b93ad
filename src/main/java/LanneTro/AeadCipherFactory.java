/*
 * Provides an authenticated cipher built on the AesCipherCore key schedule and the
 * GaloisCounterMode helpers, with a 128-bit key, block and IV by default and a 96-bit tag.
 * generateKey and generateNonce fill the key and IV with random bytes. createCipher and
 * createCipherWithAad hand these to an inner encryptor or decryptor, which also carries the
 * current tag length. Each inner transform expands its key once in its constructor into its own
 * GcmState, feeds the IV and then the AAD into that state before the first data, and produces or
 * checks the tag in doFinal. An encryptor's tag can be read through getTag only after its doFinal
 * has run.
 */
package LanneTro;

public class AeadCipherFactory extends AeadCipher2 {
   public AeadCipherFactory() {
      this.legalBlockSizes = new Entry[]{new Entry(128, 128, 0)};
      this.legalKeySizes = new Entry[]{new Entry(128, 256, 8)};
      this.validTagLengths = new Entry[]{new Entry(96, 128, 8)};
      this.keySize = 128;
      this.blockSize = 128;
      this.ivSize = 128;

      try {
         // setTagLength runs after validTagLengths is assigned, so the 96-bit default is checked
         // against entries already in place; any CryptoException2 it throws is swallowed, so
         // construction does not fail on it.
         this.setTagLength(96);
      } catch (CryptoException2 ignored) {
         ;
      }

   }

   @Override
   public void generateKey() throws CryptoException3 {
      // Key length in bytes follows keySize: 128 bits gives 16 random bytes, and a larger keySize
      // set later yields a longer key.
      byte[] key = DigestFactory.randomBytes(this.keySize / 8);
      this.setKey(key);
   }

   @Override
   public void generateNonce() throws CryptoException3 {
      // Always 12 random bytes (96 bits), independent of ivSize, which stays 128.
      byte[] nonce = DigestFactory.randomBytes(12);
      this.setIv(nonce);
   }

   @Override
   public AeadTransform createCipher(byte[] key, byte[] iv, byte[] aad) throws CryptoException3 {
      // The tag length is read when the cipher is created, so changing it afterwards does not
      // affect ciphers already made.
      return this.new GcmEncryptor(key, iv, aad, this.getTagLength());
   }

   @Override
   public AeadTransform createCipherWithAad(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException3 {
      // The expected tag is passed in here, and the decryptor compares against it in doFinal.
      return this.new GcmDecryptor(key, iv, aad, tag, this.getTagLength());
   }

   /**
    * Decrypting half: it holds the expected tag and returns plaintext from doFinal only after the
    * tag it computes matches.
    */
   class GcmDecryptor extends BlockCipherMode implements AeadTransform {
      private GcmState state = new GcmState();
      private byte[] iv = null;
      private byte[] aad = null;
      private byte[] tag = null;
      private int tagBits = 96;

      GcmDecryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag, int tagBits) throws CryptoException3 {
         super(iv, 16, 16, 1, 1);
         this.direct = true;
         this.started = true;
         this.finished = true;
         // The 64-int round-key array is stored in the state before expandKey fills it, and the
         // round count that expandKey returns is kept beside it for the GaloisCounterMode calls.
         int[] roundKeys = new int[64];
         this.state.roundKeys = roundKeys;
         this.iv = iv;
         this.aad = aad;
         this.tag = tag;
         this.tagBits = tagBits;
         int[] scratch = new int[64];
         this.state.rounds = AesCipherCore.expandKey(key, roundKeys, scratch);
      }

      @Override
      public void initVector(byte[] iv, byte[] aad, byte[] tag, int tagBits) {
         this.iv = iv;
         this.aad = aad;
         this.tag = tag;
         this.tagBits = tagBits;
      }

      @Override
      protected void processBlock() throws Exception {
         this.workingBlock = this.transform(this.workingBlock);
      }

      protected byte[] transform(byte[] input) throws Exception {
         // Setup (init, then the IV, then the AAD) runs on any call where state.phase is not 2, so
         // the IV and AAD reach the state before the first data bytes.
         if (this.state.phase != 2) {
            GaloisCounterMode.init(this.state);
            GaloisCounterMode.updateAad(this.state, this.iv);
            GaloisCounterMode.processEncrypt(this.state, this.aad);
         }

         byte[] output = new byte[input.length];
         GaloisCounterMode.processBytes(this.state, output, input, false);
         return output;
      }

      protected byte[] decryptAndVerify(byte[] data, int offset, int length) throws Exception {
         String error = "Failed to decrypt: invalid cipher/tag.";
         // Range check: offset 10 and length 8 against a 16-byte array fail because 18 > 16.
         if (offset + length > data.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         } else if (this.tag.length <= 0) {
            throw new PacketException("Tag must be specified.");
         } else if (this.tagBits / 8 != this.tag.length) {
            throw new PacketException(2001, error);
         } else {
            byte[] input = new byte[length];
            System.arraycopy(data, offset, input, 0, length);
            byte[] plain = this.transform(input);
            // The computed tag takes the supplied tag's length, which the check above ties to
            // tagBits / 8.
            byte[] computedTag = new byte[this.tag.length];
            GaloisCounterMode.doFinal(this.state, computedTag);

            // Every byte is compared, so the time taken does not reveal where they differ.
            if (!java.security.MessageDigest.isEqual(computedTag, this.tag)) {
               throw new PacketException(2001, error);
            }

            return plain;
         }
      }

      @Override
      public byte[] doFinal(byte[] data, int offset, int length) throws Exception {
         return this.decryptAndVerify(data, offset, length);
      }

      public byte[] getTag() {
         return this.tag;
      }

      public void setTag(byte[] tag) {
         this.tag = tag;
      }
   }

   /**
    * Encrypting half: it produces ciphertext from doFinal and keeps the tag it computes in
    * state.tag for getTag.
    */
   class GcmEncryptor extends BlockCipherBase implements AeadTransform {
      private GcmState state = new GcmState();
      private byte[] iv = null;
      private byte[] aad = null;
      private int tagBits = 96;

      GcmEncryptor(byte[] key, byte[] iv, byte[] aad, int tagBits) throws CryptoException3 {
         super(iv, 16, 16, 1, 1);
         this.direct = true;
         this.started = true;
         this.finished = true;
         int[] roundKeys = new int[64];
         this.state.roundKeys = roundKeys;
         this.iv = iv;
         this.aad = aad;
         this.tagBits = tagBits;
         int[] scratch = new int[64];
         this.state.rounds = AesCipherCore.expandKey(key, roundKeys, scratch);
      }

      @Override
      public void initialize(byte[] iv, byte[] aad, int tagBits) {
         this.iv = iv;
         this.aad = aad;
         this.tagBits = tagBits;
      }

      @Override
      protected void processBlock() throws Exception {
         this.workingBlock = this.transform(this.workingBlock);
      }

      /**
       * Same setup rule as in the decryptor: the IV and then the AAD are fed in whenever
       * state.phase is not 2.
       */
      protected byte[] transform(byte[] input) throws Exception {
         if (this.state.phase != 2) {
            GaloisCounterMode.init(this.state);
            GaloisCounterMode.updateAad(this.state, this.iv);
            GaloisCounterMode.processEncrypt(this.state, this.aad);
         }

         byte[] output = new byte[input.length];
         GaloisCounterMode.processBytes(this.state, input, output, true);
         return output;
      }

      protected byte[] encrypt(byte[] data, int offset, int length) throws Exception {
         if (offset + length > data.length) {
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         } else {
            byte[] output = new byte[length];
            byte[] input = new byte[length];
            System.arraycopy(data, offset, input, 0, length);
            byte[] encrypted = this.transform(input);
            // Tag length in bytes comes from tagBits: 96 gives 12 bytes and 128 gives 16.
            byte[] computedTag = new byte[this.tagBits / 8];
            GaloisCounterMode.doFinal(this.state, computedTag);
            // The tag is kept only in the state; callers read it through getTag after doFinal, and
            // a later doFinal replaces it.
            this.state.tag = computedTag;
            return encrypted;
         }
      }

      @Override
      public byte[] doFinal(byte[] data, int offset, int length) throws Exception {
         return this.encrypt(data, offset, length);
      }

      public byte[] getTag() {
         // Holds a tag only after doFinal or setTag has stored one.
         return this.state.tag;
      }

      public void setTag(byte[] tag) {
         this.state.tag = tag;
      }
   }
}
