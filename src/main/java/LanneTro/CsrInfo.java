package LanneTro;

/**
 * CertificationRequestInfo ::= SEQUENCE { version INTEGER, subject Name, subjectPKInfo
 * SubjectPublicKeyInfo, attributes [0] IMPLICIT SET OF Attribute } (PKCS #10).
 */
class CsrInfo extends Asn1Object2
{
	AsnIntegerValue version = new AsnIntegerValue();
	RdnSequence subject = new RdnSequence();
	PublicKeyParser subjectPublicKey = new PublicKeyParser();
	BitCodec attributes = new BitCodec();

	public CsrInfo()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		version.writeContent(temp);
		subject.writeContent(temp);
		subjectPublicKey.writeContent(temp);
		attributes.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = version.decodeFrom(data, offset);
		if (!version.complete)
			return offset;
		offset = subject.decodeFrom(data, offset);
		if (!subject.complete)
			return offset;
		offset = subjectPublicKey.decodeFrom(data, offset);
		if (!subjectPublicKey.complete)
			return offset;
		offset = attributes.decodeFrom(data, offset);
		if (!attributes.complete)
			return offset;
		return decodeEnd(data, offset);
	}
}
