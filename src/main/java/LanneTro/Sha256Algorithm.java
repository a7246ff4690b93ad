package LanneTro;

/**
 * SHA-256 (FIPS 180-4) as a Digest of the crypto provider: 32-bit words, 64-byte blocks and 64
 * rounds. SHA-224 sets its own initial state in reset and its output size in hashBits.
 */
public class Sha256Algorithm extends Digest
{
	private static final int[] ROUND_CONSTANTS =
	{
		0x428a2f98, 0x71374491, 0xb5c0fbcf, 0xe9b5dba5, 0x3956c25b, 0x59f111f1, 0x923f82a4, 0xab1c5ed5,
		0xd807aa98, 0x12835b01, 0x243185be, 0x550c7dc3, 0x72be5d74, 0x80deb1fe, 0x9bdc06a7, 0xc19bf174,
		0xe49b69c1, 0xefbe4786, 0x0fc19dc6, 0x240ca1cc, 0x2de92c6f, 0x4a7484aa, 0x5cb0a9dc, 0x76f988da,
		0x983e5152, 0xa831c66d, 0xb00327c8, 0xbf597fc7, 0xc6e00bf3, 0xd5a79147, 0x06ca6351, 0x14292967,
		0x27b70a85, 0x2e1b2138, 0x4d2c6dfc, 0x53380d13, 0x650a7354, 0x766a0abb, 0x81c2c92e, 0x92722c85,
		0xa2bfe8a1, 0xa81a664b, 0xc24b8b70, 0xc76c51a3, 0xd192e819, 0xd6990624, 0xf40e3585, 0x106aa070,
		0x19a4c116, 0x1e376c08, 0x2748774c, 0x34b0bcb5, 0x391c0cb3, 0x4ed8aa4a, 0x5b9cca4f, 0x682e6ff3,
		0x748f82ee, 0x78a5636f, 0x84c87814, 0x8cc70208, 0x90befffa, 0xa4506ceb, 0xbef9a3f7, 0xc67178f2
	};

	protected int[] state = new int[8];

	/** The size of the output in bits; the output is the first hashBits / 8 bytes of the state. */
	protected int hashBits = 256;

	private byte[] buffer = new byte[64];
	private int bufferOffset = 0;
	private long byteCount = 0;
	private int[] schedule = new int[64];

	public Sha256Algorithm()
	{
		try
		{
			reset();
		}
		catch (Exception e)
		{
			// reset declares CryptoException2, which a constructor does not pass on.
		}
	}

	/** Sets the SHA-256 initial state and clears the pending block and the byte count. */
	@Override
	public void reset() throws CryptoException2
	{
		state[0] = 0x6a09e667;
		state[1] = 0xbb67ae85;
		state[2] = 0x3c6ef372;
		state[3] = 0xa54ff53a;
		state[4] = 0x510e527f;
		state[5] = 0x9b05688c;
		state[6] = 0x1f83d9ab;
		state[7] = 0x5be0cd19;
		for (int i = 0; i < buffer.length; i++)
		{
			buffer[i] = 0;
		}
		bufferOffset = 0;
		byteCount = 0;
		hashSize = hashBits;
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		Sha256Algorithm clone = new Sha256Algorithm();
		copyStateTo(clone);
		return clone;
	}

	/** Copies the running hash into another digest of this family, so both can go on separately. */
	protected void copyStateTo(Sha256Algorithm other)
	{
		System.arraycopy(state, 0, other.state, 0, state.length);
		System.arraycopy(buffer, 0, other.buffer, 0, buffer.length);
		other.bufferOffset = bufferOffset;
		other.byteCount = byteCount;
		other.hashBits = hashBits;
		other.hashSize = hashSize;
	}

	@Override
	protected void updateDigest(byte[] input, int offset, int length) throws CryptoException2
	{
		for (int i = 0; i < length; i++)
		{
			buffer[bufferOffset++] = input[offset + i];
			if (bufferOffset == 64)
			{
				processBlock();
				bufferOffset = 0;
			}
		}
		byteCount += length;
	}

	/** Pads the message, processes the last block(s) and returns the first hashBits / 8 bytes. */
	@Override
	protected byte[] finishDigest() throws CryptoException2
	{
		long bitCount = byteCount * 8;
		buffer[bufferOffset++] = (byte) 0x80;
		if (bufferOffset > 56)
		{
			while (bufferOffset < 64)
			{
				buffer[bufferOffset++] = 0;
			}
			processBlock();
			bufferOffset = 0;
		}
		while (bufferOffset < 56)
		{
			buffer[bufferOffset++] = 0;
		}
		for (int i = 7; i >= 0; i--)
		{
			buffer[bufferOffset++] = (byte) (bitCount >>> (i * 8));
		}
		processBlock();
		bufferOffset = 0;

		byte[] out = new byte[hashBits / 8];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = (byte) (state[i >>> 2] >>> ((3 - (i & 3)) * 8));
		}
		reset();
		return out;
	}

	private void processBlock()
	{
		int[] w = schedule;
		for (int i = 0; i < 16; i++)
		{
			w[i] = ((buffer[i * 4] & 0xff) << 24) | ((buffer[i * 4 + 1] & 0xff) << 16)
					| ((buffer[i * 4 + 2] & 0xff) << 8) | (buffer[i * 4 + 3] & 0xff);
		}
		for (int i = 16; i < 64; i++)
		{
			int s0 = Integer.rotateRight(w[i - 15], 7) ^ Integer.rotateRight(w[i - 15], 18) ^ (w[i - 15] >>> 3);
			int s1 = Integer.rotateRight(w[i - 2], 17) ^ Integer.rotateRight(w[i - 2], 19) ^ (w[i - 2] >>> 10);
			w[i] = w[i - 16] + s0 + w[i - 7] + s1;
		}

		int a = state[0], b = state[1], c = state[2], d = state[3];
		int e = state[4], f = state[5], g = state[6], h = state[7];
		for (int i = 0; i < 64; i++)
		{
			int s1 = Integer.rotateRight(e, 6) ^ Integer.rotateRight(e, 11) ^ Integer.rotateRight(e, 25);
			int ch = (e & f) ^ (~e & g);
			int t1 = h + s1 + ch + ROUND_CONSTANTS[i] + w[i];
			int s0 = Integer.rotateRight(a, 2) ^ Integer.rotateRight(a, 13) ^ Integer.rotateRight(a, 22);
			int maj = (a & b) ^ (a & c) ^ (b & c);
			int t2 = s0 + maj;
			h = g;
			g = f;
			f = e;
			e = d + t1;
			d = c;
			c = b;
			b = a;
			a = t1 + t2;
		}
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
		state[5] += f;
		state[6] += g;
		state[7] += h;
	}
}
