package LanneTro;

/**
 * Tag 0x04 is the universal ASN.1 OCTET STRING tag.
 */
class OctetStringValue extends AbstractEncoder
{
    public OctetStringValue()
	{
		this.k = java.lang.Byte.toUnsignedInt((byte)0x04);
	}
	
	public OctetStringValue(byte[] value)
	{
		this.k = java.lang.Byte.toUnsignedInt((byte)0x04);
		this.l = value;
	}

    @Override
	public void a(DerEncoder output) throws SshException
	{
		// Writes the raw value under this object's tag.
		output.b(this.l, this.k);
	}
}
