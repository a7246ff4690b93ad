/*
 * Writes its content under tag 12, which the constructor stores as expectedTag.
 */
package LanneTro;

class IntegerConstant extends Asn1Object2
{
	public IntegerConstant()
	{
		super();
		expectedTag = 12;
	}

	@Override
	public void writeContent(AsnCodec stream) throws PgpException
	{
		stream.writeTagged(content, expectedTag);
	}
}
