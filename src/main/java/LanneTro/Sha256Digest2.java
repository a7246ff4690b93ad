package LanneTro;

/**
 * SHA-256 digest that processes input in 64-byte blocks and keeps the total message length in
 * bits.
 */
public class Sha256Digest2 extends HashAlgorithm {
    public static final int[] ROUND_CONSTANTS = {
            0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5,
            0x3956C25B, 0x59F111F1, 0x923F82A4, 0xAB1C5ED5,
            0xD807AA98, 0x12835B01, 0x243185BE, 0x550C7DC3,
            0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7, 0xC19BF174,
            0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC,
            0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA,
            0x983E5152, 0xA831C66D, 0xB00327C8, 0xBF597FC7,
            0xC6E00BF3, 0xD5A79147, 0x06CA6351, 0x14292967,
            0x27B70A85, 0x2E1B2138, 0x4D2C6DFC, 0x53380D13,
            0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
            0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3,
            0xD192E819, 0xD6990624, 0xF40E3585, 0x106AA070,
            0x19A4C116, 0x1E376C08, 0x2748774C, 0x34B0BCB5,
            0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F, 0x682E6FF3,
            0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208,
            0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2};

    //The intermediate hash state
    protected int[] hashState = new int[8];

    //The current buffer
    private int bufferLength = 0;
    private byte[] buffer = new byte[64];

    //Length of the hashed message, in bits
    private int lengthHigh = 0;
    private int lengthLow = 0;

    //Whether or not the instance is finalized
    private boolean finished = false;

    //Whether or not the instance has overflowed
    private boolean overflowed = false;

    /**
     * Instantiates a new instance of the SHA-256 digest.
     */
    public Sha256Digest2() {
        // A 256-bit output means computeDigest produces 32 bytes.
        position = 256;
        try {
            reset();
        } catch(Exception ex2) {
            // ignore errors - reset is guaranteed not to fail.
        }
    }

    /////////////// UTILITY FUNCTIONS /////////////////
    protected void copyTo(Sha256Digest2 other) {
        for (int i = 0; i < this.hashState.length; i++) { other.hashState[i] = this.hashState[i]; }
        other.bufferLength = this.bufferLength;
        for (int i = 0; i < this.buffer.length; i++) { other.buffer[i] = this.buffer[i]; }
        other.lengthHigh = this.lengthHigh;
        other.lengthLow = this.lengthLow;
        other.finished = this.finished;
        other.overflowed = this.overflowed;
    }

    /**
     * Returns a new instance of the SHA-256 algorithm that is in the same state.
     * @return A sha256 object with identical state.
     * @throws CloneNotSupportedException If the object is in some indeterminate state that cannot be cloned.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        Sha256Digest2 result = new Sha256Digest2();
        this.copyTo(result);
        return result;
    }

    /**
     * Resets the digest to its initial state.
     * @throws ProcessingException If the reset failed.
     */
    @Override
    public void reset() throws ProcessingException {
        //Initialize the state
        bufferLength = lengthLow = lengthHigh = 0;
        hashState[0] = 0x6a09e667;
        hashState[1] = 0xbb67ae85;
        hashState[2] = 0x3c6ef372;
        hashState[3] = 0xa54ff53a;
        hashState[4] = 0x510e527f;
        hashState[5] = 0x9b05688c;
        hashState[6] = 0x1f83d9ab;
        hashState[7] = 0x5be0cd19;
        finished = overflowed = false;
    }

    /**
     * Rotates s right by n bits.
     */
    private int rotateRight(int s, int n) {
        return s >>> n | s << (32 - n);
    }


    @Override
    protected byte[] computeDigest() {
		//pad and finish with the final hash block
		if(!finished) {
            // Finishing happens once only; later calls return the same state again as bytes.
            padAndFinish();

            //Clear the buffer
            for(int i = 0; i < buffer.length; i++) {
                buffer[i] = (byte)0;
            }

            //we're finished and the message has been blanked out
            lengthLow = lengthHigh = 0;
            finished = true;
        }

        digest = new byte[position / 8];
        for(int i = 0; i < digest.length; i++) {
            // Writes each state word big-endian: byte i comes from word i/4, taking the most
            // significant byte first.
            digest[i] = (byte)(hashState[i >>> 2] >>> (((3 - i) & 3) << 3));
        }

		return digest;

    }

