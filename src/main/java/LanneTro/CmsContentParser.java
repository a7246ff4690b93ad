package LanneTro;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }
 * (PKCS #7), on the BerDecoder base. Signed-data content (1.2.840.113549.1.7.2) is read into an
 * ExtensionsMessage; other content stays a generic element.
 */
class CmsContentParser extends BerDecoder
{
	ObjectIdentifier2 contentType = new ObjectIdentifier2();
	ContentBuffer contentBuffer = new ContentBuffer();
	// Receives the bytes of a data content, and is handed on to signed-data content; null keeps
	// the content in the element only.
	private ByteWriter sink = null;
	private boolean sinkWritten = false;

	public CmsContentParser()
	{
		expectedTag = 0x30;
	}

	public CmsContentParser(ByteWriter sink)
	{
		this();
		this.sink = sink;
	}

	@Override
	public void encodeTo(DerWriter3 out) throws ConfigException
	{
		DerWriter3 contents = new DerWriter3();
		contentType.encodeTo(contents);
		// The content is written only while it is marked present and has a value.
		if (contentBuffer != null && contentBuffer.isAllowEmpty() && contentBuffer.inner != null)
			contentBuffer.encodeTo(contents);
		contents.setTagNumber(expectedTag);
		out.appendBytes(contents.finish());
	}

	@Override
	protected int readContent(byte[] data, int offset)
	{
		offset = contentType.readNext(data, offset);
		if (!contentType.complete)
			return offset;

		// Waits for more data before deciding whether the optional content is there.
		if (offset >= data.length)
			return offset;
		// The content is absent when the sequence ends after the content type.
		if ((indefinite && readsEndOfContents(data, offset))
			|| (!indefinite && contentType.headerLength + contentType.length >= length))
		{
			contentBuffer.setAllowEmpty(false);
			return skipEndOfContents(data, offset);
		}

		if (contentType.oidString.equals("1.2.840.113549.1.7.2"))
			offset = contentBuffer.decodeWith(data, offset, (sink == null) ? new ExtensionsMessage() : new ExtensionsMessage(sink));
		else
			offset = contentBuffer.readNext(data, offset);
		if (!contentBuffer.complete)
			return offset;
		// A data content (1.2.840.113549.1.7.1) goes to the sink once, when it has been read.
		if (sink != null && !sinkWritten && contentType.oidString.equals("1.2.840.113549.1.7.1") && contentBuffer.inner != null)
		{
			sinkWritten = true;
			sink.write(contentBuffer.inner.content, 0, contentBuffer.inner.content.length);
		}

		return skipEndOfContents(data, offset);
	}

	private boolean readsEndOfContents(byte[] data, int offset)
	{
		return offset + 1 < data.length && unsignedByte(data, offset) == 0 && unsignedByte(data, offset + 1) == 0;
	}
}
