package GardeZa;

class CharAccumulator
{
    private char[] chars      = null;
    private int    length     = 0;
    private int    capacity   = 0;

    /**
     * Constructs a new, empty accumulator with the default capacity.
     */
    public CharAccumulator()
    {
        this(16);
    }
    /**
     * Constructs a new, empty accumulator with the specified capacity.
     *
     * @param  capacity  The buffer capacity.
     */
    public CharAccumulator(int capacity)
    {
        chars = new char[capacity];
        this.capacity = capacity;
    }

    /** Enlarges the buffer. */
    private void grow()
    {
        // Doubling can overflow to a negative value; Integer.MAX_VALUE is then used instead.
        capacity *= 2;
        if( capacity < 0 )
            capacity = Integer.MAX_VALUE; // on overflow, take largest possible array

        char[] newChars = new char[capacity];
        System.arraycopy(chars, 0, newChars, 0, length);
        chars = newChars;
    }
    /**
     * Appends the specified character to the end of this accumulator.
     *
     * @param  ch  The character to append.
     */
    public void append(char ch)
    {
        // Growth happens right after the array becomes full, so the next append always has room; a
        // capacity of 0 fails on the first append.
        chars[length++] = ch;
        if( length == capacity )
            grow();
    }
    /**
     * Returns the length of the accumulator.
     *
     * @return  The accumulator length.
     */
    public int getLength()
    {
        return length;
    }
    /** Clears the accumulator.*/
    public void clear()
    {
        // Keeps the buffer, so capacity never shrinks.
        length = 0;
    }
    /**
     * Returns a string constructed from the accumulator's contents.
     */
    @Override
    public String toString()
    {
        return new String( chars, 0, length );
    }
    /**
     * Returns a substring constructed from the accumulator's contents.
     *
     * @param  start  The starting position.
     * @param  end    The end position.
     */
    public String substring(int start, int end)
    {
        // Out-of-range bounds are clamped; an empty or inverted range returns "".
        if( start < 0 )
            start = 0;
        if( end > length )
            end = length;
        return (end > start) ? new String(chars, start, end - start) : "";
    }
}
