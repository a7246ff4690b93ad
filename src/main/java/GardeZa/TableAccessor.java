package GardeZa;

/**
 * Record-level access to tables: reading and writing fields on the current record, insert, update,
 * delete and select, executing and querying expressions, and preparing procedures.
 */
public interface TableAccessor {
   ConnectionSettings4 getCurrentRecord();

   ConnectionSettings4 getNextRecord();

   ConnectionSettings4 getLastRecord();

   /**
    * Looks up a field by name, and can throw ApiException2.
    */
   int getFieldIndex(String name) throws ApiException2;

   String getFieldValue(String name) throws ApiException2;

   String getFieldValueAt(String name, int index) throws ApiException2;

   void setField(String name, String value) throws ApiException2;

   void setFieldAt(String name, String value, int index) throws ApiException2;

   void removeField(String name) throws ApiException2;

   ConnectionSettings4 createRecord();

   void commit() throws ApiException2;

   void setParameter(String name, String value) throws ApiException2;

   String getParameter(String name) throws ApiException2;

   void openTable(String table) throws ApiException2;

   void insertRecord(String table, ConnectionSettings4 record) throws ApiException2;

   /**
    * The overloads that take a RowConsumer and output records receive results, apparently row by
    * row, as well as output and extra values.
    */
   void insertRecord(String table, ConnectionSettings4 record, RowConsumer consumer) throws ApiException2;

   void insertRecord(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output) throws ApiException2;

   void insertRecord(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output, ConnectionSettings4 extra) throws ApiException2;

   void deleteRecord(String table) throws ApiException2;

   void updateRecord(String table, ConnectionSettings4 record) throws ApiException2;

   void updateRecord(String table, ConnectionSettings4 record, RowConsumer consumer) throws ApiException2;

   void updateRecord(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output) throws ApiException2;

   void updateRecord(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output, ConnectionSettings4 extra) throws ApiException2;

   ConnectionSettings4[] selectRecords(String table, ConnectionSettings4 record) throws ApiException2;

   ConnectionSettings4[] selectRecords(String table, ConnectionSettings4 record, ConnectionSettings4 output) throws ApiException2;

   Object getObject(String name);

   void execute(ExpressionSource expression) throws ApiException2;

   void execute(ExpressionSource expression, ConnectionSettings4 record) throws ApiException2;

   void execute(ExpressionSource expression, ConnectionSettings4 record, RowConsumer consumer) throws ApiException2;

   void execute(ExpressionSource expression, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output) throws ApiException2;

   ConnectionSettings4[] query(ExpressionSource expression, ConnectionSettings4 record) throws ApiException2;

   ConnectionSettings4[] query(ExpressionSource expression, ConnectionSettings4 record, ConnectionSettings4 output) throws ApiException2;

   Object getValueObject(String name) throws ApiException2;

   void setObject(String name, Object value) throws ApiException2;

   /**
    * Prepares a procedure from either an expression or a name, and returns a RowCursor over its
    * results.
    */
   RowCursor prepareProcedure(ExpressionSource expression, ConnectionSettings4 record) throws ApiException2;

   RowCursor prepareProcedure(String name, ConnectionSettings4 record) throws ApiException2;
}
