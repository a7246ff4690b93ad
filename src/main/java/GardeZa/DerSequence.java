/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 48) of two DhParameters values, in the same order
 * both ways.
 */
package GardeZa;

class DerSequence extends AbstractSequence2
{
	DhParameters first = new DhParameters();
	DhParameters second = new DhParameters();

	public DerSequence()
	{
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(BerBuffer writer) throws ErrorUtil
	{
		BerBuffer bw = new BerBuffer();
		this.first.encodeTo(bw);
		this.second.encodeTo(bw);
		bw.setTag(this.expectedTag);
		writer.appendBytes(bw.buildEncoded());
	}

	/**
	 * Returns where the first incomplete element stopped, or skips an end-of-contents marker once
	 * both are read.
	 */
	@Override
	protected int decodeContent(byte[] bytes, int position)
	{
		int current = position;

		current = this.first.decodeFrom(bytes, current);

		if (!this.first.complete)
		{
			return (current);
		}

		current = this.second.decodeFrom(bytes, current);

		if (!this.second.complete)
		{
			return (current);
		}

		return (skipEoc(bytes, current));
	}
}
