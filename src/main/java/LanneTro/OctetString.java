package LanneTro;

/**
 * Same OCTET STRING encoding, written through the AsnCodec type.
 */
class OctetString extends Asn1Object2
{
    public OctetString()
	{
		this.k = java.lang.Byte.toUnsignedInt((byte)0x04);
	}
	
	public OctetString(byte[] value)
	{
		this.k = java.lang.Byte.toUnsignedInt((byte)0x04);
		this.l = value;
	}

	@Override
	public void a(AsnCodec output) throws PgpException
	{
		// Writes the value under tag 0x04.
		output.b(this.l, this.k);
	}
}
