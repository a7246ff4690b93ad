package LanneTro;

/**
 * AuthenticatedSafe ::= SEQUENCE OF ContentInfo (PKCS #12).
 */
class AuthenticatedSafe extends TlvParser
{
	public AuthenticatedSafe()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec encoder) throws EncodingException
	{
		AsnCodec output = new AsnCodec();
		for (int i = 0; i < children.size(); i++)
			((Asn1Object2) children.get(i)).writeContent(output);
		output.setTag(expectedTag);
		encoder.writeEncoded(output.buildOutput());
	}

	@Override
	protected Asn1Object2 createChild()
	{
		return new Pkcs7ContentInfo();
	}
}
