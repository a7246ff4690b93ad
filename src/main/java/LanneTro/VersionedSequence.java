/*
 * Encodes and decodes a SEQUENCE (tag 48) in this order: three leading components, an optional [0]
 * attribute set, an algorithm component, an OCTET STRING value and an optional [1] attribute set.
 * Each attribute set's allowEmpty flag acts as its presence marker. Decoding sets that flag by
 * peeking at the next tag, and encoding writes a set only when the flag is true.
 */
package LanneTro;

class VersionedSequence extends BerDecoder
{

	public VersionedSequence()
	{
		super();
		reserved = new ReservedBase();
		header = new HeaderBodyCodec2();
		stub = new DefaultStub();
		attributes = new SetOfAttributeValues();
		algorithm = new DefaultStub();
		statement = new BerDecoder();
		tagged161 = new SetOfAttributeValues();

		expectedTag = 48;
		// Both optional sets start out absent until a peeked tag marks them present.
		attributes.setAllowEmpty(false);
		tagged161.setAllowEmpty(false);

		attributes.expectedTag = 0xa0;
		tagged161.expectedTag = 0xa1;
		// The signature value is an OCTET STRING.
		statement.setExpectedTag(4);
	}

	@Override
	public void encodeTo(DerWriter3 writer) throws ConfigException
	{
		DerWriter3 content = new DerWriter3();
		reserved.encodeTo(content);
		header.encodeTo(content);
		stub.encodeTo(content);
		if (attributes.isAllowEmpty())
		{
			attributes.setExpectedTag(0xa0);
			attributes.encodeTo(content);
		}
		algorithm.encodeTo(content);
		statement.encodeTo(content);
		if (tagged161.isAllowEmpty())
		{
			tagged161.setExpectedTag(0xa1);
			tagged161.encodeTo(content);
		}

		content.setTagNumber(expectedTag);
		writer.appendBytes(content.finish());
	}

	@Override
	protected int readContent(byte[] data, int pos)
	{
		pos = reserved.decode(data, pos);
		if (!reserved.complete)
			return pos;

		pos = header.decode(data, pos);
		if (!header.complete)
			return pos;

		pos = stub.decode(data, pos);
		if (!stub.complete)
			return pos;

		// The [0] tag is peeked only once per instance. If no bytes remain here, decoding stops
		// and the end-of-contents step is skipped.
		if (!_seenTag160)
		{
			if (pos >= data.length)
				return pos;

			readTag160(data, pos);
		}
		if (attributes.isAllowEmpty())
			pos = attributes.decode(data, pos);

		pos = algorithm.decode(data, pos);
		if (!algorithm.complete)
			return pos;

		pos = statement.decode(data, pos);
		if (!statement.complete)
			return pos;

		// The [1] set is looked for only while bytes remain; otherwise decoding goes straight to
		// the end-of-contents step.
		if (pos < data.length)
		{
			if (!_seenTag161)
				readTag161(data, pos);

			if (tagged161.isAllowEmpty())
				pos = tagged161.decode(data, pos);
		}

		return skipEndOfContents(data, pos);
	}

	protected void readTag160(byte[] data, int pos)
	{
		int tag = unsignedByte(data, pos);
		if (tag == 0xa0)
			attributes.setAllowEmpty(true);
		else
			attributes.setAllowEmpty(false);

		_seenTag160 = true;
	}

	protected void readTag161(byte[] data, int pos)
	{
		int tag = unsignedByte(data, pos);
		// Masking keeps only bits 0x80 and 0x20, so a byte such as 0xa1, 0xa0 or 0xbf makes the
		// result 0xa0 and marks the set present.
		tag &= 0xa0;
		if (tag == 0xa0)
			tagged161.setAllowEmpty(true);
		else
			tagged161.setAllowEmpty(false);

		_seenTag161 = true;
	}

	ReservedBase reserved;
	HeaderBodyCodec2 header;
	DefaultStub stub;
	SetOfAttributeValues attributes;
	AlgorithmIdentifierReader algorithm;
	BerDecoder statement;
	SetOfAttributeValues tagged161;
	/**
	 * Record that each optional tag has already been peeked; these flags are never cleared.
	 */
	private boolean _seenTag160 = false;
	private boolean _seenTag161 = false;
}
