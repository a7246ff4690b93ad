package LanneTro;

/**
 * A data provider that runs parsed queries itself: it builds the cursors of a statement's tree and
 * hands on to the provider it wraps what it does not run.
 */
public interface ExecModel extends Connection3, ConnectionProperties2
{
  public RowSetCursor execute(AbstractStatement query, SqlIdentifier command, JoinType options) throws Exception;

  public QueryResult executeQuery(AbstractSelectQuery query, ParameterList params, int mode, QueryClauseTracker unsupported, BlockWriter writer) throws Exception;

  /**
   * Resets the session after an error.
   */
  public void reset() throws Exception;

  /**
   * The statement at the top of the parent chain.
   */
  public Statement3 getRoot();
}
