/*
 * Runs UPDATE and DELETE statements through the table's primary key when the statement's own
 * filter does not reference exactly that key. refreshColumns loads column metadata, checks
 * assigned fields and, through getOperationName, may store a SELECT of the key columns in
 * updateStatement. runQuery then takes the key path only if updateStatement is set: openKeyReader
 * reads the key rows and either issues one UPDATE per row with the key values bound as parameters,
 * or, in bulk mode, copies the rows into a "#TEMP" table and issues a single UPDATE from it.
 * openKeyReader clears updateStatement, so each key query is used once.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/// <summary>Applies changes to a table specified by a query result set.</summary>
class KeyedUpdateCommand extends BatchExecutor {

  /**
   * Non-null only from the time getOperationName stores a key query until openKeyReader clears it.
   */
  public ParsedStatement getUpdateStatement() {
    return updateStatement;
  }

  /**
   * Because openKeyReader resets updateStatement, a second call without another refreshColumns
   * falls through to the base behaviour.
   */
  @Override
  protected ResultCursor runQuery() throws Exception {
    // with a prepared key query the updates are run through the key reader
    if (updateStatement != null) {
      return openKeyReader();
    }
    return super.runQuery();
  }

  @Override
  protected void refreshColumns() throws Exception {
    formatDatetimeParams();

    // applyFilters loads columnMetadata before anything else, so it must run before
    // bindKeyParameters and getOperationName, which read that table.
    if (this.applyFilters()) columnSpec = getColumnSpec();

    // Checks each field assigned by the update against the table's column metadata through
    // checkReadOnly.
    bindKeyParameters(connection, query2.getUpdateQuery(), columnMetadata);

    // In passthrough mode no key query is looked for and the statement runs as given.
    if (!connection.isQueryPassthrough()) {
      getOperationName();
    }
  }

  @Override
  public boolean applyFilters() throws Exception {
    // Metadata is fetched once per command and reused by the key search and the updatability
    // check.
    if (null == columnMetadata) {
      columnMetadata = connection.getReferencedColumns(query2.getBuffer());
    }

    return super.applyFilters();
  }

  /**
   * True when the update has a WHERE subquery; in that case getOperationName builds no key query
   * and the updatability checks return early.
   */
  @Override
  protected boolean getSource() {
    return query2 != null && query2.getUpdateQuery() != null && query2.getUpdateQuery().getWhereSubquery() != null;
  }

  /**
   * Builds an UPDATE whose target columns are the key columns followed by each given column,
   * filled from a SELECT of the same list on the table named after columnSpec.getName() plus
   * "#TEMP"; for columns id and ts the list reads id-formatted, [id], [ts].
   */
  protected String buildUpdateSql(CloneableList<NamedEntity> keys, Column[] columns) throws Exception {
    DialectFactory formatter = DialectFactory.getDefault();
    String sKeys = formatter.formatColumns(keys);

    StringBuilder columnList = new StringBuilder(sKeys);
    for (Column column : columns) {
      columnList.append(", [").append(column.getName()).append("]");
    }

    String columnNames = columnList.toString();

    // columnNames already holds the list, so the builder is emptied and reused for the full
    // statement.
    columnList.setLength(0);

    String tableName = formatter.quoteIdentifier(columnSpec);

    columnList.append("UPDATE ").append(tableName).append(" (").append(columnNames).append(") ")
 .append("(SELECT ").append(columnNames).append(" FROM ")
 .append("[").append(columnSpec.getName() + "#TEMP").append("]")
        .append(")");

    return columnList.toString();
  }

  /**
   * Returns the original UPDATE with the given SET columns and no WHERE clause; runRowUpdates
   * appends its own WHERE for each row.
   */
  protected String buildSql(CloneableList<NamedEntity> keys) throws Exception {
    UpdateQuery originalQuery = getCommand().getUpdateQuery();
    DialectFactory sqlFormatter = DialectFactory.getDefault();
    sqlFormatter.setUpdate(originalQuery);
    sqlFormatter.setColumns(keys);
    sqlFormatter.setWhere((BaseExpression) null);
    return sqlFormatter.getSql();
  }

  /**
   * An empty key list throws. Returns null when the filter references exactly the key columns,
   * meaning rows can be updated directly; otherwise it returns SELECT of the key columns, with the
   * original filter as WHERE if there is one.
   */
  protected String buildSelectKeysSql(CloneableList<NamedEntity> keys) throws Exception {
    if (keys.size() == 0) {
      throw new Exception("This update, delete or upsert operation requires a primary key.");
    }

    DialectFactory formatter = DialectFactory.getDefault();

    BaseExpression filter = getCommand().getStatement().getFilter();
    String whereCriteria = null;

    if (filter != null) {
      if (hasPrimaryKey(filter, keys)) {
        return null;
      }

      whereCriteria = formatter.toSql(filter);
    }

    StringBuilder selectQuery = new StringBuilder();
    selectQuery.append("SELECT ").append(formatter.formatColumns(keys)).append(" FROM ")
 .append(columnSpec.getQuotedName('[', ']'));
    if (whereCriteria != null) {
      selectQuery.append(" WHERE ").append(whereCriteria);
    }
    return selectQuery.toString();
  }

  protected void getOperationName() throws Exception {
    // With the connection property off, the statement is only rewritten by CriteriaFilterVisitor.
    // Otherwise, when there is no WHERE subquery and the global capability does not allow non-key
    // columns, a key query is looked for, and without one the statement is rewritten and then
    // checked by checkUpdatable.
    if (!connection.getBooleanProperty("AllowNonKeyColumnInWhereClause", true)) {
      CriteriaFilterVisitor checker = new CriteriaFilterVisitor(columnMetadata, getColumnSpec(), true);
      if (checker.rewriteStatement(query2)) {
        setQuery(query2);
      }
    } else if (!getSource() && !GlobalDefaults.capabilities.getBoolean(ConnectionProperty.AllowNonKeyColumnInWhereClause, false)) {
      updateStatement = findKeyQuery();
      // without a key query the statement itself has to be updatable
      if (updateStatement == null) {
        CriteriaFilterVisitor checker = new CriteriaFilterVisitor(columnMetadata, getColumnSpec(), true);
        if (checker.rewriteStatement(query2)) {
          setQuery(query2);
        }
        // The statement itself, an UPDATE or a DELETE: both need the key to change rows.
        checkUpdatable(query2.getBuffer(), columnMetadata);
      }
    }
  }

  /**
   * Key columns are those that are both read-only and primary key; returns null for a blank table
   * name, for no such columns, or when buildSelectKeysSql finds the filter already uses exactly
   * those columns.
   */
  private ParsedStatement findKeyQuery() throws Exception {
    String tableName = columnSpec.getTableName();
    if (StringUtil.isBlank(tableName)) {
      return null;
    }

    ColumnMetaDataList columns = columnMetadata.get(tableName.toLowerCase());
    CloneableList<NamedEntity> keyNodes = new CloneableList<NamedEntity>();
    for (int i = 0; i < columns.size(); i++) {
      if (columns.isReadOnly(i)) {
        String column = columns.getColumnName(i);
        if (columns.isPrimaryKey(column)) {
          keyNodes.add(new TypedFunctionItem(column, column));
        }
      }
    }

    if (keyNodes.size() == 0) {
      return null;
    }

    String sql = buildSelectKeysSql(keyNodes);

    if (sql == null) {
      return null;
    }

    return ParsedStatement.parse(sql);
  }

  private ResultCursor openReader(ParsedStatement pstmt, ExecutionContext parameters) throws Exception {
    AbstractFieldNode selectQuery = pstmt.getBuffer();


    DialectFactory formatter = DialectFactory.getDefault();

    // the statement is formatted and parsed again before it is executed
    String sqlText = formatter.toSql(selectQuery);
    pstmt = ParsedStatement.parse(sqlText);

    Query q = new Query(pstmt, getQueryOptions());

    return connection.getProvider().execute(q, parameters, getFetchSize());
  }

  /**
   * Passes when the statement has a WHERE subquery; otherwise an UPDATE or DELETE needs a filter
   * and at least one read-only column, every one of them a primary key. Read-only {id (key)}
   * passes; {id (key), ts (not key)} breaks with readonlyColumn false; no read-only column leaves
   * the count at 0; the last two both raise error 405.
   */
  private static void checkUpdatable(AbstractFieldNode updateQuery, Hashtable<String, ColumnMetaDataList> tableColumns) throws Exception {
    if (updateQuery == null || tableColumns == null) return;

    boolean sourceIsUpdateQuery = updateQuery instanceof UpdateQuery && ((UpdateQuery) updateQuery).getWhereSubquery() != null;

    boolean sourceIsDeleteStatement = updateQuery instanceof DeleteStatement && ((DeleteStatement) updateQuery).getWhereSubquery() != null;

    if (sourceIsUpdateQuery || sourceIsDeleteStatement) {
      return;
    }

    if (updateQuery instanceof UpdateQuery || updateQuery instanceof DeleteStatement) {
      ColumnMetaDataList columns = tableColumns.get(updateQuery.getTableName().toLowerCase());

      if (updateQuery.getFilter() == null) {
        // no predicate
        throw SqlErrors.createException(405);
      }

      // every read-only column has to be a primary key column
      boolean readonlyColumn = false;
      int countReadonlyKey = 0;
      for (int i = 0; i < columns.size(); i++) {
        if (columns.isReadOnly(i)) {
          readonlyColumn = true;
          countReadonlyKey++;
          String column = columns.getColumnName(i);

          boolean primary = columns.isPrimaryKey(column);
          if (!primary) {
            readonlyColumn = false;
            break;
          }
        }
      }

      if (!readonlyColumn || countReadonlyKey == 0) {
        throw SqlErrors.createException(405);
      }
    }

    return;
  }

  private static void bindKeyParameters(AbstractCsvConnection connection,
          UpdateQuery updateQuery, Hashtable<String, ColumnMetaDataList> tableColumns) throws Exception {
    if (updateQuery == null || tableColumns == null) return;

    if (updateQuery.getWhereSubquery() != null) return;

    // A table absent from the metadata is skipped without checks.
    ColumnMetaDataList updateColumns = tableColumns.get(updateQuery.getTableName().toLowerCase());
    if (updateColumns != null) {
      for (NamedEntity columnField : updateQuery.getFieldList()) {
        checkReadOnly(connection, columnField, updateColumns);
      }
    }

    return;
  }

  /**
   * Collects the filter's column names lowercased without duplicates, then requires every key
   * column to appear and the counts to match. Keys {id}: "ID = 1 AND id > 0" gives {id} and true;
   * "id = 1 AND name = 'x'" gives two names and false.
   */
  private boolean hasPrimaryKey(BaseExpression filter, CloneableList<NamedEntity> primaryKey) {
    List tableColumns = NodeCollector.collectNodes(filter);

    Hashtable allColumns = new Hashtable();
    for (NamedEntity tableColumn : (List<NamedEntity>) tableColumns) {
      allColumns.put(tableColumn.getPrimaryName().toLowerCase(), tableColumn);
    }

    for (NamedEntity column : primaryKey) {
      if (!allColumns.containsKey(column.getPrimaryName().toLowerCase())) {
        return false;
      }
    }

    return primaryKey.size() == allColumns.size();
  }

  /**
   * Keeps, in the table's column order, the generated columns plus the columns whose names match
   * an output node, ignoring case; with null nodes only generated columns are kept.
   */
  private Column[] filterColumns(CloneableList<NamedEntity> ouputColumnNodes, Column[] dbColumns) throws Exception {

    ArrayList columns = new ArrayList();
    for (Column dbColumn : dbColumns) {
      if (dbColumn.isGenerated()) {
        columns.add(dbColumn);
        continue;
      }

      if (ouputColumnNodes == null) {
        continue;
      }


      for (NamedEntity columnNode : ouputColumnNodes) {
        if (columnNode.getPrimaryName().equalsIgnoreCase(dbColumn.getName())) {
          columns.add(dbColumn);
          break;
        }
      }
    }

    return (Column[]) columns.toArray(new Column[columns.size()]);
  }

  /**
   * Each output node's value is formatted as a SQL literal, with "NULL" when the value or its
   * formatted text is null, and stored under the quoted column name.
   */
  private ConnectionSettings4 fillValues(CloneableList<NamedEntity> ouputColumnNodes, ConnectionSettings4 context) throws Exception {
    if (ouputColumnNodes != null) {
      String nullString = "NULL";
      DataTypeConverter sqlFormatter = connection.getSecondaryFormatter();
      for (NamedEntity columnNode : ouputColumnNodes) {
        TypedValue value = columnNode.resolveLibrary();
        String sqlText = value == null ? nullString : sqlFormatter.formatValue(value.getValue());

        if (sqlText == null) {
          sqlText = nullString;
        }

        context.put(StringUtil.quote(columnNode.getPrimaryName()), sqlText);
      }
    }

    return context;
  }

  /*
  * removes the output fields whose names are among the given columns
  */
  private CloneableList<NamedEntity> excludeColumns(CloneableList<NamedEntity> output, Column[] generatedColumns) {
    if (output == null) return null;
    CloneableList<NamedEntity> fields = new CloneableList<NamedEntity>();
    for (NamedEntity node : output) {
      String col = node.getPrimaryName();
      boolean exclude = false;
      for (Column generatedColumn : generatedColumns) {
        exclude = col.equalsIgnoreCase(generatedColumn.getName());
        if (exclude) {
          break;
        }
      }
      if (!exclude) {
        fields.add(node);
      }
    }
    // An empty result becomes null, which filterColumns and fillValues treat as no output columns.
    return fields.size() == 0 ? null : fields;
  }

  /**
   * The finally block closes the key cursor and clears updateStatement even when the update fails.
   */
  private ResultCursor openKeyReader() throws Exception {
    ResultCursor updatable = null;
    try {
      updatable = openReader(updateStatement, parameters);

      if (GlobalDefaults.capabilities.isSupported(ConnectionProperty.IsBulkModeSupport)) {
        return readRecords(updatable);
      }

      return runRowUpdates(updatable, null);
    } finally {
      if (updatable != null) updatable.close();

      updateStatement = null;
    }
  }

  /**
   * Writes one temp-table row per key row, holding the key values plus the constant output values.
   * No rows gives an empty result, one row drops the table and updates that row directly, and
   * several rows run a single UPDATE from the temp table.
   */
  private ResultCursor readRecords(ResultCursor updatable) throws Exception {
    BulkRowsManager conn = connection.getMetadataHelper();
    String tempTable = null;
    try {
      Column[] generatedColumns = updatable.getRows();

      CloneableList<NamedEntity> outputList = this.excludeColumns(getCommand().getStatement().getFieldList(), generatedColumns);

      Column[] columns = filterColumns(outputList, connection.getColumnList(columnSpec.getCatalog(), columnSpec.getSchema(), columnSpec.getTableName()).toArray());
      String tableName = columnSpec.getTableName() + "#TEMP";
      conn.createTable(tableName, columns);
      // Set only once the table exists, so the finally block never drops a table that was not
      // created.
      tempTable = tableName;

      DataTypeConverter formatter = connection.getSecondaryFormatter();

      ConnectionSettings4 context = fillValues(outputList, ContextFactory.newContext());

      int rows = 0;
      List<Object> columnValues = new ArrayList<Object>();
      ConnectionSettings4 data = null;
      while (updatable.isOpen()) {
        columnValues.clear();
        // Each row starts from a copy of the shared output values, so the key values added below
        // do not leak into the next row.
        data = ContextFactory.copyContext(context);
        for (int i = 0; i < updatable.getRowCount(); i++) {
          Object value = updatable.getObject(i);
          columnValues.add(value);
          String sqlText = formatter.formatValue(value);

          data.put(StringUtil.quote(generatedColumns[i].getName()), sqlText);
        } // end for
        conn.insertRows(tableName, data);
        rows++;
      } // end while

      if (rows == 0) {
        return new ResultSlice(0);
      } else if (rows == 1) {
        // a single row: drop the temporary table and update the row directly
        conn.dropTable(tableName);
        // Cleared so the finally block does not drop the table a second time.
        tempTable = null;
        // columnValues holds the one row read in the loop; it is passed as fetchedRows so
        // runRowUpdates handles it before reading any more rows from updatable.
        return runRowUpdates(updatable, columnValues);
      } else {
        String sql = buildUpdateSql(outputList, generatedColumns);
        ParsedStatement updateCommand = ParsedStatement.parse(sql);
        ResultCursor cursor = this.openReader(updateCommand, null);
        return cursor;
      }
    } finally {
      try {
        if (tempTable != null) {
          conn.dropTable(tempTable);
        }
      } finally {
        conn.close();
      }
    }
  }

  private ResultCursor runRowUpdates(ResultCursor updatable, List<Object> fetchedRows) throws Exception {

    Column[] generatedColumns = updatable.getRows();
    CloneableList<NamedEntity> outputList = this.excludeColumns(getCommand().getStatement().getFieldList(), generatedColumns);
    String sql = buildSql(outputList);

    int rows = 0;

    ExecutionContext originalContext = this.parameters;
    Object[] record = null;
    List<Object[]> rows_ = new ArrayList<Object[]>();
    if (fetchedRows != null && fetchedRows.size() > 0) {
      rows_.add(fetchedRows.toArray());
    }

    while (updatable.isOpen()) {
      record = new Object[generatedColumns.length];
      for (int i = 0; i < generatedColumns.length; i++) {
        record[i] = updatable.getObject(i);
      }
      rows_.add(record);
    }

    for (int i = 0; i < rows_.size(); i++) {
      StringBuilder t = new StringBuilder(sql).append(" WHERE ");

      ExecutionContext inlineContext = new ExecutionContext();
      // New parameter names continue numbering from one past the count of statement parameters,
      // which are copied into each row's context.
      int parameterLevelCount = originalContext.size() + 1;

      for (ParameterDeclaration p : originalContext) {
        inlineContext.add(p);
      }

      record = rows_.get(i);
      for (int colIndex = 0; colIndex < updatable.getRowCount(); colIndex++) {
        Object fieldValue = record[colIndex];
        if (colIndex > 0) {
          t.append(" AND ");
        }

        t.append("[").append(generatedColumns[colIndex].getName()).append("]");

        if (fieldValue == null) {
          t.append(" IS NULL");
        } else {
          String name = Integer.valueOf(parameterLevelCount++).toString();
          inlineContext.add(new ParameterDeclaration(name, generatedColumns[colIndex].getType(), fieldValue));
          t.append("=").append("@" + name);
        }
      }
      // run one query each time
      ResultCursor rowCursor = openReader(ParsedStatement.parse(t.toString()), inlineContext);
      try {
        // The result for the row contributes its getColumnCount to the total returned in the
        // ResultSlice.
        rows += rowCursor.getColumnCount();
      } finally {
        rowCursor.close();
      }
    }

    return new ResultSlice(rows);
  }

  // --------------------- implementation -----------------------------

  private ParsedStatement updateStatement; // query to retrieve the key
}
