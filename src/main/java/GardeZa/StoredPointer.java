/*
 * Linked-list node whose value and next link live either in local fields, when storage is null, or
 * in a MemoryBlock at address, with the value at offset 0 and the next address at offset 4. A
 * stored next address of 0 means the list ends there. The node serves as a counted list head: push
 * inserts a node after it and adds one to its value, and pop unlinks the first node and subtracts
 * one.
 */
package GardeZa;

class StoredPointer {
	MemoryBlock storage;
	int address;

	public StoredPointer() {
		storage = null;
	}

	public StoredPointer(MemoryBlock storage, int address) {
		this.storage = storage;
		this.address = address;
	}

	private long localValue;

	public long getValue() {
		if (storage == null) {
			return localValue;
		}
		return storage.readLong(address + 0);
	}

	public void setValue(long value) {
		if (storage == null) {
			localValue = value;
		} else {
			storage.writeLong(address + 0, value);
		}
	}

	private StoredPointer localNext;

	public StoredPointer getNext() {
		if (storage == null) {
			return localNext;
		}
		// The next pointer is stored at offset 4 of the block.
		int result = (int) (storage.readLong(address + 4));
		// Address 0 is read as no successor.
		if (result == 0) {
			return null;
		}
		return new StoredPointer(storage, result);
	}

	public void setNext(StoredPointer next) {
		if (next != null && next.address == 20952968) {
		}
		if (storage == null) {
			localNext = next;

		} else {
			storage.writeLong(address + 4, (next == null) ? 0 : next.address);
		}
	}

	public boolean hasNext() {
		return getNext() != null;
	}

	public void insertAfter(StoredPointer entry) {
		entry.setNext(getNext());
		setNext(entry);
	}

	/**
	 * Requires at least one following node; with none, next is null and the call throws
	 * NullPointerException.
	 */
	public void unlinkNext() {
		StoredPointer next = getNext();
		StoredPointer n2 = next.getNext();
		setNext(n2);
	}

	public Cursor2 pop() {
		StoredPointer temp = getNext();
		unlinkNext();
		setValue(getValue() - 1);
		Cursor2 data = toPosition(temp);
		return data;
	}

	public static Cursor2 toPosition(StoredPointer temp) {
		return new Cursor2(temp.storage, temp.address);
	}

	public void push(Cursor2 data, int code) {
		RecordCursor link = Cursor2.toRecordCursor(data);
		insertAfter(link);
		// The new node's value is set to 0xFFFFFFFF and its link value to code, and then the
		// head's count grows by one.
		link.setValue(0xFFFFFFFFL);
		link.setLinkValue(code);

		setValue(getValue() + 1);
	}

}
