/*
 * Emulates an addressable character memory. Callers use absolute positions offset by BASE_ADDRESS,
 * and every read or write subtracts it to index the backing array. Multi-byte values are stored
 * little-endian, one byte per char, and the two cursor factories hand out positions measured from
 * the same base.
 */
package LanneTro;

class CharMemory
{
  private char[] memory;
  private int baseOffset;

  public static int BASE_ADDRESS = 0x530040;

  /**
   * The array holds 24 chars beyond size. The cursor from pointer() starts at index size with 24
   * chars after it, and pointerAhead() starts 12 chars later.
   */
  public CharMemory(int size)
  {
    memory = new char[size + 12 + 12];
    baseOffset = size;
  }

  public CharPointer pointer()
  {
    return new CharPointer(this, baseOffset + BASE_ADDRESS);
  }
  
  public TextCursor pointerAhead()
  {
    return new TextCursor(this, baseOffset + BASE_ADDRESS + 12);
  }

  public char[] readChars(int position, int len)
  {
    char[] chars = new char[len];

    for (int i = 0; i < len; i++)
    {
      chars[i] = memory[position + i - BASE_ADDRESS];
    }

    return chars;
  }

  public void writeChars(int position, char[] chars)
  {
    for (int i = 0; i < chars.length; i++)
    {
      memory[position + i - BASE_ADDRESS] = chars[i];
    }
  }

  public char readChar(int position)
  {
    return memory[position - BASE_ADDRESS];
  }

  public void writeChar(int position, char chr)
  {
    memory[position - BASE_ADDRESS] = chr;
  }

  /**
   * Reads four chars little-endian, so chars 0x01, 0x02, 0x03, 0x04 give 0x04030201. The long mask
   * keeps the result positive when the top byte is 0x80 or more, instead of sign-extending it.
   */
  public long readUnsignedInt(int position)
  {
    char b1 = readChar(position);
    char b2 = readChar(position + 1);
    char b3 = readChar(position + 2);
    char b4 = readChar(position + 3);

    long x = (b4 << 24) + (b3 << 16) + (b2 << 8) + b1;
    return (0xffffffffL & x);
  }

  public void writeUnsignedInt(int position, long value)
  {
    char b1 = (char) ((value >>> 0) & 0xff);
    char b2 = (char) ((value >>> 8) & 0xff);
    char b3 = (char) ((value >>> 16) & 0xff);
    char b4 = (char) ((value >>> 24) & 0xff);

    writeChar(position, b1);
    writeChar(position + 1, b2);
    writeChar(position + 2, b3);
    writeChar(position + 3, b4);
  }

  public int readUnsignedShort(int position)
  {
    char b1 = readChar(position);
    char b2 = readChar(position+1);
    
    return (0xffff & ((b2 << 8) + b1));
  }

  public void writeShort(int position, int value)
  {
    char b1 = (char) ((value >>> 0) & 0xff);
    char b2 = (char) ((value >>> 8) & 0xff);

    writeChar(position, b1);
    writeChar(position + 1, b2);
  }

  /**
   * Copies one char at a time in forward order. When dest starts inside the source range, chars
   * already copied are read again and the pattern repeats.
   */
  public void copyBytes(TextCursor dest, TextCursor source, int len)
  {
    int source_position = source.getPosition();
    int dest_position = dest.getPosition();
    
    for(int i = 0; i < len; i++)
    {
      memory[dest_position + i - BASE_ADDRESS] = memory[source_position + i - BASE_ADDRESS];
    }
  }
}
