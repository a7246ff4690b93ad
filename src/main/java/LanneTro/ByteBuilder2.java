/*
 * Growable byte buffer that gathers bytes from arrays and strings, searches and replaces byte
 * patterns, and turns its contents back into strings. Writes and appends go through
 * ensureCapacity, which enlarges the backing array. count marks how many of its bytes are live,
 * and anything past it is ignored. takeCompleteUtf8 lets a caller feed bytes in arbitrary chunks
 * and take out only text whose UTF-8 sequences are complete, keeping a trailing partial sequence
 * for the next call. Static helpers compare, search and slice plain byte arrays.
 */
package LanneTro;

import java.io.File;

public class ByteBuilder2 {
  /**
   * Shared zero-length result that safeSlice returns for a null array.
   */
  public static final byte[] EMPTY = new byte[0];
  private byte[] buffer;
  /**
   * Number of live bytes at the front of buffer; searches, copies and decoding stop here.
   */
  private int count;
  /**
   * Charset used by the string write and append methods and by decode and decodeRange; setCharset
   * changes it.
   */
  private String charset = "utf-8";
  /**
   * -1 means no fixed size; otherwise reset restores an array of exactly this length.
   */
  private int capacity = -1;

  public ByteBuilder2() {
    buffer = new byte[256];
  }

  public ByteBuilder2(String s) throws FunctionException {
    this(StringUtil.toBytes(s));
  }

  public ByteBuilder2(byte[] data) {
    this(data, 0, data.length);
  }

  public ByteBuilder2(byte[] data, int offset, int length) {
    buffer = new byte[256];
    set(data, offset, length);
  }

  /**
   * The array starts at exactly fixedCapacity bytes but still grows when needed, and reset shrinks
   * it back.
   */
  public ByteBuilder2(int fixedCapacity) {
    buffer = new byte[fixedCapacity];
    capacity = fixedCapacity;
  }

  public ByteBuilder2 setCharset(String charset) {
    this.charset = charset;
    return this;
  }

  public void reset() {
    count = 0;
    // set and ensureCapacity can swap in an array of another size, so a fixed-capacity builder
    // reallocates here.
    if (capacity != -1 && buffer.length != capacity) {
      buffer = new byte[capacity];
    }
  }

  public ByteBuilder2 set(byte[] data, int offset, int length) {
    // Copies in place only when the current array is strictly larger than length; otherwise the
    // array is replaced by an exact-size copy. For example, a 256-byte buffer given 300 bytes ends
    // up with a 300-byte array.
    if (buffer.length > length) {
      System.arraycopy(data, offset, buffer, 0, length);
    } else {
      buffer = safeSlice(data, offset, length);
    }
    count = length;
    return this;
  }

  public ByteBuilder2 set(byte[] buffer, int length) {
    return set(buffer, 0, length);
  }

  public ByteBuilder2 set(byte[] buffer) {
    return set(buffer, buffer.length);
  }

  public ByteBuilder2 write(String s) throws FunctionException {
    return write(StringUtil.toBytes(s, charset));
  }

  public ByteBuilder2 write(byte[] array) throws FunctionException {
    // An empty builder takes the data through set, which may reuse or replace the array; otherwise
    // the data goes after the live bytes.
    return count == 0 ? set(array) : append(array);
  }

  public ByteBuilder2 write(byte[] array, int offset, int length) throws FunctionException {
    // append takes an exclusive end index rather than a length, hence offset + length.
    return count == 0 ? set(array, offset, length) : append(array, offset, offset + length);
  }

  public ByteBuilder2 append(ByteBuilder2 builder) throws FunctionException {
    // Appending a copy means appending a builder to itself reads a source that does not move while
    // it is copied.
    append(builder.toByteArray());
    return this;
  }

  public ByteBuilder2 append(String s) throws FunctionException {
    return append(StringUtil.toBytes(s, charset));
  }

  public ByteBuilder2 append(byte[] buffer) throws FunctionException {
    return append(buffer, 0, buffer.length);
  }

  public ByteBuilder2 append(byte[] buffer, int offset, int length) throws FunctionException {
    if (buffer != null) {
      // The third argument is an exclusive end index, so append(b, 2, 5) copies b[2] to b[4],
      // three bytes. A null array adds nothing.
      int len = length - offset;
      ensureCapacity(len);
      System.arraycopy(buffer, offset, this.buffer, count, len);
      count += len;
    }
    return this;
  }

  public ByteBuilder2 appendByte(byte b) throws WrappedException2 {
    ensureCapacity(1);
    buffer[count++] = b;
    return this;
  }

