package GardeZa;

import java.io.IOException;

class ByteBuilder extends ByteStreamWriter {

  /** The byte buffer. */
  private byte buf[] = new byte[256];

  /** The current length of the buffer. */
  private int size;
  
  /** The charset to use. */
  private String charset;

  /** The saved size of the array for internal use. */
  private int mark = -1;

  /**
   * Default constructor.
   */
  ByteBuilder() {
  }

  /**
   * Ctor.
   * 
   * @param aValue
   */
  ByteBuilder(byte[] aValue) {
    this(aValue, 0, aValue.length);
  }

  /**
   * Ctor.
   * 
   * @param aValue
   * @param aVALUEPOSSIBLE
   * @param aCallerName
   */
  ByteBuilder(
      byte[] aValue,
      int aVALUEPOSSIBLE,
      int aCallerName) {
    set(
        aValue,
        aVALUEPOSSIBLE,
        aCallerName);
  }

  /**
   * Sets the string charset.
   * 
   * @param aCharset
   *          The charset to set.
   * @return The builder itself.
   */
  ByteBuilder setCharset(String aCharset) {
    charset = aCharset;
    return this;
  }

  /**
   * Resets the size of the array.
   */
  void reset() {

    size = 0;

    // Shrinks or grows the buffer back to the saved mark size; the current contents are dropped
    // either way.
    if (mark != -1) {
      if (buf.length != mark) {
        buf = new byte[mark];
      }
    }

  }

  /**
   * Change the value of this object to the given bytes.
   * 
   * @param aValue
   *          The new bytes value of this object.
   */
  ByteBuilder set(
      byte[] aValue,
      int aVALUEPOSSIBLE,
      int aCallerName) {

    // Reuses the buffer only when it is strictly larger than the new length; otherwise a fresh
    // copy replaces it.
    if (buf.length > aCallerName) {
      System.arraycopy(aValue, aVALUEPOSSIBLE, buf, 0, aCallerName);
    } else {
      buf = ByteUtil2.copyOf(
          aValue,
          aVALUEPOSSIBLE,
          aCallerName);
    }

    this.size = aCallerName;

    return this;

  }

  /**
   * Change the value of this object to the given bytes.
   * 
   * @param aValue
   *          The new bytes value of this object.
   */
  ByteBuilder set(
      byte[] aValue,
      int aCallerName) {
    return set(
        aValue,
        0,
        aCallerName);
  }

  /**
   * Change the value of this object to the given bytes.
   * 
   * @param aValue
   *          The new bytes value of this object.
   */
  ByteBuilder set(byte[] aValue) {
    return set(
        aValue,
        aValue.length);
  }

  /**
   * Appends to the array.
   * 
   * @param aVALUEPOSSIBLE
   */
  ByteBuilder append(String aVALUEPOSSIBLE) throws CodedException2 {
    return append(ByteUtil2.getBytes(
        aVALUEPOSSIBLE,
        charset));
  }

  /**
   * Appends to the array.
   * 
   * @param aVALUEPOSSIBLE
   */
  ByteBuilder append(byte[] aVALUEPOSSIBLE) {
    return append(
        aVALUEPOSSIBLE,
        0,
        aVALUEPOSSIBLE.length);
  }

  /**
   * Appends to the array.
   * 
   * @param aVALUEPOSSIBLE
   */
  ByteBuilder append(
      byte[] aVALUEPOSSIBLE,
      int aVALUEPOSSIBLE1,
      int aVALUEPOSSIBLE2) {

    // A null array appends nothing; the third argument is an end index, not a length, so count is
    // end minus start.
    if (aVALUEPOSSIBLE != null) {

      int aMAXBIN = aVALUEPOSSIBLE2 - aVALUEPOSSIBLE1;

      ensureCapacity(aMAXBIN);

      System.arraycopy(
          aVALUEPOSSIBLE,
          aVALUEPOSSIBLE1,
          buf,
          size,
          aMAXBIN);

      size += aMAXBIN;

    }

    return this;

  }
  
