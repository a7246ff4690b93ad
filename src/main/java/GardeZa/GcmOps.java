package GardeZa;

public class GcmOps {

   public static final int STATE_INIT = 0;

   public static final int STATE_AAD = 1;

   public static final int STATE_DATA = 2;

   // Reduction values for the 4-bit GHASH multiplication tables.
   private static final long[] REDUCTION_TABLE = new long[] {
      0x0000L, 0x1c20L, 0x3840L, 0x2460L,
      0x7080L, 0x6ca0L, 0x48c0L, 0x54e0L,
      0xe100L, 0xfd20L, 0xd940L, 0xc560L,
      0x9180L, 0x8da0L, 0xa9c0L, 0xb5e0L
   };

   /**
    * Resets the state for a new message and builds the GHASH tables from the round keys already in
    * the state, so roundKeys and rounds must be set before this call.
    */
   static void init( BlockState2 state ) {
      state.inBuf = new byte[16];
      state.outBuf = new byte[16];
      state.tmpBuf = new byte[16];
      state.hashBuf = new byte[16];

      state.inPos = 0;
      state.outPos = 0;
      state.lastBlock = true;
      state.totalIn = 0;
      state.totalOut = 0;

      state.inTimes = new long[16];
      state.outTimes = new long[16];

      state.checksumBytes = null;
      state.blockIndex = -1;

      computeHashTables( state );
   }

   /**
    * Builds the 4-bit multiplication tables: entry 8 holds the hash key H, entries 4, 2 and 1 hold
    * H shifted right by one bit each with reduction, and the rest are XOR sums of those.
    */
   private static void computeHashTables( BlockState2 state ) {
      byte[] data = new byte[16];
      // The hash key H is the encryption of the all-zero block.
      BlockOps.transformBlock( data, state.offsets, state.runCount );

      long lo = 0;

      long hi = readLong( data, 0 ) << 32;
      hi |= readLong( data, 4 );

      lo = readLong( data, 8 ) << 32;
      lo |= readLong( data, 12 );

      state.inTimes[8] = lo;
      state.outTimes[8] = hi;

      int index = 4;

      long redt = 0;

      while( index > 0 ) {
         // When the bit shifted out is set, 0xe1 is folded back into the top byte, which is the
         // GCM reduction polynomial.
         redt = ( lo & 1L ) * 0xe1000000L;
         lo = ( hi << 63 ) | ( lo >>> 1 );
         hi = ( hi >>> 1 ) ^ (redt << 32);

         state.inTimes[index] = lo;
         state.outTimes[index] = hi;

         index >>>= 1;
      }

      index = 2;

      long mhi = 0;
      long mlo = 0;

      // Fills entries 3, 5 to 7 and 9 to 15 as XOR sums of the single-bit entries, e.g. entry 12
      // is entry 8 XOR entry 4.
      while( index <= 8 ) {
         mhi = state.inTimes[index];
         mlo = state.outTimes[index];

         for( int n = 0; n < index; n++ ) {
            state.inTimes[index + n] = mhi ^ state.inTimes[n];
            state.outTimes[index + n] = mlo ^ state.outTimes[n];
         }

         index <<= 1;
      }
   }

   /**
    * Feeds bytes into the buffer while phase is 0; the bytes gathered here are later used to build
    * the initial counter.
    */
   public static void setIv( BlockState2 state, byte[] aad )
      throws ValidationException {
      if( state.outPos != 0 ) {
         throw new ValidationException( "Invalid call." );
      }

      if( state.inPos < 0 || state.inPos >= 16 ) {
         throw new ValidationException( "Invalid arguments." );
      }

      if( aad == null ) {
         aad = new byte[0];
      }

      // Only exactly 12 bytes in total can use the direct counter form, so any longer input clears
      // shortIv.
      if( ( aad.length + state.inPos ) > 12 ) {
         state.lastBlock = false;
      }

      int offsetin = 0;
      int offsetout = 0;

      int n = 0;

      // Full 16-byte blocks are hashed directly only when nothing is buffered; otherwise every
      // byte goes through the buffer so block alignment is kept.
      if( state.inPos == 0 ) {
         while( n < ( aad.length & ~0x0f ) ) {
            for( int index = 0; index < 16; index++ ) {
               state.inBuf[index] ^= aad[n + index];
            }

            gHashMultiply( state, state.inBuf );
            state.totalIn += 128;
            n += 16;
         }

         offsetin += n;
      }

      while( n < aad.length ) {
         state.hashBuf[state.inPos] = aad[offsetout + offsetin];
         offsetout++;
         state.inPos++;

         if( state.inPos == 16 ) {
            for( int index = 0; index < 16; index++ ) {
               state.inBuf[index] ^= state.hashBuf[index];
            }

            gHashMultiply( state, state.inBuf );
            state.inPos = 0;
            state.totalIn += 128;
         }

         n++;
      }
   }

