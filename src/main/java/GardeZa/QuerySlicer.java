package GardeZa;

/**
 * A service a provider registers to split a query into several queries whose results are read one
 * after another.
 */
public interface QuerySlicer {
  /**
   * @return the slices, or an empty array when the query is read whole.
   */
  public Query[] slice(AbstractCsvConnection connection, Query query) throws Exception;
}
