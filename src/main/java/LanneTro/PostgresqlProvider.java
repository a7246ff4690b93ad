/*
 * Postgresql dialect that reports a fixed JDBC driver class name and creates new instances of
 * itself.
 */
package LanneTro;

class PostgresqlProvider extends PostgresqlDialect {
  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.postgresql.PostgresqlDriver";

  @Override
  public String defaultDriverName() {
    return DRIVER_CLASS_NAME;
  }

  @Override
  protected Dialect2 createDialect() {
    return new PostgresqlProvider();
  }
}
