package GardeZa;

/**
 * This interface provides methods to write RSS into the stream
 */

public interface RssWriter extends java.util.EventListener 
{
	/**
	 * write docType into the RSS document
	 */
	void writeDocType(String docType);
	/**
	 * write the given element name and value into stream.
	 * @param ns  	namespace
	 * @param name	element name
	 * @param value element value
	 */
	void writeElement(String ns, String name, String value, String docType);
	/**
	 * write an attribute namevalue pair into stream.
	 * @param needQuoting =true, if a string needs quoting else =false
	 */
	void writeAttribute( String name, String value, boolean needQuoting);
	/**
	 * write info into stream
	 * @param code info code
	 * @param data info data
	 */
	void writeInfo(int code, String data);
	/**
	 * write warning into stream
	 * @param code info code
	 * @param data info data
	 */
	void writeWarning(int code, String data);
	/**
	 * write status code into stream
	 * @param code info code
	 */
	void writeStatus( int code);
	/**
	 * write error into stream
	 * @param code info code
	 * @param data info data
	 */
	void writeError(int code, String data);
	/**
	 * write a property into stream
	 */
	void writeProperty( String name, String value);
	/**
	 * Write a tag into the resulting XML stream
	 */
	void writeFullElement(String ns, String name, String value, String attr, String extra, boolean close);
	/**
	 * writes data count into RSS
	 * @param dataCount count
	 */
	void writeCount( int dataCount);
	/**
	 * write the startEntry data into stream
	 */
	void writeEntry(String startEntry, int level, String data);
	/**
	 * write data into stream
	 */
	void writeLine(int level, String startEntry, String data);
	/**
	 * record data with specified type into stream
	 * @param type record type
	 * @param length	length of data
	 * @param data	byte data
	 */
	void writeRecord(int type, long $RID, int length, byte data[]);
	/**
	 * a transfer of the given type starts
	 */
	void fireStartTransfer(int type);
	/**
	 * the transfer of the given type has ended
	 */
	void fireEndTransfer(int type);
}