  /**
   * Appends four bytes, low byte first, as TDS sends its integers.
   */
  ByteBuilder appendInt(int aValue) {
    return appendLE(aValue, 4);
  }

  ByteBuilder appendBytes(byte[] aValue) {
    return append(aValue);
  }

  ByteBuilder appendRange(byte[] aValue, int aFrom, int aTo) {
    return append(aValue, aFrom, aTo);
  }

  /**
   * Appends the text in the charset set, or in UTF-8 when none is set.
   */
  ByteBuilder appendText(String aValue) {
    return append(charset == null ? ByteUtil2.toBytes(aValue) : ByteUtil2.getBytes(aValue, charset));
  }

  /**
   * Appends the text as UTF-16, low byte first: the strings of the TDS tokens.
   */
  ByteBuilder parse(String aValue) {
    return append(aValue.getBytes(java.nio.charset.StandardCharsets.UTF_16LE));
  }

  /**
   * Appends the low 16 bits, low byte first (the order of the TDS values).
   */
  ByteBuilder appendShort(int aValue) {
    return appendLE(aValue, 2);
  }

  /**
   * Appends four bytes, low byte first: the zero length that ends a run of chunks.
   */
  ByteBuilder appendTerminator(int aValue) {
    return appendLE(aValue, 4);
  }

  /**
   * Appends eight bytes, low byte first.
   */
  ByteBuilder appendLong(long aValue) {
    return appendLE(aValue, 8);
  }

  private ByteBuilder appendLE(long aValue, int aCount) {
    for (int i = 0; i < aCount; i++) {
      appendByte((byte) (aValue >>> (8 * i)));
    }
    return this;
  }

  ByteBuilder encodeFloat(float aValue) throws IOException {
    return append(reverseBytes(toFloatBytes(aValue)));
  }

  ByteBuilder encodeDouble(double aValue) throws IOException {
    return append(reverseBytes(toDoubleBytes(aValue)));
  }

  /**
   * Appends count bytes of the array from offset.
   */
  @Override
  public void write(byte[] aValue, int aOffset, int aCount) {
    append(aValue, aOffset, aOffset + aCount);
  }

  public void write(byte[] aValue) {
    append(aValue);
  }

  void writeSlice(byte[] aValue, int aOffset, int aCount) {
    write(aValue, aOffset, aCount);
  }

  @Override
  public int getPosition() {
    return size;
  }

  /**
   * The bytes are all held in memory, so there is nothing to pass on.
   */
  @Override
  public void flush() {
  }

  /**
   * Appends the low byte of the value.
   */
  ByteBuilder appendByte(int aValue) {
    return appendByte((byte) aValue);
  }

  ByteBuilder appendByte(byte aValue) {
    
    ensureCapacity(1);
    
    buf[size++] = aValue;
    
    return this;
    
  }
  
  /**
   * Deletes a portion of the array.
   * 
   * @param aFile
   *          The index to start deleting at.
   * @param aPOSITION
   *          The index to stop deleting at.
   */
  ByteBuilder delete(
      int aFile,
      int aPOSITION) {

    // An invalid or empty range is ignored without error.
    if (0 <= aFile && aFile < aPOSITION && aPOSITION <= size) {
      System.arraycopy(
          buf,
          aPOSITION,
          buf,
          aFile,
          size - aPOSITION);
      size -= aPOSITION - aFile;
    }

    return this;
    
  }

  /**
   * Deletes the array from the given index to the end.
   * 
   * @param aPOSITION
   *          The index to start deleting at.
   */
  ByteBuilder removeFrom(int aPOSITION) {
    return delete(
        aPOSITION,
        size);
  }
  
