package LanneTro;

/**
 * A service a provider registers to split a query into several queries whose results are read one
 * after another.
 */
public interface QuerySlicer {
  /**
   * @return the slices, or an empty array when the query is read whole.
   */
  public PreparedHandle[] slice(RedisConnection2 connection, PreparedHandle query) throws Exception;
}
