package LanneTro;

/**
 * Dss-Sig-Value ::= SEQUENCE { r INTEGER, s INTEGER }, the signature of DSA and ECDSA. The integers
 * are held as their big-endian bytes in the content of each part.
 */
class DsaSignatureValue extends Asn1Object2
{
	DefaultWriter r = new DefaultWriter();
	DefaultWriter s = new DefaultWriter();

	public DsaSignatureValue()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		r.writeContent(temp);
		s.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = r.decodeFrom(data, offset);
		if (!r.complete)
			return offset;
		offset = s.decodeFrom(data, offset);
		if (!s.complete)
			return offset;
		return decodeEnd(data, offset);
	}
}
