package LanneTro;

/**
 * Poly1305 message authentication code.
 **/
public class Poly1305 {
	private int[] pad = new int[4];			// key half added at finalization
	/**
	 * Holds the clamped multiplier r from key bytes 0 to 15, and pad holds
	 * the addend from bytes 16 to 31.
	 */
	private int[] multiplier = new int[4];	// clamped multiplier key half
	/**
	 * h is the accumulator in five 32-bit limbs; h[4] holds bits 128 and up and is kept small by
	 * the fold step.
	 */
	private int[] h = new int[5];			// Calculation values
	private int leftover = 0;				// Leftover bytes
	private byte[] buffer = new byte[16];  // partial block
	private byte[] mac = new byte[0];

	public Poly1305() {
		this.reset();
	}  // end of constructor

	/**
	 * Re-initialize object.
	 */
	public void reset() {
		leftover = 0;

		for (int i = 0; i < 16; i++) {
			buffer[i] = 0;
		}  // next

		for (int i = 0; i < 4; i++) {
			multiplier[i] = pad[i] = 0;
		}  // next

		for (int i = 0; i < 5; i++) {
			h[i] = 0;
		}  // next

		mac = new byte[0];
	}  // end of reset()
 
	/**
	 * Same as reset().
	 */
	public void resetState() {
		this.reset();;
	}  // end of resetState()


	/**
	 * Initializes the key from 32 bytes.
	 * 
	 * @return 0
	 */
	public int finishBlock(byte[] key) {
		// multiplier key from first 16 bytes
		readLimbs(key, 0, 16, this.multiplier);

		// final addend from second 16 bytes
		readLimbs(key, 16, 16, this.pad);

		// Clamp key values
		clampKey();

		return 0;
	}  // end of finishBlock()


	/**
	 * Update MAC calculation with a subset of a message. 
	 * 
	 * @param bs message bytes
	 * @param off start offset
	 * @param len number of bytes
	 */
	public void update(byte[] bs, int off, int len) {

		// Input may arrive in pieces of any size; partial blocks are buffered until 16 bytes or
		// finalization.
		absorb(bs, off, len, this);
	}  // end of update()
	
	
	/**
	 * The tag is taken after all updates; use reset before reusing the object for another key.
	 */
	public void finalizeMac() {
		mac = computeMac(this);
	}

	public byte[] getMac() {
		return mac;
	}
	
	/**
	 * Process any remaining bytes and compute the tag.
	 * 
	 * @param state1305
	 */
	private byte[] computeMac(Poly1305 state1305) {

		int[] work = new int[5];

		if (state1305.leftover > 0)
		{
			// A short final block gets a 1 byte after its data and zero padding, and is processed
			// with no high bit, as it already has its marker.
			state1305.buffer[state1305.leftover++] = 1;

			for (int i = state1305.leftover; i < 16; i++)
			{
				state1305.buffer[i] = 0;
			}  // next

			blockUpdate(state1305.buffer, 16, 0, 0, state1305);
		}

		// compute h + 5 and select it if h >= 2^130 - 5
		long f;
		// Adding 5 with carries; when h >= 2^130 - 5, bit 130 appears in work[4], so work[4] >> 2
		// is 1.
		work[0] = (int)(f = (0xffffffffL & (long)state1305.h[0]) + 5L);
		work[1] = (int)(f = (0xffffffffL & (long)state1305.h[1]) + (f >> 32));
		work[2] = (int)(f = (0xffffffffL & (long)state1305.h[2]) + (f >> 32));
		work[3] = (int)(f = (0xffffffffL & (long)state1305.h[3]) + (f >> 32));
		work[4] = state1305.h[4] + (int)(f >> 32) ;

		// mask is all ones when h + 5 reaches 2^130, choosing the reduced value, else all zeros,
		// keeping h; no branch depends on the value.
		int mask = -(work[4] >> 2);

		work[0] &= mask;
		work[1] &= mask;
		work[2] &= mask;
		work[3] &= mask;
		mask = ~mask;
		state1305.h[0] = (state1305.h[0] & mask) | work[0];
		state1305.h[1] = (state1305.h[1] & mask) | work[1];
		state1305.h[2] = (state1305.h[2] & mask) | work[2];
		state1305.h[3] = (state1305.h[3] & mask) | work[3];

		// h += second key half (mod 2^128)
		state1305.h[0] = (int)(f = (0xffffffffL & (long)state1305.h[0])
				+ (0xffffffffL & (long)state1305.pad[0]));
		// Carries run through the four limbs; the carry out of h[3] is dropped, giving the sum mod
		// 2^128.
		state1305.h[1] = (int)(f = (0xffffffffL & (long)state1305.h[1]) + (f >> 32)
				+ (0xffffffffL & (long)state1305.pad[1]));
		state1305.h[2] = (int)(f = (0xffffffffL & (long)state1305.h[2]) + (f >> 32)
				+ (0xffffffffL & (long)state1305.pad[2]));
		state1305.h[3] = (int)(f = (0xffffffffL & (long)state1305.h[3]) + (f >> 32)
				+ (0xffffffffL & (long)state1305.pad[3]));

		// Convert h to bytes
		state1305.mac = toBytes(state1305.h);

		return state1305.mac;
	} // end of computeMac()


