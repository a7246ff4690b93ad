/*
 * Holds an object identifier as dotted text. Encoding writes it under this object's tag, and
 * decoding turns the completed content bytes back into text.
 */
package LanneTro;

class ObjectIdentifier3 extends AbstractEncoder {

	String oid;

	public ObjectIdentifier3() {
		this.expectedTag = 6;
	}

	@Override
	public void encodeTo(DerEncoder encoder) throws SshException {
		encoder.writeTaggedOid(this.oid, this.expectedTag);
	}

	@Override
	protected void onComplete() {
		int[] subids = decodeSubIds();
		this.oid = toOidString(subids);
	}

	private int[] decodeSubIds() throws SshException {
		int totalOids = 1;
		// Slot 0 is kept free for splitting the first subidentifier, so at most 254 subidentifiers
		// are accepted.
		int[] oids = new int[255];
		if (this.length == 0) {
			throw new SshException(446, "Error decoding.");
		}
		int i = 0;
		int len = this.length;
		while (len > 0) {
			int value = 0;
			int lastByte;
			do {
				lastByte = this.content[i++] & 255;
				// Rejects a value whose top seven bits are set, because the next seven-bit shift
				// would push them out of the int.
				if ((value & -33554432) != 0) {
					throw new SshException(446, "Error decoding: subidentifier too loong.");
				}
				// Each byte contributes its low seven bits, and a set high bit means another byte
				// follows.
				value = (value << 7) + (lastByte & -129);
				len--;
			}
			while ((lastByte & 128) != 0);
			if (totalOids == 255) {
				throw new SshException(446, "Error decoding: MaxObjID value (255) has been reached.");
			}
			oids[totalOids++] = value;
		}
		int[] result = new int[totalOids];
		System.arraycopy(oids, 0, result, 0, totalOids);
		// the first subidentifier packs the first two arcs
		int tmp = result[1];
		// For example, a first subidentifier of 42 gives arcs 1 and 2, and 100 gives arcs 2 and
		// 20.
		result[0] = (tmp >= 0 && tmp < 80) ? tmp / 40 : 2;
		result[1] = (tmp >= 0 && tmp < 80) ? tmp % 40 : tmp - 80;
		return result;
	}

	private static String toOidString(int[] oids) {
		StringBuffer sb = new StringBuffer();
		int len = oids.length;
		for (int i = 0; i < len; i++) {
			// Each arc is printed as an unsigned 32-bit value.
			sb.append(0xFFFFFFFFL & oids[i]);
			if (i < len - 1) {
				sb.append('.');
			}
		}
		return sb.toString();
	}
}
