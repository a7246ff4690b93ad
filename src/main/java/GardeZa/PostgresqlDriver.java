package GardeZa;

/**
 * Database dialect for the PostgreSQL JDBC driver.
 */
class PostgresqlDriver
    extends HsqlDialect
{
  /**
   * The fully qualified name of JDBC driver which is used to connect to the postgresql database.
   */
  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.postgresql.PostgresqlDriver";

  /**
   * Returns the driver class name.
   *
   * @return the driver class name
   */
  @Override
  public String getDriverClassName()
  {
    // Name under which the JDBC driver class is loaded for this dialect.
    return DRIVER_CLASS_NAME;
  }

  /**
   * Returns a new instance of this class.
   *
   * @return the new instance
   */
  @Override
  protected DatabaseDialect createInstance()
  {
    // Each call returns a new dialect object, so no state is shared between instances.
    return new PostgresqlDriver();
  }
}