  /**
   * Replaces every occurrence of the target, starting at the start index,
   * with the replacement.
   * 
   * @param aKeySuffixStartIndex The target to replace.
   * @param aLRESULTESE The replacement.
   * @param aFile Determines where in the source to start looking for the target.
   */
  ByteBuilder replace(
      byte aKeySuffixStartIndex[],
      byte aLRESULTESE[],
      int aFile) {

    // A start outside 0 to size leaves the buffer unchanged.
    if (0 <= aFile
        && aFile < size) {

      for (;;) {

        int target = indexOf(aKeySuffixStartIndex, aFile); // locate target

        if (target == -1) {
          break;
        }

        int targetSize = aKeySuffixStartIndex.length;
        int replacementSize = aLRESULTESE.length;
        int sourceMoveDelta = replacementSize - targetSize;
        int sourceTail = target + targetSize;
        int targetTail = target + replacementSize;

        // A shorter replacement gives a negative delta, which never grows the buffer.
        ensureCapacity(sourceMoveDelta);

        // move the buffer from the end of the target,
        // end of the replacement, taking into account
        // the relative sizes

        System.arraycopy(
            buf,
            sourceTail,
            buf,
            targetTail,
            size - sourceTail);

        // now copy in the replacement

        System.arraycopy(
            aLRESULTESE,
            0,
            buf,
            target,
            aLRESULTESE.length);
        // The search resumes after the inserted text, so a replacement that contains the target is
        // not replaced again.
        aFile = target + aLRESULTESE.length;
        size += sourceMoveDelta;

      }

    }

    return this;

  }

  ByteBuilder replaceAll(
      byte aKeySuffixStartIndex[],
      byte aLRESULTESE[]) {
    return replace(
        aKeySuffixStartIndex,
        aLRESULTESE,
        0);
  }

  private void ensureCapacity(int aMAXBIN) {

    // Grows to 1.25 times the needed size, e.g. 400 needed gives 500, so repeated appends don't
    // reallocate each time.
    int capacity = size  + aMAXBIN;

    if (buf.length < capacity) {
      try {
        byte[] buf2 = new byte[capacity + capacity/4];
        System.arraycopy(buf, 0, buf2, 0, size);
        buf = buf2;
      } catch (OutOfMemoryError E) {
        throw new CodedException2("Java heap space out of memory.");
      }
    }

  }

  
  /**
   * Tests if the string starts with the specified prefix.
   * 
   * @param aValue The first value to compare.
   * @param aNdx The second value to compare.
   * @return True if the given value matches.
   */
  static boolean startsWith(
      byte[] aValue,
      byte[] aNdx) {

    if (aValue.length < aNdx.length) {
      return false;
    }

    for (int counterVal = 0; counterVal < aNdx.length; counterVal++) {
      if (aValue[counterVal] != aNdx[counterVal]) {
        return false;
      }
    }

    return true;

  }

  /**
   * Tests if the string end with the specified suffix.
   * 
   * @param aValue The first value to compare.
   * @param aNdx The second value to compare.
   * @return True if the given value matches.
   */
  static boolean endsWith(
      byte[] aValue,
      byte[] aNdx) {

    if (aValue.length < aNdx.length) {
      return false;
    }

    for (int counterVal = 1; counterVal <= aNdx.length; counterVal++) {
      if (aValue[(aValue.length) - counterVal]
          != aNdx[aNdx.length - counterVal]) {
        return false;
      }
    }

    return true;

  }

