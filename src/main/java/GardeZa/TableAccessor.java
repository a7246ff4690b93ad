/*
 * Declares the session an operation works through. A small core does the work: getResultItem and
 * getInputItem, getResultValue and countResultValues, putValue and setValueAt, push, createItem,
 * getObject, query, invoke and openCursor. Nearly every default method is an alias that forwards
 * to one core member. The defaults that cast, in getConnectionString, setPrefix and newItem, need
 * the implementation to supply an AbstractCsvConnection under "connection" and a BusItemAdapter as
 * the input item; otherwise they throw ClassCastException.
 */
package GardeZa;

/**
 * The session an operation runs in: the values of its result item, the input item it fills and
 * pushes as rows, invoking and querying other operations, cursors over them, and the objects of the
 * session.
 */
public interface TableAccessor {
   /**
    * Every read alias below forwards here, including getInput, getInputs and getParameters, which
    * read results and not the input item.
    */
   ConnectionSettings4 getResultItem();

   ConnectionSettings4 getOutputItem();

   /**
    * Returned by getRecord through getRowSettings and by createRow. newItem and setPrefix cast it
    * to BusItemAdapter.
    */
   ConnectionSettings4 getInputItem();

   /**
    * Counts the values of a key in the result item, and can throw ApiException2.
    */
   int countResultValues(String name) throws ApiException2;

   String getResultValue(String name) throws ApiException2;

   /**
    * Reads one of several values stored under a name; countResultValues tells how many there are.
    */
   String getResultValue(String name, int index) throws ApiException2;

   void putValue(String name, String value) throws ApiException2;

   void setValueAt(String name, String value, int index) throws ApiException2;

   void removeValue(String name) throws ApiException2;

   /**
    * Makes a new item. newRecord, newStatement, createRecord and newRequest forward here, but
    * createRow does not.
    */
   ConnectionSettings4 createItem();

   /**
    * The no-argument aliases from flushRecord to finish all forward here, so each of them pushes a
    * row.
    */
   void push() throws ApiException2;

   /**
    * writeText and the two-argument pushItem forward here.
    */
   void push(String name, String value) throws ApiException2;

   String resolve(String name) throws ApiException2;

   /**
    * Each overload adds one argument to the one before. The invokeAsync overloads mirror them
    * argument for argument.
    */
   void invoke(String table) throws ApiException2;

   void invoke(String table, ConnectionSettings4 record) throws ApiException2;

   void invoke(String table, ConnectionSettings4 record, RowConsumer consumer) throws ApiException2;

   void invoke(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output) throws ApiException2;

   void invoke(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output, ConnectionSettings4 extra) throws ApiException2;

   void invokeAsync(String table) throws ApiException2;

   void invokeAsync(String table, ConnectionSettings4 record) throws ApiException2;

   void invokeAsync(String table, ConnectionSettings4 record, RowConsumer consumer) throws ApiException2;

   void invokeAsync(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output) throws ApiException2;

   void invokeAsync(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output, ConnectionSettings4 extra) throws ApiException2;

   /**
    * callFunction, the three-argument execute and the record form of putField all run through the
    * query overloads.
    */
   ConnectionSettings4[] query(String table, ConnectionSettings4 record) throws ApiException2;

   ConnectionSettings4[] query(String table, ConnectionSettings4 record, ConnectionSettings4 output) throws ApiException2;

   /**
    * Declares no checked exception, unlike findObject. getService, getCachedValue and
    * getConnectionString look objects up here.
    */
   Object getObject(String name);

   void invoke(ExpressionSource expression) throws ApiException2;

   void invoke(ExpressionSource expression, ConnectionSettings4 record) throws ApiException2;

   void invoke(ExpressionSource expression, ConnectionSettings4 record, RowConsumer consumer) throws ApiException2;

   void invoke(ExpressionSource expression, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output) throws ApiException2;

   ConnectionSettings4[] query(ExpressionSource expression, ConnectionSettings4 record) throws ApiException2;

   ConnectionSettings4[] query(ExpressionSource expression, ConnectionSettings4 record, ConnectionSettings4 output) throws ApiException2;

