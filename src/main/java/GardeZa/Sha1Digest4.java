/*
 * Computes SHA-1: update fills a 64-byte buffer and, whenever it is full, mainMethod expands it
 * into an 80-word schedule and folds it into five state words; finish pads once with 0x80, zeros
 * and a 64-bit big-endian bit count, then writes the state out big-endian. Reset restores the
 * initial state for the next message.
 */
package GardeZa;

/**
 * Implementation of SHA-1.
 */
public class Sha1Digest4 extends HashAlgorithm
{
    /**
     * Additive constants, one per group of 20 steps, in step order.
     */
    private static final int[] ROUND_CONSTANTS =
    {
        0x5A827999, 0x6ED9EBA1, 0x8F1BBCDC, 0xCA62C1D6
    };

    private int[] state;
    /**
     * Bytes held in buffer; a full buffer is processed at once, so this stays below 64.
     */
    private int bufferOffset;
    private byte[] buffer;
    /**
     * The bit count is 64-bit, split in two; bitCountLow is treated as unsigned.
     */
    private int bitCountHigh;
    private int bitCountLow;
    /**
     * Set by finish, so repeated finish calls skip padding and return the same digest.
     */
    private boolean finished;
    private int[] schedule;


    public Sha1Digest4()
    {
        this.state = new int[20];
        this.bufferOffset = 0;
        this.buffer = new byte[64];
        this.bitCountHigh = 0;
        this.bitCountLow = 0;
        this.finished = false;
        this.schedule = new int[20 * 4];

        this.digestLength = 160;
        try
        {
            // reset declares CryptoException3, which a constructor cannot pass on, so it is dropped
            // here.
            this.reset();
        }
        catch (Exception e)
        {
            // ignored
        }
    }


    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Copies every array element into a fresh instance so both can continue hashing
        // independently.
        Sha1Digest4 result = new Sha1Digest4();

        for (int i = 0; i < 20; i++)
        {
            result.state[i] = this.state[i];
        }
        result.bufferOffset = this.bufferOffset;
        for (int i = 0; i < this.buffer.length; i++)
        {
            result.buffer[i] = this.buffer[i];
        }
        result.bitCountHigh = this.bitCountHigh;
        result.bitCountLow = this.bitCountLow;

        result.finished = this.finished;

        for (int i = 0; i < this.schedule.length; i++)
        {
            result.schedule[i] = this.schedule[i];
        }

