/*
 * Forward-only cursor over Redis results. next asks the inherited process step for another row,
 * stores the values from fetchKeys and counts the row. Column reads are answered by column name
 * through the command group rather than by position. previous and seekRow always return false.
 * getRowCount asks the command group to count the receiver's items.
 */
package LanneTro;

/**
 * Forward-only reader over Redis values.
 */
class RedisRowSet extends FunctionContext implements QueryResult {
  /**
   * 0 before the first successful next, then the 1-based number of the current row.
   */
  int rowIndex = 0;
  private String[] currentValues;

  public RedisRowSet(RedisCommandGroup group, Resolver columns, ChunkedReceiver rows) {
    super(group, columns, rows);
  }

  @Override
  public boolean previous() throws Exception {
    // This cursor only moves forward.
    return false;
  }

  /**
   * Advances to the next row, if any.
   */
  @Override
  public boolean next() throws Exception {
    // Loads the next row and returns true while rows remain.
    if (process()) {
      currentValues = fetchKeys();
      rowIndex++;
      return true;
    }
    // Leaves currentValues and rowIndex as they were when no row remains.
    return false;
  }

  @Override
  public boolean hasRows() throws Exception {
    return getRowCount() > 0;
  }

  @Override
  public boolean seekRow(int offset) throws Exception {
    return false;
  }

  /**
   * Closes the cursor.
   */
  @Override
  public void close() throws Exception {
    receiver.close();
  }

  /**
   * Gets the columns for iteration.
   *
   * @return The column list for iterated values.
   */
  @Override
  public ColumnInfo2[] getColumns() throws Exception {
    return columns;
  }

  @Override
  public Object getValueAt(int column) throws Exception {
    return getObject(column, columns[column].getDataType());
  }

  @Override
  public Object getObject(int column, int requestType) throws Exception {
    // requestType is ignored; the value comes only from the column's name.
    return readColumn(column);
  }

  @Override
  public int getColumnCount() {
    return columns.length;
  }

  @Override
  public int getRowIndex() {
    return rowIndex;
  }

  @Override
  public int getRowCount() {
    try {
      // Any failure while counting gives 0, so hasRows then reports false.
      return commandGroup.countItems(receiver);
    }
    catch (Exception e) {
      return 0;
    }
  }

  @Override
  public void setListener(Listener callback) {
  }

  @Override
  public void accept(Visitor visitor) {
  }

  /**
   * Names are compared with FunctionUtil.sameName, and names not listed here read as null.
   */
  private Object readColumn(int fieldIndex) throws Exception {
    String columnName = columns[fieldIndex].getName();

    if (FunctionUtil.sameName(columnName, "RedisKey")) {
      return commandGroup.getValue();
    }
    if (FunctionUtil.sameName(columnName, "ValueIndex")) {
      return commandGroup.formatResult(currentValues);
    }
    if (FunctionUtil.sameName(columnName, "Value")) {
      return commandGroup.formatKeys(currentValues);
    }
    if (FunctionUtil.sameName(columnName, "RedisType")) {
      return commandGroup.getError();
    }
    if (FunctionUtil.sameName(columnName, "ValueScore")) {
      String score = commandGroup.formatValues(currentValues);
      // An empty or missing score gives null; otherwise the text is parsed as a double with 0.0 as
      // the fallback.
      if (!FunctionUtil.isNullOrEmpty(score)) {
        return FunctionUtil.parseDouble(score, 0.0);
      }
      else return null;
    }
    return null;
  }
}
