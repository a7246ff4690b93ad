/*
 * Encrypts or decrypts byte arrays in place with a 20-round ChaCha keystream, combining each byte
 * with the keystream by XOR. init packs the key, nonce and counter into keyState through
 * setupState. Each process or processChunk call then runs xorKeystream. That method makes a fresh
 * 64-byte block in keystream whenever the running position reaches a block boundary, then advances
 * the block counter in word 12. The offset field carries the position inside the current block
 * between calls, so consecutive calls continue one stream. reset zeroes all state, so init must
 * run before any processing.
 */
package LanneTro;

public class ChaCha20
{

    /**
     * Four constant words copied into state words 0 to 3 by every setup.
     */
    private static final int[] SIGMA = new int[]{ 0x61707865, 0x3320646E, 0x79622D32, 0x6B206574 };
    /**
     * Input state of constants, key words, counter and nonce; only word 12 changes after setup,
     * rising by one per generated block.
     */
    private int[] keyState = new int[16];
    /**
     * Scratch array the rounds work on, which keeps keyState intact apart from its counter.
     */
    private int[] blockState = new int[16];
    /**
     * Last generated keystream block, kept across calls so that a call starting mid-block uses the
     * remaining bytes of that block.
     */
    private byte[] keystream = new byte[64];
    /**
     * Position inside keystream, always between 0 and 63 after a call.
     */
    private int offset = 0;
    private long bytesProcessed = 0;

    public ChaCha20()
    {
        this.reset();
    }

    public void reset()
    {
        for (int i = 0; i < 16; i++)
        {
            this.keyState[i] = this.blockState[i] = 0;
        }
        for (int i = 0; i < 64; i++)
        {
            this.keystream[i] = 0;
        }
        this.offset = 0;
        this.bytesProcessed = 0;
    }

    public void init(byte[] key, byte[] iv, long counter)
    {
        // Only the position is rewound, so the first byte processed afterwards sits on a block
        // boundary and triggers a new block from the fresh state.
        this.offset = 0;
        setupState(this.keyState, key, iv, counter);
    }

    public void process(byte[] data) throws CryptoException2
    {
        xorKeystream(data, keyState, blockState, keystream, offset);
        // For example, offset 60 plus 10 bytes gives 70, and 70 mod 64 leaves 6, the next unused
        // byte of the block generated during this call.
        offset += data.length;
        offset = offset % 64;
    }
    
    public void processChunk(byte[] chunk) throws CryptoException2
    {
        xorKeystream(chunk, keyState, blockState, keystream, offset);
        offset += chunk.length;
        offset = offset % 64;
    }

    /**
     * Each loop pass runs four column quarter rounds and then four diagonal quarter rounds, so 20
     * rounds take 10 passes. The mixed words are added to the input words and written little
     * endian into the 64-byte result.
     */
    private static void chachaRounds(int rounds, int[] state, int[] newState, byte[] result)
    {
        int a1, a2, a3, a4, b1, b2, b3, b4, c1, c2, c3, c4, d1, d2, d3, d4;
        System.arraycopy(state, 0, newState, 0, 16);
        for (int i = rounds; i > 0; i -= 2)
        {
            a1 = newState[0];
            b1 = newState[4];
            c1 = newState[8];
            d1 = newState[12];
            a1 += b1;
            d1 = rotateLeft(d1 ^ a1, 16);
            c1 += d1;
            b1 = rotateLeft(b1 ^ c1, 12);
            a1 += b1;
            d1 = rotateLeft(d1 ^ a1, 8);
            c1 += d1;
            b1 = rotateLeft(b1 ^ c1, 7);
            newState[0] = a1;
            newState[4] = b1;
            newState[8] = c1;
            newState[12] = d1;

            a2 = newState[1];
            b2 = newState[5];
            c2 = newState[9];
            d2 = newState[13];
            a2 += b2;
            d2 = rotateLeft(d2 ^ a2, 16);
            c2 += d2;
            b2 = rotateLeft(b2 ^ c2, 12);
            a2 += b2;
            d2 = rotateLeft(d2 ^ a2, 8);
            c2 += d2;
            b2 = rotateLeft(b2 ^ c2, 7);
            newState[1] = a2;
            newState[5] = b2;
            newState[9] = c2;
            newState[13] = d2;

            a3 = newState[2];
            b3 = newState[6];
            c3 = newState[10];
            d3 = newState[14];
            a3 += b3;
            d3 = rotateLeft(d3 ^ a3, 16);
            c3 += d3;
            b3 = rotateLeft(b3 ^ c3, 12);
            a3 += b3;
            d3 = rotateLeft(d3 ^ a3, 8);
            c3 += d3;
            b3 = rotateLeft(b3 ^ c3, 7);
            newState[2] = a3;
            newState[6] = b3;
            newState[10] = c3;
            newState[14] = d3;

            a4 = newState[3];
            b4 = newState[7];
            c4 = newState[11];
            d4 = newState[15];
            a4 += b4;
            d4 = rotateLeft(d4 ^ a4, 16);
            c4 += d4;
            b4 = rotateLeft(b4 ^ c4, 12);
            a4 += b4;
            d4 = rotateLeft(d4 ^ a4, 8);
            c4 += d4;
            b4 = rotateLeft(b4 ^ c4, 7);
            newState[3] = a4;
            newState[7] = b4;
            newState[11] = c4;
            newState[15] = d4;

            // The diagonal quarter rounds reuse the local copies from the column pass, which is
            // why newState is only written back at the end of the pass.
            a1 += b2;
            d4 = rotateLeft(d4 ^ a1, 16);
            c3 += d4;
            b2 = rotateLeft(b2 ^ c3, 12);
            a1 += b2;
            d4 = rotateLeft(d4 ^ a1, 8);
            c3 += d4;
            b2 = rotateLeft(b2 ^ c3, 7);

            a2 += b3;
            d1 = rotateLeft(d1 ^ a2, 16);
            c4 += d1;
            b3 = rotateLeft(b3 ^ c4, 12);
            a2 += b3;
            d1 = rotateLeft(d1 ^ a2, 8);
            c4 += d1;
            b3 = rotateLeft(b3 ^ c4, 7);

            a3 += b4;
            d2 = rotateLeft(d2 ^ a3, 16);
            c1 += d2;
            b4 = rotateLeft(b4 ^ c1, 12);
            a3 += b4;
            d2 = rotateLeft(d2 ^ a3, 8);
            c1 += d2;
            b4 = rotateLeft(b4 ^ c1, 7);

            a4 += b1;
            d3 = rotateLeft(d3 ^ a4, 16);
            c2 += d3;
            b1 = rotateLeft(b1 ^ c2, 12);
            a4 += b1;
            d3 = rotateLeft(d3 ^ a4, 8);
            c2 += d3;
            b1 = rotateLeft(b1 ^ c2, 7);

            newState[0] = a1;
            newState[1] = a2;
            newState[2] = a3;
            newState[3] = a4;
            newState[4] = b1;
            newState[5] = b2;
            newState[6] = b3;
            newState[7] = b4;
            newState[8] = c1;
            newState[9] = c2;
            newState[10] = c3;
            newState[11] = c4;
            newState[12] = d1;
            newState[13] = d2;
            newState[14] = d3;
            newState[15] = d4;
        }
        for (int j = 0; j < 16; j++)
        {
            // Word j lands in bytes 4j to 4j+3 of result.
            writeLeInt(newState[j] + state[j], result, j * 4);
        }
    }

