package LanneTro;

/**
 * EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData
 * OCTET STRING } (PKCS #8), the value of a PKCS #12 shrouded key bag.
 */
class ShroudedKeyInfo extends Asn1Object2
{
	AlgorithmParamsReader encryptionAlgorithm = new AlgorithmParamsReader();
	OctetStringField encryptedData = new OctetStringField();

	public ShroudedKeyInfo()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		encryptionAlgorithm.writeContent(temp);
		encryptedData.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
