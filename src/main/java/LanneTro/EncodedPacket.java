/*
 * Serializes a header of length, type, flags and reserved fields followed by an optional payload,
 * and parses the same layout back into the fields.
 */
package LanneTro;

class EncodedPacket
{
	private int		length		=	0		;
	private int		type		=	0		; // byte
	private int		flags		=	0		; // byte
	private int		reserved	=	0		;
	private byte []	payload		=	null	;

	public int getLength() {
		return length;
	}

	public int getFlags() {
		return flags;
	}

	public int getReserved() {
		return reserved;
	}

	public byte[] getPayload() {
		return payload;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public void setReserved(int reserved) {
		this.reserved = reserved;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte[] encode()
	{
		PacketBuffer3 buffer = new PacketBuffer3();

		buffer.writeMedium(0); // Later will modify
		buffer.writeByteValue((byte) type);
		buffer.writeByteValue((byte) flags);
		buffer.writeInt(reserved);

		if (payload != null)
		{
			buffer.writeBytes(payload);
		}

		// The length counts payload bytes only, not the header. A null payload encodes as length 0
		// with nothing after the header.
		buffer.putMediumAt(0, payload == null ? 0 : payload.length);

		return buffer.toByteArray();
	}

	public void decode(byte[] data)
	{
		PacketBuffer3 buffer = new PacketBuffer3(data);

		length = buffer.readMedium();
		type = buffer.readByte();
		flags = buffer.readByte();
		reserved = buffer.readInt();
		// Reads exactly as many payload bytes as the header's length, matching what encode writes.
		payload = buffer.readBytes(length);
	}
}
