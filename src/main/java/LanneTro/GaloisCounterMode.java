package LanneTro;

public class GaloisCounterMode extends AeadCipherFactory {

   /**
    * Reduction constants for each 4-bit value shifted out during the GHASH multiply; combined with
    * a << 48 they fold into the top bits of the low word.
    */
   private static final long[] REDUCTION_TABLE = {
      0x0000, 0x1c20, 0x3840, 0x2460, 0x7080, 0x6ca0, 0x48c0, 0x54e0,
      0xe100, 0xfd20, 0xd940, 0xc560, 0x9180, 0x8da0, 0xa9c0, 0xb5e0
   };

   /**
    * Requires roundKeys and rounds to be set already, because the hash key is derived here by
    * encrypting a zero block.
    */
   static void init(GcmState c) {
      //init any runtime vars
      c.accumulator = new byte[16];
      c.j0 = new byte[16];
      c.encryptedJ0 = new byte[16];
      c.block = new byte[16];
      c.bufferLength = 0;
      c.phase = 0; //no aad
      c.standardIv = true;
      c.bitsA = 0;
      c.bitsB = 0;
      c.tableFirst = new long[16];
      c.tableSecond = new long[16];
      c.pending = null;
      // -1 never reaches 0 by decrementing, so by default the block count has no limit.
      c.blocksRemaining = -1;

      initHashKey(c);
   }

   private static void initHashKey(GcmState ctx) {
      //H = E(k, 00000000);
      byte[] hk = new byte[16];
      AesCipherCore.encryptBlock(hk, ctx.roundKeys, ctx.rounds);

      //m[8] = hk, i.e. don't flip bit order
      long hl = (readInt(hk, 0) << 32) | (readInt(hk, 4));
      long hh = (readInt(hk, 8) << 32) | (readInt(hk, 12));

      ctx.tableFirst[8] = hh;
      ctx.tableSecond[8] = hl;

      //powers of 2
      for(int j = 8 >>> 1; j > 0; j >>>= 1) {
         // When the low bit is set the multiplier is all ones, so the reduction constant is
         // applied; otherwise it is zero.
         long rnd = (hh & 1L) * -520093696L;
         hh = (hl << 63) | (hh >>> 1);
         hl = (hl >>> 1) ^ (rnd << 32);

         ctx.tableFirst[j] = hh;
         ctx.tableSecond[j] = hl;
      }

      //other multiples (xor of powers of 2)
      for(int j = 2; j <= 8; j *= 2) {
         long vl = ctx.tableFirst[j];
         long vh = ctx.tableSecond[j];

         for(int i = 0; i < j; i++) {
            ctx.tableFirst[j + i] = vl ^ ctx.tableFirst[i];
            ctx.tableSecond[j + i] = vh ^ ctx.tableSecond[i];
         }
      }
   }

   /**
    * Here AAD carries the IV: bytes are hashed into the accumulator, and a total of exactly 12
    * bytes keeps the standard 96-bit IV path.
    */
   static public void updateAad(GcmState cipherBase, byte[] b) throws CryptoException3 {

      if(cipherBase.phase != 0)
         throw new CryptoException3("Invalid call.");

      // The buffer must hold fewer than 16 bytes, because a full block is always hashed right
      // away.
      if(cipherBase.bufferLength < 0 || cipherBase.bufferLength >= 16)
         throw new CryptoException3("Invalid arguments.");

      int blockCount = 0;
      int counter = 0;

      if (b == null) {
         b = new byte[0];
      }

      // More than 12 bytes in total rules out the direct J0 form, so the IV must be hashed.
      if(b.length + cipherBase.bufferLength > 12)
         cipherBase.standardIv = false;

      //fast path: whole blocks straight from the input
      if(cipherBase.bufferLength == 0) {

         for(blockCount = 0; blockCount < (b.length & ~15); blockCount += 16) {
            for(int j = 0; j < 16; j++)
               cipherBase.accumulator[j] ^= b[blockCount + j];

            gHashMultiply(cipherBase, cipherBase.accumulator);
            cipherBase.bitsA += 128;
         }

         counter += blockCount;
      }

      //process remaining data
      for(; blockCount < b.length; blockCount++) {
         cipherBase.block[cipherBase.bufferLength] = b[counter];
         counter++;
         cipherBase.bufferLength++;

         //mix the result into the hash when a block completes
         if (cipherBase.bufferLength == 16) {
            for(int j = 0; j < 16; j++)
               cipherBase.accumulator[j] ^= cipherBase.block[j];

            gHashMultiply(cipherBase, cipherBase.accumulator);
            cipherBase.bufferLength = 0;
            cipherBase.bitsA += 128;
         }
      }

   }

