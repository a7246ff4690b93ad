/*
 * Callback interface with eight methods that receive entries, counts, column names, data types,
 * blobs, text, indexes and numeric values.
 */
package GardeZa;

public interface ResultHandler3 {
	void onEntry(String name,int col1,String value);
	
	void onCount(int i);
	
	void onColumnName(int index,String label);
	
	void onDataType(int index,String Object);

	void onBlob(byte[] blob,String type,String sub,String cs,boolean[] objects);
	
	void onText(String text);
	
	void onIndex(int value);
	
	void onNumeric(int scale,long value,int all);
}
