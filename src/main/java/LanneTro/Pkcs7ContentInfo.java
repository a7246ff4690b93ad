package LanneTro;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY } (PKCS #7).
 */
class Pkcs7ContentInfo extends Asn1Object2
{
	ObjectIdentifierType contentType = new ObjectIdentifierType();
	ChainedTransform content = new ChainedTransform(160);

	public Pkcs7ContentInfo()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		contentType.writeContent(temp);
		content.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
