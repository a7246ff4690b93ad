/*
 * Encodes and decodes a BER SEQUENCE (tag 0x30) of three fixed elements, always in the same order.
 * Encoding gathers the three elements into a temporary codec and appends the result as one packet.
 * Decoding stops at the first element not yet done and returns the offset reached.
 */
package GardeZa;

class Sequence extends GeneralNameValue {

	// elements
	MarkedSectionCodec firstElement = new MarkedSectionCodec();
	SignatureAlgorithm secondElement = new SignatureAlgorithm();
	BytePacket thirdElement = new BytePacket();

	public Sequence() {
		expectedTag = 0x30;
	}

	@Override
	public void encodeTo(final BerCodec out) throws ApiException {

		// Content goes into a separate codec first, so the outer packet can be built around its
		// complete contents.
		final BerCodec temp = new BerCodec();

		firstElement.encodeTo(temp);
		secondElement.encodeTo(temp);
		thirdElement.encodeTo(temp);

		temp.setIdentifier(expectedTag);
		out.appendPacket(temp.buildPacket());
	}

	@Override
	protected int decodeContent(final byte[] value, final int valueOffset) {

		// Later elements are not attempted until the earlier one reports done.
		int offset = firstElement.decode(value, valueOffset);
		if (!firstElement.done) {
			return offset;
		}
		offset = secondElement.decode(value, offset);
		if (!secondElement.done) {
			return offset;
		}
		offset = thirdElement.decode(value, offset);
		if (!thirdElement.done) {
			return offset;
		}

		// Reached only after all three elements finished decoding.
		return decodeEnd(value, offset);
	}
}  /* Sequence */
