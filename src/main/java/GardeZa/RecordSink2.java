/*
 * Event listener with callbacks for records of several shapes: keyed, coded, short, long with five
 * extra strings, flagged with boolean arrays, complex, blob, and toggles. It also has reset, count
 * and finish signals. The interface declares no order of calls.
 */
package GardeZa;

/**
*	Receives typed record callbacks.
*	
*/

public interface RecordSink2 extends java.util.EventListener
{

	void onKeyed(String name, int listOrder, String recordType);

	void onCode(int recordCode, String recordData);

	void onState(int position, String recordData);

	void onReset();

	void onNote(int noteType, String tablename);

	void onAlert(int alertPosition, String alertMessage);

	void onLongRecord(String name, String listOrder,
			String recordType, String detail, int scope, String extra1,
			String extra2, String extra3, String extra4, String extra5);

	void onShortRecord(String name, String recordType, String recordData,
			int typeLength, String detail);

	void onFlagged(String varValue, String tableName, boolean[] bitmapFlags);

	void onFlaggedWide(String recordType, String variableName,
			String varType1, String variableType, boolean[] tags);

	void onFinish();

	void onCount(int recordCount);

	void onComplexRecord(int code, String name, String type, String detail,
			String tableName, String[] availableLocales, String recordData,
			long recordLength, boolean[] flags);

	void onBlob(int startScope, String name, String location,
			long blobLength, int blobPosition, byte[] blobData,
			boolean[] varFlags);

	void onToggle(int position, String left, String right,
			boolean defaultToRight);

}
