/*
 * Growable int stack backed by an array that starts with 16 slots and doubles in size.
 */
package LanneTro;

class IntStack4 {
	private int[] values;
	private int capacity;
	private int size;

	public IntStack4() {
		values = new int[16];
		capacity = 16;
		size = 0;		
	}

	public void clear() {
		size = 0;
	}

	public void push(int val) {
		values[size++] = val;

		// Grows as soon as the array is full, so the next push always has a free slot; e.g. the
		// 16th push raises capacity from 16 to 32.
		if (size == capacity) {
			capacity = capacity * 2;
			int[] newValues = new int[capacity];
			System.arraycopy(values, 0, newValues, 0, size);
			values = newValues;
		}
	}

	public int pop() {
		return values[--size];
	}

	public int peek() {
		return values[size-1];
	}

	public int getSize() {
		return size;
	}
}
