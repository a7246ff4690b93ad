package LanneTro;

/**
 * RSAES-OAEP-params (RFC 8017), the parameters of an rsaes-oaep SignatureAlgorithmParser:
 * SEQUENCE { hashAlgorithm [0] AlgorithmIdentifier DEFAULT sha1, maskGenAlgorithm [1]
 * AlgorithmIdentifier DEFAULT mgf1SHA1, pSourceAlgorithm [2] AlgorithmIdentifier DEFAULT
 * pSpecifiedEmpty }. A field whose tag is not there keeps its default; the hash and mask generation
 * are left out of the encoding while they are SHA-1, and the source is always written.
 */
class KeyParamsSequence extends AbstractEncoder {
	SignatureAlgorithmParser hashAlgorithm = new SignatureAlgorithmParser();
	SignatureAlgorithmParser maskGenAlgorithm = new RsaPssParams();
	SignatureAlgorithmParser sourceAlgorithm = new SignatureAlgorithmParser();

	public KeyParamsSequence() {
		expectedTag = 0x30;
		// SHA-1 without parameters
		hashAlgorithm.parser.oid = "1.3.14.3.2.26";
		hashAlgorithm.delegate.setPresent(false);
		// pSpecified with an empty label
		sourceAlgorithm.parser.oid = "1.2.840.113549.1.1.9";
		sourceAlgorithm.delegate = new OctetStringValue();
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		// Fields must appear in tag order [0] to [2]; one that is out of order is not read and keeps
		// its default.
		if (offset < buffer.length && unsignedAt(buffer, offset) == 0xA0) {
			AbstractEncoder t = TaggedSequence.explicitTag(0xA0);
			offset = t.decodeStep(buffer, offset);
			if (!t.complete) return offset;
			hashAlgorithm = new SignatureAlgorithmParser();
			hashAlgorithm.decodeStep(t.content, 0);
		}
		if (offset < buffer.length && unsignedAt(buffer, offset) == 0xA1) {
			AbstractEncoder t = TaggedSequence.explicitTag(0xA1);
			offset = t.decodeStep(buffer, offset);
			if (!t.complete) return offset;
			maskGenAlgorithm = new SignatureAlgorithmParser();
			maskGenAlgorithm.decodeStep(t.content, 0);
		}
		if (offset < buffer.length && unsignedAt(buffer, offset) == 0xA2) {
			AbstractEncoder t = TaggedSequence.explicitTag(0xA2);
			offset = t.decodeStep(buffer, offset);
			if (!t.complete) return offset;
			sourceAlgorithm = new SignatureAlgorithmParser();
			sourceAlgorithm.decodeStep(t.content, 0);
		}
		return skipEndOfContents(buffer, offset);
	}

	@Override
	public void encodeTo(DerEncoder der) throws SshException {
		DerEncoder data = new DerEncoder();
		if (!hashAlgorithm.parser.oid.equals("1.3.14.3.2.26"))
			TaggedSequence.encodeTagged(data, hashAlgorithm, 0xA0);
		if (!(maskGenAlgorithm.delegate instanceof SignatureAlgorithmParser)
				|| !((SignatureAlgorithmParser) maskGenAlgorithm.delegate).parser.oid.equals("1.3.14.3.2.26"))
			TaggedSequence.encodeTagged(data, maskGenAlgorithm, 0xA1);
		TaggedSequence.encodeTagged(data, sourceAlgorithm, 0xA2);
		data.setTag(expectedTag);
		der.writeEncoded(data.buildEncoded());
	}
}
