/*
 * Computes a 128-bit digest over a stream of bytes. update copies input into a 64-byte block
 * buffer and runs transform each time the buffer fills. computeHash pads the last block with the
 * bit length and emits the four state words, and reset restores the start constants. State, buffer
 * and byte count are shared by these calls, so one instance hashes one message at a time.
 * computeHash zeroes the state, so reset must run before the next message. Words and the length
 * are read and written little-endian.
 */
package LanneTro;

/**
 * MD4 message digest.
 */
public class Md5Digest extends Digest3 {

    private static final int roundShiftA = 3;
    private static final int roundShiftB = 7;
    private static final int roundShiftC = 11;
    private static final int roundShiftD = 19;

    private static final int roundShiftE = 29;
    private static final int roundShiftF = 25;
    private static final int roundShiftG = 21;
    private static final int roundShiftH = 13;
    private static final int roundShiftI = 3;
    private static final int roundShiftJ = 5;
    private static final int roundShiftK = 9;
    private static final int roundShiftL = 13;
    private static final int roundShiftM = 29;
    private static final int roundShiftN = 27;
    private static final int roundShiftO = 23;
    private static final int roundShiftP = 19;

    private static final int roundShiftZ = 3;
    private static final int roundShiftUpperA = 9;
    private static final int roundShiftUpperB = 11;
    private static final int roundShiftUpperC = 15;
    private static final int roundShiftUpperD = 29;
    private static final int roundShiftUpperE = 23;
    private static final int roundShiftUpperF = 21;
    private static final int roundShiftUpperG = 17;

    /**
     * Four 32-bit chaining words, updated after each 64-byte block.
     */
    private int[] state = new int[4];
    private byte[] buffer = new byte[64];
    /**
     * Scratch array holding the current block as 16 little-endian words.
     */
    private int[] words = new int[16];
    /**
     * Number of bytes waiting in buffer. It is below 64 between calls because a full buffer is
     * processed at once.
     */
    private int bufferPos = 0;
    /**
     * Total message bytes, turned into a bit count during padding.
     */
    private long byteCount = 0;

    public Md5Digest() {
        super();
        // hashSize is in bits: 128 bits are the 16 bytes computeHash returns.
        this.hashSize = 128;
        reset();
    }

    @Override
    public void reset() {
        bufferPos = 0;
        byteCount = 0;
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
    }

    @Override
    protected void update(byte[] message, int offset, int length) {
        while (length > 0) {
            // Takes only as much as fits in the block. With 60 bytes buffered and 10 arriving, 4
            // bytes complete the block and transform runs, then the other 6 start the next block.
            int chunkLength = Math.min(length, 64 - bufferPos);
            System.arraycopy(message, offset, buffer, bufferPos, chunkLength);
            length -= chunkLength;
            offset += chunkLength;
            byteCount += chunkLength;

            bufferPos += chunkLength;
            if (bufferPos == 64) {
                // transform also sets bufferPos back to 0.
                transform();
            }
        }
    }

    @Override
    protected byte[] computeHash() {
        // The 0x80 marker always fits because bufferPos is below 64 on entry.
        buffer[bufferPos++] = (byte)0x80;
        // When fewer than 8 bytes are left for the length field, the block is zero-filled and
        // processed, and the length goes in a fresh block. With 56 bytes buffered, the marker
        // lands at 56 and leaves bufferPos at 57, so a second block is needed; with 55 buffered,
        // bufferPos ends at exactly 56.
        if (bufferPos > 56) {
            while (bufferPos < 64) {
                buffer[bufferPos++] = 0;
            }
            transform();
        }
        while (bufferPos < 56) {
            buffer[bufferPos++] = 0;
        }

        // The byte count becomes a bit count. Two passes of the loop write it as 8 little-endian
        // bytes at offsets 56 to 63; e.g. 3 bytes give 24 in byte 56 and zeros after it.
        byteCount *= 8;
        while (bufferPos < 64) {
            buffer[bufferPos++] = (byte)(byteCount & 0xFF);
            buffer[bufferPos++] = (byte)(byteCount >>> 8);
            buffer[bufferPos++] = (byte)(byteCount >>> 16);
            buffer[bufferPos++] = (byte)(byteCount >>> 24);
            byteCount >>>= 32;
        }
        transform();

        hashValue = new byte[16];
        // The output is each state word in order, written little-endian; each word is then
        // cleared.
        for (int i = 0, j = 0; i < 4; i++) {
            hashValue[j++] = (byte)(state[i] & 0xFF);
            hashValue[j++] = (byte)(state[i] >>> 8);
            hashValue[j++] = (byte)(state[i] >>> 16);
            hashValue[j++] = (byte)(state[i] >>> 24);
            state[i] = 0;
        }
        return hashValue;
    }

    private void transform() {
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];

        for (int i = 0, j = 0; i < 16; i++) {
            // The masks after each shift drop the sign extension of Java's signed bytes.
            words[i] = (buffer[j++] << 0 & 0xFF) | (buffer[j++] << 8 & 0xFF00)
                    | (buffer[j++] << 16 & 0xFF0000) | (buffer[j++] << 24 & 0xFF000000);
        }

