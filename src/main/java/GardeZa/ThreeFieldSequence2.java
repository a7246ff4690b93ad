package GardeZa;

/**
 * A SEQUENCE made of header, body and trailer that are encoded and decoded in that order.
 */
class ThreeFieldSequence2 extends GeneralNameValue {
	// //////////////////////////////////////////////////////////////////////////////
	// Fields
	// Header value
	IntegerField2 headerField = new IntegerField2();
	// Body value
	AttributeItemBase bodyField = new AttributeItemBase();
	// Trailer value
	ContentInfoParser trailerField = new ContentInfoParser();

	// //////////////////////////////////////////////////////////////////////////////
	// CTOR
	public ThreeFieldSequence2() {
		// 48 is 0x30, the constructed SEQUENCE tag.
		expectedTag = 48;
	}

	public ThreeFieldSequence2(ByteSink3 tag) {
		// UNI 16
		expectedTag = 48;
		trailerField = new ContentInfoParser(tag);
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Overidden methods
	@Override
	public void encodeTo(BerCodec codec) throws ApiException {
		// Children are written to a temporary codec so the outer length covers all three before
		// wrapping.
		BerCodec temp = new BerCodec();

		// Emit header
		headerField.encodeTo(temp);

		// Emit body
		bodyField.encodeTo(temp);

		// Emit trailer
		trailerField.encodeTo(temp);

		// Set type as identifier
		temp.setIdentifier(expectedTag);

		// Add data as subpackage
		codec.appendPacket(temp.buildPacket());
	}

	/**
	 * Stops at the first child that fails to decode and returns its offset without consuming the
	 * sequence end.
	 */
	@Override
	protected int decodeContent(byte[] bytes, int offset) {
		// Decode header
		offset = headerField.decode(bytes, offset);

		// Header not decoded, terminate
		if (!headerField.done)
			return offset;

		// Decode body
		offset = bodyField.decode(bytes, offset);

		// Body not decoded, terminate
		if (!bodyField.decoded)
			return offset;

		// Decode trailer
		offset = trailerField.decode(bytes, offset);

		// Trailer not decoded, terminate
		if (!trailerField.done)
			return offset;

		return decodeEnd(bytes, offset);
	}

	// //////////////////////////////////////////////////////////////////////////////

}
