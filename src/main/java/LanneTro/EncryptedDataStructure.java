package LanneTro;

/**
 * EncryptedData ::= SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo }
 * (PKCS #7).
 */
class EncryptedDataStructure extends Asn1Object2
{
	AsnIntegerValue version = new AsnIntegerValue();
	EncryptedContentInfoSequence encryptedContentInfo = new EncryptedContentInfoSequence();

	public EncryptedDataStructure()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		version.writeContent(temp);
		encryptedContentInfo.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
