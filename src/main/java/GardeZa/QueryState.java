/*
 * Pairs a parsed statement with its execution context, both fixed at construction, and carries a
 * settable integer state, starting at zero, plus the last recorded exception, null until set.
 */
package GardeZa;

class QueryState {
  private ParsedStatement connection;
  private ExecutionContext statement;
  private int state;
  private Exception error;

  public QueryState(ParsedStatement connection, ExecutionContext statement){
    this.connection = connection;
    this.statement = statement;
    this.state = 0;
  }

  public ParsedStatement getConnection() {
    return connection;
  }

  public void setState(int state) {
    this.state = state;
  }

  public void setError(Exception error) {
    this.error = error;
  }

  public int getState() {
    return state;
  }

  public Exception getError() {
    return error;
  }

  public ExecutionContext getStatement() {
    return statement;
  }
}
