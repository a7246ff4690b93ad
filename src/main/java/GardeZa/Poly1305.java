/*
 * Computes a 16-byte Poly1305 tag. setKey loads a 32-byte key as r (clamped) and s. Each update
 * absorbs message bytes in 16-byte blocks, buffering a partial tail of up to 15 bytes. finish pads
 * that tail, reduces the accumulator modulo 2^130-5, adds s, and serializes it little-endian.
 * reset and prepare zero all state, including the key, so the call order is reset, then setKey,
 * then update, then finish, then getTag.
 */
package GardeZa;

public class Poly1305  {

	private int[] pad = new int[4]; // s (last 16 bytes of key)
	private int[] key;           // r (first 16 bytes of key)
	/**
	 * Holds h as five little-endian 32-bit limbs. Limb 4 holds bits 128 and above and is kept to a
	 * few bits by the partial reduction in processBlocks.
	 */
	private int[] accumulator;

	/**
	 * Bytes waiting in buffer for a full block; between update calls this stays between 0 and 15.
	 */
	private int bufferedCount = 0;
	private byte [] buffer;	// buffer to temporarily hold data

	private byte[] tag;
	
	public Poly1305() {
		key = new int[4]; 
		accumulator = new int[5];
		buffer = new byte[16];
		tag = new byte[0];			
		// The key also starts zeroed, so a tag computed before setKey uses r = 0 and s = 0.
		reset();
	}

	public void reset() {
		this.bufferedCount = 0;
		for (int i = 0; i < 16; i++) {
			this.buffer[i] = 0;
		}

		// clear key & accumulator
		for (int i = 0; i < 4; i++) {
			// The key and pad are cleared too, so setKey must be called again after reset or
			// prepare.
			key[i] = pad[i] = 0;
		}
		for (int i = 0; i < 5; i++) {
			accumulator[i] = 0;
		}
		tag = new byte[0];
	}
	
	public void clearState() {
		reset();
	}

	public void prepare() { clearState(); }

	/**
	 * Sets the key to use for this Poly1305 Hash
	 */
	public int setKey(byte[] data) {
		// data needs at least 32 bytes. Bytes 0–15 become r and bytes 16–31 become s, each read as
		// four little-endian words.
		loadWords(data, 0, 16, this.key); // load 16 bytes for key
		loadWords(data, 16, 16, this.pad);
		// Only r is clamped; s is added unchanged in computeTag.
		clampKey();
		return 0;
	}

	public void init(byte[] data) { setKey(data); }

    /**
     * Provide message bytes to the hashing function
     */
    public void update(byte [] data, int ix, int len) {
        absorb(data, ix, len, this);
    }    

	/**
     * Finish off the computation and store the final 16-byte tag.
	 */
	public void finish() {
		// finish pads the buffer and overwrites the accumulator with the tag value, so a new
		// message needs reset and setKey first.
		tag = computeTag(this);
	}
	
	/**
	 * Retrieve the computed tag
	 */
    public byte [] getTag() {
        // This is the array stored by finish; it is empty before finish and after reset.
        return tag;
    }

    public byte [] getMac() { return getTag(); }
    
    /*********************************************************************************************************/

    private void absorb(byte[] data, int ix, int len, Poly1305 state) {
        // sanity check
        if (data == null) {
            throw new NullArgumentException("data");
        }

        // Zero-length input returns here, before the buffer or counters are touched.
        if (len == 0) {
            return;
        }

        // process the data
        // if there's any unprocessed data from last round fill the leftover buffer
        if (state.bufferedCount > 0) {
            // Example: with 10 bytes buffered, 6 are required. An update of 4 bytes is only
            // stored, leaving 14. An update of 20 bytes fills and processes the block, and 14
            // bytes carry on below.
            int required = 16 - state.bufferedCount;

            // all the data's ate up
            if (len < required) {
                System.arraycopy(data, ix, state.buffer, state.bufferedCount, len);
                state.bufferedCount += len;

                // that's all for now...
                return;
            } else {
                System.arraycopy(data, ix, state.buffer, state.bufferedCount, required);
                // Full blocks use hibit 1, which adds 2^128 to the block value.
                processBlocks(state.buffer, 16, 0, 1, state);

                // adjust counters
                ix += required;
                len -= required;
            }
        }

        // leftovers are stored away for now
        int leftovers = len % 16;

        // Example: len 37 gives leftovers 5 and remainder 32, so two blocks are processed here and
        // 5 bytes go into buffer.
        int remainder = len - leftovers;

        // process data
        if (remainder >= 16) {
            processBlocks(data, remainder, ix, 1, state);

            ix += remainder;
        }

        // keep incomplete data..
        if (leftovers > 0) {
            // The leftovers always start at buffer[0], because any earlier buffered block was
            // consumed above.
            System.arraycopy(data, ix, state.buffer, 0, leftovers);
        }

        // keep count
        state.bufferedCount = leftovers;
    }

