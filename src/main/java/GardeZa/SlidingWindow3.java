/*
 * Circular byte window: writes land at writePos and wrap with windowMask, while available counts
 * bytes written but not yet read out. writeByte and copyMatch add literal bytes and
 * back-references, fillFrom copies raw bytes from a BitReader, and readInto drains the oldest
 * bytes to a caller's array.
 */
package GardeZa;

public class SlidingWindow3
{

    private int windowSize = 0;
    private int windowMask = 0;
    private byte[] buffer = null;
    private int available = 0;
    private int writePos = 0;

    public SlidingWindow3(int windowSize)
    {
        this.windowSize = windowSize;
        // Wrapping with & needs windowSize to be a power of two; with 8 the mask is 7 and writePos
        // 8 becomes 0.
        windowMask = windowSize -1;
        buffer = new byte[windowSize];
    }

    public void writeByte(int value)
    {
        available++;
        buffer[writePos++] = (byte) value;
        writePos &= windowMask;
    }

    private void copyOverlap(int pos, int len, int dist)
    {
        for (int i=0;i<len;i++)
        {
            buffer[writePos++] = buffer[pos++];
            writePos &= windowMask;
            pos &= windowMask;
        }
    }

    public void copyMatch(int len, int dist)
    {
        available += len;

        // Subtraction binds before &, giving the source dist bytes back, wrapped; the masked loop
        // runs whenever source or target could cross the buffer end.
        int posi = writePos - dist & windowMask;
        int wrap = windowSize - len;
        if (posi > wrap || writePos >= wrap)
        {
            copyOverlap(posi, len, dist);
        }
        else
        {
            // With len <= dist the ranges cannot overlap; otherwise bytes just written are reread,
            // so dist 1 and len 4 repeat the last byte four times.
            if (len <= dist)
            {
                System.arraycopy(buffer, posi, buffer, writePos, len);
                writePos += len;
            }
            else
            {
                // overlapping copy, byte by byte
                for (int i = 0; i < len; i++)
                {
                    buffer[writePos++] = buffer[posi+i];
                }
            }
        }
    }

    public int fillFrom(BitReader reader, int limit) throws CryptoException4
    {
        if (windowSize - available < limit)
        {
            limit = windowSize - available;
        }

        if (reader.bytesAvailable() < limit)
        {
            limit = reader.bytesAvailable();
        }

        int n = windowSize - writePos;
        int send;

        // Example: size 16, writePos 12, limit 6 reads 4 bytes into 12..15, then 2 into 0..1 only
        // if the first read filled the tail, and writePos becomes 2.
        if (limit > n)
        {
            send = reader.readBytes(buffer, writePos, n);
            if (send == n)
            {
                send += reader.readBytes(buffer, 0, limit-n);
            }
        }
        else
        {
            send = reader.readBytes(buffer, writePos, limit);
        }

        writePos = writePos + send & windowMask;
        available += send;
        return send;
    }

    public int getFreeSpace()
    {
        return windowSize - available;
    }

    public int getAvailable()
    {
        return available;
    }

    public int readInto(byte[] output, int offset, int num) throws CryptoException4
    {
        int pos = writePos;
        if (num > available)
        {
            num = available;
        }
        else
        {
            // pos is the end of the num oldest bytes; e.g. size 16, writePos 3, available 6, num 5
            // gives pos 2, so rem 3 copies 13..15 before 0..1.
            pos = writePos - available + num & windowMask;
        }

        int copied = num;
        int rem = num - pos;

        if (rem > 0)
        {
            int start = windowSize - rem;
            System.arraycopy(buffer, start, output, offset, rem);
            offset += rem;
            num    = pos;
        }

        System.arraycopy(buffer, pos - num, output, offset, num);
        available -= copied;

        if (available < 0)
        {
            throw new CryptoException4(199,"window not filled");
        }

        return copied;
    }

}
