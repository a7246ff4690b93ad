/*
 * MySQL dialect that reports the MariaDB JDBC driver class as its product name.
 */
package GardeZa;

class MariaDbDriver extends MySqlDialect {
  public final static String DRIVER_CLASS_NAME2 = "org.mariadb.jdbc.Driver";

  @Override
  protected DatabaseDialect createInstance() {
    return (new MariaDbDriver());
  }

  @Override
  public String getProductName() {
    return MariaDbDriver.DRIVER_CLASS_NAME2;
  }
}
