package LanneTro;

/**
 * RSASSA-PSS-params (RFC 8017), the parameters of an rsassa-pss SignatureAlgorithmParser:
 * SEQUENCE { hashAlgorithm [0] AlgorithmIdentifier DEFAULT sha1, maskGenAlgorithm [1]
 * AlgorithmIdentifier DEFAULT mgf1SHA1, saltLength [2] INTEGER DEFAULT 20, trailerField [3]
 * INTEGER DEFAULT 1 }. A field whose tag is not there keeps its default; the hash and mask
 * generation are left out of the encoding while they are SHA-1, and the salt length and trailer
 * while they are 20 and 1.
 */
class TaggedSequence extends AbstractEncoder {
	SignatureAlgorithmParser hashAlgorithm = new SignatureAlgorithmParser();
	SignatureAlgorithmParser maskGenAlgorithm = new RsaPssParams();
	LongEncoder saltLength = new LongEncoder();
	LongEncoder trailerField = new LongEncoder();

	public TaggedSequence() {
		expectedTag = 0x30;
		// SHA-1 without parameters
		hashAlgorithm.parser.oid = "1.3.14.3.2.26";
		hashAlgorithm.delegate.setPresent(false);
		saltLength.value = 20;
		trailerField.value = 1;
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) {
		// Fields must appear in tag order [0] to [3]; one that is out of order is not read and keeps
		// its default.
		if (offset < buffer.length && unsignedAt(buffer, offset) == 0xA0) {
			AbstractEncoder t = explicitTag(0xA0);
			offset = t.decodeStep(buffer, offset);
			if (!t.complete) return offset;
			hashAlgorithm = new SignatureAlgorithmParser();
			hashAlgorithm.decodeStep(t.content, 0);
		}
		if (offset < buffer.length && unsignedAt(buffer, offset) == 0xA1) {
			AbstractEncoder t = explicitTag(0xA1);
			offset = t.decodeStep(buffer, offset);
			if (!t.complete) return offset;
			maskGenAlgorithm = new SignatureAlgorithmParser();
			maskGenAlgorithm.decodeStep(t.content, 0);
		}
		if (offset < buffer.length && unsignedAt(buffer, offset) == 0xA2) {
			AbstractEncoder t = explicitTag(0xA2);
			offset = t.decodeStep(buffer, offset);
			if (!t.complete) return offset;
			saltLength = new LongEncoder();
			saltLength.decodeStep(t.content, 0);
		}
		if (offset < buffer.length && unsignedAt(buffer, offset) == 0xA3) {
			AbstractEncoder t = explicitTag(0xA3);
			offset = t.decodeStep(buffer, offset);
			if (!t.complete) return offset;
			trailerField = new LongEncoder();
			trailerField.decodeStep(t.content, 0);
		}
		return skipEndOfContents(buffer, offset);
	}

	@Override
	public void encodeTo(DerEncoder der) throws SshException {
		DerEncoder data = new DerEncoder();
		if (!hashAlgorithm.parser.oid.equals("1.3.14.3.2.26"))
			encodeTagged(data, hashAlgorithm, 0xA0);
		if (!(maskGenAlgorithm.delegate instanceof SignatureAlgorithmParser)
				|| !((SignatureAlgorithmParser) maskGenAlgorithm.delegate).parser.oid.equals("1.3.14.3.2.26"))
			encodeTagged(data, maskGenAlgorithm, 0xA1);
		if (saltLength.value != 20)
			encodeTagged(data, saltLength, 0xA2);
		if (trailerField.value != 1)
			encodeTagged(data, trailerField, 0xA3);
		data.setTag(expectedTag);
		der.writeEncoded(data.buildEncoded());
	}

	/**
	 * An element under an explicit context tag, whose content is the tagged field.
	 */
	static AbstractEncoder explicitTag(int contextTag) {
		AbstractEncoder t = new AbstractEncoder();
		t.setExpectedTag(contextTag);
		return t;
	}

	static void encodeTagged(DerEncoder data, AbstractEncoder field, int contextTag) throws SshException {
		DerEncoder temp = new DerEncoder();
		field.encodeTo(temp);
		temp.setTag(contextTag);
		data.writeEncoded(temp.buildEncoded());
	}
}
