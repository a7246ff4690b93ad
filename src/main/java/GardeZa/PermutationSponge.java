/*
 * update buffers input and absorbs each full rate-byte block into a 5x5 array of 64-bit lanes.
 * finish pads the leftover bytes, absorbs them and squeezes digestLength/8 bytes out of the lanes.
 * The defaults are a 512-bit digest and a 72-byte rate, and version selects the padding start
 * byte: 0x01 for VERSION_ONE and 0x06 for VERSION_TWO. reset must run before update or finish
 * because it allocates state and buffer, and the constructor calls it. clone copies the lanes,
 * buffer and settings into a fresh instance.
 */
package GardeZa;

/**
 * This class implements the Keccak sponge hash.
 */
public class PermutationSponge extends HashAlgorithm
{

    protected static final byte CODE_1 = 0x01;

    protected static final byte CODE_2 = 0x02;

    protected static final byte CODE_4 = 0x04;

    protected static final byte CODE_5 = 0x05;

    protected static final byte CODE_6 = 0x06;

    protected static final byte CODE_7 = (byte)0x07;

    protected static final int VERSION_ONE = 1;

    protected static final int VERSION_TWO = 2;

    /**
     * The round constants that are used to generate rounds.
     */
    public static final long []ROUND_CONSTANTS = new long[] {
            0x0000000000000001L,
            0x0000000000008082L,
            0x800000000000808aL,
            0x8000000080008000L,
            0x000000000000808bL,
            0x0000000080000001L,
            0x8000000080008081L,
            0x8000000000008009L,
            0x000000000000008aL,
            0x0000000000000088L,
            0x0000000080008009L,
            0x000000008000000aL,
            0x000000008000808bL,
            0x800000000000008bL,
            0x8000000000008089L,
            0x8000000000008003L,
            0x8000000000008002L,
            0x8000000000000080L,
            0x000000000000800aL,
            0x800000008000000aL,
            0x8000000080008081L,
            0x8000000000008080L,
            0x0000000080000001L,
            0x8000000080008008L
        };

    /**
     * The rotation offsets that are used to generate rounds.
     */
    public static final long[][] ROTATION_OFFSETS = new long[][] {
            {0, 36, 3, 41, 18},
            {1, 44, 10, 45, 2},
            {62, 6, 43, 15, 61},
            {28, 55, 25, 21, 56},
            {27, 20, 39, 8, 14}
        };

    /**
     * Number of bits in a Long.
     */
    public static final int LANE_BITS = 64;

    /**
     * Holds 25 lanes; message lane n goes to state[n % 5][n / 5], which matches the [x][y]
     * indexing that round uses.
     */
    protected long[][] state = null;

    /**
     * Holds input bytes not yet absorbed; bufferLength3 counts them and stays below rate between
     * calls.
     */
    protected byte[] buffer = null;

    protected int bufferLength3 = 0;

    /**
     * Counted in bytes per permutation, so a rate of 72 means 9 lanes of 8 bytes take input.
     */
    protected int rate;

    protected int version;

    public PermutationSponge()
    {
        super();
        // digestLength is in bits, so finish returns 512/8 = 64 bytes.
        this.digestLength = 512;
        this.rate = 72;
        this.version = VERSION_ONE;
        try {
            // Without reset, state and buffer stay null and the first update or finish fails.
            reset();
        } catch (Exception e) {
            /**
             * this method does not throw
             */
        }
    }

    public void setVersion(int version)
    {
        // Any value other than the two constants is rejected.
        if (version != VERSION_ONE && version != VERSION_TWO) {
            throw new ErrorUtil("Invalid version.");
        }

        this.version = version;
    }