   /**
    * On the first call, turns the buffered bytes into the initial counter, then hashes the given
    * bytes as header data in phase 1.
    */
   public static void addAad( BlockState2 state, byte[] encrypted )
      throws ValidationException {
      if( state.inPos > 16 || state.inPos < 0 ) {
         throw new ValidationException( "Invalid arguments." );
      }

      if( state.outPos == 0 ) {
         // A 12-byte value is used as the counter with a 32-bit block number of 1 appended; any
         // other length is hashed with its bit length to form the counter.
         if( state.lastBlock && state.inPos == 12 ) {
            System.arraycopy( state.hashBuf, 0, state.outBuf, 0, 12 );
            state.outBuf[12] = 0;
            state.outBuf[13] = 0;
            state.outBuf[14] = 0;
            state.outBuf[15] = 1;
         }
         else {
            for( int index = 0; index < state.inPos; index++ ) {
               state.inBuf[index] ^= state.hashBuf[index];
            }

            if( state.inPos > 0 ) {
               state.totalIn += state.inPos * 8;
               gHashMultiply( state, state.inBuf );
            }

            for( int index = 0; index < 8; index++ ) {
               state.hashBuf[index] = 0;
            }

            writeInt( ( int ) ( state.totalIn >>> 32 ), state.hashBuf, 8 );
            writeInt( ( int ) state.totalIn, state.hashBuf, 12 );

            for( int index = 0; index < 16; index++ ) {
               state.inBuf[index] ^= state.hashBuf[index];
            }

            gHashMultiply( state, state.inBuf );

            System.arraycopy( state.inBuf, 0, state.outBuf, 0, 16 );
            // The hash is cleared so header hashing starts from zero after being used to derive
            // the counter.
            state.inBuf = new byte[16];
         }

         System.arraycopy( state.outBuf, 0, state.tmpBuf, 0, 16 );
         state.hashBuf = new byte[16];
         state.inPos = 0;
         // headerBits is reused from here on to count header bits rather than the bits of the
         // counter input.
         state.totalIn = 0;
         state.outPos = 1;
      }

      if( state.outPos == 1 && state.inPos < 16 ) {
         if( encrypted == null ) {
            encrypted = new byte[0];
         }

         int offsetin = 0;
         int offsetout = 0;

         int n = 0;

         if( state.inPos == 0 ) {
            while( n < ( encrypted.length & ~0x0f ) ) {
               for( int index = 0; index < 16; index++ ) {
                  state.inBuf[index] ^= encrypted[n + index];
               }

               gHashMultiply( state, state.inBuf );
               state.totalIn += 128;
               n += 16;
            }

            offsetin += n;
         }

         while( n < encrypted.length ) {
            // Bytes are XORed straight into the hash; a partial block is multiplied only in
            // crypt or when it fills.
            state.inBuf[state.inPos] ^= encrypted[offsetout + offsetin];
            offsetout++;
            state.inPos++;

            if( state.inPos == 16 ) {
               gHashMultiply( state, state.inBuf );
               state.inPos = 0;
               state.totalIn += 128;
            }

            n++;
         }

         return;
      }

      throw new ValidationException( "Invalid arguments." );
   }

