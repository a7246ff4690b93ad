package GardeZa;

/**
 * EncryptedContentInfo ::= SEQUENCE { contentType OBJECT IDENTIFIER, contentEncryptionAlgorithm
 * AlgorithmIdentifier, encryptedContent [0] IMPLICIT OCTET STRING OPTIONAL } (PKCS #7). oid holds
 * the content type and content the algorithm.
 */
class EncryptedContentInfo extends ByteFilter2
{
	OidDecoder oid = new OidDecoder();
	IndefiniteLengthDecoder content = new IndefiniteLengthDecoder();
	ByteArrayPacket encryptedContent = new ByteArrayPacket();

	public EncryptedContentInfo()
	{
		tag = 48;
		encryptedContent.setTag(0x80);
		encryptedContent.setRequired(false);
	}

	@Override
	public void encode(ByteWriter3 codec) throws CodedException2
	{
		ByteWriter3 sub = new ByteWriter3();

		oid.encode(sub);
		content.encode(sub);
		if (encryptedContent.isPresent())
			encryptedContent.encode(sub);

		sub.setTagOverride(tag);
		codec.writeEncoded(sub.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws CodedException2
	{
		offset = oid.decode(buffer, offset);
		if (!oid.decoded)
			return offset;

		offset = content.decode(buffer, offset);
		if (!content.decoded)
			return offset;

		// the encrypted content is there only when the content goes on past the algorithm
		if (offset < startIndex + headerLength + contentLength)
		{
			offset = encryptedContent.decode(buffer, offset);
			if (!encryptedContent.decoded)
				return offset;
		}
		else
			encryptedContent.setPresent(false);

		return finishDecode(buffer, offset);
	}
}