   /**
    * This is the real AAD step; the first call also fixes J0 from the IV collected by updateAad.
    */
   static public void processEncrypt(GcmState cipherBase, byte[] b) throws CryptoException3 {

      if (cipherBase.bufferLength > 16 || cipherBase.bufferLength < 0)
         throw new CryptoException3("Invalid arguments.");

      //first process any remaining AAD
      if (cipherBase.phase == 0) {
         // With a 12-byte IV, J0 is IV || 0x00000001 and no hashing is needed.
         if (cipherBase.standardIv && cipherBase.bufferLength == 12) {
            //Prepare block J_0 = IV || 0^30 || 1 [len(IV) = 96]
            System.arraycopy(cipherBase.block, 0, cipherBase.j0, 0, 12);
            cipherBase.j0[12] = 0;
            cipherBase.j0[13] = 0;
            cipherBase.j0[14] = 0;
            cipherBase.j0[15] = 1;
         }
         else {
            //Additional bytes (if any)

            //process block with G_HASH: X_i = (X_i-1 xor B_i).H
            for(int j = 0; j < cipherBase.bufferLength; j++)
               cipherBase.accumulator[j] ^= cipherBase.block[j];

            if (cipherBase.bufferLength > 0) {
               cipherBase.bitsA += cipherBase.bufferLength << 3;
               gHashMultiply(cipherBase, cipherBase.accumulator);
            }

            //append the length block
            for(int j = 0; j < 8; j++)
               cipherBase.block[j] = 0;

            // The length block is 64 zero bits followed by the 64-bit IV length in bits.
            writeInt((int)(cipherBase.bitsA >>> 32), cipherBase.block, 8);
            writeInt((int)(cipherBase.bitsA & 0xffffffff), cipherBase.block, 12);

            //update hash: X_i = (X_i-1 xor B_i).H
            for(int j = 0; j < 16; j++)
               cipherBase.accumulator[j] ^= cipherBase.block[j];

            gHashMultiply(cipherBase, cipherBase.accumulator);

            //Prepare block J_0 = GHASH(H, {}, IV)
            System.arraycopy(cipherBase.accumulator, 0, cipherBase.j0, 0, 16);
            // The accumulator is reset so that GHASH over the AAD starts from zero.
            cipherBase.accumulator = new byte[16];
         }

         //keep a copy of J_0 for the final tag
         System.arraycopy(cipherBase.j0, 0, cipherBase.encryptedJ0, 0, 16);
         cipherBase.block = new byte[16];
         cipherBase.bufferLength = 0;
         // bitsA now counts AAD bits instead of IV bits.
         cipherBase.bitsA = 0;
         cipherBase.phase = 1;
      }

      // A partial block may be left in the accumulator; processBytes completes it.
      if (cipherBase.phase != 1 || cipherBase.bufferLength >= 16)
         throw new CryptoException3("Invalid arguments.");

      int blockCount = 0;
      int counter = 0;

      if (b == null) {
         b = new byte[0];
      }

      //fast path: whole blocks straight from the input
      if(cipherBase.bufferLength == 0) {

         for(blockCount = 0; blockCount < (b.length & ~15); blockCount += 16) {
            for(int j = 0; j < 16; j++)
               cipherBase.accumulator[j] ^= b[blockCount + j];

            gHashMultiply(cipherBase, cipherBase.accumulator);
            cipherBase.bitsA += 128;
         }

         counter += blockCount;
      }

      //process remaining data
      for(; blockCount < b.length; blockCount++) {
         cipherBase.accumulator[cipherBase.bufferLength] ^= b[counter];
         counter++;
         cipherBase.bufferLength++;

         //mix the result into the hash when a block completes
         if(cipherBase.bufferLength == 16) {
            gHashMultiply(cipherBase, cipherBase.accumulator);
            cipherBase.bufferLength = 0;
            cipherBase.bitsA += 128;
         }
      }
   }

