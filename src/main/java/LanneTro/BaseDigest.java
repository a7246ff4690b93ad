/*
 * Computes a 256-bit digest by collecting input into 64-byte blocks and running each full block
 * through a 64-round compression that updates eight 32-bit state words. update feeds bytes in and
 * calls processBlock whenever the buffer fills. finish pads the tail, appends the message length,
 * compresses the last block or two and writes out the state big-endian. reset loads the fixed
 * starting state, and copyTo and clone copy the whole running state so a partial hash can be
 * forked.
 */
package LanneTro;

public class BaseDigest extends DigestBase
{

	/**
	 * One additive constant per round; processBlock indexes it by round number t, so it must hold
	 * exactly 64 entries.
	 */
	public static final int[] ROUND_CONSTANTS = {
		0x428A2F98, 0x71374491, 0xB5C0FBCF, 0xE9B5DBA5, 0x3956C25B,
		0x59F111F1, 0x923F82A4, 0xAB1C5ED5, 0xD807AA98, 0x12835B01,
		0x243185BE, 0x550C7DC3, 0x72BE5D74, 0x80DEB1FE, 0x9BDC06A7,
		0xC19BF174, 0xE49B69C1, 0xEFBE4786, 0x0FC19DC6, 0x240CA1CC,
		0x2DE92C6F, 0x4A7484AA, 0x5CB0A9DC, 0x76F988DA, 0x983E5152,
		0xA831C66D, 0xB00327C8, 0xBF597FC7, 0xC6E00BF3, 0xD5A79147,
		0x06CA6351, 0x14292967, 0x27B70A85, 0x2E1B2138, 0x4D2C6DFC,
		0x53380D13, 0x650A7354, 0x766A0ABB, 0x81C2C92E, 0x92722C85,
		0xA2BFE8A1, 0xA81A664B, 0xC24B8B70, 0xC76C51A3, 0xD192E819,
		0xD6990624, 0xF40E3585, 0x106AA070, 0x19A4C116, 0x1E376C08,
		0x2748774C, 0x34B0BCB5, 0x391C0CB3, 0x4ED8AA4A, 0x5B9CCA4F,
		0x682E6FF3, 0x748F82EE, 0x78A5636F, 0x84C87814, 0x8CC70208,
		0x90BEFFFA, 0xA4506CEB, 0xBEF9A3F7, 0xC67178F2
	};

	protected int[] state = new int[8];
	private int bufferPos = 0;
	private byte[] buffer = new byte[64];
	private int lengthHigh = 0,lengthLow = 0; // low int shifted by three = byte length
	/**
	 * Once overflow is set, when the 64-bit bit count wraps, update consumes no further input;
	 * finished keeps finish from padding twice.
	 */
	private boolean finished = false, overflow = false;

	public BaseDigest()
	{
		digestLength = 256;
		// reset declares a checked exception, so the constructor has to catch it even though reset
		// only assigns fields.
		try
		{
			reset();
		}
		catch(Exception e)
		{}
	}

	/**
	 * Copies the state words, the partial block and the counters, so the target carries on hashing
	 * exactly where this object stopped; digestLength and digestValue are not copied.
	 */
	protected void copyTo(BaseDigest target)
	{
		for(int i = 0;i < state.length;i++)
			target.state[i] = state[i];
		target.bufferPos = bufferPos;
		for(int i = 0;i < buffer.length;i++)
			target.buffer[i] = buffer[i];
		target.lengthHigh = lengthHigh;
		target.lengthLow = lengthLow;
		target.finished = finished;
		target.overflow = overflow;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// The copy is built as a plain BaseDigest and filled through copyTo, so the result is a
		// BaseDigest whatever the runtime class of this object.
		BaseDigest copy = new BaseDigest();
		copyTo(copy);
		return copy;
	}

	public void reset() throws CryptoException3
	{
		lengthLow = 0;
		lengthHigh = 0;
		bufferPos = 0;
		state[0] = 0x6a09e667;
		state[1] = 0xbb67ae85;
		state[2] = 0x3c6ef372;
		state[3] = 0xa54ff53a;
		state[4] = 0x510e527f;
		state[5] = 0x9b05688c;
		state[6] = 0x1f83d9ab;
		state[7] = 0x5be0cd19;
		finished = false;
		overflow = false;
	}

	private int rotr(int x, int n)
	{
		return (x >>> n) | (x << (32 - n));
	}

