/*
 * Reads little-endian bit fields from a byte array supplied through setBuffer. Bytes are pulled
 * into the int bitBuffer lowest bit first, and bitCount tracks how many of its low bits are valid.
 * peekBits exposes those low bits without consuming them, and skipBits drops them; readBits and
 * tryReadBits combine the two. readBytes drains whole buffered bytes and then copies straight from
 * the array. A -1 result means the input ran out, so the caller supplies more data with setBuffer
 * and retries.
 */
package GardeZa;

public class BitInputStream2
{

    public BitInputStream2()
    {
        readPos = 0;
        endPos = 0;
        bitBuffer = 0;
        bitCount = 0;
    }

    /**
     * Refills at most once per call, loading two bytes, or one when only one remains. The result
     * keeps only the low bits: with bitBuffer 0b1011 and bitsNeeded 3 it returns 0b011.
     */
    public int peekBits(int bitsNeeded)
    {
        if(bitCount < bitsNeeded)
        {
            if(readPos == endPos)
                return -1;
            // With a single byte left, a request that even 8 more bits cannot satisfy returns -1
            // before consuming the byte, so that byte stays for the next setBuffer.
            if(readPos == endPos - 1)
            {
                if(bitCount + 8 < bitsNeeded)
                    return -1;
                bitBuffer |= (buffer[readPos++] & 0xff) << bitCount;
                bitCount += 8;
            } else
            {
                // Two bytes are loaded as one little-endian 16-bit value placed above the bits
                // already held. For example, bytes 0x34, 0x12 with bitCount 0 give bitBuffer
                // 0x1234.
                bitBuffer |= ((buffer[readPos++] & 0xff) | (buffer[readPos++] & 0xff) << 8) << bitCount;
                bitCount += 16;
            }
        }
        return bitBuffer & (1 << bitsNeeded) - 1;
    }

    public void skipBits(int bitCount)
    {
        bitBuffer >>= bitCount;
        this.bitCount -= bitCount;
    }

    public int readBits(int bitsNeeded)
        throws ApiException
    {
        int result = peekBits(bitsNeeded);
        if(result == -1)
        {
            return result;
        } else
        {
            skipBits(bitsNeeded);
            return result;
        }
    }

    public int tryReadBits(int bitsNeeded)
    {
        int result = peekBits(bitsNeeded);
        if(result == -1)
        {
            return result;
        } else
        {
            skipBits(bitsNeeded);
            return result;
        }
    }

    public int getBitCount()
    {
        return bitCount;
    }

    public int getRemainingBytes()
    {
        // Counts the whole bytes still held in bitBuffer plus the bytes not yet loaded from the
        // array.
        return endPos - readPos + (bitCount >> 3);
    }

    /**
     * Drops the bits left over from a partly used byte: with bitCount 13, five bits are discarded
     * and 8 remain.
     */
    public void alignToByte()
    {
        bitBuffer >>= bitCount & 7;
        bitCount &= 0xfff8;
    }

    public boolean isExhausted()
    {
        return readPos == endPos;
    }

    public int readBytes(byte buffer[], int offset, int count)
    {
        int read = 0;
        // Bytes already pulled into bitBuffer come out first, lowest byte first, so they keep
        // their order ahead of the direct array copy; bitCount should be a multiple of 8 here,
        // which alignToByte ensures.
        for(; bitCount > 0 && count > 0; read++)
        {
            buffer[offset++] = (byte)bitBuffer;
            bitBuffer >>= 8;
            bitCount -= 8;
            count--;
        }

        if(count == 0)
            return read;
        int available = endPos - readPos;
        // The count is clipped to what the array still holds, so the return value can be less than
        // requested.
        if(count > available)
            count = available;
        System.arraycopy(this.buffer, readPos, buffer, offset, count);
        readPos += count;
        if((readPos - endPos & 1) != 0)
        {
            bitBuffer = this.buffer[readPos++] & 0xff;
            bitCount = 8;
        }
        read += count;
        return read;
    }

    public void setBuffer(byte buffer[], int offset, int count)
        throws ApiException
    {
        if(readPos < endPos)
        {
            byte oldBuffer[] = buffer;
            buffer = new byte[count + endPos - readPos];
            System.arraycopy(this.buffer, readPos, buffer, 0, endPos - readPos);
            System.arraycopy(oldBuffer, offset, buffer, endPos - readPos, count);
            offset = 0;
            count = buffer.length;
        }
        int end = offset + count;
        // Throws code 199 when offset and count do not lie inside the array.
        if(offset < 0 || end > buffer.length || offset > end)
            throw new ApiException(199, "Argument out of range");
        // An odd byte count is made even by moving its first byte into bitBuffer straight away, so
        // peekBits can keep loading byte pairs.
        if((count & 1) != 0)
        {
            bitBuffer |= (buffer[offset++] & 0xff) << bitCount;
            bitCount += 8;
        }
        this.buffer = buffer;
        readPos = offset;
        endPos = end;
    }

    private byte buffer[];
    private int readPos;
    private int endPos;
    private int bitBuffer;
    private int bitCount;
}
