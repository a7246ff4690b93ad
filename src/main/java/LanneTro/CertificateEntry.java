package LanneTro;

/**
 * ExtendedCertificateOrCertificate ::= CHOICE { certificate Certificate, extendedCertificate [0]
 * ExtendedCertificate } (CMS CertificateChoices), one element of ExtendedCertificateSet. Decoding
 * can be resumed when the input arrives in parts.
 */
class CertificateEntry extends Asn1Object2
{
	CertificateData certificate = null;

	public CertificateEntry()
	{
	}

	/** Decodes a whole DER certificate. */
	public void decodeFrom(byte[] data) throws EncodingException { load(data); }

	public byte[] getEncoded() { return encode(); }

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		if (certificate == null)
			throw new EncodingException(226, "None of the choices were specified in ExtendedCertificateOrCertificate.");
		certificate.writeContent(output);
	}

	@Override
	public int decodeFrom(byte[] data, int offset) throws EncodingException
	{
		if (complete)
			return offset;
		if (certificate == null)
		{
			// With no bytes available, decoding waits for more input.
			if (offset >= data.length)
				return offset;
			// Tag 48 marks the plain certificate; the extended form [0] is not read here.
			if (peekTag(data, offset) != 48)
				throw new EncodingException(222, "Unrecognized ASN type found in ExtendedCertificateOrCertificate.");
			certificate = new CertificateData();
		}
		offset = certificate.decodeFrom(data, offset);
		// The tag, lengths and completion state are copied from the chosen element.
		tagByte = certificate.tagByte;
		headerLength = certificate.headerLength;
		bodyLength = certificate.bodyLength;
		complete = certificate.complete;
		return offset;
	}
}
