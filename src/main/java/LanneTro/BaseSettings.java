package LanneTro;

/**
 * Keccak sponge over a 5x5 array of 64-bit lanes, indexed state[x][y], under the SHA-3 digests
 * and SHAKE. rate is the block size in bytes and outputBits the digest length; subclasses set
 * both, then call init. Version 1 pads with the Keccak domain byte 0x01, version 2 with the
 * SHA-3 byte 0x06.
 */
public class BaseSettings extends HashAlgorithm
{
	protected static final int VERSION_ONE = 1;
	protected static final int VERSION_TWO = 2;

	private static final long[] ROUND_CONSTANTS = {
		0x0000000000000001L, 0x0000000000008082L, 0x800000000000808AL, 0x8000000080008000L,
		0x000000000000808BL, 0x0000000080000001L, 0x8000000080008081L, 0x8000000000008009L,
		0x000000000000008AL, 0x0000000000000088L, 0x0000000080008009L, 0x000000008000000AL,
		0x000000008000808BL, 0x800000000000008BL, 0x8000000000008089L, 0x8000000000008003L,
		0x8000000000008002L, 0x8000000000000080L, 0x000000000000800AL, 0x800000008000000AL,
		0x8000000080008081L, 0x8000000000008080L, 0x0000000080000001L, 0x8000000080008008L };

	/** Rotation of lane [x][y] in the rho step. */
	private static final int[][] ROTATION_OFFSETS = {
		{ 0, 36, 3, 41, 18 }, { 1, 44, 10, 45, 2 }, { 62, 6, 43, 15, 61 }, { 28, 55, 25, 21, 56 }, { 27, 20, 39, 8, 14 } };

	protected long[][] state = new long[5][5];
	protected byte[] buffer;
	protected int bufferLength = 0;
	protected int rate = 136;
	protected int outputBits = 256;
	protected byte[] hash = new byte[0];
	protected int version = VERSION_ONE;

	public BaseSettings()
	{
		this.buffer = new byte[this.rate];
	}

	/** Starts an empty sponge for the rate and output length set. */
	public void init() throws ProcessingException
	{
		reset();
	}

	public void initialize() throws ProcessingException { init(); }

	public void configure() throws ProcessingException { init(); }

	public void setVersion(int version)
	{
		if (version != VERSION_ONE && version != VERSION_TWO)
			throw new ServiceException("Invalid version.");
		this.version = version;
	}

	protected void copyTo(BaseSettings other)
	{
		for (int x = 0; x < 5; x++)
			System.arraycopy(this.state[x], 0, other.state[x], 0, 5);
		other.buffer = this.buffer.clone();
		other.bufferLength = this.bufferLength;
		other.rate = this.rate;
		other.outputBits = this.outputBits;
		other.version = this.version;
	}

	@Override
	public void reset() throws ProcessingException
	{
		this.state = new long[5][5];
		this.buffer = new byte[this.rate];
		this.bufferLength = 0;
	}

	/** Feeds the input and passes it through to output unchanged, as processInto does. */
	public int process(byte[] input, int offset, int length, byte[] output, int outOffset) throws ProcessingException
	{
		return processInto(input, offset, length, output, outOffset);
	}

	/** Absorbs each full block as it fills; the rest waits in buffer. */
	@Override
	protected void update(byte[] message, int offset, int length) throws ProcessingException
	{
		while (length > 0)
		{
			int count = Math.min(length, this.rate - this.bufferLength);
			System.arraycopy(message, offset, this.buffer, this.bufferLength, count);
			this.bufferLength += count;
			offset += count;
			length -= count;
			if (this.bufferLength == this.rate)
			{
				absorb(this.buffer, this.rate);
				this.bufferLength = 0;
			}
		}
	}

	/** Pads and absorbs the buffered tail, then squeezes outputBits from the rate lanes. */
	@Override
	protected byte[] computeDigest() throws ProcessingException
	{
		absorb(pad(this.buffer, this.bufferLength), this.rate);
		this.hash = new byte[this.outputBits / 8];
		int out = 0;
		for (int y = 0; y < 5; y++)
		{
			for (int x = 0; x < 5; x++)
			{
				if (x + 5 * y < this.rate / 8)
				{
					long lane = this.state[x][y];
					for (int i = 0; i < 8 && out < this.hash.length; i++, out++)
					{
						this.hash[out] = (byte) lane;
						lane >>= 8;
					}
				}
			}
		}
		return this.hash;
	}

	/** Pads to one full block; a single free byte takes the domain byte and the final bit together. */
	private byte[] pad(byte[] message, int length)
	{
		byte[] padded = new byte[length + this.rate - length % this.rate];
		System.arraycopy(message, 0, padded, 0, length);
		byte domain = this.version == VERSION_TWO ? (byte) 0x06 : (byte) 0x01;
		padded[length] = domain;
		padded[padded.length - 1] |= (byte) 0x80;
		return padded;
	}

	/** XORs each block of rate bytes into the state lanes, little-endian, and permutes. */
	protected void absorb(byte[] data, int length)
	{
		int lanes = this.rate / 8;
		for (int block = 0; block + this.rate <= length; block += this.rate)
		{
			for (int y = 0; y < 5; y++)
			{
				for (int x = 0; x < 5; x++)
				{
					if (x + 5 * y < lanes)
						this.state[x][y] ^= readLane(data, block + 8 * (x + 5 * y));
				}
			}
			keccakF(this.state);
		}
	}

	/** Reads 8 bytes at offset as a little-endian lane. */
	private static long readLane(byte[] data, int offset)
	{
		long lane = 0;
		for (int i = 7; i >= 0; i--)
			lane = (lane << 8) | (data[offset + i] & 0xFF);
		return lane;
	}

	private static void keccakF(long[][] a)
	{
		long[] c = new long[5];
		long[][] b = new long[5][5];
		for (int round = 0; round < 24; round++)
		{
			// theta
			for (int x = 0; x < 5; x++)
				c[x] = a[x][0] ^ a[x][1] ^ a[x][2] ^ a[x][3] ^ a[x][4];
			for (int x = 0; x < 5; x++)
			{
				long d = c[(x + 4) % 5] ^ Long.rotateLeft(c[(x + 1) % 5], 1);
				for (int y = 0; y < 5; y++)
					a[x][y] ^= d;
			}
			// rho and pi
			for (int x = 0; x < 5; x++)
				for (int y = 0; y < 5; y++)
					b[y][(2 * x + 3 * y) % 5] = Long.rotateLeft(a[x][y], ROTATION_OFFSETS[x][y]);
			// chi
			for (int x = 0; x < 5; x++)
				for (int y = 0; y < 5; y++)
					a[x][y] = b[x][y] ^ (~b[(x + 1) % 5][y] & b[(x + 2) % 5][y]);
			// iota
			a[0][0] ^= ROUND_CONSTANTS[round];
		}
	}
}
