package GardeZa;

/**
 * pkcs-12PbeParams ::= SEQUENCE { salt OCTET STRING, iterations INTEGER } (PKCS #12), the
 * parameters of the password based ciphers of a key store.
 */
class PbeParams extends ByteFilter2
{
	ByteArrayPacket salt = new ByteArrayPacket();
	ValueDecoder iterations = new ValueDecoder();

	public PbeParams()
	{
		tag = 48;
	}

	@Override
	public void encode(ByteWriter3 codec) throws CodedException2
	{
		ByteWriter3 sub = new ByteWriter3();

		salt.encode(sub);
		iterations.encode(sub);

		sub.setTagOverride(tag);
		codec.writeEncoded(sub.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws CodedException2
	{
		offset = salt.decode(buffer, offset);
		if (!salt.decoded)
			return offset;

		offset = iterations.decode(buffer, offset);
		if (!iterations.decoded)
			return offset;

		return finishDecode(buffer, offset);
	}
}
