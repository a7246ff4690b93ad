package LanneTro;

/**
 * A sort key of the row index: the values of a row in key order, ordered by those values and then
 * by row number, and linked to the next key with the same values.
 */
interface Key extends Comparable<Key> {

	void append(Operator value);

	Operator valueAt(int index);

	/**
	 * The row number the key was built with.
	 */
	int getChecksum();

	default int getRowNumber() { return getChecksum(); }

	Key getNext();

	void setNext(Key next);
}
