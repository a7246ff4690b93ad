/*
 * Keeps labels and their int counters in two parallel arrays indexed by size. push starts each
 * counter at 0, the top-value methods act on the last pushed entry, and level is a separate value
 * that the stack never changes itself.
 */
package GardeZa;

// growable stack of labels, each with an int value

class ItemStack
{
    private String[] items = new String[16];
    private int[] values = new int[16];
    private int capacity = 16;
    private int size = 0;
    private int level = 0;

    public void clear()
    {
        // Resets only the count; old labels stay referenced in the array until they are
        // overwritten.
        size = 0;
    }

    public void push(String label)
    {
        // Both arrays double together so their indexes stay paired; the 17th push grows them from
        // 16 to 32 and copies the 16 live entries.
        if ( size == capacity )
        {
            // increase stack size
            capacity *= 2;
            String[] newStack = new String[capacity];
            System.arraycopy(items, 0, newStack, 0, size);
            items = newStack;

            int[] newStack2 = new int[capacity];
            System.arraycopy(values, 0, newStack2, 0, size);
            values = newStack2;
        }

        items[size] = label;
        values[size] = 0;
        size ++;
    }

    public void pop()
    {
        size --;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    /**
     * With size 0 this indexes -1 and throws ArrayIndexOutOfBoundsException; the same holds for
     * the top-value methods.
     */
    public String peek()
    {
        return items[size - 1];
    }

    public String itemAt(int index)
    {
        return items[index];
    }
    
    public void setTopValue(int value)
    {
        values[size - 1] = value;
    }
    
    public int getTopValue()
    {
        return values[size - 1];
    }
    
    public int valueAt(int index)
    {
        return values[index];
    }
    
    public void incrementTopValue()
    {
        values[size - 1] = values[size - 1] + 1;
    }

    public int  getSize()
    {
        return size;
    }
}
