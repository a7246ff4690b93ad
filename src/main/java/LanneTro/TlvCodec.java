/*
 * Codes an ASN.1 SEQUENCE (tag 48) made of a header, an optional field and a binary trailer.
 * encode writes the parts into a nested BerCodec and appends the result. decodeContent reads the
 * parts in the same order and returns early at the index reached when a part is incomplete. The
 * optional field is present only when the byte after the header is 1.
 */
package LanneTro;

class TlvCodec extends Asn1Type {

	OidDecoder header;
	Asn1Type flagField;
	BinaryValue3 trailer;

	private boolean flagRead = false;

	public TlvCodec() {
		header = new OidDecoder();
		flagField = new Asn1Type();
		trailer = new BinaryValue3();
		
		this.tag = 48;
		flagField.setExpectedTag(1);
	}

	@Override
	public void encode(BerCodec enc) throws DriverException {
		BerCodec enc2 = new BerCodec();
		header.writeValue(enc2);
		if (flagField.isConstructed()) {
			flagField.writeValue(enc2);
		}
		trailer.write(enc2);

		// Set tag of the sequence
		enc2.setTag(this.tag);
		
		enc.appendData(enc2.encode());
	}

	@Override
	protected int decodeContent(byte[] buf, int startIndex) {
		int index = header.decodeFrom(buf, startIndex);
		if (!header.decoded) {
			return index;
		}

		// flagRead makes the byte check run only once across repeated decode calls.
		if (!flagRead) {
			if (index >= buf.length) {
				return index;
			}
			readFlag(buf, index);
		}

		if (flagField.isConstructed()) {
			index = flagField.decodeFrom(buf, index);
			if (!flagField.decoded) {
				return index;
			}
		}

		index = trailer.decodeFrom(buf, index);
		if (!trailer.decoded) {
			return index;
		}

		return skipEndOfContents(buf, index);
	}

	private void readFlag(byte[] buf, int startIndex) {
		if (unsignedByteAt(buf, startIndex) == 1) {
			flagField.setConstructed(true);
		} else {
			flagField.setConstructed(false);
		}
		flagRead = true;
	}

}
