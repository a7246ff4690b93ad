/*
 * Encodes and decodes a constructed element with tag 0x30 holding three sub-elements in fixed
 * order. encode writes the parts into a temporary buffer, tags it and appends it; decodeContent
 * reads them back in the same order.
 */
package LanneTro;

class SequenceField extends CodecBase {

	CodeEncoder firstPart = new CodeEncoder();
	CodeEncoder secondPart = new CodeEncoder();
	CodeEncoder thirdPart = new CodeEncoder();

	public SequenceField() {
		tag = 0x30;
	}

	@Override
	public void encode(BerCodec buffer) throws PacketException {
		OutputBuffer temp = new OutputBuffer();
		firstPart.encode(temp);
		secondPart.encode(temp);
		thirdPart.encode(temp);
		temp.setTag(tag);
		buffer.appendData(temp.encode());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) {

		// Decoding stops at the first part that does not finish and returns the offset reached;
		// finishDecode runs only once all three decode.
		offset = firstPart.decodeFrom(buffer, offset);
		if (!firstPart.decoded) {
			return offset;
		}

		offset = secondPart.decodeFrom(buffer, offset);
		if (!secondPart.decoded) {
			return offset;
		}

		offset = thirdPart.decodeFrom(buffer, offset);
		if (!thirdPart.decoded) {
			return offset;
		}

		return finishDecode(buffer, offset);

	}

}
