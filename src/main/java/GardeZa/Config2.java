package GardeZa;

/**
 * A statement of the data connection, as the query cache and the statements built on it name it.
 */
public abstract class Config2 extends AbstractDataStatement {

  public SqlText getStatement() { return getQuery(); }

  public InputStreamOpener getStreamOpener() throws Exception { return getBinaryHandler(); }

  public ExecutionContext getContext() { return getParameters(); }
}
