/*
 * Computes MD5 digests incrementally. update feeds bytes into a 64-byte block buffer, runs
 * transform on each full block to mix it into the four state words, and tracks the message length
 * in bits in count. computeDigest appends the padding and the length, then encodes the state as
 * the 16-byte digest. reset restores the initial state, and clone copies all three arrays so a
 * copy can be finished without disturbing the original.
 */
package LanneTro;

/**
 * Diese Klasse bietet MD5-Prüfsummen-Funktionalitäten.
 */
public class Md5Digest4 extends HashAlgorithm {
    // MD5 Puffer
    private int[] state = new int[4];

    // Bitzähler und Puffer für unvollständige Blöcke
    private int[] count = new int[2];
    /**
     * Holds the bytes of the current, not yet complete block; count[0] and count[1] are the low
     * and high words of the bit count.
     */
    private byte[] buffer = new byte[64];

    /**
     * Konstruktor.
     */
    public Md5Digest4() {
        // HashAlgorithm reads position; 128 is kept as given.
        position = 128;

        // reset loads the starting state and clears the counters and buffer, so a new instance is
        // ready for update.
        try {
            reset();
        } catch (Exception e) {
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own arrays with equal contents, so finishing either digest leaves the
        // other's progress untouched.
        Md5Digest4 digest = new Md5Digest4();
        int i;

        for (i = 0; i < state.length; i++) {
            digest.state[i] = state[i];
        }

        for (i = 0; i < count.length; i++) {
            digest.count[i] = count[i];
        }

        for (i = 0; i < buffer.length; i++) {
            digest.buffer[i] = buffer[i];
        }

        return (digest);
    }

    @Override
    public void reset() {
        count[1] = count[0] = 0;
        // These are the standard MD5 starting values for the four state words.
        state[0] = 1732584193;
        state[1] = -271733879;
        state[2] = -1732584194;
        state[3] = 271733878;

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = 0;
        }
    }

    /**
     * The parameter buffer shadows the field; this.buffer is the internal block buffer. Example:
     * with 10 bytes already buffered and length 100, partLen is 54, those 54 bytes complete and
     * transform the block, the loop does not run because 54 + 63 is not below 100, and the
     * remaining 46 bytes are stored at index 0.
     */
    @Override
    protected void update(byte[] buffer, int offset, int length) {
        int index;
        int partLen;
        int i;

        // count[0] holds bits, so shifting by 3 gives bytes and masking with 0x3F gives the fill
        // level of the buffer, 0 to 63.
        index = (count[0] >>> 3) & 0x3F;

        // If the new low word wraps around and ends up smaller than the bits just added, a carry
        // moves into the high word.
        if (((count[0] += (length << 3)) & 0xFFFFFFFFL) < (length << 3)) {
            count[1]++;
        }

        // Adds the bits of length * 8 that do not fit in 32 bits.
        count[1] += (length >>> 29);

        partLen = 64 - index;

        // Only when the input reaches the end of the block is the buffer completed and
        // transformed; otherwise everything is appended at index.
        if (length >= partLen) {
            System.arraycopy(buffer, offset, this.buffer, index, partLen);
            transform(this.buffer);

            // Later full blocks are copied into a separate array and transformed directly, without
            // going through the buffer.
            byte[] k = new byte[64];

            // The condition stops when fewer than 64 bytes remain; i then marks where the leftover
            // bytes start.
            for (i = partLen; i + 63 < length; i += 64) {
                System.arraycopy(buffer, i + offset, k, 0, k.length);
                transform(k);
            }

            index = 0;
        } else {
            i = 0;
        }

        // Stores the leftover tail for the next update or for computeDigest.
        System.arraycopy(buffer, offset + i, this.buffer, index, length - i);
    }

    @Override
    protected byte[] computeDigest() {
        byte[] bits;
        int index, padLen;
        byte[] PADDING;

        // The length is encoded before padding, because the padding updates below also increase
        // count.
        bits = encode(count);
        index = (count[0] >>> 3) & 0x3F;
        // Padding ends the data at 56 bytes into a block, leaving 8 bytes for the length. Example:
        // index 10 gives 46 pad bytes; index 60 gives 60, spilling into a second block.
        padLen = (index < 56) ? (56 - index) : (120 - index);
        PADDING = new byte[padLen];
        // The first pad byte has only its top bit set; the rest stay zero.
        PADDING[0] = -128;

        for (int i = 1; i < padLen; i++) {
            PADDING[i] = 0;
        }

        update(PADDING, 0, PADDING.length);
        // The 8 length bytes complete the final block, so transform runs and the buffer ends
        // empty.
        update(bits, 0, bits.length);
        // The digest is the four state words written out little-endian, 16 bytes in total.
        digest = encode(state);

        return (digest);
    }

