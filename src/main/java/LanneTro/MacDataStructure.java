package LanneTro;

/**
 * MacData ::= SEQUENCE { mac DigestInfo, macSalt OCTET STRING, iterations INTEGER DEFAULT 1 }
 * (PKCS #12). The iteration count is written only when present.
 */
class MacDataStructure extends Asn1Object2
{
	DigestInfoSequence digestInfo = new DigestInfoSequence();
	OctetStringField macSalt = new OctetStringField();
	AsnIntegerValue iterations = new AsnIntegerValue();

	public MacDataStructure()
	{
		expectedTag = 48;
		iterations.value = 1;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		digestInfo.writeContent(temp);
		macSalt.writeContent(temp);
		if (iterations.isPresent())
			iterations.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
