/*
 * A frame holds an int type and a payload. The ByteStream constructor reads the type, a length,
 * then that many bytes. serialize writes the same layout, and a null payload is written as length
 * 0.
 */
package GardeZa;

class Frame {

	public int type = 0;
	public byte[] payload = ByteArrays3.EMPTY;
	
	Frame(ByteStream bs) {
		 this.type = bs.readInt();
		 this.payload = bs.readBytes(bs.readInt());
	}

	public Frame() {
		this.type = 0;
	}
	
	public Frame(int type, byte[] payload) {
		this.type = type;
		this.payload = payload;
	}
	
	public byte[] serialize() {
		int len = 0;
		ByteArrayBuffer buffer = new ByteArrayBuffer();
		buffer.writeInt(this.type);
		if (this.payload == null)
			len = 0;
		else
			len = this.payload.length;
		buffer.writeInt(len);
		if (len > 0)
			buffer.writeBytes(this.payload);
		return buffer.toByteArray();
	}
	
}
