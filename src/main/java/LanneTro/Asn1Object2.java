package LanneTro;

/**
 * A single ASN.1 TLV object that can be decoded in steps. decodeFrom may be called again with more
 * data until complete is set.
 */
class Asn1Object2
{
  /**
   * 5 is the ASN.1 NULL tag, which is the default when no tag is set.
   */
  int expectedTag = 5;
  byte[] content = new byte[0];
  boolean checkTag = true;
  boolean primitive = true;
  int headerLength = 0;
  int tagByte = 0;
  int bodyLength = 0;
  boolean indefinite = false;
  boolean lengthKnown = false;
  boolean complete = false;
  /**
   * False when an optional element is absent: it is then neither decoded nor written by its holder.
   */
  boolean present = true;

  /**
   *
   * @param t int
   */
  public void setExpectedTag( int t )
  {
    expectedTag = t;
  }

  /**
   *
   * @param t boolean
   */
  public void setCheckTag( boolean t )
  {
    checkTag = t;
  }

  /**
   *
   * @param t boolean
   */
  public void setPrimitive(boolean t)
  {
    primitive = t;
  }

  /**
   *
   * @return boolean
   */
  public boolean isPrimitive()
  {
    return primitive;
  }

  /**
   *
   * @param w AsnCodec
   * @throws EncodingException
   */
  public void writeContent(AsnCodec w) throws EncodingException
  {
    w.writeTlvBytes(content, expectedTag);
  }

  public void encode(AsnCodec w) throws EncodingException { writeContent(w); }

  public void encodeTo(AsnCodec w) throws EncodingException { writeContent(w); }

  public byte[] encode() { return getBytes(); }

  public void writeTo(AsnCodec w) throws EncodingException { writeContent(w); }

  public void write(AsnCodec w) throws EncodingException { writeContent(w); }

  public void encodeContent(AsnCodec w) throws EncodingException { writeContent(w); }

  public void encodeMembers(AsnCodec w) throws EncodingException { writeContent(w); }

  public void setTag(int t) { setExpectedTag(t); }

  public void setContextTag(int t) { setExpectedTag(t); }

  public int read(byte[] data, int current) throws EncodingException { return decodeFrom(data, current); }

  public int readNext(byte[] data, int current) throws EncodingException { return decodeFrom(data, current); }

  public byte[] toBytes() { return getBytes(); }

  public int decode(byte[] data, int current) throws EncodingException { return decodeFrom(data, current); }

  public int readFrom(byte[] data, int current) throws EncodingException { return decodeFrom(data, current); }

  public boolean isPresent() { return present; }

  public void setPresent(boolean t) { present = t; }

  public boolean isAllowEmpty() { return isPresent(); }

  public void setAllowEmpty(boolean t) { setPresent(t); }

  public void setExplicit(boolean t) { setPresent(t); }

  protected int peekTag(byte[] data, int pos) { return unsignedByteAt(data, pos); }

  protected int readTag(byte[] data, int pos) { return unsignedByteAt(data, pos); }

  protected int unsignedByte(byte[] data, int pos) { return unsignedByteAt(data, pos); }

  protected int byteAt(byte[] data, int pos) { return unsignedByteAt(data, pos); }

