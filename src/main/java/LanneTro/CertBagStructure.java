package LanneTro;

/**
 * CertBag ::= SEQUENCE { certId OBJECT IDENTIFIER, certValue [0] EXPLICIT ANY } (PKCS #12); for an
 * X.509 certificate the value is an OCTET STRING holding its DER encoding.
 */
class CertBagStructure extends Asn1Object2
{
	ObjectIdentifierType certId = new ObjectIdentifierType();
	ChainedTransform certValue = new ChainedTransform(160);

	public CertBagStructure()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		certId.writeContent(temp);
		certValue.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
