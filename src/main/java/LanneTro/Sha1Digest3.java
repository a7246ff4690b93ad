/*
 * Computes a SHA-1 digest incrementally. update copies input into a 64-byte buffer, and
 * processBlock compresses each full buffer into the five chaining words. computeDigest pads the
 * last block, appends the message length in bits, and writes the chaining words big-endian into 20
 * bytes. countHigh and countLow together hold that bit length, and reset restores the starting
 * state before new data.
 */
package LanneTro;

public class Sha1Digest3 extends HashAlgorithm {
    private static final int[] ROUND_CONSTANTS = {1518500249, 1859775393, -1894007588, -899497514};
    private int[] state = new int[20];
    private int bufferPos = 0;
    private byte[] buffer = new byte[64];
    private int countHigh = 0;
    private int countLow = 0;
    private boolean finished = false;
    private int[] schedule = new int[80];

    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets its own arrays, filled element by element, so either object can keep
        // hashing without affecting the other.
        Sha1Digest3 sha1Digest3 = new Sha1Digest3();
        for (int i = 0; i < 20; i++) {
            sha1Digest3.state[i] = this.state[i];
        }
        sha1Digest3.bufferPos = this.bufferPos;
        for (int i = 0; i < this.buffer.length; i++) {
            sha1Digest3.buffer[i] = this.buffer[i];
        }
        sha1Digest3.countHigh = this.countHigh;
        sha1Digest3.countLow = this.countLow;
        sha1Digest3.finished = this.finished;
        for (int i = 0; i < this.schedule.length; i++) {
            sha1Digest3.schedule[i] = this.schedule[i];
        }
        return sha1Digest3;
    }

    public Sha1Digest3() {
        super.position = 160;
        try {
            reset();
        } catch (Exception e) {
        }
    }

    @Override
    public void reset() throws ProcessingException {
        this.countLow = 0;
        this.countHigh = 0;
        this.bufferPos = 0;
        // These five words are the fixed SHA-1 starting values of the chaining state.
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.state[4] = -1009589776;
        this.finished = false;
    }

    @Override
    protected byte[] computeDigest() {
        // The finished flag makes padding happen once; a second call rebuilds the same digest from
        // the unchanged state until reset.
        if (!this.finished) {
            padBuffer();
            for (int i = 0; i < 64; i++) {
                this.buffer[i] = 0;
            }
            this.countLow = 0;
            this.countHigh = 0;
            this.finished = true;
        }
        this.digest = new byte[20];
        for (int i = 0; i < 20; i++) {
            // Byte i comes from word i / 4, most significant byte first; for i = 5 it is bits 16
            // to 23 of state[1].
            this.digest[i] = (byte) (this.state[i >>> 2] >>> (8 * (3 - (i & 3))));
        }
        return this.digest;
    }

    @Override
    protected void update(byte[] data, int offset, int length) {
        if (data == null) {
            throw new NullParameterException("data");
        }
        while (length > 0) {
            // Each pass fills as much of the buffer as fits; with 50 bytes buffered and 30
            // arriving, 14 complete a block and the other 16 start the next.
            int min = Math.min(length, 64 - this.bufferPos);
            ArrayUtil.copy(data, offset, this.buffer, this.bufferPos, min);
            offset += min;
            length -= min;
            this.bufferPos += min;
            int newCountLow = this.countLow + (min * 8);
            // The bit count is an unsigned 64-bit value split across two ints; when countLow moves
            // from negative back to zero or above it has passed 2^32, and countHigh takes the
            // carry.
            if (this.countLow < 0 && newCountLow >= 0) {
                this.countHigh++;
                if (this.countHigh == 0) {
                    return;
                }
            }
            this.countLow = newCountLow;
            if (this.bufferPos == 64) {
                processBlock();
            }
        }
    }

    private void processBlock() {
        for (int i = 0; i < 16; i++) {
            // Java bytes are signed, so each shifted byte is masked to its own position to keep
            // sign extension out of the big-endian word.
            this.schedule[i] = (this.buffer[i * 4] << 24) & -16777216;
            this.schedule[i] |= (this.buffer[(i * 4) + 1] << 16) & 16711680;
            this.schedule[i] |= (this.buffer[(i * 4) + 2] << 8) & 65280;
            this.schedule[i] |= this.buffer[(i * 4) + 3] & 255;
        }
        for (int i = 16; i < 80; i++) {
            int mixed = this.schedule[i - 3] ^ this.schedule[i - 8] ^ this.schedule[i - 14] ^ this.schedule[i - 16];
            this.schedule[i] = (mixed << 1) | (mixed >>> 31);
        }
        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];
        for (int t = 0; t < 20; t++) {
            // The four 20-step stages differ only in mixing function and constant: choose (b
            // selects c or d), parity, majority, then parity again.
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (~b & d)) + e + this.schedule[t] + ROUND_CONSTANTS[0];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 20; t < 40; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + this.schedule[t] + ROUND_CONSTANTS[1];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 40; t < 60; t++) {
            int temp = ((a << 5) | (a >>> 27)) + ((b & c) | (b & d) | (c & d)) + e + this.schedule[t] + ROUND_CONSTANTS[2];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        for (int t = 60; t < 80; t++) {
            int temp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + this.schedule[t] + ROUND_CONSTANTS[3];
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = temp;
        }
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
        this.state[4] += e;
        // Resetting bufferPos lets update and padBuffer refill the buffer from the start after
        // each block.
        this.bufferPos = 0;
    }

    private void padBuffer() {
        // Above 55 buffered bytes, the 0x80 marker and the 8 length bytes do not fit, so this
        // block is finished with zeros and a second block carries the length; with 60 bytes the
        // marker lands at 60.
        if (this.bufferPos > 55) {
            this.buffer[this.bufferPos++] = Byte.MIN_VALUE;
            while (this.bufferPos < 64) {
                this.buffer[this.bufferPos++] = 0;
            }
            processBlock();
            while (this.bufferPos < 56) {
                this.buffer[this.bufferPos++] = 0;
            }
        } else {
            this.buffer[this.bufferPos++] = Byte.MIN_VALUE;
            while (this.bufferPos < 56) {
                this.buffer[this.bufferPos++] = 0;
            }
        }
        // The bit count fills the last eight bytes, high word first, each word big-endian.
        this.buffer[56] = (byte) (this.countHigh >>> 24);
        this.buffer[57] = (byte) (this.countHigh >>> 16);
        this.buffer[58] = (byte) (this.countHigh >>> 8);
        this.buffer[59] = (byte) this.countHigh;
        this.buffer[60] = (byte) (this.countLow >>> 24);
        this.buffer[61] = (byte) (this.countLow >>> 16);
        this.buffer[62] = (byte) (this.countLow >>> 8);
        this.buffer[63] = (byte) this.countLow;
        processBlock();
    }
}
