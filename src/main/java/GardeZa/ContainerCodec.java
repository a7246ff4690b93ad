/*
 * Encodes and decodes a container with tag 0x30 that holds a header part followed by a body part.
 * Encoding writes both parts into a temporary writer and emits them wrapped under the tag.
 * Decoding parses them in that order and stops at the first part that does not parse, returning
 * the index reached so far.
 */
package GardeZa;

class ContainerCodec extends ByteFilter2 {

	EmptyCommand headerCodec;
	BodyCodec bodyCodec;

	public ContainerCodec() {
		headerCodec = new EmptyCommand();
		bodyCodec = new BodyCodec();
		tag = 0x30;
	}

	@Override
	public void encode(ByteWriter3 out) throws CodedException2 {
		final ByteWriter3 contents = new ByteWriter3();
		headerCodec.encode(contents);
		bodyCodec.encode(contents);
		contents.setTagOverride(tag);
		out.writeRaw(contents.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] data, int index) {
		index = headerCodec.parse(data, index);
		if (!headerCodec.parsed) {
			return index;
		}
		index = bodyCodec.parse(data, index);
		if (!bodyCodec.parsed) {
			return index;
		}
		index = parseRemaining(data, index);
		return index;
	}
}
