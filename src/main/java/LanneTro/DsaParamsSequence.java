package LanneTro;

/**
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }, the parameters of a DSA key in its
 * algorithm identifier. The integers are held as their big-endian bytes in the content of each part.
 */
class DsaParamsSequence extends Asn1Object2
{
	DefaultWriter p = new DefaultWriter();
	DefaultWriter q = new DefaultWriter();
	DefaultWriter g = new DefaultWriter();

	public DsaParamsSequence()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		p.writeContent(temp);
		q.writeContent(temp);
		g.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = p.decodeFrom(data, offset);
		if (!p.complete)
			return offset;
		offset = q.decodeFrom(data, offset);
		if (!q.complete)
			return offset;
		offset = g.decodeFrom(data, offset);
		if (!g.complete)
			return offset;
		return decodeEnd(data, offset);
	}
}
