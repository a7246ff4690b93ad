/*
 * Decodes and encodes an integer with tag 2, reading its content as a big-endian two's-complement
 * number of at most four bytes.
 */
package LanneTro;

class AsnIntegerValue extends Asn1Object2
{
	int value;

	public AsnIntegerValue() { expectedTag = 2; }

  @Override
  public void writeContent (AsnCodec buffer) throws PgpException
  {
    buffer.writeIntegerTagged(value, expectedTag);
  }

  @Override
  protected void onComplete()
  {
    if (bodyLength > 4) throw new PgpException(446, "Error decoding.");

    // Starting from -1 when the top bit is set extends the sign; for example, content FF 7F gives
    // -129.
    value = ((content[0] & 0x80) != 0) ? -1 : 0;
    for (int ii = 0; ii < bodyLength; ii++)
    {
      value = value << 8 | (content[ii] & 255);
    }
  }
}
