/*
 * Packs variable-width bit fields, lowest bits first, into a growable byte array and lets callers
 * drain the finished bytes. writeBits gathers bits in an int and writes two bytes little-endian
 * once 16 or more are pending. flushBits writes out any partial remainder. read copies out pending
 * bytes and rewinds both positions once everything written has been read, so the array is reused.
 */
package LanneTro;

public class BitOutputBuffer {
   public static final int INITIAL_CAPACITY = 33068;
   protected byte[] buffer = new byte[33068];
   int readPos;
   int writePos;
   int bitBuffer;
   int bitCount;
   int flushThreshold;

   public BitOutputBuffer() {
      // Keeps 20 bytes of headroom, so writeBits can store two bytes without checking the array
      // end; grow recomputes it after doubling.
      this.flushThreshold = this.buffer.length - 20;
   }

   public void reset() {
      this.readPos = this.writePos = 0;
      this.bitCount = this.bitBuffer = 0;
   }

   public void grow() {
      byte[] larger = new byte[this.buffer.length * 2];
      System.arraycopy(this.buffer, 0, larger, 0, this.buffer.length);
      this.buffer = larger;
      this.flushThreshold = this.buffer.length - 20;
   }

   public void flushBits() {
      if (this.writePos == this.buffer.length) {
         this.grow();
      }

      if (this.bitCount > 0) {
         this.buffer[this.writePos++] = (byte)this.bitBuffer;
      }

      // More than 8 pending bits take a second byte.
      if (this.bitCount > 8) {
         this.buffer[this.writePos++] = (byte)(this.bitBuffer >> 8);
      }

      this.bitBuffer = 0;
      this.bitCount = 0;
   }

   public void writeBits(int bits, int count) {
      // New bits go above those already pending and are ORed in unmasked, so bits must have
      // nothing set at or above count.
      this.bitBuffer |= bits << this.bitCount;
      this.bitCount += count;
      // Once 16 or more bits are pending, the low 16 go out and the rest shift down; e.g. 14
      // pending plus 5 new gives 19, two bytes are written and 3 bits remain.
      if (this.bitCount >= 16) {
         if (this.writePos > this.flushThreshold) {
            this.grow();
         }

         this.buffer[this.writePos++] = (byte)this.bitBuffer;
         this.buffer[this.writePos++] = (byte)(this.bitBuffer >> 8);
         this.bitBuffer >>>= 16;
         this.bitCount -= 16;
      }

   }

   public boolean isEmpty() {
      return this.writePos == 0;
   }

   public int read(byte[] dest, int offset, int length) {
      // One whole pending byte is emitted first, so a reader sees it; fewer than 8 leftover bits
      // wait for flushBits.
      if (this.bitCount >= 8) {
         this.buffer[this.writePos++] = (byte)this.bitBuffer;
         this.bitBuffer >>>= 8;
         this.bitCount -= 8;
      }

      int count = Math.min(length, this.writePos - this.readPos);
      System.arraycopy(this.buffer, this.readPos, dest, offset, count);
      this.readPos += count;
      // Both positions rewind once all bytes are read, so later writes start again at index 0.
      if (this.readPos == this.writePos) {
         this.readPos = this.writePos = 0;
      }

      return count;
   }
}
