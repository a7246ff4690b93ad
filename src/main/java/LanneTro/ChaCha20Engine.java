/*
 * Produces a ChaCha keystream from a 32-byte key, a nonce passed as salt and a block counter, and
 * XORs it into data in place. initState fills the 16-word state. processBytes calls chachaCore
 * once for each 64 bytes, which mixes a copy of the state into the caller's byte workspace, and
 * then bumps the counter word. The caller owns the state, int buffer and workspace and keeps them
 * between calls, so one stream can span several processBytes calls.
 */
package LanneTro;

public class ChaCha20Engine extends StreamCipherBase {

    public static final int ROUNDS = 20;
    public static final int BLOCK_LENGTH = 16;

    private static final int[] SIGMA = { 0x61707865, 0x3320646e,
                                         0x79622d32, 0x6b206574 };

    /**
     * The key needs at least 32 bytes, read as eight little-endian words into words 4 to 11. A
     * 12-byte salt gives a 32-bit counter in word 12 and three nonce words. An 8-byte salt splits
     * a 64-bit counter, low half in word 12 and high half in word 13, and leaves room for two
     * nonce words. Any other salt length leaves words 12 to 15 as they were.
     */
    static void initState(int[] state, byte[] key, byte[] salt, long counter)
    {
        System.arraycopy(SIGMA, 0, state, 0, 4);

        state[4] = readLittleEndianInt(key, 0);
        state[5] = readLittleEndianInt(key, 4);
        state[6] = readLittleEndianInt(key, 8);
        state[7] = readLittleEndianInt(key, 12);
        state[8] = readLittleEndianInt(key, 16);
        state[9] = readLittleEndianInt(key, 20);
        state[10] = readLittleEndianInt(key, 24);
        state[11] = readLittleEndianInt(key, 28);
        if (salt.length == 12) {
            state[12] = (int)counter;
            state[13] = readLittleEndianInt(salt, 0);
            state[14] = readLittleEndianInt(salt, 4);
            state[15] = readLittleEndianInt(salt, 8);
        } else if (salt.length == 8) {
            state[12] = (int)counter;
            state[13] = (int)(counter >>> 32);
            state[14] = readLittleEndianInt(salt, 0);
            state[15] = readLittleEndianInt(salt, 4);
        }
    }

    /**
     * remaining is how many bytes of the current block were used before this call, so byte i takes
     * keystream byte (i + remaining) % 64. With remaining 60 and 10 data bytes, bytes 0 to 3 use
     * workspace bytes 60 to 63, and byte 4 lands on position 0, where a fresh block is made first.
     */
    static void processBytes(byte[] data, int[] state, int[] buffer, byte[] workspace, int remaining)
        throws QueryException
    {
        for (int i = 0; i < data.length; i++) {
            int bufferpos = (i + remaining) % 64;
            if (bufferpos == 0) {
                chachaCore(ROUNDS, state, buffer, workspace);
                // Only word 12 is incremented. When it wraps to zero the exception comes after
                // that block is made, and bytes before i are already XORed.
                if (++state[12] == 0)
                    throw new QueryException("The ChaCha counter overflow.");
            }
            byte temp = (byte)(workspace[bufferpos] ^ data[i]);
            data[i] = temp;
        }
    }

