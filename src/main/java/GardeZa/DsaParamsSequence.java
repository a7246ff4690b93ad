package GardeZa;

/**
 * Dss-Parms ::= SEQUENCE { p INTEGER, q INTEGER, g INTEGER }, the domain parameters of a DSA key
 * as the BER elements read them; each integer keeps its big-endian bytes as its content.
 */
class DsaParamsSequence extends AbstractSequence2
{
	DhParameters p = new DhParameters();
	DhParameters q = new DhParameters();
	DhParameters g = new DhParameters();

	public DsaParamsSequence()
	{
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(BerBuffer writer) throws ErrorUtil
	{
		BerBuffer bw = new BerBuffer();
		this.p.encodeTo(bw);
		this.q.encodeTo(bw);
		this.g.encodeTo(bw);
		bw.setTag(this.expectedTag);
		writer.appendBytes(bw.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] bytes, int position)
	{
		// Decoding stops at the first part not read yet and returns the position reached, so a
		// later call can resume.
		int current = this.p.decodeFrom(bytes, position);
		if (!this.p.complete)
			return current;
		current = this.q.decodeFrom(bytes, current);
		if (!this.q.complete)
			return current;
		current = this.g.decodeFrom(bytes, current);
		if (!this.g.complete)
			return current;
		return skipEoc(bytes, current);
	}
}
