/*
 * Runs an upsert through a prepared statement that the database object builds from the target
 * identifier and the query's columns; buildSql returns null, and prepare asks the database
 * directly.
 */
package LanneTro;

import java.sql.PreparedStatement;

class UpsertExecutor extends JdbcStatementExecutor
{
  public UpsertExecutor(ConnectionFactory2 factory, ResultHandler session)
  {
    super(factory, session);
  }

  @Override
  public RecordSet loadCache(QueryResult queryResult, SqlIdentifier fromItem, ColumnInfo2[] columns, ExecutionOptions options) throws Exception {
    RecordSet recordSet = null;
    PreparedStatement statement = null;
    try {
      // Preparing and filling run while holding the connection's monitor, so other code
      // synchronizing on the same connection cannot interleave. The finally block closes the
      // statement even when fillCache throws.
      synchronized (this.database.getConnection()) {
        statement = prepare(fromItem, queryResult.getColumns());

        // The clamped timeout is set on the copy, which fillCache receives.
        ExecutionOptions copy = options.clone();
        if (copy.timeout < 0) {
          copy.timeout = 0;
        }

        recordSet = fillCache(statement, queryResult, columns, copy);
      }
    }
    finally {
      if (statement != null) {
        statement.close();
      }
    }
    // A null result from fillCache becomes an empty RecordSet, so callers never receive null.
    if (recordSet == null) {
      recordSet = new RecordSet();
    }

    return recordSet;
  }

  @Override
  protected String buildSql(SqlIdentifier fromItem, ColumnInfo2[] columns) throws Exception
  {
    return null;
  }

  @Override
  protected PreparedStatement prepare(SqlIdentifier fromItem, ColumnInfo2[] columns)
    throws Exception
  {
    if (this.logger != null) {
      this.logger.log(4, "", "Preparing upsert statement.");
    }
    return this.database.prepareUpsertStatement(fromItem, columns);
  }
}
