package LanneTro;

/**
 * Same OCTET STRING encoding, written through the AsnCodec type.
 */
class OctetStringField extends Asn1Object2
{
    byte[] value = new byte[0];

    public OctetStringField()
	{
		this.expectedTag = java.lang.Byte.toUnsignedInt((byte)0x04);
	}
	
	public OctetStringField(byte[] value)
	{
		this.expectedTag = java.lang.Byte.toUnsignedInt((byte)0x04);
		this.value = value;
	}

	@Override
	public void writeContent(AsnCodec output) throws PgpException
	{
		// Writes the value under tag 0x04.
		output.writeTlvBytes(this.value, this.expectedTag);
	}

	@Override
	protected void onComplete()
	{
		// The decoded content is the string's value.
		this.value = this.content;
	}
}
