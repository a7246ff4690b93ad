package GardeZa;

/**
 * SHA-256 with a 64-bit bit count kept as two ints and a 64-byte block buffer.
 */
public class Sha256Digest2 extends HashAlgorithm {
    public static final int[] roundConstants = new int[]{0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5, 0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5, 0xD807AA98,
            0x12835B01, 0x243185BE, 0x550C7DC3, 0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174, 0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC, 0x2DE92C6F, 0x4A7484AA,
            0x5CB0A9DC, 0x76F988DA, 0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7, 0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967, 0x27B70A85, 0x2E1B2138, 0x4D2C6DFC,
            0x53380D13, 0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85, 0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3, 0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
            0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5, 0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3, 0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208, 0x90BEFFFA,
            0xA4506CEB, 0xBEF9A3F7, 0xC67178F2};

    protected int[] state = new int[8];
    private int bufferPos = 0;
    private byte[] buffer = new byte[64];
    private int countHigh = 0;
    private int countLow = 0;
    private boolean finished = false;
    private boolean overflowed = false;

    // / <summary>
    // / Creates an empty class instance
    // / </summary>
    public Sha256Digest2() {
        // digestLength counts bits; finish() emits 256/8 = 32 bytes.
        this.digestLength = 256;

        try {
            // reset() is declared to throw but sets only fields, so the exception is ignored.
            this.reset();
        } catch (Exception e) {
        }
    }

    /**
     * Copies element by element into target's own arrays so the copy shares no state.
     */
    protected void copyStateTo(Sha256Digest2 target) {
        for (int x = 0; x < this.state.length; x++) {
            target.state[x] = this.state[x];
        }

        target.bufferPos = this.bufferPos;

        for (int x = 0; x < this.buffer.length; x++) {
            target.buffer[x] = this.buffer[x];
        }

        target.countHigh = this.countHigh;
        target.countLow = this.countLow;
        target.finished = this.finished;
        target.overflowed = this.overflowed;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha256Digest2 result = new Sha256Digest2();

        this.copyStateTo(result);
        return result;
    }

    // / <summary>
    // / Resets the algorithm state.
    // / </summary>
    // / 
    @Override
    public void reset() throws CryptoException {
        // reset total file size counters
        this.countLow = 0;
        this.countHigh = 0;
        this.bufferPos = 0;

        // reset state
        this.state[0] = 0x6A09E667;
        this.state[1] = 0xBB67AE85;
        this.state[2] = 0x3C6EF372;
        this.state[3] = 0xA54FF53A;
        this.state[4] = 0x510E527F;
        this.state[5] = 0x9B05688C;
        this.state[6] = 0x1F83D9AB;
        this.state[7] = 0x5BE0CD19;

        this.finished = false;
        this.overflowed = false;
    }

    // / <summary>
    // / Performs an unsigned right rotation of the specified 32-bit
    // / value.
    // / </summary>
    // / 
    // / <param name="source">
    // /  Binary value to have its bits rotated
    // / </param>
    // / 
    // / <param name="units">
    // /  Number of bit positions the value should be rotated
    // /  to the right
    // / </param>
    // / 
    // / <return>
    // /  Rotated binary value
    // / </return>
    // / 
    private int rotateRight(int source, int units) {
        // units must be 1..31; a shift of 32 - 0 would act as 0 in Java.
        return (source >>> units) | (source << (32 - units));
    }

    // / <summary>
    // / Finishes the final transformation and returns the hash value.
    // / </summary>
    // / 
    // / <return>
    // /  Byte array containing the hash value
    // / </return>
    // / 
    @Override
    protected byte[] finish() {
        // pad and process the last block once
        if (!this.finished) {
            // Padding runs once; later calls rebuild the bytes from the final state.
            this.padBuffer();

            for (int x = 0; x < this.buffer.length; x++) {
                this.buffer[x] = 0;
            }

            this.countLow = 0;
            this.countHigh = 0;

            this.finished = true;
        }

        // write the state words as big-endian bytes
        this.digest = new byte[this.digestLength / 8];

        for (int x = 0; x < this.digest.length; x++) {
            // Byte x comes from word x/4, most significant first; x = 5 takes bits 23..16 of
            // state[1].
            this.digest[x] = (byte) (this.state[x >>> 2] >>> (((3 - (x & 3)) << 3)));
        }

        return this.digest;
    }

