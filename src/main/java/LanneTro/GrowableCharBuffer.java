/*
 * Collects characters one at a time in a char array that doubles when full, and returns the
 * collected text as a string or a clamped substring. clear only resets the length, so the array
 * and its capacity are kept for reuse.
 */
package LanneTro;

class GrowableCharBuffer
{
    private char[] chars = null;
    private int length = 0;
    private int capacity = 0;

    public GrowableCharBuffer()
    {
        this(16);
    }

    public GrowableCharBuffer(int initialSize)
    {
        chars = new char[initialSize];
        capacity = initialSize;
    }

    private void grow()
    {
        // If doubling overflows to a negative int, capacity is pinned at Integer.MAX_VALUE.
        capacity = capacity * 2;
        if (capacity < 0)
            capacity = Integer.MAX_VALUE;
        char[] newChars = new char[capacity];
        System.arraycopy(chars, 0, newChars, 0, length);
        chars = newChars;
    }

    /**
     * Grows right after the write that fills the array, so a free slot exists for the next append;
     * with the default size 16, the sixteenth append raises capacity to 32.
     */
    public void append(char ch)
    {
        chars[length++] = ch;
        if (length == capacity)
            grow();
    }

    public int getLength()
    {
        return length;
    }

    public void clear()
    {
        length = 0;
    }

    @Override
    public String toString()
    {
        return new String(chars, 0, length);
    }

    /**
     * Out-of-range bounds are clamped to 0 and length, and an empty or reversed range returns "":
     * with length 5, substring(-2, 9) returns all five characters.
     */
    public String substring(int startIndex, int endIndex)
    {
        if (startIndex < 0)
            startIndex = 0;
        if (endIndex > length)
            endIndex = length;
        if (endIndex <= startIndex)
            return "";
        return new String(chars, startIndex, endIndex - startIndex);
    }
}
