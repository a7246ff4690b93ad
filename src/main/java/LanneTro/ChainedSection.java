/*
 * A fixed-order sequence of four child values. writeContent encodes them into a nested codec and
 * writes the result under this object's tag, and decodeContent reads them back in the same order.
 */
package LanneTro;

class ChainedSection extends Asn1Object2 {

	AsnIntegerValue first;
	DeflaterAdapter second;
	PublicKeyParser third;
	BitCodec fourth;

	public ChainedSection() {
		this.first = new AsnIntegerValue();
		this.second = new DeflaterAdapter();
		this.third = new PublicKeyParser();
		this.fourth = new BitCodec();
		this.expectedTag = 48;
		// The fourth child's default tag is replaced after construction.
		this.fourth.expectedTag = 160;
	}

	@Override
	public void writeContent(AsnCodec encoder) throws PgpException {
		AsnCodec output = new AsnCodec();
		first.encodeTo(output);
		second.encodeTo(output);
		third.encodeTo(output);
		fourth.encodeTo(output);
		output.setTag(this.expectedTag);
		encoder.writeEncoded(output.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int pos) {
		// Decoding stops at the first child that is not complete and returns the position reached
		// so far.
		pos = first.decode(data, pos);
		if (!first.complete) {
			return pos;
		}
		pos = second.decode(data, pos);
		if (!second.complete) {
			return pos;
		}
		pos = third.decode(data, pos);
		if (!third.complete) {
			return pos;
		}
		pos = fourth.decode(data, pos);
		if (!fourth.complete) {
			return pos;
		}
		return readRemaining(data, pos);
	}
}
