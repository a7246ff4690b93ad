package LanneTro;

/**
 * An OCTET STRING (tag 0x04) node whose content is the raw buffer.
 */
class AuthRequest extends AsnNodeBase
{
	public AuthRequest()
    {
        expectedTag = 0x4; // OctetString
    }

    public AuthRequest(byte[] buffer)
    {
        this.expectedTag = 0x4;
        this.content = buffer;
    }

    @Override
    public void encodeTo(Asn1Stream stream) throws ConfigException
    {
        stream.writeBytesWithTag(this.content, this.expectedTag);
    }
}
