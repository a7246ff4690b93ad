/*
 * Encodes and decodes a SEQUENCE (tag 0x30) whose content is an integer version followed by one
 * nested element that uses indefinite length.
 */
package LanneTro;

/**
 * ASN.1 SEQUENCE made of an integer followed by a nested element.
 *
 */
class AsnSequence extends Asn1Object {
	IntegerField version = new IntegerField();
	Asn1Object sequence = new Asn1Object();

	public AsnSequence() {
		super.tag = 0x30;
		this.sequence.setDefiniteLength(false);
	}

	@Override
	public void encodeTo(FieldWriter buffer) throws ServiceException {
		FieldWriter buffer2 = new FieldWriter();
		version.encode(buffer2);
		sequence.encode(buffer2);
		// Both children go into a separate buffer first, so the sequence tag wraps their combined
		// bytes.
		buffer2.setSequenceTag();
		buffer.append(buffer2.buildEncoding());
	}

	@Override
	protected int readContent(byte[] bits, int offset) {
		offset = version.readNext(bits, offset);
		// If a child is still incomplete, parsing stops and returns the offset reached.
		if (!(version.complete)) return offset;
		offset = this.sequence.readNext(bits, offset);
		if (!(this.sequence.complete)) return offset;
		this.sequence.adoptTag();
		offset = skipEndOfContents(bits, offset);
		return offset;
	}
}
