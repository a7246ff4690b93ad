package GardeZa;

/**
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }, the domain parameters of a DSA key,
 * each integer held as its big-endian bytes.
 */
class DsaParameters extends AsnDecoder
{
	DsaPublicKey p = new DsaPublicKey();
	DsaPublicKey q = new DsaPublicKey();
	DsaPublicKey g = new DsaPublicKey();

	public DsaParameters()
	{
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(DerBuffer output) throws ProtocolException
	{
		DerBuffer content = new DerBuffer();
		this.p.encodeTo(content);
		this.q.encodeTo(content);
		this.g.encodeTo(content);
		content.setEncodeTag(this.expectedTag);
		output.appendData(content.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		// Decoding stops at the first part not read yet and returns the offset reached, so a later
		// call can resume.
		offset = this.p.decode(data, offset);
		if (!this.p.decoded)
			return offset;
		offset = this.q.decode(data, offset);
		if (!this.q.decoded)
			return offset;
		offset = this.g.decode(data, offset);
		if (!this.g.decoded)
			return offset;
		return this.skipEndOfContents(data, offset);
	}
}
