package LanneTro;

class HeaderBodyCodec2 extends BerDecoder {
	StreamEncoder header = new StreamEncoder();
	BaseHandler body = new BaseHandler();

	public HeaderBodyCodec2 () {
		this.tag = 48;
	}

	@Override
	public void encodeTo (DerWriter3 w) throws ConfigException {
		DerWriter3 w2 = new DerWriter3();
		this.header.encodeTo(w2);
		this.body.encodeTo(w2);
		w2.setTagNumber(this.tag);
		w.appendBytes(w2.finish());
	}

	@Override
	protected int readContent (byte[] data, int off) {
		off = this.header.decode(data, off);
		if (!this.header.decoded) {
			return off;
		}
		off = this.body.decode(data, off);
		if (!this.body.decoded) {
			return off;
		}
		off = finishContent(data, off);
		return off;
	}
}
