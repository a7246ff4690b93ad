/*
 * Growable byte buffer for building, editing and searching byte sequences. Bytes live in a backing
 * array, and only its first count entries are valid. Every append and replace goes through
 * ensureCapacity, which grows the array a quarter beyond what is needed. The static search and
 * compare helpers work on whole arrays, while the instance wrappers limit searches to the valid
 * bytes. Text enters and leaves through ByteUtil using the charset given to setCharset, except
 * toString, which does not pass it.
 */
package GardeZa;

class ByteBuilder2 {
  /**
   * Backing storage; only indexes below count hold content, and bytes past it may be leftovers
   * from earlier writes.
   */
  private byte[] buffer;
  private int mark;
  private int count;
  private String charset;
  /**
   * Capacity given to the int constructor, or -1 when none was given; reset uses it to bring the
   * array back to that size.
   */
  private int initialCapacity;

  ByteBuilder2() {
    this.buffer = new byte[256];
    this.initialCapacity = -1;
  }

  ByteBuilder2(String buffer) {
    this(ByteUtil.toBytes(buffer));
  }

  ByteBuilder2(byte[] buffer) {
    this(buffer, 0, buffer.length);
  }

  /**
   * Starts from a 256-byte array, then copies length bytes from offset, replacing the array when
   * it is not larger than length.
   */
  ByteBuilder2(byte[] buffer, int offset, int length) {
    this.buffer = new byte[256];
    this.initialCapacity = -1;
    this.setBytes(buffer, offset, length);
  }

  ByteBuilder2(int initialCapacity) {
    this.buffer = new byte[initialCapacity];
    this.initialCapacity = initialCapacity;
  }

  ByteBuilder2 setCharset(String charset) {
    this.charset = charset;
    return this;
  }

  /**
   * Empties the builder. The array is replaced only when an explicit capacity was given and the
   * current array differs from it, so otherwise the old bytes stay in place past count.
   */
  void reset() {
    this.count = 0;
    if(this.initialCapacity != -1 && this.buffer.length != this.initialCapacity) {
      this.buffer = new byte[this.initialCapacity];
    }

  }

  ByteBuilder2 setBytes(byte[] buffer, int offset, int length) {
    // The test is strictly greater, so an array exactly length long is still swapped for a fresh
    // copy rather than reused.
    if(this.buffer.length > length) {
      System.arraycopy(buffer, offset, this.buffer, 0, length);
    } else {
      this.buffer = ByteUtil.copyRange(buffer, offset, length);
    }

    this.count = length;
    return this;
  }

  ByteBuilder2 setBytes(byte[] bytes, int maxLength) {
    return this.setBytes(bytes, 0, maxLength);
  }

  ByteBuilder2 setBytes(byte[] bytes) {
    return this.setBytes(bytes, bytes.length);
  }

  ByteBuilder2 setString(String s) {
    return this.setBytes(ByteUtil.encode(s, this.charset));
  }

  /**
   * On an empty builder this is setBytes, which may adopt a fresh copy sized to the input;
   * otherwise the bytes go after count.
   */
  ByteBuilder2 writeBytes(byte[] buffer) {
    return this.count == 0?this.setBytes(buffer):this.appendBytes(buffer);
  }

  ByteBuilder2 writeBytes(byte[] buffer, int offset, int length) {
    // appendBytes takes an end index, so the length is turned into offset + length here.
    return this.count == 0?this.setBytes(buffer, offset, length):this.appendBytes(buffer, offset, offset + length);
  }

  ByteBuilder2 appendBuilder(ByteBuilder2 other) {
    this.appendBytes(other.toByteArray());
    return this;
  }

  ByteBuilder2 appendString(String s) throws ErrorUtil {
    return this.appendBytes(ByteUtil.encode(s, this.charset));
  }

  ByteBuilder2 appendBytes(byte[] buffer) {
    return this.appendBytes(buffer, 0, buffer.length);
  }

  /**
   * The third parameter is an end index, not a length: offset 2 and end 5 append 3 bytes. A null
   * buffer is ignored.
   */
  ByteBuilder2 appendBytes(byte[] buffer, int offset, int length) {
    if(buffer != null) {
      length -= offset;
      this.ensureCapacity(length);
      System.arraycopy(buffer, offset, this.buffer, this.count, length);
      this.count += length;
    }

    return this;
  }

  ByteBuilder2 append(byte[] buffer) {
    return this.appendBytes(buffer);
  }

  /**
   * Appends the bytes of buffer from offset up to (not including) end, as appendBytes does.
   */
  ByteBuilder2 append(byte[] buffer, int offset, int end) {
    return this.appendBytes(buffer, offset, end);
  }

  ByteBuilder2 appendInt(int value) {
    return this.appendBytes(ByteUtil.intToBytes(value));
  }