   /**
    * When encrypt is false, the roles swap: result holds the input ciphertext and data receives
    * the plaintext. Both arrays must be at least as long as data.
    */
   public static void crypt( BlockState2 state, byte[] data, byte[] result,
      boolean encrypt ) throws ValidationException {
      if( state.inPos > 16 || state.inPos < 0 ) {
         throw new ValidationException( "Invalid arguments." );
      }

      if( state.outPos == 1 ) {
         // Closes any partial header block before data starts, because data must begin on a fresh
         // GHASH block.
         if( state.inPos > 0 ) {
            state.totalIn += state.inPos * 8;
            gHashMultiply( state, state.inBuf );
         }

         // The counter is incremented before the first keystream block, so the initial counter
         // value itself is kept only for the tag.
         incrementCounter( state );
         System.arraycopy( state.outBuf, 0, state.hashBuf, 0, 16 );
         BlockOps.transformBlock( state.hashBuf, state.offsets, state.runCount );

         state.inPos = 0;
         state.outPos = 2;
      }

      if( state.outPos != 2 ) {
         throw new ValidationException( "Invalid arguments." );
      }

      if( data == null ) {
         data = new byte[0];
      }

      int n = 0;

      if( state.inPos == 0 ) {
         if( encrypt ) {
            while( n < ( data.length & ~0x0f ) ) {
               for( int index = 0; index < 16; index++ ) {
                  result[n + index] = ( byte ) ( data[n + index] ^
                     state.hashBuf[index] );
                  state.inBuf[index] ^= result[n + index];
               }

               state.totalOut += 128;
               gHashMultiply( state, state.inBuf );
               incrementCounter( state );
               System.arraycopy( state.outBuf, 0, state.hashBuf, 0, 16 );
               BlockOps.transformBlock( state.hashBuf, state.offsets, state.runCount );
               n += 16;
            }
         }
         else {
            while( n < ( data.length & ~0x0f ) ) {
               for( int index = 0; index < 16; index++ ) {
                  state.inBuf[index] ^= result[n + index];
                  data[n + index] = ( byte ) ( result[n + index] ^
                     state.hashBuf[index] );
               }

               state.totalOut += 128;
               gHashMultiply( state, state.inBuf );
               incrementCounter( state );
               System.arraycopy( state.outBuf, 0, state.hashBuf, 0, 16 );
               BlockOps.transformBlock( state.hashBuf, state.offsets, state.runCount );
               n += 16;
            }
         }
      }

      byte oct = 0;

      while( n < data.length ) {
         // A full keystream block is only hashed and replaced when the next byte arrives, so a
         // trailing partial or full block stays pending for computeTag.
         if( state.inPos == 16 ) {
            state.totalOut += 128;
            gHashMultiply( state, state.inBuf );
            incrementCounter( state );
            System.arraycopy( state.outBuf, 0, state.hashBuf, 0, 16 );
            BlockOps.transformBlock( state.hashBuf, state.offsets, state.runCount );
            state.inPos = 0;
         }

         if( encrypt ) {
            result[n] = ( byte ) ( data[n] ^ state.hashBuf[state.inPos] );
            oct = result[n];
         }
         else {
            oct = result[n];
            data[n] = ( byte ) ( result[n] ^ state.hashBuf[state.inPos] );
         }

         // GHASH always takes the ciphertext byte, whichever direction is used.
         state.inBuf[state.inPos++] ^= oct;
         n++;
      }
   }

