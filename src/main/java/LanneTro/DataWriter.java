/*
 * Declares the callbacks a writer receives: field definitions and details, item counts, named or
 * indexed groups, binary, text and integer values, and records. Every method returns void.
 */
package LanneTro;

public interface DataWriter
{
	public void writeField(String name, int type, String format);
	public void writeFieldDetails(String name, String experType, boolean isArray, long arrayLen, String textExper);
	public void writeCount(int numItems);
	public void writeNamed(int numItems, String elName);
	public void writeIndexed(int numItems, String elName);
	public void writeBinary(byte[] dataToWrite, String caption, String es, String logicalName, boolean[] nableToCompress);
	public void writeText(String cellValue);
	public void writeInt(int cellInt);
	public void writeRecord(int count, long line, int numMessages, byte[] data);
}
