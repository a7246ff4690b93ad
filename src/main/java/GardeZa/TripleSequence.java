package GardeZa;

/**
 * SEQUENCE (tag 48) of columns, keys and index, written and read in that fixed order.
 */
class TripleSequence extends AbstractSequence2 {
	ColumnSequence columnsSequence=new ColumnSequence();
	
	RecordBase keysSequence=new RecordBase();
	
	IndexSequence indexSequence=new IndexSequence();
	
	public TripleSequence() {
		expectedTag=48;
	}
	
	@Override
	public void encodeTo(BerBuffer target) throws ErrorUtil {
		BerBuffer content=new BerBuffer();
		columnsSequence.encodeTo(content);
		keysSequence.encodeTo(content);
		indexSequence.encodeTo(content);
		content.setTag(expectedTag);
		target.appendBytes(content.buildEncoded());
	}
	
	@Override
	protected int decodeContent(byte[] data, int offset) {
		offset=columnsSequence.decodeFrom(data, offset);
		// Each part must be complete before the next is read; otherwise the partial offset is
		// returned so that decoding can resume.
		if (!columnsSequence.complete) return offset;
		offset=keysSequence.decodeFrom(data, offset);
		if (!keysSequence.complete) return offset;
		offset=indexSequence.decodeFrom(data, offset);
		if (!indexSequence.complete) return offset;
		return skipEoc(data, offset);
	}
}