    /**
     * Mixes one 64-byte block into the state through four rounds of 16 steps each. A step adds the
     * round's bit function, one message word and a constant, rotates left, then adds the next
     * register. Each round uses its own four rotation amounts and its own order of message words.
     */
    private void transform(byte[] bytes) {
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        // decode turns the 64 bytes into 16 little-endian words, ws[0] to ws[15].
        int[] ws = decode(bytes);
        int s41 = 7;
        int s42 = 12;
        int s43 = 17;
        int s44 = 22;
        int s31 = 5;
        int s32 = 9;
        int s33 = 14;
        int s34 = 20;
        int s21 = 4;
        int s22 = 11;
        int s23 = 16;
        int s24 = 23;
        int s11 = 6;
        int s12 = 10;
        int s13 = 15;
        int s14 = 21;

        // inlined FF algorithm
        a = (a + ((b & c) | ((~b) & d)) + ws[0] + 0xd76aa478);
        // Rotation is written with two shifts; >>> is needed so that sign bits do not fill the top
        // of a negative int.
        a = ((a << s41) | (a >>> (32 - s41))) + b;
        d = (d + ((a & b) | ((~a) & c)) + ws[1] + 0xe8c7b756);
        d = ((d << s42) | (d >>> (32 - s42))) + a;
        c = (c + ((d & a) | ((~d) & b)) + ws[2] + 0x242070db);
        c = ((c << s43) | (c >>> (32 - s43))) + d;
        b = (b + ((c & d) | ((~c) & a)) + ws[3] + 0xc1bdceee);
        b = ((b << s44) | (b >>> (32 - s44))) + c;
        a = (a + ((b & c) | ((~b) & d)) + ws[4] + 0xf57c0faf);
        a = ((a << s41) | (a >>> (32 - s41))) + b;
        d = (d + ((a & b) | ((~a) & c)) + ws[5] + 0x4787c62a);
        d = ((d << s42) | (d >>> (32 - s42))) + a;
        c = (c + ((d & a) | ((~d) & b)) + ws[6] + 0xa8304613);
        c = ((c << s43) | (c >>> (32 - s43))) + d;
        b = (b + ((c & d) | ((~c) & a)) + ws[7] + 0xfd469501);
        b = ((b << s44) | (b >>> (32 - s44))) + c;
        a = (a + ((b & c) | ((~b) & d)) + ws[8] + 0x698098d8);
        a = ((a << s41) | (a >>> (32 - s41))) + b;
        d = (d + ((a & b) | ((~a) & c)) + ws[9] + 0x8b44f7af);
        d = ((d << s42) | (d >>> (32 - s42))) + a;
        c = (c + ((d & a) | ((~d) & b)) + ws[10] + 0xffff5bb1);
        c = ((c << s43) | (c >>> (32 - s43))) + d;
        b = (b + ((c & d) | ((~c) & a)) + ws[11] + 0x895cd7be);
        b = ((b << s44) | (b >>> (32 - s44))) + c;
        a = (a + ((b & c) | ((~b) & d)) + ws[12] + 0x6b901122);
        a = ((a << s41) | (a >>> (32 - s41))) + b;
        d = (d + ((a & b) | ((~a) & c)) + ws[13] + 0xfd987193);
        d = ((d << s42) | (d >>> (32 - s42))) + a;
        c = (c + ((d & a) | ((~d) & b)) + ws[14] + 0xa679438e);
        c = ((c << s43) | (c >>> (32 - s43))) + d;
        b = (b + ((c & d) | ((~c) & a)) + ws[15] + 0x49b40821);
        b = ((b << s44) | (b >>> (32 - s44))) + c;
        // inlined GG algorithm
        a = (a + ((b & d) | (c & (~d))) + ws[1] + 0xf61e2562);
        a = ((a << s31) | (a >>> (32 - s31))) + b;
        d = (d + ((a & c) | (b & (~c))) + ws[6] + 0xc040b340);
        d = ((d << s32) | (d >>> (32 - s32))) + a;
        c = (c + ((d & b) | (a & (~b))) + ws[11] + 0x265e5a51);
        c = ((c << s33) | (c >>> (32 - s33))) + d;
        b = (b + ((c & a) | (d & (~a))) + ws[0] + 0xe9b6c7aa);
        b = ((b << s34) | (b >>> (32 - s34))) + c;
        a = (a + ((b & d) | (c & (~d))) + ws[5] + 0xd62f105d);
        a = ((a << s31) | (a >>> (32 - s31))) + b;
        d = (d + ((a & c) | (b & (~c))) + ws[10] + 0x2441453);
        d = ((d << s32) | (d >>> (32 - s32))) + a;
        c = (c + ((d & b) | (a & (~b))) + ws[15] + 0xd8a1e681);
        c = ((c << s33) | (c >>> (32 - s33))) + d;
        b = (b + ((c & a) | (d & (~a))) + ws[4] + 0xe7d3fbc8);
        b = ((b << s34) | (b >>> (32 - s34))) + c;
        a = (a + ((b & d) | (c & (~d))) + ws[9] + 0x21e1cde6);
        a = ((a << s31) | (a >>> (32 - s31))) + b;
        d = (d + ((a & c) | (b & (~c))) + ws[14] + 0xc33707d6);
        d = ((d << s32) | (d >>> (32 - s32))) + a;
        c = (c + ((d & b) | (a & (~b))) + ws[3] + 0xf4d50d87);
        c = ((c << s33) | (c >>> (32 - s33))) + d;
        b = (b + ((c & a) | (d & (~a))) + ws[8] + 0x455a14ed);
        b = ((b << s34) | (b >>> (32 - s34))) + c;
        a = (a + ((b & d) | (c & (~d))) + ws[13] + 0xa9e3e905);
        a = ((a << s31) | (a >>> (32 - s31))) + b;
        d = (d + ((a & c) | (b & (~c))) + ws[2] + 0xfcefa3f8);
        d = ((d << s32) | (d >>> (32 - s32))) + a;
        c = (c + ((d & b) | (a & (~b))) + ws[7] + 0x676f02d9);
        c = ((c << s33) | (c >>> (32 - s33))) + d;
        b = (b + ((c & a) | (d & (~a))) + ws[12] + 0x8d2a4c8a);
        b = ((b << s34) | (b >>> (32 - s34))) + c;
        // inlined HH algorithm
        a = (a + (b ^ c ^ d) + ws[5] + 0xfffa3942);
        a = ((a << s21) | (a >>> (32 - s21))) + b;
        d = (d + (a ^ b ^ c) + ws[8] + 0x8771f681);
        d = ((d << s22) | (d >>> (32 - s22))) + a;
        c = (c + (d ^ a ^ b) + ws[11] + 0x6d9d6122);
        c = ((c << s23) | (c >>> (32 - s23))) + d;
        b = (b + (c ^ d ^ a) + ws[14] + 0xfde5380c);
        b = ((b << s24) | (b >>> (32 - s24))) + c;
        a = (a + (b ^ c ^ d) + ws[1] + 0xa4beea44);
        a = ((a << s21) | (a >>> (32 - s21))) + b;
        d = (d + (a ^ b ^ c) + ws[4] + 0x4bdecfa9);
        d = ((d << s22) | (d >>> (32 - s22))) + a;
        c = (c + (d ^ a ^ b) + ws[7] + 0xf6bb4b60);
        c = ((c << s23) | (c >>> (32 - s23))) + d;
        b = (b + (c ^ d ^ a) + ws[10] + 0xbebfbc70);
        b = ((b << s24) | (b >>> (32 - s24))) + c;
        a = (a + (b ^ c ^ d) + ws[13] + 0x289b7ec6);
        a = ((a << s21) | (a >>> (32 - s21))) + b;
        d = (d + (a ^ b ^ c) + ws[0] + 0xeaa127fa);
        d = ((d << s22) | (d >>> (32 - s22))) + a;
        c = (c + (d ^ a ^ b) + ws[3] + 0xd4ef3085);
        c = ((c << s23) | (c >>> (32 - s23))) + d;
        b = (b + (c ^ d ^ a) + ws[6] + 0x4881d05);
        b = ((b << s24) | (b >>> (32 - s24))) + c;
        a = (a + (b ^ c ^ d) + ws[9] + 0xd9d4d039);
        a = ((a << s21) | (a >>> (32 - s21))) + b;
        d = (d + (a ^ b ^ c) + ws[12] + 0xe6db99e5);
        d = ((d << s22) | (d >>> (32 - s22))) + a;
        c = (c + (d ^ a ^ b) + ws[15] + 0x1fa27cf8);
        c = ((c << s23) | (c >>> (32 - s23))) + d;
        b = (b + (c ^ d ^ a) + ws[2] + 0xc4ac5665);
        b = ((b << s24) | (b >>> (32 - s24))) + c;
        // inlined II algorithm
        a = (a + (c ^ (b | (~d))) + ws[0] + 0xf4292244);
        a = ((a << s11) | (a >>> (32 - s11))) + b;
        d = (d + (b ^ (a | (~c))) + ws[7] + 0x432aff97);
        d = ((d << s12) | (d >>> (32 - s12))) + a;
        c = (c + (a ^ (d | (~b))) + ws[14] + 0xab9423a7);
        c = ((c << s13) | (c >>> (32 - s13))) + d;
        b = (b + (d ^ (c | (~a))) + ws[5] + 0xfc93a039);
        b = ((b << s14) | (b >>> (32 - s14))) + c;
        a = (a + (c ^ (b | (~d))) + ws[12] + 0x655b59c3);
        a = ((a << s11) | (a >>> (32 - s11))) + b;
        d = (d + (b ^ (a | (~c))) + ws[3] + 0x8f0ccc92);
        d = ((d << s12) | (d >>> (32 - s12))) + a;
        c = (c + (a ^ (d | (~b))) + ws[10] + 0xffeff47d);
        c = ((c << s13) | (c >>> (32 - s13))) + d;
        b = (b + (d ^ (c | (~a))) + ws[1] + 0x85845dd1);
        b = ((b << s14) | (b >>> (32 - s14))) + c;
        a = (a + (c ^ (b | (~d))) + ws[8] + 0x6fa87e4f);
        a = ((a << s11) | (a >>> (32 - s11))) + b;
        d = (d + (b ^ (a | (~c))) + ws[15] + 0xfe2ce6e0);
        d = ((d << s12) | (d >>> (32 - s12))) + a;
        c = (c + (a ^ (d | (~b))) + ws[6] + 0xa3014314);
        c = ((c << s13) | (c >>> (32 - s13))) + d;
        b = (b + (d ^ (c | (~a))) + ws[13] + 0x4e0811a1);
        b = ((b << s14) | (b >>> (32 - s14))) + c;
        a = (a + (c ^ (b | (~d))) + ws[4] + 0xf7537e82);
        a = ((a << s11) | (a >>> (32 - s11))) + b;
        d = (d + (b ^ (a | (~c))) + ws[11] + 0xbd3af235);
        d = ((d << s12) | (d >>> (32 - s12))) + a;
        c = (c + (a ^ (d | (~b))) + ws[2] + 0x2ad7d2bb);
        c = ((c << s13) | (c >>> (32 - s13))) + d;
        b = (b + (d ^ (c | (~a))) + ws[9] + 0xeb86d391);
        b = ((b << s14) | (b >>> (32 - s14))) + c;

        // The block's result is added to the state instead of replacing it, so every block depends
        // on all blocks before it.
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }

    /**
     * Writes each int low byte first; the loop ends after ints.length * 4 bytes.
     */
    private byte[] encode(int[] ints) {
        byte[] bytes = new byte[ints.length * 4];
        int i, j;

        for (i = 0, j = 0; j < bytes.length; i++) {
            bytes[j++] = (byte) ints[i];
            bytes[j++] = (byte) (ints[i] >>> 8);
            bytes[j++] = (byte) (ints[i] >>> 16);
            bytes[j++] = (byte) (ints[i] >>> 24);
        }

        return (bytes);
    }

    private int[] decode(byte[] bytes) {
        int[] ints = new int[bytes.length / 4];

        for (int i = 0, j = 0; i < ints.length; i++) {
            // Each byte is masked after shifting, because Java bytes are signed: a byte 0x80 is
            // -128 and would otherwise set all higher bits.
            ints[i] = (bytes[j++] & 0xFF) | ((bytes[j++] << 8) & 0xFF00) | ((bytes[j++] << 16) & 0xFF0000)
                    | ((bytes[j++] << 24) & 0xFF000000);
        }

        return (ints);
    }
}