   Object findObject(String name) throws ApiException2;

   void setObject(String name, Object value) throws ApiException2;

   /**
    * Opens a RowCursor over the results of an operation given either as an expression or by name.
    */
   RowCursor openCursor(ExpressionSource expression, ConnectionSettings4 record) throws ApiException2;

   RowCursor openCursor(String name, ConnectionSettings4 record) throws ApiException2;

   // The names callers use for the members above.

   default ConnectionSettings4 getRecord() { return getInputItem(); }

   /**
    * From getRecord through getRowSettings, each name returns the input item itself.
    */
   default ConnectionSettings4 getSettings() { return getInputItem(); }

   default ConnectionSettings4 getBundle() { return getInputItem(); }

   default ConnectionSettings4 getConnection() { return getInputItem(); }

   default ConnectionSettings4 getConnectionSettings() { return getInputItem(); }

   default ConnectionSettings4 getCurrentItem() { return getInputItem(); }

   default ConnectionSettings4 getItem() { return getInputItem(); }

   default ConnectionSettings4 getRowSettings() { return getInputItem(); }

   /**
    * Returns the existing input item instead of creating one, unlike createItem.
    */
   default ConnectionSettings4 createRow() { return getInputItem(); }

   /**
    * From getOptions through getAttributes, each name returns the result item.
    */
   default ConnectionSettings4 getOptions() { return getResultItem(); }

   default ConnectionSettings4 getConfiguration() { return getResultItem(); }

   default ConnectionSettings4 getSettingsSource() { return getResultItem(); }

   default ConnectionSettings4 getAccessor() { return getResultItem(); }

   default ConnectionSettings4 getContext() { return getResultItem(); }

   default ConnectionSettings4 getInputs() { return getResultItem(); }

   default ConnectionSettings4 getInput() { return getResultItem(); }

   default ConnectionSettings4 getParameters() { return getResultItem(); }

   default ConnectionSettings4 getAttributes() { return getResultItem(); }

   /**
    * These single-name reads all forward to getResultValue, so getInput and getInputValue read the
    * result item too.
    */
   default String getProperty(String name) throws ApiException2 { return getResultValue(name); }

   default String getAttribute(String name) throws ApiException2 { return getResultValue(name); }

   default String getValue(String name) throws ApiException2 { return getResultValue(name); }

   default String getString(String name) throws ApiException2 { return getResultValue(name); }

   default String getSetting(String name) throws ApiException2 { return getResultValue(name); }

   default String getInput(String name) throws ApiException2 { return getResultValue(name); }

   default String getInputValue(String name) throws ApiException2 { return getResultValue(name); }

   default String getParam(String name) throws ApiException2 { return getResultValue(name); }

   default String getParameter(String name) throws ApiException2 { return getResultValue(name); }

   default String get(String name) throws ApiException2 { return getResultValue(name); }

   /**
    * Indexed reads forward to the two-argument getResultValue.
    */
   default String getAttributeAt(String name, int index) throws ApiException2 { return getResultValue(name, index); }

   default String getInputAt(String name, int index) throws ApiException2 { return getResultValue(name, index); }

   default String getSettingAt(String name, int index) throws ApiException2 { return getResultValue(name, index); }

   /**
    * Each count alias forwards to countResultValues.
    */
   default int getAttributeCount(String name) throws ApiException2 { return countResultValues(name); }

   default int getInputCount(String name) throws ApiException2 { return countResultValues(name); }

   default int countSettings(String name) throws ApiException2 { return countResultValues(name); }

   default int getValueCount(String name) throws ApiException2 { return countResultValues(name); }

   /**
    * Every write alias through writeColumn forwards to putValue, except the putField overload
    * taking a record, which runs a query. Because of that overload, a literal null second argument
    * to putField does not compile.
    */
   default void setOutput(String name, String value) throws ApiException2 { putValue(name, value); }

   default void setOutputValue(String name, String value) throws ApiException2 { putValue(name, value); }

   default void setValue(String name, String value) throws ApiException2 { putValue(name, value); }

   default void setAttribute(String name, String value) throws ApiException2 { putValue(name, value); }

