/*
 * Encodes and decodes a three-part sequence in fixed order: encodeTo writes the parts into a
 * scratch buffer, tags it and appends the built bytes, while decodeContent decodes the parts one
 * after another.
 */
package GardeZa;

class SequenceCodec4 extends AbstractSequence2 {
	DefaultGroup firstPart = new DefaultGroup();
	PacketFrame secondPart = new PacketFrame();
	DefaultRowCursor thirdPart = new DefaultRowCursor();

	public SequenceCodec4() {
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo(BerBuffer buffer) throws ErrorUtil {
		BerBuffer tbuffer = new BerBuffer();
		this.firstPart.encodeTo(tbuffer);
		this.secondPart.encodeTo(tbuffer);
		this.thirdPart.encodeTo(tbuffer);
		// The tag is set only after all three parts are written into tbuffer.
		tbuffer.setTag(this.expectedTag);
		buffer.appendBytes(tbuffer.buildEncoded());
	}

	@Override
	protected int decodeContent(byte[] buffer, int index) {
		int i = this.firstPart.decode(buffer, index);
		// An incomplete part returns its index at once, so later parts never decode from
		// unfinished input.
		if (!this.firstPart.complete) {
			return i;
		}
		i = this.secondPart.decode(buffer, i);
		if (!this.secondPart.complete) {
			return i;
		}
		i = this.thirdPart.decode(buffer, i);
		if (!this.thirdPart.complete) {
			return i;
		}
		// skipEoc runs only once all three parts are complete.
		i = skipEoc(buffer, i);

		return i;
	}
}
