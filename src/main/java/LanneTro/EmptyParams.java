package LanneTro;

/**
 * The content of id-data (1.2.840.113549.1.7.1) inside a SignedData: an OCTET STRING whose content
 * may come in chunks (constructed or indefinite form). The content is gathered in this object, or
 * written on to the writer when one is given, in which case definite-length content is streamed as
 * it arrives.
 */
class EmptyParams extends Asn1Object2
{
  ByteWriter sink = null;
  int writtenCount = 0;

  public EmptyParams()
  {
    // OCTET STRING
    expectedTag = 4;
  }

  public EmptyParams(ByteWriter sink)
  {
    expectedTag = 4;
    this.sink = sink;
    this.writtenCount = 0;
  }

  @Override
  public void writeContent(AsnCodec out) throws EncodingException
  {
    // An empty value is written as a constructed tag (bit 0x20) with indefinite length and no
    // chunks, not as a zero-length primitive.
    // The open header is written through an indefinite-length codec, so the position of the
    // missing content is carried up to the encoding of the whole (ByteCursor4.offset), where
    // streamed content goes in.
    if (content.length == 0)
    {
      AsnCodec open = new AsnCodec();
      open.setDefiniteLength(false);
      open.setTag(expectedTag | 0x20);
      out.writeEncoded(open.buildOutput());
    }
    else
      super.writeContent(out);
  }

  @Override
  protected int decodeContent(byte[] data, int pos)
  {
    if (!indefinite)
    {
      if (lengthKnown && pos + bodyLength <= data.length)
      {
        // constructed encoding: the content is a sequence of nested chunks
        if ((tagByte & 0x20) == 0x20)
        {
          int end = pos + bodyLength;

          while (!complete && pos < end)
          {
            lengthKnown = false;
            int next = decodeHeader(data, pos);
            if (complete || next > end)
              break;
            pos = next;
            if (!lengthKnown)
            {
              lengthKnown = true;
              break;
            }
            else if (tagByte > 0 && pos + bodyLength <= data.length)
            {
              takeChunk(data, pos, bodyLength);
              pos += bodyLength;
            }
            else
              break;
          }

          // A constructed value always ends at the end of its outer content.
          complete = true;
          return end;
        }
        else
        {
          if (sink != null)
            sink.write(data, pos, bodyLength - writtenCount);
          else
            content = ByteUtils.subArray(data, pos, bodyLength);
          pos += bodyLength - writtenCount;
        }
      }
      else if (lengthKnown && sink != null)
      {
        // Streaming: write what is there, up to what the content still lacks.
        int n = Math.min(bodyLength - writtenCount, data.length - pos);
        sink.write(data, pos, n);
        pos += n;
        writtenCount += n;
        if (writtenCount < bodyLength)
          return pos;
      }
      else
        return pos;
    }
    else
    {
      while (!complete)
      {
        lengthKnown = false;
        int next = decodeHeader(data, pos);
        // decodeHeader may clear indefinite; it is set again so the next call resumes here.
        indefinite = true;
        if (complete)
        {
          // The end-of-contents octets are read again by decodeEnd below.
          complete = false;
          break;
        }
        if (!lengthKnown)
        {
          lengthKnown = true;
          // An incomplete header leaves the offset as it was, to be retried with more data.
          return pos;
        }
        if (tagByte > 0 && next + bodyLength <= data.length)
        {
          takeChunk(data, next, bodyLength);
          pos = next + bodyLength;
        }
        else
          return pos;
      }
    }

    return decodeEnd(data, pos);
  }

  // One chunk goes to the writer, or is appended to the content.
  private void takeChunk(byte[] data, int pos, int length)
  {
    if (sink != null)
      sink.write(data, pos, length);
    else
    {
      byte[] old = content;
      content = new byte[old.length + length];
      System.arraycopy(old, 0, content, 0, old.length);
      System.arraycopy(data, pos, content, old.length, length);
    }
  }
}
