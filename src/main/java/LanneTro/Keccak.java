/*
 * Computes a Keccak sponge hash. Input is buffered into 72-byte blocks, and each block is XORed
 * into the first nine 64-bit lanes of a 5x5 state and followed by 24 permutation rounds. finish
 * pads the remainder, absorbs it and reads 64 bytes out of the state. update, absorbBlocks and
 * finish share state, buffer and bufferLength, which reset creates and the constructor calls.
 * Lanes are indexed state[x][y] and are read and written little-endian.
 */
package LanneTro;

public class Keccak extends DigestBase {

    /**
     * One constant per round, indexed 0 to 23 by permute and XORed in by round.
     */
    public static final long[] roundConstants = new long[] { 1L, 32898L, -9223372036854742902L, -9223372034707259392L, 32907L, 2147483649L, -9223372034707259263L, -9223372036854743031L, 138L, 136L, 2147516425L, 2147483658L, 2147516555L, -9223372036854775669L, -9223372036854742903L, -9223372036854743037L, -9223372036854743038L, -9223372036854775680L, 32778L, -9223372034707292150L, -9223372034707259263L, -9223372036854742912L, 2147483649L, -9223372034707259384L };
    public static final long[][] rotationOffsets = new long[][] { { 0L, 36L, 3L, 41L, 18L }, { 1L, 44L, 10L, 45L, 2L }, { 62L, 6L, 43L, 15L, 61L }, { 28L, 55L, 25L, 21L, 56L }, { 27L, 20L, 39L, 8L, 14L } };
    protected long[][] state = (long[][])null;
    protected byte[] buffer = null;
    protected int bufferLength = 0;
    /**
     * Used as a byte count: 72 bytes per block, or nine lanes.
     */
    protected int rateBits;
    protected int paddingMode;

    public Keccak() {
      // digestLength counts bits, so finish emits 512 / 8 = 64 bytes.
      this.digestLength = 512;
      this.rateBits = 72;
      this.paddingMode = 1;

      try {
         this.reset();
      } catch (Exception e) {
      }

   }

    /**
     * Writes into other's existing arrays, so other must already be reset and its buffer must be
     * at least as long as this one.
     */
    protected void copyTo(Keccak other) {
      for(int i = 0; i < 5; ++i) {
         for(int j = 0; j < 5; ++j) {
            other.state[i][j] = this.state[i][j];
         }
      }

      System.arraycopy(this.buffer, 0, other.buffer, 0, this.buffer.length);
      other.bufferLength = this.bufferLength;
      other.digestLength = this.digestLength;
      other.rateBits = this.rateBits;
      other.paddingMode = this.paddingMode;
   }

    @Override
   public Object clone() throws CloneNotSupportedException {
      Keccak hash = new Keccak();
      this.copyTo(hash);
      return hash;
   }

    @Override
   protected byte[] finish() {
      this.absorbBlocks(this.pad(this.buffer, this.bufferLength), this.rateBits);
      this.digestValue = new byte[this.digestLength / 8];
      int i = 0;

      for(int j = 0; j < 5; ++j) {
         for(int k = 0; k < 5; ++k) {
            // Only the nine rate lanes are read, in index order k + 5j; eight of them supply the
            // 64 bytes, so no further permutation is needed.
            if (k + 5 * j < this.rateBits / 8) {
               long stateBranchNode_j = this.state[k][j];

               for(int l = 0; l < 8 && i < this.digestLength / 8; ++l) {
                  this.digestValue[i++] = (byte)((int)stateBranchNode_j);
                  stateBranchNode_j >>= 8;
               }
            }
         }
      }

      return this.digestValue;
   }

    @Override
   protected void update(byte[] data, int offset, int len) {
      if (data == null) {
         throw new NullParameterException("data");
      } else if (len < this.rateBits - this.bufferLength) {
         System.arraycopy(data, offset, this.buffer, this.bufferLength, len);
         this.bufferLength += len;
      } else {
         // Worked case: with bufferLength 50 and len 100, 22 bytes complete the buffer, which is
         // absorbed; of the 78 left, one 72-byte block is absorbed and the last 6 bytes become the
         // new buffer.
         int dataOffset = 0;
         if (this.bufferLength > 0) {
            dataOffset = this.rateBits - this.bufferLength;
            System.arraycopy(data, offset, this.buffer, this.bufferLength, dataOffset);
            this.absorbBlocks(this.buffer, this.rateBits);
         }

         if (len - dataOffset >= this.rateBits) {
            byte[] block = new byte[len - dataOffset - (len - dataOffset) % this.rateBits];
            System.arraycopy(data, offset + dataOffset, block, 0, block.length);
            this.absorbBlocks(block, block.length);
         }

         this.bufferLength = (len - dataOffset) % this.rateBits;
         if (this.bufferLength > 0) {
            System.arraycopy(data, offset + len - this.bufferLength, this.buffer, 0, this.bufferLength);
         }

      }
   }

