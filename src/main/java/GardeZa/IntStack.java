/*
 * A growable stack of ints backed by an array that starts with 16 slots and doubles in size when
 * full.
 */
package GardeZa;

class IntStack {
    private int[] items = new int[16];
    private int capacity = 16;
    private int count = 0;

    public void clear() {
        count = 0;
    }

    /**
     * Growth happens right after the push that fills the array, so the next push has a free slot;
     * for example, the 16th push grows the array to 32.
     */
    public void push(int value) {
        items[count++] = value;
        if (count == capacity) {
            capacity *= 2;
            int[] temp = new int[capacity];
            System.arraycopy(items, 0, temp, 0, count);
            items = temp;
        }
    }

    /**
     * Both pop and peek require a non-empty stack; with count 0 the index is -1 and the array
     * access throws.
     */
    public int pop() {
        return items[--count];
    }

    public int peek() {
        return items[count - 1];
    }

    public int getSize() {
        return count;
    }
}
