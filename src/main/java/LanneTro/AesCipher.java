/*
 * Provides an authenticated cipher with a 256-bit key, 128-bit blocks and a 128-bit tag, handing
 * the block work to GcmCipher3 engines. initKey and initIv fill the key and a 12-byte nonce from
 * CryptoHelper.randomBytes. newCipher builds an Encryptor that produces a tag, and
 * newCipherWithAad builds a Decryptor that is given the expected tag. Each wrapper passes blocks
 * and final ranges to its own engine and exposes that engine's tag through getBytes.
 */
package LanneTro;

public class AesCipher extends AeadAlgorithm {
	/**
	 * Passed to each engine's init; no method in this class changes it, so engines receive zero.
	 */
	private long invocationCount = 0L;

	public AesCipher() {
		this.legalBlockSizes = new Entry[]{new Entry(128, 128, 0)};
	    this.legalKeySizes = new Entry[]{new Entry(256, 256, 0)};
	    this.validTagLengths = new Entry[]{new Entry(128, 128, 64)};
       this.keySize = 256;
       this.blockSize = 128;
       this.feedbackSize = 128;

       // A CryptoException3 from setTagLength is swallowed, so the constructor itself never throws
       // it.
       try {
          this.setTagLength(128);
       } catch (CryptoException3 e) {
       }

    }

    @Override
   public void initKey() throws CryptoException3 {
       // keySize is 256 bits, so this asks for 32 random bytes.
       this.setKey(CryptoHelper.randomBytes(this.keySize / 8));
    }

    @Override
   public void initIv() throws CryptoException3 {
       this.setNonce(CryptoHelper.randomBytes(12));
    }

    @Override
   public CipherEngine3 newCipher(byte[] key, byte[] iv, byte[] aad) throws CryptoException3 {
       // The tag length comes from the current setting, whereas the Decryptor is built with a
       // fixed 16-byte tag length.
       return new Encryptor(key, iv, aad, this.getTagLength(), invocationCount);
    }

    @Override
   public CipherEngine3 newCipherWithAad(byte[] key, byte[] iv, byte[] aad, byte[] tag) throws CryptoException3 {
       return new Decryptor(key, iv, aad, tag, invocationCount);
    }

    class Decryptor extends BlockCipherMode5 implements CipherEngine3 {
      private GcmCipher3 engine = new GcmCipher3();

       Decryptor(byte[] key, byte[] iv, byte[] aad, byte[] tag, long invocationCount) throws CryptoException3 {
         super(iv, 16, 16, 1, 1);
         this.direct = true;
         this.started = true;
         this.finished = true;

         try {
            // Any init failure is reported here, so a bad key or IV is rejected at construction.
            this.engine.init(key, iv, aad, tag, 16, invocationCount, false);
         } catch (Exception e) {
            // Crypto errors keep their type; any other failure becomes an unchecked
            // IllegalArgumentException, since the constructor declares only CryptoException3.
            if (e instanceof CryptoException3) throw (CryptoException3) e;
            throw new IllegalArgumentException(e);
         }

      }

       @Override
      public void initialize(byte[] key, byte[] iv, byte[] aad, int tagLength) {
         this.engine.reinit(key, iv, aad, tagLength);
      }

       @Override
      protected void processBlock() throws Exception {
         // Each call replaces workingBlock with the engine's output for that block.
         this.workingBlock = this.engine.decrypt(this.workingBlock);
      }

       @Override
      public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
         return this.engine.processRange(input, offset, length);
      }

      /**
       * Returns the engine's tag rather than data bytes.
       */
      public byte[] getBytes() {
         return this.engine.getTag();
      }
   }

    class Encryptor extends BlockCipherBase implements CipherEngine3 {
      private GcmCipher3 engine = new GcmCipher3();

       Encryptor(byte[] key, byte[] iv, byte[] aad, int tagLength, long invocationCount) throws CryptoException3 {
         super(iv, 16, 16, 1, 1);
         this.direct = true;
         this.started = true;
         this.finished = true;

         try {
            // No expected tag is supplied here, and the final flag is true where the Decryptor
            // passes false.
            this.engine.init(key, iv, aad, (byte[])null, tagLength, invocationCount, true);
         } catch (Exception e) {
            if (e instanceof CryptoException3) throw (CryptoException3) e;
            throw new IllegalArgumentException(e);
         }

      }

       @Override
      public void initialize(byte[] aad, byte[] adata, int alen) {
         // reinit receives aad and adata, a null third argument and alen, whereas
         // Decryptor.initialize passes all four of its own arguments.
         this.engine.reinit(aad, adata, (byte[])null, alen);
      }

       @Override
      protected void processBlock() throws Exception {
         this.workingBlock = this.engine.encrypt(this.workingBlock);
      }

       @Override
      public byte[] doFinal(byte[] input, int offset, int length) throws Exception {
         return this.engine.processRange(input, offset, length);
      }

      public byte[] getBytes() {
         return this.engine.getTag();
      }
   }
}
