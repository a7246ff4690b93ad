package GardeZa;

class CompositeCodec3 extends AsnDecoder {
	CertVersion headerCodec; 
	CompactAdapter bodyCodec;
	ContentInfo2 trailerCodec;
	
	
	/**
	 * Decoding expects the header, body and trailer in this order inside one SEQUENCE.
	 */
	public CompositeCodec3() {
		super();
		tag = 48; // DER SEQUENCE
		headerCodec = new CertVersion();
		bodyCodec = new CompactAdapter();
		trailerCodec = new ContentInfo2();
	}
	
	
	public CompositeCodec3(KeySource ks) {
		super();
		tag = 48; // DER SEQUENCE
		headerCodec = new CertVersion();
		bodyCodec = new CompactAdapter();
		trailerCodec = new ContentInfo2(ks);
	}
	
	
	@Override
	public void encode(DerBuffer db) throws AsnException {
		// The parts are encoded into a separate buffer so the SEQUENCE tag and length can wrap
		// them.
		DerBuffer sdb = new DerBuffer();
		headerCodec.encode(sdb);
		bodyCodec.encode(sdb);	
		trailerCodec.encode(sdb);	

		sdb.setEncodeTag(tag);
		db.appendEncoded(sdb.buildEncoding());
	}
	
	
	@Override
	protected int decodeContents(byte[] data, int offset) {		
		offset = headerCodec.decode(data, offset);			
		// Decoding stops at the first part that fails, and returns that offset without finishing.
		if (!headerCodec.decoded) {
			return offset;
		}
		
		offset = bodyCodec.decode(data, offset);			
		if (!bodyCodec.decoded) {
			return offset;
		}
		
		offset = trailerCodec.decode(data, offset);			
		if (!trailerCodec.decoded) {
			return offset;
		}
		
		return finishDecode(data, offset);
	}
}
