package LanneTro;

/**
 * An explicit context tag around one nested element, such as [0] (160, 0xA0).
 */
class ContentInfoHolder extends AbstractEncoder {

	AbstractEncoder element = null;

	public ContentInfoHolder(int tag) {
		expectedTag = tag;
	}

	@Override
	public void encodeTo(DerEncoder der) throws SshException {
		DerEncoder inner = new DerEncoder();
		element.encodeTo(inner);
		inner.setTag(expectedTag);
		der.writeEncoded(inner.buildEncoded());
	}

	/**
	 * Reads the wrapper's header and then the nested element; defaultElement is used only when no
	 * element was set beforehand.
	 */
	public int decode(byte[] in, int offset, AbstractEncoder defaultElement) throws SshException {
		if (complete)
			return offset;
		if (!headerParsed) {
			offset = readHeader(in, offset);
			if (!headerParsed)
				return offset;
			if (checkTag)
				checkTagMatch();
		}
		if (element == null)
			element = defaultElement;
		offset = element.decodeStep(in, offset);
		if (!element.complete)
			return offset;
		return skipEndOfContents(in, offset);
	}

	@Override
	public int decodeStep(byte[] in, int offset) throws SshException {
		// Without a preset element, the nested value is read as a generic element with its own tag.
		AbstractEncoder any = element;
		if (any == null) {
			any = new AbstractEncoder();
			any.setCheckTag(false);
		}
		int next = decode(in, offset, any);
		if (element != null && element.complete && !element.checkTag)
			element.syncTag();
		return next;
	}
}
