/*
 * DER OCTET STRING element with tag 0x04 whose encodeTo writes the held content under that tag.
 * The no-argument constructor assigns no content.
 */
package LanneTro;

class OctetStringValue extends AbstractEncoder
{
    public OctetStringValue()
	{
		this.expectedTag = java.lang.Byte.toUnsignedInt((byte)0x04);
	}
	
	public OctetStringValue(byte[] value)
	{
		this.expectedTag = java.lang.Byte.toUnsignedInt((byte)0x04);
		this.content = value;
	}

    @Override
	public void encodeTo(DerEncoder output) throws SshException
	{
		output.writeTaggedContent(this.content, this.expectedTag);
	}
}
