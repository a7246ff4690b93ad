package LanneTro;

/**
 * IssuerAndSerialNumber ::= SEQUENCE { issuer Name, serialNumber CertificateSerialNumber }, the
 * signer identifier of a SignerInfo (CMS). The field types are those of TbsCertificate, so a
 * certificate's issuer and serial number can be set on it directly.
 */
class SerialNumberCodec extends Asn1Object2
{
	RdnSequence issuer = new RdnSequence();
	DefaultWriter serialNumber = new DefaultWriter();

	public SerialNumberCodec()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		issuer.writeContent(temp);
		serialNumber.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = issuer.decodeFrom(data, offset);
		if (!issuer.complete)
			return offset;
		offset = serialNumber.decodeFrom(data, offset);
		if (!serialNumber.complete)
			return offset;
		return decodeEnd(data, offset);
	}
}