    private byte [] computeTag(Poly1305 state) {
        int[] f = new int[5];
        int    g;
        long   c0, c1, c2, c3;

        // process remaining bytes
        if (state.bufferedCount > 0) {
            // The 0x01 after the last byte replaces the 2^128 bit, which is why this block goes in
            // with hibit 0. Example: a 5-byte tail gives buffer[5] = 1, with buffer[6..15] zero.
            state.buffer[state.bufferedCount++] = 0x01;
            for (int i = state.bufferedCount; i < 16; i++) {
                state.buffer[i] = 0x00;
            }

            // process bytes
            processBlocks(state.buffer, 16, 0, 0, state);
        }

        // calculate f = a + (-p) where p = 2^130 - 5
        f[0] = (int)(c0 = (state.accumulator[0] & 0xFFFFFFFFL) + 5L);
        // f = h + 5, carried limb by limb. If h >= p = 2^130-5, then f reaches 2^130 and bit 2 of
        // f[4] is set. In that case f mod 2^130 equals h - p.
        f[1] = (int)(c1 = (state.accumulator[1] & 0xFFFFFFFFL) + (c0 >> 32));
        f[2] = (int)(c2 = (state.accumulator[2] & 0xFFFFFFFFL) + (c1 >> 32));
        f[3] = (int)(c3 = (state.accumulator[3] & 0xFFFFFFFFL) + (c2 >> 32));
        f[4] = state.accumulator[4] + (int)(c3 >> 32);

        // copy-over valid (masked) value
        g = 0 - (f[4] >> 2);

        f[0] &= g;
        f[1] &= g;
        f[2] &= g;
        f[3] &= g;
        g = ~g;

        // Limb 4 is not merged; from here on only the low 128 bits count.
        state.accumulator[0] = (state.accumulator[0] & g) | f[0];
        state.accumulator[1] = (state.accumulator[1] & g) | f[1];
        state.accumulator[2] = (state.accumulator[2] & g) | f[2];
        state.accumulator[3] = (state.accumulator[3] & g) | f[3];

        // add s
        state.accumulator[0] = (int)(c0 = (state.accumulator[0] & 0xFFFFFFFFL) + (state.pad[0] & 0xFFFFFFFFL));
        // s is added modulo 2^128. The carry out of limb 3 and limb 4 are dropped, as the tag
        // keeps only 128 bits.
        state.accumulator[1] = (int)(c1 = (state.accumulator[1] & 0xFFFFFFFFL) + (c0 >> 32) + (state.pad[1] & 0xFFFFFFFFL));
        state.accumulator[2] = (int)(c2 = (state.accumulator[2] & 0xFFFFFFFFL) + (c1 >> 32) + (state.pad[2] & 0xFFFFFFFFL));
        state.accumulator[3] = (int)((state.accumulator[3] & 0xFFFFFFFFL) + (c2 >> 32) + (state.pad[3] & 0xFFFFFFFFL));

        // create serialised result
        state.tag =  toBytes(state.accumulator);

        // The same array is stored in tag and returned, so getTag hands back this object.
        return state.tag;
    }

    private byte [] toBytes(int [] accumulator) {
        // Each limb is written least significant byte first; for example limb 0x04030201 becomes
        // bytes 01 02 03 04.
        byte [] s = new byte[16];
        // create serialised result
        int idx = 0;
        for(int i = 0; i < 4; i++) {
            s[idx++] = (byte)(accumulator[i] & 0xFF);
            s[idx++] = (byte)((accumulator[i] >> 8) & 0xFF);
            s[idx++] = (byte)((accumulator[i] >> 16) & 0xFF);
            s[idx++] = (byte)((accumulator[i] >> 24) & 0xFF);
        }
        return s;
    }

    private void loadWords(byte[] data, int idx, int len, int [] w) {
        // len must be a multiple of 4, and w needs len/4 entries; the index j advances four times
        // per word.
        int end = len + idx;
        int i = 0;
        for(int j = idx; j < end; i++) {
            w[i] = (data[j++] & 0xFF) |
                    ((data[j++] << 8) & 0xFF00) |
                    ((data[j++] << 16) & 0xFF0000) |
                    ((data[j++] << 24) & 0xFF000000);
        }
    }


	private void clampKey() {
		// The top four bits of each word and the low two bits of words 1–3 are cleared. Those low
		// zeros make r1, r2 and r3 divisible by 4, which the s multipliers in processBlocks rely
		// on.
		key[0] &= 0x0FFFFFFF;
		key[1] &= 0x0FFFFFFC;
		key[2] &= 0x0FFFFFFC;
		key[3] &= 0x0FFFFFFC;
	}

