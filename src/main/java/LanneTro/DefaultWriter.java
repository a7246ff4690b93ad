package LanneTro;

/**
 * Encodes its content under tag 2.
 */
class DefaultWriter extends Asn1Object2
{
	public DefaultWriter()
	{
		super();
		tag = 2;
	}

	@Override
	public void encode(AsnCodec output) throws EncodingException
	{
		output.writeTlvBytes(content, tag);
	}
}
