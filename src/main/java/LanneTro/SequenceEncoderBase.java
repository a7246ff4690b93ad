/*
 * Codes a tag-48 element holding an EmptyFrame followed by a SetOfAttributes. Both are encoded
 * into a scratch codec that beginSequence wraps, and on decoding each part starts where the
 * previous one stopped.
 */
package LanneTro;

class SequenceEncoderBase extends CodecBase
{
  EmptyFrame headerPart  = new EmptyFrame();
  SetOfAttributes bodyPart = new SetOfAttributes();

  public SequenceEncoderBase()
  {
    tag = 48;
  }

  @Override
  public void encode(BerCodec buffer) throws PacketException
  {
    BerCodec b = new BerCodec();
    headerPart.encode(b);
    bodyPart.encode(b);
    b.beginSequence();
    buffer.appendData(b.encode());
  }

  @Override
  protected int decodeContent(byte[] bytes, int elementStartOffset)
  {
    int o = headerPart.decode(bytes, elementStartOffset);
    // An incomplete header returns early, so the body and finishDecode are skipped.
    if (!headerPart.decoded)
      return o;

    o = bodyPart.decode(bytes, o);
    if (!bodyPart.decoded)
      return o;
    return finishDecode(bytes, o);
  }
}
