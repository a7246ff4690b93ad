/*
 * Supports editing rows of a cursor over a CSV connection by issuing SQL against the source table.
 * setValue collects pending edits for the current row. updateRow writes them with an UPDATE keyed
 * on primary-key columns. applyUpdate then re-reads the row with a SELECT and caches the fresh
 * values by row index. Reads through getValue prefer that cache over the cursor, so edited rows
 * show their new data.
 */
package GardeZa;

public class RowUpdater {
  /**
   * Maps a row index to values re-read after an update. It is created on the first recorded row
   * and emptied only through discardRow or reset.
   */
  private RowCache changes;
  /**
   * Pending edits for the current row. It is allocated on the first setValue and dropped after a
   * successful update or on reset.
   */
  private ParamBuffer values;
  private ValueConverter tracker;
  /**
   * The cursor position this object tracks. It starts at -1, before the first row, and is moved
   * only by the navigation methods.
   */
  private int row;
  private final ResultCursor resultSet;
  private final AbstractCsvConnection connection;

  public RowUpdater(AbstractCsvConnection connection, ResultCursor resultSet) {
    this.tracker = new ValueConverter();
    this.connection = connection;
    this.resultSet = resultSet;
    this.row = -1;
  }

  /**
   * Returns to the starting state: no current row, no cached rows and no pending edits.
   */
  public void reset() {
    this.row = -1;
    this.changes = null;
    this.values = null;
  }

  public void nextRow() {
    ++this.row;
  }

  public void previousRow() {
    --this.row;
  }

  public void setRow(int row) {
    this.row = row;
  }

  public int getRow() {
    return this.row;
  }

  /**
   * This is true only when the cache holds an entry for the current row index. An uncached row is
   * read from the cursor instead.
   */
  public boolean hasCurrentRow() {
    return this.changes != null && this.changes.contains(this.row);
  }

  public void clearValues() {
    this.values = null;
  }

  /**
   * The buffer is sized to the cursor's column count the first time it is needed. If reading the
   * columns throws, the buffer gets zero slots.
   */
  public void setValue(int column, Object value) {
    if (this.values == null) {
      Column[] columns = null;

      try {
        columns = this.resultSet.getRows();
      } catch (Exception e) {
      }

      int count = columns == null ? 0 : columns.length;
      this.values = new ParamBuffer(new Object[count]);
    }

    this.values.setValue(column, value);
  }

  /**
   * Does nothing when there are no pending edits or no table. Otherwise it runs the UPDATE, and
   * when the result reports columns it re-reads the row and clears the edits. Close failures in
   * finally are swallowed so they cannot hide an earlier exception.
   */
  public void updateRow(TableRef table) throws Exception {
    ParamBuffer pending = this.getValues();
    if (pending != null && table != null) {
      // The primary-key metadata from this query decides which key values are bound in the WHERE
      // clause.
      Column[] indexColumns = this.connection.queryIndexes(table.getCatalog(), table.getSchema(), table.getName());
      String sql = buildUpdateSql(table.getName(), this.resultSet.getRows(), this.getValues());
      AbstractDataStatement statement = (new StatementFactory3()).createStatement(this.connection, 1, sql);
      ResultCursor result = null;
      try {
        // SET values are bound first and key values second, matching the placeholder order of the
        // generated statement.
        result = statement.execute(this.buildUpdateParams(pending, indexColumns, this.resultSet.getRows()));
        if (result != null && result.getColumnCount() > 0) {
          // The pending edits are passed along so that a key changed by this update is used to
          // find the row again.
          this.applyUpdate(table, pending);
          this.clearValues();
        }
      } finally {
        try {
          if (result != null) {
            result.close();
          }
        } catch (Exception e) {
        }

        try {
          if (statement != null) {
            statement.close();
          }
        } catch (Exception e) {
        }
      }

    }
  }

  /**
   * Re-reads one row by its key values. If the query finds it, every column is cached under the
   * current row index. If not, any cached copy of that row is removed.
   */
  public void applyUpdate(TableRef table, ParamBuffer pending) throws Exception {
    if (null == table) {
      return;
    }

    Column[] indexColumns = this.connection.queryIndexes(table.getCatalog(), table.getSchema(), table.getName());
    Column[] columns = this.resultSet.getRows();
    // The SELECT lists every cursor column in cursor order, so the value at result position i
    // lines up with column i.
    String sql = buildSelectSql(table.getName(), columns);
    AbstractDataStatement statement = (new StatementFactory3()).createStatement(this.connection, 1, sql);
    ResultCursor result = null;

    try {
      result = statement.execute(this.buildWhereParams(pending, indexColumns, columns));
      if (result.isOpen()) {
        int count = columns == null ? 0 : columns.length;
        Object[] rowData = new Object[count];
        for (int index = 0; index < count; ++index) {
          rowData[index] = result.getObject(index);
        }
        this.recordChanges(rowData);
      } else {
        this.discardRow();
      }

    } finally {
      try {
        if (result != null) {
          result.close();
        }
      } catch (Exception e) {
      }

      try {
        if (statement != null) {
          statement.close();
        }
      } catch (Exception e) {
      }

    }

  }