   //bool encrypt = false -> decrypt
   static public void processBytes(GcmState cipherBase, byte[] b, byte[] out, boolean encrypt) throws CryptoException3 {

      if (cipherBase.bufferLength > 16 || cipherBase.bufferLength < 0)
         throw new CryptoException3("Invalid arguments.");

      // The first data call hashes any partial AAD block; the zero padding is implicit, since the
      // rest of the accumulator is untouched.
      if(cipherBase.phase == 1) {

         if(cipherBase.bufferLength > 0) {
            //this value is used in stream block processing below,
            // as well as the final block of the stream
            cipherBase.bitsA += cipherBase.bufferLength << 3;

            //process any aad block
            gHashMultiply(cipherBase, cipherBase.accumulator);
         }

         //all AAD data has been processed now.
         //Start calculating hash over the ciphered data.
         incrementCounter(cipherBase);

         //encrypt the counter block
         System.arraycopy(cipherBase.j0, 0, cipherBase.block, 0, 16);

         AesCipherCore.encryptBlock(cipherBase.block, cipherBase.roundKeys, cipherBase.rounds);

         cipherBase.bufferLength = 0;
         cipherBase.phase = 2;

      }

      if (cipherBase.phase != 2)
         throw new CryptoException3("Invalid arguments.");

      if (b == null) {
         b = new byte[0];
      }

      int blockCount = 0;

      //fast path: whole blocks straight from the input
      if(cipherBase.bufferLength == 0) {

         if(encrypt) { //encrypt
            for(blockCount = 0; blockCount < (b.length & ~15); blockCount += 16) {
               //C_i = P_i xor E(cipherBase.roundKeys, j0. Inc(cipherBase.j0)
               for(int j = 0; j < 16; j++) {
                  out[blockCount + j] = (byte)(b[blockCount + j] ^ cipherBase.block[j]);
                  cipherBase.accumulator[j] ^= out[blockCount + j];
               }

               cipherBase.bitsB += 128;

               //incrementally calculate hash over cipher text
               gHashMultiply(cipherBase, cipherBase.accumulator);

               incrementCounter(cipherBase);

               //calculate next block
               System.arraycopy(cipherBase.j0, 0, cipherBase.block, 0, 16);

               AesCipherCore.encryptBlock(cipherBase.block, cipherBase.roundKeys, cipherBase.rounds);
            }

         }
         else { //decrypt
            // The ciphertext is always in out for decryption and the plaintext goes into b, so the
            // hash always covers the ciphertext.
            for(blockCount = 0; blockCount < (b.length & ~15); blockCount += 16) {
               //P_i = C_i xor E(cipherBase.roundKeys, j0. Inc(cipherBase.j0)
               for(int j = 0; j < 16; j++) {
                  cipherBase.accumulator[j] ^= out[blockCount + j];
                  b[blockCount + j] = (byte)(out[blockCount + j] ^ cipherBase.block[j]);
               }

               cipherBase.bitsB += 128;

               //incrementally calculate hash over cipher text
               gHashMultiply(cipherBase, cipherBase.accumulator);

               incrementCounter(cipherBase);

               //calculate next block
               System.arraycopy(cipherBase.j0, 0, cipherBase.block, 0, 16);

               AesCipherCore.encryptBlock(cipherBase.block, cipherBase.roundKeys, cipherBase.rounds);
            }

         }

      }

      for(; blockCount < b.length; blockCount++) {
         byte tmpByte = 0;

         // The keystream for the next block is only made when another byte needs it, so a full
         // block can stay pending until doFinal.
         if(cipherBase.bufferLength == 16) {

            cipherBase.bitsB += 128;

            gHashMultiply(cipherBase, cipherBase.accumulator);

            incrementCounter(cipherBase);

            //encrypt into cipherBase.block
            System.arraycopy(cipherBase.j0, 0, cipherBase.block, 0, 16);

            AesCipherCore.encryptBlock(cipherBase.block, cipherBase.roundKeys, cipherBase.rounds);

            cipherBase.bufferLength = 0;
         }

         if(encrypt) { //encrypt
            out[blockCount] = (byte)(b[blockCount] ^ cipherBase.block[cipherBase.bufferLength]);

            //cipher
            tmpByte = out[blockCount];
         }
         else { //decrypt
            //cipher
            tmpByte = out[blockCount];
            b[blockCount] = (byte)(out[blockCount] ^ cipherBase.block[cipherBase.bufferLength]);
         }

         //hash and continue processing
         cipherBase.accumulator[cipherBase.bufferLength++] ^= tmpByte;
      }
   }

