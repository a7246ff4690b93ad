package LanneTro;

/**
 * PrivateKeyInfo ::= SEQUENCE { version INTEGER, privateKeyAlgorithm AlgorithmIdentifier,
 * privateKey OCTET STRING, attributes [0] IMPLICIT Attributes OPTIONAL } (PKCS #8), for RSA and DSA
 * keys. The attributes are written only when present.
 */
class RSAKeyEncoder extends Asn1Object2
{
	AsnIntegerValue version = new AsnIntegerValue();
	AlgorithmParamsReader algorithm = new AlgorithmParamsReader();
	OctetStringField privateKey = new OctetStringField();
	Asn1Object2 parameters = new Asn1Object2();

	public RSAKeyEncoder()
	{
		expectedTag = 48;
		parameters.setPresent(false);
		parameters.setExpectedTag(160);
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		version.writeContent(temp);
		algorithm.writeContent(temp);
		privateKey.writeContent(temp);
		if (parameters.isPresent())
			parameters.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