    protected void copyTo(PermutationSponge dct)
    {
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 5; j++) {
                dct.state[i][j] = state[i][j];
            }
        }
        // Copies buffer.length bytes, so dct.buffer must be at least as long; in clone both
        // buffers come from reset at 144 bytes.
        System.arraycopy(buffer, 0, dct.buffer, 0, buffer.length);
        dct.bufferLength3 = this.bufferLength3;
        dct.rate = this.rate;
        dct.digestLength = this.digestLength;
        dct.version = this.version;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The new instance has already run reset in its constructor, so copyTo writes into
        // allocated arrays.
        PermutationSponge dct = new PermutationSponge();
        copyTo(dct);
        return dct;
    }

    /**
     * Pads and absorbs the buffered input, then squeezes the digest.
     */
    @Override
    protected byte[] finish()
    {
        // pad always adds at least one byte and yields whole rate-byte blocks, which absorbBlocks
        // requires.
        absorbBlocks(pad(buffer, bufferLength3), rate);

        digest = new byte[digestLength/8];
        int k = 0;
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                // Lanes are read in order n = y + 5x from state[y][x], and only the first rate/8
                // of them are used. With the defaults, 9 lanes give 72 bytes, enough for the
                // 64-byte digest without another permutation.
                if (y+5*x < rate/8) {
                    long value = state[y][x];
                    for (int t = 0; t < 8; t++) {
                        if (k < digestLength/8) {
                            // Lanes are written low byte first, and output stops after digestLength/8
                            // bytes.
                            digest[k++] = (byte)value;
                            value >>= 8;
                        }
                    }
                }
            }
        }

        return digest;
    }


    /**
     * Buffers the input and absorbs every full block; reading starts at the offset.
     */
    @Override
    protected void update(byte[] data, int off, int len)
    {

        // A null array is rejected before any buffering happens.
        if (data == null) {
            throw new NullParameterException("data");
        }

        // if all we want to do is buffer the data
        if (len < rate-bufferLength3) {

            // If input cannot complete a block, it is only appended; for example, with 10 bytes
            // buffered and rate 72, any len up to 61 stays buffered.
            System.arraycopy(data, off, buffer, bufferLength3, len);
            bufferLength3 += len;
            return;
        }
        // else, copy whatever we need to to get up to rate and update, and update again
        int startIndex = 0;
        if (bufferLength3 > 0) {
            // startIndex is the number of data bytes needed to top the buffer up to exactly rate,
            // after which that block is absorbed.
            startIndex = rate-bufferLength3;
            System.arraycopy(data, off, buffer, bufferLength3, startIndex);
            absorbBlocks(buffer, rate);
        }

        if (len-startIndex >= rate) {
            // The remaining length is rounded down to a multiple of rate. For example, with 10
            // buffered and len 200: startIndex is 62, 138 bytes remain, 72 are absorbed here and
            // 66 are carried over.
            byte[] input = new byte[len-startIndex-(len-startIndex)%rate];
            System.arraycopy(data, off+startIndex, input, 0, input.length);
            absorbBlocks(input, input.length);
        }
        bufferLength3 = (len-startIndex)%rate;
        if (bufferLength3 > 0) {

            // The carried bytes are the last bufferLength3 of the range, and they move to the
            // start of the buffer.
            System.arraycopy(data, off+len-bufferLength3, buffer, 0, bufferLength3);
        }

    }

    /**
     * Clears the state and the buffer.
     */
    @Override
    public void reset() throws CryptoException
    {

        bufferLength3 = 0;
        // A zeroed 5x5 lane array is the sponge's starting state.
        state = new long[5][];
        for (int i = 0; i < state.length; i++) {
            state[i] = new long[5];
        }
        buffer = new byte[144]; // bufferLength3 won't be more than 72+72=144
    }


    /**
     * Pad input.
     */
    private byte[] pad(byte[] input, int inputLength) 
    {
        // Rounds up to the next multiple of rate and always adds between 1 and rate bytes; for
        // example, 70 bytes become 72 and 72 become 144.
        int totalLength = inputLength+rate-inputLength%rate;
        byte[] padded = new byte[totalLength];
        System.arraycopy(input, 0, padded, 0, inputLength);

        // If exactly one byte of the block is free (inputLength % rate == rate-1), the start byte
        // and the final 0x80 share it, so 128 is added to that byte.
        if (inputLength%rate > rate-2) {
            padded[inputLength] = (byte)((version == VERSION_TWO ? CODE_6 : CODE_1)+128);
        } else {
            if (version == VERSION_TWO) {                
                padded[inputLength] = CODE_6;
            } else {
                // CODE_2-1 is 0x01, the VERSION_ONE start byte.
                padded[inputLength] = CODE_2-1;
            }

            // -128 is the byte 0x80, set in the last byte of the padded block.
            padded[padded.length-1] = -128;
        }

        return padded;
    }


    /**
     * Absorb a blocks of bytes into the state.
     */
    private void absorbBlocks(byte[] blocks, int blocksLength) 
    {

        // Callers must pass whole blocks, and update and finish both guarantee this.
        if (blocksLength % rate != 0) {
            throw new ErrorUtil("The message size must be an integral multiple of the block size.");
        }

        // rate / 8 is the number of 8-byte lanes per block, which is 9 when rate is 72.
        int blockBytes = rate / 8;

        for (int i = 0; i < blocksLength / rate; i++) {
            for (int x = 0; x < 5; x++) {
                for (int y = 0; y < 5; y++) {

                    if (y+5*x < blockBytes) {

                        // Lane n = y + 5x of block i starts at byte i*rate + 8n.
                        state[y][x] ^= readLane(blocks, 8 * (y+i*blockBytes+5*x));
                    }
                }
            }

            // Permute.
            permute(state);
        }
    }    

    /**
     * Read a block of 8 bytes at a specified offset into an long.
     * This is a helper method.
     */
    private static long readLane(byte[] data, int offset) 
    {
        // Little-endian: the byte at offset supplies the lowest 8 bits and the byte at offset+7
        // the highest, so offset+7 must lie inside data.
        return
        (((long) data[offset + 7] & 0xff) << 56) | (((long) data[offset + 6] & 0xff) << 48) |
        (((long) data[offset + 5] & 0xff) << 40) | (((long) data[offset + 4] & 0xff) << 32) |
        (((long) data[offset + 3] & 0xff) << 24) | (((long) data[offset + 2] & 0xff) << 16) |
        (((long) data[offset + 1] & 0xff) << 8) | (data[offset] & 0xff);
    }

    private static void permute(long[][] state) 
    {
        // There are 24 rounds, one for each round constant, applied in order.
        for (int i = 0; i < 24; i++) {
            round(state, ROUND_CONSTANTS[i]);
        }
    }

    private static void round(long[][] state, long rc) 
    {
        // Theta.
        long[] parity = new long[5];
        long[] tempParity = new long[5];
        long[][] temp2 = new long[5][];
        for (int i=0; i<5; i++) {
            temp2[i] = new long[5];
        }

        for (int x = 0; x < 5; x++) {
            // Each parity is the XOR of the five lanes that share first index x.
            parity[x] = state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4];            
        }

        for (int x = 0; x < 5; x++) {
            // Each column combines the parity on its left with the parity on its right rotated
            // left by 1, and (x+5-1)%5 keeps that index non-negative.
            tempParity[x] = parity[(x + 5 - 1) % 5] ^ ((parity[(x + 1) % 5] << 1) | (parity[(x + 1) % 5] >>> (LANE_BITS - 1)));
        }        
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                state[x][y] =  state[x][y] ^ tempParity[x];
            }
        }

        // Rho and pi.
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {
                // Rotates lane (x,y) by its offset and moves it to (y, 2x+3y mod 5). A 0 offset
                // leaves the lane unchanged, because Java reduces the 64-bit shift to 0.
                temp2[y][mod(2 * x + 3 * y, 5)] =  (state[x][y] << ROTATION_OFFSETS[x][y]) | (state[x][y] >>> (LANE_BITS - ROTATION_OFFSETS[x][y]));                
            }            
        } 

        // Chi        
        for (int x = 0; x < 5; x++) {
            for (int y = 0; y < 5; y++) {                
                // Reading only from temp2 keeps every input lane unchanged while state is
                // rewritten.
                state[x][y] = temp2[x][y] ^ ((~temp2[mod(x + 1, 5)][y]) & temp2[mod(x + 2, 5)][y]);
            }
        }
        
        // Iota
        state[0][0] = state[0][0] ^ rc;
    }

    /**
     * Modulo that is never negative for a positive divisor.
     */
    private static int mod(int a, int n)
    {
        // A negative divisor flips both signs; for example, mod(-1, 5) turns -1 % 5 = -1 into 4.
        if (n < 0) {
            return mod(-a, -n);
        }

        int result = a % n;
        if (result < 0) {
            result += n;
        }
        return result;
    }

}
