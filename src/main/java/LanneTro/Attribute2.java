package LanneTro;

/**
 * RelativeDistinguishedName ::= SET OF AttributeTypeAndValue, one element of an RDN sequence.
 */
class Attribute2 extends TlvParser
{
	public Attribute2()
	{
		// SET
		expectedTag = 0x31;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		for (int i = 0; i < children.size(); i++)
			((Asn1Object2) children.get(i)).writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected Asn1Object2 createChild()
	{
		return new Attribute32();
	}
}
