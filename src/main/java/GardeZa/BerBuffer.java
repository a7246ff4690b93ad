/*
 * Encodes and decodes ASN.1 data in BER, with one object acting as either a reader or a writer. As
 * a reader it holds a byte array, a cursor and an exclusive limit. readHeader parses an identifier
 * octet and a length, skipElements walks whole elements to a numbered position from a cached mark,
 * and the typed read methods decode the value there or copy its content into a child BerBuffer.
 * Indefinite-length content is read through a sub-reader that shares the parent's array and hands
 * its cursor back once the end-of-contents octets are consumed. As a writer, the write methods
 * append complete tag-length-value encodings to an internal stream, and buildEncoded or
 * appendBuffer wrap that stream in the buffer's own tag.
 */
package GardeZa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Vector;

  /**
   * Reads and writes BER encoded ASN.1 data.
   */
  public class BerBuffer
  {
    /**
     * Error codes passed to ErrorUtil. readByte and peekByte throw ERR_NO_DATA when the cursor
     * reaches the limit, and isDataAvailable swallows only that code.
     */
    public static final int ERR_ENCODING = 445;
    public static final int ERR_DECODING = 446;
    public static final int ERR_NO_DATA = 447;
    public static final int ERR_UNSUPPORTED_VERSION = 305;

    public static final int TAG_BOOLEAN = 1;
    public static final int TAG_INTEGER = 2;
    public static final int TAG_BIT_STRING = 3;
    public static final int TAG_OCTET_STRING = 4;
    public static final int TAG_NULL = 5;
    public static final int TAG_OBJECT_IDENTIFIER = 6;
    public static final int TAG_ENUMERATED = 10;
    public static final int TAG_UTF8_STRING = 12;
    public static final int TAG_SEQUENCE = 16;
    public static final int TAG_SET = 17;
    public static final int TAG_PRINTABLE_STRING = 19;
    public static final int TAG_IA5_STRING = 22;
    public static final int TAG_UTC_TIME = 23;
    public static final int TAG_GENERALIZED_TIME = 24;

    /**
     * Class bits occupy the top two bits of the identifier octet and are ORed with a form bit and
     * a tag number. For example, CLASS_UNIVERSAL | FORM_CONSTRUCTED | TAG_SEQUENCE gives 0x00 |
     * 0x20 | 0x10 = 0x30.
     */
    public static final int CLASS_UNIVERSAL = 0x00;
    public static final int CLASS_APPLICATION = 0x40;
    public static final int CLASS_CONTEXT_SPECIFIC = 0x80;
    public static final int CLASS_PRIVATE = 0xC0;

    public static final int FORM_PRIMITIVE = 0x00;
    public static final int FORM_CONSTRUCTED = 0x20;

    /**
     * In the first length octet this bit selects the long form, and the low seven bits count the
     * length octets that follow. A lone 0x80 with a zero count means indefinite length.
     */
    public static final int LENGTH_LONG_FORM = 0x80;
    public static final int TAG_NUMBER_LIMIT = 0x1e;
    /**
     * When all five low bits of the identifier octet are set, a multi-octet tag number follows;
     * readHeader rejects that case.
     */
    public static final int TAG_LONG_FORM_MARK = 0x1f;
    public static final int CONTEXT_FLAG = 0x80;

    static final int NO_VALUE = -1;
    static final int BYTE_MASK = 0xff;

    /**
     * Four octets, the size of an int. readInt keeps at most this many octets, readIpAddress
     * requires exactly this many, and readInt64 doubles it to get both its 8-octet limit and its
     * 8-bit shift.
     */
    private static final int DEFAULT_OCTET_LENGTH = 4;
    /**
     * readLength rejects long-form lengths announcing more than this many length octets, so a
     * decoded length always fits an int.
     */
    private static final int MAX_LENGTH_FIELD = 4;
    /**
     * Half of this value, four, bounds the loop in writeLengthBytes that counts significant length
     * octets.
     */
    private static final int LONG_LENGTH_MAX_BYTES = 8;

  //------------------------------------------------
    void reset()
    {
      // Puts the object back into the empty writer state, with a fresh stream and zero cursor,
      // marks and tag. The flags indefinite, implicitEnd, endOfContents, definiteForm and
      // lengthPadding keep their current values.
      encodeStream = new ByteArrayOutputStream();
      buffer = ByteDefaults.EMPTY_BYTES;
      tag = 0;
      parent = null;
      position = 0;
      markStart = 0;
      markIndex = 0;
      limit = 0;
      tagByte = 0;
      valueLength = 0;
    }
    /**
     * Reader constructor over the whole array. encodeStream stays null here, so the write methods
     * are meant for instances built by the no-argument constructor.
     */
    BerBuffer(byte[] data)
    {
      this.buffer = data;
      this.limit = data.length;
    }
    /**
     * Bytes being decoded. position is the read cursor and limit is the exclusive end of readable
     * bytes; for a sub-reader the limit can be smaller than buffer.length.
     */
    protected byte[] buffer = ByteDefaults.EMPTY_BYTES;
    protected int position = 0;
    /**
     * Cache used by skipElements: markStart is the offset at which element number markIndex
     * begins, counted from offset 0. A later call with a higher index continues from there instead
     * of rescanning.
     */
    private int markStart = 0;
    private int markIndex = 0;
    protected int limit = 0;
    /**
     * Identifier octet and content length of the most recent header. isDataAvailable restores both
     * after peeking.
     */
    protected int tagByte = 0;
    protected int valueLength = 0;
    /**
     * Set by readLength when the length octet is 0x80. In that case valueLength keeps whatever the
     * previous header left in it.
     */
    protected boolean indefinite = false;
    /**
     * True for a sub-reader whose parent was indefinite. isDataAvailable then skips the
     * fits-in-buffer check, and consumeEndOfContents steps over the two end-of-contents octets.
     */
    protected boolean implicitEnd = false;
    protected boolean endOfContents = false;
    /**
     * When reading, this is the identifier octet of the element the buffer was cut from. When
     * writing, it is the identifier that buildEncoded and appendBuffer put around the stream's
     * content; 0 means no wrapper is written.
     */
    private int tag = 0;
    private ByteArrayOutputStream encodeStream = null;
    /**
     * Reader that opened this sub-reader; consumeEndOfContents copies the final cursor back into
     * it.
     */
    protected BerBuffer parent = null;
  //------------------------------------------------
    BerBuffer(byte[] data, int tag, BerBuffer parent)
    {
      // Sub-reader constructor. openSubReader passes the parent's own array, so both walk the same
      // bytes, and parent must not be null because its indefinite flag is read.
      this.buffer = data;
      this.tag = tag;
      this.implicitEnd = parent.indefinite;
      this.limit = data.length;
      this.parent = parent;
    }
    /**
     * Holds a copy of one element's content; tag records the identifier octet the content came
     * from.
     */
    BerBuffer(byte[] data, int tag)
    {
      this.buffer = data;
      this.tag = tag;
      this.limit = data.length;
    }

    int getTag()
    {
      return tag;
    }

    int getTagByte()
    {
      return tagByte;
    }

    /**
     * Grows the readable data by allocating a larger array and copying, with null treated as
     * empty. Position is untouched, so unread bytes stay readable; for example, 3 buffered bytes
     * plus 2 new ones give limit 5.
     */
    void appendBytes(byte[] bytes)
    {
      if (bytes == null)
        bytes = new byte[0];
      byte[] tmp = buffer;
      limit += bytes.length;
      buffer = new byte[limit];
      System.arraycopy(tmp, 0, buffer, 0, tmp.length);
      System.arraycopy(bytes, 0, buffer, tmp.length, bytes.length);
    }

    boolean isEnd()
        throws ErrorUtil
    {
      return !isDataAvailable();
    }

    /**
     * Tentatively reads the next header, then restores position, valueLength and tagByte. The
     * indefinite and endOfContents flags keep the values set by the peeked header.
     */
    protected boolean isDataAvailable()
        throws ErrorUtil
    {
      int savedPos = this.position;
      int savedLen = this.valueLength;
      int savedTag = this.tagByte;
      boolean result = false;
      try
      {
        // The result is true only when a header can be read, it is not end-of-contents, and the
        // whole value lies in the array. For example, for 02 03 01 00 the header ends at 2 with
        // length 3, and 2 + 3 - 1 = 4 is not below 4, so the value is incomplete and the result is
        // false.
        if (this.position < this.limit)
        {
          readHeader();
          if (this.endOfContents)
            result = false;
          else if (this.implicitEnd) // only for reader node
            result = true;
          else
            result = (this.position + this.valueLength - 1 < this.buffer.length);
        }
      }
      catch (ErrorUtil e)
      {
        // A header cut off by the end of data counts as "no element"; any other decoding error
        // still propagates.
        if (e.getErrorCode() != ERR_NO_DATA)
          throw e;
      }

      this.position = savedPos;
      this.valueLength = savedLen;
      this.tagByte = savedTag;
      return result;
    }
    //------------------------------------------------
    // Consumed Data
    void discardConsumed()
    {
      // Drops the bytes before the cursor. For example, with position 5 and limit 12, the
      // remaining 7 bytes move to a new array and position becomes 0. The marks are not adjusted,
      // so callers reset them.
      this.limit -= position;
      byte[] data = this.buffer;
      this.buffer = new byte[this.limit];
      System.arraycopy(data, position, this.buffer, 0, this.limit);
      this.position = 0;
    }
    // Trim to Value
    void trimToValue()
        throws ErrorUtil
    {
      // Narrows the reader to the content of the element at the cursor, so later reads walk its
      // children, for example the members of a SEQUENCE. It throws ERR_NO_DATA if the content is
      // truncated.
      readHeader();
      if (this.position + this.valueLength > this.buffer.length)
        throw new ErrorUtil(ERR_NO_DATA, "No more data.");
      byte[] result = new byte[this.valueLength];
      System.arraycopy(this.buffer, this.position, result, 0, this.valueLength);
      this.buffer = result;
      this.limit = this.valueLength;

      this.markStart = 0;
      this.markIndex = 0;
      this.position = 0;
    }
    //------------------------------------------------
    static String formatOid(int[] oid)
    {
      // Joins the arcs with dots, printing each arc as an unsigned 32-bit number: an arc of -1
      // prints as 4294967295, matching the narrowing in parseOidString. An empty array gives an
      // empty string.
      StringBuffer result = new StringBuffer();
      int idx = 0;
      int size = oid.length;
      while (idx < size)
      {
        // to long, as data is signed int
        int id = oid[idx];
        result.append(0x0FFFFFFFFL & id);
        idx++;
        if (idx < size)
          result.append('.');
      }
      return result.toString();
    }
    //------------------------------------------------
    // Read Values
    byte[] takeAllBytes()
        throws ErrorUtil
    {
      // Returns null unless a complete element is available at the cursor. Otherwise
      // skipElements(1) moves markStart past one element, the bytes from offset 0 up to that point
      // are returned, and they are removed from the buffer. Combined with appendBytes, this can
      // split arriving data into whole elements.
      byte[] result = null;
      if (isDataAvailable())
      {
        skipElements(1);
        result = new byte[this.markStart];
        System.arraycopy(this.buffer, 0, result, 0, result.length);
        discardConsumed();
        //
        this.markStart = this.position;
        this.markIndex = 0;
        this.tagByte = 0;
        this.valueLength = 0;
        this.tag = 0;
      }
      return result;
    }


    /**
     * Unlike readChild, this returns null instead of throwing when no complete element is at the
     * cursor.
     */
    BerBuffer nextChildOrNull()
        throws ErrorUtil
    {
      BerBuffer result = null;
      if (isDataAvailable())
        result = new BerBuffer(readContentBytes(), this.tagByte);
      return result;
    }


    BerBuffer readChild()
        throws ErrorUtil
    {
      // Reads at the current cursor, not at the skipElements mark; the child's tag is the
      // identifier octet just read.
      return new BerBuffer(readContentBytes(), this.tagByte);
    }

    BerBuffer readTaggedChild(int tagValue)
        throws ErrorUtil
    {
      // tagValue is handed to skipElements, so it is an element index counted from offset 0 (0
      // selects the first element), not a tag number.
      return new BerBuffer(readBytesWithTag(tagValue), this.tagByte);
    }

    /**
     * ignoredTag is compared with the ErrorUtil error code, so passing ERR_NO_DATA turns a missing
     * element into null. The method has no throws clause yet rethrows ErrorUtil, which therefore
     * is an unchecked exception.
     */
    BerBuffer readTaggedChildOrNull(int tagValue, int ignoredTag)
    {
      BerBuffer result = null;
      try
      {
        byte[] bytes = readBytesOrNull(tagValue, ignoredTag);
        if (bytes != null)
          result = new BerBuffer(bytes, this.tagByte);
      }
      catch (ErrorUtil e)
      {
        if (e.getErrorCode() != ignoredTag)
          throw e;
      }
      return result;
    }

    BerBuffer readChildIfPresent(int tagValue)
        throws ErrorUtil
    {
      skipElements(tagValue);

      // This is bounded by the array length rather than by limit.
      if (this.position < this.buffer.length)
        return new BerBuffer(readContentBytes(), this.tagByte);
      else
        return null;
    }

    int readIntegerWithTag(int tagValue)
        throws ErrorUtil
    {
      skipElements(tagValue);
      return readInt();
    }

    int readInt()
        throws ErrorUtil
    {
      // Decodes two's complement. Content longer than four octets is accepted only when every
      // leading extra octet is zero, and the sign is then taken from the first of the last four.
      readHeader();
      // if it to long it is garentized older 4 bytes are filled with 0
      if (this.valueLength > DEFAULT_OCTET_LENGTH)
      {
        for (int i = 0; i < this.valueLength - DEFAULT_OCTET_LENGTH; i++)
        {
          if (0 != readByte())
          {
            // error
            throw new ErrorUtil(ERR_DECODING, "Error decoding.");
          }
        }
      }
      // Starting from -1 sign-extends negative values. For example, 02 01 FF gives (-1 << 8) |
      // 0xFF = -1, while 02 02 00 80 starts from 0 and gives 128.
      int result = ((0x80 & peekByte()) != 0) ? -1 : 0;
      for (int i = 0; i < Math.min(this.valueLength, DEFAULT_OCTET_LENGTH); i++)
        result = (result << 8) | readByte();
      return result;
    }

    long readUint32(int tagValue)
        throws ErrorUtil
    {
      // Accepts up to five content octets, and five only when the first is 0x00. The result is the
      // low 32 bits read as unsigned: 02 05 00 FF FF FF FF gives 4294967295, and so does the
      // one-octet negative 02 01 FF.
      skipElements(tagValue);
      readHeader();
      int result = 0;

      int sign = peekByte();
      if (this.valueLength > (DEFAULT_OCTET_LENGTH + 1) ||
          ((this.valueLength == (DEFAULT_OCTET_LENGTH + 1)) && (sign != 0x00)))
      {
        // error
        throw new ErrorUtil(ERR_DECODING, "Error decoding.");
      }

      result = ((0x80 & sign) != 0) ? -1 : 0;
      for (int i = 0; i < this.valueLength; i++)
        result = (result << 8) | readByte();
      return 0x0FFFFFFFFL & result;
    }

    long readUint32Lenient(int tagValue)
    {
      // Same as readUint32 without the length check. Octets beyond four shift earlier ones out of
      // the int, so only the last four count.
      skipElements(tagValue);
      readHeader();
      int result = 0;
      result = ((0x80 & peekByte()) != 0) ? -1 : 0;
      for (int i = 0; i < this.valueLength; i++)
        result = (result << 8) | readByte();
      return 0x0FFFFFFFFL & result;
    }

    long readInt64(int tagValue)
        throws ErrorUtil
    {
      // Accepts up to nine octets, nine only with a leading 0x00, and shifts by eight bits per
      // octet. For example, 02 02 01 00 gives 256.
      skipElements(tagValue);
      readHeader();
      long result = 0;

      int extraLen = DEFAULT_OCTET_LENGTH + DEFAULT_OCTET_LENGTH;
      int sign = peekByte();
      if (this.valueLength > (extraLen + 1) ||
          (this.valueLength == (extraLen + 1) && sign != 0x00))
      {
        // error
        throw new ErrorUtil(ERR_DECODING, "Error decoding.");
      }

      result = ((0x80 & sign) != 0) ? -1 : 0;
      for (int i = 0; i < this.valueLength; i++)
        result = (result << DEFAULT_OCTET_LENGTH + DEFAULT_OCTET_LENGTH) | readByte();
      return result;
    }

    byte[] readBytesWithTag(int tagValue)
        throws ErrorUtil
    {
      skipElements(tagValue);
      return readContentBytes();
    }

    byte[] readBytesOrNull(int tagValue, int ignoredTag)
    {
      byte[] result = null;
      try
      {
        // A missing element makes skipElements throw; a cursor left exactly at the limit yields
        // null without an exception.
        skipElements(tagValue);
        if (this.position < this.limit)
          result = readContentBytes();
      }
      catch (ErrorUtil e)
      {
        if (e.getErrorCode() != ignoredTag)
          throw e;
      }
      return result;
    }
    // Header
    protected BerBuffer openSubReader()
        throws ErrorUtil
    {
      // The child starts at this element's content. A definite element limits it to the content
      // end, while an indefinite one leaves the limit at the array end so the child reads until
      // its end-of-contents octets. The parent cursor stays at the content start until
      // consumeEndOfContents moves it.
      readHeader();
      BerBuffer result = new BerBuffer(this.buffer, this.tagByte, this);
      result.position = this.position;
      if (!this.indefinite)
        result.limit = this.position + this.valueLength;
      return result;
    }
    /**
     * Requires that no further element precedes the end-of-contents marker. Inside an indefinite
     * parent it steps over the two zero octets, then passes the cursor up so the parent resumes
     * after this element.
     */
    protected void consumeEndOfContents()
        throws ErrorUtil
    {
      if (!isEnd())
        throw new ErrorUtil(ERR_DECODING, "Error decoding.");
      if (this.implicitEnd)
        this.position += 2;
      if (this.parent != null)
        this.parent.position = this.position;
    }
    byte[] readContentBytes()
        throws ErrorUtil
    {
      byte[] result;
      readHeader();
      // Definite content is copied and the cursor moves past it.
      if (!this.indefinite)
      {
        if (this.position + this.valueLength > this.buffer.length)
          throw new ErrorUtil(ERR_NO_DATA, "No more data.");
        result = new byte[this.valueLength];
        System.arraycopy(this.buffer, this.position, result, 0, this.valueLength);
        this.position += this.valueLength;
      }
      else
      {
        if ((this.tagByte | 0x20) == 0)
          throw new ErrorUtil(ERR_DECODING, "Error decoding.");
        // An indefinite header is exactly two octets (identifier and 0x80), so stepping back two
        // lets openSubReader reread it. The child segments are then concatenated: 24 80 04 01 41
        // 04 01 42 00 00 yields 41 42, and the cursor ends after the final 00 00.
        this.position -= 2;
        BerBuffer child = openSubReader();
        ByteBuilder2 bb = new ByteBuilder2();
        while (!child.isEnd())
          bb.appendBytes(child.readContentBytes());
        child.consumeEndOfContents();
        result = bb.toByteArray();
      }
      return result;
    }

    String readIpAddress(int tagValue)
        throws ErrorUtil
    {
      byte[] bytes = readBytesWithTag(tagValue);
      if (bytes.length != DEFAULT_OCTET_LENGTH)
        throw new ErrorUtil(ERR_DECODING, "Error decoding.");
      else
        return (bytes[0] & 255) + "." + (bytes[1] & 255) + "." + (bytes[2] & 255) + "." +
            (bytes[3] & 255);
    }
    byte[] readOctetsChecked()
        throws ErrorUtil
    {
      // Rejects empty content and content whose first octet is above 7; the check mirrors
      // writeCheckedBytes.
      byte[] bytes = readContentBytes();
      if (this.valueLength == 0 || bytes[0] > 7)
        throw new ErrorUtil(ERR_DECODING, "Error decoding.");
      else
        return bytes;
    }

    int[] readOidWithTag(int tagValue)
        throws ErrorUtil
    {
      skipElements(tagValue);
      return readOidArray();
    }

    String readOidString()
        throws ErrorUtil
    {
      return formatOid(readOidArray());
    }

    int[] readOidArray()
        throws ErrorUtil
    {
      // read sub identifieres
      int identifier;
      // Slot 0 is reserved, because the first encoded subidentifier holds two arcs and is split
      // into slots 0 and 1 at the end; this leaves room for 254 subidentifiers.
      int objectId[] = new int[255];
      int previous;
      int oidPosition = 1;

      readHeader();
      // Empty content decodes as the single arc 0.
      if (this.valueLength == 0)
        return new int[]
            {0};
      int octetCount = this.valueLength;

      while (octetCount > 0)
      {
        identifier = 0;
        do
        {
          // Base-128 with the high bit as the continuation flag. Once any of the top seven bits is
          // set, another 7-bit shift would overflow the int, so decoding stops with an error.
          previous = readByte();
          // to long as data is signed
          if ((identifier & 0xFE000000) != 0)
            throw new ErrorUtil(ERR_DECODING, "Error decoding: subidentifier too long.");
          identifier = (identifier << 7) + (previous & ~0x80);
          octetCount--;
        }
        while ((previous & 0x80) != 0);

        if (oidPosition == 255)
          throw new ErrorUtil(ERR_DECODING,
              "Error decoding: MaxObjID value (255) has been reached.");
        objectId[oidPosition++] = identifier;
      }
      // convert temp array into result array
      int[] result = new int[oidPosition];
      System.arraycopy(objectId, 0, result, 0, oidPosition);
      // Values below 80 split as value / 40 and value % 40; larger values mean first arc 2. For
      // example, 06 03 2B 06 01 gives 43, then 6 and 1, which becomes 1.3.6.1.
      identifier = result[1];
      result[0] = (identifier >= 0 && identifier < 80) ? identifier / 40 : 2;
      result[1] = (identifier >= 0 && identifier < 80) ? identifier % 40 : identifier - 80;
      return result;
    }

    String readOidStringWithTag(int tagValue)
        throws ErrorUtil
    {
      return formatOid(readOidWithTag(tagValue));
    }

    void readNull()
        throws ErrorUtil
    {
      readHeader();
      // NULL must have zero content octets.
      if (this.valueLength != 0)
        throw new ErrorUtil(ERR_DECODING, "Error decoding: malformed NULL.");
    }

    int readIntWithTag(int tagValue)
        throws ErrorUtil
    {
      // Returns the identifier octet of the indexed element without consuming it, leaving the
      // cursor at that element's start.
      skipElements(tagValue);
      return peekByte();
    }

    //------------------------------------------------
    // Basic
    int peekTagOrMinusOne()
    {
      // Returns the next octet without consuming it, or -1 at the limit.
      int result = -1;
      try
      {
        result = peekByte();
      }
      catch (ErrorUtil e)
      {
        // empty : NO_VALUE
      }
      return result;
    }

    void readHeader()
        throws ErrorUtil
    {
      // tag
      this.tagByte = readByte();
      // The shift binds before the AND, so the mask is 0xFF >>> 3 = 0x1F.
      if ((this.tagByte & BYTE_MASK >>> 3) == TAG_LONG_FORM_MARK)
        throw new ErrorUtil(ERR_UNSUPPORTED_VERSION, "Unsupported version.");
      // length
      readLength();
    }

    void readLength()
        throws ErrorUtil
    {

      // This local holds the first length octet, not a tag.
      int tag = readByte();
// EOC (End-of-Content) octets
      this.endOfContents = (((this.tagByte & ~FORM_CONSTRUCTED) == 0) &&
          ((tag & ~FORM_CONSTRUCTED) == 0));
      if (this.endOfContents)
        return;

      if ((tag & LENGTH_LONG_FORM) > 0)
      {
        // This is a long form, bit 8 set, bits 7 - 1 incodes the number of octets that
        // immediately follows.
        byte lenOctets = (byte) (tag & ~LENGTH_LONG_FORM);
        this.indefinite = (lenOctets == 0);
        if (this.indefinite)
          return;

        // Long form, for example 82 01 2C, which gives (0x01 << 8) | 0x2C = 300.
        if (lenOctets > MAX_LENGTH_FIELD)
          throw new ErrorUtil(ERR_DECODING, "Error decoding.");
        this.valueLength = 0;
        for (int i = 0; i < lenOctets; i++)
          this.valueLength = (this.valueLength << 8) | readByte();
      }
      else
      {
        this.valueLength = tag;
        this.indefinite = false;
      }
      // Four length octets with the top bit set overflow into a negative int, for example 84 80 00
      // 00 00, and are rejected here.
      if (this.valueLength < 0)
        throw new ErrorUtil(ERR_DECODING, "Error decoding.");
    }

    //------------------------------------------------
    // Read Data
    protected int peekByte()
        throws ErrorUtil
    {
      // Returns the octet as 0..255 without moving the cursor, and throws ERR_NO_DATA at the
      // limit.
      if (this.position < this.limit)
        return this.buffer[this.position] & 0xff;
      else
        throw new ErrorUtil(ERR_NO_DATA, "No more data.");
    }
    int getPosition()
    {
      return this.position;
    }
    int readByte()
        throws ErrorUtil
    {
      // Same range and failure as peekByte, but advances the cursor.
      if (this.position < this.limit)
        return this.buffer[this.position++] & 0xff;
      else
        throw new ErrorUtil(ERR_NO_DATA, "No more data.");
    }

    void skipElements(int index)
        throws ErrorUtil
    {
      // Moving backwards restarts from offset 0; an equal index just returns to markStart. For
      // example, skipElements(2) followed by skipElements(3) walks only one more element.
      if (index < this.markIndex)
      {
        this.markStart = 0;
        this.markIndex = 0;
      }
      this.position = this.markStart;
      while (this.markIndex < index)
      {
        // Skipping relies on definite lengths, because an indefinite header leaves valueLength
        // from the previous header.
        readHeader();
        this.position += this.valueLength;

        this.markIndex++;
      }
      this.markStart = this.position;
    }
    //------------------------------------------------
    // Encoding
    BerBuffer()
    {
      // Writer constructor; this is the state the write methods expect.
      encodeStream = new ByteArrayOutputStream();
    }
    static int[] parseOidString(String oidString)
    {
      int size = 0;
      int startPos;
      int endPos = 0;
      int length = oidString.length();
      int[] tmpArray = new int[255];
      while (endPos < length)
      {
        startPos = endPos;
        while (startPos < length && !Character.isDigit(oidString.charAt(startPos)))
          startPos++;
        endPos = startPos;
        while (endPos < length && Character.isDigit(oidString.charAt(endPos)))
          endPos++;
        if (startPos == endPos)
          continue;

        String t = oidString.substring(startPos, endPos);
        long lt = Long.parseLong(t);
        tmpArray[size++] = (int) lt;
      }
      int[] oid = new int[size];
      System.arraycopy(tmpArray, 0, oid, 0, size);
      return oid;
    }

    void setTag(int tag)
    {
      // The identifier octet that buildEncoded or appendBuffer will write around this buffer's
      // content; 0 means none.
      this.tag = tag;
    }
    void appendChunk(ByteChunk chunk)
        throws ErrorUtil
    {
      // A non-zero chunk offset marks a nested indefinite encoding. It is rebased by the bytes
      // already written, so buildEncoded knows this stream holds one and must use indefinite form
      // itself.
      if (chunk.offset > 0)
        this.lengthPadding = chunk.offset + this.encodeStream.size();
      try
      {
        this.encodeStream.write(chunk.data);
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    void appendBytes(ByteChunk chunk) throws ErrorUtil { appendChunk(chunk); }
    void writeRaw(byte[] value)
        throws ErrorUtil
    {
      try
      {
        // Writes the bytes as-is, with no header.
        this.encodeStream.write(value);
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    void writeOctets(byte[] octets)
        throws ErrorUtil
    {
      writeRawWithTag(octets, TAG_OCTET_STRING);
    }
    void writeTagShort(int value)
        throws ErrorUtil
    {
      // Minimal signed INTEGER, see writeIntegerBody.
      writeIntegerBody(value, TAG_INTEGER);
    }
    void writeTagUnsigned(int value)
        throws ErrorUtil
    {
      // Writes the int's bits as an unsigned INTEGER, see writeUnsignedBody.
      writeUnsignedBody(value, TAG_INTEGER);
    }
    void writeEnumerated(int value)
        throws ErrorUtil
    {
      writeUnsignedBody(value, TAG_ENUMERATED);
    }

    void writeBooleanWithTag(boolean value, int tagValue)
        throws ErrorUtil
    {
      try
      {
        writeHeader(this.encodeStream, tagValue, 1);
        // TRUE is written as 0xFF, so true encodes as 01 01 FF.
        this.encodeStream.write(value ? 0xff : 0x00);
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    void writeBoolean(boolean value)
        throws ErrorUtil
    {
      writeBooleanWithTag(value, TAG_BOOLEAN);
    }
    void writeIntWithTag(int value, int tagValue)
        throws ErrorUtil
    {
      writeIntegerBody(value, tagValue);
    }
    void writeEmptyWithTag(int tagValue)
        throws ErrorUtil
    {
      try
      {
        // Only the identifier and a zero length; for NULL this is 05 00.
        writeHeader(this.encodeStream, tagValue, 0);
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    void writeNullTag()
        throws ErrorUtil
    {
      writeEmptyWithTag(TAG_NULL);
    }

    void writeBytesWithTag(byte[] value, int tagValue)
        throws ErrorUtil
    {
      writeRawWithTag(value, tagValue);
    }
    void writeOctetString(byte[] value)
        throws ErrorUtil
    {
      writeRawWithTag(value, TAG_OCTET_STRING);
    }
    void writeIpAddress(String value)
        throws ErrorUtil
    {
      // InetAddress.getByName may resolve a host name; an IPv6 literal gives 16 content octets.
      writeIpAddressWithTag(value, TAG_OCTET_STRING);
    }
    void writeOidWithTag(String value, int tagValue)
        throws ErrorUtil
    {
      writeOidBody(parseOidString(value), tagValue);
    }
    void writeOid(String value)
        throws ErrorUtil
    {
      writeOidBody(parseOidString(value), TAG_OBJECT_IDENTIFIER);
    }
    void writeSequenceStart()
        throws ErrorUtil
    {
      // Only sets the wrapper identifier 0x30; nothing is written until buildEncoded or
      // appendBuffer emits the header around the content written after this call.
      this.tag = (CLASS_UNIVERSAL | FORM_CONSTRUCTED | TAG_SEQUENCE);
    }
    void writeSetStart()
        throws ErrorUtil
    {
      this.tag = (CLASS_UNIVERSAL | FORM_CONSTRUCTED | TAG_SET);
    }
    void writeIntegerBody(int value, int tagValue)
        throws ErrorUtil
    {
      // to long an int only has 4 bytes
      int mask = 0xff800000;
      int len = 4;
      while ((((value & mask) == 0) ||
              ((value & mask) == mask)) &&
          len > 1)
      {
        len--;
        value <<= 8;
      }
      int mask2 = 0xff000000;
      try
      {
        writeHeader(this.encodeStream, tagValue, len);
        while (len > 0)
        {
          this.encodeStream.write((byte) ((value & mask2) >>> 24));
          value <<= 8;
          len--;
        }
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    void writeUnsignedBody(int value, int tagValue)
        throws ErrorUtil
    {
      // 1 octet more if highest bit is set, we want a positive integer
      int extraField = 0;
      int len = 4;
      // A set top bit would read back as negative, so a leading 0x00 is added. For example, -1 is
      // written as 02 05 00 FF FF FF FF, which is 4294967295, while 200 shrinks to 02 02 00 C8.
      int neg = value & 0xff000000;
      neg >>>= 24;
      neg &= 0x80;
      if (neg != 0)
      {
        extraField = 1;
        len++;
      }
      int mask = 0xff800000;
      while ((value & mask) == 0 && len > 1)
      {
        len--;
        value <<= 8;
      }
      int mask2 = 0xff000000;
      try
      {
        writeHeader(this.encodeStream, tagValue, len);
        if (extraField != 0)
        {
          this.encodeStream.write(0);
          len--;
        }
        while (len > 0)
        {
          this.encodeStream.write((byte) ((value & mask2) >>> 24));
          value <<= 8;
          len--;
        }
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }

    void writeLongBody(long value, int tagValue)
        throws ErrorUtil
    {
      // 1 octet more if highest bit is set, we want a positive integer
      int extraField = 0;
      // Always writes all eight octets without shrinking, plus a leading 0x00 when the top bit is
      // set. So 1 becomes 02 08 00 00 00 00 00 00 00 01, and the value is treated as unsigned.
      int len = 8;
      int low = (int) value;
      int high = (int) (value >>> 32);
      int mask = 0xff000000;
      if ((((high & mask) >>> 24) & 0x80) > 0)
      {
        extraField = 1;
        len++;
      }
      try
      {
        writeHeader(this.encodeStream, tagValue, len);
        if (extraField != 0)
        {
          this.encodeStream.write(0);
          len--;
        }
        while (len > 0)
        {
          this.encodeStream.write((byte) ((high & mask) >>> 24));
          // Emits the top octet of high, then shifts the top octet of low into high, so the 64-bit
          // value leaves most significant octet first.
          high = (high << 8) | ((low & mask) >>> 24);
          low <<= 8;
          len--;
        }
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    void writeLong(long value)
        throws ErrorUtil
    {
      writeLongBody(value, TAG_INTEGER);
    }
    void writeRawWithTag(byte[] value, int tagValue)
        throws ErrorUtil
    {
      // A null value is rejected with ERR_ENCODING.
      if (value == null)
        throw new ErrorUtil(ERR_ENCODING, "Error encoding.");
      try
      {
        writeHeader(this.encodeStream, tagValue, value.length);
        this.encodeStream.write(value);
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }

    void writeIntegerBytes(byte[] value)
        throws ErrorUtil
    {
      writeIntegerBytesWithTag(value, TAG_INTEGER);
    }
    void writeIntegerBytesWithTag(byte[] value, int tagValue)
        throws ErrorUtil
    {
      if (value == null)
        throw new ErrorUtil(ERR_ENCODING, "Error encoding.");
      // is the value negative
      int b = value.length > 0 ? value[0] : 0;
      boolean mustPad = (b & 128) >= 0x80;
      try
      {
        writeHeader(this.encodeStream, tagValue, value.length + (mustPad ? 1 : 0));
        // pad by 1 aditional 0 byte
        if (mustPad)
          this.encodeStream.write(0);
        this.encodeStream.write(value);
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }


    void writeCheckedBytes(byte[] bytes, int tagValue)
        throws ErrorUtil
    {
      // Same rule as readOctetsChecked: content must be non-empty with a first octet of at most 7.
      if (bytes == null || bytes.length == 0 || bytes[0] > 7)
        throw new ErrorUtil(ERR_ENCODING, "Error encoding.");
      writeRawWithTag(bytes, tagValue);
    }
    void writeIpAddressWithTag(String value, int tagValue)
        throws ErrorUtil
    {
      try
      {
        InetAddress adr = InetAddress.getByName(value);
        writeRawWithTag(adr.getAddress(), tagValue);
      }
      catch (UnknownHostException e)
      {
        // A name or literal that InetAddress cannot resolve is reported as ERR_ENCODING.
        throw new ErrorUtil(ERR_ENCODING, "Error encoding: IPAddress not known.");
      }
    }
    private void writeOidBody(int[] oid, int tagValue)
        throws ErrorUtil
    {
      int size = oid.length;
      int idx = 0;
      ByteArrayOutputStream bao = new ByteArrayOutputStream();

      // With fewer than two arcs, only a single 0 octet is written for the leading pair.
      if (size < 2)
      {
        bao.write(0);
        idx++;
      }
      else
      {
        // The first two arcs share one octet as 40 * first + second; for example, 1.3 becomes 43.
        int val = oid[0] * 40 + oid[1];
        bao.write(val);
        idx += 2;
      }

      while (idx < size)
      {
        int subIdentifier = oid[idx++];

        if (0 <= subIdentifier && subIdentifier < 0x7F)
          bao.write(subIdentifier);
        else
        {
          // Multi-octet case: the first loop records the mask and bit offset of the highest
          // non-empty 7-bit group, and the second writes groups from there down with the
          // continuation bit set, ending with a plain last group. For example, 840 = 6 * 128 + 72
          // is written as 86 48.
          int shift = 0;
          int mask = 0x7F;
          int osid = subIdentifier;
          int sidlen = 0;
          int f = 0;

          do
          {
            // is in-use
            if ((osid & mask) != 0)
            {
              shift = f;
              sidlen = mask;
            }
            mask <<= 7;
            f += 7;
          }
          while (mask != 0);

          mask = sidlen;
          int res;

          while (mask != 0x7F)
          {
            // the topmost group holds only four bits, widen the following mask to seven
            if (mask == 0x01E00000)
              mask = 0x0FE00000;
            res = subIdentifier & mask;
            bao.write((res >>> shift) | 0x80);
            mask >>>= 7;
            shift -= 7;
          }
          bao.write(subIdentifier & mask);
        }
      }
      byte[] bytes = bao.toByteArray();

      // write header and value
      try
      {
        writeHeader(this.encodeStream, tagValue, bytes.length);
        this.encodeStream.write(bytes);

      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    /**
     * Appends an existing buffer to this buffer
     * The data is wrapped with the tag of the appended buffer
     */

    void appendBuffer(BerBuffer x)
        throws ErrorUtil
    {
      try
      {
        // Content of x is copied straight from its stream, preceded by a definite-length header
        // when x has a tag. Unlike appending x.buildEncoded() through appendChunk, this ignores
        // x's definite flag and padding.
        if (x.tag != 0)
          writeHeader(this.encodeStream, x.tag, x.encodeStream.size());
        this.encodeStream.write(x.encodeStream.toByteArray());
      }
      catch (IOException e)
      {
        throw new ErrorUtil(e);
      }
    }
    //------------------------------------------------
    // Encoder, Header, Length
    private static void writeHeader(OutputStream stream, int tag, int length)
        throws IOException
    {
      // The identifier is a single octet; OutputStream.write keeps only the low eight bits of the
      // int.
      stream.write(tag);
      writeLengthBytes(stream, length);
    }
    private static void writeIndefiniteHeader(OutputStream stream, int tag)
        throws IOException
    {
      // The caller must append the two zero end-of-contents octets after the content.
      stream.write(tag);
      stream.write(LENGTH_LONG_FORM);
    }
    private static void writeLengthBytes(OutputStream stream, int length)
        throws IOException
    {
      // Short form below 128. Otherwise the number of significant octets is counted: 300 needs
      // two, so it is written as 82 01 2C.
      if (length < LENGTH_LONG_FORM)
        stream.write(length);
      else
      {
        int lenOctets = 0;
        for (int i = 0; i < LONG_LENGTH_MAX_BYTES / 2; i++)
          if ((length >>> 8 * i) != 0)
            lenOctets = i + 1;
        stream.write(lenOctets | LENGTH_LONG_FORM);

        for (int i = lenOctets; i > 0; i--)
          stream.write((length >>> 8 * i - 8) & BYTE_MASK);
      }
    }
    //------------------------------------------------
    byte[] toBytes()
        throws ErrorUtil
    {
      // Returns only the bytes, dropping the indefinite offset that buildEncoded also reports.
      return buildEncoded().data;
    }
    //------------------------------------------------
    // Toplevel
    ByteChunk buildEncoded()
        throws ErrorUtil
    {
      ByteChunk result = new ByteChunk();

      // Without a tag, the raw stream and its recorded offset pass through, so the enclosing
      // buffer can pick up the offset.
      if (tag != 0)
      {
        ByteArrayOutputStream bao = new ByteArrayOutputStream();
        try
        {
          // An indefinite encoding nested anywhere inside forces indefinite form at every tagged
          // level above it. For example, after 5 bytes a child chunk with offset 2 sets
          // lengthPadding to 7, and this level then reports offset 9 and appends 00 00.
          if (lengthPadding > 0 || !definiteForm)
          {
            writeIndefiniteHeader(bao, tag);
            // Adding 2 accounts for the identifier and 0x80 octets written before the content.
            result.offset = lengthPadding + 2;
          }
          else
            writeHeader(bao, tag, encodeStream.size());
          bao.write(encodeStream.toByteArray());
          if (result.offset != 0)
            bao.write(new byte[2]);
          result.data = bao.toByteArray();
        }
        catch (IOException e)
        {
          throw new ErrorUtil(e);
        }
      }
      else
      {
        result.data = encodeStream.toByteArray();
        result.offset = lengthPadding;
      }
      return result;
    }
    //------------------------------------------------
    // Optional-Element
    boolean isDefinite()
    {
      // When false, buildEncoded writes an indefinite header and trailing 00 00 for a tagged
      // buffer, even with no nested indefinite content.
      return definiteForm;
    }
    void setDefinite(boolean l)
    {
      definiteForm = l;
    }
    /**
     * Read by buildEncoded together with lengthPadding; lengthPadding is non-zero only after
     * appendChunk receives a chunk with an offset.
     */
    boolean definiteForm = true;
    int lengthPadding = 0;
    //------------------------------------------------
    // Validation
    private static int findEndOfContents(byte[] data, int start)
        throws ErrorUtil
    {
      // Walks whole elements, so nested indefinite elements and zero content bytes are skipped.
      BerBuffer walker = new BerBuffer(data);
      // Returns the offset of the end-of-contents marker that closes the content starting at
      // start, counting nested indefinite elements in depth. For 24 80 04 01 41 00 00 00 00, the
      // first 00 00 closes the nested element and the second one's offset is returned. Running out
      // of data throws ERR_NO_DATA.
      walker.position = start;
      int depth = 0;
      while (true)
      {
        int at = walker.position;
        walker.readHeader();
        if (walker.endOfContents)
        {
          if (depth == 0)
            return at;
          --depth;
        }
        else if (walker.indefinite)
          ++depth;
        else
          walker.position += walker.valueLength;
      }
    }
    /**
     * Breadth-first check using a queue of byte arrays. Each array holds sibling elements: the
     * first element's header is read, the content of a constructed element is queued as a child,
     * and any bytes after the element are queued as a brother. Primitive content is not inspected.
     * Any exception, including an empty array, yields false.
     */
    public static boolean validateBer(byte[] bytes)
    {
      Vector v = new Vector();
      v.add(bytes);

      while (v.size() > 0)
      {
        byte[] obj = (byte[]) v.get(0);
        v.removeElementAt(0);
        try
        {
          BerBuffer buffer = new BerBuffer(obj);

          // Try read
          buffer.readHeader();
          int len = buffer.valueLength;
          byte[] child = null;
          byte[] brother = null;

          if (buffer.indefinite)
          {
            boolean foundEoc = false;
            // The search starts at the offset findEndOfContents returns, which already holds a
            // marker, so the first iteration finds it. The child is the span up to it, and the
            // brother is whatever follows its two octets.
            for (int i = findEndOfContents(buffer.buffer, buffer.position); i < buffer.limit - 1; i++)
            {
              foundEoc = ((((buffer.buffer[i] & ~FORM_CONSTRUCTED) == 0) &&
                  ((buffer.buffer[i + 1] & ~FORM_CONSTRUCTED) == 0)));
              if (foundEoc)
              {
                if ((buffer.tagByte & FORM_CONSTRUCTED) == FORM_CONSTRUCTED)
                  child = ByteUtil.subArray(buffer.buffer, buffer.position, i - buffer.position);
                if (i + 2 < buffer.limit)
                  brother = ByteUtil.subArray(buffer.buffer, i + 2, buffer.limit - i - 2);
                break;
              }
            }
            if (!foundEoc)
              return false;
          }
          else
          {
            // Check length
            if (buffer.position + len > buffer.limit)
              return false;
            // Add sub encodings to verify
            if ((buffer.tagByte & FORM_CONSTRUCTED) == FORM_CONSTRUCTED)
              child = ByteUtil.subArray(buffer.buffer, buffer.position, len);
            if (buffer.position + len < buffer.limit)
              brother = ByteUtil.subArray(buffer.buffer, buffer.position + len,
                  buffer.limit - buffer.position - len);
          }

          if (child != null)
            v.add(child);
          if (brother != null)
            v.add(brother);
        }
        catch (Exception e)
        {
          return false;
        }
      }
      return true;
    }
    //------------------------------------------------
  }
