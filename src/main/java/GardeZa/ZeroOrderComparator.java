/*
 * Synchronizer whose compareSizes always returns 0, so every local and remote column size compares
 * as equal.
 */
package GardeZa;

class ZeroOrderComparator extends SchemaSynchronizer
{
  public ZeroOrderComparator(AbstractJdbcConnection conn, ValueSink log)
  {
    super(conn, log, 1);
  }

  @Override
  protected int compareSizes(Column local, Column remote)
  {
      return 0; // no size comparison.
  }
}
