package LanneTro;

/**
 * The public key of an EC or EdDSA key as it stands in the subject public key bits: the encoded
 * point, or the raw EdDSA key, with no ASN.1 header of its own.
 */
class EcPublicKeyLoader extends Asn1Object2
{
	public EcPublicKeyLoader(byte[] value)
	{
		this.content = value;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		output.writeRaw(content);
	}
}