    /////////////// END UTILITY FUNCTIONS /////////////////

    /////////////// PROPERTY UPDATE FUNCTIONS //////////////
    /**
     * Updates the digest at the specified offset and length.
     */
    @Override
    protected void update(byte[] buf, int offset, int len) {
        if(buf == null) {
            throw new NullParameterException("data");
        }

        while(len > 0 && !overflowed) {
            --len;
            buffer[bufferLength++] = buf[offset++];

            // The message length is counted in bits across two 32-bit words. Once both wrap to
            // zero, overflowed is set, and all further input is ignored.
            lengthLow += 8;
            //check for overflow and increment lengthHigh
            if(lengthLow == 0) {
                ++lengthHigh;
                if(lengthHigh == 0) {
                    overflowed = true;
                }
            }

            if(bufferLength == 64) {
                processBlock();
            }
        }
    }

    private void processBlock() {
        int[] W = new int[64];
        int temp;
        int i;
        int T1, T2;
        int A, B, C, D, E, F, G, H;

        for(i = 0; i < 16; i++) {
            // Bytes are sign-extended, so each shifted byte is masked to its own 8 bits before it
            // is merged into the word.
            W[i] = buffer[i*4] << 24 & (~(0xff<<16));
            W[i] |= buffer[i*4+1] << 16 & (0xff<<16);
            W[i] |= buffer[i*4+2] << 8 & (0xff<<8);
            W[i] |= buffer[i*4+3] & 0xff;
        }

        for(i = 16; i < 64; i++) {
            temp = W[i-15];
            T1 = rotateRight(temp, 7) ^
                    rotateRight(temp,18) ^
                    (temp >>> 3);

            temp = W[i-2];
            T2 = rotateRight(temp,17) ^
                    rotateRight(temp,19) ^
                    (temp >>> 10);

            W[i] = W[i-16] + T1 + W[i-7] + T2;
        }

        //Initialize the values with the hash state (the initial values)
        A = hashState[0];
        B = hashState[1];
        C = hashState[2];
        D = hashState[3];
        E = hashState[4];
        F = hashState[5];
        G = hashState[6];
        H = hashState[7];

        for(i = 0; i < 64; i++) {
            T1 = (rotateRight(A, 2) ^ rotateRight(A,13) ^
                    rotateRight(A,22)) + ((A & B) ^ (A & C) ^
                    (B & C));

            T2 = H
                    + (rotateRight(E, 6) ^ rotateRight(E, 11) ^ rotateRight(E, 25))
                    + ((E & F) ^ (~E & G))
                    + ROUND_CONSTANTS[i] + W[i];

            H = G;
            G = F;
            F = E;
            // Here T2 holds the E-side sum and T1 the A-side sum, so E = D + T2 and A = T1 + T2.
            E = D + T2;
            D = C;
            C = B;
            B = A;
            A = T1 + T2;

        }

        //Compute the hash.

        hashState[0] += A;
        hashState[1] += B;
        hashState[2] += C;
        hashState[3] += D;
        hashState[4] += E;
        hashState[5] += F;
        hashState[6] += G;
        hashState[7] += H;

        //Clear the buffer
        bufferLength = 0;
    }

    private void padAndFinish() {
        //pad the message so that it's exactly at 448 mod 512
        if(bufferLength > 55) {
            //We need two blocks
            buffer[bufferLength++] = -128;
            while(bufferLength < 64) {
                buffer[bufferLength++] = 0;
            }

            //Process the filled up block
            processBlock();

            //Now fill up the new one from 0 to 56
            while(bufferLength < 56) {
                buffer[bufferLength++] = 0;
            }
        } else {
            buffer[bufferLength++] = -128;
            while(bufferLength < 56) {
                buffer[bufferLength++] = 0;
            }
        }

        // The final 8 bytes hold the message bit length, big-endian, high word first.
        buffer[56] = (byte)(lengthHigh >>> 24);
        buffer[57] = (byte)(lengthHigh >>> 16);
        buffer[58] = (byte)(lengthHigh >>> 8);
        buffer[59] = (byte)lengthHigh;
        buffer[60] = (byte)(lengthLow >>> 24);
        buffer[61] = (byte)(lengthLow >>> 16);
        buffer[62] = (byte)(lengthLow >>> 8);
        buffer[63] = (byte)lengthLow;

        //Process the final Block
        processBlock();
    }
}
