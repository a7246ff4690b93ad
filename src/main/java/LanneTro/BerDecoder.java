package LanneTro;

/**
 * Incremental decoder for one BER value. State is kept between readNext calls, so a value split
 * across buffers can be fed in pieces. Once complete is set, readNext returns the index unchanged.
 */
class BerDecoder
{
  boolean complete = false;
  boolean headerRead, indefinite;
  int tag, length;
  int headerLength;
  byte[] content = new byte[0];
  boolean checkTag = true;
  boolean allowEmpty = true;
  /**
   * Used both for the tag check when decoding and as the tag written by encodeTo.
   */
  int expectedTag = 5;

  public void setExpectedTag(int newVal)
  {
    expectedTag = newVal;
  }

  public void setCheckTag(boolean newVal)
  {
    checkTag = newVal;
  }

  public void setAllowEmpty(boolean newVal)
  {
    allowEmpty = newVal;
  }

  public boolean isAllowEmpty()
  { return allowEmpty;
  }

  public void encodeTo(DerWriter3 o) throws ConfigException
  {
    o.writeBytesWithTag(content, expectedTag);
  }

  public void decodeAll(byte[] b) throws ConfigException
  {
    readNext(b, 0);
    // decodeAll expects the whole value in one buffer; a partial header or partial content is an
    // error.
    if (!complete) throw new ConfigException(447, "No more data.");
  }

  public void decode(byte[] b) throws ConfigException { decodeAll(b); }

  public int decode(byte[] b, int i) throws ConfigException { return readNext(b, i); }

  /**
   * Decodes the next value from the input stream (which may be partially decoded).
   * For a simple value, this will return the complete value.
   * @param b byte [] Buffer to decode from.
   * @param i Point in the buffer from which to start.
   * @return int Point in the buffer to which writing was done.
   * @throws ConfigException
   */
  public int readNext(byte[] b, int i) throws ConfigException
  {
    if (complete) return i; // Nothing more to do.
    // If we don't have a complete header yet, read it.
    if (!headerRead)
    {
      i = readHeader(b, i);
      // If we still don't have a full header, stop.
      if (!headerRead) return i;
      // If we need to check the tag, do it.
      if (checkTag) checkTag();

      // If we have a zero length, we're done.
      if (!indefinite && length == 0)
      {
        complete = true;
        onComplete();
        return i;
      }
    }

    int retVal = readContent(b, i);
    // If we completed after reading, we can finish (for example, when
    // in read mode).
    if (complete) onComplete();
    return retVal;
  }

  /**
   * Decodes the next content from the stream. In simple-type classes,
   * this should decode all content; in composite-type classes, this
   * should decode as much of the contents as possible, returning when
   * more is needed. onComplete will only be called once content is
   * fully read.
   * @param b byte [] Buffer to decode from.
   * @param i Point in the buffer from which to start.
   * @return int Point in the buffer to which writing stopped.
   */
  protected int readContent(byte [] b, int i)
  {
    if (indefinite)
      throw new ConfigException(702, "Not implemented.");
    else
    {
      // If the content is not all present yet, nothing is consumed and i comes back unchanged. The
      // caller retries from that index once more bytes are in the buffer.
      if (headerRead && i + length <= b.length)
      {
        content = StringUtil3.copyRange(b, i, length);
        i += length;
        complete = true;
        return skipEndOfContents(b, i);
      }
    }
    return i;
  }

  /**
   * Called when decoding an item is complete. Can be
   * used to pull content up.
   */
  protected void onComplete()
  {
  }

  public int readHeader(byte[] b, int i)
  {
    // The tag and first length byte are both needed; with fewer than two bytes left, nothing is
    // consumed.
    if ( b.length - i < 2) return i;
    tag = unsignedByte(b, i++);
    int headerLen = 1;
    // The high-tag-number form (low five bits all set) is rejected.
    if ( (tag & 31) == 31) throw new ConfigException(305, "Unsupported version.");

    int extraTagBits = unsignedByte(b, i++);
    headerLen++;
    // If we have an end-of-values marker, it's complete.
    complete = (tag & ~0x20) == 0 && (extraTagBits & ~0x20) == 0;
    if (complete)
    {
      return i;
    }
    if ( (extraTagBits & 0x80) > 0) // multi-byte length
    {
      byte lenBytes = (byte) (extraTagBits & ~0x80);
      // A length byte of 0x80 alone means indefinite length, which readContent rejects.
      indefinite = lenBytes == 0;
      if (indefinite)
      {
        headerRead = true;
        return i;
      }
      // Up to four length bytes fit in an int. For example, 0x82 0x01 0x00 gives lenBytes 2 and
      // length 256.
      if (lenBytes > 4)
      { // More than 4 length bytes, more than maxint.
        throw new ConfigException(446, "Error decoding.");
      }
      length = 0;
      // Backs up over the tag and the first length byte, so the whole header is read again on the
      // next call.
      if ( i + lenBytes > b.length) return i - 2; // Nothing read.
      for (int x = 0; x < lenBytes; x++)
      {
        length = (length << 8) | unsignedByte(b, i++);
        headerLen++;
      }
      // A fourth length byte with its high bit set shifts into the sign bit and makes the length
      // negative.
      if (length < 0) throw new ConfigException(446, "Error decoding.");

    }
    else
    { // length <= 127
      // Short form: for example, 0x05 gives length 5.
      length = extraTagBits;
    }
    headerRead = true;
    headerLength = headerLen;
    return i;
  }

  protected int unsignedByte(byte[] b, int loc)
  {
    return (b[loc] & 0xFF);
  }

  public byte[] getBytes()
  {
    return encode();
  }

  public byte[] encode() throws ConfigException
  {
    DerWriter3 o2 = new DerWriter3();
    encodeTo(o2);
    return o2.toBytes();
  }

  protected void checkTag() throws ConfigException
  {
    // Compare the types while ignoring the constructed bit.
    if ( (tag & ~0x20) != (expectedTag & ~0x20))
    {
      throw new ConfigException(222,
                                "ASN type mismatch." + " Expected: " + expectedTag + " Found: " +
                                tag);
    }
  }

  /**
   * Once we've read at least part of the header, we're pretty much done with the tag.
   * We can use it, for example, as an expected tag when writing.
   */
  public void adoptTag()
  {
    expectedTag = tag;
  }

  public int skipEndOfContents(byte[] b, int i)
  {
    // Only indefinite-length values end with the two-byte 0x00 0x00 marker. With fewer than two
    // bytes left, nothing is consumed.
    if (indefinite)
    {
      if (i + 1 >= b.length) return i;
      if (unsignedByte(b, i) != 0 || unsignedByte(b, i + 1) != 0)
      {
        throw new ConfigException(446, "Error decoding.");
      }
      i = i + 2;
    }
    complete = true;
    return i;
  }
}
