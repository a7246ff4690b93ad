/*
 * Receives schema callbacks through six methods, for tables, columns, indexes, keys, messages and
 * entries, each taking its values as plain strings, ints and booleans. The interface fixes no call
 * order and keeps no state; each implementation decides what to do with every call it gets.
 */
package LanneTro;

public  interface RecordListener2 {
	void onTable(String rs, 
                 String schmemaName,
                 String tableName, 
                 boolean isview, 
                 String isAsSel,
                 int value);
	void onColumns(String name, 
                   String vector, 
                   String[] values);
	void onIndex(String rs,
                 String dbName, 
                 String tableName,
                 String keyName, 
                 String columnName,
                 String type, 
                 int dy, 
                 int isPk);
    void onMessage(String message);
    void onKey(String run, 
             String tableName,
             String keyName, 
             int nmap, 
             int isPk,
             String idxName, 
             String refTable, 
             String key,
             boolean canDeferred);
    void onEntry(int code, 
                 String fname);
}
