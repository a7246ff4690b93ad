/*
 * Frame of type 5 carrying a sequence number and an encoded header block, optionally padded.
 * toBytes writes the pad length, the sequence, the payload and zero padding into the body before
 * the base class frames it. fromBytes reverses this, checks the lengths, and decodes the payload
 * into entries using the connection's header table.
 */
package LanneTro;

import java.util.Vector;

class Packet extends BinaryBlock 
{
	private int padLength = 0;
	private int sequence = 0;
	private byte[] payload = null;
	public Vector getEntries(){return entries;}
	private Vector entries = new Vector();
	/**
	 * Reports whether flag bit 0x04 is set in the frame flags.
	 */
	public boolean isFlagged(){
		return (getFlags() & 0x04) == 0x04;
	}
  
	
	private Http2Connection connection = null;
	public Packet(Http2Connection connection)
	{
		this.connection = connection;
	}
		
	@Override
	public byte[] toBytes()
	{
		PacketBuffer packet = new PacketBuffer();
		// A pad length byte is written only when padding is present, and flag 0x08 tells the
		// reader to expect it.
		if (padLength > 0)
		{
			packet.writeByteValue(padLength);
			setFlags(getFlags() | 0x08);
		}		
		packet.writeInt(sequence);	
		packet.writeBytes(payload);
		if (padLength > 0)
			packet.writeBytes(new byte[padLength]);
					
		// Type and body are set just before super.toBytes, so the base class frames the fully
		// built body.
		setType(5);
		setBody(packet.toByteArray());
		return super.toBytes();	
	}

	@Override
	public void fromBytes(byte[] bytes)
	{
		super.fromBytes(bytes);	
		byte[] body = getBody();
		PacketBuffer packet = new PacketBuffer(body);
		
		int index = getBodyLength();
		// The declared body length must fit inside the received body before anything is read.
		if (index < 0 || body == null || index > body.length)
			throw new IllegalArgumentException("Invalid packet body length: " + index);
		if ((getFlags() & 0x08) == 0x08)
		{
			padLength = packet.readByte();
			// Pad must leave room for the pad byte and the 4-byte sequence; e.g. a body length of
			// 20 with pad 3 leaves index 16 and a 12-byte payload.
			if (padLength < 0 || padLength > index - 5)
				throw new IllegalArgumentException("Invalid packet pad length: " + padLength);
			index = index - 1 - padLength;
		}		
		// At least the 4-byte sequence must remain after the padding is removed.
		if (index < 4)
			throw new IllegalArgumentException("Invalid packet body length: " + index);
		sequence = packet.readInt();
		// The pad bytes were already left out of index, so the payload holds no padding.
		payload = packet.readBytes(index - 4);
		if (payload == null)
			throw new IllegalArgumentException("Invalid packet pad length: " + padLength);
		
		// parse the entries
		entries = HeadersFrame.decodeHeaders(payload,0, payload.length,connection.headerTable);
	}
}
