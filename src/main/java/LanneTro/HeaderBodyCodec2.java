/*
 * Encodes and decodes a two-part ASN.1 SEQUENCE made of a header followed by a body. Decoding
 * stops at the first part not complete and returns the offset reached; it skips the
 * end-of-contents marker only after both parts are read.
 */
package LanneTro;

class HeaderBodyCodec2 extends BerDecoder {
	StreamEncoder header = new StreamEncoder();
	NsRecordWriter body = new NsRecordWriter();

	public HeaderBodyCodec2 () {
		// 48 is the DER SEQUENCE tag.
		this.expectedTag = 48;
	}

	@Override
	public void encodeTo (DerWriter3 w) throws ConfigException {
		DerWriter3 w2 = new DerWriter3();
		this.header.encodeTo(w2);
		this.body.encodeTo(w2);
		w2.setTagNumber(this.expectedTag);
		w.appendBytes(w2.finish());
	}

	@Override
	protected int readContent (byte[] data, int off) {
		off = this.header.decode(data, off);
		if (!this.header.complete) {
			return off;
		}
		off = this.body.decode(data, off);
		if (!this.body.complete) {
			return off;
		}
		off = skipEndOfContents(data, off);
		return off;
	}
}