    /**
     * Consumes len bytes from ix in 16-byte steps; len is expected to be a multiple of 16. Each
     * block is added to h, with hibit at bit 128, then h becomes h times r, partly reduced modulo
     * 2^130-5.
     */
    private void processBlocks(byte []data, int len, int ix, int hibit, Poly1305 state) {
		long t0, t1, t2, t3;
		int s1, s2, s3;
		int w0, w1, w2, w3;
		int carry;

		// precompute multipliers
		s1 = state.key[1] + (state.key[1] >> 2);
		s2 = state.key[2] + (state.key[2] >> 2);
		s3 = state.key[3] + (state.key[3] >> 2);

		// process 16 byte blocks
		while (len >= 16)
		{
			// H += message block
			w0 = (data[ix++] & 0xFF) |
				 ((data[ix++] << 8) & 0xFF00) |
				 ((data[ix++] << 16) & 0xFF0000) |
				 ((data[ix++] << 24) & 0xFF000000);
			
			// Each addition is done in 64 bits, and the carry (t >> 32) goes into the next limb.
			state.accumulator[0] = (int)(t0 = (state.accumulator[0] & 0xFFFFFFFFL) + (w0 & 0xFFFFFFFFL));

			w1 = (data[ix++] & 0xFF) |
				((data[ix++] << 8) & 0xFF00) |
				((data[ix++] << 16) & 0xFF0000) |
				((data[ix++] << 24) & 0xFF000000);

			state.accumulator[1] = (int)(t1 = (state.accumulator[1] & 0xFFFFFFFFL) + (t0 >> 32) + (w1 & 0xFFFFFFFFL));

			w2 = (data[ix++] & 0xFF) |
					((data[ix++] << 8) & 0xFF00) |
					((data[ix++] << 16) & 0xFF0000) |
					((data[ix++] << 24) & 0xFF000000);
			
			state.accumulator[2] = (int)(t2 = (state.accumulator[2] & 0xFFFFFFFFL) + (t1 >> 32) + (w2 & 0xFFFFFFFFL));

			// hibit is 1 for full blocks and 0 for the padded final block
			w3 = (data[ix++] & 0xFF) |
					((data[ix++] << 8) & 0xFF00) |
					((data[ix++] << 16) & 0xFF0000) |
					((data[ix++] << 24) & 0xFF000000);

			state.accumulator[3] = (int)(t3 = (state.accumulator[3] & 0xFFFFFFFFL) + (t2 >> 32) + (w3 & 0xFFFFFFFFL));
			// A full block adds 1 at bit 128 here, while the padded final block adds 0.
			state.accumulator[4] += (int)(t3 >> 32) + hibit;

			// H = H * Key
			t0 = (state.accumulator[0] & 0xFFFFFFFFL) * state.key[0] +
					(state.accumulator[1] & 0xFFFFFFFFL) * s3 +
					(state.accumulator[2] & 0xFFFFFFFFL) * s2 +
					(state.accumulator[3] & 0xFFFFFFFFL) * s1;
			t1 = (state.accumulator[0] & 0xFFFFFFFFL) * state.key[1] +
					(state.accumulator[1] & 0xFFFFFFFFL) * state.key[0] +
					(state.accumulator[2] & 0xFFFFFFFFL) * s3 +
					(state.accumulator[3] & 0xFFFFFFFFL) * s2 +
					(long) state.accumulator[4] * s1;
			t2 = (state.accumulator[0] & 0xFFFFFFFFL) * state.key[2] +
					(state.accumulator[1] & 0xFFFFFFFFL) * state.key[1] +
					(state.accumulator[2] & 0xFFFFFFFFL) * state.key[0] +
					(state.accumulator[3] & 0xFFFFFFFFL) * s3 +
					(long) state.accumulator[4] * s2;
			t3 = (state.accumulator[0] & 0xFFFFFFFFL) * state.key[3] +
					(state.accumulator[1] & 0xFFFFFFFFL) * state.key[2] +
					(state.accumulator[2] & 0xFFFFFFFFL) * state.key[1] +
					(state.accumulator[3] & 0xFFFFFFFFL) * state.key[0] +
					(long) state.accumulator[4] * s3;

			// Limb 4 times r0 has weight 2^128 and needs no folding, as its high part is reduced
			// just below.
			state.accumulator[4] *= state.key[0];
			state.accumulator[0] = (int)t0;
			state.accumulator[1] = (int)(t1 += t0 >> 32);
			state.accumulator[2] = (int)(t2 += t1 >> 32);
			state.accumulator[3] = (int)(t3 += t2 >> 32);
			state.accumulator[4] += (int)(t3 >> 32);

			// partial reduction modulo 2^130 - 5
			carry = (state.accumulator[4] >> 2) + (state.accumulator[4] & ~3);
			state.accumulator[4] &= 0x3;
			state.accumulator[0] += carry;

			// branch-free carry propagation
			carry = (state.accumulator[0] ^ ((state.accumulator[0] ^ carry) | ((state.accumulator[0] - carry) ^ carry))) >>> 31;
			state.accumulator[1] += carry;
			carry = (state.accumulator[1] ^ ((state.accumulator[1] ^ carry) | ((state.accumulator[1] - carry) ^ carry))) >>> 31;
			state.accumulator[2] += carry;
			carry = (state.accumulator[2] ^ ((state.accumulator[2] ^ carry) | ((state.accumulator[2] - carry) ^ carry))) >>> 31;
			state.accumulator[3] += carry;
			carry = (state.accumulator[3] ^ ((state.accumulator[3] ^ carry) | ((state.accumulator[3] - carry) ^ carry))) >>> 31;
			state.accumulator[4] += carry;
			
			// Each block moves ix forward by 16 through the reads above, so only len has to be
			// updated here.
			len -= 16;
		}
	}
}
