/*
 * Encodes and decodes an ASN.1 SEQUENCE of three parts, header, payload and checksum, in that
 * order. Encoding writes each part into a buffer, wraps it in this tag and appends it to the
 * output. Decoding reads the parts in turn and stops at the first one not fully decoded, returning
 * the offset it reached.
 */
package LanneTro;

class FullPacketCodec extends Asn1Type {
	DefaultSession headerPart = new DefaultSession();
	PlainCodec payloadPart = new PlainCodec();
	ChecksumCodec2 checksumPart = new ChecksumCodec2();

	public FullPacketCodec () {
		// 48 is 0x30, the DER tag of a constructed SEQUENCE.
		this.tag = 48;
	}

	@Override
	public void encode(BerCodec buffer) throws DriverException {
		OutputBuffer chunk = new OutputBuffer();
		this.headerPart.encodeTo(chunk);
		this.payloadPart.encodeTo(chunk);
		this.checksumPart.encodeTo(chunk);
		chunk.setTag(this.tag);
		buffer.appendData(chunk.encode());
	}

	@Override
	protected int decodeContent(byte[] data, int off) {
		off = this.headerPart.decode(data, off);
		if (!this.headerPart.decoded) {
			return off;
		}
		off = this.payloadPart.decode(data, off);
		if (!this.payloadPart.decoded) {
			return off;
		}
		// The last element may be of any type: the tag found is the one expected.
		if (!this.checksumPart.headerRead && off < data.length)
			this.checksumPart.setTag(tagAt(data, off));
		off = this.checksumPart.decode(data, off);
		if (!this.checksumPart.decoded) {
			return off;
		}
		// Runs only after all three parts are decoded.
		off = finishContent(data, off);
		return off;
	}
}