  /**
   * Returns the cached values of the current row, or null when that row has not been re-read.
   */
  public ParamBuffer getCurrentValues() {
    return this.hasCurrentRow() ? this.changes.get(this.row) : null;
  }

  /**
   * The cache is checked first and the cursor second. Any exception along either path gives null,
   * not an error.
   */
  private Object getValue(int column, int sqlType) {
    Object value = null;
    if (this.hasCurrentRow()) {
      ParamBuffer current = this.getCurrentValues();

      try {
        value = current.getValue(column, sqlType);
      } catch (Exception e) {
      }

    } else {
      try {
        value = this.resultSet.getValueAt(column, sqlType);
      } catch (Exception e) {
      }
    }

    return value;
  }

  private void recordChanges(Object[] rowData) {
    if (this.changes == null) {
      this.changes = new RowCache();
    }

    this.changes.put(this.row, rowData);
  }

  private void discardRow() {
    if (this.changes != null) {
      this.changes.remove(this.row);
    }

  }

  private ParamBuffer getValues() {
    return this.values;
  }

  private ExecutionContext buildUpdateParams(ParamBuffer pending, Column[] indexColumns,
      Column[] columns) throws Exception {
    ExecutionContext params = new ExecutionContext();
    int paramIndex = 1;

    int index;
    for (index = 0; index < columns.length; ++index) {
      if (pending.isSet(index)) {
        Object value = pending.getValue(index, -99);
        params.add(new ParameterDeclaration("@" + paramIndex++, columns[index].getDataType(), value));
      }
    }

    // Indexed by cursor position, so key parameters come out in cursor order no matter what order
    // the index metadata uses.
    Column[] keyColumns = new Column[columns.length];
    for (index = 0; index < indexColumns.length; ++index) {
      Column keyColumn = indexColumns[index];
      if (keyColumn.isPrimaryKey()) {
        int position = findColumnIndex(columns, keyColumn.getColumnName());
        // Every primary-key column reported for the table must appear in the cursor. Otherwise the
        // update is refused with this error.
        if (position == -1) {
          throw ErrorFactory2.create("",
              ErrorFactory2.message("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
        }

        keyColumns[position] = keyColumn;
      }
    }
    // Key parameters follow the result column order, as the WHERE clause in buildUpdateSql does.
    for (index = 0; index < columns.length; ++index) {
      // The number of key parameters must equal the number of cursor columns marked as primary
      // key, because buildUpdateSql writes one placeholder for each of those.
      if (keyColumns[index] != null)
        params.add(new ParameterDeclaration("@" + paramIndex++, keyColumns[index].getDataType(), this.getValue(index, -99)));
    }

    return params;
  }

  /**
   * Binds only key values, for the SELECT made by buildSelectSql, and applies the same check that
   * every key appears in the cursor.
   */
  private ExecutionContext buildWhereParams(ParamBuffer pending, Column[] indexColumns,
      Column[] columns) throws Exception {
    ExecutionContext params = new ExecutionContext();
    int paramIndex = 1;

    Column[] keyColumns = new Column[columns.length];
    for (int index = 0; index < indexColumns.length; ++index) {
      Column keyColumn = indexColumns[index];
      if (keyColumn.isPrimaryKey()) {
        int position = findColumnIndex(columns, keyColumn.getColumnName());
        if (position == -1) {
          throw ErrorFactory2.create("",
              ErrorFactory2.message("The Result Set is not updatable. The result must be created with ResultSet.CONCUR_UPDATABLE. The primary keys are required and the query must contains only one table without functions and must select all primary keys from that table."), new Object[0]);
        }

        keyColumns[position] = keyColumn;
      }
    }
    // Key parameters follow the result column order, as the WHERE clause in buildSelectSql does.
    for (int position = 0; position < columns.length; ++position) {
      if (keyColumns[position] != null) {
        // Pending edits take precedence over the stored row values
        Object value;
        if (pending != null && pending.isSet(position)) {
          value = pending.getValue(position, -99);
        } else {
          value = this.getValue(position, -99);
        }

        params.add(new ParameterDeclaration("@" + paramIndex++, keyColumns[position].getDataType(), value));
      }
    }

    return params;
  }

  /**
   * Builds "UPDATE t SET a = ?, b = ? WHERE (k = ?)" with every identifier quoted. SET holds only
   * the columns with pending values, and WHERE holds every cursor column marked as primary key,
   * joined with AND.
   */
  private static String buildUpdateSql(String tableName, Column[] columns, ParamBuffer pending) {
    IdentifierQuoting quoter = getQuoter();
    StringBuilder setClause = new StringBuilder();

    int index;
    Column column;
    for (index = 0; index < columns.length; ++index) {
      if (pending.isSet(index)) {
        if (setClause.length() > 0) {
          setClause.append(", ");
        }

        setClause.append(quoter.quote(columns[index].getColumnName())).append(" = ").append("?");
      }
    }

    StringBuilder whereClause = new StringBuilder();

    // The WHERE order follows the result's column order, as the key parameters do.
    for (index = 0; index < columns.length; ++index) {
      column = columns[index];
      if (column.isPrimaryKey()) {
        if (whereClause.length() > 0) {
          whereClause.append(" AND ");
        }

        whereClause.append("(").append(quoter.quote(column.getColumnName())).append(" = ").append("?").append(")");
      }
    }

    StringBuilder sql = new StringBuilder();
    sql.append("UPDATE ");
    sql.append(quoter.quote(tableName));
    sql.append(" SET ");
    sql.append(setClause);
    sql.append(" WHERE ");
    sql.append(whereClause);
    return sql.toString();
  }

  /**
   * Selects all cursor columns and filters on the primary-key columns, using the same quoting and
   * key order as the UPDATE.
   */
  private static String buildSelectSql(String tableName, Column[] columns) {
    IdentifierQuoting quoter = getQuoter();
    StringBuilder selectList = new StringBuilder();
    StringBuilder whereClause = new StringBuilder();
    Column[] all = columns;
    int count = columns.length;

    int index;
    for (index = 0; index < count; ++index) {
      Column column = all[index];
      if (selectList.length() > 0) {
        selectList.append(", ");
      }

      selectList.append(quoter.quote(column.getColumnName()));
    }

    all = columns;
    count = columns.length;

    for (index = 0; index < count; ++index) {
      Column column = all[index];
      if (column.isPrimaryKey()) {
        if (whereClause.length() > 0) {
          whereClause.append(" AND ");
        }

        whereClause.append("(").append(quoter.quote(column.getColumnName())).append(" = ").append("?").append(")");
      }
    }

    StringBuilder sql = new StringBuilder();
    sql.append("SELECT ");
    sql.append(selectList);
    sql.append(" FROM ");
    sql.append(quoter.quote(tableName));
    sql.append(" WHERE ");
    sql.append(whereClause);
    return sql.toString();
  }

  /**
   * Names are compared without regard to case. The result is -1 when either argument is null or no
   * column matches.
   */
  private static int findColumnIndex(Column[] columns, String name) {
    if (columns != null && name != null) {
      for (int index = 0; index < columns.length; ++index) {
        String columnName = columns[index].getColumnName();
        if (columnName != null && name.equalsIgnoreCase(columnName)) {
          return index;
        }
      }

      return -1;
    } else {
      return -1;
    }
  }

  // Explicit quote characters win; otherwise the configured dialect decides
  private static IdentifierQuoting getQuoter() {
    // This default stays in effect when no quote pair or dialect is configured, or when resolving
    // the dialect throws.
    IdentifierQuoting quoter = IdentifierQuoting.DEFAULT;
    String openQuote = GlobalDefaults.capabilities.getString(ConnectionProperty.IdentifierOpenQuote, (String)null);
    String closeQuote = GlobalDefaults.capabilities.getString(ConnectionProperty.IdentifierCloseQuote, (String)null);
    // Both quote characters must be configured. If only one is set, it is ignored and the dialect
    // decides instead.
    if (openQuote != null && closeQuote != null) {
      quoter = new IdentifierQuoting(openQuote + "%s" + closeQuote, "@", true, false, true, false, false);
    } else {
      try {
        Object dialect = GlobalDefaults.capabilities.getValue(ConnectionProperty.Dialect);
        if (dialect instanceof SqlTranslator) {
          SqlTranslator translator = (SqlTranslator)dialect;
          if (translator.getDatabaseType() != null) {
            quoter = translator.getDatabaseType();
          }
        } else if (dialect != null) {
          // A dialect given as a string is resolved by name, while a SqlTranslator supplies its
          // database type directly.
          quoter = DialectFactory.forName((String)dialect).getDatabaseType();
        }
      } catch (Exception e) {
      }
    }

    return quoter;
  }
}
