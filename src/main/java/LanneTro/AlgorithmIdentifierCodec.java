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

		encoding.appendData(authenEncoding.toBytes());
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

		// parameters

		p = parameters.decode(encoding, p);

		if (parameters.valid == false)
		{
			return p;
		}

		// Reached only after both fields decode successfully.
		parameters.postDecode();

		p = advance(encoding, p);
		return p;
	}
}
