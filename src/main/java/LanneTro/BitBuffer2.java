/*
 * Packs bit fields least-significant bit first into a byte array that doubles when full, and lets
 * a caller copy the bytes out. writeBits collects bits and stores two bytes at a time.
 * flushPartialByte writes out the one or two bytes of bits still held. Once readBytes has read
 * everything written, both positions return to zero.
 */
package LanneTro;

public class BitBuffer2
{	
	protected byte[] buffer = new byte[ 33068 ];
	
	int readPos, writePos;
	int bitAccumulator, bitCount;
	// growth limit kept below the buffer end so two bytes always fit
	int flushThreshold = 33048;

	public void reset() 
	{
		readPos = writePos = 0;
		bitCount = bitAccumulator = 0;
	}

	public void growBuffer()
	{
		byte[] newBuffer = new byte[ 2 * buffer.length ];
		System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
		buffer = newBuffer;
		flushThreshold = buffer.length - 20;
	}

	public void flushPartialByte() 
	{
		if(writePos == buffer.length)
			growBuffer();

		if(bitCount > 0)
			buffer[writePos++] = (byte)(bitAccumulator);
		if(bitCount > 8)
			buffer[writePos++] = (byte)(bitAccumulator >> 8);
		
		bitCount = 0;
		bitAccumulator = 0;
	}

	public void writeBits(int value, int length) 
	{
		// Example: with bitCount 5, writing value 3 of length 2 sets bits 5 and 6, and bitCount
		// becomes 7.
		bitAccumulator |= (value << bitCount);
		bitCount += length;

		// once 16 bits are collected, move the low two bytes into the buffer
		if(bitCount >= 16) 
		{
			if((writePos) > flushThreshold)
				growBuffer();

			buffer[ writePos++ ] = (byte)(bitAccumulator);
			buffer[ writePos++ ] = (byte)(bitAccumulator >> 8);
			bitAccumulator >>>= 16;
			bitCount -= 16;
		}
	}

	public boolean isEmpty()
	{
		return (writePos == 0);
	}

	public int readBytes(byte[] arr, int srcPos, int size) 
	{
      if(bitCount >= 8) 
	  {
			buffer[ writePos++ ] = (byte) bitAccumulator;
        	bitAccumulator >>>= 8;
			bitCount -= 8;
      }

		int maxByteCount = writePos - readPos;
		int byteCount = Math.min(size, maxByteCount);
		System.arraycopy(buffer, this.readPos, arr, srcPos, byteCount);
		readPos += byteCount;
		// Going back to zero once drained lets the next writes reuse the front of the array.
		if(readPos == writePos)
			writePos = readPos = 0;
      return byteCount;
	}
}