	/**
	 * Process a subset of a message. 
	 * 
	 * @param a_bytes
	 * @param a_start
	 * @param a_len
	 * @param state1305
	 */
	private void absorb(byte[] a_bytes, int a_start, int a_len, Poly1305 state1305) {

		if (a_bytes == null)
			throw new NullParameterException("data");

		int remainBytes;
		int blockMultiple;
		
		// An empty update leaves the state unchanged.
		if (a_len == 0)
			return;

		// fill up a partial block first
		if (state1305.leftover > 0)
		{
			// For example, with 5 bytes left over, 11 more complete the block.
			int neededBytes = (16 - state1305.leftover);
			if (a_len < neededBytes)
			{
				// Not enough bytes to fill block
				System.arraycopy(a_bytes, a_start, state1305.buffer, state1305.leftover, a_len);
				state1305.leftover += a_len;
				return;
			}
			
			System.arraycopy(a_bytes, a_start, state1305.buffer, state1305.leftover, neededBytes);
			blockUpdate(state1305.buffer, 16, 0, 1, state1305);
			a_start += neededBytes;
			a_len -= neededBytes;
		}

		// process full blocks
		remainBytes = a_len % 16;
		// For example, 40 bytes give two full blocks of 32 and 8 bytes left over.
		blockMultiple = a_len - remainBytes;

		if (blockMultiple >= 16)
		{
			blockUpdate(a_bytes, blockMultiple, a_start, 1, state1305);
			a_start += blockMultiple;
		}
		if (remainBytes > 0)
		{
			// Set leftover bytes
			System.arraycopy(a_bytes, a_start, state1305.buffer, 0, remainBytes);
		}
		state1305.leftover = remainBytes;
	} // end of absorb()


	/**
	 * Convert integer array to byte array using Little Endian.
	 * 
	 * @param x
	 * @return byte[] {16}
	 */
	private byte[] toBytes(int[] x) {

		int x_ptr = 0;
		byte[] tmp = new byte[16];

		for (int idx = 0; idx < 16; x_ptr++)
		{
			tmp[idx++] = (byte)(0xff & x[x_ptr]);
			tmp[idx++] = (byte)(0xff & (x[x_ptr] >> 8));
			tmp[idx++] = (byte)(0xff & (x[x_ptr] >> 16));
			tmp[idx++] = (byte)(0xff & (x[x_ptr] >> 24));
		}  // next

		return tmp;
	}  // end of toBytes()


	/**
	 * Convert byte array to integer array using Little Endian.
	 * 
	 * @param io_bytes - source array
	 * @param a_start - source index
	 * @param a_len
	 * @param o_data - store values in this array
	 */
	private void readLimbs(byte[] io_bytes, int a_start, int a_len, int[] o_data) {
		int bytePtr = a_start;

		// a_len should be a multiple of 4; each int takes four bytes, least significant first.
		for (int dataPtr = 0;
				bytePtr < a_len + a_start;
				dataPtr++)
		{
			o_data[dataPtr] =
				(0x000000ff & io_bytes[bytePtr++]) 
				| (0x0000ff00 & (io_bytes[bytePtr++] << 8))
				| (0x00ff0000 & (io_bytes[bytePtr++] << 16))
				| (0xff000000 & (io_bytes[bytePtr++] << 24));
		} // next
	} // end of readLimbs()


	/**
	 * Clamp r value (bit-mask).
	 */
	private void clampKey() {
		// Clamping clears the top 4 bits of each limb and the low 2 bits of limbs 1 to 3, which
		// keeps the products within 64-bit sums.
		multiplier[0] &= 0x0FFFFFFF;  // 0000 1111  ==  15
		multiplier[1] &= 0x0FFFFFFC;  // 0000 1100  ==  12
		multiplier[2] &= 0x0FFFFFFC;  // 0000 1100  ==  12
		multiplier[3] &= 0x0FFFFFFC;  // 0000 1100  ==  12
	} // end of clampKey()


