package LanneTro;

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

	/**
	 * Builds a packet: the 16-byte header (flags, session id, packet length, sequence number,
	 * window) followed by the first length bytes of data.
	 */
	public static byte[] encode(byte flags, short sessionId, int sequence, int window, byte[] data, int length)
	{
		byte[] packet = new byte[HEADER_SIZE + length];
		packet[0] = SMP_ID;
		packet[1] = flags;
		writeLE(packet, 2, 2, sessionId & 0xffffL);
		writeLE(packet, 4, 4, packet.length);
		writeLE(packet, 8, 4, sequence & 0xffffffffL);
		writeLE(packet, 12, 4, window & 0xffffffffL);
		System.arraycopy(data, 0, packet, HEADER_SIZE, length);
		return packet;
	}

	private static void writeLE(byte[] data, int offset, int count, long value)
	{
		for (int i = 0; i < count; i++)
			data[offset + i] = (byte) (value >>> (8 * i));
	}

	private static long readLE(byte[] data, int offset, int count)
	{
		long value = 0L;
		for (int i = count - 1; i >= 0; i--)
			value = (value << 8) | (data[offset + i] & 0xffL);
		return value;
	}
}
