package GardeZa;

/**
 * CertificationRequestInfo ::= SEQUENCE { version INTEGER, subject Name, subjectPKInfo
 * SubjectPublicKeyInfo, attributes [0] Attributes } (PKCS #10), written and read in that fixed
 * order. The attributes are the SET OF Attribute2 under the context tag [0].
 */
class ColumnSequence extends AbstractSequence2 {
	GroupBase version=new GroupBase();
	
	RdnSequence3 subject=new RdnSequence3();
	
	PublicKeyInfoParser subjectPublicKeyInfo=new PublicKeyInfoParser();
	
	CsrAttributes attributes=new CsrAttributes();
	
	public ColumnSequence() {
		expectedTag=48;
	}
	
	@Override
	public void encodeTo(BerBuffer target) throws ErrorUtil {
		BerBuffer content=new BerBuffer();
		version.encodeTo(content);
		subject.encodeTo(content);
		subjectPublicKeyInfo.encodeTo(content);
		content.appendBytes(attributes.encode().getBytes());
		content.setTag(expectedTag);
		target.appendBytes(content.buildEncoded());
	}
	
	@Override
	protected int decodeContent(byte[] data, int offset) throws ErrorUtil {
		offset=version.decodeFrom(data, offset);
		// Each part must be complete before the next is read; otherwise the partial offset is
		// returned so that decoding can resume.
		if (!version.complete) return offset;
		offset=subject.decodeFrom(data, offset);
		if (!subject.complete) return offset;
		offset=subjectPublicKeyInfo.decodeFrom(data, offset);
		if (!subjectPublicKeyInfo.complete) return offset;
		offset=attributes.decodeFrom(data, offset);
		if (!attributes.complete) return offset;
		return skipEoc(data, offset);
	}
}
