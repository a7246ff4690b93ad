package LanneTro;

/**
 * A primitive node with tag 3, which is the ASN.1 BIT STRING tag. Its value bytes are written as
 * given.
 */
class BinaryDataNode extends Asn1Object2
{

	public BinaryDataNode()
	{
		super.expectedTag = 3;
	}

	public BinaryDataNode(byte[] value)
	{
		super.expectedTag = 3;
		super.content = value;
	}

	/**
	 * Writes content of this node to specified AsnCodec.
	 * 
	 * @param obj the AsnCodec instance.
	 * 
	 * @exception PgpException if error occurs.
	 */
	@Override
	public void writeContent(AsnCodec obj) throws PgpException
	{
		obj.writeTlvBytes(content, expectedTag);
	}
}
