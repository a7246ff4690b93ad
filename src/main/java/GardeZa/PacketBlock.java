/*
 * Serializes version, header, flags, payload and trailer in that order, with each byte array
 * preceded by its int length. A null array writes length 0 and no bytes. For example, a 3-byte
 * header writes the int 3 and then those bytes.
 */
package GardeZa;

class PacketBlock {
	public int version=0;
	
	public byte[] headerBytes;
	
	public int flags=0;
	
	public byte[] payloadBytes;
	
	public byte[] trailerBytes;
	
	public byte[] toBytes() {
		ByteArrayBuffer buffer=new ByteArrayBuffer();
		buffer.writeInt(version);
		int headerLen=(headerBytes==null) ? 0 : headerBytes.length;
		buffer.writeInt(headerLen);
		if (headerLen>0) buffer.writeBytes(headerBytes);
		buffer.writeInt(flags);
		int payLen=(payloadBytes==null) ? 0 : payloadBytes.length;
		buffer.writeInt(payLen);
		if (payLen>0) buffer.writeBytes(payloadBytes);
		int trailerLen=(trailerBytes==null) ? 0 : trailerBytes.length;
		buffer.writeInt(trailerLen);
		if (trailerLen>0) buffer.writeBytes(trailerBytes);
		return buffer.toByteArray();
	}
}
