/*
 * A mutable position over a CharMemory. Reads and writes go through the source at the current
 * position. copy and the static converters build new objects that share the same source and
 * position.
 */
package LanneTro;

/**
 * Position inside a CharMemory.
 */
class TextCursor
{
    public CharMemory source;
    public int position;

    public TextCursor(CharMemory source, int position)
    {
        this.source = source;
        this.position = position;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition(int pos)
    {
        position = pos;
    }

    public void advance(int offset)
    {
        // offset may be negative to move back; nothing here checks the result against the source's
        // size.
        position += offset;
    }

    public char getCurrentChar()
    {
        return source.readChar(position);
    }

    public void setCurrentChar(char ch)
    {
        source.writeChar(position, ch);
    }

    public TextCursor copy()
    {
        return new TextCursor(source, position);
    }
        
    public static ElementCursor toElementCursor(TextCursor cursor)
    {
        return new ElementCursor(cursor.source, cursor.position);
    }

    public static CharPointer toCharPointer(TextCursor cursor)
    {
        return new CharPointer(cursor.source, cursor.position);
    }

    public static CellPointer toCellPointer(TextCursor cursor)
    {
        // Only this converter accepts null; the other three dereference cursor and throw
        // NullPointerException for null.
        if (cursor == null)
            return null;
        return new CellPointer(cursor.source, cursor.position);
    }

    public static NodeRef toNodeRef(TextCursor cursor)
    {
        return new NodeRef(cursor.source, cursor.position);
    }
}
