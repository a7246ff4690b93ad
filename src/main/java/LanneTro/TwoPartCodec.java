/*
 * Encodes and decodes a SEQUENCE (tag 48) of two EcSupport values in a fixed order. encodeTo wraps
 * both in a nested DerEncoder tagged with expectedTag. decodeContent reads first then second,
 * returns the offset reached when either is incomplete, and otherwise skips end-of-contents.
 */
package LanneTro;

/**
 * Two part sequence
 */
class TwoPartCodec extends AbstractEncoder {

	EcSupport first = new EcSupport();
	EcSupport second = new EcSupport();
	
	/**
	 * Constructor
	 */
	public TwoPartCodec() {
	    expectedTag = 48;
	}
	
	/**
	 * Encode the content. 
	 * @throws SshException 
	 */
    @Override
    public void encodeTo(DerEncoder w) throws SshException {
        DerEncoder w2 = new DerEncoder();
        first.writeTo(w2);
        second.writeTo(w2);
        w2.setTag(expectedTag);
        w.writeEncoded(w2.buildEncoded());
    }	
	
	/**
	 * Decode the content.
	 */
	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		int ofs = first.readNext(buffer, offset);
		if (!first.complete)
			return ofs;
		ofs = second.readNext(buffer, ofs);
		if (!second.complete)
			return ofs;
		return skipEndOfContents(buffer, ofs);
	}
}
