package LanneTro;

/**
 * ExtendedCertificateOrCertificate ::= CHOICE { certificate Certificate, extendedCertificate [0]
 * ExtendedCertificate } (CMS CertificateChoices), one element of ExtendedCertificateSet. Decoding
 * can be resumed when the input arrives in parts.
 */
class CertificateEntry extends Asn1Object2
{
	CertificateData certificate = null;
	ExtendedCertificateData extended = null;

	public CertificateEntry()
	{
	}

	/** Decodes a whole DER certificate. */
	public void decodeFrom(byte[] data) throws EncodingException { load(data); }

	public byte[] getEncoded() { return encode(); }

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		if (certificate == null && extended == null)
			throw new EncodingException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
		if (certificate != null)
			certificate.writeContent(output);
		else
			extended.writeContent(output);
	}

	@Override
	public int decodeFrom(byte[] data, int offset) throws EncodingException
	{
		if (complete)
			return offset;
		if (certificate == null && extended == null)
		{
			// With no bytes available, decoding waits for more input.
			if (offset >= data.length)
				return offset;
			// Tag 48 marks the plain certificate, tag 160 ([0]) the extended certificate.
			if (peekTag(data, offset) == 160)
				extended = new ExtendedCertificateData();
			else if (peekTag(data, offset) == 48)
				certificate = new CertificateData();
			else
				throw new EncodingException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
		}
		Asn1Object2 chosen = certificate != null ? certificate : extended;
		offset = chosen.decodeFrom(data, offset);
		// The tag, lengths and completion state are copied from the chosen element.
		tagByte = chosen.tagByte;
		headerLength = chosen.headerLength;
		bodyLength = chosen.bodyLength;
		complete = chosen.complete;
		return offset;
	}
}
