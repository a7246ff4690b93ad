/*
 * Packs bit fields of varying width into a growable byte array, lowest bits first, and lets a
 * caller drain the finished bytes. writeBits collects bits in bitBuffer and stores two bytes
 * whenever 16 or more are pending. flushBits writes out the partial bits left over. readInto
 * copies pending bytes out and rewinds both positions once all have been read, so the array is
 * reused.
 */
package LanneTro;

public class BitOutputBuffer2 {
    protected byte[] buffer = new byte[33068];
    int readPos, writePos;
    int bitBuffer, bitCount;
    /**
     * Leaves 20 bytes of slack below the array end, so writeBits can store its two bytes without a
     * bounds check. grow recomputes it the same way: 33068 - 20 = 33048.
     */
    int flushThreshold = 33048;

    public void reset() {
        readPos = writePos = bitCount = bitBuffer = 0;
    }

    public void grow() {
        byte[] nu = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, nu, 0, buffer.length);
        buffer = nu;
        flushThreshold = buffer.length - 20;
    }

    public void flushBits() {
        if (writePos == buffer.length)
            grow();
        if (bitCount > 0)
            buffer[writePos++] = (byte)bitBuffer;
        // Two bytes are enough here because fewer than 16 bits are ever left pending after
        // writeBits when len is at most 16.
        if (bitCount > 8)
            buffer[writePos++] = (byte)(bitBuffer >> 8);
        bitBuffer = bitCount = 0;
    }

    public void writeBits(int bits, int len) {
        // bits must have nothing set above len. bitCount stays below 16 between calls when len is
        // at most 16, so bitCount + len fits in the int.
        bitBuffer |= bits << bitCount;
        bitCount += len;
        if (bitCount >= 16) {
            if (writePos > flushThreshold)
                grow();
            buffer[writePos++] = (byte)bitBuffer;
            buffer[writePos++] = (byte)(bitBuffer >> 8);
            bitBuffer >>>= 16;
            bitCount -= 16;
        }
    }

    public boolean isEmpty() {
        return writePos == 0;
    }

    public int readInto(byte[] buf, int start, int len) {
        // Moves at most one whole pending byte into the array. Fewer than 8 leftover bits stay in
        // bitBuffer and are not returned.
        if (bitCount >= 8) {
            buffer[writePos++] = (byte)bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
        }

        int avail = Math.min(len, writePos - readPos);
        System.arraycopy(buffer, readPos, buf, start, avail);
        readPos += avail;
        // Once everything written has been read, both positions go back to zero so later writes
        // start at the front of the array again.
        if (readPos == writePos)
            writePos = readPos = 0;
        return avail;
    }
}
