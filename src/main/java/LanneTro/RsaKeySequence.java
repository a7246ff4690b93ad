package LanneTro;

/**
 * RSAPrivateKey ::= SEQUENCE { version, modulus, publicExponent, privateExponent, prime1, prime2,
 * exponent1, exponent2, coefficient, otherPrimeInfos OPTIONAL } (PKCS #1). The integers are held
 * as their big-endian bytes; otherPrimeInfos is written only when present.
 */
class RsaKeySequence extends Asn1Object2
{
	AsnIntegerValue version = new AsnIntegerValue();
	DefaultWriter modulus = new DefaultWriter();
	DefaultWriter publicExponent = new DefaultWriter();
	DefaultWriter privateExponent = new DefaultWriter();
	DefaultWriter prime1 = new DefaultWriter();
	DefaultWriter prime2 = new DefaultWriter();
	DefaultWriter exponent1 = new DefaultWriter();
	DefaultWriter exponent2 = new DefaultWriter();
	DefaultWriter coefficient = new DefaultWriter();
	Asn1Object2 otherPrimeInfos = new Asn1Object2();

	public RsaKeySequence()
	{
		expectedTag = 48;
		otherPrimeInfos.setExpectedTag(48);
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		version.writeContent(temp);
		modulus.writeContent(temp);
		publicExponent.writeContent(temp);
		privateExponent.writeContent(temp);
		prime1.writeContent(temp);
		prime2.writeContent(temp);
		exponent1.writeContent(temp);
		exponent2.writeContent(temp);
		coefficient.writeContent(temp);
		if (otherPrimeInfos.isPresent())
			otherPrimeInfos.writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}
}
