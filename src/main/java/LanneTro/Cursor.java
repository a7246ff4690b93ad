/*
 * Reads and writes one entry of a CharMemory at a fixed offset: 16-bit values in the char slots at
 * offset and offset+1, and at offset+2 an unsigned int that holds a TextCursor position, where 0
 * means no reference.
 */
package LanneTro;

/**
 * Read and write access to the data within a {@code CharMemory} at a given offset.
 * Duplicates share the same underlying {@code CharMemory}.
 */
class Cursor
{
  private CharMemory  buffer;
  int               offset;

  public Cursor( CharMemory buffer, int offset )
  {
    this.buffer = buffer;
    this.offset = offset;
  }

  public Cursor duplicate()
  {
    return new Cursor( buffer, offset );
  }

  public short getFirstShort()
  {
    return (short)buffer.readChar( offset );
  }

  public void setFirstShort( short b )
  {
    buffer.writeChar( offset, (char)b );
  }

  public short getSecondShort()
  {
    return (short)buffer.readChar( offset + 1 );
  }

  public void setSecondShort( short b )
  {
    buffer.writeChar( offset + 1, (char)b );
  }

  public void addToSecondShort( short b )
  {
    // The sum wraps in short range, so 32767 plus 1 is stored as -32768.
    setSecondShort( (short)( getSecondShort() + b ) );
  }

  public TextCursor getRef()
  {
    // A stored 0 reads back as null, which matches setRef writing 0 for a null reference.
    int code = (int)buffer.readUnsignedInt( offset + 2 );
    if( code == 0 )
      return null;
    return new TextCursor( buffer, code );
  }

  public void setRef( TextCursor ref )
  {
    buffer.writeUnsignedInt( offset + 2, ref == null ? 0L : ref.getPosition() );
  }

  public CellPointer wrap()
  {
    return new CellPointer( buffer, offset );
  }
}
