package LanneTro;

/**
 * Four-element sequence with tag 48; the fourth element is written with tag 160.
 */
class ChainedSection extends Asn1Object2 {

	CertificateVersion first;
	DeflaterAdapter second;
	PublicKeyParser third;
	BitCodec fourth;

	public ChainedSection() {
		this.first = new CertificateVersion();
		this.second = new DeflaterAdapter();
		this.third = new PublicKeyParser();
		this.fourth = new BitCodec();
		this.tag = 48;
		this.fourth.tag = 160;
	}

	@Override
	public void encodeTo(AsnCodec encoder) throws PgpException {
		AsnCodec output = new AsnCodec();
		first.encodeTo(output);
		second.encodeTo(output);
		third.encodeTo(output);
		fourth.encodeTo(output);
		output.setTag(this.tag);
		encoder.writeEncoded(output.buildOutput());
	}

	@Override
	protected int readContent(byte[] data, int pos) {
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
