package GardeZa;

/**
 * This class represents a stack of names. The stack has a list of names and a parallel list of item counts, one count
 * per name.
 */
class NameStack {
    // The parallel arrays for the stack names and item counts.
    private String[] names = new String[16];

    private int[] counts = new int[16];

    // The stack size information parameters.
    private int capacity = 16, size = 0;

    // The level in the stack hierarchy.
    private int level = 0;

    /**
     * The push method adds a new value onto the stack.
     * 
     * @param s
     *            The string value to add.
     */
    public void push(String s) {
        // When full, capacity doubles and both arrays are copied, so names and counts always stay
        // the same length.
        if (size == capacity) {
            capacity *= 2;
            String[] sValue = new String[capacity];
            System.arraycopy(names, 0, sValue, 0, size);
            names = sValue;
            int[] cValue = new int[capacity];
            System.arraycopy(counts, 0, cValue, 0, size);
            counts = cValue;
        }

        names[size] = s;
        // Each new entry starts with a count of zero.
        counts[size] = 0;
        size++;
    }

    /**
     * The pop method removes the topmost value from the stack.
     */
    public void pop() {
        // There is no empty check; popping an empty stack makes size negative, and peek then fails
        // on the array index.
        size--;
    }

    /**
     * The setLevel method sets the parsing level.
     * 
     * @param level
     *            The parsing level to set.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The getLevel method returns the current parsing level.
     * 
     * @return The current parsing level.
     */
    public int getLevel() {
        return level;
    }

    /**
     * The peek method returns the topmost name in the stack.
     * 
     * @return The topmost name in the stack.
     */
    public String peek() {
        return (names[size - 1]);
    }

    /**
     * The setTopCount method sets the count value of the topmost entry in the stack.
     * 
     * @param count
     *            The count value to store.
     */
    public void setTopCount(int count) {
        counts[size - 1] = count;
    }

    /**
     * The incrementTopCount method increments the count value of the topmost value in the stack.
     */
    public void incrementTopCount() {
        counts[size - 1]++;
    }

    /**
     * The depth method returns the current size of the stack.
     * 
     * @return The current size of the stack.
     */
    public int depth() {
        return size;
    }
}