  public int skipEndOfContents(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int finishDecode(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int endDecode(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int finish(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int completeDecode(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int readEnd(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int readRemaining(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int decodeRemaining(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int decodeTail(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int decodeRemainder(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int decodeTrailer(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int parseTrailer(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int skipToEnd(byte[] data, int nIndex) { return decodeEnd(data, nIndex); }

  protected int readByte(byte[] data, int pos) { return unsignedByteAt(data, pos); }

  public int parse(byte[] data, int current) throws EncodingException { return decodeFrom(data, current); }

  public void load(byte[] data) throws EncodingException { decode(data); }

  public void setTagNumber(int t) { setExpectedTag(t); }

  public void setConstructed(boolean t) { setPrimitive(!t); }

  /**
   *
   * @param data byte[]
   */
  public void decode(byte[] data) throws EncodingException
  {
    //call decodeFrom and discard the result
    decodeFrom(data, 0);

    //if we are not yet done then we need more data
    if (!complete)
      throw new EncodingException(447, "No more data.");
  }

  /**
   *
   * @param data byte[]
   * @param current int
   */
  public int decodeFrom(byte[] data, int current) throws EncodingException
  {
    //if we are marked as complete then we have nothing to do.
    if(complete)
      return current;

    //if the length is unknown and we have not started
    //to decode the object then try to parse the header
    if (!lengthKnown)
    {
      //try to decode the header
      current = decodeHeader(data, current);

      //if we still do not know the length then it must be because
      //we only partially match the header.
      if (!lengthKnown)
        return current;

      //the header is known, so the tag can be checked
      if (checkTag)
        this.checkExpectedTag();

      //if this object is not indefinite length and the body length
      //is zero then we are also done
      if (!indefinite && bodyLength == 0)
      {
        complete = true;
        onComplete();
        return current;
      }
    }

    //decode the object content
    current = decodeContent(data, current);

    //let the object know if a decode finished
    if (complete)
      onComplete();

    //return the position we decoded up to
    return current;
  }

  /**
   * Decodes the object content.
   * @param data byte[]
   * @param current int
   * @return int
   */
  protected int decodeContent(byte[] data, int current)
  {
    if (indefinite)
      throw new EncodingException(702, "Not implemented.");
    else
    {
      //see if we can know the body length and if it is a valid length
      if (!lengthKnown || (current + bodyLength) > data.length)
        return current;

      //copy the bytes for the body to the content array
      content = ByteUtils.subArray(data, current, bodyLength);

      //hop over the number of body bytes we read
      current = current + bodyLength;
      complete = true;
      return decodeEnd(data, current);
    }
  }

  /**
   * Indicates to objects that they have finished decoding themselves
   */
  protected void onComplete()
  {
  }

  /**
   *
   * @param data byte[]
   * @param current int
   * @return int
   */
  public int decodeHeader(byte[] data, int current)
  {
    //if there are less than 2 bytes left then we know
    //we dont have a full header to decode
    if (data.length - current < 2)
      return current;

    //grab the tag byte
    tagByte = unsignedByteAt(data, current++);
    int nIndex = 1;

    //handle multi-byte tags. If there is no support for it then
    //throw an exception
    if( (tagByte & 0x1f) == 0x1f )
      throw new EncodingException(305, "Unsupported version.");

    //now grab the length byte
    int nLength = unsignedByteAt(data, current++);
    nIndex++;

    //if the tag and the length are both zero (EOC),
    //  then mark it as complete.
    complete = (tagByte & 0xDF) == 0x00 && (nLength & 0xDF) == 0x00;
    if (complete)
      return current;

    //handle the length byte
    if( (nLength & 0x80) > 0) //there are extended length bytes
    {
      byte bLength = (byte)(nLength & 0x7f);
      // Long form: the low 7 bits give the count of length bytes, and zero means indefinite
      // length.
      indefinite = (bLength == 0); //0x80 = indefinite

      //otherwise read in that many bytes as the body length
      if (indefinite)
      {
        lengthKnown = true;
        return current;
      }
      else
      {
        //more than 4 bytes specifying the length cannot be handled
        if (bLength > 4)
          throw new EncodingException(446, "Error decoding.");

        //read in that many bytes
        bodyLength = 0;

        //if there are not enough bytes left to read it correctly then return
        if ((current + bLength) > data.length)
          return current - 2;

        //read in the size bytes
        for (int i = 0; i < bLength; i++)
        {
          // Big-endian length. For example, 0x82 0x01 0x00 gives a body length of 256.
          bodyLength = (bodyLength << 8) | unsignedByteAt(data, current++);
          nIndex++;
        }
      }
    }
    else
      //otherwise the length byte is the body length
      bodyLength = nLength;

    //mark the fact that the length is now known
    lengthKnown = true;
    headerLength = nIndex;
    return current;
  }

  /**
   *
   * @param data byte[]
   * @param pos int
   * @return int
   */
  protected int unsignedByteAt(byte[] data, int pos)
  {
    return (int)data[pos] & 0xff;
  }

  /**
   * @return byte[]
   */
  public byte[] getBytes()
  {
    // Encodes the object again from content and expectedTag; it does not return the bytes that
    // were decoded.
    ByteCursor4 bb = this.toBuffer();
    return bb.data;
  }

  /**
   * @return ByteCursor4
   */
  public ByteCursor4 toBuffer() throws EncodingException
  {
    AsnCodec s = new AsnCodec();
    this.writeContent(s);
    return s.buildOutput();
  }

  /**
   * Checks the specified tag matches the tag expected.
   */
  protected void checkExpectedTag() throws EncodingException
  {
    // The constructed bit 0x20 is ignored, so the primitive and constructed forms of the same tag
    // match.
    if ((tagByte & ~0x20) != (expectedTag & ~0x20))
      throw new EncodingException(222, "ASN type mismatch. Expected: " + expectedTag + " Found: " + tagByte);
  }

  /**
   * Changes the expected tag to whatever was decoded in the header
   */
  public void adoptTag()
  {
    expectedTag = tagByte;
  }

  /**
   * Finishes the decoding process once we known that we should
   * have read all the body data. We essentially have to make sure
   * the stream was well formed.
   * @param data byte[]
   * @param nIndex int
   * @return int
   */
  public int decodeEnd(byte[] data, int nIndex)
  {
    if (indefinite)
    {
      //if the two end marker bytes are not available yet then we are not complete
      if (nIndex + 1 >= data.length)
        return nIndex;

      //if this is an indefinite object the confirm its EOC marker
      if( unsignedByteAt(data, nIndex) != 0 || unsignedByteAt(data, nIndex + 1) != 0)
        throw new EncodingException(446, "Error decoding.");

      nIndex += 2;
    }

    //mark the fact that the stream is now complete
    complete = true;
    return nIndex;
  }
}