   default void putField(String name, String value) throws ApiException2 { putValue(name, value); }

   /** Calls the named operation with the record as its input, as query does; the results are not used. */
   default void putField(String name, ConnectionSettings4 record) throws ApiException2 { query(name, record); }

   default void put(String name, String value) throws ApiException2 { putValue(name, value); }

   default void set(String name, String value) throws ApiException2 { putValue(name, value); }

   /**
    * addValue and addEntry also forward to putValue, so they behave exactly like set.
    */
   default void addValue(String name, String value) throws ApiException2 { putValue(name, value); }

   default void addEntry(String name, String value) throws ApiException2 { putValue(name, value); }

   default void writeColumn(String name, String value) throws ApiException2 { putValue(name, value); }

   /**
    * The only alias for setValueAt.
    */
   default void writeIndexed(String name, String value, int index) throws ApiException2 { setValueAt(name, value, index); }

   default void flushRecord() throws ApiException2 { push(); }

   default void commitRow() throws ApiException2 { push(); }

   default void pushRow() throws ApiException2 { push(); }

   default void pushRecord() throws ApiException2 { push(); }

   default void pushOutput() throws ApiException2 { push(); }

   default void pushOutputItem() throws ApiException2 { push(); }

   default void pushItem() throws ApiException2 { push(); }

   default void addRecord() throws ApiException2 { push(); }

   default void saveRow() throws ApiException2 { push(); }

   default void nextRow() throws ApiException2 { push(); }

   default void commitItem() throws ApiException2 { push(); }

   default void complete() throws ApiException2 { push(); }

   default void finish() throws ApiException2 { push(); }

   default void writeText(String name, String value) throws ApiException2 { push(name, value); }

   default void pushItem(String name, String value) throws ApiException2 { push(name, value); }

   default ConnectionSettings4 newRecord() { return createItem(); }

   default ConnectionSettings4 newStatement() { return createItem(); }

   default ConnectionSettings4 createRecord() { return createItem(); }

   default ConnectionSettings4 newRequest() { return createItem(); }

   default Object getService(String name) { return getObject(name); }

   default Object getCachedValue(String name) { return getObject(name); }

   default ConnectionSettings4[] callFunction(String name, ConnectionSettings4 record) throws ApiException2 { return query(name, record); }

   default void streamRows(ExpressionSource expression, ConnectionSettings4 record, RowConsumer consumer) throws ApiException2 { invoke(expression, record, consumer); }

   /**
    * The two execute overloads differ: this one returns query results, while the four-argument one
    * invokes with a consumer and returns nothing.
    */
   default ConnectionSettings4[] execute(String table, ConnectionSettings4 record, ConnectionSettings4 output) throws ApiException2 { return query(table, record, output); }

   default void execute(String table, ConnectionSettings4 record, RowConsumer consumer, ConnectionSettings4 output) throws ApiException2 { invoke(table, record, consumer, output); }

   /** The request the session runs in. */
   RequestContext getSession();

   /** The path taken relative to the folder of the script the session runs now. */
   default String resolvePath(String path) { return StringUtil3.resolvePath(getSession(), path); }

   /**
    * Another name for resolvePath.
    */
   default String resolveFile(String path) { return resolvePath(path); }

   /** The connection string of the connection the operation runs on, its secrets not hidden. */
   default String getConnectionString() { return ((AbstractCsvConnection) getObject("connection")).getConnectionString(false); }

   /** The prefix given to the names without one that are written to the input item. */
   default void setPrefix(String prefix) { ((BusItemAdapter) getInputItem()).setPrefix(prefix); }

   /** A new item that becomes the input item, so the next push sends it. */
   default DataItem newItem() {
      // getInputItem keeps returning the same adapter; only the DataItem set on it through setBus
      // changes, so references held to the adapter keep pointing at it.
      DataItem item = new DataItem();
      ((BusItemAdapter) getInputItem()).setBus(item);
      return item;
   }

   /**
    * The live list of names selected from the input item (its value list); "*" selects every name.
    */
   java.util.Vector getSelection();
}
