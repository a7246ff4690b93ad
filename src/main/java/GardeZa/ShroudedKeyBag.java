package GardeZa;

/**
 * EncryptedPrivateKeyInfo ::= SEQUENCE { encryptionAlgorithm AlgorithmIdentifier, encryptedData
 * OCTET STRING } (PKCS #8), the value of a PKCS #12 shrouded key bag.
 */
class ShroudedKeyBag extends ByteFilter2
{
	IndefiniteLengthDecoder algorithm = new IndefiniteLengthDecoder();
	ByteArrayPacket encryptedData = new ByteArrayPacket();

	public ShroudedKeyBag()
	{
		tag = 48;
	}

	@Override
	public void encode(ByteWriter3 codec) throws CodedException2
	{
		ByteWriter3 sub = new ByteWriter3();

		algorithm.encode(sub);
		encryptedData.encode(sub);

		sub.setTagOverride(tag);
		codec.writeEncoded(sub.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws CodedException2
	{
		offset = algorithm.decode(buffer, offset);
		if (!algorithm.decoded)
			return offset;

		offset = encryptedData.decode(buffer, offset);
		if (!encryptedData.decoded)
			return offset;

		return finishDecode(buffer, offset);
	}
}
