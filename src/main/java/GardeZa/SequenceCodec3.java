/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 0x30) of three parts in fixed order: an integer
 * field, a composite body and a third element.
 */
package GardeZa;

class SequenceCodec3 extends AsnDecoder
{
	IntegerField headerCodec = new IntegerField();
	CompositeCodec2 bodyCodec = new CompositeCodec2();
	ScheduledTask trailerCodec = new ScheduledTask();


	public SequenceCodec3()
	{
		this.expectedTag = 0x30;
	}


	@Override
	public void encodeTo(DerBuffer all) throws ProtocolException
	{
		// Parts are encoded into a separate buffer first, so the outer tag and length can wrap
		// their combined bytes.
		DerBuffer buffer = new DerBuffer();


		this.headerCodec.encodeTo(buffer);

		this.bodyCodec.encodeTo(buffer);

		this.trailerCodec.encodeTo(buffer);


		buffer.setEncodeTag(expectedTag);

		all.appendEncoded(buffer.buildEncoding());
	}



	@Override
	protected int decodeContent(byte[] all, int start)
	{
		start = this.headerCodec.decode(all, start);
		
		// Decoding stops at the first unfinished part and returns the offset reached;
		// end-of-contents is skipped only after all three finish.
		if(!this.headerCodec.complete)
			return start;
		
		start = this.bodyCodec.decode(all, start);
		
		if(!this.bodyCodec.complete)
			return start;

		start = this.trailerCodec.decode(all, start);
		
		if(!this.trailerCodec.decoded)
			return start;
		
		return this.skipEndOfContents(all, start);
	}
	
}
