/*
 * Encodes and decodes a sequence (tag 48) of a header element, an optional element whose expected
 * tag is 1, and a trailer. Decoding reads the parts in order and returns early while a part is
 * incomplete. The optional element is read only when the byte after the header is 1, and it is
 * encoded only when its allow-empty flag is set.
 */
package LanneTro;

/**
 * Sequence of a header, an optional flag element and a trailer.
 */
class FlaggedSequenceCodec extends BerDecoder
{
	ObjectIdentifier2 header = new ObjectIdentifier2();
	BerDecoder flagCodec = new BerDecoder();
	AuthRequest trailer = new AuthRequest();
	private boolean flagRead = false;
	
	public FlaggedSequenceCodec()
	{
		expectedTag = 48;
		flagCodec.setExpectedTag(1);
	}
	
	@Override
	public void encodeTo(DerWriter3 ds) throws ConfigException
	{
		DerWriter3 children = new DerWriter3();

		header.encodeTo(children);

		if (flagCodec.isAllowEmpty())
			flagCodec.encodeTo(children);

		trailer.encodeTo(children);
		
		children.setTagNumber(expectedTag);
		ds.writeSubtree(children.finish());
	}

	@Override
	protected int readContent(byte[] data, int pos)
	{
		pos = header.readNext(data, pos);
		
		if (!header.complete)
			return pos;
		
		// The flag byte is peeked, not consumed, and decided once; if no byte is available yet,
		// readContent returns without deciding.
		if (!flagRead)
		{
			if (pos >= data.length)
				return pos;
				
			readFlagByte(data, pos);
		}

		if (flagCodec.isAllowEmpty())
		{
			pos = flagCodec.readNext(data, pos);
			if (!flagCodec.complete)
				return pos;
		}

		pos = trailer.readNext(data, pos);

		if (!trailer.complete)
			return pos;
			
		pos = skipEndOfContents(data, pos);
		
		return pos;
	}

	private void readFlagByte(byte[] data, int pos)
	{
		// A byte of 1 marks the optional element present; any other value goes straight to the
		// trailer.
		if (unsignedByte(data, pos) == 1)
			flagCodec.setAllowEmpty(true);
		else
			flagCodec.setAllowEmpty(false);
			
		flagRead = true;
	}
}
