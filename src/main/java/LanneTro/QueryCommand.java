package LanneTro;

/**
 * Base for the statements that run one query as it is: executeStatement calls executeQuery, which
 * by default runs the query on the connection's driver.
 */
abstract class QueryCommand extends BaseStatement {

  @Override
  protected QueryResult executeStatement() throws Exception {
    return executeQuery();
  }

  /**
   * Runs the query through the connection's driver with the statement's parameters and timeout.
   */
  protected QueryResult executeQuery() throws Exception {
    Connection3 driver = connection.getDriver();
    return driver.execute(new PreparedHandle(query, getFlags()), parameters, getTimeoutSeconds());
  }
}