   //writes the authentication tag into out
   static public void doFinal(GcmState cipherBase, byte[] out) throws CryptoException3 {
      if (cipherBase.bufferLength > 16 || cipherBase.bufferLength < 0)
         throw new CryptoException3("Invalid arguments.");

      if (cipherBase.phase != 2)
         throw new CryptoException3("Invalid arguments.");

      // A partial last block is hashed as it stands, since the unused accumulator bytes act as
      // zero padding.
      if (cipherBase.bufferLength > 0) {
         cipherBase.bitsB += cipherBase.bufferLength << 3;

         //The size may not be a multiple of 16. In that case, pad it with zeros. But we don't need
         //to actually zero-pad because all we do to the cipher text is
         //to GHASH it next.
         gHashMultiply(cipherBase, cipherBase.accumulator);
      }

      //calculate the final hash block
      writeInt((int)(cipherBase.bitsA >>> 32), cipherBase.block, 0);
      writeInt((int)(cipherBase.bitsA & 0xffffffff), cipherBase.block, 4);
      writeInt((int)(cipherBase.bitsB >>> 32), cipherBase.block, 8);
      writeInt((int)(cipherBase.bitsB & 0xffffffff), cipherBase.block, 12);

      //update hash over length values
      for(int i = 0; i < 16; i++) {
         cipherBase.accumulator[i] ^= cipherBase.block[i];
      }

      gHashMultiply(cipherBase, cipherBase.accumulator);

      //Prepare block TAG = GHASH(H, P) XOR EJ_0
      System.arraycopy(cipherBase.encryptedJ0, 0, cipherBase.block, 0, 16);

      //result is E(cipherBase.roundKeys, j0)
      AesCipherCore.encryptBlock(cipherBase.block, cipherBase.roundKeys, cipherBase.rounds);

      // Only min(16, out.length) tag bytes are written, so a shorter out array gets a truncated
      // tag.
      for (int j = 0; j < 16 && j < out.length; j++)
         out[j] = (byte)(cipherBase.block[j] ^ cipherBase.accumulator[j]);

      // Phase returns to 0, but the accumulator and J0 are not reset here.
      cipherBase.phase = 0;
   }

   //byte stream to long
   private static long readInt(byte[] von, int offset) {
      // Reads four bytes as an unsigned big-endian value; the masks stop sign extension.
      return (((long)von[offset]) << 24) & 0xff000000L | (((long)von[offset + 1]) << 16) & 0xff0000L | (((long)von[offset + 2]) << 8) & 0xff00L | (((long)von[offset + 3])) & 0xffL;
   }

   static private void writeInt(int val, byte[] out, int offset) {
      out[offset] = (byte)(val >>> 24);
      out[offset + 1] = (byte)(val >>> 16);
      out[offset + 2] = (byte)(val >>> 8);
      out[offset + 3] = (byte)(val);
   }

   /**
    * Multiplies b by H in GF(2^128) one 4-bit nibble at a time, from the last byte back, and
    * writes the product back into b.
    */
   static private void gHashMultiply(GcmState cipherBase, byte[] b) {
      // The low nibble of the last byte starts the product; on later bytes each nibble shifts the
      // product 4 bits and reduces it before adding the table entry.
      byte positionValue = (byte)(b[15] & 0x0f);
      long resultHigh = cipherBase.tableFirst[positionValue];
      long resultLow = cipherBase.tableSecond[positionValue];
      byte positionValue2, positionValue3;
      long a;
      int b_int;

      for(int cnt = 15; cnt >= 0; cnt--) {
         positionValue2 = (byte)(b[cnt] & 0x0f);
         positionValue3 = (byte)((b[cnt] & 0xff) >>> 4);

         if (cnt != 15) {
            b_int = ((int)resultHigh) & 0x0f;
            a = REDUCTION_TABLE[b_int];

            resultHigh = (resultHigh >>> 4) | ((resultLow << 60));
            resultLow = (resultLow >>> 4) ^ (a << 48);
            resultHigh ^= cipherBase.tableFirst[positionValue2];
            resultLow ^= cipherBase.tableSecond[positionValue2];
         }

         b_int = ((int)resultHigh) & 0x0f;
         a = REDUCTION_TABLE[b_int];
         resultHigh = (resultHigh >>> 4) | ((resultLow << 60));
         resultLow = (resultLow >>> 4) ^ (a << 48);
         resultHigh ^= cipherBase.tableFirst[positionValue3];
         resultLow ^= cipherBase.tableSecond[positionValue3];
      }

      writeInt((int)(resultLow >>> 32), b, 0);
      writeInt((int)(resultLow & 0xffffffff), b, 4);
      writeInt((int)(resultHigh >>> 32), b, 8);
      writeInt((int)(resultHigh & 0xffffffff), b, 12);
   }

   /**
    * Only the last 32 bits of J0 act as the counter; an overflow wraps within those bytes and
    * leaves bytes 0 to 11 as they are.
    */
   static private void incrementCounter(GcmState cipherBase) throws CryptoException3 {
      // When blocksRemaining reaches 0 the call throws before any more keystream is made.
      if (cipherBase.blocksRemaining == 0) {
         throw new CryptoException3("Too many blocks.");
      }

      cipherBase.blocksRemaining--;

      for(int i = 15; i >= 12 && (++cipherBase.j0[i] & 0xff) == 0; i--) {}
   }

}
