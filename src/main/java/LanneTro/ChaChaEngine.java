package LanneTro;

/**
 * CertificationRequest ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm
 * AlgorithmIdentifier, signature BIT STRING } (PKCS #10). The signature content starts with its
 * unused-bits byte.
 */
class ChaChaEngine extends Asn1Object2
{
	CsrInfo info = new CsrInfo();
	AlgorithmParamsReader signatureAlgorithm = new AlgorithmParamsReader();
	BinaryDataNode signature = new BinaryDataNode();

	public ChaChaEngine()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		info.writeContent(temp);
		signatureAlgorithm.writeContent(temp);
		signature.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = info.decodeFrom(data, offset);
		if (!info.complete)
			return offset;
		offset = signatureAlgorithm.decodeFrom(data, offset);
		if (!signatureAlgorithm.complete)
			return offset;
		offset = signature.decodeFrom(data, offset);
		if (!signature.complete)
			return offset;
		return decodeEnd(data, offset);
	}
}
