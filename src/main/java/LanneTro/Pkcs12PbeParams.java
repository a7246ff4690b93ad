package LanneTro;

/**
 * pkcs-12PbeParams ::= SEQUENCE { salt OCTET STRING, iterations INTEGER }, the parameters of the
 * PKCS #12 password based encryption algorithms.
 */
class Pkcs12PbeParams extends Asn1Object2
{
	OctetStringField salt = new OctetStringField();
	AsnIntegerValue iterations = new AsnIntegerValue();

	public Pkcs12PbeParams()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		salt.writeContent(temp);
		iterations.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
