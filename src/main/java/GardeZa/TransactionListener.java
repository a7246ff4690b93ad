/*
 * Declares the callbacks that carry transaction output: begin and flag details, per-table records
 * and rows, raw data blocks, commit notices, and status, message, warning, count and property
 * reports. Only the signatures are fixed here, and nothing in this interface sets the order of the
 * calls.
 */
package GardeZa;

public interface TransactionListener
{
   void onProperty(String publicKey, String value);

   void onName(String name);

   void onBegin(String clientType, String clientVersion, String dbName);

   void onFlags(String transactionType, boolean readOnly[]);

   void onEvent(String value, int error, String ev);

   void onRecord(String tableName, String catalog, String schema, String dbName, String pcks, long tranId);

   void onRow(String colName, long slotIndex, String lockType, String rowId, String statementType, String keyName, String subType, String pcks, String fcks);

   void onData(byte[] block, String nullsMap, String logicalBlock, String keyName, boolean[] flags);

   void onStatus(int result);

   void onMessage(int code, String message);

   void onBlock(int option, long offset, int length, String type);

   void onCommit(String value, String tableName, String columnName);

   void onCount(int count);

   void onWarning(int code, String message);

}