    // / <summary>
    // / Implementation of update method from superclass
    // / </summary>
    // / 
    // / <param name="data">
    // /  byte data to be hashed
    // / </param>
    // / 
    // / <param name="offset">
    // /  starting location of data within array
    // / </param>
    // / 
    // / <param name="length">
    // /  number of bytes to process, starting at offset
    // / </param>
    // / 
    @Override
    protected void update(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullParameterException("data");
        }

        // process individual bytes
        while ((length > 0) && (!this.overflowed)) {
            length--;
            this.buffer[this.bufferPos++] = data[offset++];
            // Counts bits, so countLow wraps to 0 every 2^29 bytes, then carries into countHigh.
            this.countLow += 8;

            if (this.countLow == 0) {
                this.countHigh++;

                if (this.countHigh == 0) {
                    this.overflowed = true;
                }
            }

            if (this.bufferPos == 64) {
                this.processBlock();
            }
        }
    }

    // / <summary>
    // / Processes one 64-byte block of the buffer
    // / </summary>
    private void processBlock() {
        // Message schedule: 16 words from the block, 48 derived.
        final int w[] = new int[64];

        // initialize w array in big-endian format
        for (int x = 0; x < 16; x++) {
            // Masking undoes sign extension of Java bytes.
            w[x] = ((this.buffer[x * 4] << 24) & 0xFF000000);
            w[x] |= ((this.buffer[x * 4 + 1] << 16) & 0x00FF0000);
            w[x] |= ((this.buffer[x * 4 + 2] << 8) & 0x0000FF00);
            w[x] |= (this.buffer[x * 4 + 3] & 0x000000FF);
        }

        // build rest of w array
        for (int x = 16; x < 64; x++) {
            final int s0 = this.rotateRight(w[x - 15], 7) ^ this.rotateRight(w[x - 15], 18) ^ (w[x - 15] >>> 3);
            final int s1 = this.rotateRight(w[x - 2], 17) ^ this.rotateRight(w[x - 2], 19) ^ (w[x - 2] >>> 10);
            w[x] = w[x - 16] + s0 + w[x - 7] + s1;
        }

        // extract current state
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];
        int f = this.state[5];
        int g = this.state[6];
        int h = this.state[7];

        // apply compression
        for (int x = 0; x < 64; x++) {
            final int s0 = this.rotateRight(a, 2) ^ this.rotateRight(a, 13) ^ this.rotateRight(a, 22);
            final int maj = (a & b) ^ (a & c) ^ (b & c);
            final int t2 = s0 + maj;
            final int s1 = this.rotateRight(e, 6) ^ this.rotateRight(e, 11) ^ this.rotateRight(e, 25);
            final int ch = (e & f) ^ ((~e) & g);
            final int t1 = h + s1 + ch + roundConstants[x] + w[x];
            h = g;
            g = f;
            f = e;
            e = d + t1;
            d = c;
            c = b;
            b = a;
            a = t1 + t2;
        }

        // Additions wrap modulo 2^32 as SHA-256 requires.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
        this.state[4] += e;
        this.state[5] += f;
        this.state[6] += g;
        this.state[7] += h;
        this.bufferPos = 0;
    }

    // / <summary>
    // / Pads the final block and appends the message length
    // / </summary>
    private void padBuffer() {
        // if necessary, process this block and then start
        // a new one that will end up being all zeros

        if (this.bufferPos > 55) {
            // At position 56 or more the 0x80 and the 8-byte length cannot both fit, so an extra
            // block is needed.
            this.buffer[this.bufferPos++] = (byte) 0x80;

            while (this.bufferPos < 64) {
                this.buffer[this.bufferPos++] = 0;
            }

            this.processBlock();

            while (this.bufferPos < 56) {
                this.buffer[this.bufferPos++] = 0;
            }
        } else {
            this.buffer[this.bufferPos++] = (byte) 0x80;

            while (this.bufferPos < 56) {
                this.buffer[this.bufferPos++] = 0;
            }
        }

        // use length to finish off buffer
        this.buffer[56] = (byte) (this.countHigh >>> 24);
        this.buffer[57] = (byte) (this.countHigh >>> 16);
        this.buffer[58] = (byte) (this.countHigh >>> 8);
        this.buffer[59] = (byte) (this.countHigh);
        this.buffer[60] = (byte) (this.countLow >>> 24);
        this.buffer[61] = (byte) (this.countLow >>> 16);
        this.buffer[62] = (byte) (this.countLow >>> 8);
        this.buffer[63] = (byte) (this.countLow);

        this.processBlock();
    }
}
