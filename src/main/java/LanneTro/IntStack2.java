/*
 * Growable int stack backed by an array that doubles when full; callers must check getSize before
 * calling pop or peek.
 */
package LanneTro;

class IntStack2 {

    private int[] items = new int[16];
    private int capacity = 16;
    private int size = 0;

    public IntStack2() {
    }

    public void clear() {
        size = 0;
    }

    public void push(int node) {
        items[size] = node;
        size++;

        // Growth happens right after a push fills the last slot, so the next push always has room;
        // 16 becomes 32.
        if (size == capacity) {
            // Resize, because we've run out of capacity.
            capacity *= 2;
            int[] newItems = new int[capacity];
            System.arraycopy(items, 0, newItems, 0, size);
            items = newItems;
        }
    }

    public int pop() {
        size--;
        return items[size];
    }

    public int peek() {
        return items[size - 1];
    }

    public int getSize() {
        return size;
    }
}
