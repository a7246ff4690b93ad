/*
 * Computes a Keccak hash. Input is absorbed in blockSize-byte blocks into a 5x5 array of 64-bit
 * lanes, the 24-round permutation runs after each block, and hashSize bits are squeezed from the
 * lanes at the end. updateDigest keeps any partial block in buffer, finishDigest pads and absorbs
 * that remainder, and reset clears state and buffer for reuse. The defaults give a 512-bit output
 * from 72-byte blocks, and version selects between two sets of pad byte values.
 */
package LanneTro;

/**
 * Keccak message digest.
 */
public class KeccakDigest
    extends Digest
{
    /**
     * One constant per round, XORed into lane [0][0] as the last step of that round.
     */
    public static final long[] KeccakRoundConstants = {
                                                 0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
                                                 0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
                                                 0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
                                                 0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
                                                 0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
                                                 0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L
                                             };

    /**
     * Rotation amounts indexed [x][y], applied by round as each lane moves to its new position.
     */
    public static final long[][] keccakRhoOffsets = new long[][] {
                                                   new long[] { 0, 36, 3, 41, 18 },
                                                   new long[] { 1, 44, 10, 45, 2 },
                                                   new long[] { 62, 6, 43, 15, 61 },
                                                   new long[] { 28, 55, 25, 21, 56 },
                                                   new long[] { 27, 20, 39, 8, 14 },
                                               };

    /**
     * state[a][b] holds message lane a + 5*b, because absorbBlocks and finishDigest both map lane
     * index y + 5*x to state[y][x].
     */
    protected long[][] state = (long[][])null;
    protected byte[] buffer = null;
    /**
     * Count of bytes of a partial block waiting in buffer. It is always below blockSize after
     * updateDigest returns.
     */
    protected int bufferLength = 0;
    protected int blockSize;
    protected int version;

    /**
     * Constructor for Keccak with 512 bit hash.
     */
    public KeccakDigest()
    {
        hashSize = 512;
        blockSize = 72;
        version = 1;

        // reset allocates state and buffer. Its declared exception is swallowed here.
        try
        {
            reset();
        }
        catch (Exception x)
        { 
        }
    }

    /**
     * Sets version number.
     * 
     * @param version 1 or 2.
     */
    public void setVersion(int version)
    {
        // Any value other than 1 or 2 throws PgpException and leaves version unchanged.
        if (version == 1 || version == 2)
            this.version = version;
        else
            throw new PgpException("Invalid version.");
    }

    protected void copyTo(KeccakDigest copy)
    {
        for (int x=0; x < 5; x++)
            for (int y=0; y < 5; y++)
                copy.state[x][y] = state[x][y];

        // Both buffers are 144 bytes after reset, so copying the full length always fits.
        System.arraycopy(buffer, 0, copy.buffer, 0, buffer.length);

        copy.bufferLength = bufferLength;
        copy.blockSize = blockSize;
        copy.hashSize
            = hashSize;
        copy.version = version;
    }

    /**
     * Return a copy of this digest.
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        KeccakDigest copy = new KeccakDigest();
        copyTo(copy);
        return copy;
    }

    /**
     * Finish the hash operation.
     */
    @Override
    protected byte[] finishDigest()
    {
        // Padding + absorb last block.
        absorbBlocks(padMessage(buffer, bufferLength), blockSize);

        // Sequeeze out.
        hashValue = new byte[hashSize/8];

        // Only one block is squeezed. Lanes inside the rate are read in the same order they were
        // absorbed, least significant byte first, stopping at hashSize/8 bytes. With the defaults
        // that gives 64 bytes from the first 8 of the 9 rate lanes.
        int index=0;
        for (int x=0; x < 5; x++)
            for (int y=0; y < 5; y++)
                if (y + 5*x < blockSize/8)
                {
                    long lane = state[y][x];
                    for (int bit=0; bit < 8; bit++)
                    {
                        if (index >= hashSize/8)
                            break;

                        hashValue[index] = (byte) lane;
                        index++;
                        lane >>= 8;
                    }
                }

        return hashValue;
    }

    /**
     * Apply a compression iteration to the hash.
     */
    @Override
    protected void updateDigest(byte[] data, int offset, int length)
    {
        // Input shorter than the room left in buffer is only appended. Input that exactly fills
        // the block takes the absorbing path instead and leaves bufferLength at 0.
        if (data == null)
            throw new NullParameterException("data");

        // Are more blocks needed?
        if (length < (blockSize - bufferLength))
        {
            // No, just copy to buffer.
            System.arraycopy(data, offset, buffer, bufferLength, length);
            bufferLength += length;
            return;
        }

        // Enough data to fill block.
        int blockBufferAvail = 0;
        // Example with blockSize 72, bufferLength 10 and length 200: 62 bytes complete the
        // buffered block, 72 more are absorbed as one whole block, and the last 66 bytes, taken
        // from offset+134, become the new buffer.
        if (bufferLength > 0)
        // Copy bytes into block buffer.
        {
            blockBufferAvail = blockSize - bufferLength;
            System.arraycopy(data, offset, buffer, bufferLength, blockBufferAvail);
            absorbBlocks(buffer, blockSize);
        }

        // Process complete blocks left.
        if ((length - blockBufferAvail) >= blockSize)
        {
            byte[] block = new byte[length - blockBufferAvail - ((length - blockBufferAvail) % blockSize)];
            System.arraycopy(data, offset + blockBufferAvail, block, 0, block.length);
            absorbBlocks(block, block.length);
        }

        // Further blocks needed?
        bufferLength = (length - blockBufferAvail) % blockSize;
        if (bufferLength > 0)
            System.arraycopy(data, offset + length - bufferLength, buffer, 0, bufferLength);
    }

    /**
     * Reset the hash for re-use.
     */
    @Override
    public void reset()
        throws CryptoException2
    {
        bufferLength = 0;
        state = new long[5][];
        for (int x=0; x < state.length; x++)
            state[x] = new long[5];
            
        // Sized for the largest supported block. reset leaves blockSize, hashSize and version
        // untouched.
        buffer = new byte[144]; // Max block size 1152 / 8.
    }

    /**
     * The padding.
     */
    private byte[] padMessage(byte[] msg, int nbBytes)
    {
        // padSize is always between 1 and blockSize, so the padded length is a multiple of
        // blockSize. An empty remainder gets a full block of padding.
        int padSize = blockSize - ((nbBytes) % blockSize);
        int totalLen = nbBytes + padSize;
        byte[] padded = new byte[totalLen];
        System.arraycopy(msg, 0, padded, 0, nbBytes);

        // Message+first pad byte.
        if ((nbBytes % blockSize) > blockSize-2)
        {
            // When there is only one byte of room (for example nbBytes 71 of 72), the first and
            // last pad bits share that byte: 0x81, or 0x86 for version 2.
            padded[nbBytes] = (byte)(version == 2 ? 0x86 : 0x81);
        }
        else {
            // Otherwise (for example nbBytes 70), the byte after the message is 0x01, or 0x06 for
            // version 2. The last byte is 0x80 and the bytes between are zero.
            if (version == 2)
                padded[nbBytes] = (byte)0x06;
            else
                padded[nbBytes] = (byte)0x01;
            padded[totalLen-1] = (byte)(0x80);
        }

        return padded;
    }

    /**
     * Absorb a block of message.
     */
    protected void absorbBlocks(byte[] msg, int nbBytes)
    {
        // Rejects any length that is not a whole number of blocks. Each block XORs in its first
        // blockSize/8 lanes before one permutation runs.
        if (nbBytes % blockSize != 0)
            throw new PgpException("The message size must be an integral multiple of the block size.");

        // Endian-agnostic code.
        int laneCount = blockSize/8;
        for (int blockStart=0; blockStart < (nbBytes/blockSize); blockStart++)
        {
            for (int x=0; x < 5; x++)
                for (int y=0; y < 5; y++)
                    if (y + 5*x < laneCount)
                        state[y][x] = state[y][x] ^ readLane(msg, (y+(blockStart*laneCount)+(5*x))*8);

            permute(state);
        }
    }

    /**
     * Builds a little-endian long from eight bytes, independent of the platform's byte order.
     */
    private static long readLane(byte[] bytes, int offset)
    {
        long msg = ((long)bytes[offset+7] & 0xffL) << 56L;
        msg |= ((long)bytes[offset+6] & 0xffL) << 48L;
        msg |= ((long)bytes[offset+5] & 0xffL) << 40L;
        msg |= ((long)bytes[offset+4] & 0xffL) << 32L;
        msg |= ((long)bytes[offset+3] & 0xffL) << 24L;
        msg |= ((long)bytes[offset+2] & 0xffL) << 16L;
        msg |= ((long)bytes[offset+1] & 0xffL) << 8L;
        msg |= (long)bytes[offset] & 0xffL;
        return msg;
    }

    /**
     * The 24 rounds of the Keccak-f permutation.
     */
    private static void permute(long[][] A)
    {
        for (int roundNb=0; roundNb < 24; roundNb++)
            round(A, KeccakRoundConstants[roundNb]);
    }

    /**
     * One round of Keccak-f.
     */
    private static void round(long[][] state, long RC)
    {
        // A round applies, in this order, the column-parity mix, the lane rotation and
        // repositioning, the nonlinear row step and the round constant.
        long[] C = new long[5];
        long[] D = new long[5];
            
        long[][] rhoTmp = new long[5][];
        for (int x=0; x < rhoTmp.length; x++)
            rhoTmp[x] = new long[5];

        // Prepare column parity.
        for (int x=0; x < 5; x++)
            C[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];

        // D[x] is the parity of the column to the left XORed with the parity of the column to the
        // right, rotated left by one bit.
        for (int x=0; x < 5; x++)
            D[x] = C[(x+4)%5] ^ ((C[(x+1)%5]<<1) | (C[(x+1)%5]>>>63));
        
        // Xor on main matrix.
        for (int x=0; x < 5; x++)
            for (int y=0; y < 5; y++)
                state[x][y] = state[x][y] ^ D[x];

        // Java masks long shift counts to six bits, so an offset of 0 makes the >>> 64 a no-op and
        // the lane passes through unchanged. Lane [x][y] lands at rhoTmp[y][(2x+3y) mod 5].
        for (int x=0; x < 5; x++)
            for (int y=0; y < 5; y++)
                rhoTmp[y][mod(2*x+3*y, 5)] = (state[x][y] << (int)keccakRhoOffsets[x][y]) | (state[x][y] >>> (64-(int)keccakRhoOffsets[x][y]));

        // This step reads only rhoTmp, so every new lane is computed from the values before the
        // step.
        for (int x=0; x < 5; x++)
            for (int y=0; y < 5; y++)
                state[x][y] = rhoTmp[x][y] ^ ((~rhoTmp[mod(x+1,5)][y]) & rhoTmp[mod(x+2,5)][y]);

        // Xor round constant into A[0][0] (just one word of A).
        state[0][0] = state[0][0] ^ RC;
    }

    /**
     * For a positive mod the result lies in 0..mod-1; for example, mod(-1, 5) is 4. A negative mod
     * is handled by negating both arguments.
     */
    private static int mod(int value, int mod)
    {
        if (mod < 0)
            return mod(-value, -mod);

        int answer = value % mod;
        if (answer < 0)
            answer += mod;

        return answer;
    }
}
