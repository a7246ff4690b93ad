/*
 * Output interface, also an EventListener, with eight write methods for column text, bytes,
 * labels, markers, name-value pairs, flags and records, plus flushSink.
 */
package GardeZa;

public interface ResultSink	extends java.util.EventListener
{
	void writeText(int columnIndex, String sValue);
	void writeNamedInt(String name, int columnIndex, String sValue);
	void writeBytes(int columnIndex, byte[] bytes, boolean append);
	void writeLabel(int columnIndex, String sName);
	void writeMarker(int columnIndex, String markerName);
	void writePair(String name, String sValue);
	void flushSink();
	void writeFlags(String tableName, boolean[] schemaFlags);
	void writeRecord(String schemaName, String tableName, String schemaFileName, String physicalFileName, String sColDefs, boolean bFastWrite );
}
