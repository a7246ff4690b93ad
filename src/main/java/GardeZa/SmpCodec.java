package GardeZa;

/**
 * Reads SMP (session multiplex) packets: a 16-byte header, numbers least significant byte first,
 * that begins with the id byte 0x53.
 */
class SmpCodec
{
	public static final int HEADER_SIZE = 16;
	private static final byte SMP_ID = 0x53;

	public static boolean isSmpPacket(byte[] data)
	{
		return data != null && data.length > 0 && data[0] == SMP_ID;
	}

	/**
	 * Reads the header of the packet at the start of input, which holds at least 16 bytes.
	 */
	public static SmpHeader parseHeader(byte[] input)
	{
		SmpHeader header = new SmpHeader();
		header.flags = input[1] & 0xff;
		header.sessionId = (int) readLE(input, 2, 2);
		header.length = (int) readLE(input, 4, 4);
		header.sequence = readLE(input, 8, 4);
		header.window = readLE(input, 12, 4);
		header.raw = new byte[HEADER_SIZE];
		System.arraycopy(input, 0, header.raw, 0, HEADER_SIZE);
		return header;
	}

	/**
	 * Takes the payload, the bytes after the header up to the packet length, from input.
	 */
	public static void readPayload(SmpHeader header, byte[] input)
	{
		header.payload = new byte[header.length - HEADER_SIZE];
		System.arraycopy(input, HEADER_SIZE, header.payload, 0, header.payload.length);
	}

	private static long readLE(byte[] data, int offset, int count)
	{
		long value = 0L;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xffL);
		return value;
	}
}
