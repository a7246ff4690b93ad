package LanneTro;

/**
 * Base of the HTTP/2 frames: a 9-byte header (3-byte payload length, type byte, flags byte, then
 * the reserved bit and 31-bit stream id) followed by the payload. Subclasses fill the payload in
 * encode and read it back after decode.
 */
abstract class BinaryBlock
{
	private int length = 0;
	private int type = 0;
	private int flags = 0;
	private int reserved = 0;
	private int streamId = 0;
	private byte[] payload = null;

	public int getFlags()
	{
		return flags;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setPacketType(int type) { setType(type); }

	public void setTag(int type) { setType(type); }

	public void b(int type) { setType(type); }

	public void setReserved(int reserved)
	{
		this.reserved = reserved;
	}

	/**
	 * The payload length read from the header by decode.
	 */
	public int getLength()
	{
		return length;
	}

	public int getBodyLength() { return length; }

	// The aliases below reach the field itself, as subclasses override some of the names with a
	// payload of their own.
	public void setBody(byte[] payload)
	{
		this.payload = payload;
	}

	public void setPayload(byte[] payload) { this.payload = payload; }

	public void setContent(byte[] payload) { this.payload = payload; }

	public void setData(byte[] payload) { this.payload = payload; }

	public void b(byte[] payload) { this.payload = payload; }

	public byte[] getBody()
	{
		return payload;
	}

	public byte[] getPayload() { return payload; }

	public byte[] getBytes() { return payload; }

	public byte[] getData() { return payload; }

	public byte[] f() { return payload; }

	/**
	 * Writes the header and the payload set by the subclass.
	 */
	public byte[] encode()
	{
		byte[] body = payload == null ? new byte[0] : payload;
		length = body.length;
		PacketBuffer buffer = new PacketBuffer();
		buffer.write3Byte(length);
		buffer.writeByteValue(type);
		buffer.writeByteValue(flags);
		buffer.writeInt((reserved << 31) | (streamId & 0x7FFFFFFF));
		buffer.writeBytes(body);
		return buffer.toByteArray();
	}

	public byte[] toBytes() { return encode(); }

	public byte[] b() { return encode(); }

	/**
	 * Reads the header; the payload is what follows it, up to the length the header gives.
	 */
	public void decode(byte[] frame)
	{
		PacketBuffer buffer = new PacketBuffer(frame);
		length = buffer.read3Byte();
		type = buffer.readByte() & 0xFF;
		flags = buffer.readByte() & 0xFF;
		int word = buffer.readInt();
		reserved = word >>> 31;
		streamId = word & 0x7FFFFFFF;
		payload = buffer.readBytes(Math.min(length, buffer.getRemaining()));
	}

	public void fromBytes(byte[] frame) { decode(frame); }

	public void parse(byte[] frame) { decode(frame); }

	public void a(byte[] frame) { decode(frame); }
}
