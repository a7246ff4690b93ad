package GardeZa;

/**
 * Resolves the functions a query calls by name.
 */
public interface ColumnFilter extends FileStore
{
  public ScalarFunction create(String name) throws Exception;

  public ScalarFunction open(String name) throws Exception;

  public void release(ScalarFunction function) throws Exception;

  public boolean isSameName(String tableName, String name);
}
