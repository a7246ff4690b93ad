package GardeZa;

/**
 * RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1, prime2,
 * exponent1, exponent2, coefficient, otherPrimeInfos OPTIONAL } (PKCS #1). The integers are held
 * as their big-endian bytes; otherPrimeInfos is written only when present.
 */
class RsaKeySequence extends ByteFilter2
{
	ValueDecoder version = new ValueDecoder();
	DerFieldB modulus = new DerFieldB();
	DerFieldB publicExponent = new DerFieldB();
	DerFieldB privateExponent = new DerFieldB();
	DerFieldB prime1 = new DerFieldB();
	DerFieldB prime2 = new DerFieldB();
	DerFieldB exponent1 = new DerFieldB();
	DerFieldB exponent2 = new DerFieldB();
	DerFieldB coefficient = new DerFieldB();
	ByteFilter2 otherPrimeInfos = new ByteFilter2();

	public RsaKeySequence()
	{
		tag = 48;
		otherPrimeInfos.setTag(48);
		otherPrimeInfos.setRequired(false);
	}

	private ByteFilter2[] parts()
	{
		return new ByteFilter2[] { version, modulus, publicExponent, privateExponent, prime1, prime2,
			exponent1, exponent2, coefficient };
	}

	@Override
	public void encode(ByteWriter3 codec) throws CodedException2
	{
		ByteWriter3 sub = new ByteWriter3();
		ByteFilter2[] p = parts();

		for (int i = 0; i < p.length; i++)
			p[i].encode(sub);
		if (otherPrimeInfos.isPresent())
			otherPrimeInfos.encode(sub);

		sub.setTagOverride(tag);
		codec.writeEncoded(sub.buildEncoding());
	}

	@Override
	protected int decodeContent(byte[] buffer, int offset) throws CodedException2
	{
		ByteFilter2[] p = parts();

		for (int i = 0; i < p.length; i++)
		{
			offset = p[i].decode(buffer, offset);
			if (!p[i].decoded)
				return offset;
		}

		// otherPrimeInfos is there only when the content goes on past the coefficient
		if (offset < startIndex + headerLength + contentLength)
		{
			offset = otherPrimeInfos.decode(buffer, offset);
			if (!otherPrimeInfos.decoded)
				return offset;
		}
		else
			otherPrimeInfos.setPresent(false);

		return finishDecode(buffer, offset);
	}
}
