/*
 * Holds a mutable position into a MemoryBlock and reads or writes single characters there. It also
 * converts itself into other pointer types built from the same block and position.
 */
package GardeZa;

class Cursor2
{
	public MemoryBlock chars;
	public int position;
	
	public Cursor2(MemoryBlock chars, int position)
	{
		this.chars = chars;
		this.position = position;
	}
	
	public int getPosition()
	{
		return position;
	}
	
	public void setPosition(int position)
	{
		this.position = position;
	}
	
	public void advance(int offset)
	{
		position += offset;
	}
	
	public char current()
	{
		return chars.charAt(position);
	}
	
	public void write(char value)
	{
		chars.setChar(position, value);
	}
	
	/**
	 * The copy shares the same MemoryBlock, so writes through either cursor are seen by both; only
	 * the position is independent.
	 */
	public Cursor2 copy()
	{
		return new Cursor2(chars, position);
	}
	
	public static TableNode2 toTextPointer(Cursor2 cursor)
	{
		return new TableNode2(cursor.chars, cursor.position);
	}
	
	public static RecordCursor toRecordCursor(Cursor2 cursor)
	{
		return new RecordCursor(cursor.chars, cursor.position);
	}
	
	public static RecordCursor2 toRecordCursor2(Cursor2 cursor)
	{
		// Unlike the other converters, this one accepts null and returns null.
		if (cursor == null)
			return null;
		
		return new RecordCursor2(cursor.chars, cursor.position);
	}
	
	public static StoredPointer toStoredPointer(Cursor2 cursor)
	{
		return new StoredPointer(cursor.chars, cursor.position);
	}
}
