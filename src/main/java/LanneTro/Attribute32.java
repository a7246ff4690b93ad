package LanneTro;

/**
 * AttributeTypeAndValue ::= SEQUENCE { type OBJECT IDENTIFIER, value ANY }, one part of a
 * distinguished name. The value keeps the tag it was given or read (string type).
 */
class Attribute32 extends Asn1Object2
{
	ObjectIdentifierType key = new ObjectIdentifierType();
	Asn1Object2 value = new Asn1Object2();

	public Attribute32()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		key.writeContent(temp);
		value.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = key.decodeFrom(data, offset);
		if (!key.complete)
			return offset;
		// the value may be any string type
		value.setCheckTag(false);
		offset = value.decodeFrom(data, offset);
		if (!value.complete)
			return offset;
		value.adoptTag();
		return decodeEnd(data, offset);
	}
}
