/*
 * Codec for a SEQUENCE with three context-tagged fields: [0] algorithm, [1] parameters and [2]
 * value. The [0] and [1] fields are optional and use the constructor's default OID when they are
 * absent. Decoding peeks at each tag in order and replaces a field only when its tag is present.
 * Encoding leaves out [0] and [1] when their OID equals the default, but always writes [2].
 */
package LanneTro;

class TaggedSequence4 extends ObjectIdentifierType {
	AlgorithmParamsReader algorithm = new AlgorithmParamsReader();

	PssParameters parameters = new PssParameters();

	AlgorithmParamsReader value = new AlgorithmParamsReader();

	public TaggedSequence4() {
		this.expectedTag = 48;
		// With this default, a decoded message without a [0] field still has an algorithm OID.
		this.algorithm.algorithmOid.oid = "1.3.14.3.2.26";
	}

	@Override
	protected void onComplete() {
	}

	@Override
	protected int decodeContent(byte[] data, int offset) {
		// 160 is 0xA0, the context-specific constructed tag [0]; 161 and 162 below are [1] and
		// [2].
		if (this.peekTag(data, offset) == 160) {
			Asn1Object2 wrapper = new Asn1Object2();
			wrapper.setExpectedTag(160);
			offset = wrapper.read(data, offset);
			// A fresh reader replaces the default before loading, so the default OID does not
			// carry over into the decoded value.
			this.algorithm = new AlgorithmParamsReader();
			this.algorithm.load(wrapper.content);
		}

		if (this.peekTag(data, offset) == 161) {
			Asn1Object2 wrapper = new Asn1Object2();
			wrapper.setExpectedTag(161);
			offset = wrapper.read(data, offset);
			this.parameters = new PssParameters();
			this.parameters.load(wrapper.content);
		}

		if (this.peekTag(data, offset) == 162) {
			Asn1Object2 wrapper = new Asn1Object2();
			wrapper.setExpectedTag(162);
			offset = wrapper.read(data, offset);
			this.value = new AlgorithmParamsReader();
			this.value.load(wrapper.content);
		}		
		// Completion is set without checking which fields were present, so an empty sequence also
		// decodes as complete.
		this.complete = true;
		return offset;
	}

	@Override
	public void writeContent(AsnCodec out) throws EncodingException {
		AsnCodec body = new AsnCodec();
		// Matching the default is treated as absent, so a value that decodes to the default
		// encodes without its [0] field.
		if (!this.algorithm.algorithmOid.oid.equals("1.3.14.3.2.26")) {
			AsnCodec algorithmOut = new AsnCodec();
			this.algorithm.encodeTo(algorithmOut);
			algorithmOut.setTag(160);
			body.writeRaw(algorithmOut.buildOutput());
		}

		// For [1], the OID checked is the one nested inside the parameters' own algorithm field.
		if (!this.parameters.params.algorithmOid.oid.equals("1.3.14.3.2.26")) {
			AsnCodec paramsOut = new AsnCodec();
			this.parameters.encodeTo(paramsOut);
			paramsOut.setTag(161);
			body.writeRaw(paramsOut.buildOutput());
		}

		// The value field has no default check, so [2] appears in every encoding.
		AsnCodec valueOut = new AsnCodec();
		this.value.encodeTo(valueOut);
		valueOut.setTag(162);
		body.writeRaw(valueOut.buildOutput());
		
		body.setTag(this.expectedTag);
		out.writeRaw(body.buildOutput());
		
	}
}
