package GardeZa;

/**
 * EncryptedData ::= SEQUENCE { version INTEGER, encryptedContentInfo EncryptedContentInfo }
 * (PKCS #7), held in contentInfo.
 */
class DigestedDataContent extends ByteFilter2
{
	ValueDecoder version = new ValueDecoder();
	EncryptedContentInfo contentInfo = new EncryptedContentInfo();

	public DigestedDataContent()
	{
		tag = 48;
	}

	@Override
	public void encode(ByteWriter3 codec) throws CodedException2
	{
		ByteWriter3 sub = new ByteWriter3();

		version.encode(sub);
		contentInfo.encode(sub);

		sub.setTagOverride(tag);
		codec.writeEncoded(sub.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws CodedException2
	{
		offset = version.decode(buffer, offset);
		if (!version.decoded)
			return offset;

		offset = contentInfo.decode(buffer, offset);
		if (!contentInfo.decoded)
			return offset;

		return finishDecode(buffer, offset);
	}
}
