/*
 * Collects INSERT, UPDATE, DELETE and UPSERT statements into batches and runs them as grouped bulk
 * operations. Each addBatch call rewrites the statement as an INSERT into a temp table named after
 * the target table and the statement kind. It runs that insert at once and files a QueryState
 * under a SqlBuilder that all statements with the same temp table share. executeBatch runs one
 * built query per SqlBuilder, group by group, reads per-row outcomes from a LastResultInfo table,
 * then commits or rolls back. The states list keeps addBatch order, which is also the order of the
 * returned counts and of the index accessors; clearBatch drops the temp tables and resets
 * everything.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BatchManager
  implements DataSink
{
  private AbstractCsvConnection connection;
  /**
   * SqlBuilders keyed by getSourceUpper() of a freshly built builder. Because the temp name
   * carries the kind suffix, one builder exists per target table and statement kind.
   */
  protected Hashtable<String, SqlBuilder> batches;
  /**
   * One QueryState per addBatch whose temp insert succeeded, in call order; index n here is index
   * n of executeBatch's result.
   */
  private List<QueryState> states;
  /**
   * Set after a successful executeBatch; the next addBatch clears the batch first, and another
   * executeBatch call returns an empty array.
   */
  private boolean executed;
  /**
   * Passed to each group query as the batchid attribute; it rises by one after every executeBatch
   * attempt, whether it succeeded or not.
   */
  private int batchId = 1;
  
  public BatchManager(AbstractCsvConnection connection)
  {
    this.connection = connection;
    this.batches = new Hashtable();
    this.states = new ArrayList();
    this.executed = false;
  }
  
  @Override
  public void addBatch(ParsedStatement ps)
    throws Exception
  {
    addBatch(ps, null);
  }
  
  @Override
  public void addBatch(ParsedStatement ps, ExecutionContext statement)
    throws Exception
  {
    // Every public batch operation fails at once when the global capabilities lack bulk mode.
    if (!GlobalDefaults.capabilities.isSupported(ConnectionProperty.IsBulkModeSupport)) {
      throw new Exception(ErrorFactory2.create("Batch operations are not supported."));
    }
    // A batch that was already executed is discarded, temp tables included, so this statement
    // starts a new batch.
    if (this.executed) {
      clearBatch();
    }
    AbstractFieldNode buffer = ps.getBuffer();
    int type;
    String suffix;
    // The type code sets the group order used by executeBatch (1, 2, 4, 3) and the temp table
    // suffix.
    if ((buffer instanceof InsertCommand))
    {
      type = 1;
      suffix = "@INSERT";
    }
    else if ((buffer instanceof UpdateQuery))
    {
      type = 2;
      suffix = "@UPDATE";
    }
    else if ((buffer instanceof DeleteStatement))
    {
      type = 3;
      suffix = "@DELETE";
    }
    else if ((buffer instanceof UpsertQuery))
    {
      type = 4;
      suffix = "@UPSERT";
    }
    else
    {
      throw new Exception(ErrorFactory2.create("The query cannot be executed: {0} is not supported.", new Object[] { ps.getListener() }));
    }
    // Names are bracketed piece by piece. Catalog c, schema s and table t with an UPDATE give
    // target [c].[s].[t] and temp [c].[s].[t@UPDATE#Temp]; with no table ref both stay empty.
    String targetTableName = "";
    String tempTableName = "";
    TableRef tableRef = ps.getBuffer().getFieldSpec();
    if ((tableRef != null) && (!StringUtil.isNullOrEmpty(tableRef.getCatalog())))
    {
      targetTableName = targetTableName + "[" + tableRef.getCatalog() + "].";
      tempTableName = tempTableName + "[" + tableRef.getCatalog() + "].";
    }
    if ((tableRef != null) && (!StringUtil.isNullOrEmpty(tableRef.getSchema())))
    {
      targetTableName = targetTableName + "[" + tableRef.getSchema() + "].";
      tempTableName = tempTableName + "[" + tableRef.getSchema() + "].";
    }
    if ((tableRef != null) && (!StringUtil.isNullOrEmpty(tableRef.getName())))
    {
      targetTableName = targetTableName + "[" + tableRef.getName() + "]";
      tempTableName = tempTableName + "[" + tableRef.getName() + suffix + "#Temp]";
    }
    ParsedStatement tpq;
    try
    {
      StringBuilder columns = new StringBuilder();
      StringBuilder values = new StringBuilder();
      // The statement's field list and then the column comparisons of its filter form one column
      // list, so UPDATE and DELETE key values travel in the temp row too.
      appendColumns(ps, columns, values);
      
      StringBuilder tempTableQuery = new StringBuilder();
      tempTableQuery.append("INSERT INTO ").append(tempTableName).append(" (").append(columns.toString()).append(") VALUES (").append(values.toString()).append(")");
      tpq = ParsedStatement.parse(tempTableQuery.toString());
    }
    catch (Exception ex)
    {
      throw new Exception(ErrorUtil.format(ex));
    }
    // The new builder only serves to compute the key. When a builder already exists for that key,
    // the stored one is used instead and keeps the earlier parameters and columns.
    SqlBuilder sqlBuilder = new SqlBuilder(targetTableName, tempTableName, type);
    String key = sqlBuilder.getSourceUpper();
    if (this.batches.containsKey(key)) {
      sqlBuilder = this.batches.get(key);
    } else {
      this.batches.put(key, sqlBuilder);
    }
    QueryState qs = new QueryState(tpq, statement);
    
    ParsedStatement query = tpq;
    // The temp-table insert runs now under the caller's context. If it fails, the formatted error
    // is rethrown and this statement is not added to states.
    AbstractDataStatement rs = new SqliteSourceLoader();
    rs.connection = this.connection;
    rs.fetchSize = 0;
    rs.queryOptions = 1;
    rs.query2 = SqlText.of(query);
    try
    {
      rs.execute(statement);
    }
    catch (Exception ex)
    {
      throw new Exception(ErrorUtil.format(ex));
    }
    finally
    {
      rs.getTableName();
    }
    // Parameters are recorded only for statements whose temp insert ran without error.
    sqlBuilder.addParameter(qs);
    this.states.add(qs);
    sqlBuilder.incrementCount();
    // Columns come from the parsed temp insert, and each statement adds its columns to the shared
    // builder.
    for (NamedEntity field : tpq.getInsert().getFieldList()) {
      sqlBuilder.addColumn(field.getPrimaryName());
    }
  }
  
  @Override
  public void clearBatch()
    throws Exception
  {
    if (!GlobalDefaults.capabilities.isSupported(ConnectionProperty.IsBulkModeSupport)) {
      throw new Exception(ErrorFactory2.create("Batch operations are not supported."));
    }
    try
    {
      // Drops each builder's temp table through the metadata helper. Any failure is swallowed so
      // the reset in finally still happens.
      if (this.batches != null)
      {
        Enumeration keys = this.batches.keys();
        
        BulkRowsManager metadata = this.connection.getMetadataHelper();
        while (keys.hasMoreElements())
        {
          String key = (String)keys.nextElement();
          SqlBuilder sqlBuilder = this.batches.get(key);
          if (sqlBuilder != null) {
            metadata.dropTable(sqlBuilder.getSource());
          }
        }
      }
    }
    catch (Exception ignored) {}finally
    {
      // Runs even when dropping fails, leaving an empty, unexecuted batch ready for new
      // statements.
      this.batches.clear();
      this.states.clear();
      this.executed = false;
    }
  }
  
  @Override
  public int[] executeBatch()
    throws Exception
  {
    if (!GlobalDefaults.capabilities.isSupported(ConnectionProperty.IsBulkModeSupport)) {
      throw new Exception(ErrorFactory2.create("Batch operations are not supported."));
    }
    // Repeat calls without a new addBatch return an empty array instead of running the queries
    // again.
    if (this.executed) {
      return new int[0];
    }
    // True only when this call switched auto-commit off itself, so finally restores it only in
    // that case.
    boolean autoCommit = false;
    try
    {
      // Auto-commit is switched off when DisableAutoCommitInBatch is true (default true) and it is
      // on. A failure here is reported through onProgress with level 2, and the batch still runs.
      if (this.connection.getBooleanProperty("DisableAutoCommitInBatch", true)) {
        if (isAutoCommitEnabled()) {
          autoCommit = setAutoCommit(false);
        }
      }
    }
    catch (Exception e)
    {
      this.connection.onProgress(e.getMessage(), 2);
    }
    try
    {
      // Groups run in a fixed order: inserts, updates, upserts, then deletes. A failing group
      // query does not throw here; executeBatchGroup records the error on each of its states.
      executeBatchGroup(1);
      executeBatchGroup(2);
      executeBatchGroup(4);
      executeBatchGroup(3);
      
      this.connection.commit();
      
      // Counts follow addBatch order: 1 for a statement reported successful and 0 otherwise, e.g.
      // [1, 0, 1].
      int length = 0;
      if (this.states != null) {
        length = this.states.size();
      }
      int[] counts = new int[length];
      for (int n = 0; n < length; n++)
      {
        QueryState qs = this.states.get(n);
        counts[n] = qs.getState();
      }
      this.executed = true;
      return counts;
    }
    catch (Exception ex)
    {
      // Any exception escaping the groups or the commit rolls back the transaction and leaves
      // executed false, so the same batch can be run again.
      this.connection.rollback();
      throw new ApiException2("Batch", ErrorUtil.format(ex));
    }
    finally
    {
      // Incremented on success and on failure, so each run passes a new batchid.
      this.batchId += 1;
      
      if (autoCommit) {
        setAutoCommit(true);
      }
    }
  }
  
  @Override
  public int getState(int batchIndex)
  {
    // Indexes outside 0..count()-1 give 0 rather than throwing; getError and getStatement use the
    // same bound and give null.
    if ((batchIndex > -1) && (batchIndex < this.states.size()))
    {
      QueryState qs = this.states.get(batchIndex);
      return qs.getState();
    }
    return 0;
  }
  
  @Override
  public Exception getError(int batchIndex)
  {
    if ((batchIndex > -1) && (batchIndex < this.states.size()))
    {
      QueryState qs = this.states.get(batchIndex);
      return qs.getError();
    }
    return null;
  }
  
  public ExecutionContext getStatement(int batchIndex)
  {
    if ((batchIndex > -1) && (batchIndex < this.states.size()))
    {
      QueryState qs = this.states.get(batchIndex);
      return qs.getStatement();
    }
    return null;
  }
  
  @Override
  public int count()
  {
    return this.states.size();
  }
  
  /**
   * Runs one built query per builder of the given type, then maps rows of LastResultInfo onto that
   * builder's states by position. The query error is caught, so the metadata read and the state
   * update still happen for every builder. Errors are reported through onProgress at level 0 when
   * verbosity is above 0.
   */
  private void executeBatchGroup(int type)
    throws Exception
  {
    int verbosity = this.connection.getVerbosity();
    for (SqlBuilder sqlBuilder : collectBatches(type))
    {
      String query = null;
      AbstractDataStatement rs = null;
      
      Exception exception = null;
      try
      {
        query = sqlBuilder.buildQuery();
        
        StatementFactory3 factory = new StatementFactory3();
        rs = factory.createStatement(this.connection, 1, query);
        
        rs.setAttribute("batchid", Integer.valueOf(this.batchId));
        
        rs.execute((ExecutionContext)null);
      }
      catch (Exception ex)
      {
        exception = ex;
        if (verbosity > 0) {
          this.connection.onProgress(ErrorUtil.format(ex), 0);
        }
      }
      finally
      {
        if (rs != null) {
          rs.getTableName();
        }
      }
      // Row i of LastResultInfo belongs to parameter i. Without that table, every state gets
      // success false.
      BulkRowsManager metadata = this.connection.getMetadataHelper();
      ConnectionSettings4[] rows = null;
      if (metadata.tableExists("LastResultInfo")) {
        rows = metadata.queryRows("LastResultInfo");
      } else {
        rows = new ConnectionSettings4[0];
      }
      QueryState[] states = sqlBuilder.getParameters();
      for (int i = 0; i < states.length; i++)
      {
        ApiException2 err = null;
        QueryState qs = states[i];
        boolean success = false;
        // A missing or null row leaves success false and no row error. Success falls back to
        // false. An ErrorMessage becomes an error whose code defaults to BatchException when
        // ErrorStatusCode is empty.
        if (i < rows.length)
        {
          ConnectionSettings4 row = rows[i];
          if (row != null)
          {
            success = StringUtil.toBoolean(row.getValue("Success"), false);
            
            String message = row.getValue("ErrorMessage");
            String code = row.getValue("ErrorStatusCode");
            if (StringUtil.isNullOrEmpty(code)) {
              code = "BatchException";
            }
            if (!StringUtil.isNullOrEmpty(message)) {
              err = ErrorFactory2.create(code, message, new Object[0]);
            }
          }
        }
        // An exception from running the group query takes precedence over the per-row error, so
        // every state of a failed group carries that same exception.
        Exception error = exception != null ? exception : err;
        qs.setState(success ? 1 : 0);
        qs.setError(error);
        if ((verbosity > 0) && (error != null)) {
          this.connection.onProgress(ErrorUtil.format(error), 0);
        }
      }
    }
  }
  
  /**
   * Order follows the Hashtable's key enumeration, not addBatch order.
   */
  private SqlBuilder[] collectBatches(int type)
  {
    List<SqlBuilder> list = new ArrayList();
    if (this.batches != null)
    {
      Enumeration keys = this.batches.keys();
      while (keys.hasMoreElements())
      {
        String key = (String)keys.nextElement();
        
        SqlBuilder sqlBuilder = this.batches.get(key);
        if (sqlBuilder.getType() == type) {
          list.add(sqlBuilder);
        }
      }
    }
    return list.toArray(new SqlBuilder[list.size()]);
  }
  
  /**
   * Field list first, then the filter comparisons; both append into the same builders, so they
   * form one comma-separated list.
   */
  private static void appendColumns(ParsedStatement ps, StringBuilder fieldList, StringBuilder values)
    throws Exception
  {
    AbstractFieldNode buffer = ps.getBuffer();
    appendFieldList(buffer.getFieldList(), fieldList, values);
    appendCondition(buffer.getFilter(), fieldList, values);
  }
  
  private static void appendFieldList(CloneableList<NamedEntity> fieldList, StringBuilder columns, StringBuilder values)
    throws Exception
  {
    Iterator<NamedEntity> it = fieldList.iterator();
    while (it.hasNext())
    {
      NamedEntity col = it.next();
      // The separator test reads columns, which appendCondition shares, so a comma goes in
      // whenever anything precedes this column.
      if (columns.length() > 0)
      {
        columns.append(", ");
        values.append(", ");
      }
      columns.append("[").append(col.getPrimaryName()).append("]");
      // Anonymous fields are cast to TypedFunctionItem and their value string goes in unquoted.
      // Other fields become NULL or a quoted, escaped literal.
      if (col.isAnonymous())
      {
        TypedFunctionItem expr = (TypedFunctionItem)col;
        values.append(expr.getValueString());
      }
      else
      {
        TypedValue value = col.resolveLibrary();
        if (value.getDataType() == DataType.NULL) {
          values.append("NULL");
        } else {
          values.append("'").append(escapeLiteral(value.asString(""))).append("'");
        }
      }
    }
  }
  
  /**
   * Only comparisons that name a column add anything. Both sides are inspected the same way, and
   * the right side overrides a value of the same kind found on the left. Example: column id
   * compared with a value whose text is O'Brien adds [id] to columns and 'O''Brien' to values.
   */
  private static void appendCondition(BaseExpression condition, StringBuilder columns, StringBuilder values)
    throws Exception
  {
    if ((condition instanceof ComparisonExpression))
    {
      ComparisonExpression comparison = (ComparisonExpression)condition;
      
      String columnName = null;
      String cellRef = null;
      TypedValue literal = null;
      if (comparison.isLeftCellRef()) {
        cellRef = ((CellReference)comparison.getLeft()).getName();
      } else if ((comparison.getLeft() instanceof TypedFunctionItem)) {
        columnName = ((TypedFunctionItem)comparison.getLeft()).getPrimaryName();
      } else if ((comparison.getLeft() instanceof CellReference)) {
        literal = ((CellReference)comparison.getLeft()).getLiteral();
      } else if ((comparison.getLeft() instanceof FunctionSymbol)) {
        literal = ((FunctionSymbol)comparison.getLeft()).getType();
      }
      if (comparison.isRightCellRef()) {
        cellRef = ((CellReference)comparison.getRight()).getName();
      } else if ((comparison.getRight() instanceof TypedFunctionItem)) {
        columnName = ((TypedFunctionItem)comparison.getRight()).getPrimaryName();
      } else if ((comparison.getRight() instanceof CellReference)) {
        literal = ((CellReference)comparison.getRight()).getLiteral();
      } else if ((comparison.getRight() instanceof FunctionSymbol)) {
        literal = ((FunctionSymbol)comparison.getRight()).getType();
      }
      if (!StringUtil.isNullOrEmpty(columnName))
      {
        if (columns.length() > 0)
        {
          columns.append(", ");
          values.append(", ");
        }
        columns.append("[").append(columnName).append("]");
        // A cell reference name is appended as is, without quotes.
        if (cellRef != null) {
          values.append(cellRef);
        } else if (literal.getDataType() == DataType.NULL) {
          values.append("NULL");
        } else {
          values.append("'").append(escapeLiteral(literal.asString(""))).append("'");
        }
      }
    }
    else if ((condition instanceof LogicalExpression))
    {
      // Logical groups are walked left then right whatever their operator, so OR branches
      // contribute columns too.
      LogicalExpression group = (LogicalExpression)condition;
      if ((group.getLeft() instanceof BaseExpression)) {
        appendCondition((BaseExpression)group.getLeft(), columns, values);
      }
      if ((group.getRight() instanceof BaseExpression)) {
        appendCondition((BaseExpression)group.getRight(), columns, values);
      }
    }
  }
  
  /**
   * Doubles each single quote for SQL string literals, e.g. it's becomes it''s; null becomes an
   * empty string.
   */
  private static String escapeLiteral(String text)
  {
    if (text == null) {
      return "";
    }
    return text.replace("'", "''");
  }
  
  /**
   * With no provider, auto-commit is treated as off, so executeBatch leaves it alone.
   */
  private boolean isAutoCommitEnabled()
    throws Exception
  {
    ConnectionProperties props = this.connection.getProvider();
    if (props != null) {
      return props.isAutoCommit();
    }
    return false;
  }
  
  /**
   * Returns whether a provider was there to change; executeBatch uses this to decide whether to
   * restore auto-commit.
   */
  private boolean setAutoCommit(boolean autoCommit)
    throws Exception
  {
    ConnectionProperties props = this.connection.getProvider();
    if (props != null)
    {
      props.setAutoCommit(autoCommit);
      return true;
    }
    return false;
  }
}
