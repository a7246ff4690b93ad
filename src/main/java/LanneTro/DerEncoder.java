/*
 * Reads and writes tag-length-value data, one class serving two roles. A reader wraps a byte array
 * and walks it with pos and limit: readHeader decodes a tag byte and length into identifier,
 * contentLength and the indefinite and endOfContents flags, and the read methods then consume
 * content. seekTo jumps to the n-th sibling element, and enterSequence and endSequence open a
 * child reader over one constructed element and hand its end position back to the parent. A
 * writer, built with the no-arg constructor, appends encoded elements to an internal stream, and
 * buildEncoded wraps them in the tag set by setTag, switching to indefinite length when a nested
 * part needed it. isValidBer checks a whole array's element structure breadth-first.
 */
package LanneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public class DerEncoder {
  protected byte[] data = ByteConstants.EMPTY_BYTES;
  protected int pos = 0;
  /**
   * mark is the position where element number scanned starts; seekTo resumes from this pair
   * instead of rescanning from 0 when moving forward.
   */
  private int mark = 0;
  private int scanned = 0;
  protected int limit = 0;
  /**
   * Tag byte of the most recently read header, unsigned.
   */
  protected int identifier = 0;
  protected int contentLength = 0;
  protected boolean indefinite = false;
  /**
   * True for a child reader whose element used indefinite length; such a reader ends at an
   * end-of-contents marker rather than at limit, and endSequence steps over that marker.
   */
  protected boolean nested = false;
  protected boolean endOfContents = false;
  /**
   * Tag that buildEncoded and writeBuffer put around the written output; 0 means the content is
   * written bare. Readers made by readSequence or readSubBuffer get the element's tag byte here.
   */
  private int tag = 0;
  /**
   * Created only by the no-arg constructor, so write methods apply only to encoders built that
   * way.
   */
  private ByteArrayOutputStream out = null;
  protected DerEncoder parent = null;
  /**
   * definiteLength false, or a positive pendingOffset recorded by writeEncoded from a part built
   * in indefinite form, makes buildEncoded use indefinite length.
   */
  boolean definiteLength = true;
  int pendingOffset = 0;


  /**
   * nested copies parent.indefinite, so the child must be created right after the parent has read
   * the child's header, as enterSequence does.
   */
  DerEncoder(byte[] data, int identifier, DerEncoder parent) {
    this.data = data;
    tag = identifier;
    nested = parent.indefinite;
    limit = data.length;
    this.parent = parent;
  }

  DerEncoder(byte[] data, int identifier) {
    this.data = data;
    tag = identifier;
    limit = data.length;
  }

  DerEncoder(byte[] data) {
    this.data = data;
    limit = data.length;
  }

  int getTag() {
    return tag;
  }

  int getIdentifier() {
    return identifier;
  }

  boolean isAtEnd() throws SshException {
    return !hasMore();
  }

  /**
   * Peeks at the next header and restores pos, contentLength and identifier afterwards, so it can
   * be called between reads; indefinite and endOfContents keep the peeked header's values. An
   * end-of-contents marker or running out of data (code 447) counts as no more, while other
   * decoding errors still propagate.
   */
  protected boolean hasMore() throws SshException {
    boolean result;
    int opos = this.pos;
    int olen = this.contentLength;
    int oid = this.identifier;

    try {
      if (this.pos < limit) {
          readHeader();
          if (endOfContents) {
            result = false;
          } else {
              if (nested) {
                result = true;
              } else {
                // pos is now past the header; e.g. with 10 bytes of data, pos 4 and length 6, the
                // last content byte is index 9, which fits.
                result = this.pos + this.contentLength - 1 < this.data.length;
              }
          }
      } else {
          result = false;
      }
    } catch (SshException ex) {
      if (ex.getCode() == 447) {
        result = false;
      } else {
        throw ex;
      }
    }

    this.pos = opos;
    this.contentLength = olen;
    this.identifier = oid;
    return result;
  }

  /**
   * Replaces data with just the content of the next element and resets all positions, so later
   * reads and seekTo indices address that element's children; throws 447 when the content runs
   * past the array.
   */
  void truncateToContent() throws SshException {
    readHeader();
    if (pos + contentLength > data.length) {
      throw new SshException(447, "No more data.");
    }
    byte[] cnt = new byte[contentLength];
    System.arraycopy(data, pos, cnt, 0, contentLength);
    data = cnt;
    limit = contentLength;
    scanned = mark = pos = 0;
  }

  /**
   * Each arc is printed as an unsigned 32-bit value, matching parseOid's wrapping cast; e.g. {1,
   * 2, 840} gives "1.2.840" and an arc of -1 gives "4294967295".
   */
  static String oidToString(int[] obj) {
    StringBuffer sb = new StringBuffer();
    int length = obj.length;

    for (int i = 0; i < length; i++) {
      long k = 0xffffffffl & (long) obj[i];
      sb.append(k);

      if (i < (length - 1)) {
        sb.append('.');
      }
    }
    return sb.toString();
  }

  /**
   * The new reader holds only the element's content and takes its tag byte as its tag.
   */
  DerEncoder readSequence() throws SshException {
    return new DerEncoder(readContent(), identifier);
  }

  DerEncoder readSubBuffer(int index) throws SshException {
    return new DerEncoder(readBytesAt(index), identifier);
  }

  /**
   * Reads a signed big-endian integer. Content longer than 4 bytes is accepted only when the extra
   * leading bytes are zero, and the sign comes from the high bit of the first remaining byte. E.g.
   * content FF 7F starts at -1, then (-1 << 8) | 0xFF = -1, then (-1 << 8) | 0x7F = -129.
   */
  int readInteger() throws SshException {
    readHeader();
    if (contentLength > 4) {
      for (int i = 0; i < contentLength - 4; i++) {
        if (readByte() != 0) {
          throw new SshException(446, "Error decoding.");
        }
      }
    }
    int result = ( (peekByte() & 0x80) != 0) ? -1 : 0;

    for (int i = 0; i < Math.min(contentLength, 4); i++) {
      result = (result << 8) | readByte();
    }
    return result;
  }

  /**
   * index counts sibling elements from the start of data, not bytes.
   */
  byte[] readBytesAt(int index) throws SshException {
    seekTo(index);
    return readContent();
  }

  int[] readOidAt(int index) throws SshException {
    seekTo(index);
    return readOid();
  }

  String readOidStringAt(int index) throws SshException {
    int[] oid = readOidAt(index);
    return oidToString(oid);
  }

  String readOidString() throws SshException {
    int[] oid = readOid();
    return oidToString(oid);
  }

  /**
   * Decodes base-128 subidentifiers, 7 bits per byte, where a set high bit means another byte
   * follows, into slots from 1; at most 254 fit before the MaxObjID error. The first subidentifier
   * is then split into two arcs: e.g. content 2A 86 48 gives 42 / 40 = 1 and 42 % 40 = 2, then (6
   * << 7) + 0x48 = 840, so {1, 2, 840}.
   */
  int[] readOid() throws SshException {
    final int MaxObjID = 255;
    int id;
    int[] objArray = new int[MaxObjID];
    // slot 0 is filled from the first subidentifier once all are read
    int objID = 1;

    readHeader();
    if (contentLength == 0) {
      return new int[] {
          0};
    }
    int n = contentLength;
    while (n > 0) {
      id = 0;
      int ch;
      do {
        ch = readByte();
        // Checked before shifting: if any of the top 7 bits are already set, another 7-bit shift
        // would lose them.
        if ( (id & 0xFE000000) != 0) {
          /*Overflow*/
          throw new SshException(446,
                                 "Error decoding: subidentifier too long.");
        }
        id = (id << 7) + (ch & 0x7F);
        n--;
      }while ( (ch & 0x80) != 0);
      if (objID == MaxObjID) {
        throw new SshException(446,
                               "Error decoding: MaxObjID value (" +
                               MaxObjID + ") has been reached."); //limit ids to 255
      }

      objArray[objID++] = id;
    }
    int[] objs2 = new int[objID];
    System.arraycopy(objArray, 0, objs2, 0, objID);
    id = objs2[1];
    // A first subidentifier of 80 or more, or one that reached the sign bit, gives first arc 2 and
    // keeps the rest; e.g. 100 becomes 2.20.
    objs2[0] = (id >= 0 && id < 80) ? id / 40 : 2;
    objs2[1] = (id >= 0 && id < 80) ? id % 40 : id - 80;

    return objs2;
  }

  void readNull() throws SshException {
    readHeader();
    if (contentLength != 0) {
      throw new SshException(446,
                             "Error decoding: malformed NULL.");
    }
  }

  /**
   * Only single-byte tags are accepted: low five bits of 0x1f, the multi-byte tag form, are
   * rejected with code 305.
   */
  void readHeader() throws SshException {
    identifier = readByte();
    if ( (identifier & 0x1f) == 0x1f) {
      throw new SshException(305, "Unsupported version.");
    }
    readLength();
  }

  void readLength() throws SshException {
    int nLengthOctets;
    int b = readByte();

    // An end-of-contents marker is two bytes that are zero apart from bit 0x20, which is masked
    // off; contentLength and indefinite are then left as they were.
    endOfContents = ( ( (identifier & 0xdf) == 0) && ( (b & 0xdf) == 0));
    if (endOfContents) {
      return;
    }

    // The low 7 bits count the length bytes that follow, 0 meaning indefinite and at most 4
    // allowed; e.g. 82 01 2C gives 300. The short form stores the byte itself, 0 to 127.
    if ( (b & 0x80) > 0) { // long form
      nLengthOctets = b & 0x7F;
      indefinite = (nLengthOctets == 0);
      if (indefinite) { // indefinite form
        return;
      }
      if (nLengthOctets > 4) {
        throw new SshException(446, "Error decoding.");
      }
      contentLength = 0;
      for (int i = 0; i < nLengthOctets; i++) {
        contentLength = (contentLength << 8) | readByte();
      }
    } else {
      indefinite = false;
      contentLength = b;
    }

    // Four length bytes can set the sign bit, e.g. 84 80 00 00 00, which is rejected here.
    if (contentLength < 0) {
      throw new SshException(446, "Error decoding.");
    }
  }

  protected int peekByte() throws SshException {
    if (pos < limit) {
      return data[pos] & 0xFF;
    }
    throw new SshException(447, "No more data.");
  }

  int getPosition() {
    return pos;
  }

  int readByte() throws SshException {
    if (pos < limit) {
      return data[pos++] & 0xFF;
    }
    throw new SshException(447, "No more data.");
  }

  /**
   * Leaves pos at the start of element number offset. Moving forward continues from mark, after
   * scanned elements, while moving back restarts from 0; each element is skipped by its header's
   * length, and mark is left at the target so a repeated seek to the same index costs nothing.
   */
  void seekTo(int offset) throws SshException {
    if (offset < scanned) {
      scanned = mark = 0;
    }
    pos = mark;
    while (scanned < offset) {
      readHeader();
      pos += contentLength;
      scanned += 1;
    }
    mark = pos;
  }

  DerEncoder() {
    out = new ByteArrayOutputStream();
  }

  /**
   * Any run of non-digits acts as a separator, so "1.2.840" and "1 2 840" both give {1, 2, 840};
   * each run is parsed as a long and cast to int, so arcs above 2^31 - 1 wrap negative, which
   * oidToString and writeOidContent treat as unsigned.
   */
  static int[] parseOid(String oid) {
    final int MaxObjID = 255;
    int[] oidarray = new int[MaxObjID];
    int objIdCount = 0;
    for (int start = 0, next, end = oid.length(); start < end; start = next) {
      while (start < end && !Character.isDigit(oid.charAt(start))) {
        ++start;
      }
      for (next = start;
           next < end && Character.isDigit(oid.charAt(next)); ++next) {
        ;
      }
      if (start != next) {
        oidarray[objIdCount++] = (int) Long.parseLong(oid.substring(start, next));
      }
    }
    int[] result = new int[objIdCount];
    System.arraycopy(oidarray, 0, result, 0, objIdCount);
    return result;
  }

  void setTag(int i) {
    tag = i;
  }

  /**
   * Appends a part produced by buildEncoded. A positive offset means that part used indefinite
   * length; it is shifted by the bytes already in out to stay relative to this buffer, and it
   * makes this encoder's own buildEncoded use indefinite length too.
   */
  void writeEncoded(ByteCursor3 encoded) throws SshException {
    if (encoded.offset > 0) {
      pendingOffset = encoded.offset + out.size();
    }
    try {
      out.write(encoded.bytes);
    }
    catch (IOException e) {
      throw new SshException(e);
    }
  }

  void writeRawBytes(byte[] bytes) throws SshException {
    try {
      out.write(bytes);
    }
    catch (IOException e) {
      throw new SshException(e);
    }
  }

  void writeOctetString(byte[] cnt) throws SshException {
    writeTaggedContent(cnt, 4);
  }

  void writeIntegerValue(int value) throws SshException {
    writeTagLength(value, 2);
  }

  void writeTaggedBytes(byte[] cnt, int tag) throws SshException {
    writeTaggedContent(cnt, tag);
  }

  void writeTaggedOid(String string_oid, int tag) throws SshException {
    writeOidContent(parseOid(string_oid), tag);
  }

  void writeOid(String oid) throws SshException {
    writeOidContent(parseOid(oid), 6);
  }

  void markAsSequence() throws SshException {
    tag = 48;
  }

  /**
   * Writes value as a minimal two's-complement integer: a leading byte is dropped while the top 9
   * bits are all 0 or all 1, keeping at least one. E.g. 127 gives 7F, 128 gives 00 80 so it stays
   * positive, and -129 gives FF 7F.
   */
  void writeTagLength(int value, int tag) throws SshException {
    int nb = 4;

    int mask = 0xFF800000;
    while ( (nb > 1) && ( ( (value & mask) == 0) || ( (value & mask) == mask))) {
      nb--;
      value <<= 8;
    }

    try {
      writeTagAndLength(out, tag, nb);
    }
    catch (IOException e) {
      throw new SshException(e);
    }

    mask = 0xff000000;
    while (nb > 0) {
      out.write( (byte)((value & mask) >>> 24));
      value <<= 8;
      nb--;
    }
  }

  void writeTaggedContent(byte[] cnt, int tag) throws SshException {
    if (cnt == null) {
      throw new SshException(445, "Error encoding.");
    }
    try {
      writeTagAndLength(out, tag, cnt.length);
      out.write(cnt);
    }
    catch (IOException e) {
      throw new SshException(e);
    }
  }

  void writeBitString(byte[] content) throws SshException {
    writeTaggedBitString(content, 2);
  }

  void writeTaggedBitString(byte[] content, int tag) throws SshException {
    if (content == null) {
      throw new SshException(445, "Error encoding.");
    }
    // A zero byte is prepended only when the content has more than one byte and the first has its
    // high bit set; single-byte content is written as is.
    boolean pad = (content.length > 1) && ((content[0] & 0xFF) >= 0x80);
    try {
      writeTagAndLength(out, tag, content.length + (pad ? 1 : 0));
      if (pad) {
        out.write(0);
      }
      out.write(content);
    }
    catch (IOException e) {
      throw new SshException(e);
    }
  }

  /**
   * Refuses null, empty, or content whose first byte, compared as a signed byte, is greater than
   * 7, with code 445.
   */
  void writeCheckedBitString(byte[] content, int tag) throws SshException {
    if ( (content == null) || (content.length == 0)
        || (content[0] > (byte) 0x7)) {
      throw new SshException(445, "Error encoding.");
    }
    writeTaggedContent(content, tag);
  }

  /**
   * The first two arcs become one byte, 40 * a0 + a1, and each later arc is written in base 128,
   * high groups first, with 0x80 on all but the last byte. Fewer than two arcs writes a single 0
   * byte and drops any arc given. E.g. {1, 2, 840} gives 2A 86 48, the inverse of readOid.
   */
  private void writeOidContent(int[] oidarray, int tag) throws SshException {
    int end = oidarray.length;
    int start = 0;

    ByteArrayOutputStream bout = new ByteArrayOutputStream();

    if (end < 2) {
      bout.write(0);
      start++;
    } else {
      start += 2;
      bout.write(40 * oidarray[0] + oidarray[1]);
    }

    while (start < end) {
      int value = oidarray[start++];
      // An arc below 127 fits one byte as is; 127 itself also ends as one byte below, since its
      // only set group is the lowest.
      if ( (0 <= value) && (value < 127)) {
        bout.write(value);
      } else { //convert value into 7 bit octets
        int mask = 127;
        int shift = 0;
        int m = 127;
        int s = 0;
        // Finds the highest 7-bit group with a set bit; for bits 28 to 31 the shifted mask is cut
        // to 0xF0000000, and the next shift makes it 0, ending the loop. E.g. 840 sets groups 127
        // and 0x3F80, so mask 0x3F80 and shift 7 write 0x80 | 6 = 0x86, then 840 & 127 = 0x48.
        while (m != 0) {
          if ( (value & m) != 0) {
            mask = m;
            shift = s;
          }
          m <<= 7;
          s += 7;
        }
        while (mask != 127) {
          // the topmost mask was truncated to 4 bits, so the next one must be widened again
          if (mask == 0x1E00000) {
            mask = 0xFE00000;
          }

          bout.write( (0x80) | ( (value & mask) >>> shift));
          mask = mask >>> 7;
          shift -= 7;
        }
        bout.write(value & mask);
      }
    }

    byte[] result = bout.toByteArray();
    try {
      writeTagAndLength(out, tag, result.length);
      out.write(result);
    }
    catch (IOException e) {
      throw new SshException(e);
    }
  }

  /**
   * Copies another encoder's written bytes, headed by its tag and a definite length when that tag
   * is nonzero; unlike buildEncoded it ignores that encoder's pendingOffset and definiteLength.
   */
  void writeBuffer(DerEncoder rawBuffer) throws SshException {
    try {
      if (rawBuffer.tag != 0) {
        writeTagAndLength(out, rawBuffer.tag, rawBuffer.out.size());
      }
      out.write(rawBuffer.out.toByteArray());
    } catch (IOException ex) {
      throw new SshException(ex);
    }
  }

  private static void writeTagAndLength(OutputStream out, int tag, int len) throws
      IOException {
    out.write(tag);
    writeLength(out, len);
  }

  private static void writeIndefiniteHeader(OutputStream out, int tag) throws
      IOException {
    out.write(tag);
    out.write(0x80);
  }

  /**
   * Lengths below 128 take one byte; larger ones take 0x80 | count followed by count big-endian
   * bytes, where count is the index of the highest nonzero byte plus one. E.g. 300 = 0x012C gives
   * 82 01 2C.
   */
  private static void writeLength(OutputStream out, int len) throws IOException {
    if (len < 128) {
      out.write(len);
    } else {
      int count = 0;
      for (int i = 0; i < 4; i++) {
        if ( (len >>> 8 * i) != 0) {
          count = i + 1;
        }
      }
      out.write(count | 0x80);
      for (int i = count; i > 0; i--) {
        out.write( (len >>> 8 * i - 8) & 0xFF);
      }
    }
  }


  void setDefiniteLength(boolean flag) {
    definiteLength = flag;
  }

  byte[] toBytes() throws SshException {
    return buildEncoded().bytes;
  }


  /**
   * With a tag, indefinite length writes the tag, 0x80, the content and two zero end-of-contents
   * bytes, and returns offset pendingOffset + 2 for the two header bytes; otherwise a definite
   * header is used and offset stays 0. With tag 0 the content and pendingOffset pass through
   * unchanged, so a parent's writeEncoded keeps propagating it.
   */
  ByteCursor3 buildEncoded() throws SshException {
    ByteCursor3 result = new ByteCursor3();
    if (tag != 0) {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      try {
        if (pendingOffset > 0 || !definiteLength) {
          writeIndefiniteHeader(bout, tag);
          //count the tag len offset
          result.offset = pendingOffset + 2;
        } else {
          writeTagAndLength(bout, tag, out.size());
        }
        bout.write(out.toByteArray());
        if (result.offset != 0) {
          bout.write(new byte[2]); //end-of-contents for indefinite
        }
        result.bytes = bout.toByteArray();
      }
      catch (IOException e) {
        throw new SshException(e);
      }
    } else {
      result.bytes = out.toByteArray();
      result.offset = pendingOffset;
    }
    return result;
  }

  // Names callers use for the members above.
  void append(ByteCursor3 encoded) throws SshException { writeEncoded(encoded); }
  void append(byte[] bytes) throws SshException { writeRawBytes(bytes); }
  void write(byte[] bytes) throws SshException { writeRawBytes(bytes); }
  void writeRawBytes(ByteCursor3 encoded) throws SshException { writeEncoded(encoded); }
  void writeBuffer(ByteCursor3 encoded) throws SshException { writeEncoded(encoded); }
  byte[] toByteArray() throws SshException { return toBytes(); }
  byte[] getEncoded() throws SshException { return toBytes(); }
  void wrap(int tag) { setTag(tag); }
  void wrapWithTag(int tag) { setTag(tag); }
  void openSequence() throws SshException { truncateToContent(); }
  byte[] readContents() throws SshException { return readContent(); }
  /**
   * Unlike readHeader, reads only the tag byte; the length is left for the next call.
   */
  void readTag() throws SshException { identifier = readByte(); }
  int getLastTag() { return getIdentifier(); }
  DerEncoder get(int index) throws SshException { return readSubBuffer(index); }
  byte[] getBytes(int index) throws SshException { return readBytesAt(index); }
  byte[] getOctets() throws SshException { return readContent(); }
  int getInt() throws SshException { return readInteger(); }
  String getOid() throws SshException { return readOidString(); }

  /**
   * Returns the index of the end-of-contents marker closing the indefinite element whose content
   * starts at start; depth counts inner indefinite elements opened on the way. If no marker
   * exists, reading past the array throws code 447.
   */
  private static int findEndOfContents(byte[] data, int start) throws SshException {
    // Walks whole elements, so nested indefinite elements and zero content bytes are skipped.
    DerEncoder walker = new DerEncoder(data);
    walker.pos = start;
    int depth = 0;
    while (true) {
      int at = walker.pos;
      walker.readHeader();
      if (walker.endOfContents) {
        if (depth == 0) {
          return at;
        }
        --depth;
      } else if (walker.indefinite) {
        ++depth;
      } else {
        walker.pos += walker.contentLength;
      }
    }
  }

  /**
   * Checks structure breadth-first with a queue of byte arrays. Each entry must start with a
   * readable header whose content ends inside it, and the content of constructed elements (bit
   * 0x20) and any bytes after the element are queued as new entries; primitive content is not
   * inspected. Any failure, including an empty array, returns false, and true is returned once the
   * queue is empty.
   */
  public static boolean isValidBer(byte[] s) {
    Vector packetVec = new Vector();

    packetVec.add(s);

    while (packetVec.size() > 0) {
      byte[] buff = (byte[])packetVec.get(0);
      packetVec.removeElementAt(0);
      try {
        //read tag and content
        DerEncoder dr = new DerEncoder(buff);
        dr.readHeader();
        int contLen = dr.contentLength;
        byte[] contentBuff = null;
        byte[] remain = null;
        if (dr.indefinite) {
          boolean endOfContents = false;
          int pos = findEndOfContents(dr.data, dr.pos);
          // pos already points at the closing marker found by findEndOfContents, so this loop
          // stops on its first pass; the bytes after the marker become the remainder.
          while (pos < dr.limit - 1) {
            byte b1 = dr.data[pos];
            byte b2 = dr.data[pos + 1];
            endOfContents = ( ( (b1 & 0xdf) == 0) && ( (b2 & 0xdf) == 0));
            if (endOfContents) {
              if ( (dr.identifier & 0xff & 0x20) == 0x20) {
                contentBuff = ByteUtil.subBytes(dr.data, dr.pos, pos - dr.pos);
              }
              if (pos + 2 < dr.limit) {
                remain = ByteUtil.subBytes(dr.data, pos + 2,
                                           dr.limit - (pos + 2));
              }
              break;
            }
            pos++;
          }
          if (!endOfContents) {
            return false;
          }
        } else {
          // test if content stored in packet
          if (dr.pos + contLen <= dr.limit) {
            //one level of parsing
            if ( (dr.identifier & 0xff & 0x20) == 0x20) {
              contentBuff = ByteUtil.subBytes(dr.data, dr.pos, contLen);
            }
            if (dr.pos + contLen < dr.limit) {
              remain = ByteUtil.subBytes(dr.data, dr.pos + contLen,
                                         dr.limit - dr.pos - contLen);
            }
          } else {
            return false;
          }
        }
        if (contentBuff != null) {
          packetVec.add(contentBuff);
        }
        if (remain != null) {
          packetVec.add(remain);
        }
      } catch (Exception ex) {
        return false;
      }
    }
    return true;


  }

  /**
   * Returns a child reader starting at the next element's content; it ends at the content end for
   * definite length, or at its own end-of-contents marker when indefinite. This reader's pos stays
   * at the content start until the child's endSequence copies its final position back.
   */
  protected DerEncoder enterSequence() throws SshException {
    readHeader();
    DerEncoder sequence2 = null;
    sequence2 = new DerEncoder(data, identifier, this);

    sequence2.pos = pos;
    if (!indefinite) {
      sequence2.limit = pos + contentLength;
    }
    return sequence2;
  }

  /**
   * The child must be fully consumed, or code 446 is thrown; a nested child steps over the two
   * marker bytes before handing pos to the parent.
   */
  protected void endSequence() throws SshException {
    if (!isAtEnd()) {
      throw new SshException(446, "Error decoding.");
    }
    if (nested) {
      pos += 2;
    }
    if (parent != null) {
      parent.pos = pos;
    }
  }

  /**
   * For indefinite length, concatenates the contents of every inner element and leaves pos after
   * the end-of-contents marker; for definite length, copies the content and advances past it.
   * Content running past the array throws 447.
   */
  byte[] readContent() throws SshException {
    readHeader();
    if (indefinite) {
      if ( (identifier | 0x20) == 0) {
        throw new SshException(446, "Error decoding.");
      }
      // An indefinite header is exactly two bytes, one tag byte (multi-byte tags are rejected) and
      // 0x80, so stepping back 2 lets enterSequence read it again.
      pos = pos - 2; //back to tag and length
      DerEncoder sequence = enterSequence();
      ByteBuilder out = new ByteBuilder();
      while (!sequence.isAtEnd()) {
        byte[] data = sequence.readContent();
        out.append(data);
      }
      sequence.endSequence();
      return out.toArray();

    } else {
      if (pos + contentLength > data.length) {
        throw new SshException(447, "No more data.");
      }
      byte[] obj = new byte[contentLength];
      System.arraycopy(data, pos, obj, 0, contentLength);
      pos += contentLength;
      return obj;
    }
  }

  /**
   * Content must be non-empty and its first byte, compared as a signed byte, at most 7; otherwise
   * code 446.
   */
  byte[] readBitString() throws SshException {
    byte[] data = readContent();
    if (contentLength == 0 || data[0] > (byte) 0x7) {
      throw new SshException(446, "Error decoding.");
    }
    return data;
  }

}
