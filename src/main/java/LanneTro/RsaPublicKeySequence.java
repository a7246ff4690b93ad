package LanneTro;

/**
 * RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER } (PKCS #1). The integers are
 * held as their big-endian bytes in the content of each part.
 */
class RsaPublicKeySequence extends Asn1Object2
{
	DefaultWriter modulus = new DefaultWriter();
	DefaultWriter publicExponent = new DefaultWriter();

	public RsaPublicKeySequence()
	{
		expectedTag = 48;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		modulus.writeContent(temp);
		publicExponent.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected int decodeContent(byte[] data, int offset)
	{
		offset = modulus.decodeFrom(data, offset);
		if (!modulus.complete)
			return offset;
		offset = publicExponent.decodeFrom(data, offset);
		if (!publicExponent.complete)
			return offset;
		return decodeEnd(data, offset);
	}
}
