package LanneTro;

/**
 * PFX ::= SEQUENCE { version INTEGER, authSafe ContentInfo, macData MacData OPTIONAL } (PKCS #12).
 * The MAC data is written only when set.
 */
class PfxStructure extends Asn1Object2
{
	AsnIntegerValue version = new AsnIntegerValue();
	Pkcs7ContentInfo authSafe = new Pkcs7ContentInfo();
	MacDataStructure macData = null;

	public PfxStructure()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		version.writeContent(temp);
		authSafe.writeContent(temp);
		if (macData != null)
			macData.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
