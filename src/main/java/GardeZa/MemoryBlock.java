package GardeZa;

/**
 * Char array addressed by absolute positions offset by BASE_ADDRESS, so that no valid position is
 * 0 (the cursors store 0 for a null link); each char holds a single byte value.
 */
class MemoryBlock
{
  private char[] memory;

  static final int BASE_ADDRESS = 0x530040;

  /**
   * Room for size chars plus 24 extra slots, as the allocator's head and first cursor sit past the
   * end of the data area.
   */
  public MemoryBlock(int size)
  {
    memory = new char[size + 12 + 12];
  }

  public char getChar(int position)
  {
    return memory[position - BASE_ADDRESS];
  }

  public char charAt(int position) { return getChar(position); }

  public void setChar(int position, char value)
  {
    memory[position - BASE_ADDRESS] = value;
  }

  /**
   * Four chars as an unsigned 32-bit number, little-endian: the char at position is the least
   * significant byte.
   */
  public long readLong(int position)
  {
    long b1 = getChar(position) & 0xff;
    long b2 = getChar(position + 1) & 0xff;
    long b3 = getChar(position + 2) & 0xff;
    long b4 = getChar(position + 3) & 0xff;

    return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
  }

  public long getLong(int position) { return readLong(position); }

  /** Writes the low 32 bits of value as four chars, least significant first. */
  public void writeLong(int position, long value)
  {
    setChar(position, (char) ((value >>> 0) & 0xff));
    setChar(position + 1, (char) ((value >>> 8) & 0xff));
    setChar(position + 2, (char) ((value >>> 16) & 0xff));
    setChar(position + 3, (char) ((value >>> 24) & 0xff));
  }

  public void setLong(int position, long value) { writeLong(position, value); }
}
