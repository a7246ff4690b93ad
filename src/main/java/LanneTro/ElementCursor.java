/*
 * Points at one element of a singly linked list. With a CharMemory, the unsigned int stored at
 * index holds the next element's index and 0 ends the list; without one, the link is kept in the
 * nextCursor field.
 */
package LanneTro;

class ElementCursor {
	private CharMemory memory;
	public int index;
	private ElementCursor nextCursor;

	public ElementCursor(CharMemory memory, int ptr)
	{
		this.memory = memory;
		index = ptr;
	}

	public ElementCursor()
	{
		index = -1;
	}

	public ElementCursor next() {
		if (memory == null)
			return nextCursor;
		long nextIndex = memory.readUnsignedInt(index);
		if (nextIndex == 0) {
			return null;
		} else {
			return new ElementCursor(memory, (int)nextIndex);
		}
	}

	public void setNext(ElementCursor next) {
		if (memory == null) {
			nextCursor = next;
		} else {
			memory.writeUnsignedInt(index, next == null ? 0 : next.index);
		}
	}

	public static TextCursor toHandle(ElementCursor cursor)
	{
		return new TextCursor(cursor.memory, cursor.index);
	}
}
