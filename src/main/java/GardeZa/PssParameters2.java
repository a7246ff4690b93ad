/*
 * Reads and writes a DER SEQUENCE of three context-tagged fields: a hash algorithm under [0], a
 * mask-generation algorithm under [1] and a salt length under [2]. Decoding walks the fields in
 * tag order. Encoding leaves out the first two while they still carry the OID text that
 * OidRegistry calls sha1Oiw, but it always writes the salt length.
 */
package GardeZa;

class PssParameters2 extends ObjectIdentifier3 {
	AlgorithmIdentifier hashAlgorithm = new AlgorithmIdentifier();
	RsaPssParams maskGenAlgorithm = new RsaPssParams();
	AlgorithmIdentifier saltLength = new AlgorithmIdentifier();

	public PssParameters2() {
		super.expectedTag = 0x30;
		// Default hash OID; decodeContent keeps it when no [0] field is present, and encodeTo
		// omits the [0] field while it is unchanged.
		hashAlgorithm.algorithm.oid = "1.3.14.3.2.26";

	}

	@Override
	protected void onComplete() {

	}

	@Override
	protected int decodeContent(byte[] content, int start) {

		// Each field is read only if its tag byte sits at the current position, so fields must
		// arrive as [0], [1], [2]. A missing field keeps its earlier value, and start only
		// advances past fields actually read.
		if (readByte(content, start) == 0xa0) {
			// hash algoid
			AsnDecoder codec = new AsnDecoder();
			codec.setTagNumber(0xa0);
			start = codec.decodeFrom(content, start);

			this.hashAlgorithm = new AlgorithmIdentifier();

			this.hashAlgorithm.decode(codec.content);

		}
		if (readByte(content, start) == 0xa1) {
			// mask gen
			AsnDecoder codec = new AsnDecoder();
			codec.setTagNumber(0xa1);
			start = codec.decodeFrom(content, start);

			this.maskGenAlgorithm = new RsaPssParams();

			this.maskGenAlgorithm.decode(codec.content);

		}

		if (readByte(content, start) == 0xa2) {
			// salt length
			AsnDecoder codec = new AsnDecoder();
			codec.setTagNumber(0xa2);
			start = codec.decodeFrom(content, start);

			this.saltLength = new AlgorithmIdentifier();

			this.saltLength.decode(codec.content);

		}

		this.complete = true;

		return start;
	}

	@Override
	public void encodeTo(DerBuffer writer)
			throws ProtocolException {

		// intermediate
		DerBuffer intMd = new DerBuffer();

		if (!hashAlgorithm.algorithm.oid
				.equals("1.3.14.3.2.26")) {
			DerBuffer w = new DerBuffer();

			hashAlgorithm.encodeTo(w);

			w.setEncodeTag(0xa0);
			intMd.appendData(w.buildEncoding());
		}

		// Same omission rule as for the hash field, tested against the OID nested inside the
		// mask-generation parameters.
		if (!maskGenAlgorithm.maskGenAlgorithm.algorithm.oid
				.equals("1.3.14.3.2.26")) {
			DerBuffer w = new DerBuffer();

			maskGenAlgorithm.encodeTo(w);

			w.setEncodeTag(0xa1);
			intMd.appendData(w.buildEncoding());
		}

		// always has one for pss

		DerBuffer w = new DerBuffer();

		saltLength.encodeTo(w);
		w.setEncodeTag(0xa2);
		intMd.appendData(w.buildEncoding());

		// encode the seq.
		intMd.setEncodeTag(expectedTag);
		writer.appendData(intMd.buildEncoding());

	}
}
