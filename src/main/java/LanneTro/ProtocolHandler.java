/*
 * Declares session, config and process; each default method just forwards to one of these three,
 * so implementers supply only those.
 */
package LanneTro;

public interface ProtocolHandler
{
  public FunctionCall2 getSession();
  public Database getConfig();
  public Object process(Object cls) throws Exception;

  default Database getDatabase() { return getConfig(); }
  default FunctionCall2 getResultType() { return getSession(); }
  default Object fetchValue(QueryResult result) throws Exception { return process(result); }
  default Object evaluate(MetadataRow row) throws Exception { return process(row); }
}
