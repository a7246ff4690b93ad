/*
 * Computes the MD4 message digest. update collects input into 64-byte blocks and compresses each
 * full block into the four-word state. finish pads the tail, appends the bit length and emits the
 * state as 16 little-endian bytes. The buffer, word array, offset and byte count are shared by
 * these steps, so an instance handles one message at a time. finish leaves the state zeroed, so
 * reset must run before the instance is reused.
 */
package LanneTro;

public class Md4Digest extends DigestBase
{
      /**
       * The standard MD4 starting values for the four state words; reset reloads them before each
       * message.
       */
      static final int INITIAL_A = 0x67452301;
      static final int INITIAL_B = 0xefcdab89;
      static final int INITIAL_C = 0x98badcfe;
      static final int INITIAL_D = 0x10325476;

      /**
       * The additive constants of the second and third rounds; the first round adds none.
       */
      static final int SQRT_2D  = 0x5a827999;
      static final int SQRT_3D  = 0x6ed9eba1;

      private int[] state = new int[4];
      private byte[] buffer = new byte[64];
      private int[] words = new int[16];
      /**
       * Number of bytes waiting in buffer; it stays between 0 and 63 between calls because a full
       * buffer is processed at once.
       */
      private int bufferOffset = 0;
      /**
       * Total number of input bytes over all updates; finish turns it into the bit length stored
       * in the last block.
       */
      private long byteCount = 0L;

      public Md4Digest() {
            super();
            digestLength = 128;
            reset();
      }

      @Override
      public void reset() {
            // Old buffer bytes are left in place because later writes overwrite them before any
            // block is compressed.
            bufferOffset = 0;
            byteCount = 0;

            // Load in magic initialization constants.
            state[0] = INITIAL_A;
            state[1] = INITIAL_B;
            state[2] = INITIAL_C;
            state[3] = INITIAL_D;
      }

      @Override
      protected void update(final byte[] pData, int pOffset, int pLength) {
            while (pLength > 0) {
                  // Copies as much as fits in the current block; with 60 bytes buffered and 10
                  // given, 4 bytes complete the block and the other 6 start the next one.
                  final int available = Math.min(pLength, 64 - bufferOffset);

                  System.arraycopy(pData, pOffset, buffer, bufferOffset, available);

                  pLength -= available;
                  pOffset += available;
                  byteCount += available;
                  bufferOffset += available;

                  // processBlock sets bufferOffset back to 0, so the next pass of the loop fills a
                  // fresh block.
                  if (bufferOffset == 64) {
                        processBlock();
                  }
            }
      }

      @Override
      protected byte[] finish() {
            // Add padding to buffer
            buffer[bufferOffset++] = -128;

            // Do we have enough space to write the length (8 bytes)? (56 == 64 - 8)
            if (bufferOffset > 56) {
                  // Need to fill this chunk then do another one
                  while (bufferOffset < 64) {
                        // Example: 56 input bytes plus the 0x80 marker leave offset 57, too little
                        // room for 8 length bytes, so this block is zero-filled and compressed and
                        // the length goes into a second block.
                        buffer[bufferOffset] = 0;
                        bufferOffset++;
                  }

                  processBlock();
            }

            // With 55 input bytes the marker ends at offset 56, so no zeros are added and the
            // length fills bytes 56 to 63 of the same block.
            while (bufferOffset < 56) {
                  buffer[bufferOffset] = 0;
                  bufferOffset++;
            }

            // 64 bit length (to low order bits)
            byteCount *= 8;

            // Runs exactly twice, writing the low and then the high 32 bits, least significant
            // byte first; 3 input bytes give a length of 24, stored as 24,0,0,0 and then four
            // zeros.
            while (bufferOffset < 64) {
                  buffer[bufferOffset++] = (byte) (byteCount & 0xff);
                  buffer[bufferOffset++] = (byte) (byteCount >>> 8);
                  buffer[bufferOffset++] = (byte) (byteCount >>> 16);
                  buffer[bufferOffset++] = (byte) (byteCount >>> 24);

                  // 64 bit -- must fake it using shift
                  byteCount >>>= 32;
            }

            // last block
            processBlock();

            // return result
            digestValue = new byte[16];
            int index = 0;

            // Writes state[0] to state[3], each least significant byte first, to form the 16-byte
            // digest.
            for (int i = 0; i < 4; i++) {
                  digestValue[index++] = (byte) (state[i] & 0xff);
                  digestValue[index++] = (byte) (state[i] >>> 8);
                  digestValue[index++] = (byte) (state[i] >>> 16);
                  digestValue[index++] = (byte) (state[i] >>> 24);
                  // Clears the state after output, so a second finish() without reset() gives a
                  // different result.
                  state[i] = 0;
            }

            return digestValue;
      }

