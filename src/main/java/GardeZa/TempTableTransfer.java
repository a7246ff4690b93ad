/*
 * Bulk-loads rows through a temporary copy of the target table. The copy is created, filled by a
 * prepared insert through cacheRows and merged into the target, all while holding the lock of the
 * session's connection. The finally block drops the temporary table whether or not the load
 * succeeded, and a failed drop is only logged. An empty BulkResult is returned when cacheRows
 * yields none.
 */
package GardeZa;

import java.sql.PreparedStatement;

class TempTableTransfer extends BatchCacheWriter {

  public TempTableTransfer(AbstractJdbcConnection session, ValueSink reporter) {
    super(session, reporter);
  }

  @Override
  public BulkResult execute(ResultCursor dataReader, TableRef table, Column[] columns, CacheSettings options)
      throws Exception {
    TableRef tempTable = null;
    BulkResult execResult = null;
    PreparedStatement ps = null;

    try {
      if (logger != null) {
        logger.addList(5, "[Temporary Table Mode] ",
                             "Begin to transfer rows into the table {0}.",
                             new String[]{table.getQuotedName('[', ']')});
      }
      synchronized (session.getConnection()) {
        // The requested name is the target's name plus a fixed suffix, and createTempTable returns
        // the reference used afterwards. tempTable is assigned before creation runs, so a failure
        // inside createTempTable still makes the finally block try to drop that name.
        tempTable = new TableRef(table.getCatalog(), table.getSchema(),
                                         table.getTable() + "(vendor_temporary_table)");
        tempTable = session.createTempTable(table, tempTable, true);

        if (logger != null) {
          logger.addList(5, "[Temporary Table Mode] ",
                               "The temporary table {0} was created. ",
                               new String[]{tempTable.getQuotedName('[', ']')});
        }
        ps = this.prepare(tempTable, dataReader.getRows());

        // Cloning leaves the caller's options unchanged; a negative transactionSize becomes 500
        // batches, so batchSize 200 gives 100000.
        CacheSettings copiedOptions = options.clone();
        if (copiedOptions.transactionSize < 0) {
          copiedOptions.transactionSize = copiedOptions.batchSize * 500;
        }
        execResult = this.cacheRows(ps, dataReader, columns, copiedOptions);
        if (logger != null) {
          logger.addList(5, "[Temporary Table Mode] ",
                               "{0} row(s) is inserted into the temporary table {1}",
                               new String[]{(execResult == null ? "0" : execResult.affectedRows + ""),
                               tempTable.getQuotedName('[', ']')});
        }
        // options.inTransaction becomes mergeTable's autocommit flag and so decides whether the
        // merge gets its own transaction.
        this.mergeTable(tempTable, table, options.inTransaction);
        if (logger != null) {
          logger.addList(5, "[Temporary Table Mode] ",
                                          "Merge rows from table {0} to {1}",
                                          new String[]{tempTable.getQuotedName('[', ']'),
                                          table.getQuotedName('[', ']')});
        }
      }

      if (logger != null)
        logger.addList(5, "[Temporary Table Mode] ",
                             "{0} row(s) is inserted/updated into the table {1}.",
                             new String[]{
                             (execResult == null ? "0" : execResult.affectedRows + ""),
                             table.getQuotedName('[', ']')});

    }
    catch (Exception ex) {
      if (logger != null)
        logger.addText(5, "[Temporary Table Mode] ", "Unable to transfer rows. " + StringUtil.getErrorMessage(ex));
      // The exception is rethrown unchanged after logging, and the finally block still drops the
      // table and closes ps.
      throw ex;
    }
    finally {
      if (tempTable != null) {
        try {
          SqlUtil.dropTable(session, tempTable);
          if (logger != null)
            logger.addList(5, "[Temporary Table Mode] ",
                                 "The temporary table {0} is deleted.",
                                 new String[]{tempTable.getQuotedName('[', ']')});
        }
        catch (Exception ex) {
          if (logger != null)
            logger.addList(2, "[Temporary Table Mode] ",
                                 "Unable to delete the temporary table: {0}. Error: {1}",
                                 new String[]{tempTable.getQuotedName('[', ']'), StringUtil.getErrorMessage(ex)});
        }
      }
      if (ps != null)
        ps.close();
    }
    if (execResult == null)
      execResult = new BulkResult();

    return execResult;
  }

  @Override
  protected String buildSql(TableRef tableName, Column[] columns) throws
      Exception {
    CloneableList<TypedFunctionItem> items = new CloneableList<TypedFunctionItem> ();
    for (int i = 0; i < columns.length; i++) {
      items.add(new TypedFunctionItem(columns[i].getColumnName(),
          new CellReference("@p" + (i + 1))));
    }
    InsertCommand post = new InsertCommand(null);
    post.setTable(tableName);
    post.setItems(items);
    return session.buildSql(post);
  }

  /**
   * With autocommit false the merge runs bare. With it true, the merge is wrapped in begin, then
   * commit or rollback, and the lock is released only if acquireMergeLock reported taking it; the
   * transaction begins either way.
   */
  private void mergeTable(TableRef from, TableRef to, boolean autocommit) throws
      Exception {
    // Prepare and merge database
    boolean isTransacted = false;
    if (autocommit) {
      isTransacted = acquireMergeLock();
    }
    if (autocommit) {
      session.beginTransaction();
    }
    try {
      session.mergeTable(from, to);
      if (autocommit) {
        session.commitTransaction();
      }
    }
    catch (Exception ex) {
      if (autocommit) {
        session.rollbackTransaction();
      }
      throw ex;
    }
    finally {
      if (autocommit && isTransacted) {
        releaseMergeLock();
      }
    }
  }
}
