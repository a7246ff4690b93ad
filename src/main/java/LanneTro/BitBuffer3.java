/*
 * Packs variable-width bit fields into a growable byte array, lowest bits first, and later hands
 * the packed bytes out. writeBits gathers bits in an int and stores them two bytes at a time, low
 * byte first. alignToByte flushes the leftover bits. readBytes copies out the written bytes and
 * rewinds both positions once all of them are consumed.
 */
package LanneTro;

public class BitBuffer3 {
    protected byte[] buffer = new byte[33068];
    int readPos;
    int writePos;
    int bitAccumulator;
    int bitCount;
    /**
     * Keeps 20 bytes of headroom below the array end so the two-byte store in writeBits fits; grow
     * recomputes it for the new size.
     */
    int flushLimit = 33048;

    public void reset() {
        readPos = 0;
        writePos = 0;
        bitCount = 0;
        bitAccumulator = 0;
    }
    
    public void grow() {
        byte[] newBuffer = new byte[buffer.length * 2];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        buffer = newBuffer;
        flushLimit = buffer.length - 20;
    }
    
    public void alignToByte() {
        if (writePos == buffer.length) {
            grow();
        }
        if (bitCount > 0) {
            buffer[writePos++] = (byte)bitAccumulator;
        }
        if (bitCount > 8) {
            buffer[writePos++] = (byte)(bitAccumulator >> 8);
        }
        bitAccumulator = 0;
        bitCount = 0;
    }
    

    public void writeBits(int value, int numBits) {
        // Example: writeBits(5, 3) then writeBits(0x1FFF, 13) leaves the accumulator at 0xFFFD
        // with 16 bits, which is stored as byte 0xFD followed by 0xFF.
        bitAccumulator |= value << bitCount;
        bitCount += numBits;
        if (bitCount >= 16) {
            if (writePos > flushLimit) {
                grow();
            }
            buffer[writePos++] = (byte)bitAccumulator;
            buffer[writePos++] = (byte)(bitAccumulator >> 8);
            bitAccumulator >>>= 16;
            bitCount -= 16;
        }
    }
    
    public boolean isEmpty() {
        return writePos == 0;
    }
    
    public int readBytes(byte[] target, int offset, int length) {
        if (bitCount >= 8) {
            buffer[writePos++] = (byte)bitAccumulator;
            bitAccumulator >>>= 8;
            bitCount -= 8;
        }
        int actualLen = Math.min(length, writePos - readPos);
        System.arraycopy(buffer, readPos, target, offset, actualLen);
        readPos += actualLen;
        if (readPos == writePos) {
            writePos = 0;
            readPos = 0;
        }
        return actualLen;
    }
}