	/**
	 * Process full 16-byte blocks.
	 * 
	 * @param a_msg message bytes
	 * @param a_len number of bytes to process
	 * @param posPtr start offset
	 * @param forceFlag high bit added to each block (1 for full blocks)
	 * @param state state to update
	 */
	private void blockUpdate(byte[] a_msg, int a_len, int posPtr, int forceFlag, Poly1305 state) {

		// s = r + r/4 = 5r/4; since limbs 1 to 3 have their low 2 bits clear, this is exact and
		// folds the 2^130 wrap, which is 5, into the multiply.
		int s1 = state.multiplier[1] + (state.multiplier[1] >> 2);
		int s2 = state.multiplier[2] + (state.multiplier[2] >> 2);
		int s3 = state.multiplier[3] + (state.multiplier[3] >> 2);
		long w0, w1, w2, w3;
		long c0, c1, c2, c3, c4, c;

		while (a_len >= 16)
		{
			// h += m[i]
			h: {
				w0 = 0x00000000000000ffL & a_msg[posPtr++]
				   | 0x000000000000ff00L & (a_msg[posPtr++] << 8)
				   | 0x0000000000ff0000L & (a_msg[posPtr++] << 16)
				   | 0x00000000ff000000L & (a_msg[posPtr++] << 24);
				c0 = (state.h[0] & 0xffffffffL) + w0;
				state.h[0] = (int)c0;

				w1 = 0x00000000000000ffL & a_msg[posPtr++]
				   | 0x000000000000ff00L & (a_msg[posPtr++] << 8)
				   | 0x0000000000ff0000L & (a_msg[posPtr++] << 16)
				   | 0x00000000ff000000L & (a_msg[posPtr++] << 24);
				c1 = (state.h[1] & 0xffffffffL) + (c0 >> 32) + w1;
				state.h[1] = (int)c1;

				w2 = 0x00000000000000ffL & a_msg[posPtr++]
				   | 0x000000000000ff00L & (a_msg[posPtr++] << 8)
				   | 0x0000000000ff0000L & (a_msg[posPtr++] << 16)
				   | 0x00000000ff000000L & (a_msg[posPtr++] << 24);
				c2 = (state.h[2] & 0xffffffffL) + (c1 >> 32) + w2;
				state.h[2] = (int)c2;

				w3 = 0x00000000000000ffL & a_msg[posPtr++]
				   | 0x000000000000ff00L & (a_msg[posPtr++] << 8)
				   | 0x0000000000ff0000L & (a_msg[posPtr++] << 16)
				   | 0x00000000ff000000L & (a_msg[posPtr++] << 24);
				c3 = (state.h[3] & 0xffffffffL) + (c2 >> 32) + w3;
				state.h[3] = (int)c3;

				// forceFlag adds the 2^128 bit; full blocks pass 1, the padded final block passes
				// 0.
				state.h[4] += (c3 >> 32) + forceFlag;
			}  // end of h

			// h *= r (% (2^130 - 5))
			hr: {

	    c0 = ((state.h[0] & 0xffffffffL) * state.multiplier[0]) + ((state.h[1] & 0xffffffffL) * s3) +
	   	((state.h[2] & 0xffffffffL) * s2) + ((state.h[3] & 0xffffffffL) * s1);

	    c1 = ((state.h[0] & 0xffffffffL) * state.multiplier[1]) + ((state.h[1] & 0xffffffffL) * state.multiplier[0]) +
       ((state.h[2] & 0xffffffffL) * s3) + ((state.h[3] & 0xffffffffL) * s2) + ((long)state.h[4] * s1);

    c2 = ((state.h[0] & 0xffffffffL) * state.multiplier[2]) + ((state.h[1] & 0xffffffffL) * state.multiplier[1]) +
       ((state.h[2] & 0xffffffffL) * state.multiplier[0]) + ((state.h[3] & 0xffffffffL) * s3) + ((long)state.h[4] * s2);

    c3 = ((state.h[0] & 0xffffffffL) * state.multiplier[3]) + ((state.h[1] & 0xffffffffL) * state.multiplier[2]) +
       ((state.h[2] & 0xffffffffL) * state.multiplier[1]) + ((state.h[3] & 0xffffffffL) * state.multiplier[0]) + ((long)state.h[4] * s3);

	    // h[4] is small after the fold, so this int product does not overflow.
	    c4 = state.h[4] * state.multiplier[0];

	    // propagate carries
	    state.h[0] = (int)c0;
	    c = (c0 >> 32) + c1;
	    state.h[1] = (int)c;
	    c = (c >> 32) + c2;
	    state.h[2] = (int)c;
	    c = (c >> 32) + c3;
	    state.h[3] = (int)c;
	    state.h[4] = (int)((c >> 32) + c4);
			}  // end of hr
			
			// fold bits above 2^130 back into h (times 5), constant-time carries
			c:{		
				// Bits above 2^130 are worth 5 each: (h4 >> 2) + (h4 & ~3) is 1 + 4 times the
				// excess.
				int carry = (state.h[4] >> 2) + (state.h[4] & ~3);
				state.h[4] &= 3;
				state.h[0] += carry;
				// This gets the carry out of the 32-bit add without branching, keeping timing
				// independent of the data.
				carry = ((state.h[0] ^ (state.h[0] ^ carry | (state.h[0] - carry) ^ carry)) >>> 31);
				state.h[1] += carry; carry = ((state.h[1] ^ (state.h[1] ^ carry | (state.h[1] - carry) ^ carry)) >>> 31);
				state.h[2] += carry; carry = ((state.h[2] ^ (state.h[2] ^ carry | (state.h[2] - carry) ^ carry)) >>> 31);
				state.h[3] += carry; carry = ((state.h[3] ^ (state.h[3] ^ carry | (state.h[3] - carry) ^ carry)) >>> 31);
				state.h[4] += carry;
			}  // end of step

			// move to next block, subtract bytes
			a_len -= 16;
		}  // end of block loop
	} // end of blockUpdate()
}