    @Override
   public void reset() throws CryptoException3 {
      this.bufferLength = 0;
      this.state = new long[5][];

      for(int i = 0; i < this.state.length; ++i) {
         this.state[i] = new long[5];
      }

      // Only the first bufferLength bytes of this buffer are meaningful.
      this.buffer = new byte[144];
   }

   private byte[] pad(byte[] input, int originalInputLength) {
      // Always adds at least one byte, up to the next multiple of rateBits: 10 buffered bytes give
      // 72, with the start marker at index 10 and 0x80 at index 71.
      int paddedInputLength = originalInputLength + this.rateBits - originalInputLength % this.rateBits;
      byte[] output = new byte[paddedInputLength];
      System.arraycopy(input, 0, output, 0, originalInputLength);
      // Only one byte is free, so the start and end markers share it: 0x01 | 0x80 = 0x81 (-127),
      // or 0x06 | 0x80 = 0x86 (-122) in mode 2.
      if (originalInputLength % this.rateBits > this.rateBits - 2) {
         output[originalInputLength] = (byte)(this.paddingMode == 2 ? -122 : -127);
      } else {
         if (this.paddingMode == 2) {
            output[originalInputLength] = 6;
         } else {
            output[originalInputLength] = 1;
         }

         output[paddedInputLength - 1] = -128;
      }

      return output;
   }

    protected void absorbBlocks(byte[] source, int length) {
      if (length % this.rateBits != 0) {
         throw new PacketException("The message size must be an integral multiple of the block size.");
      } else {
         int blockSize = this.rateBits / 8;

         for(int i = 0; i < length / this.rateBits; ++i) {
            for(int j = 0; j < 5; ++j) {
               for(int k = 0; k < 5; ++k) {
                  if (k + 5 * j < blockSize) {
                     // Lane (k, j) of block i comes from byte 8 * (k + 5j + 9i), so a block fills
                     // row j = 0 and then k = 0 to 3 of row 1.
                     this.state[k][j] ^= readLong(source, 8 * (k + i * blockSize + 5 * j));
                  }
               }
            }

            permute(this.state);
         }

      }
   }

   private static long readLong(byte[] a, int offset) {
      return (long)(a[offset + 7] & 255) << 56 | (long)(a[offset + 6] & 255) << 48 | (long)(a[offset + 5] & 255) << 40 | (long)(a[offset + 4] & 255) << 32 | (long)(a[offset + 3] & 255) << 24 | (long)(a[offset + 2] & 255) << 16 | (long)(a[offset + 1] & 255) << 8 | (long)(a[offset] & 255);
   }

   private static void permute(long[][] state) {
      for(int round = 0; round < 24; ++round) {
         round(state, roundConstants[round]);
      }

   }

   private static void round(long[][] a, long rc) {
      long[] c = new long[5];
      long[] d = new long[5];
      long[][] b = new long[5][];

      for(int i = 0; i < 5; ++i) {
         b[i] = new long[5];
      }

      int i;
      int j;
      for(i = 0; i < 5; ++i) {
         c[i] = a[i][0] ^ a[i][1] ^ a[i][2] ^ a[i][3] ^ a[i][4];
      }

      for(i = 0; i < 5; ++i) {
         // Theta: each column parity is combined with its left neighbour and its right neighbour
         // rotated by one, and the result is XORed into every lane of the column.
         d[i] = c[(i + 4) % 5] ^ (c[(i + 1) % 5] << 1 | c[(i + 1) % 5] >>> 63);
      }

      for(i = 0; i < 5; ++i) {
         for(j = 0; j < 5; ++j) {
            a[i][j] ^= d[i];
         }
      }

      for(i = 0; i < 5; ++i) {
         for(j = 0; j < 5; ++j) {
            // Rho and pi rotate each lane and move it to b[j][(2i + 3j) mod 5]; for offset 0 the
            // right shift is by 64, which Java masks to 0, so the lane stays unchanged.
            b[j][mod(2 * i + 3 * j, 5)] = a[i][j] << (int)rotationOffsets[i][j] | a[i][j] >>> 64 - (int)rotationOffsets[i][j];
         }
      }

      for(i = 0; i < 5; ++i) {
         for(j = 0; j < 5; ++j) {
            // Chi mixes each lane with the next two lanes in its row before iota adds the round
            // constant to lane [0][0].
            a[i][j] = b[i][j] ^ ~b[mod(i + 1, 5)][j] & b[mod(i + 2, 5)][j];
         }
      }

      a[0][0] ^= rc;
   }

   /**
    * Returns a non-negative remainder; with the non-negative arguments used in round it equals a %
    * n.
    */
   private static int mod(int a, int n) {
      if (n < 0) {
         return mod(-a, -n);
      } else {
         int result = a % n;
         if (result < 0) {
            result += n;
         }
         return result;
      }
   }
}
