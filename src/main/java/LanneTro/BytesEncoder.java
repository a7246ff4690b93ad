package LanneTro;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }
 * (PKCS #7). The content is kept as a generic element; the bytes of a data content
 * (1.2.840.113549.1.7.1) also go to the sink, when one is given.
 */
class BytesEncoder extends AbstractEncoder {
	ObjectIdentifier3 contentType = new ObjectIdentifier3();
	ContentInfoHolder content = new ContentInfoHolder(0xA0);
	private ByteSink3 sink = null;
	private boolean sinkWritten = false;

	public BytesEncoder() {
		expectedTag = 0x30;
	}

	public BytesEncoder(ByteSink3 sink) {
		this();
		this.sink = sink;
	}

	@Override
	public void encodeTo(DerEncoder out) throws SshException {
		DerEncoder contents = new DerEncoder();
		contentType.encodeTo(contents);
		// The content is written only while it is marked present and has a value.
		if (content.isPresent() && content.element != null)
			content.encodeTo(contents);
		contents.setTag(expectedTag);
		out.writeEncoded(contents.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset = contentType.decodeStep(data, offset);
		if (!contentType.complete)
			return offset;

		// Waits for more data before deciding whether the optional content is there.
		if (offset >= data.length)
			return offset;
		// The content is absent when the sequence ends after the content type.
		if ((indefinite && offset + 1 < data.length && unsignedAt(data, offset) == 0 && unsignedAt(data, offset + 1) == 0)
				|| (!indefinite && contentType.headerLength + contentType.length >= length)) {
			content.setPresent(false);
			return skipEndOfContents(data, offset);
		}

		offset = content.decodeStep(data, offset);
		if (!content.complete)
			return offset;
		// A data content goes to the sink once, when it has been read.
		if (sink != null && !sinkWritten && contentType.oid.equals("1.2.840.113549.1.7.1") && content.element != null) {
			sinkWritten = true;
			sink.write(content.element.content, 0, content.element.content.length);
		}
		return skipEndOfContents(data, offset);
	}
}