    protected static void chachaCore(int rounds, int[] input, int[] buffer, byte[] output)
    {
        System.arraycopy(input, 0, buffer, 0, 16);

        // Each pass is a double round: four quarter rounds down the columns, then four along the
        // diagonals. So 20 rounds means 10 passes, and an odd count is rounded up.
        for (int c = rounds; c > 0; c -= 2) {
            buffer[0] += buffer[4];
            buffer[12] = rotateLeft(buffer[12] ^ buffer[0], 16);
            buffer[8] += buffer[12];
            buffer[4] = rotateLeft(buffer[4] ^ buffer[8], 12);
            buffer[0] += buffer[4];
            buffer[12] = rotateLeft(buffer[12] ^ buffer[0], 8);
            buffer[8] += buffer[12];
            buffer[4] = rotateLeft(buffer[4] ^ buffer[8], 7);
            buffer[1] += buffer[5];
            buffer[13] = rotateLeft(buffer[13] ^ buffer[1], 16);
            buffer[9] += buffer[13];
            buffer[5] = rotateLeft(buffer[5] ^ buffer[9], 12);
            buffer[1] += buffer[5];
            buffer[13] = rotateLeft(buffer[13] ^ buffer[1], 8);
            buffer[9] += buffer[13];
            buffer[5] = rotateLeft(buffer[5] ^ buffer[9], 7);
            buffer[2] += buffer[6];
            buffer[14] = rotateLeft(buffer[14] ^ buffer[2], 16);
            buffer[10] += buffer[14];
            buffer[6] = rotateLeft(buffer[6] ^ buffer[10], 12);
            buffer[2] += buffer[6];
            buffer[14] = rotateLeft(buffer[14] ^ buffer[2], 8);
            buffer[10] += buffer[14];
            buffer[6] = rotateLeft(buffer[6] ^ buffer[10], 7);
            buffer[3] += buffer[7];
            buffer[15] = rotateLeft(buffer[15] ^ buffer[3], 16);
            buffer[11] += buffer[15];
            buffer[7] = rotateLeft(buffer[7] ^ buffer[11], 12);
            buffer[3] += buffer[7];
            buffer[15] = rotateLeft(buffer[15] ^ buffer[3], 8);
            buffer[11] += buffer[15];
            buffer[7] = rotateLeft(buffer[7] ^ buffer[11], 7);
            buffer[0] += buffer[5];
            buffer[15] = rotateLeft(buffer[15] ^ buffer[0], 16);
            buffer[10] += buffer[15];
            buffer[5] = rotateLeft(buffer[5] ^ buffer[10], 12);
            buffer[0] += buffer[5];
            buffer[15] = rotateLeft(buffer[15] ^ buffer[0], 8);
            buffer[10] += buffer[15];
            buffer[5] = rotateLeft(buffer[5] ^ buffer[10], 7);
            buffer[1] += buffer[6];
            buffer[12] = rotateLeft(buffer[12] ^ buffer[1], 16);
            buffer[11] += buffer[12];
            buffer[6] = rotateLeft(buffer[6] ^ buffer[11], 12);
            buffer[1] += buffer[6];
            buffer[12] = rotateLeft(buffer[12] ^ buffer[1], 8);
            buffer[11] += buffer[12];
            buffer[6] = rotateLeft(buffer[6] ^ buffer[11], 7);
            buffer[2] += buffer[7];
            buffer[13] = rotateLeft(buffer[13] ^ buffer[2], 16);
            buffer[8] += buffer[13];
            buffer[7] = rotateLeft(buffer[7] ^ buffer[8], 12);
            buffer[2] += buffer[7];
            buffer[13] = rotateLeft(buffer[13] ^ buffer[2], 8);
            buffer[8] += buffer[13];
            buffer[7] = rotateLeft(buffer[7] ^ buffer[8], 7);
            buffer[3] += buffer[4];
            buffer[14] = rotateLeft(buffer[14] ^ buffer[3], 16);
            buffer[9] += buffer[14];
            buffer[4] = rotateLeft(buffer[4] ^ buffer[9], 12);
            buffer[3] += buffer[4];
            buffer[14] = rotateLeft(buffer[14] ^ buffer[3], 8);
            buffer[9] += buffer[14];
            buffer[4] = rotateLeft(buffer[4] ^ buffer[9], 7);
        }
        // Adds each original input word to its mixed word and stores the sum little-endian at byte
        // i * 4, which fills 64 bytes of output.
        for (int i = 0; i < 16; i++) {
            ChaCha20Engine.writeLittleEndianInt(buffer[i] + input[i], output, i * 4);
        }
    }

    public static int readLittleEndianInt(byte[] buffer, int offset)
    {
        // The masks undo sign extension on the lower three bytes. The top byte needs none, since
        // the shift by 24 drops the extended bits. Bytes 01 02 03 04 give 0x04030201.
        int value = ( buffer[offset]  & 0xff       ) |
                    ((buffer[offset + 1] << 8) & 0xff00   ) |
                    ((buffer[offset + 2] << 16) & 0xff0000 ) |
                     (buffer[offset + 3] << 24);
        return value;
    }

    public static void writeLittleEndianInt(int value, byte[] buffer, int offset)
    {
        // The lowest byte goes first, so 0x04030201 is written as 01 02 03 04.
        buffer[offset++] = (byte)value;
        buffer[offset++] = (byte)(value >>> 8);
        buffer[offset++] = (byte)(value >>> 16);
        buffer[offset++] = (byte)(value >>> 24);
    }

    private static int rotateLeft(int x, int y)
    {
        // Java masks int shift counts to five bits, so x >>> -y shifts right by 32 - y. For
        // example, rotateLeft(0x80000001, 1) is 0x00000003.
        return (x << y) | (x >>> -y);
    }
}
