/*
 * Growable stack of strings with an int mark per entry, kept in parallel arrays, plus one tag
 * value not tied to any entry. Pushing resets the new entry's mark to 0, and the mark setters act
 * on the top entry.
 */
package GardeZa;

/**
 * Dynamic stack for strings that keeps a mark counter for each entry.
 */
class StringStack {

    private String[] values = new String[16];
    private int[] marks = new int[16];
    private int capacity = 16;
    private int size = 0;
    private int tag = 0;

    public void push(String value) {
        // Doubles both arrays together when full, for example from 16 to 32, so values and marks
        // stay index-aligned.
        if (size == capacity) {
            capacity *= 2;

            // Expand capacity.
            String[] tempValues = new String[capacity];
            System.arraycopy(values, 0, tempValues, 0, size);
            values = tempValues;
            int[] tempMarks = new int[capacity];
            System.arraycopy(marks, 0, tempMarks, 0, size);
            marks = tempMarks;
        }
        values[size] = value;
        marks[size] = 0;
        size++;
    }

    /**
     * Only lowers size. The caller must not pop, peek or change the top mark on an empty stack.
     */
    public void pop() {
        size--;
    }

    public void setTag(int value) {
        tag = value;
    }

    public int getTag() {
        return tag;
    }

    public String peek() {
        return values[size - 1];
    }

    /**
     * Index 0 is the bottom entry, the first one pushed.
     */
    public String getAt(int index) {
        return values[index];
    }

    public void setTopMark(int value) {
        marks[size - 1] = value;
    }

    public int getMark(int index) {
        return marks[index];
    }

    public void incrementTopMark() {
        marks[size - 1]++;
    }

    public int depth() {
        return size;
    }
}
