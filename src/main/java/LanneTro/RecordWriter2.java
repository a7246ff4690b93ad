package LanneTro;

/**
 * Listener contract with eleven write methods for leveled log entries and related data, such as
 * attributes, connection headers, codes and line-numbered messages.
 */
public interface RecordWriter2 extends ListenerBase
{
	void writeEntry(int level, String message);
	void writeAttribute(String name, int index, String value);
	void writeNamedEntry(int level, String name);
	void writeText(String message, String detail);
	void writeBits(String category, boolean[] bits);
	void writeHeader(String protocol, String direction, String host, String port, String detail, boolean connected);
	void writeCode(int entryCode);
	void writeLong(int level, long value, int priority);
	void writeFlag(int value);
	void writeMessage(int lineNumber, String text);
	void writeFormatted(int lineNumber, String entry, String text);
}