        // Round one: each step adds the choose function (b selects bits of c or d) and one word in
        // order 0..15, then rotates left. Java uses only the low five bits of a shift count, so
        // >>> -3 acts as >>> 29 and completes the rotation by 3.
        a += ((b & c) | (~b & d)) + words[0]; a = a << 3 | a >>> -3;
        d += ((a & b) | (~a & c)) + words[1]; d = d << 7 | d >>> -7;
        c += ((d & a) | (~d & b)) + words[2]; c = c << 11 | c >>> -11;
        b += ((c & d) | (~c & a)) + words[3]; b = b << 19 | b >>> -19;
        a += ((b & c) | (~b & d)) + words[4]; a = a << 3 | a >>> -3;
        d += ((a & b) | (~a & c)) + words[5]; d = d << 7 | d >>> -7;
        c += ((d & a) | (~d & b)) + words[6]; c = c << 11 | c >>> -11;
        b += ((c & d) | (~c & a)) + words[7]; b = b << 19 | b >>> -19;
        a += ((b & c) | (~b & d)) + words[8]; a = a << 3 | a >>> -3;
        d += ((a & b) | (~a & c)) + words[9]; d = d << 7 | d >>> -7;
        c += ((d & a) | (~d & b)) + words[10]; c = c << 11 | c >>> -11;
        b += ((c & d) | (~c & a)) + words[11]; b = b << 19 | b >>> -19;
        a += ((b & c) | (~b & d)) + words[12]; a = a << 3 | a >>> -3;
        d += ((a & b) | (~a & c)) + words[13]; d = d << 7 | d >>> -7;
        c += ((d & a) | (~d & b)) + words[14]; c = c << 11 | c >>> -11;
        b += ((c & d) | (~c & a)) + words[15]; b = b << 19 | b >>> -19;

        // Round two uses the majority function and the constant 0x5a827999, and takes words by
        // column (0, 4, 8, 12, 1, ...), rotating by 3, 5, 9 and 13.
        a += ((b & c) | (b & d) | (c & d)) + words[0] + 0x5a827999; a = a << 3 | a >>> -3;
        d += ((a & b) | (a & c) | (b & c)) + words[4] + 0x5a827999; d = d << 5 | d >>> -5;
        c += ((d & a) | (d & b) | (a & b)) + words[8] + 0x5a827999; c = c << 9 | c >>> -9;
        b += ((c & d) | (c & a) | (d & a)) + words[12] + 0x5a827999; b = b << 13 | b >>> -13;
        a += ((b & c) | (b & d) | (c & d)) + words[1] + 0x5a827999; a = a << 3 | a >>> -3;
        d += ((a & b) | (a & c) | (b & c)) + words[5] + 0x5a827999; d = d << 5 | d >>> -5;
        c += ((d & a) | (d & b) | (a & b)) + words[9] + 0x5a827999; c = c << 9 | c >>> -9;
        b += ((c & d) | (c & a) | (d & a)) + words[13] + 0x5a827999; b = b << 13 | b >>> -13;
        a += ((b & c) | (b & d) | (c & d)) + words[2] + 0x5a827999; a = a << 3 | a >>> -3;
        d += ((a & b) | (a & c) | (b & c)) + words[6] + 0x5a827999; d = d << 5 | d >>> -5;
        c += ((d & a) | (d & b) | (a & b)) + words[10] + 0x5a827999; c = c << 9 | c >>> -9;
        b += ((c & d) | (c & a) | (d & a)) + words[14] + 0x5a827999; b = b << 13 | b >>> -13;
        a += ((b & c) | (b & d) | (c & d)) + words[3] + 0x5a827999; a = a << 3 | a >>> -3;
        d += ((a & b) | (a & c) | (b & c)) + words[7] + 0x5a827999; d = d << 5 | d >>> -5;
        c += ((d & a) | (d & b) | (a & b)) + words[11] + 0x5a827999; c = c << 9 | c >>> -9;
        b += ((c & d) | (c & a) | (d & a)) + words[15] + 0x5a827999; b = b << 13 | b >>> -13;

        // Round three XORs the other three words, adds 0x6ed9eba1 and takes words in the order 0,
        // 8, 4, 12, 2, 10, 6, 14, ..., rotating by 3, 9, 11 and 15.
        a += (b ^ c ^ d) + words[0] + 0x6ed9eba1; a = a << 3 | a >>> -3;
        d += (a ^ b ^ c) + words[8] + 0x6ed9eba1; d = d << 9 | d >>> -9;
        c += (d ^ a ^ b) + words[4] + 0x6ed9eba1; c = c << 11 | c >>> -11;
        b += (c ^ d ^ a) + words[12] + 0x6ed9eba1; b = b << 15 | b >>> -15;
        a += (b ^ c ^ d) + words[2] + 0x6ed9eba1; a = a << 3 | a >>> -3;
        d += (a ^ b ^ c) + words[10] + 0x6ed9eba1; d = d << 9 | d >>> -9;
        c += (d ^ a ^ b) + words[6] + 0x6ed9eba1; c = c << 11 | c >>> -11;
        b += (c ^ d ^ a) + words[14] + 0x6ed9eba1; b = b << 15 | b >>> -15;
        a += (b ^ c ^ d) + words[1] + 0x6ed9eba1; a = a << 3 | a >>> -3;
        d += (a ^ b ^ c) + words[9] + 0x6ed9eba1; d = d << 9 | d >>> -9;
        c += (d ^ a ^ b) + words[5] + 0x6ed9eba1; c = c << 11 | c >>> -11;
        b += (c ^ d ^ a) + words[13] + 0x6ed9eba1; b = b << 15 | b >>> -15;
        a += (b ^ c ^ d) + words[3] + 0x6ed9eba1; a = a << 3 | a >>> -3;
        d += (a ^ b ^ c) + words[11] + 0x6ed9eba1; d = d << 9 | d >>> -9;
        c += (d ^ a ^ b) + words[7] + 0x6ed9eba1; c = c << 11 | c >>> -11;
        b += (c ^ d ^ a) + words[15] + 0x6ed9eba1; b = b << 15 | b >>> -15;

        // Adding the block's result to the previous state chains the blocks together.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;

        bufferPos = 0;
    }
}
