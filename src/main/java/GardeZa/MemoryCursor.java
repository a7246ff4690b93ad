package GardeZa;

/**
 * Views a record in MemoryBlock at a fixed address: a short at +0 and +1, and a pointer stored as
 * a long at +2.
 */
class MemoryCursor
{
    private MemoryBlock memory;
    int address;

    /**
     * Constructs a MemoryCursor with the given memory object and offset.
     */
    public MemoryCursor(MemoryBlock memory, int addr)
    {
        this.memory = memory;
        address = addr;
    }

    /**
     * Returns a copy of this cursor.
     */
    public MemoryCursor copy()
    {
        return new MemoryCursor(memory, address);
    }

    // Shorts

    /**
     * Reads a short from the memory object using the cursor's offset.
     */
    public short readShort()
    {
        return (short)memory.getChar(address);
    }

    /**
     * Writes a short to the memory object using the cursor's offset.
     */
    public void writeShort(short value)
    {
        memory.setChar(address, (char)value);
    }

    /**
     * Reads a short from the memory object at the next offset (+1).
     */
    public short readNextShort()
    {
        return (short)memory.getChar(address + 1);
    }

    /**
     * Writes a short to the memory object at the next offset (+1).
     */
    public void writeNextShort(short value)
    {
        memory.setChar(address + 1, (char)value);
    }

    /**
     * Adds a value to an existing short value from the memory object at the next
     * offset (+1).
     */
    public void addToNextShort(short value)
    {
        // The sum wraps around on short overflow, e.g. 32767 + 1 gives -32768.
        writeNextShort((short)(readNextShort() + value));
    }

    // Pointers

    /**
     * Reads a pointer from the memory object at offset +2; null if it is zero.
     */
    public Cursor2 readPointer()
    {
        // The long is truncated to int; address 0 stands for null.
        int addr = (int)memory.getLong(address + 2);
        if (addr == 0)
            return null;
        return new Cursor2(memory, addr);
    }

    /**
     * Writes a pointer to the memory object at offset +2; null is stored as zero.
     */
    public void writePointer(Cursor2 pointer)
    {
        memory.setLong(address + 2, (pointer == null ? 0L : pointer.getPosition()));
    }

    // Views

    /**
     * Returns a record view of the memory at the current offset.
     */
    public RecordCursor2 toLongView()
    {
        return new RecordCursor2(memory, address);
    }
}
