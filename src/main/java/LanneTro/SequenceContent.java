package LanneTro;

/**
 * ContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, content [0] EXPLICIT ANY OPTIONAL }
 * (PKCS #7). The content is kept as an element of the tag read; the bytes of a data content
 * (1.2.840.113549.1.7.1) also go to the sink, when one is given.
 */
class SequenceContent extends Asn1Object {
	ObjectIdentifier contentType = new ObjectIdentifier();
	ChainedField content = new ChainedField(0xA0);
	private DataSink2 sink = null;
	private boolean sinkWritten = false;

	public SequenceContent() {
		tag = 48;
		// The content may be of any type: its tag is taken as read.
		content.nextField = new Asn1Object();
		content.nextField.setCheckTag(false);
	}

	public SequenceContent(DataSink2 sink) {
		this();
		this.sink = sink;
	}

	@Override
	public void encodeTo(FieldWriter out) throws ServiceException {
		FieldWriter contents = new FieldWriter();
		contentType.encodeTo(contents);
		// The content is written only while it is marked present.
		if (content.isPresent())
			content.encodeTo(contents);
		contents.setTagByte(tag);
		out.append(contents.buildEncoding());
	}

	@Override
	protected int readContent(byte[] data, int offset) {
		offset = contentType.readNext(data, offset);
		if (!contentType.complete)
			return offset;

		// The content is absent when the sequence ends after the content type.
		if (!indefinite && contentType.headerLength + contentType.length >= length) {
			content.setPresent(false);
			return skipEndOfContents(data, offset);
		}
		// Waits for more data before deciding whether the optional content is there.
		if (offset + 1 >= data.length)
			return offset;
		if (indefinite && unsignedByte(data, offset) == 0 && unsignedByte(data, offset + 1) == 0) {
			content.setPresent(false);
			return skipEndOfContents(data, offset);
		}

		offset = content.readNext(data, offset);
		if (!content.complete)
			return offset;
		content.nextField.adoptTag();
		// A data content goes to the sink once, when it has been read.
		if (sink != null && !sinkWritten && "1.2.840.113549.1.7.1".equals(contentType.value)) {
			sinkWritten = true;
			sink.write(content.nextField.content, 0, content.nextField.content.length);
		}
		return skipEndOfContents(data, offset);
	}
}
