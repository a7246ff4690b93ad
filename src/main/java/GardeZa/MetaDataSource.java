/*
 * Declares callbacks through which code reports log messages, settings and binary records to an
 * implementer. The interface holds no state and fixes no order of calls.
 */
package GardeZa;

/**
 * Logging callbacks
 */
public interface MetaDataSource
{
	public void logEntry(int code, String value);
	public void logLine(String name, int code, String message);
	public void logWarning(int code, String value);
	public void setLevel(int code);
	public void logDebug(int code, String value);
	public void setProperty(String name, String value);
	public void logPair(int code, String name, String value);
	public void setFlags(String name, boolean value[]);
	public void setOptions(String name, String filter, String text, String format, String separator, boolean indent);
	public void writeBuffer(byte data[], String name, String parent, String text, boolean format[]);

	public void writeHeader(String value);
	public void setMode(int code);
	public void logTriple(String name, int code, String message);

	/**
	 * Passes a typed record as a long and an int alongside its bytes; any link between size and
	 * data.length is left to the implementer.
	 */
	public void writeRecord(int type, long in, int size, byte data[]);
}
