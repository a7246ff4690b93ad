/*
 * A PacketBuffer whose constructors load a given or freshly zeroed byte array, and which supplies
 * a ZeroCopyAccessor as its codec.
 */
package LanneTro;

class ByteBuffer4 extends PacketBuffer
{
	ByteBuffer4()
	{
		super();
	}
	
	ByteBuffer4(byte data[], int off, int len)
	{
		this();
		loadData(data, off, len);
	}
	
	ByteBuffer4(byte data[])
	{
		this(data, 0, data.length);
	}
	
	ByteBuffer4(int capacity)
	{
		this(new byte[capacity]);
	}
	
	@Override
	protected DefaultIntCodec createCodec()
	{
		return new ZeroCopyAccessor();
	}
}
