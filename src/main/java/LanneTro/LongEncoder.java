package LanneTro;

/**
 * An INTEGER (tag 2) whose value fits in 32 bits, such as a version number.
 */
class LongEncoder extends AbstractEncoder {

	int value;

	public LongEncoder() {
		expectedTag = 2;
	}

	@Override
	public void encodeTo(DerEncoder der) throws SshException {
		der.writeTagLength(value, expectedTag);
	}

	@Override
	protected void onComplete() {
		// Larger values do not fit the int value.
		if (length > 4)
			throw new SshException(446, "Error decoding.");

		// Sign-extended from the top bit of the first byte, so FF 7F gives -129.
		value = (content[0] & 0x80) != 0 ? -1 : 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (content[i] & 0xff);
	}
}