  ByteBuilder2 appendInt(int value, int byteCount) {
    return this.appendBytes(ByteUtil.intToBytes(value, byteCount));
  }

  ByteBuilder2 appendLong(long value) {
    return this.appendBytes(ByteUtil.longToBytes(value, 8));
  }

  ByteBuilder2 appendByte(byte value) {
    this.ensureCapacity(1);
    this.buffer[this.count++] = value;
    return this;
  }

  /**
   * Removes bytes from startIndex up to endIndex (exclusive) by shifting the tail left, and
   * ignores empty ranges or ranges outside 0..count. Example: with count 10, removing 2 to 5 moves
   * 5 bytes from index 5 to index 2 and leaves count 7.
   */
  ByteBuilder2 removeRange(int startIndex, int endIndex) {
    if(0 <= startIndex && startIndex < endIndex && endIndex <= this.count) {
      System.arraycopy(this.buffer, endIndex, this.buffer, startIndex, this.count - endIndex);
      this.count -= endIndex - startIndex;
    }

    return this;
  }

  ByteBuilder2 removeFrom(int startIndex) {
    return this.removeRange(startIndex, this.count);
  }

  /**
   * Replaces each occurrence of search at or after from; a from outside 0..count-1 does nothing.
   */
  ByteBuilder2 replaceFrom(byte[] search, byte[] replacement, int from) {
    if(0 <= from && from < this.count) {
      while(true) {
        int index = this.indexOf(search, from);
        if(index == -1) {
          break;
        }

        int oldLen = search.length;
        int newLen = replacement.length;
        int indexAfter = index + oldLen;
        int indexAfterNew = index + newLen;
        int diff = newLen - oldLen;
        // Growth only happens for a positive diff; a shorter replacement leaves the capacity
        // alone.
        this.ensureCapacity(diff);
        // The tail must move before the replacement is written. Example: a 2-byte search found at
        // 4, a 3-byte replacement and count 10 move the 4 tail bytes from 6 to 7, write the
        // replacement at 4..6 and end with count 11.
        System.arraycopy(this.buffer, indexAfter, this.buffer, indexAfterNew, this.count - indexAfter);
        System.arraycopy(replacement, 0, this.buffer, index, replacement.length);
        // Searching resumes after the inserted bytes, so a replacement that contains search is not
        // matched again.
        from = index + replacement.length;
        this.count += diff;
      }
    }

    return this;
  }

  ByteBuilder2 replaceAll(byte[] search, byte[] replacement) {
    return this.replaceFrom(search, replacement, 0);
  }

  /**
   * Makes room for delta more bytes past count, growing to the required size plus a quarter: count
   * 250 and delta 10 need 260 and allocate 325. Running out of heap is reported as ErrorUtil.
   */
  private void ensureCapacity(int delta) {
    int requiredLen = this.count + delta;
    if(this.buffer.length < requiredLen) {
      try {
        byte[] grown = new byte[requiredLen + requiredLen / 4];
        System.arraycopy(this.buffer, 0, grown, 0, this.count);
        this.buffer = grown;
      } catch (OutOfMemoryError error) {
        throw new ErrorUtil("Java heap space out of memory.");
      }
    }

  }

  /**
   * Compares against the start of the whole array, not against a builder's count.
   */
  static boolean startsWith(byte[] buffer, byte[] search) {
    if(buffer.length < search.length) {
      return false;
    } else {
      for(int i = 0; i < search.length; ++i) {
        if(buffer[i] != search[i]) {
          return false;
        }
      }

      return true;
    }
  }

  /**
   * i counts back from the end of both arrays, so i = 1 compares their last bytes.
   */
  static boolean endsWith(byte[] buffer, byte[] search) {
    if(buffer.length < search.length) {
      return false;
    } else {
      for(int i = 1; i <= search.length; ++i) {
        if(buffer[buffer.length - i] != search[search.length - i]) {
          return false;
        }
      }

      return true;
    }
  }

  static int indexOf(byte[] bufferSearch, byte[] otherSearch, int from) {
    return indexOf(bufferSearch, otherSearch, from, bufferSearch.length);
  }

  /**
   * Returns the first start i from fromA at which byteB fits wholly before toA; with toA 10 and a
   * 3-byte search, starts up to 7 are tried. An empty search, or one longer than the range, gives
   * -1.
   */
  static int indexOf(byte[] byteA, byte[] byteB, int fromA, int toA) {
    int searchLen = byteB.length;
    int max = toA - searchLen + 1;
    if(searchLen != 0 && max >= 0) {
      byte firstChar = byteB[0];

      for(int i = fromA; i < max; ++i) {
        if(byteA[i] == firstChar) {
          int j = 1;

          while(j < searchLen) {
            if(byteA[i + j] != byteB[j]) {
              break;
            }

            ++j;
          }

          if(j >= searchLen) {
            return i;
          }
        }
      }

      return -1;
    } else {
      return -1;
    }
  }

