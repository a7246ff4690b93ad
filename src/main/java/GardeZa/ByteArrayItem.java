package GardeZa;

// Decoder for primitive byte array items.
class ByteArrayItem extends AsnDecoder
{
	// The content under the names its callers read: value and bytes once decoded, and a value
	// set before encoding is what gets written.
	byte[] value;
	byte[] bytes;
	boolean decoded = false;
	boolean done = false;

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
		writer.writeBitStringWithTag(value != null ? value : content, expectedTag);
	}

	@Override
	protected void onComplete()
	{
		value = content;
		bytes = content;
		decoded = true;
		done = true;
	}
}
