/*
 * Encodes and decodes a SEQUENCE (tag 48, 0x30) made of a header followed by a body field.
 * Encoding writes both into a nested FieldWriter and appends the result as one block. Decoding
 * reads the header then the body, returns the current offset early if either is incomplete, and
 * skips end-of-contents last.
 */
package LanneTro;

/**
 * Two part sequence.
 */
class HeaderBodyCodec3 extends Asn1Object {

	DelegatingEncoder header = new DelegatingEncoder();
	BigIntegerField body = new BigIntegerField();
	
	/** Constructor */
	public HeaderBodyCodec3() {
	    tag = 48;
	}
	
    /** 
     * Encode the content.
     * @throws ServiceException 
     */
    @Override
    public void encodeTo(FieldWriter w) throws ServiceException {
        FieldWriter w2 = new FieldWriter();
        header.writeTo(w2);
        body.writeTo(w2);
        w2.setTagByte(tag);
        w.appendBlock(w2.buildEncoding());
    }
	
	/**
	 * Decode the content.
	 */
	@Override
	protected int readContent(byte[] buffer, int offset) {
		int ofs = header.readNext(buffer, offset);
		if (!header.complete)
			return ofs;
		ofs = body.readNext(buffer, ofs);
		if (!body.complete)
			return ofs;
		return skipEndOfContents(buffer, ofs);
	}
}
