/*
 * Encodes and decodes a DER SEQUENCE made of a version field followed by a body sequence. Decoding
 * stops at the first part that reports itself invalid and returns the position reached. Encoding
 * builds the content in a temporary writer and wraps it in tag 0x30.
 */
package LanneTro;

class SequenceEncoder4 extends Asn1Object {
	VersionCodec header;
	DerSequence body;

	public SequenceEncoder4() {
		this.header = new VersionCodec();
		this.body = new DerSequence();

		tag = 0x30;
	}

	@Override
	public void encodeTo(FieldWriter buffer) throws ServiceException {
		FieldWriter temp = new FieldWriter();

		header.encode(temp);
		body.encode(temp);

		temp.wrap(tag);
		buffer.writeRaw(temp.toByteArray());
	}

	@Override
	protected int readContent(byte[] buffer, int pos) {

		pos = header.decode(buffer, pos);
		if (!header.valid) {
			return pos;
		}

		pos = body.decode(buffer, pos);
		if (!body.valid) {
			return pos;
		}
		return finishDecode(buffer, pos);
	}
}
