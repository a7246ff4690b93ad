package GardeZa;

/**
 * Base for the statements that run one query as they are: runQuery calls execute, which opens the
 * cursor. Preparing the statement runs the meta query check.
 */
abstract class QueryCommand extends AbstractDataStatement {

  @Override
  public void prepare() throws Exception {
    validateMetaQuery();
  }

  /**
   * Prepares the statement; subclasses check the statement after this.
   */
  protected void validateMetaQuery() throws Exception {
    super.prepare();
  }

  protected SqlText getSqlText() {
    return getQuery();
  }

  @Override
  protected ResultCursor runQuery() throws Exception {
    return execute();
  }

  protected ResultCursor execute() throws Exception {
    return openCursor();
  }

  /**
   * Runs the query through the connection's provider with the statement's parameters.
   */
  protected ResultCursor openCursor() throws Exception {
    return connection.getProvider().execute(new Query(query2, queryOptions), parameters, fetchSize);
  }
}
