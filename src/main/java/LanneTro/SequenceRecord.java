/*
 * Encodes and decodes a value with tag 48 holding a header followed by a body. Encoding writes
 * both into a nested writer tagged 48; decoding reads the header, then the body, returning the
 * position reached if either is incomplete, and finally skips end-of-contents.
 */
package LanneTro;

class SequenceRecord extends BerDecoder
{
  DefaultStub requestHeader = new DefaultStub();
  CryptoBase2 requestBody = new CryptoBase2();

  public SequenceRecord()
  {
    expectedTag = 48;
  }

  @Override
  public void encodeTo(DerWriter3 writer) throws ConfigException
  {
    DerWriter3 contentWriter = new DerWriter3();

    requestHeader.encodeTo(contentWriter);
    requestBody.encodeTo(contentWriter);

    contentWriter.setTagNumber(expectedTag);
    writer.writeSubtree(contentWriter.finish());
  }

  @Override
  protected int readContent(byte[] buf, int pos)
  {
    int temppos = requestHeader.decode(buf, pos);

    if (!requestHeader.complete)
      return temppos;

    temppos = requestBody.decode(buf, temppos);

    if (!requestBody.decoded)
      return temppos;

    temppos = skipEndOfContents(buf, temppos);

    return temppos;
  }
}