	protected byte[] finish()
	{
		// Padding runs only on the first call; later calls skip to serialization and rebuild the
		// same bytes from the unchanged state.
		if(!finished)
		{
			padAndProcess();
			// clear the buffered data
			for(int i = 0;i < buffer.length;i++)
				buffer[i] = 0;
			lengthLow = 0;
			lengthHigh = 0;
			finished = true;
		}

		digestValue = new byte[digestLength / 8];
		for(int i = 0;i < digestValue.length;i++)
			digestValue[i] = (byte)(state[i >>> 2] >>> (((3 - i) & 3) << 3));

		return digestValue;
	}

	protected void update(byte[] data, int offset, int length)
	{
		if(data == null)
			throw new NullParameterException("data");
		while(length > 0 && !overflow)
		{
			length--;
			buffer[bufferPos++] = data[offset++];
			// The length is counted in bits: each byte adds 8 to lengthLow, and a wrap to 0
			// carries into lengthHigh.
			lengthLow += 8;
			if(lengthLow == 0)
			{
				lengthHigh++;
				if(lengthHigh == 0)
					overflow = true;
			}
			if(bufferPos == 64)
				processBlock();
		}
	}

	private void processBlock()
	{
		int[] w = new int[64];

		// Packs four buffer bytes into each word, most significant first; the masks strip the sign
		// extension Java applies when a byte is shifted as an int.
		for(int i = 0;i < 16;i++)
		{
			w[i] = (buffer[i * 4] << 24) & (~0xff | (0xff << 24));
			w[i] |= (buffer[i * 4 + 1] << 16) & 0xff0000;
			w[i] |= (buffer[i * 4 + 2] << 8) & (0xff | (0xff << 8));
			w[i] |= buffer[i * 4 + 3] & 0xff;
		}

		// Expands the 16 block words to 64; each new word mixes the words 2, 7, 15 and 16
		// positions back.
		for(int i = 16;i < 64;i++)
		{
			int s0 = rotr(w[i - 15],7) ^ rotr(w[i - 15],18) ^ (w[i - 15] >>> 3);
			int s1 = rotr(w[i - 2],17) ^ rotr(w[i - 2],19) ^ (w[i - 2] >>> 10);
			w[i] = w[i - 16] + s0 + w[i - 7] + s1;
		}

		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		int e = state[4];
		int f = state[5];
		int g = state[6];
		int h = state[7];

		for(int t = 0;t < 64;t++)
		{
			int s0 = rotr(a,2) ^ rotr(a,13) ^ rotr(a,22);
			int majority = (a & b) ^ (a & c) ^ (b & c);
			int t2 = s0 + majority;
			int s1 = rotr(e,6) ^ rotr(e,11) ^ rotr(e,25);
			int choice = (e & f) ^ ((~e) & g);
			int t1 = h + s1 + choice + ROUND_CONSTANTS[t] + w[t];

			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}

		// Wrapping 32-bit additions fold this block's result into the state that the next block
		// starts from.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
		state[5] += f;
		state[6] += g;
		state[7] += h;

		bufferPos = 0;
	}

	private void padAndProcess()
	{
		// The 0x80 marker plus the 8-byte length need 9 bytes, and they no longer fit once
		// bufferPos reaches 56. In that case this block is padded and compressed, and the length
		// goes into a fresh block of zeros. For bufferPos 60: 0x80 goes at 60, zeros fill 61 to
		// 63, the block is compressed, then zeros fill 0 to 55.
		if(bufferPos > 55)
		{
			buffer[bufferPos++] = (byte)-128;
			while(bufferPos < 64)
				buffer[bufferPos++] = (byte)0;
			processBlock();
			while(bufferPos < 56)
				buffer[bufferPos++] = (byte)0;
		}
		else
		{
			buffer[bufferPos++] = (byte)-128;
			while(bufferPos < 56)
				buffer[bufferPos++] = (byte)0;
		}

		// The bit count fills the last 8 bytes, big-endian, high word first.
		buffer[56] = (byte)(lengthHigh >>> 24);
		buffer[57] = (byte)(lengthHigh >>> 16);
		buffer[58] = (byte)(lengthHigh >>> 8);
		buffer[59] = (byte)(lengthHigh);

		buffer[60] = (byte)(lengthLow >>> 24);
		buffer[61] = (byte)(lengthLow >>> 16);
		buffer[62] = (byte)(lengthLow >>> 8);
		buffer[63] = (byte)(lengthLow);

		processBlock();
	}
}
