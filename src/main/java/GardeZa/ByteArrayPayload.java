package GardeZa;

/**
 * Bit-string payload: BIT STRING, tag 3; the content keeps the unused-bits count as its first byte.
 */
class ByteArrayPayload
		extends ByteFilter2
	{
	public ByteArrayPayload()
		{
		super();
		tag = 3;
		}

	public ByteArrayPayload(byte[] data)
		{
		super();
		tag = 3;
		this.data = data;
		}

	@Override
	public void encode(ByteWriter3 writer)
			throws CodedException2
		{
		writer.writeBitStringUnused(data, tag);
		}
	}