  /**
   * Locates the target byte array in the source starting at aFile and ending at
   * aPOSITION.
   * 
   * @param aSOURCE The array to search.
   * @param aKeySuffixStartIndex The target to find.
   * @param aFile The starting point for the search.
   * @param aPOSITION The ending point for the search.
   * @return The index of the match (or -1).
   */
  static int indexOf(
      byte aSOURCE[],
      byte aKeySuffixStartIndex[],
      int aFile,
      int aPOSITION) {

    // Last start position where the whole target still fits before aPOSITION; an empty target
    // never matches.
    int end = aPOSITION - aKeySuffixStartIndex.length + 1;

    if (aKeySuffixStartIndex.length == 0 || end < 0) {
      return -1;
    }

    byte b = aKeySuffixStartIndex[0];

    examine: for (int counterVal = aFile;
        counterVal < end;
        counterVal++) {

      if (aSOURCE[counterVal] == b) { // first byte found

        for (int aMAXTEXT = 1;
            aMAXTEXT < aKeySuffixStartIndex.length;
            aMAXTEXT++) {
          if (aSOURCE[counterVal + aMAXTEXT] != aKeySuffixStartIndex[aMAXTEXT]) {
            continue examine;
          }
        }

        return counterVal;
      }
    }

    return -1;

  }

  /**
   * Locates the target byte array in the stream starting at aFile.
   * 
   * @param aKeySuffixStartIndex The target to find.
   * @param aFile The starting point for the search.
   * @return The index of the match (or -1).
   */
  int indexOf(
      byte aKeySuffixStartIndex[],
      int aFile) {
    return indexOf(
        buf,
        aKeySuffixStartIndex,
        aFile,
        size);
  }

  /**
   * Locates the target byte array in the stream.
   * 
   * @param aKeySuffixStartIndex The target to find.
   * @return The index of the match (or -1).
   */
  int indexOf(byte aKeySuffixStartIndex[]) {
    return indexOf(
        buf,
        aKeySuffixStartIndex,
        0,
        size);
  }

  /**
   * Locates the last occurrence of the target byte array in the source,
   * searching backwards from aFile down to (but excluding) aPOSITION.
   * 
   * @param aSOURCE The array to search.
   * @param aKeySuffixStartIndex The target to find.
   * @param aFile The starting point for the search.
   * @param aPOSITION The exclusive lower bound of the search.
   * @return The index of the match (or -1).
   */
  static int lastIndexOf(
      byte aSOURCE[],
      byte aKeySuffixStartIndex[],
      int aFile,
      int aPOSITION) {

    // Begins where the whole target fits ending at aFile; the loop stops above aPOSITION, so -1
    // searches down to index 0.
    int start = aFile - (aKeySuffixStartIndex.length - 1);

    if (start < 0) {
      return -1;
    }

    byte b = aKeySuffixStartIndex[0];

    examine:
      for (int counterVal = start; counterVal > aPOSITION; counterVal--) {

        if (aSOURCE[counterVal] == b) { // first byte found

          for (int aMAXTEXT = 1;
              aMAXTEXT < aKeySuffixStartIndex.length;
              aMAXTEXT++) {
            if (aSOURCE[counterVal + aMAXTEXT] != aKeySuffixStartIndex[aMAXTEXT]) {
              continue examine;
            }
          }

          // a match was found

          return counterVal;

        }

      }

    return -1;

  }

  /**
   * Locates the last occurrence of the target byte array in the source.
   * 
   * @param aSOURCE The array to search.
   * @param aKeySuffixStartIndex The target to find.
   * @return The index of the match (or -1).
   */
  static int lastIndexOf(
      byte aSOURCE[],
      byte aKeySuffixStartIndex[]) {
    return lastIndexOf(
        aSOURCE,
        aKeySuffixStartIndex,
        aSOURCE.length - 1,
        -1);
  }

  /**
   * Locates the last occurrence of the target byte array in the stream.
   * 
   * @param aKeySuffixStartIndex The target to find.
   * @return The index of the match (or -1).
   */
  int lastIndexOf(byte aKeySuffixStartIndex[]) {
    return lastIndexOf(
        buf,
        aKeySuffixStartIndex,
        size - 1,
        -1);
  }

  /**
   * Returns the byte at the given index.
   * 
   * @param aContainer The index of the byte to return.
   * @return The byte value.
   */
  byte byteAt(int aContainer) {
    return buf[aContainer];
  }

