package LanneTro;

/**
 * DigestInfo ::= SEQUENCE { digestAlgorithm AlgorithmIdentifier, digest OCTET STRING }.
 */
class DigestInfoSequence extends Asn1Object2
{
	AlgorithmParamsReader digestAlgorithm = new AlgorithmParamsReader();
	OctetStringField digest = new OctetStringField();

	public DigestInfoSequence()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		digestAlgorithm.writeContent(temp);
		digest.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
