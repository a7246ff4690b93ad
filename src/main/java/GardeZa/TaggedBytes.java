/*
 * Raw byte content under tag 0x04. Encoding writes the content with that tag, and decoding is
 * inherited from AsnDecoder.
 */
package GardeZa;

class TaggedBytes extends AsnDecoder 
{	
	public TaggedBytes()
	{
		expectedTag = 0x04;
	}

	public TaggedBytes(byte[] content)
	{
		expectedTag = 0x04;
		this.content = content;
	}

	@Override
	public void encodeTo(DerBuffer tagWriter) throws ProtocolException 
	{
		tagWriter.writeBytesWithTagValue(content, expectedTag);
	}
}
