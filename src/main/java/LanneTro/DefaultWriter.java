/*
 * An ASN.1 object expecting tag 2 that writes its content as one TLV under that tag.
 */
package LanneTro;

class DefaultWriter extends Asn1Object2
{
	public DefaultWriter()
	{
		super();
		expectedTag = 2;
	}

	@Override
	public void writeContent(AsnCodec output) throws EncodingException
	{
		output.writeTlvBytes(content, expectedTag);
	}
}
