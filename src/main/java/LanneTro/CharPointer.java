package LanneTro;

/**
 * A block of units in CharMemory: the value (0xffffffff marks a free block) at offset, the next
 * block at offset+4 and the block's size in units of 12 chars at offset+8.
 */
class CharPointer extends NodeRef
{
    CharMemory memory;

    public CharPointer(CharMemory memory, int offset)
    {
        super(memory, offset);
        this.memory = memory;
    }

    public long getUnits()
    {
        return memory.readUnsignedInt(offset+8);
    }

    public void setUnits(long units)
    {
        memory.writeUnsignedInt(offset+8,units);
    }

    public void setDataSize(int units) { setUnits(units); }

    /**
     * Moves this pointer the given number of units on and returns the new offset.
     */
    public int advanceUnits(int units)
    {
        offset += units*12;
        return offset;
    }

    /**
     * Links the given block after this one.
     */
    public void append(CharPointer block)
    {
        setNext(block);
    }

    public static TextCursor toCursor(CharPointer block)
    {
        return new TextCursor(block.memory, block.offset);
    }
}
