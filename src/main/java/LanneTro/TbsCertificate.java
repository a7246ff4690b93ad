package LanneTro;

/**
 * TBSCertificate ::= SEQUENCE { version [0] EXPLICIT INTEGER, serialNumber INTEGER, signature
 * AlgorithmIdentifier, issuer Name, validity Validity, subject Name, subjectPublicKeyInfo,
 * extensions [3] EXPLICIT Extensions OPTIONAL } (X.509). The version is written when set (a v1
 * certificate decodes with version 0, not present), the
 * extensions when present; their content is the encoded Extensions sequence.
 */
class TbsCertificate extends Asn1Object2
{
	ChainedTransform version = new ChainedTransform(160);
	DefaultWriter serialNumber = new DefaultWriter();
	AlgorithmParamsReader signatureAlgorithm = new AlgorithmParamsReader();
	RdnSequence issuer = new RdnSequence();
	HeaderCodec validity = new HeaderCodec();
	RdnSequence subject = new RdnSequence();
	PublicKeyParser subjectPublicKeyInfo = new PublicKeyParser();
	Asn1Object2 extensions = new Asn1Object2();
	private boolean versionChecked = false;
	private int contentEnd = 0;
	private Asn1Object2 pendingField = null;

	public TbsCertificate()
	{
		expectedTag = 48;
		extensions.setExpectedTag(0xa3);
		extensions.setPresent(false);
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		if (version.next != null && version.isPresent())
			version.writeContent(temp);
		serialNumber.writeContent(temp);
		signatureAlgorithm.writeContent(temp);
		issuer.writeContent(temp);
		validity.writeContent(temp);
		subject.writeContent(temp);
		subjectPublicKeyInfo.writeContent(temp);
		if (extensions.isPresent())
			extensions.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		if (!versionChecked)
		{
			if (offset >= data.length)
				return offset;
			contentEnd = offset + bodyLength;
			version.next = new AsnIntegerValue();
			// Without a leading [0] the certificate is v1: the version reads 0 and is not written.
			if (unsignedByteAt(data, offset) != 0xa0)
				version.setPresent(false);
			versionChecked = true;
		}
		if (version.isPresent() && !version.next.complete)
		{
			offset = version.decode(data, offset);
			if (!version.next.complete)
				return offset;
		}
		offset = serialNumber.decodeFrom(data, offset);
		if (!serialNumber.complete)
			return offset;
		offset = signatureAlgorithm.decodeFrom(data, offset);
		if (!signatureAlgorithm.complete)
			return offset;
		offset = issuer.decodeFrom(data, offset);
		if (!issuer.complete)
			return offset;
		offset = validity.decodeFrom(data, offset);
		if (!validity.complete)
			return offset;
		offset = subject.decodeFrom(data, offset);
		if (!subject.complete)
			return offset;
		offset = subjectPublicKeyInfo.decodeFrom(data, offset);
		if (!subjectPublicKeyInfo.complete)
			return offset;

		// Optional trailing fields up to the end of the content (or the end-of-contents octets):
		// the unique IDs [1] and [2] are read and dropped, the extensions [3] kept.
		while (offset < data.length && (indefinite ? unsignedByteAt(data, offset) != 0 : offset < contentEnd))
		{
			if (pendingField == null)
			{
				pendingField = (unsignedByteAt(data, offset) == 0xa3) ? extensions : new Asn1Object2();
				pendingField.setCheckTag(false);
			}
			offset = pendingField.decodeFrom(data, offset);
			if (!pendingField.complete)
				return offset;
			if (pendingField == extensions)
				extensions.setPresent(true);
			pendingField = null;
		}
		return decodeEnd(data, offset);
	}
}
