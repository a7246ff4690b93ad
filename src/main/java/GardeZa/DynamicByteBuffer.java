package GardeZa;

/** 
 * DynamicByteBuffer is a dynamic size byte buffer.
 */
public class DynamicByteBuffer {

  private ByteArrayBuilder buffer;
  
  public DynamicByteBuffer() {
    buffer = new ByteArrayBuilder();
  }
  
  /**
   * A null array is ignored rather than treated as an error; like the other mutators this always
   * returns 0.
   */
  public int append(byte[] data) {
    if(data != null)
      buffer.appendBytes2(data);
    return 0;
  }
  
  /**
   * A len of zero or less appends nothing, and data is then never read.
   */
  public int appendUpTo(byte[] data, int len) {
    if(len > 0)
      buffer.appendBytes2(data, 0, len);
    return 0;
  }
  
  /**
   * Passing null empties the buffer instead of throwing.
   */
  public int setBytes(byte[] data) {
    if(data == null)
      return clear();
    
    buffer.assign(data);
    return 0;
  }
  
  public int setBytesUpTo(byte[] data, int len) {
    if(data == null)
      return clear();
    // A negative len leaves the current contents untouched.
    if(len >= 0)
      buffer.assign(data,len);
    return 0;
  }
  
  public int appendByte(byte data) {
    buffer.appendByte(data);
    return 0;
  }
  
  public boolean contentEquals(String s) {
    // A null argument compares like an empty string.
    if(s==null)
      s="";
    
    return getString().equals(s);
  }
  
  /**
   * Gets the string equivalent of buffer contents. 
   * 
   * @return 	String
   */
  public String getString() {
    return ByteUtils.bytesToString(buffer.toBytes());
  }

  /**
   * Gets the byte contents of this buffer. 
   * 
   * @return 	Byte Array.
   */
  public byte[] getBytes() {
    return buffer.toBytes();
  }
  
  public int clear() {
    buffer.reset();
    return 0;
  }
  
  public int size() {
    return buffer.size();
  }
  
  /**
   * Returns the bytes from the given offset to the end, or null if the offset is out of range.
   */
  public byte[] getBytesAt(int offset) {
    // An offset equal to size() yields null, not an empty array.
    if(offset < 0 || offset >= size())
      return null;
    return buffer.subBytesFrom(offset);
  }
  
  /**
   * Drops the first len bytes of the buffer.
   */
  public int truncate(int len) {
    // Because of the clamp, a len beyond the size empties the buffer.
    if(len >buffer.size())
      len=buffer.size();
    
    buffer.assign(buffer.subBytesFrom(len));
    return 0;
  }
  
  public int appendAll(byte[] data) { return append(data); }

  public int append(byte[] data, int len) { return appendUpTo(data, len); }

  public int put(byte[] data, int len) { return appendUpTo(data, len); }

  public int set(byte[] data) { return setBytes(data); }

  public int assign(byte[] data) { return setBytes(data); }

  public int set(byte[] data, int len) { return setBytesUpTo(data, len); }

  public byte[] toBytes() { return getBytes(); }

  public byte[] toByteArray() { return getBytes(); }

  public int length() { return size(); }

  public byte[] bytesFrom(int offset) { return getBytesAt(offset); }

  public byte[] tailFrom(int offset) { return getBytesAt(offset); }

  public int discard(int len) { return truncate(len); }

  @Override
  public boolean equals(Object o) { 
    // Only String arguments are compared by content; anything else falls back to Object identity.
    if(o instanceof String) {
      return contentEquals((String)o);
    }
    
    return super.equals(o);
  }
}
