/*
 * Runs a statement that changes data, reads the returned cursor into a list of records, and in
 * postProcess may swap those records for per-row status rows from the connection's LastResultInfo
 * table. runQuery refuses to run on a read-only connection unless the connection is internal. It
 * then executes either the prepared query or a new Query built from query2, drops the cached table
 * for columnSpec, and returns a ResultSlice holding the records and row count. postProcess builds
 * a Transaction around the final result and stores it on the connection.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

class BatchExecutor extends AbstractDataStatement {
  
  private int rowCount = 0;

  @Override
  protected ResultCursor runQuery() throws Exception {
    // In read-only mode only internal connections get through; any other caller gets an
    // ExecuteException before anything runs.
    if (connection.getBoolean("readonly", false)) {
      if (! connection.isInternal())
        throw ErrorFactory2.create("ExecuteException", 
            "The read-only data source supports only SELECT queries.", 
            new Object[] {});
    }
    
    ConnectionProperties connectionProps = connection.getProperties();
    ResultCursor rs;
    if (this.preparedQuery != null)
      rs = connectionProps.execute(preparedQuery, parameters, fetchSize);
    else {
      // columnSpec is refreshed only on this path; the prepared path keeps whatever value it
      // already holds, and updateStatistics reads that value.
      columnSpec = getColumnSpec();
      rs = connectionProps.execute(new Query(query2, queryOptions), parameters, fetchSize);
    }
    
    // A null cursor counts as zero rows.
    rowCount = rs == null ? 0 : rs.getRowCount();
    updateStatistics();
    try {
      return new ResultSlice(readRecords(rs), rowCount);
    }
    finally {
      // The cursor is closed after its records are copied into the slice, and any failure while
      // closing is ignored.
      try { rs.close(); } catch (Exception e) { }
    }
  }

  @Override
  protected void refreshColumns() throws Exception {
    // Datetime parameters are formatted before the filters run, and columnSpec is rebuilt only
    // when applyFilters reports a change.
    formatDatetimeParams();
    if (applyFilters())
      columnSpec = getColumnSpec();
  }

  @Override
  protected void setUp() throws Exception {
    super.setUp();
  }

  @Override
  protected ResultCursor postProcess(ResultCursor resultSet) throws Exception {
    ResultCursor rs = super.postProcess(resultSet);
    Transaction transaction = new Transaction(connection, columnSpec, query2);
    
    // The swap needs a statement with a target, a ResultSlice result and a LastResultInfo table in
    // the connection's result info.
    if (getSource() && rs instanceof ResultSlice && connection.getResultInfo().tableExists("LastResultInfo")) {
      List sourceCursor = new ArrayList();
      ConnectionSettings4[] sourceIds = connection.getResultInfo().queryRows("LastResultInfo");
      if (sourceIds != null) {
        for (ConnectionSettings4 sourceId : sourceIds) {
          Object batchId = getAttribute("batchid");
          if (batchId != null)
            sourceId.setValue("Batch", batchId.toString());
          // Each status row gets the batch id when the batchid attribute is set, plus the
          // operation name and a message derived from its Success and error columns.
          sourceId.setValue("Operation", this.getOperationName());
          sourceId.setValue("Message", this.getRowStatus(sourceId));
          sourceCursor.add(sourceId);
        }
      }
      // The row count of the original result is kept even though the rows are replaced.
      rs = new ResultSlice(sourceCursor, rs.getRowCount());
    }
    
    // The transaction gets a copy of the slice. A result that is not a slice leaves the
    // transaction without results, but it is still stored on the connection.
    if (rs instanceof ResultSlice)
      transaction.setResults(new ResultSlice((ResultSlice)rs));
    
    connection.setTransaction(transaction);
    
    return rs;
    
  }
  
  @Override
  public boolean applyFilters() throws Exception {
    // For connections that are not internal, a LiteralFormatter may rewrite query2; when it does,
    // setQuery is applied again before the base filters run.
    if (!connection.isInternal() && new LiteralFormatter(connection).rewriteStatement(query2))
      setQuery(query2);
    
    return super.applyFilters();
  }
  
  protected boolean getSource() {
    return query2 != null && query2.getStatement() != null && query2.getStatement().getTarget() != null;
  }
  
  ///// Helpers /////
  
  private List<ConnectionSettings4> readRecords(ResultCursor rs) throws Exception {
    // A ResultSlice already holds its rows, so they are returned directly. Otherwise rows are read
    // while the cursor reports open, and a null cursor yields an empty list.
    if (rs instanceof ResultSlice) {
      ResultSlice cacheCursor = (ResultSlice) rs;
      return cacheCursor.getAllRows();
    }
    List<ConnectionSettings4> list = new ArrayList<ConnectionSettings4>();
    
    while (rs != null && rs.isOpen()) {
      ConnectionSettings4 context = ContextFactory.newContext();
      Column[] cols = rs.getRows();
      for (Column col : cols) {
        Object obj = rs.getObject(col.getOrdinal());
        String name = col.getName();
        String value = null;
        if (obj != null) {
          value = obj.toString();
        }
        // Column names are normalized, and each value is stored as its string form, with nulls
        // kept as null.
        context.setValue(StringUtil2.normalizeName(name), value);
      }
      list.add(context);
    }
    
    return list;
  }
  
  private void updateStatistics() throws ApiException2 {
    CacheManager cache = connection.getMetadataCache();
    // This acts only when the metadata cache has a query cache, and columnSpec must be set by
    // then.
    if (cache.queryCache != null)
      cache.queryCache.dropTable(columnSpec.getTableName());
  }

  private String getOperationName() {
    String operation = "";
    // Any BatchExecutor, subclasses included, matches this first test, so the name returned is
    // INSERTED.
    if (this instanceof BatchExecutor)
      operation = "INSERTED";
    else if (this instanceof KeyedUpdateCommand)
      operation = "UPDATED";
    else if (this instanceof DeleteStatement2)
      operation = "DELETED";
    else if (this instanceof SyncTask)
      operation = "UPSERTED";
    
    return operation;
  }

  private String getRowStatus(ConnectionSettings4 sourceId) throws Exception {
    String message = "";
    String success = sourceId.getValue("Success");
    String error = sourceId.getValue("ErrorMessage");
    String errorStatusCode = sourceId.getValue("ErrorStatusCode");
    // A row counts as failed when Success is false or an error message is present. With no status
    // code the message is FAILED; otherwise it is the code and error joined by a colon, so code
    // 400 and error Bad give 400:Bad. Rows that succeed get an empty message.
    if (StringUtil2.sameText("false", success) || !StringUtil2.isNullOrEmpty(error)) {
      if (StringUtil2.isNullOrEmpty(errorStatusCode))
        message = "FAILED";
      else {
        message = errorStatusCode + ":" + error;
      }
    }
    return message;
  }
}
