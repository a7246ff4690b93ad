/*
 * Encodes and decodes a DER SEQUENCE that holds an integer header, a body and a trailer. encodeTo
 * encodes all three parts into a nested buffer in that order, then tags the buffer with 48 and
 * appends it. decodeContent reads the parts in the same order, stops at the first incomplete part
 * and returns the offset it reached.
 */
package GardeZa;

class CompositeCodec3 extends AsnDecoder {
	IntegerField headerCodec; 
	CompactAdapter bodyCodec;
	ContentInfo2 trailerCodec;
	
	
	public CompositeCodec3() {
		super();
		expectedTag = 48; // DER SEQUENCE
		headerCodec = new IntegerField();
		bodyCodec = new CompactAdapter();
		trailerCodec = new ContentInfo2();
	}
	
	
	public CompositeCodec3(ByteSink3 ks) {
		super();
		expectedTag = 48; // DER SEQUENCE
		headerCodec = new IntegerField();
		bodyCodec = new CompactAdapter();
		// The only difference from the default constructor is that ks is handed to the trailer
		// codec.
		trailerCodec = new ContentInfo2(ks);
	}
	
	
	@Override
	public void encodeTo(DerBuffer db) throws ProtocolException {
		DerBuffer sdb = new DerBuffer();
		headerCodec.encode(sdb);
		bodyCodec.encode(sdb);	
		trailerCodec.encode(sdb);	

		sdb.setEncodeTag(expectedTag);
		db.appendEncoded(sdb.buildEncoding());
	}
	
	
	@Override
	protected int decodeContent(byte[] data, int offset) {		
		offset = headerCodec.decode(data, offset);			
		if (!headerCodec.complete) {
			return offset;
		}
		
		offset = bodyCodec.decode(data, offset);			
		if (!bodyCodec.complete) {
			return offset;
		}
		
		offset = trailerCodec.decode(data, offset);			
		if (!trailerCodec.complete) {
			return offset;
		}
		
		return skipEndOfContents(data, offset);
	}
}
