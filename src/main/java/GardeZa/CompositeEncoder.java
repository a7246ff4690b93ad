/*
 * Encodes and decodes a tagged group of three child codecs, the third of which is optional.
 * Encoding writes the children into a nested writer, puts this object's tag on it and appends the
 * bytes to the parent. Decoding runs the children in order and returns early while one is still
 * incomplete. It decides once, by peeking at the next tag, whether the optional child is present.
 */
package GardeZa;

class CompositeEncoder extends ByteFilter2 {
	ContainerCodec headerEncoder = new ContainerCodec();
	ByteArrayPacket bodyEncoder = new ByteArrayPacket();
	ValueDecoder optionalEncoder = new ValueDecoder();

	private boolean initialized = false;

	/**
	 * Constructor
	 *
	 */
	public CompositeEncoder() {
		tag = 48;
	}

	@Override
	public void encode(ByteWriter3 writeParent) throws CodedException2 {
		ByteWriter3 encoder = new ByteWriter3();

		headerEncoder.encode(encoder);
		bodyEncoder.encode(encoder);

		if (optionalEncoder.isPresent())
			optionalEncoder.encode(encoder);

		encoder.setTag(tag);
		writeParent.append(encoder.toBytes());
	}

	@Override
	protected int decodeContent(byte[] buf, int offset) {
		int endOffset = headerEncoder.decode(buf, offset);
		if (!headerEncoder.decoded)
			return endOffset;

		endOffset = bodyEncoder.decode(buf, endOffset);
		if (!bodyEncoder.decoded)
			return endOffset;

		// Presence is decided only once. When no bytes remain after the second child, the flag
		// stays unset, so a later call with more data can decide it.
		if (!initialized) {
			if (endOffset >= buf.length)
				return endOffset;

			this.initialize(buf, endOffset);
		}

		if (optionalEncoder.isPresent()) {
			endOffset = optionalEncoder.decode(buf, endOffset);
		}

		return this.finishDecode(buf, endOffset);
	}

	private void initialize(byte[] buf, int offset) {
		// the optional element is present when the next tag is 2
		boolean optacq = (readTag(buf, offset) == 2);
		optionalEncoder.setPresent(optacq);

		// we are now initialized
		initialized = true;
	}
}
