package GardeZa;

/** 
* Represents an ASN.1 packet containing a byte array.
*/

class ByteArrayPacket extends ByteFilter2
{
	public ByteArrayPacket()
	{
		this.tag = 4;
	}
	
	/**
	 * The array is stored as given, not copied.
	 */
	public ByteArrayPacket(byte[] value)
	{
		this.tag = 4;
		this.data = value;
	}
	
	@Override
	public void encode(ByteWriter3 output) throws CodedException2
	{
		output.writeTagged(this.data, this.tag);
	}
	
}
