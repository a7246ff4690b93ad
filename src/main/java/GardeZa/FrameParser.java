package GardeZa;

/**
 * Steps through a header made of fixed fields followed by optional fields
 * that are selected by a flag byte.
 */
class FrameParser extends BodyLengthTracker {

	int flags = 0;
	/**
	 * Each state reads the number of bytes set with setExpectedLength. An expected length of 0
	 * ends the header.
	 */
	int state = 100;
	ByteBuffer2 buffer3 = new ByteBuffer2();

	public FrameParser() {
		super();

		// The first 3 bytes are consumed without being inspected.
		setExpectedLength(3);
		state = 100;
	}

	/* (non-Javadoc)
	 * @see BodyLengthTracker#onChunk(byte[], int, int)
	 */
	@Override
	public void onChunk(byte[] buffer, int offset, int len) {
		switch (state) {
		case 100:
			state = 110; // next state
			setExpectedLength(1); // expect 1 byte
			break;
		case 110:
			// Bits 4, 8, 0x10 and 2 select the optional fields, which are read in that order.
			flags = buffer[offset];

			// advance
			state = 120;
			setExpectedLength(6);
			break;
		case 120: // optional fields selected by the flags
			if ((flags & 4) != 0) {
				state = 130;
				setExpectedLength(2);
			} else if ((flags & 8) != 0) {
				state = 140;
				setExpectedLength(1);
			} else if ((flags & 0x10) != 0) {
				state = 150;
				setExpectedLength(1);
			} else if ((flags & 2) != 0) {
				state = 160;
				setExpectedLength(2);
			} else {
				setExpectedLength(0);
			}
			break;
		case 130: // little-endian length of the following field
			// Two bytes, low byte first. For example, 0x05 0x01 gives 261.
			int errLen = (buffer[offset] & 0xff) + ((buffer[offset + 1] & 0xff) << 8);

			// skip
			if (errLen > 0) {
				state = 131;
				setExpectedLength(errLen);
			} else if ((flags & 8) != 0) {
				state = 140;
				setExpectedLength(1);
			} else if ((flags & 0x10) != 0) {
				state = 150;
				setExpectedLength(1);
			} else if ((flags & 2) != 0) {
				state = 160;
				setExpectedLength(2);
			} else {
				setExpectedLength(0);
			}
			break;
		case 131: // field contents (skipped)
			setExpectedLength(0);

			// next step
			if ((flags & 8) != 0) {
				state = 140;
				setExpectedLength(1);
			} else if ((flags & 0x10) != 0) {
				state = 150;
				setExpectedLength(1);
			} else if ((flags & 2) != 0) {
				state = 160;
				setExpectedLength(2);
			} else {
				setExpectedLength(0);
			}
			break;
		case 140: // zero-terminated field
			// Reads one byte at a time until it reaches the terminating zero.
			byte current = (byte) (buffer[offset] & 0xff);

			if (current == 0) {
				if ((flags & 0x10) != 0) {
					state = 150;
					setExpectedLength(1);
				} else if ((flags & 2) != 0) {
					state = 160;
					setExpectedLength(2);
				} else {
					setExpectedLength(0);
				}
			}
			break;
		case 150: // zero-terminated field
			current = (byte) (buffer[offset] & 0xff);

			if (current == 0) {
				if ((flags & 2) != 0) {
					state = 160;
					setExpectedLength(2);
				} else {
					setExpectedLength(0);
				}
			}
			break;
		case 160: // last two bytes
			// The two bytes are not inspected.
			setExpectedLength(0);
			break;
		}
	}
}
