package GardeZa;

// Decoder for primitive byte array items.
class ByteArrayItem extends AsnDecoder
{
	public ByteArrayItem()
	{
		expectedTag = 3;
	}

	public ByteArrayItem(byte[] contents)
	{
		expectedTag = 3;
		content = contents;
	}

	@Override
	public void encodeTo(DerBuffer writer) throws ProtocolException
	{
		// The content bytes are written unchanged under the tag held in expectedTag, which both
		// constructors set to 3.
		writer.writeBitStringWithTag(content, expectedTag);
	}
}
