package GardeZa;

/** 
* Represents an ASN.1 packet containing a byte array.
*/

class ByteArrayPacket extends ByteFilter2
{
	// An array set under the name bytes before encoding is what gets written.
	public byte[] bytes;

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
		output.writeTagged(this.bytes != null ? this.bytes : this.data, this.tag);
	}
	
}
