package LanneTro;

/**
 * ASN.1 sequence of an algorithm identifier followed by its parameters.
 */
class AlgorithmIdentifierCodec extends Asn1Type
{
	EmptyFrame        algorithm;
	Asn1Type     parameters;

	/**
	 * Algorithm identifier constructor.
	 */
	public AlgorithmIdentifierCodec()
	{
		algorithm = new EmptyFrame();
		parameters = new Asn1Type();
		tag = 48;
		// Marked optional so a missing parameters field does not fail the decode.
		parameters.setRequired(false);
	}


	/**
	 * AlgorithmIdentifier encoder
	 *
	 * @param encoding ASN1 frame for encoding.
	 */
	@Override
	public void encode(BerCodec encoding) throws DriverException
	{
		BerCodec authenEncoding;

		authenEncoding = new BerCodec();

		// encode the two id fields

		algorithm.encode(authenEncoding);
		parameters.encode(authenEncoding);

		authenEncoding.setSequence();

		// add the object to the encoding

		encoding.appendData(authenEncoding.encode());
		return;
	}

	/**
	 * AlgorithmIdentifier decoder
	 *
	 * @param encoding ASN1 frame for decoding.
	 *
	 * @return position after decoding.
	 */
	@Override
	protected int decodeContent(byte[] encoding, int p)
	{
		p = algorithm.decode(encoding, p);

		// On failure the partial position is returned and the valid flags report the error.
		if (algorithm.valid == false)
		{
			return p;
		}

		// parameters: of any type, so the tag found is the one expected while the content goes on

		if (!parameters.headerRead && p < encoding.length
				&& (indefiniteLength ? unsignedByteAt(encoding, p) != 0
					: algorithm.headerLength + algorithm.contentLength < contentLength))
			parameters.setTag(unsignedByteAt(encoding, p));

		p = parameters.decode(encoding, p);

		if (parameters.decoded == false)
		{
			return p;
		}

		// Reached only after both fields decode successfully.
		parameters.postDecode();

		p = advance(encoding, p);
		return p;
	}
}
