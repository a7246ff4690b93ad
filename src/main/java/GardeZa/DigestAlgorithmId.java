package GardeZa;

class DigestAlgorithmId extends IndefiniteLengthDecoder
{
	EmptyCommand params = new EmptyCommand();

	public DigestAlgorithmId()
	{
		// Fixed identifiers: parameters are omitted and the inner algorithm is set to
		// 1.3.14.3.2.26.
		this.tagDecoder.oid = "1.2.840.113549.1.1.8";
		this.contentDecoder = params;
		params.contentDecoder.setPresent(false);
		params.tagDecoder.oid = "1.3.14.3.2.26";
	}
}
