/*
 * SshBuffer held in an ordinary Java byte array: every constructor but the empty one ends in
 * setData, and createAccessor supplies the array accessor.
 */
package LanneTro;

class ByteArrayBuffer extends SshBuffer
{	
    ByteArrayBuffer()
    { }
	
    ByteArrayBuffer(byte[] data, int off, int len)
    {
        this();
        setData(data, off, len);
    }
	
    ByteArrayBuffer(byte[] data)
    {
        this(data, 0, data.length);
    }
	
    ByteArrayBuffer(int len)
    {
        this(new byte[len]);
    }
	
    @Override
    protected MemoryAccessor createAccessor()
    {
        return new ArrayMemoryAccessor();
    }
}
