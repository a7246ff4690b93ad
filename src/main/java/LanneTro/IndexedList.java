/*
 * Gives bounds-checked read access to an array of handlers that it keeps by reference.
 */
package LanneTro;

class IndexedList {

	private ChannelHandler[] items;

	public IndexedList(final ChannelHandler[] items) {
		this.items = items;
	}

	public int size() {
		return items.length;
	}

	public ChannelHandler get(int index) throws CodedException {
		// Negative indexes and indexes at or past the length, e.g. 3 in a 3-item list, raise
		// CodedException code 3.
		if (index > -1 && index < size())
			return items[index];
		throw new CodedException(
				3,
				Messages.format("The index '{0}' is out of range.",
						index));
	}
}