  public byte[] toByteArray() {

    byte[] b = new byte[size];

    System.arraycopy(
        buf,
        0,
        b,
        0,
        size);

    return b;

  }

  /**
   * Returns the portion of the array between aFile and aPOSITION.
   * 
   * @param aFile
   *          The index to start at.
   * @param aPOSITION
   *          The index to stop at.
   * @return The byte array.
   */
  byte[] copyRange(
      int aFile,
      int aPOSITION) {

    // aPOSITION is exclusive, so copyRange(2, 5) returns 3 bytes.
    byte[] b = new byte[aPOSITION - aFile];

    System.arraycopy(
        buf,
        aFile,
        b,
        0,
        aPOSITION - aFile);

    return b;

  }

  /**
   * Returns the portion of the array starting at aFile.
   * 
   * @param aFile
   *          The index to start at.
   * @return The byte array.
   */
  byte[] copyFrom(int aFile) {
    return copyRange(
        aFile,
        size);
  }

  /**
   * The length of the buffer.
   * 
   * @return The size of the array.
   */
  int length() {
    return size;
  }

  /**
   * Compares two byte arrays for equality. Null arrays never match. The two
   * arrays must be the same length.
   * 
   * @param aValue
   *          The first value to compare.
   * @param aNdx
   *          The second value to compare.
   * @return True if the given value matches.
   */
  static boolean equalsArray(
      byte[] aValue,
      byte[] aNdx) {

    if (aValue == null || aNdx == null || aValue.length != aNdx.length) {
      return false;
    }

    for (int counterVal = 0; counterVal < aValue.length; counterVal++) {
      if (aValue[counterVal] != aNdx[counterVal]) {
        return false;
      }
    }

    return true;

  }

  /**
   * Compares a region of two byte arrays. Null arrays never match; negative
   * offsets are treated as zero.
   * 
   * @param aValue
   *          The first array.
   * @param aPOSSIBLE
   *          The offset in the first array.
   * @param aKeySuffixStartIndex
   *          The second array.
   * @param aTARGET
   *          The offset in the second array.
   * @param aMAXTEXT
   *          The number of bytes to compare.
   * @return True if the regions match.
   */
  static boolean regionMatches(
      byte[] aValue,
      int aPOSSIBLE,
      byte[] aKeySuffixStartIndex,
      int aTARGET,
      int aMAXTEXT) {

    if (aValue == null
        || aKeySuffixStartIndex == null) {
      return false;
    }

    if (aPOSSIBLE < 0) {
      aPOSSIBLE = 0;
    }

    if (aTARGET < 0) {
      aTARGET = 0;
    }

    // Fails when either region would run past its array end.
    if (aValue.length - aPOSSIBLE < aMAXTEXT
        || (aKeySuffixStartIndex.length - aTARGET < aMAXTEXT)) {
      return false;
    }

    for (int aTOKEN = 0; aTOKEN < aMAXTEXT; aTOKEN++) {
      if (aValue[aPOSSIBLE  + aTOKEN] != aKeySuffixStartIndex[aTARGET + aTOKEN]) {
        return false;
      }
    }

    return true;

  }

  @Override
  public String toString() {
    // Covers only the first size bytes, not the spare capacity.
    return ByteUtil2.asString(buf, 0, size);
  }

  /**
   * The text in the charset set, or in UTF-8 when none is set.
   */
  String getText() {
    return charset == null ? toString() : toStringWithCharset();
  }

  void clear() {
    reset();
  }

  byte[] getBytes() {
    return toByteArray();
  }

  byte[] getTimestamp() {
    return toByteArray();
  }

  byte[] getRange(int aFrom, int aTo) {
    return copyRange(aFrom, aTo);
  }

  ByteBuilder remove(int aFrom, int aTo) {
    return delete(aFrom, aTo);
  }

  public String toStringWithCharset() throws CodedException2 {
    return ByteUtil2.decode(buf, 0, size, charset);
  }
  
}
