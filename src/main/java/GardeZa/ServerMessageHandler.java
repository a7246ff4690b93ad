/*
 * Declares the callbacks that carry server output. They fall into three groups: messages (events,
 * warnings, errors, status), connection and property details, and per-table data (begin, records,
 * rows, raw blocks, indexes, counts). Only the signatures are fixed here; the order of the calls
 * depends on the code that makes them.
 */
package GardeZa;

public interface ServerMessageHandler
{
   void onEvent(int log, String sr);

   void onWarning(int log, String sr);

   void onStatus(int code);

   void onError(int code, String sr);

   void onProperty(String key, String value);

   void onConnect(int mode, String serverName, long port, String url, boolean success, String message, String code, String name, String charSet, String timeZone, String lcId, int nodeId, String product, String version, long pid);

   void onBegin(String tableName, String schema, String column, String fklist, int columnCount);

   void onRecord(String tableName, String schema, String column, long deleted, long inserted, String pklist, String fklist);

   void onData(byte[] block, String table, String schema, String column, boolean[] bits);

   void onName(String name);

   void onCount(int count);

   void onIndex(String tableName, int columnCount, String column);

   void onBlock(int cmd, long current, int count, byte[] block);

   void onRow(String tablename, String schema, String column, String error, int colors, long rowid);

}
