/*
 * Encodes two child elements in a fixed order under expectedTag, and decodes them back in that
 * same order.
 */
package GardeZa;

/**
 * Two elements encoded together in one constructed element
 */
class ChainedCodec2 extends GeneralNameValue
{
	StatementWrapper encoder = new StatementWrapper();
	SslHandlerAdapter decoder = new SslHandlerAdapter();

	public ChainedCodec2()
	{
		expectedTag = 48;
	}
	@Override
	public void encodeTo(BerCodec enc) throws BerException
	{
		// Both children go into a scratch codec first, so that the outer element can be built
		// around them.
		BerCodec enc2 = new BerCodec();
		encoder.encodeTo(enc2);
		decoder.encodeTo(enc2);
		enc2.setIdentifier(expectedTag);
		enc.writeBytes(enc2.buildPacket());
	}
	@Override
	protected int decodeContent(byte data[], int offset)
	{
		int len = offset;
		// first element
		len = encoder.decode(data, len);
		// If the first element is incomplete, this returns the offset reached; the second element
		// is only read once the first is done.
		if (!encoder.done) return len;
		// second element
		len = decoder.decode(data, len);
		if (!decoder.done) return len;
		return completeDecode(data, len);
	}
}
