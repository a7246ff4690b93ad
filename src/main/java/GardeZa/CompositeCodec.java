package GardeZa;

/**
 * Encodes and decodes a sequence made of a header element followed by a
 * body element.
 */
class CompositeCodec extends AsnDecoder
{
	ReservedBase headerCodec;
	AttributeSetEncoder bodyCodec;

	public CompositeCodec()
	{
		headerCodec = new ReservedBase();
		bodyCodec = new AttributeSetEncoder();
		expectedTag = 0x30;
	}

	/**
	 * Encodes this tree into the DerBuffer.
	 */
	@Override
	public void encodeTo(DerBuffer dout) throws ProtocolException
	{
		// Header and body are written into one buffer so the sequence tag wraps both together.
		DerBuffer headerDout = new DerBuffer();

		headerCodec.encodeTo(headerDout);
		bodyCodec.encodeTo(headerDout);

		headerDout.setSequenceTag();
		dout.appendData(headerDout.buildEncoding());
	}

	/**
	 * Decodes the content and returns the offset reached
	 * in the buffer.
	 */
	@Override
	protected int decodeContent(byte [] buf, int off)
	{
		off = headerCodec.decode(buf, off);
		// Stops at the header if it did not decode, returning the offset reached so far without
		// reading the body.
		if(!headerCodec.complete) return off;

		off = bodyCodec.decode(buf, off);
		if(!bodyCodec.complete) return off;

		// Skips any end-of-contents marker so the offset returned lies past the whole sequence.
		off = skipEndOfContents(buf, off);
		return off;
	}
}
