/*
 * Packs variable-length bit fields into a growable byte array, least significant bit first, and
 * hands the bytes out in chunks. writeBits gathers bits in an int and writes them two bytes at a
 * time, low byte first. flushBits writes out the last partial bytes. drainTo copies pending bytes
 * into a caller's array and rewinds both positions once everything has been read.
 */
package LanneTro;

public class BitWriter {
  protected byte[] buffer = new byte[33068];
  int readPos;
  int writePos;
  int bitBuffer;
  int bitCount;
  int flushLimit = 33048;

  public void reset() {
    this.readPos = (this.writePos = this.bitCount = this.bitBuffer = 0);
  }

  public void grow() {
    byte[] newBuf = new byte[this.buffer.length * 2];
    System.arraycopy(this.buffer, 0, newBuf, 0, this.buffer.length);
    this.buffer = newBuf;
    this.flushLimit = (this.buffer.length - 20);
  }

  public void flushBits() {
    if (this.writePos == this.buffer.length) {
      grow();
    }
    if (this.bitCount > 0) {
      this.buffer[(this.writePos++)] = (byte) this.bitBuffer;
    }
    if (this.bitCount > 8) {
      this.buffer[(this.writePos++)] = (byte) (this.bitBuffer >> 8);
    }
    this.bitBuffer = (this.bitCount = 0);
  }

  public void writeBits(int bits, int length) {
    // Example: writeBits(5, 3) then writeBits(0x1FFF, 13) leaves bitBuffer at 0xFFFD with 16 bits,
    // which are written as 0xFD then 0xFF.
    this.bitBuffer |= bits << this.bitCount;
    this.bitCount += length;
    if (this.bitCount >= 16) {
      // flushLimit sits 20 bytes below the end of the array, so the buffer doubles before these
      // two writes could overrun it.
      if (this.writePos > this.flushLimit) {
        grow();
      }
      this.buffer[(this.writePos++)] = (byte) this.bitBuffer;
      this.buffer[(this.writePos++)] = (byte) (this.bitBuffer >> 8);
      this.bitBuffer >>>= 16;
      this.bitCount -= 16;
    }
  }

  public boolean isEmpty() {
    return this.writePos == 0;
  }

  public int drainTo(byte[] destBuf, int offset, int maxLen) {
    if (this.bitCount >= 8) {
      this.buffer[(this.writePos++)] = (byte) this.bitBuffer;
      this.bitBuffer >>>= 8;
      this.bitCount -= 8;
    }

    int len = Math.min(maxLen, this.writePos - this.readPos);
    System.arraycopy(this.buffer, this.readPos, destBuf, offset, len);
    this.readPos += len;
    // Once every byte has been read, both positions return to zero, so the same array is reused
    // instead of growing.
    if (this.readPos == this.writePos) {
      this.writePos = (this.readPos = 0);
    }
    return len;
  }
}