    private static int readLeInt(byte[] block, int offset)
    {
        // The masks strip the sign extension of Java bytes: byte 0x80 reads as -128, and & 0xff
        // turns it into 128. Bytes offset to offset+3 must exist.
        return (block[offset] & 0xff) | ((block[offset + 1] << 8) & 0xff00) | ((block[offset + 2] << 16) & 0xff0000) | ((block[offset + 3] << 24) & 0xff000000);
    }

    public static void writeLeInt(int value, byte[] buf, int off)
    {
        buf[off++] = (byte) (value);
        buf[off++] = (byte) (value >>> 8);
        buf[off++] = (byte) (value >>> 16);
        buf[off++] = (byte) (value >>> 24);
    }

    private static int rotateLeft(int value, int shift)
    {
        // Java masks int shift counts to five bits, so -shift acts as 32 - shift; for a shift of
        // 12 the right shift is 20.
        return (value << shift) | (value >>> -shift);
    }

    public static void setupState(int[] state, byte[] key, byte[] nonce, long counter)
    {
        // key must hold at least 32 bytes. A 12-byte nonce gives a 32-bit counter in word 12 and
        // nonce words 13 to 15. An 8-byte nonce gives a 64-bit counter, low half in word 12 and
        // high half in word 13, with the nonce in words 14 and 15. Any other nonce length leaves
        // words 12 to 15 as they were.
        System.arraycopy(SIGMA, 0, state, 0, 4);
        // load key
        state[4] = readLeInt(key, 0);
        state[5] = readLeInt(key, 4);
        state[6] = readLeInt(key, 8);
        state[7] = readLeInt(key, 12);
        state[8] = readLeInt(key, 16);
        state[9] = readLeInt(key, 20);
        state[10] = readLeInt(key, 24);
        state[11] = readLeInt(key, 28);
        // set the counter and nonce
        if (nonce.length == 12)
        {
        	state[12] = (int) counter;
	        state[13] = readLeInt(nonce, 0);
	        state[14] = readLeInt(nonce, 4);
	        state[15] = readLeInt(nonce, 8);
        } 
        else if (nonce.length == 8)
        {
        	state[12] = (int) counter;
	        state[13] = (int) (counter >>> 32);
	        state[14] = readLeInt(nonce, 0);
	        state[15] = readLeInt(nonce, 4);
        } 
    }

    static void xorKeystream(byte[] buf, int[] state, int[] x, byte[] streamBuf, int offset) throws CryptoException2
    {
        // A block is generated only when the absolute position i + offset is a multiple of 64, so
        // bytes before the first boundary use streamBuf from the previous call. Word 12 is
        // incremented after each block, and a wrap to zero throws with buf only partly processed.
        for (int i = 0; i < buf.length; i++)
        {
            if (((i + offset) % 64) == 0)
            {
            	chachaRounds(20, state, x, streamBuf);
                if (++state[12] == 0)
                {
                	throw new CryptoException2("The ChaCha counter overflow.");
                }
            }
            // This uses the same absolute position as the boundary test; with offset 6 and i 0 it
            // reads keystream byte 6.
            buf[i] = (byte) (streamBuf[((i + offset) % 64)] ^ buf[i]);
        }
    }
    
}
