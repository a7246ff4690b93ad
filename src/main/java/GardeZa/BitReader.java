/*
 * Reads bit fields least-significant-bit first from a byte array, refilling a bit buffer from
 * little-endian byte pairs. setInput keeps the unread byte count even by moving one leading byte
 * into the buffer when the length is odd, so peekBits can normally pull 16 bits at a time.
 * readBytes serves whole bytes from the buffer before copying straight from the array.
 */
package GardeZa;

public class BitReader {
   private byte[] data;
   private int readPos = 0;
   private int endPos = 0;
   private int bitBuffer = 0;
   private int bitCount = 0;

   public int peekBits(int count) {
      // Only one refill happens per call, so count must not exceed bitCount plus 16; -1 means not
      // enough input, and nothing is consumed.
      if(this.bitCount < count) {
         if(this.readPos == this.endPos) {
            return -1;
         }

         if(this.readPos == this.endPos - 1) {
            // With a single byte left, that byte is taken only if it supplies enough bits.
            if(this.bitCount + 8 < count) {
               return -1;
            }

            this.bitBuffer |= (255 & this.data[this.readPos++]) << this.bitCount;
            this.bitCount += 8;
         } else {
            this.bitBuffer |= (255 & this.data[this.readPos++] | (255 & this.data[this.readPos++]) << 8) << this.bitCount;
            this.bitCount += 16;
         }
      }

      // Example: bytes 34 12 give bitBuffer 0x1234, and peekBits(12) returns 0x234.
      return this.bitBuffer & (1 << count) - 1;
   }

   public void skipBits(int count) {
      // Assumes count is at most bitCount; callers peek first.
      this.bitBuffer >>= count;
      this.bitCount -= count;
   }

   public int readBits(int count) throws CodedException2 {
      int bits = this.peekBits(count);
      if(bits != -1) {
         this.skipBits(count);
      }

      return bits;
   }

   public int tryReadBits(int count) {
      int bits = this.peekBits(count);
      if(bits != -1) {
         this.skipBits(count);
      }

      return bits;
   }

   public int availableBits() {
      return this.bitCount;
   }

   public int bytesAvailable() {
      // Unread array bytes plus the whole bytes still held in the bit buffer.
      return this.endPos - this.readPos + (this.bitCount >> 3);
   }

   public int available() { return bytesAvailable(); }

   public void alignToByte() {
      this.bitBuffer >>= this.bitCount & 7;
      // Clearing the low three bits drops the partial byte: 13 buffered bits become 8.
      this.bitCount &= '\ufff8';
   }

   public boolean isAtEnd() {
      return this.readPos == this.endPos;
   }

   public int readBytes(byte[] output, int offset, int length) {
      int copied = 0;

      // Assumes byte alignment, taking the buffered bits 8 at a time, lowest byte first.
      while(this.bitCount > 0 && length > 0) {
         output[offset++] = (byte)this.bitBuffer;
         this.bitBuffer >>= 8;
         this.bitCount -= 8;
         --length;
         ++copied;
      }

      if(length == 0) {
         return copied;
      } else {
         int remaining = this.endPos - this.readPos;
         if(length > remaining) {
            length = remaining;
         }

         System.arraycopy(this.data, this.readPos, output, offset, length);
         this.readPos += length;
         // If an odd number of bytes remain, one is moved into the bit buffer to restore the
         // even-count rule that refills rely on.
         if((this.readPos - this.endPos & 1) != 0) {
            this.bitBuffer = 255 & this.data[this.readPos++];
            this.bitCount = 8;
         }

         return copied + length;
      }
   }

   public void setInput(byte[] buffer, int offset, int length) throws CodedException2 {
      if(this.readPos < this.endPos) {
         // keep the unread bytes in front of the new input
         byte[] result = new byte[length + this.endPos - this.readPos];
         System.arraycopy(this.data, this.readPos, result, 0, this.endPos - this.readPos);
         System.arraycopy(buffer, offset, result, this.endPos - this.readPos, length);
         offset = 0;
         length = result.length;
         buffer = result;
      }

      int limit = offset + length;
      // Offsets outside the array raise error 199 and leave the reader unchanged.
      if(offset >= 0 && limit <= buffer.length && offset <= limit) {
         if((length & 1) != 0) {
            this.bitBuffer |= (buffer[offset++] & 255) << this.bitCount;
            this.bitCount += 8;
         }

         this.data = buffer;
         this.readPos = offset;
         this.endPos = limit;
      } else {
         throw new CodedException2(199, "Argument out of range");
      }
   }
}
