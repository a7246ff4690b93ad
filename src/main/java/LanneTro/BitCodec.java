package LanneTro;

/**
 * SET OF Attribute under an implicit context tag, such as the [0] attributes of a certification
 * request or the [0]/[1] attributes of a signer. Written only by holders that find it present.
 */
class BitCodec extends TlvParser
{
	public BitCodec()
	{
		// [0] IMPLICIT, constructed
		expectedTag = 0xa0;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		AsnCodec temp = new AsnCodec();
		for (int i = 0; i < children.size(); i++)
			((Asn1Object2) children.get(i)).writeContent(temp);
		temp.setTag(expectedTag);
		output.writeEncoded(temp.buildOutput());
	}

	@Override
	protected Asn1Object2 createChild()
	{
		return new SafeBag();
	}
}