   /**
    * Finishes the hash with the header and data bit lengths and writes up to 16 tag bytes into
    * result; shorter arrays get a truncated tag.
    */
   public static void computeTag( BlockState2 state, byte[] result )
      throws ValidationException {
      if( state.inPos > 16 || state.inPos < 0 ) {
         throw new ValidationException( "Invalid arguments." );
      }

      if( state.outPos != 2 ) {
         throw new ValidationException( "Invalid arguments." );
      }

      if( state.inPos > 0 ) {
         state.totalOut += state.inPos * 8;
         gHashMultiply( state, state.inBuf );
      }

      writeInt( ( int ) ( state.totalIn >>> 32 ), state.hashBuf, 0 );
      writeInt( ( int ) state.totalIn, state.hashBuf, 4 );
      writeInt( ( int ) ( state.totalOut >>> 32 ), state.hashBuf, 8 );
      writeInt( ( int ) state.totalOut, state.hashBuf, 12 );

      for( int index = 0; index < 16; index++ ) {
         state.inBuf[index] ^= state.hashBuf[index];
      }

      gHashMultiply( state, state.inBuf );

      System.arraycopy( state.tmpBuf, 0, state.hashBuf, 0, 16 );
      BlockOps.transformBlock( state.hashBuf, state.offsets, state.runCount );

      for( int index = 0; index < 16 && index < result.length; index++ ) {
         result[index] = ( byte ) ( state.hashBuf[index] ^ state.inBuf[index] );
      }

      // Phase returns to 0, but the hash and counters are not cleared, so init must run before a
      // new message.
      state.outPos = 0;
   }

   private static long readLong( byte[] data, int offset ) {
      // Reads four bytes big-endian as an unsigned value in the low 32 bits.
      long result = ( data[offset] << 24 ) & 0xFF000000L;
      result |= ( data[offset + 1] << 16 ) & 0xFF0000L;
      result |= ( data[offset + 2] << 8 ) & 0xFF00L;
      result |= ( data[offset + 3] ) & 0xFFL;
      return result;
   }

   private static void writeInt( int value, byte[] data, int offset ) {
      data[offset] = ( byte ) ( value >>> 24 );
      data[offset + 1] = ( byte ) ( value >>> 16 );
      data[offset + 2] = ( byte ) ( value >>> 8 );
      data[offset + 3] = ( byte ) value;
   }

   // Multiplies the block by the hash key in GF(2^128), one nibble at a time.
   private static void gHashMultiply( BlockState2 state, byte[] block ) {
      int index;
      long redt;

      // The low nibble of the last byte seeds the product; the loop then takes bytes from last to
      // first, low nibble before high.
      int mhi = ( byte ) ( block[15] & 0x0F );

      long lo = state.inTimes[mhi];
      long hi = state.outTimes[mhi];

      index = 15;

      while( index >= 0 ) {
         int mlo = ( byte ) ( block[index] & 0x0F );
         mhi = ( byte ) ( ( block[index] & 0xFF ) >>> 4 );

         // The first byte's low nibble was already used as the seed, so only its high nibble is
         // processed here.
         if( index != 15 ) {
            redt = REDUCTION_TABLE[ ( int ) ( lo & 0x0F )];
            lo = ( hi << 60 ) | ( lo >>> 4 );
            hi = ( hi >>> 4 ) ^ ( redt << 48 );

            lo = lo ^ state.inTimes[mlo];
            hi = hi ^ state.outTimes[mlo];
         }

         redt = REDUCTION_TABLE[ ( int ) ( lo & 0x0F )];
         lo = ( hi << 60 ) | ( lo >>> 4 );
         hi = ( hi >>> 4 ) ^ ( redt << 48 );

         lo = lo ^ state.inTimes[mhi];
         hi = hi ^ state.outTimes[mhi];

         index--;
      }

      writeInt( ( int ) ( hi >>> 32 ), block, 0 );
      writeInt( ( int ) hi, block, 4 );
      writeInt( ( int ) ( lo >>> 32 ), block, 8 );
      writeInt( ( int ) lo, block, 12 );
   }

   // Increments the 32-bit counter held in the last four bytes of the counter block.
   private static void incrementCounter( BlockState2 state )
      throws ValidationException {
      // A blocksRemaining of -1 from init counts down without ever reaching 0, so no limit applies
      // unless a positive value is set.
      if( state.blockIndex == 0 ) {
         throw new ValidationException( "Too many blocks." );
      }

      state.blockIndex--;

      int index = 15;

      // Carries into the next byte only within bytes 12 to 15, so the counter wraps within 32
      // bits.
      while( index >= 12 && ( ++state.outBuf[index] & 0xFF ) == 0 ) {
         index--;
      }
   }
}
