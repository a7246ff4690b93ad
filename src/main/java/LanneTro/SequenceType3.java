/*
 * Encodes and decodes a SEQUENCE of three components in fixed order: a long value, a login packet
 * and a reset task. Encoding writes the children into a scratch buffer and then wraps it with the
 * sequence tag. Decoding reads the children in that order and stops early if one is incomplete.
 */
package LanneTro;

class SequenceType3 extends AbstractEncoder {
	LongEncoder longEncoder = new LongEncoder();
	LoginPacket loginPacket = new LoginPacket();
	ResetTask resetTask = new ResetTask(); 

	public SequenceType3() {
		// 48 is the DER universal constructed SEQUENCE tag, 0x30.
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(DerEncoder out) throws Asn1Exception {		
		// A separate buffer is needed because the outer tag and length can be written only after
		// all the children's bytes exist.
		DerEncoder body = new DerEncoder();

		longEncoder.write(body);
		loginPacket.write(body);

		resetTask.write(body);

		body.setTag(this.expectedTag);
		out.writeRawBytes(body.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		int position = longEncoder.read(data, offset);
		// If a child is incomplete, its position is returned right away and later children are not
		// read.
		if (!longEncoder.complete) {
			return position;
		} else {
			position = this.loginPacket.read(data, position);
			if (!this.loginPacket.complete) {
				return position;
			} else {
				position = this.resetTask.read(data, position);
				if (!this.resetTask.complete) {
					return position;
				} else {
					// Only after all three children are complete are trailing end-of-contents
					// bytes skipped.
					position = this.skipEndOfContents(data, position);					
					return position;
				}
			}
		}
	}
	

}
