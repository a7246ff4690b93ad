/*
 * Reads rows forward only: each next() fetches one batch from the command group. It keeps that
 * batch's argument array and a map from source column names to positions in that array. getValue
 * resolves a declared column through its SourceColumnName option to one of those positions, or to
 * the group's value for key columns. It then converts the text by column type. Conversion errors
 * can be reported and turned into null, as suppressCodes allows.
 */
package LanneTro;

import java.util.Hashtable;

class RowReader extends FunctionContext implements QueryResult {
  /**
   * Counts successful next() calls, so it is 1 after the first row.
   */
  int cursor = 0;
  
  private String[] columnNames;
  
  private RedisOps resultSet;
  
  private Hashtable columnIndexMap;
  
  private int[] suppressCodes;
  
  private RedisClient errorHandler;
  
  private ColumnSet2 columnOptions;
  
  private static ValueConverter converter = new ValueConverter();
  
  public RowReader(RedisCommandGroup connection, Resolver resolver, ChunkedReceiver rangeReceiver, RedisClient errorHandler, ColumnSet2 options) {
    super(connection, resolver, rangeReceiver);
    this.columnOptions = options;
    this.errorHandler = errorHandler;
  }
  
  public void setSuppressCodes(int[] codes) { this.suppressCodes = codes; }
  
  @Override
  public boolean previous() throws Exception { return false; }
  
  @Override
  public boolean next() throws Exception {
    if (this.commandGroup.processBatch(this.receiver)) {
      this.columnNames = this.commandGroup.getArgs(this.receiver);
      this.resultSet = this.commandGroup.current();
      // The column map is rebuilt for each batch, so getValue reads only the current row.
      this.columnIndexMap = this.resultSet.parseResult(this.columnNames);
      this.cursor++;
      return true;
    } 
    return false;
  }
  
  @Override
  public boolean absolute(int cursor) throws Exception { return false; }
  
  @Override
  public void close() throws Exception { this.receiver.close(); }
  
  @Override
  public ColumnInfo2[] getColumns() throws Exception { return this.columns; }
  
  @Override
  public Object getValue(int columnIndex) throws Exception { return getValue(columnIndex, this.columns[columnIndex].getType()); }
  
  @Override
  public Object getValue(int columnIndex, int columnType) throws Exception {
    if (this.columns[columnIndex].isKey())
      return this.commandGroup.getValue(); 
    String columnName = this.columns[columnIndex].getName();
    String sourceName = this.columnOptions.getProperty(columnName, "SourceColumnName");
    if (this.columnIndexMap.containsKey(sourceName)) {
      int i = ((Integer)this.columnIndexMap.get(sourceName)).intValue();
      boolean isScore = StringUtil.toBoolean(this.columnOptions.getProperty(columnName, "IsScore"), false);
      // A score is read from the entry right after the member's position, and only when the
      // group's code is 5; otherwise the value is null.
      if (isScore) {
        // the score follows the member value in the row
        if (5 != this.commandGroup.getCode())
          return null; 
        i++;
      } 
      String value = this.columnNames[i];
      return convertValue(this.columns[columnIndex].getType(), value);
    } 
    return null;
  }
  
  /**
   * Codes 4, 8, 16 and 91 become int, double, boolean and date-time values; any other code returns
   * the text unchanged.
   */
  private Object convertValue(int i, String value) throws Exception {
    try {
      switch (i) {
        case 4:
          return converter.toInt(value, 0);
        case 8:
          return converter.toDouble(value, 0.0D);
        case 16:
          return converter.toBoolean(value, false);
        case 91:
          return this.converter.toDateTime(value, null);
      } 
      return value;
    } catch (Exception e) {
      // The column type itself is the code checked against suppressCodes. A suppressed failure is
      // reported, if a handler is set, and becomes null; any other failure is rethrown.
      if (isSuppressed(i)) {
        if (this.errorHandler != null)
          this.errorHandler.reportError(ServiceException.messageOf(e), "CoreException", 0); 
        return null;
      } 
      throw e;
    } 
  }
  
  @Override
  public int getColumnCount() { return this.columns.length; }
  
  @Override
  public int getRowCount() {
    try {
      // Any error while counting is reported as zero rows, which also makes hasRows false.
      return this.commandGroup.countItems(this.receiver);
    } catch (Exception e) {
      return 0;
    } 
  }
  
  @Override
  public void accept(Visitor step) {}

  @Override
  public void setListener(Listener listener) {}

  @Override
  public int getRowIndex() { return this.cursor; }

  @Override
  public boolean hasRows() throws Exception { return getRowCount() > 0; }
  
  /**
   * A null list suppresses nothing, an empty list suppresses every code, and otherwise only listed
   * codes are suppressed.
   */
  private boolean isSuppressed(int i) {
    if (this.suppressCodes == null)
      return false; 
    if (this.suppressCodes.length == 0)
      return true; 
    for (int x : this.suppressCodes) {
      if (x == i)
        return true; 
    } 
    return false;
  }
}
