/*
 * Declares fourteen callbacks receiving named entries, indexed fields, labels and values,
 * key/value pairs, record and column descriptions, raw bytes, text and blocks; the interface
 * itself sets no call order and leaves each call's effect to implementations.
 */
package GardeZa;

public abstract interface RecordSink3 {
	public abstract void addEntry(String name, String type, String value, String prefix,
			String namespace);

	public abstract void setField(int index, String value);

	public abstract void setLabel(int index, String label);

	public abstract void removeAt(int index);

	public abstract void setValue(int index, String value);

	public abstract void putPair(String key, String value);

	/**
	 * Record size is a long, whereas addColumn takes an int size.
	 */
	public abstract void addRecord(String name, String type, long size, String format,
			String label, String description, String source, String target);

	public abstract void addColumn(int index, String name, String type, int size,
			String format, String label, String description);

	public abstract void setPair(String key, String value);

	/**
	 * The flags array travels with the bytes; its meaning belongs to the implementation.
	 */
	public abstract void writeBytes(byte[] data, String name, String type,
			String encoding, boolean[] flags);

	public abstract void appendText(String text);

	public abstract void skipCount(int count);

	public abstract void insertItem(String name, int index, String value);

	public abstract void writeBlock(int id, long offset, int length, byte[] data);
}
