/*
 * Encodes and decodes an ASN.1 SEQUENCE (tag 48) holding an object identifier, an algorithm
 * identifier and a context-tagged element: tag 128 ([0] primitive) by default, or 160 ([0]
 * constructed) when built from a ByteSink3.
 */
package GardeZa;

class ContextSequence extends AsnDecoder
{
	ObjectIdentifier3 adapterElement = new ObjectIdentifier3();
	AlgorithmIdentifier valueElement = new AlgorithmIdentifier();
	ChunkFilter chunkElement = null;

	public ContextSequence()
	{
		this.expectedTag = 48;
		this.chunkElement = new ChunkFilter();
		this.chunkElement.setTagNumber(128);
	}

	public ContextSequence(ByteSink3 protectionInfo)
	{
		this.expectedTag = 48;
		this.chunkElement = new ChunkFilter(protectionInfo);
		this.chunkElement.setTagNumber(160);
	}

	/**
	 * Children are encoded into a scratch buffer first so the outer tag and length can wrap their
	 * combined size.
	 */
	@Override
	public void encodeTo(DerBuffer writer) throws ProtocolException
	{
		DerBuffer bw = new DerBuffer();

		this.adapterElement.encodeTo(bw);
		this.valueElement.encodeTo(bw);
		this.chunkElement.encodeTo(bw);
		bw.setEncodeTag(this.expectedTag);

		writer.appendEncoded(bw.buildEncoding());
	}

	/**
	 * Decodes the three children in order, returning at the first incomplete one; after all three,
	 * a trailing end-of-contents marker is skipped.
	 */
	@Override
	protected int decodeContent(byte[] content, int start)
	{
		int current = start;

		current = this.adapterElement.decodeFrom(content, current);

		if (!this.adapterElement.complete)
		{
			return (current);
		}

		current = this.valueElement.decodeFrom(content, current);

		if (!this.valueElement.complete)
		{
			return (current);
		}

		current = this.chunkElement.decodeFrom(content, current);

		if (!this.chunkElement.complete)
		{
			return (current);
		}

		return (skipEndOfContents(content, current));
	}
}
