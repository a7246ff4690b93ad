/*
 * Encodes a tag-2 integer from v and decodes at most four content bytes back into it.
 */
package LanneTro;

class IntCodec extends Asn1Type
{
  int v;

  public IntCodec()
  {
    tag = 2;
  }

  public void encode(BerCodec o) throws DriverException
  {
    o.writeIntegerFixed(v, tag);
  }

  public void postDecode() throws DriverException
  {
    // Limit Java integer to 32 bits.
    if (contentLength>4)
      throw new DriverException(446, "Error decoding.");

    // Seeding with -1 when the top bit is set sign-extends: content FF FE gives -1, then -2.
    v = (content[0]&0x80)!=0 ? -1:0;
    
    for(int i=0; i<contentLength; i++)
      v = (v<<8) | (content[i]&0xff);
  }
}