        return result;
    }


    /**
     * Reset digest to initial state.
     * @throws CryptoException3
     */
    @Override
    public void reset() throws CryptoException
    {
        this.bitCountLow = 0;
        this.bitCountHigh = 0;
        this.bufferOffset = 0;

        this.state[0] = 0x67452301;
        this.state[1] = 0xEFCDAB89;
        this.state[2] = 0x98BADCFE;
        this.state[3] = 0x10325476;
        this.state[4] = 0xC3D2E1F0;

        this.finished = false;
    }

    /**
     * Finish current digest creation.
     *
     * @return Array of bytes representing current digest.
     */
    @Override
    protected byte[] finish()
    {
        // Pads once per message, then clears the buffer and counts; the state keeps the final
        // chaining values written below.
        if (!this.finished)
        {
            this.addPadding();
            for (int i = 0; i < 64; i++) {
                this.buffer[i] = 0;
            }
            this.bitCountLow = 0;
            this.bitCountHigh = 0;
            this.finished = true;
        }

        // Big-endian per word: 0x67452301 becomes bytes 67 45 23 01.
        this.digest = new byte[20];
        for (int i = 0; i < 5; i++)
        {
            int j = i * 4;
            this.digest[j] = (byte)(this.state[i] >>> 24);
            this.digest[j + 1] = (byte)(this.state[i] >>> 16);
            this.digest[j + 2] = (byte)(this.state[i] >>> 8);
            this.digest[j + 3] = (byte)this.state[i];
        }

        return this.digest;
    }


    /**
     * Update digest with given input value.
     *
     * @param input input value
     * @param offset offset in input value
     * @param length length of data
     */
    @Override
    protected void update(byte [] input, int offset, int length)
    {
        if (null == input) {
          throw new NullArgumentException("data");
        }

        while (length > 0)
        {
            // With 60 bytes buffered and 10 supplied, 4 are copied now and 6 after the block is
            // processed.
            int l = Math.min(length, 64 - this.bufferOffset);
            NetUtils.copyBytes(input, offset, this.buffer, this.bufferOffset, l);
            offset += l;
            length -= l;

            this.bufferOffset += l;
            // Carry check: a low word with its top bit set that turns non-negative has passed
            // 2^32, e.g. 0xFFFFFFF8 plus 8 bits gives 0 and bitCountHigh rises by one.
            int tempBitCount = this.bitCountLow + (l * 8);
            if (this.bitCountLow < 0 && tempBitCount >= 0)
            {
                this.bitCountHigh++;
                if (this.bitCountHigh == 0) return; // 64-bit length counter overflowed
            }
            this.bitCountLow = tempBitCount;

            if (this.bufferOffset == 64) mainMethod();
        }
    }


    /**
     * Processes the full 64-byte block held in the buffer.
     */
    private void mainMethod()
    {
        // Big-endian words; the masks drop the sign extension of negative bytes.
        for (int i = 0; i < 16; i++)
        {
            this.schedule[i] = (((int)this.buffer[i * 4]) << 24) & 0xFF000000;
            this.schedule[i] = this.schedule[i] | ((((int)this.buffer[i * 4 + 1]) << 16) & 0x00FF0000);
            this.schedule[i] = this.schedule[i] | ((((int)this.buffer[i * 4 + 2]) << 8) & 0x0000FF00);
            this.schedule[i] = this.schedule[i] | (((int)this.buffer[i * 4 + 3]) & 0x000000FF);
        }

        // Each later word is four earlier ones XORed, rotated left by one.
        for (int i = 16; i < 80; i++)
        {
            int temp = this.schedule[i - 3] ^ this.schedule[i - 8] ^ this.schedule[i - 14] ^ this.schedule[i - 16];
            this.schedule[i] = (temp << 1) | (temp >>> 31);
        }

        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];

        // Choose function: bits of c where b is 1, of d where b is 0.
        for (int i = 0; i < 20; i++)
        {
            int temp = ((a << 5) | (a >>> 27)) + (b & c | ~b & d) + e + this.schedule[i] + ROUND_CONSTANTS[0];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        // Steps 20-39 and 60-79 use XOR parity.
        for (int i = 20; i < 40; i++)
        {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + this.schedule[i] + ROUND_CONSTANTS[1];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        // Majority: a bit is set where at least two of b, c, d have it.
        for (int i = 40; i < 60; i++)
        {
            int temp = ((a << 5) | (a >>> 27)) + (b & c | b & d | c & d) + e + this.schedule[i] + ROUND_CONSTANTS[2];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        for (int i = 60; i < 80; i++)
        {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + this.schedule[i] + ROUND_CONSTANTS[3];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }

        // Int overflow here gives the modulo 2^32 addition SHA-1 needs.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
        this.state[4] += e;

        // Buffer is fully processed
        this.bufferOffset = 0;
    }


    /**
     * Adds padding value to buffer and process appropriate blocks.
     */
    private void addPadding()
    {
        // The 0x80 marker and 8-byte count need 9 bytes, so from offset 56 they spill: at 56 the
        // marker fills byte 56, bytes 57-63 are zeroed and processed, and a fresh block gets 56
        // zeros plus the count.
        if (this.bufferOffset > 55)
        {
            // Not enough space in this block to fit padding
            this.buffer[this.bufferOffset++] = (byte) 0x80;
            while (this.bufferOffset < 64)
            {
                this.buffer[this.bufferOffset++] = 0;
            }
            this.mainMethod();
            while (this.bufferOffset < 56)
            {
                this.buffer[this.bufferOffset++] = 0;
            }
        }
        else
        {
            this.buffer[this.bufferOffset++] = (byte) 0x80;
            while (this.bufferOffset < 56)
            {
                this.buffer[this.bufferOffset++] = 0;
            }
        }
        // The count goes in bytes 56-63, high word first.
        this.buffer[56] = (byte) (this.bitCountHigh >>> 24);
        this.buffer[57] = (byte) (this.bitCountHigh >>> 16);
        this.buffer[58] = (byte) (this.bitCountHigh >>> 8);
        this.buffer[59] = (byte) this.bitCountHigh;

        this.buffer[60] = (byte) (this.bitCountLow >>> 24);
        this.buffer[61] = (byte) (this.bitCountLow >>> 16);
        this.buffer[62] = (byte) (this.bitCountLow >>> 8);
        this.buffer[63] = (byte) this.bitCountLow;
        this.mainMethod();
    }

}