  public ByteBuilder2 removeRange(int startAt, int endAt) {
    // Only a non-empty range inside the live bytes is removed. For count 10, removeRange(2, 5)
    // moves bytes 5 to 9 down to index 2 and count becomes 7.
    if (0 <= startAt && startAt < endAt && endAt <= count) {
      System.arraycopy(buffer, endAt, buffer, startAt, count - endAt);
      count -= endAt - startAt;
    }
    return this;
  }

  public ByteBuilder2 removeFrom(int startAt) {
    return removeRange(startAt, count);
  }

  public ByteBuilder2 replaceAll(byte[] needle, byte[] newneedle, int fromIndex) throws FunctionException {
    if (0 <= fromIndex && fromIndex < count) {
      int indexOfNeedle;
      int indexAfterNeedle;
      int indexAfterNewneedle;
      int lengthDifference;
      // Each pass searches from just after the previous replacement, so bytes of newneedle are
      // never matched again. For "aXb" with needle "X" and newneedle "YY", the match is at 1, "b"
      // moves from 2 to 3, "YY" lands at 1, count grows from 3 to 4, and the search resumes at 3.
      while ((indexOfNeedle = indexOf(needle, fromIndex)) != -1) {
        indexAfterNeedle = indexOfNeedle + needle.length;
        indexAfterNewneedle = indexOfNeedle + newneedle.length;
        lengthDifference = indexAfterNewneedle - indexAfterNeedle;
        // A negative difference, from a shorter replacement, needs no extra room.
        ensureCapacity(lengthDifference);
        // shift the tail to fit the replacement, then copy it in
        System.arraycopy(buffer, indexAfterNeedle, buffer, indexAfterNewneedle, count - indexAfterNeedle);
        System.arraycopy(newneedle, 0, buffer, indexOfNeedle, newneedle.length);
        fromIndex = indexOfNeedle + newneedle.length;
        count += lengthDifference;
      }
    }
    return this;
  }

  public ByteBuilder2 replaceAll(byte[] needle, byte[] newneedle) throws FunctionException {
    return replaceAll(needle, newneedle, 0);
  }

  /**
   * minLength is the extra room needed. The new array adds a quarter for slack: count 250 plus 10
   * gives 260, so the array becomes 325 bytes. Only the live bytes are carried over, and running
   * out of heap is reported as WrappedException2.
   */
  private void ensureCapacity(int minLength) throws WrappedException2 {
    minLength += count;
    if (buffer.length < minLength) {
      try {
        byte[] dest = new byte[minLength + (minLength / 4)];
        System.arraycopy(buffer, 0, dest, 0, count);
        buffer = dest;
      } catch (OutOfMemoryError err) {
        throw new WrappedException2("Java heap space out of memory.");
      }
    }
  }

