package GardeZa;

/**
 * Bit-string payload that always writes 3 unused bits.
 */
class ByteArrayPayload
		extends ByteFilter2
	{
	int unusedBits;

	public ByteArrayPayload()
		{
		super();
		unusedBits = 3;
		}

	public ByteArrayPayload(byte[] data)
		{
		super();
		unusedBits = 3;
		this.data = data;
		}

	@Override
	public void encode(ByteWriter3 writer)
			throws CodedException2
		{
		// The unused-bit count is passed along with the raw data.
		writer.writeBitStringUnused(data, unusedBits);
		}
	}
