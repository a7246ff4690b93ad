/*
 * Callback interface with ten event methods, each passing the data for one kind of result item,
 * such as a column's text, label, marker or binary value, a record, an index or a count.
 */
package GardeZa;

public interface ResultListener
{
	void onText(int nColumn, String sValue);
	void onLabel(int nColumn, String sName);
	void onRecord(String schemaName, String tableName, String sAlias, String sSchemaName, String msg, String sBasePath, String sNewPath, boolean bDeleteVar);
	void onIndex(int nIndex);
	void onMarker(int nColumn, String sQuoteStr);
	void onBlob(byte[] buf,String sOperator,String sLeft,String sRight,boolean[] rest);
	void onName(String name);
	void onCount(int nCount);
	void onBinary(int nColumn, long nColumnLen, int fixedWidth, byte[] buf);
	void onRowData(String sCategory, String pid, String vid, long nObjectID, String sName, String sCreatedBy);
}