  public static boolean startsWith(byte[] array, byte[] prefix) {
    if (array.length < prefix.length) {
      return false;
    }
    for (int i = 0; i < prefix.length; i++) {
      if (array[i] != prefix[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean endsWith(byte[] array, byte[] subarray) {
    if (array.length < subarray.length) {
      return false;
    }
    // i starts at 1 so that array.length - i and subarray.length - i address the last bytes of
    // each array.
    for (int i = 1; i <= subarray.length; i++) {
      if (array[array.length - i] != subarray[subarray.length - i]) {
        return false;
      }
    }
    return true;
  }

  public static int indexOf(byte[] array, byte[] needle, int fromIndex) {
    return searchForward(array, needle, fromIndex, array.length);
  }

  public static int searchForward(byte[] array, byte[] needle, int fromIndex, int lastIndex) {
    // lastIndex is an exclusive end. Shrinking it by needle.length - 1 keeps i + n below the
    // original end: with end 10 and a 3-byte needle, starts up to 7 are tried and the last byte
    // checked is index 9. An empty needle, or one longer than the range, gives -1.
    if (needle.length == 0 || (lastIndex -= needle.length - 1) < 0) {
      return -1;
    }
    byte b = needle[0];
    for (int i = fromIndex; i < lastIndex; i++) {
      if (array[i] == b) {
        boolean found = true;
        for (int n = 1; n < needle.length; n++) {
          if (array[i + n] != needle[n]) {
            found = false;
            break;
          }
        }
        if (found) {
          return i;
        }
      }
    }
    return -1;
  }

  public static int indexOf(byte[] array, byte[] needle) {
    return searchForward(array, needle, 0, array.length);
  }

  public int indexOf(byte[] needle, int fromIndex) {
    // Limited to count, so stale bytes past the live data are never matched.
    return searchForward(buffer, needle, fromIndex, count);
  }

  public int indexOf(byte[] needle, int fromIndex, int toIndex) {
    return searchForward(buffer, needle, fromIndex, toIndex);
  }

  public int indexOf(byte[] needle) {
    return searchForward(buffer, needle, 0, count);
  }

  public static int searchBackward(byte[] array, byte[] needle, int fromIndex, int toIndex) {
    // fromIndex is the last byte a match may cover; moving it back by needle.length - 1 gives the
    // last start where the whole needle fits. toIndex is an exclusive lower bound, so -1 searches
    // down to index 0.
    if ((fromIndex -= needle.length - 1) < 0) {
      return -1;
    }
    byte b = needle[0];
    for (int i = fromIndex; i > toIndex; i--) {
      if (array[i] == b) {
        boolean found = true;
        for (int n = 1; n < needle.length; n++) {
          if (array[i + n] != needle[n]) {
            found = false;
            break;
          }
        }
        if (found) {
          return i;
        }
      }
    }
    return -1;
  }

  public static int lastIndexOf(byte[] array, byte[] needle) {
    return searchBackward(array, needle, array.length - 1, -1);
  }

  public int lastIndexOf(byte[] needle, int fromIndex) {
    return searchBackward(buffer, needle, fromIndex, -1);
  }

  public int lastIndexOf(byte[] needle) {
    return searchBackward(buffer, needle, count - 1, -1);
  }

  public byte byteAt(int index) {
    // The index is limited by the backing array's bounds, not by size().
    return buffer[index];
  }

  public byte[] toByteArray() {
    byte[] newBuffer = new byte[count];
    System.arraycopy(buffer, 0, newBuffer, 0, count);
    return newBuffer;
  }

  public byte[] copyRange(int startAt, int endAt) {
    // endAt is exclusive.
    byte[] newBuffer = new byte[endAt - startAt];
    System.arraycopy(buffer, startAt, newBuffer, 0, endAt - startAt);
    return newBuffer;
  }

  public byte[] copyFrom(int startAt) {
    return copyRange(startAt, count);
  }

  public int size() {
    return count;
  }

  public byte[] backingArray() {
    // Returns the live array itself. It may be longer than size() and is swapped out when the
    // builder grows or set replaces it.
    return buffer;
  }

  public static boolean equalsBytes(byte[] buffer, byte[] other) {
    if (buffer == null || other == null || buffer.length != other.length) {
      return false;
    }
    for (int i = 0; i < buffer.length; i++) {
      if (buffer[i] != other[i]) {
        return false;
      }
    }
    return true;
  }

  public static boolean regionMatches(byte[] me, int myoffset, byte[] other, int offset, int len) {
    if (me == null || other == null)
      return false;
    if (myoffset < 0)
      myoffset = 0;
    if (offset < 0)
      offset = 0;
    // Negative offsets count as 0. The arrays must hold the same number of bytes after their
    // offsets, and then only the first len of those bytes are compared.
    if ((me.length - myoffset) != (other.length - offset))
      return false;
    for (int i = 0; i < len; i++) {
      if (me[myoffset + i] != other[offset + i])
        return false;
    }
    return true;
  }

  public static int indexOfAny(byte[] content, byte[][] toMatch) {
    for (int i = 0; i < toMatch.length; i++) {
      // Whole-array equality; the result is the position of the first candidate equal to content.
      if (equalsBytes(content, toMatch[i])) {
        return i;
      }
    }
    return -1;
  }

  public static byte[] safeSlice(byte[] array, int startAt, int len) {
    byte[] safe = array;
    if (safe == null)
      return EMPTY;
    // Out-of-range arguments are clamped instead of failing. With a 5-byte array, startAt 3 and
    // len 10, len becomes 2 and the last two bytes are copied; startAt 7 becomes 5 and the result
    // is empty.
    if (startAt < 0)
      startAt = 0;
    else if (startAt > array.length)
      startAt = array.length;
    if (len < 0)
      len = 0;
    if (startAt + len > array.length)
      len = array.length - startAt;
    return copyOfRange(array, startAt, len);
  }

  private static byte[] copyOfRange(byte[] original, int from, int len) {
    byte[] newArray = new byte[len];
    System.arraycopy(original, from, newArray, 0, len);
    return newArray;
  }


  public String takeCompleteUtf8() throws WrappedException2 {
    final String charset = "utf-8"; // always decodes as UTF-8.
    // len counts the trailing bytes held back for the next call; iii counts continuation bytes
    // passed while walking back from the end.
    int len = 0, iii = 0;
    boolean foundStart = false;
    if (count == 0)
      return "";
    do {
      // walk back from the end over bytes that may belong to an unfinished sequence
      byte b = buffer[(count - 1) - iii];
      // idea is to search for complete UTF-8 sequence tails
      if ((b & 0x80) == 0) {
        // a single-byte character ends any sequence, so everything is complete.
        break;
      }
      // high bit set: check whether this is a lead byte and how many continuation bytes it needs
      for (int jjj = leadMasks.length; jjj > 0; jjj--) {
        // Masks are tried widest first, because a three-byte lead such as 0xE2 also matches 0xC0.
        // jjj is then the number of continuation bytes this lead expects.
        if ((b & leadMasks[jjj - 1]) == leadMasks[jjj - 1]) {
          // complete when the continuation bytes seen match what the lead byte needs
          len = jjj - iii == 0 ? 0 : iii + 1;
          foundStart = true;
          break;
        }
      }
      if (foundStart)
        break;
      // continuation byte, keep looking for the lead byte
      iii++;
    } while (iii < count);
    String toReturn = StringUtil.decode(buffer, 0, count - len, charset);
    // When len equals count the range is empty, so nothing is removed and the decoded string comes
    // from zero bytes.
    removeRange(0, count - len);
    return toReturn;
  }

  @Override
  public String toString() {
    // Uses the platform default charset, not the charset field.
    return new String(buffer, 0, count);
  }

  public String decodeRange(int startAt, int endAt) throws FunctionException {
    return StringUtil.decode(buffer, startAt, endAt - startAt, charset);
  }

  public String decode() throws FunctionException {
    return StringUtil.decode(buffer, 0, count, charset);
  }

  private static void printBits(byte b) {
    byte by = -128;
    for (int i = 0; i < 8; i++) {
      String out = "";
      if ((b & by) == 0) {
        out = "0";
      } else {
        out = "1";
      }
      System.out.print(out);
      by = (byte) (by >> 1);
    }
  }

  private static void printBinary(byte[] data) {
    for (int ii = 0; ii < data.length; ii++) {
      byte b = data[ii];
      // A new line starts before every byte that is not a continuation byte (10xxxxxx), so each
      // encoded character begins its own line.
      if ((b & 0xC0) == 0x80) {
        // continuation byte of a utf-8 sequence stays on the same line
      } else {
        System.out.println();
      }
      printBits(b);
      System.out.print(" ");
    }
  }

  /**
   * Self test that splits sample strings from a local file and decodes them in pieces.
   */
  public static void runSelfTest(String[] args) {
    try {
      byte[] data;
      String[] s = StringUtil.split(StringUtil.readFile("\\Dev\\vendor\\ops\\oputils\\common\\ByteBufferTest.txt"), File.separator);
      for (int i = 0; i < s.length; i++) {
        data = StringUtil.toBytes(s[i]);
        // Each ii cuts the bytes into a head and a tail of ii bytes. Decoding the two parts
        // separately and joining them must give the original string, which covers every cut inside
        // a multi-byte character.
        for (int ii = 0; ii < data.length; ii++) {
          ByteBuilder2 bb = new ByteBuilder2();
          if (data.length < ii + 1)
            break;
          bb.append(data, 0, data.length - ii);
          String part1 = bb.takeCompleteUtf8();
          bb.append(data, data.length - ii, data.length);
          String part2 = bb.takeCompleteUtf8();
          String cs = part1 + part2;
          if (!cs.equals(s[i]))
            throw new Exception("The strings did not match as expected.");
        }
      }
      for (int i = 0; i < s.length; i++) {
        data = StringUtil.toBytes(s[i]);
        StringBuffer sb = new StringBuffer();
        ByteBuilder2 bb = new ByteBuilder2();
        for (int ii = 0; ii < data.length; ii++) {
          // Fed one byte at a time, takeCompleteUtf8 should return empty strings until a character
          // is complete.
          bb.appendByte(data[ii]);
          sb.append(bb.takeCompleteUtf8());
        }
        if (!sb.toString().equals(s[i]))
          throw new Exception("The strings did not match as expected.");
      }
    } catch (Exception e) {
      // A mismatch ends the test with its message printed, not rethrown.
      System.out.println(e.getMessage());
    }
  }

  private static byte leadMask = (byte) 0xC0; // 11000000
  /**
   * Entry k matches lead bytes followed by k + 1 continuation bytes: 0xC0 expects one, 0xE0 two,
   * and so on up to 0xFC with five.
   */
  private static byte[] leadMasks = {(byte) 0xC0, (byte) 0xE0, (byte) 0xF0, (byte) 0xF8, (byte) 0xFC};
}
