/*
 * Sets up an AEAD cipher with 128-bit blocks and a 96-bit default tag, and builds a GCM engine for
 * each direction. initEngine returns a GcmEncryptor and initEngineWithAad returns a GcmDecryptor.
 * Each engine expands its first argument into round keys kept in its own BlockState2, then pushes
 * chunks through GcmOps. It reinitialises the GCM context whenever the state's outPos is not 2.
 * The encryptor keeps the tag it computes for getBytes, while the decryptor compares its computed
 * tag with the one it was given.
 */
package GardeZa;

import java.security.MessageDigest;

public class AesGcmCipher4 extends AbstractAeadCipher
{

   public AesGcmCipher4()
   {
      super();
      ivSizeRanges = new CipherKeySpec[]{
         new CipherKeySpec(128, 128, 0)
      };
      keySizeRanges = new CipherKeySpec[]{
         new CipherKeySpec(128, 256, 8)
      };
      tagLengthRanges = new CipherKeySpec[]{
         new CipherKeySpec(96, 128, 8)
      };
      keySize = 128;
      blockSize = 128;
      keyBits = 128;
      try
      {
         // A CryptoException3 from setTagLength is caught and dropped, so the constructor never
         // throws it.
         setTagLength(96);
      }
      catch (CryptoException3 ignored)
      {
      }
   }

   @Override
   public void generateKey()
      throws CryptoException3
   {
      // A key of keySize / 8 bytes, so 128 bits gives 16 random bytes.
      setKey(CryptoFactory.randomBytes(keySize / 8));
   }

   @Override
   public void generateIv()
      throws CryptoException3
   {
      setNonce(CryptoFactory.randomBytes(12));  // 12-byte random nonce
   }

   @Override
   public RawKeyBytes initEngine(byte[] secret, byte[] iv, byte[] salt)
      throws CryptoException3
   {
      // secret is expanded into the round-key table, iv becomes the engine's key field and salt
      // its iv field. The tag length is read once here, so a later setTagLength on the outer
      // cipher does not reach an engine that already exists.
      return new GcmEncryptor(secret, iv, salt, getTagLength());
   }

   @Override
   public RawKeyBytes initEngineWithAad(byte[] secret, byte[] iv, byte[] salt, byte[] tag)
      throws CryptoException3
   {
      // Maps the arguments the same way as initEngine, and also stores tag for the check in
      // verifyAndDecrypt.
      return new GcmDecryptor(secret, iv, salt, tag, getTagLength());
   }

   class GcmDecryptor extends CipherBlockMode implements RawKeyBytes
   {
      /**
       * Holds the round keys, the run count and the running GCM context that every GcmOps call on
       * this engine shares.
       */
      private BlockState2 state = new BlockState2();
      private byte[] key = null;
      private byte[] iv = null;
      private byte[] tag = null;
      private int tagBits = 96;

      GcmDecryptor(byte[] encryptedKey, byte[] sessionKey, byte[] nonce, byte[] tag, int tagBits)
         throws CryptoException3
      {
         super(sessionKey, 16, 16, 1, 1);
         finalized = true;
         padded = true;
         streaming = true;
         // The 64-entry table receives the expanded round keys and expandKey's return becomes
         // runCount; the second 64-int array is not kept.
         final int ofs[] = new int[64];
         state.offsets = ofs;
         this.key = sessionKey;
         this.iv = nonce;
         this.tag = tag;
         this.tagBits = tagBits;
         state.runCount = BlockOps.expandKey(encryptedKey, ofs, new int[64]);
      }

      /**
       * Swaps key, nonce, tag and tag length but keeps the round keys expanded in the constructor.
       */
      @Override
      public void init(byte[] sessionKey, byte[] nonce, byte[] tag, int tagBits)
      {
         this.key = sessionKey;
         this.iv = nonce;
         this.tag = tag;
         this.tagBits = tagBits;
      }

      @Override
      protected void processBlock()
         throws Exception
      {
         workBlock = decryptChunk(workBlock);  // Streaming AEAD decryption
      }

