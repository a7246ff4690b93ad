package LanneTro;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, contentEncryptionAlgorithm
 * AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING } (PKCS #7).
 */
class EncryptedContentInfoSequence extends Asn1Object2
{
	ObjectIdentifierType contentType = new ObjectIdentifierType();
	AlgorithmParamsReader contentEncryptionAlgorithm = new AlgorithmParamsReader();
	OctetStringField encryptedContent = new OctetStringField();

	public EncryptedContentInfoSequence()
	{
		expectedTag = 48;
		// [0] IMPLICIT, primitive
		encryptedContent.setExpectedTag(0x80);
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		contentType.writeContent(temp);
		contentEncryptionAlgorithm.writeContent(temp);
		encryptedContent.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
