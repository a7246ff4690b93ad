package GardeZa;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }, the
 * signer identifier of a CMS SignerInfo. The parts have the types of the TBSCertificate's issuer
 * and serial number.
 */
class SignerIdentifier extends AsnDecoder
{
	RdnSequenceCodec issuer = new RdnSequenceCodec();
	ByteStreamBase serialNumber = new ByteStreamBase();

	public SignerIdentifier()
	{
		this.expectedTag = 0x30;
	}

	@Override
	public void encodeTo(DerBuffer out) throws ProtocolException
	{
		DerBuffer buffer = new DerBuffer();
		this.issuer.encodeTo(buffer);
		this.serialNumber.encodeTo(buffer);
		buffer.setEncodeTag(expectedTag);
		out.appendEncoded(buffer.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] data, int pos)
	{
		pos = this.issuer.decode(data, pos);
		// Decoding stops at the first part not read to its end, and returns the offset reached.
		if (!this.issuer.complete)
			return pos;
		pos = this.serialNumber.decode(data, pos);
		if (!this.serialNumber.complete)
			return pos;
		return this.skipEndOfContents(data, pos);
	}
}