      protected byte[] decryptChunk(byte[] etxt)
         throws Exception
      {
         // The key field goes to setIv and the iv field to addAad, and this runs only while outPos
         // differs from 2.
         if (state.outPos != 2)
         {
            GcmOps.init(state);
            GcmOps.setIv(state, key);
            GcmOps.addAad(state, iv);
         }
         byte[] txt = new byte[etxt.length];
         GcmOps.crypt(state, txt, etxt, false);
         return txt;
      }

      // Standard AEAD decryption (ensure the tag matches)
      protected byte[] verifyAndDecrypt(final byte[] enc, final int ofs, final int len)
         throws Exception
      {
         if (ofs + len > enc.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         // A tag whose byte count is not tagBits / 8 is rejected before any decryption, so with 96
         // bits the tag must be exactly 12 bytes.
         if (tag.length <= 0)
            throw new ProtocolException("Tag must be specified.");
         final String msg = "Failed to decrypt: invalid cipher/tag.";
         if (tagBits / 8 != tag.length)
            throw new ProtocolException(2001, msg);
         byte tmp[] = new byte[len];
         System.arraycopy(enc, ofs, tmp, 0, len);
         tmp = decryptChunk(tmp);
         // The tag is taken only after decryptChunk has run, so the state covers the whole slice;
         // a mismatch discards the decrypted bytes.
         final byte t[] = new byte[tag.length];
         GcmOps.computeTag(state, t);  // Gcm authentication tag
         // verify the tag
         if (!MessageDigest.isEqual(t, tag))
            throw new ProtocolException(2001, msg);
         return tmp;
      }

      @Override
      public byte[] doFinal(final byte[] enc, final int ofs, final int len)
         throws Exception
      {
         return verifyAndDecrypt(enc, ofs, len);
      }

      public byte[] getBytes()
      {
         return tag;
      }
   }

   /**
    * The encrypting counterpart: processBytes encrypts one slice and keeps the resulting tag in
    * state.checksumBytes for getBytes.
    */
   class GcmEncryptor extends ModeEngine implements RawKeyBytes
   {
      private BlockState2 state = new BlockState2();
      private byte[] key = null;
      private byte[] iv = null;
      private int tagBits = 96;

      GcmEncryptor(byte[] encryptedKey, byte[] sessionKey, byte[] nonce, int tagBits)
         throws CryptoException3
      {
         super(sessionKey, 16, 16, 1, 1);
         finalised = true;
         closed = true;
         passThrough = true;
         final int ofs[] = new int[64];
         state.offsets = ofs;
         this.key = sessionKey;
         this.iv = nonce;
         this.tagBits = tagBits;
         state.runCount = BlockOps.expandKey(encryptedKey, ofs, new int[64]);
      }

      @Override
      public void init(byte[] sessionKey, byte[] nonce, int tagBits)
      {
         this.key = sessionKey;
         this.iv = nonce;
         this.tagBits = tagBits;
      }

      @Override
      protected void processBlock()
         throws Exception
      {
         inputBuffer = encryptChunk(inputBuffer);
      }

      protected byte[] encryptChunk(byte[] ptxt)
         throws Exception
      {
         if (state.outPos != 2)
         {
            GcmOps.init(state);
            GcmOps.setIv(state, key);
            GcmOps.addAad(state, iv);
         }
         byte[] etxt = new byte[ptxt.length];
         GcmOps.crypt(state, ptxt, etxt, true);
         return etxt;
      }

      protected byte[] encryptAndTag(byte[] ptxt, final int ofs, final int len)
         throws Exception
      {
         if (ofs + len > ptxt.length)
            throw new Exception("Offset and length combination goes beyond bounds of array.");
         byte tmp[] = new byte[len];
         byte etxt[] = new byte[len];
         System.arraycopy(ptxt, ofs, etxt, 0, len);
         etxt = encryptChunk(etxt);
         // The tag is tagBits / 8 bytes long, so the 96-bit default gives 12.
         byte t[] = new byte[tagBits / 8];
         GcmOps.computeTag(state, t);  // Gcm authentication tag
         // Storing the tag in the shared state is what lets getBytes return it after processBytes.
         state.checksumBytes = t;
         return etxt;
      }

      @Override
      public byte[] processBytes(final byte[] ptxt, final int ofs, final int len)
         throws Exception
      {
         return encryptAndTag(ptxt, ofs, len);
      }

      public byte[] getBytes()
      {
         return state.checksumBytes;  // Returns the computed tag
      }
   }
}
