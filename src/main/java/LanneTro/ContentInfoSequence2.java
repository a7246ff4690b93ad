/*
 * Encodes and decodes a DER SEQUENCE (tag 0x30) made of an object identifier, a chained content
 * field and an optional attribute SET. Encoding writes the parts into a temporary writer and then
 * wraps them in the sequence tag. Decoding reads the identifier and uses it to choose the inner
 * value type. It then checks whether a SET tag follows to decide whether attributes are present.
 * Because of the initialized flag, that check runs only once per instance.
 */
package LanneTro;

class ContentInfoSequence2 extends Asn1Object {
	OidDecoder contentType;
	ChainedField contentData;
	AttrSetWriter cipherState;

	/**
	 * Set after the first presence check, so later decodes reuse that first decision about
	 * attributes.
	 */
	private boolean initialized = false;

	public ContentInfoSequence2() {

		this.contentType = new OidDecoder();
		this.contentData = new ChainedField(160);
		this.cipherState = new AttrSetWriter();

		tag = 0x30;
	}

	@Override
	public void encodeTo(FieldWriter buffer) throws ServiceException {
		FieldWriter temp = new FieldWriter();

		contentType.encode(temp);
		contentData.encode(temp);

		if (cipherState.isPresent()) {
			// attributes are written as a SET
			cipherState.setTag(0x31);
			cipherState.encode(temp);
		}

		temp.wrap(tag);
		buffer.writeRaw(temp.toByteArray());

	}

	@Override
	protected int readContent(byte[] buffer, int pos) {

		pos = contentType.decode(buffer, pos);
		if (!contentType.valid) {
			return pos;
		}
		Object attr = null;
		// PKCS#12 shrouded key bag
		if (contentType.oid.equals("1.2.840.113549.1.12.10.1.2")) {
			pos = contentData.decodeChained(buffer, pos, new EmptyPacket());
			if (!contentData.complete) {
				return pos;
			}
		}
		// PKCS#12 certificate bag
		else if (contentType.oid.equals("1.2.840.113549.1.12.10.1.3")) {
			pos = contentData.decodeChained(buffer, pos, new CertBagValue());
			if (!contentData.complete) {
				return pos;
			}
		}
		else {
			// Any other identifier ends decoding with an exception instead of returning a
			// position.
			throw new ServiceException(224, "Unrecognized Content-Type object identifier "
				+ contentType.oid);
		}

		// Attributes are looked for only when bytes remain after the content field.
		if (pos < buffer.length) {
			if (!initialized) {
				this.detectCipherMode(buffer, pos);
			}
			if (cipherState.isPresent()) {
				pos = cipherState.decode(buffer, pos);
			}
		}

		return finishDecode(buffer, pos);
	}

	private void detectCipherMode(byte[] data, int pos) {
		if (peekTag(data, pos) == 0x31) {
			cipherState.setPresent(true);
		}
		else {
			cipherState.setPresent(false);
		}
		initialized = true;
	}
}
