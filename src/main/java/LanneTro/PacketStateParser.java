/*
 * Walks a fixed header layout one step per chunk, with each state calling setRemaining to request
 * the byte count its successor reads. The parser skips 3 leading bytes, reads one flag byte, then
 * skips 6 more. Flag bits then choose the optional fields, in this fixed order: 4 gives a
 * little-endian length followed by that many data bytes, 8 and 0x10 each give a zero-terminated
 * field, and 2 gives 2 final bytes. setRemaining(0) is requested once no field is left.
 */
package LanneTro;

class PacketStateParser extends LengthBuffer {

	static final int STATE_START        = 100;
	static final int STATE_READ_FLAGS   = 110;
	static final int STATE_DISPATCH     = 120;
	static final int STATE_READ_LENGTH  = 130;
	static final int STATE_READ_DATA    = 131;
	static final int STATE_SKIP_PADDING = 140;
	static final int STATE_SKIP_TRAILER = 150;
	static final int STATE_FINISH       = 160;

	/**
	 * Holds the byte read in STATE_READ_FLAGS; the bits tested are only 2, 4, 8 and 0x10, so sign
	 * extension of the byte does not affect them.
	 */
	int flags = 0;
	int state = STATE_START;

	public PacketStateParser() {
		// The first 3 bytes are consumed by STATE_START without being inspected.
		setRemaining(3);
		state = STATE_START;
	}

	/**
	 * State processing.
	 */
	@Override
	public void onChunk(final byte[] buf, int offset, int len) {
		int  length = 0;

		switch (state) {
		case STATE_READ_FLAGS:
			flags = buf[offset];
			state = STATE_DISPATCH;
			// The 6 bytes after the flag byte are consumed by STATE_DISPATCH without being
			// examined.
			setRemaining(6);
			break;

		case STATE_START:
			state = STATE_READ_FLAGS;
			setRemaining(1);
			break;

		case STATE_DISPATCH:
			// The checks run from the earliest field to the latest, so with flags 0x0C the length
			// field is read first and the zero-terminated field comes after the data.
			if ((flags & 4) != 0) {
				state = STATE_READ_LENGTH;
				setRemaining(2);
				break;
			}
			if ((flags & 8) != 0) {
				state = STATE_SKIP_PADDING;
				setRemaining(1);
				break;
			}
			if ((flags & 0x10) != 0) {
				state = STATE_SKIP_TRAILER;
				setRemaining(1);
				break;
			}
			if ((flags & 2) != 0) {
				state = STATE_FINISH;
				setRemaining(2);
				break;
			}
			setRemaining(0);
			break;

		case STATE_READ_LENGTH:
			// Little-endian 16-bit length.
			length  = (buf[offset++] & 0x000000FF);
			// Example: the bytes 0x05 0x01 give 5 + (1 << 8) = 261 data bytes.
			length += (buf[offset++] & 0x000000FF) << 8;

			// A zero length skips STATE_READ_DATA and moves on to the same later-field checks that
			// dispatch uses.
			if (length > 0) {
				state = STATE_READ_DATA;
				setRemaining(length);
				break;
			}
			if ((flags & 8) != 0) {
				state = STATE_SKIP_PADDING;
				setRemaining(1);
				break;
			}
			if ((flags & 0x10) != 0) {
				state = STATE_SKIP_TRAILER;
				setRemaining(1);
				break;
			}
			if ((flags & 2) != 0) {
				state = STATE_FINISH;
				setRemaining(2);
				break;
			}
			setRemaining(0);
			break;

		case STATE_READ_DATA:
			// The data bytes themselves are not inspected; only the remaining flag checks decide
			// what follows.
			setRemaining(0);
			if ((flags & 8) != 0) {
				state = STATE_SKIP_PADDING;
				setRemaining(1);
				break;
			}
			if ((flags & 0x10) != 0) {
				state = STATE_SKIP_TRAILER;
				setRemaining(1);
				break;
			}
			if ((flags & 2) != 0) {
				state = STATE_FINISH;
				setRemaining(2);
				break;
			}
			setRemaining(0);
			break;

		case STATE_SKIP_PADDING:
			// One byte is requested at a time, and only a zero byte ends the field; the cast and
			// mask leave the byte unchanged, so this is simply a test for 0.
			if ((byte) (buf[offset] & 0xFF) == 0) {
				if ((flags & 0x10) != 0) {
					state = STATE_SKIP_TRAILER;
					setRemaining(1);
					break;
				}
				if ((flags & 2) != 0) {
					state = STATE_FINISH;
					setRemaining(2);
					break;
				}
				setRemaining(0);
			}
			// On a nonzero byte neither state nor remaining is changed, so the next byte is
			// handled by this same state.
			break;

		case STATE_SKIP_TRAILER:
			if ((byte) (buf[offset] & 0xFF) == 0) {
				if ((flags & 2) != 0) {
					state = STATE_FINISH;
					setRemaining(2);
					break;
				}
				setRemaining(0);
			}
			break;

		case STATE_FINISH:
			// The 2 final bytes are not checked; the parse ends here.
			setRemaining(0);
			break;
		}
	}
}