  static int indexOf(byte[] byteA, byte[] byteB) {
    return indexOf(byteA, byteB, 0, byteA.length);
  }

  /**
   * Instance searches stop at count, so stale bytes past the content never match.
   */
  int indexOf(byte[] byteB, int fromA) {
    return indexOf(this.buffer, byteB, fromA, this.count);
  }

  int indexOf(byte[] byteB, int fromA, int toA) {
    return indexOf(this.buffer, byteB, fromA, toA);
  }

  int indexOf(byte[] byteB) {
    return indexOf(this.buffer, byteB, 0, this.count);
  }

  /**
   * fromA is the last index a match may cover, so the scan starts at fromA - (searchLen - 1) and
   * walks down while i is above toA, an exclusive lower bound; -1 searches down to index 0.
   * Example: fromA 9 and a 3-byte search first test index 7.
   */
  static int lastIndexOf(byte[] byteA, byte[] byteB, int fromA, int toA) {
    int searchLen = byteB.length;
    int lastZeroPositionA = fromA - (searchLen - 1);
    if(lastZeroPositionA < 0) {
      return -1;
    } else {
      byte firstChar = byteB[0];

      for(int i = lastZeroPositionA; i > toA; --i) {
        if(byteA[i] == firstChar) {
          int j = 1;

          while(j < searchLen) {
            if(byteA[i + j] != byteB[j]) {
              break;
            }

            ++j;
          }

          if(j >= searchLen) {
            return i;
          }
        }
      }

      return -1;
    }
  }

  static int lastIndexOf(byte[] byteA, byte[] byteB) {
    return lastIndexOf(byteA, byteB, byteA.length - 1, -1);
  }

  int lastIndexOf(byte[] byteB, int fromA) {
    return lastIndexOf(this.buffer, byteB, fromA, -1);
  }

  int lastIndexOf(byte[] byteB) {
    return lastIndexOf(this.buffer, byteB, this.count - 1, -1);
  }

  byte byteAt(int pos) {
    return this.buffer[pos];
  }

  /**
   * A fresh copy of just the valid bytes; changes to it do not affect the builder.
   */
  byte[] toByteArray() {
    byte[] newBuffer = new byte[this.count];
    System.arraycopy(this.buffer, 0, newBuffer, 0, this.count);
    return newBuffer;
  }

  /**
   * to is exclusive.
   */
  byte[] copyOfRange(int from, int to) {
    byte[] newBuffer = new byte[to - from];
    System.arraycopy(this.buffer, from, newBuffer, 0, to - from);
    return newBuffer;
  }

  byte[] copyFrom(int from) {
    return this.copyOfRange(from, this.count);
  }

  int length() {
    return this.count;
  }

  /**
   * Returns the backing array itself, which may be longer than length(); writes through it change
   * the builder.
   */
  byte[] rawBuffer() {
    return this.buffer;
  }

  /**
   * A null on either side gives false, including when both are null.
   */
  static boolean contentEquals(byte[] byteA, byte[] byteB) {
    if(byteA != null && byteB != null && byteA.length == byteB.length) {
      for(int i = 0; i < byteA.length; ++i) {
        if(byteA[i] != byteB[i]) {
          return false;
        }
      }

      return true;
    } else {
      return false;
    }
  }

  /**
   * Negative offsets are clamped to 0. The result is false when either array lacks count bytes
   * from its offset, and a count of 0 on non-null arrays gives true.
   */
  static boolean regionMatches(byte[] byteA, int fromA, byte[] byteB, int fromB, int count) {
    if(byteA != null && byteB != null) {
      if(fromA < 0) {
        fromA = 0;
      }

      if(fromB < 0) {
        fromB = 0;
      }

      if(byteA.length - fromA >= count && byteB.length - fromB >= count) {
        for(int i = 0; i < count; ++i) {
          if(byteA[fromA + i] != byteB[fromB + i]) {
            return false;
          }
        }

        return true;
      } else {
        return false;
      }
    } else {
      return false;
    }
  }

  /**
   * Index of the first dictionary entry with exactly the same bytes, or -1.
   */
  static int indexOfAny(byte[] byteA, byte[][] byteDict) {
    for(int i = 0; i < byteDict.length; ++i) {
      if(contentEquals(byteA, byteDict[i])) {
        return i;
      }
    }

    return -1;
  }

  @Override
  public String toString() {
    // Uses ByteUtil.toText and ignores the charset set on the builder.
    return ByteUtil.toText(this.buffer, 0, this.count);
  }

  /**
   * to is exclusive; decoding uses the builder's charset.
   */
  public String toStringRange(int from, int to) {
    return ByteUtil.decode(this.buffer, from, to - from, this.charset);
  }

  public String toStringWithCharset() throws ErrorUtil {
    return ByteUtil.decode(this.buffer, 0, this.count, this.charset);
  }
}
