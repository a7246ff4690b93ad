/*
 * Encodes requestInfo, signatureAlgorithm and signature in that order into a block tagged with
 * expectedTag (48), and decodes them in the same order.
 */
package GardeZa;

/**
 * CertificationRequest ::= SEQUENCE { certificationRequestInfo, signatureAlgorithm
 * AlgorithmIdentifier, signature BIT STRING } (PKCS #10), written and read in that fixed order.
 */
class TripleSequence extends AbstractSequence2 {
	ColumnSequence requestInfo=new ColumnSequence();
	
	RecordBase signatureAlgorithm=new RecordBase();
	
	TrailerBlock signature=new TrailerBlock();
	
	public TripleSequence() {
		expectedTag=48;
	}
	
	@Override
	public void encodeTo(BerBuffer target) throws ErrorUtil {
		BerBuffer content=new BerBuffer();
		requestInfo.encodeTo(content);
		signatureAlgorithm.encodeTo(content);
		signature.encodeTo(content);
		content.setTag(expectedTag);
		target.appendBytes(content.buildEncoded());
	}
	
	@Override
	protected int decodeContent(byte[] data, int offset) throws ErrorUtil {
		offset=requestInfo.decodeFrom(data, offset);
		if (!requestInfo.complete) return offset;
		offset=signatureAlgorithm.decodeFrom(data, offset);
		if (!signatureAlgorithm.complete) return offset;
		offset=signature.decodeFrom(data, offset);
		if (!signature.complete) return offset;
		return skipEoc(data, offset);
	}
}
