/*
 * Growable stack of ints backed by an array that starts at 16 slots.
 */
package LanneTro;

class IntStack {

	private int[] items = new int[16];
	private int capacity = 16;
	private int count = 0;

	public void clear() {
		count = 0;
	}

	public void push(int n) {
		items[count++] = n;
		// Doubling as soon as the array fills keeps room for the next push: the sixteenth push
		// grows 16 to 32.
		if (count == capacity) {
			capacity = capacity * 2;
			int[] ne = new int[capacity];
			System.arraycopy(items, 0, ne, 0, count);
			items = ne;
		}
	}

	public int pop() {
		return items[--count];
	}

	public int peek() {
		return items[count - 1];
	}

	public int size() {
		return count;
	}

}
