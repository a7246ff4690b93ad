package LanneTro;

/**
 * The MySQL dialect under the name of the own MySQL JDBC driver.
 */
class MySqlConnectionDriver extends MysqlDialect {
  public static final String DRIVER_CLASS_NAME = "cdata.jdbc.mysql.MySQLDriver";

  @Override
  public String defaultDriverName() {
    return DRIVER_CLASS_NAME;
  }

  @Override
  protected Dialect2 createDialect() {
    return new MySqlConnectionDriver();
  }
}
