/*
 * Runs an UPDATE or DELETE either directly through the superclass or, when the statement does not
 * pin down every key column, through a key lookup. refreshContext must run first: it loads the
 * table's column sets, checks that no SET column is read-only and, unless the connection's
 * isParseSql flag is set, may build keyQuery as a SELECT of the referenced key columns under the
 * original WHERE. executeStatement then runs that lookup and applies the change once per key row
 * with parameters, or stages many key rows in a temporary table and merges them with one UPDATE.
 * keyQuery is the shared state between the two phases and is cleared after each run.
 */
package LanneTro;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

class AbstractQuery
  extends DataModificationCommand
{
  /**
   * Non-null only when prepareKeyQuery decided a key lookup is needed; runKeyQuery resets it to
   * null even on failure, so each built lookup runs at most once.
   */
  private SqlStatement keyQuery;
  
  public SqlStatement getKeyQuery()
  {
    return this.keyQuery;
  }
  
  @Override
  protected QueryResult executeStatement()
    throws Exception
  {
    // Without a prepared key lookup the statement runs unchanged through the superclass.
    if (this.keyQuery != null) {
      return runKeyQuery();
    }
    return super.executeStatement();
  }
  
  @Override
  protected void refreshContext()
    throws Exception
  {
    validateDatetimeFormat();
    // parserContext is rebuilt only when normalization reports a change; the read-only check below
    // relies on normalizeQuery having loaded columnsByName, since a null table makes it check
    // nothing.
    if (normalizeQuery()) {
      this.parserContext = buildContext();
    }
    checkReadOnlyColumns(this.connection, this.query.getUpdate(), this.columnsByName);
    if (!this.connection.isParseSql()) {
      prepareKeyQuery();
    }
  }
  
  @Override
  public boolean normalizeQuery()
    throws Exception
  {
    if (null == this.columnsByName) {
      // Column sets are loaded once from the parsed statement and reused by later calls.
      this.columnsByName = this.connection.loadColumnSets(this.query.getParsed());
    }
    return super.normalizeQuery();
  }
  
  @Override
  protected boolean getNormalizationOptions()
  {
    // True only for an UPDATE fed by a SELECT source; prepareKeyQuery builds no key lookup in that
    // case.
    return (this.query != null) && (this.query.getUpdate() != null) && (this.query.getUpdate().getSelectSource() != null);
  }
  
  protected String buildMergeSql(ExpressionList<QualifiedObject> setColumns, ColumnInfo2[] keyColumns)
    throws Exception
  {
    // Example: SET columns formatting to "[Name]" and key column Id give the list "[Name], [Id]",
    // so the result is "UPDATE <table> ([Name], [Id]) (SELECT [Name], [Id] FROM [<name>#TEMP])".
    SqlBuilder dialect = SqlBuilder.create();
    String columnList = dialect.formatColumns(setColumns);
    StringBuilder builder = new StringBuilder(columnList);
    for (ColumnInfo2 column : keyColumns) {
      builder.append(", [").append(column.getName()).append("]");
    }
    columnList = builder.toString();
    builder.setLength(0);
    String tableName = dialect.formatTableName(this.parserContext);
    builder.append("UPDATE ").append(tableName).append(" (").append(columnList).append(") (SELECT ").append(columnList).append(" FROM ").append("[").append(this.parserContext.getName() + "#TEMP").append("]").append(")");
    return builder.toString();
  }
  
  protected String buildUpdateSql(ExpressionList<QualifiedObject> setColumns)
    throws Exception
  {
    UpdateStatement update = getQuery().getUpdate();
    SqlBuilder dialect = SqlBuilder.create();
    dialect.setUpdate(update);
    dialect.setColumns(setColumns);
    // The WHERE clause is cleared so executeRowByRow can append its own per-row key condition to
    // the result.
    dialect.setWhere((Expression)null);
    return dialect.build();
  }
  
  protected String buildKeySelectSql(ExpressionList<QualifiedObject> keys)
    throws Exception
  {
    if (keys.size() == 0) {
      throw new Exception("This update, delete or upsert operation requires a primary key.");
    }
    SqlBuilder dialect = SqlBuilder.create();
    Expression where = getQuery().getParsed().getWhere();
    String condition = null;
    if (where != null)
    {
      // If the WHERE clause compares exactly the key columns with = under AND, no key lookup is
      // needed and null is returned.
      if (whereCoversKeys(where, keys)) {
        return null;
      }
      condition = dialect.formatExpression(where);
    }
    StringBuilder builder = new StringBuilder();
    // Selects only the given key columns from the bracketed table name; the original WHERE, when
    // present, limits which key rows come back.
    builder.append("SELECT ").append(dialect.formatColumns(keys)).append(" FROM ").append(this.parserContext.buildName('[', ']'));
    if (condition != null) {
      builder.append(" WHERE ").append(condition);
    }
    return builder.toString();
  }
  
  protected void prepareKeyQuery()
    throws Exception
  {
    // When the connection property is false (it defaults to true), the query is only rewritten by
    // the filter rewriter and no key lookup is built.
    if (!this.connection.getBooleanProperty("AllowNonKeyColumnInWhereClause", true))
    {
      if (new CriteriaFilterRewriter(this.columnsByName, buildContext(), true).rewrite(this.query)) {
        setQuery(this.query);
      }
      return;
    }
    if ((!getNormalizationOptions()) && 
      (!ClassCache.instance.getBoolean(ConfigKey.AllowNonKeyColumnInWhereClause, false)))
    {
      // A null result means no table name, no referenced key columns, or a WHERE that already
      // compares each key with =; the statement then runs directly, but only after checkKeyColumns
      // confirms it names every key.
      this.keyQuery = buildKeyQuery();
      if (this.keyQuery == null)
      {
        if (new CriteriaFilterRewriter(this.columnsByName, buildContext(), true).rewrite(this.query)) {
          setQuery(this.query);
        }
        checkKeyColumns(this.query.getUpdate(), this.columnsByName);
      }
    }
  }
  
  private SqlStatement buildKeyQuery()
    throws Exception
  {
    String tableName = this.parserContext.getTableName();
    if (StringUtil.isNullOrEmpty(tableName)) {
      return null;
    }
    // Only key columns the statement references are kept; for keys Id and Region with only Id
    // referenced, the lookup selects just Id.
    ColumnSet2 columnSet = this.columnsByName.get(tableName.toLowerCase());
    ExpressionList keys = new ExpressionList();
    for (int i = 0; i < columnSet.getColumnCount(); i++) {
      if (columnSet.isKeyColumn(i))
      {
        String columnName = columnSet.getColumnName(i);
        if (columnSet.isReferenced(columnName)) {
          keys.add(new ColumnRef4(columnName, columnName));
        }
      }
    }
    if (keys.size() == 0) {
      return null;
    }
    String sql = buildKeySelectSql(keys);
    // Null from buildKeySelectSql means the WHERE already pins every key, so no lookup is needed.
    return sql == null ? null : SqlStatement.parse(sql);
  }
  
  private QueryResult executeQuery(SqlStatement statement, ParameterList parameters)
    throws Exception
  {
    AbstractStatement parsed = statement.getParsed();
    // The parsed statement is re-rendered through SqlBuilder and re-parsed, then run on the
    // underlying connection with this command's flags and timeout.
    SqlStatement formatted = SqlStatement.parse(SqlBuilder.create().formatStatement(parsed));
    return this.connection.getConnection().execute(new CallContext(formatted, getFlags()), 
      parameters, getTimeoutSeconds());
  }
  
  private static void checkKeyColumns(AbstractStatement statement, Hashtable<String, ColumnSet2> columnSets)
    throws Exception
  {
    if ((statement == null) || (columnSets == null)) {
      return;
    }
    boolean hasSelectSource = ((statement instanceof UpdateStatement)) && (((UpdateStatement)statement).getSelectSource() != null);
    boolean hasExistsClause = ((statement instanceof DeleteStatement)) && (((DeleteStatement)statement).getExistsClause() != null);
    // UPDATE with a SELECT source and DELETE with an EXISTS clause are exempt; any statement that
    // is neither UPDATE nor DELETE is also skipped.
    if ((hasSelectSource) || (hasExistsClause)) {
      return;
    }
    if (!(statement instanceof UpdateStatement) && !(statement instanceof DeleteStatement)) {
      return;
    }
    ColumnSet2 columnSet = columnSets.get(statement.getTableName().toLowerCase());
    // A missing WHERE throws error 405 before any key is examined.
    if (statement.getWhere() == null) {
      throw ErrorCodes2.createException(405);
    }
    int keyCount = 0;
    boolean allKeysReferenced = true;
    for (int i = 0; i < columnSet.getColumnCount(); i++) {
      if (columnSet.isKeyColumn(i))
      {
        keyCount++;
        if (!columnSet.isReferenced(columnSet.getColumnName(i)))
        {
          allKeysReferenced = false;
          // The loop stops at the first unreferenced key, so keyCount is only tested against zero;
          // a table with no key columns also throws 405.
          break;
        }
      }
    }
    if ((keyCount == 0) || (!allKeysReferenced)) {
      throw ErrorCodes2.createException(405);
    }
  }
  
  private static void checkReadOnlyColumns(RedisConnection2 connection, UpdateStatement update, Hashtable<String, ColumnSet2> columnSets)
    throws Exception
  {
    if ((update == null) || (columnSets == null)) {
      return;
    }
    boolean hasSelectSource = update.getSelectSource() != null;
    if (hasSelectSource) {
      return;
    }
    ColumnSet2 columnSet = columnSets.get(update.getTableName().toLowerCase());
    // When the table has no loaded column set, no SET column is checked.
    if (columnSet != null) {
      for (ColumnRef3 column : update.getColumns()) {
        checkReadOnly(connection, column, columnSet);
      }
    }
  }
  
  private boolean whereCoversKeys(Expression where, ExpressionList<QualifiedObject> keys)
  {
    List referenced = ColumnCollector.collect(where);
    Hashtable<String, QualifiedObject> byName = new Hashtable<>();
    for (QualifiedObject column : (List<QualifiedObject>)referenced) {
      // Names are lowercased, so repeated references to one column collapse into a single entry;
      // for keys [Id], "Id = @1" gives true, "Id = @1 AND Name = @2" gives false.
      byName.put(column.getName().toLowerCase(), column);
    }
    for (QualifiedObject key : keys) {
      if (!byName.containsKey(key.getName().toLowerCase())) {
        return false;
      }
    }
    // Sizes are compared after the membership loop, so any extra non-key column in the WHERE
    // clause makes this false; so does any operator other than = or any OR.
    return keys.size() == byName.size() && equalsUnderAnd(where);
  }
  
  private static boolean equalsUnderAnd(AbstractValue node)
  {
    // Recurses through AND nodes; any OR, or any leaf that is not an = comparison, makes the whole
    // tree false.
    if (node instanceof LogicalExpression2) {
      LogicalExpression2 logical = (LogicalExpression2)node;
      return logical.getOperator() == LogicalOp.And && equalsUnderAnd(logical.getLeft()) && equalsUnderAnd(logical.getRight());
    }
    return node instanceof BinaryExpression2 && ((BinaryExpression2)node).getOperator() == ComparisonOperator.EQUAL;
  }
  
  private ColumnInfo2[] keepColumns(ExpressionList<QualifiedObject> setColumns, ColumnInfo2[] tableColumns)
    throws Exception
  {
    ArrayList list = new ArrayList();
    // Keeps table columns in table order: every key column, plus non-key columns whose name
    // matches a SET column ignoring case; the labelled continue stops at the first match.
    nextColumn:
    for (ColumnInfo2 column : tableColumns) {
      if (column.isKey()) {
        list.add(column);
      } else if (setColumns != null) {
        for (QualifiedObject setColumn : setColumns) {
          if (setColumn.getName().equalsIgnoreCase(column.getName()))
          {
            list.add(column);
            continue nextColumn;
          }
        }
      }
    }
    return (ColumnInfo2[])list.toArray(new ColumnInfo2[list.size()]);
  }
  
  private MetadataRow addKeyValues(ExpressionList<QualifiedObject> setColumns, MetadataRow row)
    throws Exception
  {
    // Writes each SET column's formatted value, or the text "NULL" for a missing value or
    // formatted result, under its normalized name; executeBulk copies this template for every key
    // row.
    if (setColumns != null)
    {
      TypeConverter converter = this.connection.getWriterSettings();
      for (QualifiedObject column : setColumns)
      {
        ColumnValue value = column.getTypeInfo();
        String text = value == null ? "NULL" : converter.format(value.getValue());
        row.addProperty(StringUtil.normalizeName(column.getName()), 
          text == null ? "NULL" : text);
      }
    }
    return row;
  }
  
  private ExpressionList<QualifiedObject> excludeKnownColumns(ExpressionList<QualifiedObject> setColumns, ColumnInfo2[] keyColumns)
  {
    if (setColumns == null) {
      return null;
    }
    ExpressionList<QualifiedObject> remaining = new ExpressionList<>();
    for (QualifiedObject setColumn : setColumns)
    {
      String name = setColumn.getName();
      boolean found = false;
      for (ColumnInfo2 keyColumn : keyColumns)
      {
        // Case-insensitive match; example: SET columns Id and Name with key column Id leave only
        // Name.
        found = name.equalsIgnoreCase(keyColumn.getName());
        if (found) {
          break;
        }
      }
      if (!found) {
        remaining.add(setColumn);
      }
    }
    // An empty result becomes null, which keepColumns and addKeyValues treat as no SET columns.
    return remaining.size() == 0 ? null : remaining;
  }
  
  private QueryResult runKeyQuery()
    throws Exception
  {
    QueryResult keyResult = null;
    try
    {
      keyResult = executeQuery(this.keyQuery, this.parameters);
      // Bulk staging is used only when the global bulk flag is enabled; otherwise every key row
      // becomes its own UPDATE.
      return ClassCache.instance.isEnabled(ConfigKey.IsBulkModeSupport) ? 
        executeBulk(keyResult) : executeRowByRow(keyResult, null);
    }
    finally
    {
      if (keyResult != null) {
        keyResult.close();
      }
      // Cleared after each run, so a later execution goes through the superclass unless
      // refreshContext builds a new lookup.
      this.keyQuery = null;
    }
  }
  
  private QueryResult executeBulk(QueryResult keyResult)
    throws Exception
  {
    BulkRowsTable bulkTable = this.connection.getBulkRowsTable();
    try
    {
      ColumnInfo2[] keyColumns = keyResult.getColumns();
      ExpressionList setColumns = excludeKnownColumns(getQuery().getParsed().getColumnRefs(), keyColumns);
      ColumnInfo2[] tableColumns = keepColumns(setColumns, 
        this.connection.getTableColumns(this.parserContext.getCatalogName(), this.parserContext.getSchemaName(), this.parserContext.getTableName()));
      // key rows are staged in a temporary table and merged with a single UPDATE
      String tempTable = this.parserContext.getTableName() + "#TEMP";
      // The temporary table holds the key columns plus the kept SET columns; each row gets the SET
      // values from the template and the key values read here.
      bulkTable.createTable(tempTable, tableColumns);
      TypeConverter converter = this.connection.getWriterSettings();
      MetadataRow template = addKeyValues(setColumns, RowFactory.createRow());
      List<Object> rowValues = new ArrayList<>();
      int rowCount = 0;
      while (keyResult.next())
      {
        // rowValues keeps only the latest row's key values; they are used only when exactly one
        // row was read.
        rowValues.clear();
        MetadataRow row = RowFactory.copyRow(template);
        for (int i = 0; i < keyResult.getColumnCount(); i++)
        {
          Object value = keyResult.getValue(i);
          rowValues.add(value);
          String text = converter.format(value);
          row.addProperty(StringUtil.normalizeName(keyColumns[i].getName()), 
            text);
        }
        bulkTable.insertRow(tempTable, row);
        rowCount++;
      }
      if (rowCount == 0) {
        // With no key rows nothing is updated and the update count is zero.
        return new CacheInitResult(0);
      }
      if (rowCount == 1)
      {
        // keyResult is already exhausted, so the single row's saved values are passed as firstRow
        // rather than read again.
        bulkTable.dropTable(tempTable);
        return executeRowByRow(keyResult, rowValues);
      }
      SqlStatement mergeStatement = SqlStatement.parse(buildMergeSql(setColumns, 
        keyColumns));
      return executeQuery(mergeStatement, null);
    }
    finally
    {
      bulkTable.close();
    }
  }
  
  private QueryResult executeRowByRow(QueryResult keyResult, List<Object> firstRow)
    throws Exception
  {
    ColumnInfo2[] keyColumns = keyResult.getColumns();
    String updateSql = buildUpdateSql(excludeKnownColumns(getQuery()
      .getParsed().getColumnRefs(), keyColumns));
    int updated = 0;
    ParameterList baseParameters = this.parameters;
    List<Object[]> rows = new ArrayList<>();
    // All key rows are read before any UPDATE runs, so the key result is fully consumed first.
    if ((firstRow != null) && (firstRow.size() > 0)) {
      rows.add(firstRow.toArray());
    }
    while (keyResult.next())
    {
      Object[] row = new Object[keyColumns.length];
      for (int i = 0; i < keyColumns.length; i++)
      {
        row[i] = keyResult.getValue(i);
      }
      rows.add(row);
    }
    for (int i = 0; i < rows.size(); i++)
    {
      StringBuilder builder = new StringBuilder(updateSql).append(" WHERE ");
      ParameterList rowParameters = new ParameterList();
      // New parameters are numbered after the copied base ones; with two base parameters and keys
      // Id=7, Region=null, the text ends "WHERE [Id]=@3 AND [Region] IS NULL" and adds only
      // parameter "3".
      int parameterIndex = baseParameters.size() + 1;
      for (ParamValue parameter : baseParameters)
      {
        rowParameters.add(parameter);
      }
      Object[] row = rows.get(i);
      for (int j = 0; j < keyResult.getColumnCount(); j++)
      {
        Object value = row[j];
        if (j > 0) {
          builder.append(" AND ");
        }
        builder.append("[").append(keyColumns[j].getName()).append("]");
        if (value == null)
        {
          builder.append(" IS NULL");
        }
        else
        {
          String parameterName = Integer.valueOf(parameterIndex++).toString();
          rowParameters.add(new ParamValue(parameterName, keyColumns[j].getType(), value));
          builder.append("=").append("@" + parameterName);
        }
      }
      QueryResult queryResult = executeQuery(
        SqlStatement.parse(builder.toString()), rowParameters);
      try
      {
        // Update counts are summed over all rows and returned as one result.
        updated += queryResult.getUpdateCount();
      }
      finally
      {
        queryResult.close();
      }
    }
    return new CacheInitResult(updated);
  }
}
