/*
 * Holds one message frame and converts it to and from bytes: an 8-byte header of payload length,
 * type, subtype and status, followed by the payload. serialize writes a placeholder length and
 * patches it once the payload is written. parse reads the header, checks the length against the
 * bytes actually present, and then takes that many payload bytes.
 */
package GardeZa;

class MessageFrame
{
	private int dataLength = 0;
	private int type = 0;
	private int subtype = 0;
	private int status = 0;
	private byte[] payload = null;

	/**
	 * Set only by parse; serialize does not update it.
	 */
	public int getDataLength()
	{
		return dataLength;
	}

	public int getSubtype()
	{
		return subtype;
	}

	public int getStatus()
	{
		return status;
	}

	public byte[] getPayload()
	{
		return payload;
	}

	public void setType(int t)
	{
		this.type = t;
	}

	public void setSubtype(int t)
	{
		this.subtype = t;
	}

	public void setStatus(int s)
	{
		this.status = s;
	}

	public void setPayload(byte[] pb)
	{
		this.payload = pb;
	}

	public byte[] serialize()
	{
		ByteStream stream = new ByteStream();
		stream.writeInt(0);
		// Type and subtype are cast to one byte each, so only their low 8 bits survive; 300
		// becomes 44.
		stream.writeByte((byte)this.type);
		stream.writeByte((byte)this.subtype);
		stream.writeShort(this.status);

		if(payload != null)
			stream.writeBytes(payload);
		
		// the leading length field is filled in once the payload size is known
		stream.setInt(0, (payload == null ? 0 : payload.length));
		
		return stream.toByteArray();
	}
	
	public void parse(byte[] data)
	{
		ByteStream stream = new ByteStream(data);
		// The header fields are assigned before the length check, so a rejected frame still
		// overwrites type, subtype, status and data length while payload keeps its old value.
		this.dataLength = stream.readInt();
		this.type = stream.readByte();
		this.subtype = stream.readByte();
		this.status = stream.readShort();
		// the header holds a 4-byte length, two 1-byte type fields and a 2-byte status
		if(dataLength < 0 || dataLength > data.length - 8)
			throw new IllegalArgumentException("Invalid frame length.");
		this.payload = stream.readBytes(dataLength);
	}
}
