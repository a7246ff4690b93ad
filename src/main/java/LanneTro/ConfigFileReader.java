/*
 * Disables the SessionRegistry entry named by the query's kill text, if non-empty, and returns an
 * empty cursor; timing and post-processing do nothing.
 */
package LanneTro;

class ConfigFileReader extends BaseStatement {
  protected void recordStartTime() throws Exception {
  }
  protected QueryResult postProcess(QueryResult result) throws Exception {
    return result;
  }
  protected QueryResult executeStatement() throws Exception {
    String name = query.getKill().getQueryText();
    if(!StringUtil.isNullOrEmpty(name)){
      SessionRegistry.setEnabled(name, false);
    }
    return new ListCursor(0);
  }
}
