/*
 * A frame whose payload is a raw byte array. toBytes sets frame type 6 and the payload from data,
 * then lets the base class serialize the frame. parse lets the base class read the frame, then
 * takes the remaining payload back as data.
 */
package GardeZa;

class FlaggedBlob extends HttpFrame
{
	private byte[] data = null;

    public void setData(byte[] data) { this.data = data; }
    
    public byte[] getData() { return data; }

    public static final int FLAG_BIT = 0x1;

    /**
     * FLAG_BIT is bit 0, so the masked value can only be 0 or 1, and comparing it with 1 tests
     * that bit.
     */
    public boolean isFlagSet() { return (this.getFlags() & FLAG_BIT) == 1; }

    public void setFlag() { this.setFlags(this.getFlags() | FLAG_BIT); }
    
	@Override
	public byte[] toBytes()
	{
		final ByteStream r = new ByteStream();
		
		r.writeBytes(this.data);
		
		// The type is forced to 6 on every serialization, so setting a different type beforehand
		// has no effect on the output.
		this.setType(6);
		this.setPayload(r.toByteArray());
		
		return super.toBytes();
	}
        
    @Override
    public void parse(byte[] data)
    {
    	super.parse(data);
    	this.data = new ByteStream(this.getPayload()).readRemaining();
    }
}
