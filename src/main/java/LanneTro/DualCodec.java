/*
 * Codec for a SEQUENCE (tag 48) of two NsRecordWriter elements: encoding writes head then tail
 * into a buffer and tags it, and decoding reads them in that same order.
 */
package LanneTro;

class DualCodec extends BerDecoder
{
	NsRecordWriter headCodec = new NsRecordWriter();
	NsRecordWriter tailCodec = new NsRecordWriter();

	// tag 48: a SEQUENCE holding the two elements
	public DualCodec()
	{
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo( DerWriter3 out ) throws ConfigException
	{
		DerWriter3 contents = new DerWriter3();
		headCodec.encodeTo( contents );
		tailCodec.encodeTo( contents );
		contents.setTagNumber( this.expectedTag );
		out.appendBytes( contents.finish() );
	}

	@Override
	protected int readContent( byte[] data, int offset )
	{
		int start = headCodec.readNext( data, offset );
		// Returns the current offset as soon as an element is incomplete, so decoding can continue
		// later.
		if (!headCodec.complete)
			return start;
		start = tailCodec.readNext( data, start );
		if (!tailCodec.complete)
			return start;

		return skipEndOfContents( data, start );
	}
}
