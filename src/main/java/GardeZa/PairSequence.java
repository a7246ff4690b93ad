/*
 * Encodes two UtcTimeValue fields in order into a block tagged 48. Decoding reads them in the same
 * order, returns the offset reached as soon as one is incomplete, and otherwise finishes with
 * skipEoc.
 */
package GardeZa;

class PairSequence extends ByteFilter2 {
	UtcTimeValue firstItem=new UtcTimeValue();
	
	UtcTimeValue secondItem=new UtcTimeValue();
	
	public PairSequence() {
		tag=48;
	}
	
	@Override
	public void encode(ByteWriter3 target) {
		ByteWriter3 content=new ByteWriter3();
		firstItem.encodeTo(content);
		secondItem.encodeTo(content);
		content.setTagOverride(tag);
		target.writeEncoded(content.buildEncoding());
	}
	
	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset=firstItem.decodeFrom(data, offset);
		if (!firstItem.complete) return offset;
		offset=secondItem.decodeFrom(data, offset);
		if (!secondItem.complete) return offset;
		return skipEoc(data, offset);
	}
}
