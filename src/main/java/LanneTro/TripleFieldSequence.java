/*
 * Encodes and decodes three BigIntegerField values in a fixed order under tag 48.
 */
package LanneTro;

class TripleFieldSequence extends Asn1Object
{
	BigIntegerField first = new BigIntegerField();
	BigIntegerField second = new BigIntegerField();
	BigIntegerField third = new BigIntegerField();

	public TripleFieldSequence()
	{
		tag = 48;
	}

	@Override
	public void encodeTo(FieldWriter xb) throws ServiceException
	{
		// The fields are written into a scratch writer first, so the tagged encoding can wrap
		// their combined bytes.
		FieldWriter o1 = new FieldWriter();

		this.first.encode( o1 );
		this.second.encode( o1 );
		this.third.encode( o1 );

		o1.setTagByte( this.tag );
		xb.append( o1.buildEncoding() );
	}

	@Override
	protected int readContent(byte[] src, int offset)
	{
		offset = this.first.decode(src, offset);

		// An incomplete field stops decoding and returns the offset reached. finishDecode runs
		// only after all three fields are complete.
		if (!this.first.complete) return offset;

		offset = this.second.decode(src, offset);

		if (!this.second.complete) return offset;

		offset = this.third.decode(src, offset);

		if (!this.third.complete) return offset;

		return this.finishDecode(src, offset);
	}
}
