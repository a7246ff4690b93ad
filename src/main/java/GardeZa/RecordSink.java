/*
 * Receiver for named records with key bytes and attributes, and for typed entries.
 */
package GardeZa;

public interface RecordSink
	{
	public void addRecord(String name, byte[] key, String font,
			String format, String file, boolean[] pos);
	public void addEntry(String name, String type);
	}
