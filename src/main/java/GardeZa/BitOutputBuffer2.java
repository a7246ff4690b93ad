/*
 * Packs variable-width bit fields into a growing byte array, least significant bits first, and
 * lets a reader drain the bytes written so far. writeBits collects bits in an int and emits two
 * bytes whenever 16 or more are pending. flushBits writes any remaining partial bytes, and
 * readBytes copies out whatever is ready.
 */
package GardeZa;

public class BitOutputBuffer2
{
    protected byte[] buffer;
    int readPos;
    int writePos;
    int bitBuffer;
    int bitCount;
    /**
     * Kept 20 bytes below the array length, both in the constructor and in grow, so a two-byte
     * write made after the check still fits.
     */
    int growThreshold;
    
    public void reset() {
        this.readPos = 0;
        this.writePos = 0;
        this.bitCount = 0;
        this.bitBuffer = 0;
    }
    
    public void grow() {
        final byte[] buffer = new byte[this.buffer.length * 2];
        System.arraycopy(this.buffer, 0, buffer, 0, this.buffer.length);
        this.buffer = buffer;
        this.growThreshold = this.buffer.length - 20;
    }
    
    public void flushBits() {
        if (this.writePos == this.buffer.length) {
            this.grow();
        }
        if (this.bitCount > 0) {
            this.buffer[this.writePos++] = (byte)this.bitBuffer;
        }
        if (this.bitCount > 8) {
            this.buffer[this.writePos++] = (byte)(this.bitBuffer >> 8);
        }
        this.bitCount = (this.bitBuffer = 0);
    }
    
    public void writeBits(final int n, final int n2) {
        // n must fit in n2 bits, because higher bits are not masked. bitCount is below 16 on
        // entry, so an n2 of up to 16 keeps every bit inside the int. Example: writeBits(5,3) then
        // writeBits(0x1FFF,13) gives 0xFFFD with 16 bits pending, which is emitted as 0xFD then
        // 0xFF.
        this.bitBuffer |= n << this.bitCount;
        this.bitCount += n2;
        if (this.bitCount >= 16) {
            if (this.writePos > this.growThreshold) {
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
    
    public int readBytes(final byte[] array, final int n, final int n2) {
        // Only one whole byte is moved out of the bit store, so up to 15 bits can stay pending.
        if (this.bitCount >= 8) {
            this.buffer[this.writePos++] = (byte)this.bitBuffer;
            this.bitBuffer >>>= 8;
            this.bitCount -= 8;
        }
        final int min = Math.min(n2, this.writePos - this.readPos);
        System.arraycopy(this.buffer, this.readPos, array, n, min);
        this.readPos += min;
        // Once drained, both positions return to zero so the array is reused from the start.
        if (this.readPos == this.writePos) {
            this.readPos = (this.writePos = 0);
        }
        return min;
    }
    
    public BitOutputBuffer2() {
        this.buffer = new byte[33068];
        this.growThreshold = 33048;
    }
}
