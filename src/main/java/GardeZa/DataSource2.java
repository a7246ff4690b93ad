/*
 * Gives an execution context, query settings and tree nodes found by a dn string.
 */
package GardeZa;

import java.util.List;

public interface DataSource2
{
  public ExecutionContext getStorage();
  public List<TreeNode> findEntries(String dn) throws Exception;
  public QueryClauses getSettings();
}
