package LanneTro;

/**
 * A service a provider registers to split a query into several queries whose results are read one
 * after another.
 */
public interface QuerySlicer {
  /**
   * @return the slices, or an empty array when the query is read whole.
   */
  public CallContext[] slice(RedisConnection2 connection, CallContext query) throws Exception;
}