      private void processBlock() {
            // Cache the state
            final int a0 = state[0];
            final int b0 = state[1];
            final int c0 = state[2];
            final int d0 = state[3];
            // local word storage
            final int[] x = words;
            int a = a0;
            int b = b0;
            int c = c0;
            int d = d0;
            int index = 0;

            // read the block as 16 little-endian words
            for (int i = 0; i < 16; i++) {
                  // The masks strip the sign extension of Java's signed bytes; a byte of -128
                  // shifted left by 8 would otherwise set every higher bit, and the mask keeps
                  // only 0x8000.
                  x[i] = (buffer[index++] << 0 & 0x000000ff)
                          | (buffer[index++] << 8 & 0x0000ff00)
                          | (buffer[index++] << 16 & 0x00ff0000)
                          | (buffer[index++] << 24 & 0xff000000);
            }

            // Do 3 rounds of 16 steps
            a += ((b & c) | (~b & d)) + x[0];
            // Round one: each step adds a bitwise choice (the bits of c where b is set, of d
            // elsewhere) and one message word in order, then the shift pair rotates left; the
            // rotations cycle through 3, 7, 11 and 19.
            a = a << 3 | a >>> 29;
            d += ((a & b) | (~a & c)) + x[1];
            d = d << 7 | d >>> 25;
            c += ((d & a) | (~d & b)) + x[2];
            c = c << 11 | c >>> 21;
            b += ((c & d) | (~c & a)) + x[3];
            b = b << 19 | b >>> 13;
            a += ((b & c) | (~b & d)) + x[4];
            a = a << 3 | a >>> 29;
            d += ((a & b) | (~a & c)) + x[5];
            d = d << 7 | d >>> 25;
            c += ((d & a) | (~d & b)) + x[6];
            c = c << 11 | c >>> 21;
            b += ((c & d) | (~c & a)) + x[7];
            b = b << 19 | b >>> 13;
            a += ((b & c) | (~b & d)) + x[8];
            a = a << 3 | a >>> 29;
            d += ((a & b) | (~a & c)) + x[9];
            d = d << 7 | d >>> 25;
            c += ((d & a) | (~d & b)) + x[10];
            c = c << 11 | c >>> 21;
            b += ((c & d) | (~c & a)) + x[11];
            b = b << 19 | b >>> 13;
            a += ((b & c) | (~b & d)) + x[12];
            a = a << 3 | a >>> 29;
            d += ((a & b) | (~a & c)) + x[13];
            d = d << 7 | d >>> 25;
            c += ((d & a) | (~d & b)) + x[14];
            c = c << 11 | c >>> 21;
            b += ((c & d) | (~c & a)) + x[15];
            b = b << 19 | b >>> 13;
            // Round two takes the bitwise majority of three words, adds SQRT_2D, uses the words in
            // column order 0, 4, 8, 12, 1, 5 and so on, and rotates by 3, 5, 9 and 13.
            a += ((b & c) | (b & d) | (c & d)) + x[0] + SQRT_2D;
            a = a << 3 | a >>> 29;
            d += ((a & b) | (a & c) | (b & c)) + x[4] + SQRT_2D;
            d = d << 5 | d >>> 27;
            c += ((d & a) | (d & b) | (a & b)) + x[8] + SQRT_2D;
            c = c << 9 | c >>> 23;
            b += ((c & d) | (c & a) | (d & a)) + x[12] + SQRT_2D;
            b = b << 13 | b >>> 19;
            a += ((b & c) | (b & d) | (c & d)) + x[1] + SQRT_2D;
            a = a << 3 | a >>> 29;
            d += ((a & b) | (a & c) | (b & c)) + x[5] + SQRT_2D;
            d = d << 5 | d >>> 27;
            c += ((d & a) | (d & b) | (a & b)) + x[9] + SQRT_2D;
            c = c << 9 | c >>> 23;
            b += ((c & d) | (c & a) | (d & a)) + x[13] + SQRT_2D;
            b = b << 13 | b >>> 19;
            a += ((b & c) | (b & d) | (c & d)) + x[2] + SQRT_2D;
            a = a << 3 | a >>> 29;
            d += ((a & b) | (a & c) | (b & c)) + x[6] + SQRT_2D;
            d = d << 5 | d >>> 27;
            c += ((d & a) | (d & b) | (a & b)) + x[10] + SQRT_2D;
            c = c << 9 | c >>> 23;
            b += ((c & d) | (c & a) | (d & a)) + x[14] + SQRT_2D;
            b = b << 13 | b >>> 19;
            a += ((b & c) | (b & d) | (c & d)) + x[3] + SQRT_2D;
            a = a << 3 | a >>> 29;
            d += ((a & b) | (a & c) | (b & c)) + x[7] + SQRT_2D;
            d = d << 5 | d >>> 27;
            c += ((d & a) | (d & b) | (a & b)) + x[11] + SQRT_2D;
            c = c << 9 | c >>> 23;
            b += ((c & d) | (c & a) | (d & a)) + x[15] + SQRT_2D;
            b = b << 13 | b >>> 19;
            // Round three takes the XOR of three words, adds SQRT_3D, uses the words in the order
            // 0, 8, 4, 12, 2, 10, 6, 14 and then the odd ones the same way, and rotates by 3, 9,
            // 11 and 15.
            a += ((b ^ c ^ d) + x[0]) + SQRT_3D;
            a = a << 3 | a >>> 29;
            d += ((a ^ b ^ c) + x[8]) + SQRT_3D;
            d = d << 9 | d >>> 23;
            c += ((d ^ a ^ b) + x[4]) + SQRT_3D;
            c = c << 11 | c >>> 21;
            b += ((c ^ d ^ a) + x[12]) + SQRT_3D;
            b = b << 15 | b >>> 17;
            a += ((b ^ c ^ d) + x[2]) + SQRT_3D;
            a = a << 3 | a >>> 29;
            d += ((a ^ b ^ c) + x[10]) + SQRT_3D;
            d = d << 9 | d >>> 23;
            c += ((d ^ a ^ b) + x[6]) + SQRT_3D;
            c = c << 11 | c >>> 21;
            b += ((c ^ d ^ a) + x[14]) + SQRT_3D;
            b = b << 15 | b >>> 17;
            a += ((b ^ c ^ d) + x[1]) + SQRT_3D;
            a = a << 3 | a >>> 29;
            d += ((a ^ b ^ c) + x[9]) + SQRT_3D;
            d = d << 9 | d >>> 23;
            c += ((d ^ a ^ b) + x[5]) + SQRT_3D;
            c = c << 11 | c >>> 21;
            b += ((c ^ d ^ a) + x[13]) + SQRT_3D;
            b = b << 15 | b >>> 17;
            a += ((b ^ c ^ d) + x[3]) + SQRT_3D;
            a = a << 3 | a >>> 29;
            d += ((a ^ b ^ c) + x[11]) + SQRT_3D;
            d = d << 9 | d >>> 23;
            c += ((d ^ a ^ b) + x[7]) + SQRT_3D;
            c = c << 11 | c >>> 21;
            b += ((c ^ d ^ a) + x[15]) + SQRT_3D;
            b = b << 15 | b >>> 17;

            // and update the chaining variables
            state[0] = a0 + a;
            state[1] = b0 + b;
            state[2] = c0 + c;
            state[3] = d0 + d;
            // Lets update and finish start refilling at index 0 right after a block is compressed.
            bufferOffset = 0;
      }

}
