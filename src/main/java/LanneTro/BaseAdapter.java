/*
 * Encodes and decodes a SEQUENCE (tag 0x30) made of an algorithm identifier followed by a binary
 * value. Encoding writes both parts into a scratch buffer and then wraps them under the tag.
 * Decoding reads the parts in the same order and returns the current offset as soon as either part
 * fails to decode.
 */
package LanneTro;

class BaseAdapter extends Asn1Type
{
	AlgorithmIdentifierCodec encoder = new AlgorithmIdentifierCodec();
	BinaryValue3 decoder = new BinaryValue3();

	public BaseAdapter() { tag = 0x30; }

	@Override
	public void encode(BerCodec writer) throws DriverException
	{
		OutputBuffer buffer = new OutputBuffer();

		encoder.writeValue(buffer); // gets its own TLV
		decoder.writeValue(buffer);
		buffer.setTag(tag);
		writer.writeChunk(buffer.encode());
	}

	@Override
	protected int decodeContent (byte [] buffer, int bodyOffset) throws DriverException
	{
		bodyOffset = encoder.decode(buffer, bodyOffset);
		if (!encoder.decoded) return bodyOffset;

		bodyOffset = decoder.decode(buffer, bodyOffset);
		if (!decoder.decoded) return bodyOffset;

		return skipEndOfContents(buffer, bodyOffset);
	}
}
