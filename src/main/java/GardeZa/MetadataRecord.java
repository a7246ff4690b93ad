/*
 * Carries a kind, a size and an optional payload as the inner data of a frame of type 7. toBytes
 * writes the two ints and then the payload, sets the frame type and data, and lets the base class
 * assemble the frame; fromBytes reverses this.
 */
package GardeZa;

class MetadataRecord extends HttpFrame {

	private int kind = 0;
	private int size = 0;
	private byte[] payload = null;

	public MetadataRecord() {
	}

	public void setKind(int kind) {
		this.kind = kind;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public int getKind() {
		return kind;
	}

	public int getSize() {
		return size;
	}

	public byte[] getPayload() {
		return payload;
	}

	@Override
	public byte[] toBytes() {
		AbstractByteBuffer buffer = new AbstractByteBuffer();

		buffer.writeInt(kind);
		buffer.writeInt(size);
		if (payload != null) {
			buffer.writeBytes(payload);
		}

		setType(7);

		// convert inner data to frame data
		setData(buffer.toByteArray());

		// assembly frame data
		return super.toBytes();
	}

	@Override
	public void fromBytes(byte[] data) {
		// parse the frame header
		super.fromBytes(data);

		// handle inner data
		AbstractByteBuffer buffer = new AbstractByteBuffer(getData());

		kind = buffer.readInt();
		size = buffer.readInt();

		// With no bytes left, payload keeps its earlier value.
		if (buffer.getRemaining() > 0) {
			payload = buffer.readRemainingBytes();
		}
	}
}
