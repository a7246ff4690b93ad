package LanneTro;

/**
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }, one element of a
 * RelativeDistinguishedName (RdnSequence3). The value keeps the tag it was given or read
 * (string type).
 */
class RelativeName extends BerDecoder
{
	ObjectIdentifier2 type = new ObjectIdentifier2();
	BerDecoder value = new BerDecoder();

	public RelativeName()
	{
		expectedTag = 48;
	}

	@Override
	public void encodeTo(DerWriter3 writer) throws ConfigException
	{
		DerWriter3 content = new DerWriter3();
		type.encodeTo(content);
		value.encodeTo(content);
		content.setTagNumber(expectedTag);
		writer.writeSubtree(content.finish());
	}

	@Override
	protected int readContent(byte[] data, int pos)
	{
		pos = type.readNext(data, pos);
		if (!type.complete)
			return pos;
		// the value may be any string type
		value.setCheckTag(false);
		pos = value.readNext(data, pos);
		if (!value.complete)
			return pos;
		value.adoptTag();
		return skipEndOfContents(data, pos);
	}
}
