package LanneTro;

public class ByteBlockEncoder extends RandomGenerator2
{
	private byte[] block = new byte[4];
	private int blockPos = 0;


	/**
	 * Create instance using default seeding.
	 */
	public ByteBlockEncoder()
	{
		super();
	}


	/**
	 * Create instance using specified seeding.
	 */
	public ByteBlockEncoder( int[] seed )
	{
		super( seed );
	}


	/**
	 * Process buffer into pad bytes.
	 *
	 * @param   b               buffer to process bytes into
	 */
	public void processBytes( final byte[] b )
	{
		if ((b == null) || (b.length == 0)) return;
		int offset = 0;
		int aCount = 0;
		final byte[] arr = block;
		int i;
		// Bytes left over in the block from the previous call are used first, so successive calls
		// read one continuous pad stream.
		if (blockPos > 0) {
			i = ((b.length - aCount) < (4 - blockPos)) ? b.length - aCount : 4 - blockPos;
			System.arraycopy( block, blockPos, b, 0, i );
			blockPos += i;
			aCount += i;
		}
		i = (b.length - aCount);
		int rI;

		// Each pass draws one value and copies up to four of its big-endian bytes. For example, a
		// 6-byte buffer from position 0 draws two values, uses 4 + 2 bytes and leaves blockPos at
		// 6 % 4 = 2 for the next call.
		while (i > 0) {
			writeInt( nextValue(), arr, 0 );
			rI = ((i > 4) ? 4 : i);
			System.arraycopy( arr, 0, b, aCount, rI );
			aCount += rI;
			blockPos += rI;
			i = (b.length - aCount);
		}

		block = arr;
		blockPos %= 4; // position of the first unused byte left in the block
	}


	/**
	 * Create internal state using given seeding.
	 *
	 * @param   seedBytes           seed material to load into internal state
	 */
	public void loadBytes( final byte[] seedBytes )
	{
		// A null or empty seed leaves the state unchanged.
		if ((seedBytes == null) || (seedBytes.length == 0)) {
			return;
		}
		// The seed is zero-padded to whole ints. For example, 5 bytes become 8, giving two ints;
		// the second is the fifth byte shifted left by 24.
		final byte[] os = new byte[ ((seedBytes.length + 3) / 4) * 4 ];
		System.arraycopy( seedBytes, 0, os, 0, seedBytes.length );
		final int[] seedInts = new int[ (seedBytes.length + 3) / 4 ];
		for (int i = 0; i < seedInts.length; i++) {
			seedInts[i] |= readInt( os, i * 4 );
		}
		mixSeed( seedInts );
	}


	/**
	 * Writes an <code>int</code> into the array at the offset, big-endian.
	 *
	 * Note that this will overwrite the next three array entries as well as
	 * the one at the specified offset.
	 */
	private static void writeInt( int i, byte[] data, int offset )
	{
		data[offset] = (byte)(i >>> 24);
		data[offset + 1] = (byte)(i >>> 16);
		data[offset + 2] = (byte)(i >>> 8);
		data[offset + 3] = (byte)(i);
	}


	/**
	 * Reads and returns an <code>int</code> from the given byte array at
	 * the given offset.
	 *
	 * Will be big-endian.
	 */
	private static int readInt( byte[] data, int offset )
	{
		return ((data[offset] & 0xFF) << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset+3] & 0xFF);
	}
}
