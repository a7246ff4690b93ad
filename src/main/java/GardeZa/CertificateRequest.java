package GardeZa;

/**
 * A PKCS#10 certificate signing request:
 * CertificationRequest ::= SEQUENCE { info CertificationRequestInfo, algorithm AlgorithmIdentifier,
 * signature BIT STRING }. The signature keeps its unused-bits octet in front of the bits.
 */
class CertificateRequest extends ByteFilter2
{
	Info info = new Info();
	IndefiniteLengthDecoder algorithm = new IndefiniteLengthDecoder();
	ByteFilter2 signature = new ByteFilter2();

	public CertificateRequest()
	{
		tag = 48;
		signature.setTag(3);
	}

	@Override
	protected int decodeContent(byte[] in, int offset) throws CodedException2
	{
		int position = info.decode(in, offset);
		if (!info.decoded) return position;

		position = algorithm.decode(in, position);
		if (!algorithm.decoded) return position;

		position = signature.decode(in, position);
		if (!signature.decoded) return position;

		return finishDecode(in, position);
	}

	/**
	 * CertificationRequestInfo ::= SEQUENCE { version INTEGER, subject Name, subjectPKInfo
	 * SubjectPublicKeyInfo, attributes [0] IMPLICIT SET OF Attribute }.
	 */
	static class Info extends ByteFilter2
	{
		Version version = new Version();
		SequenceElementReader subject = new SequenceElementReader();
		PublicKeyInfo publicKey = new PublicKeyInfo();
		AttributeValueSet attributes = new AttributeValueSet();

		public Info()
		{
			tag = 48;
			// [0] IMPLICIT, constructed
			attributes.setTag(0xA0);
		}

		@Override
		protected int decodeContent(byte[] in, int offset) throws CodedException2
		{
			int position = version.decode(in, offset);
			if (!version.decoded) return position;

			position = subject.decode(in, position);
			if (!subject.decoded) return position;

			position = publicKey.decode(in, position);
			if (!publicKey.decoded) return position;

			position = attributes.decode(in, position);
			if (!attributes.decoded) return position;

			return finishDecode(in, position);
		}
	}

	/**
	 * The version INTEGER of the request; number is its value (0 for version 1).
	 */
	static class Version extends ValueDecoder
	{
		int number;

		@Override
		public void postDecode()
		{
			super.postDecode();
			number = value;
		}
	}
}
