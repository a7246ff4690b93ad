/*
 * Builds an insert statement over all given columns and fills a RecordSet through a prepared
 * statement on the database connection.
 */
package LanneTro;

import java.sql.PreparedStatement;

class RawQueryExecutor extends JdbcStatementExecutor {
  public RawQueryExecutor(ConnectionFactory2 c, ResultHandler s) {
    super(c, s);
  }

  @Override
  protected String buildSql(SqlIdentifier table, ColumnInfo2[] allCols) throws Exception {
    ExpressionList items = new ExpressionList<>();
    for (int i = 0; i < allCols.length; i++) {
      // Parameters are numbered from 1 in column order, so three columns bind @p1, @p2 and @p3.
      items.add(new ColumnRef2(allCols[i].getName(), new ResourceBinding("@p" + (i + 1))));
    }
    InsertStatement2 stmt = new InsertStatement2(null);
    stmt.setTable(table);
    stmt.setColumns(items);
    return this.database.renderExpression(stmt);
  }

  @Override
  public RecordSet loadCache(QueryResult newCondition, SqlIdentifier basicTable, ColumnInfo2[] request, ExecutionOptions options) throws Exception {
    PreparedStatement pstmt = null;
    try {
      RecordSet data = null;
      // Code that locks the same connection object runs one at a time; options are cloned so a
      // negative timeout is raised to 0 without changing the caller's copy.
      synchronized (this.database.getConnection()) {
        pstmt = prepare(basicTable, newCondition.getColumns());
        ExecutionOptions op2 = options.clone();
        if (op2.timeout < 0)
          op2.timeout = 0;
        data = fillCache(pstmt, newCondition, request, op2);
      }
      return (data != null) ? data : new RecordSet();
    }
    finally {
      if (pstmt != null)
        pstmt.close();
    }
  }
}
