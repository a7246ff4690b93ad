/*
 * Encodes and decodes an ASN.1 NULL with tag 0x05; decoding rejects any nonzero content length and
 * consumes no bytes.
 */
package GardeZa;

class AsnNullType extends ByteFilter2
{
	public AsnNullType()
	{
		tag = 0x05;
	}
	
	@Override
	public void encode(ByteWriter3 e) throws CodedException2
	{
		e.writeEmpty(this.tag);
	}
	
	@Override
	protected int decodeContent(byte[] x, int start)
	{
		if(this.contentLength != 0)
			throw new CodedException2(446, "Error decoding: malformed NULL."); 
		return start;
	}
}
