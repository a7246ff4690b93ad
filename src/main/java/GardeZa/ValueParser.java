/*
 * Encodes and decodes a wrapper made of an info node that names the content type, followed by
 * content held in a handler registry. decodeContent decodes the info first. It then deactivates
 * the handlers at the end-of-contents bytes or at the declared length. Otherwise it passes the
 * bytes to a handler chosen by the content-type identifier. encode writes the same two parts under
 * tag.
 */
package GardeZa;

////////////////////////////////////////////////////////////////////////////////

class ValueParser extends ByteFilter2

{
	SimpleNode info = new SimpleNode();
	ContentHandlerRegistry handlers = new ContentHandlerRegistry(160);
	private ByteSink3 sink;

public ValueParser()

{
	tag = 48;
}

public ValueParser(ByteSink3 input)

{
	sink = input;
	tag = 48;
}

@Override
public void encode(ByteWriter3 b)
			throws CodedException2

{
	// The parts go into a temporary writer so they can be tagged as one unit before being appended
	// to b.
	ByteWriter3 temp = new ByteWriter3();
	info.encode(temp);
	if (handlers.isActive())
		handlers.encode(temp);
	temp.setTag(tag);
	b.append(temp.toBytes());
}

@Override
protected int decodeContent(byte [] b, int offset)

{
	int off = info.decode(b, offset);
	// While the info is incomplete, only the consumed offset is returned, and the caller supplies
	// more bytes.
	if (!info.complete)
		return off;
	
	int end = info.offset + info.length;
	if (indefiniteLength)
	{
	// Two bytes are needed to test for the end-of-contents pair, so with fewer nothing is decided
	// yet.
	if (off+1 >= b.length)
		return off;
	// end-of-contents octets
	if (byteAt(b, off) == 0)
		if (byteAt(b, off+1) == 0) 
			handlers.setActive(false);
	}
	else if (end >= startIndex + headerLength + contentLength) 
		{
		handlers.setActive(false);
		}

	if (handlers.isActive())
	{
		// An identifier that matches none of these throws code 224.
		if (info.contentType.equals("1.2.840.113549.1.7.3")) 
		off = handlers.decode(b, off, new ChainedCodec3(sink));
		else if (info.contentType.equals("1.2.840.113549.1.7.2")) 
		off = handlers.decode(b, off, new SignaturePacket(sink));
		else if (info.contentType.equals("1.2.840.113549.1.7.1")) 
		off = handlers.decode(b, off, new ChunkedInputFilter(sink));
		else if (info.contentType.equals("1.2.840.113549.1.9.16.1.9")) 
		off = handlers.decode(b, off, new CompressedContent(sink));
		else if (info.contentType.equals("1.2.840.113549.1.7.6")) 
		off = handlers.decode(b, off, new DigestedDataContent());
		else if (info.contentType.equals("1.3.6.1.5.5.7.12.3")) 
		off = handlers.decode(b, off, new SkipFilter());
		else 
			throw new CodedException2(224, "Unrecognized Content-Type object identifier " + info.contentType);
	}
	// Decoding finishes once the handlers are inactive or report that they are complete.
	if (!handlers.isActive() || (handlers.isActive() && handlers.complete)) 
		return finishDecode(b, off);
	return off;
}
}
////////////////////////////////////////////////////////////////////////////////
