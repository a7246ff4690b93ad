/*
 * Tagged byte payload, serialized as a tag integer, a length integer and the bytes, and read back
 * in the same order by the ByteBuffer2 constructor.
 */
package LanneTro;

class SerializedField
{

	public int tag = 0;
	public byte[] data = SystemConstants.EMPTY_BYTES;

	SerializedField(ByteBuffer2 buffer) {
		this.tag = buffer.readInt();
		this.data = buffer.readBytes(buffer.readInt());
	}

	public SerializedField()
	{
		this.tag = 0;
	}

	public SerializedField(int tag, byte[] data)
	{
		this.tag = tag;
		this.data = data;
	}

	public byte[] toBytes()
	{
		BerByteBuffer ms = new BerByteBuffer();

		ms.writeInt(this.tag);

		// A null payload is written with length zero and no bytes, exactly like an empty one.
		int length = data == null ? 0 : data.length;
		
		ms.writeInt(length);

		if (length > 0)
		{
			ms.write(data);
		}

		return ms.toByteArray();
	}

}
