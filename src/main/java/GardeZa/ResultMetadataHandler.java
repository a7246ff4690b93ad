/*
 * Callback interface for metadata results: a status with a message, column details, the column
 * names of an index, foreign keys with their delete and update rules, a database name, and
 * procedure column details.
 */
package GardeZa;

/**
 * Receives metadata details.
 */
public interface ResultMetadataHandler {

  public void onStatus(int status, String message);
  public void onColumn(String columnName, String columnTypeName, String ignoreTypeName, boolean isNullable, String primaryKey, int precisionDigits);
  public void onIndex(String tableName, String indexName, String[] columnNames);
  public void onForeignKey(String columnNamesWithSchema, String foreignColumnNamesWithSchema, String originalTableName, String fkName, String refName, String tableNameWithSchema, int deleteRule, int updateRule);
  public void onName(String dbName);
  public void onProcedureColumn(String procedureTableName, String remarks, String procedureName, int columnDirection, int dataType, String name, String type, String ignores2, boolean isNullable);
}
