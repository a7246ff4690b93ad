/*
 * Wraps a byte buffer and writes it out unchanged under tag 0x4 when encoded.
 */
package LanneTro;

class AuthRequest extends BerDecoder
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
    public void encodeTo(DerWriter3 stream) throws ConfigException
    {
        stream.writeBytesWithTag(this.content, this.expectedTag);
    }
}
