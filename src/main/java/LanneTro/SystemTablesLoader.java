/*
 * Executes by wrapping query and flags in a PreparedHandle and passing it, with parameters and
 * timeout, to the provider.
 */
package LanneTro;

class SystemTablesLoader extends BaseStatement {
  @Override
  protected QueryResult executeStatement() throws Exception {
    String resName = "sys_tables.rsd";

    PreparedHandle handle = new PreparedHandle(query, flags);
    return connection.getProvider().execute(handle, parameters, timeoutSeconds);
  }
}
