/*
 * Decodes quoted-printable bytes that may arrive in pieces. Input is joined to the unfinished tail
 * of the previous call, decoded, and whatever escape is cut off at the end is kept for the next
 * call. Malformed escapes throw PgpException.
 */
package LanneTro;

class QuotedPrintableDecoder {
	// incomplete input left over from the previous call
	byte[] pending = new byte[0];

	public QuotedPrintableDecoder () {
	}

	public byte[] decode (byte[] data, int offset, int len) {
		// The bytes left over from the previous call come first, then the new data.
		byte[] buf = new byte[this.pending.length + len];
		System.arraycopy(this.pending, 0, buf, 0, this.pending.length);
		System.arraycopy(data, offset, buf, this.pending.length, len);

		int i = 0;
		int l = buf.length;
		ByteArrayBuilder bp = new ByteArrayBuilder();
		byte[] aByte = new byte[2];

		while (i < l) {
			int op = i;
			byte c = buf[op++];
			// 61 is '='; every other byte is copied unchanged.
			if (c == 61) {
				if (op >= l) {
					break;
				}
				byte c2 = buf[op++];
				// A second '=' must be followed by CR LF, and the byte after them becomes the
				// first hex digit; fewer than three bytes after it stops decoding until more data
				// arrives.
				if (c2 == 61) {
					if (op + 2 >= l) {
						break;
					}
					if ((buf[op++] != 13) || (buf[op++] != 10)) {
						throw new PgpException(1, "Protocol error.");
					}
					c2 = buf[op++];
				}
				aByte[0] = c2;
				if (op >= l) {
					break;
				}
				aByte[1] = buf[op++];
				// "=" followed by CR LF is a soft line break and adds nothing to the output.
				if ((aByte[0] == 13) && (aByte[1] == 10)) {
					// soft line break
					i = op;
					continue;
				}
				// Each digit must be 0-9, A-F or a-f.
				if (((aByte[0] < 48) || (aByte[0] > 57)) && ((aByte[0] < 65) || (aByte[0] > 70)) && ((aByte[0] < 97) || (aByte[0] > 102))) {
					throw new PgpException(1, "Protocol error.");
				}
				if (((aByte[1] < 48) || (aByte[1] > 57)) && ((aByte[1] < 65) || (aByte[1] > 70)) && ((aByte[1] < 97) || (aByte[1] > 102))) {
					throw new PgpException(1, "Protocol error.");
				}
				// Digit values come from subtracting 87 for a-f, 55 for A-F and 48 for 0-9, so
				// "=3D" gives 0x3D.
				bp.appendByte((byte) ((byte) (aByte[0] - (aByte[0] > 96 ? 87 : aByte[0] > 64 ? 55 : 48) << 4 & 0xF0)
						| (byte) (aByte[1] - (aByte[1] > 96 ? 87 : aByte[1] > 64 ? 55 : 48) & 0xF)));
			} else {
				bp.appendByte(c);
			}
			i = op;
		}
		// After a break, i still points at the '=' of the unfinished escape, so that escape is
		// carried into pending.
		this.pending = ByteUtils.subArray(buf, i, buf.length - i);
		return bp.toByteArray();
	}
}
