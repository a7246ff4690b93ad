/*
 * MySQL dialect whose default driver is the class named in driverClassName, and whose
 * createDialect returns a new instance of this same type.
 */
package LanneTro;

class CloudSqlDriver extends MysqlDialect {
  public static final String driverClassName = "com.google.cloud.sql.Driver";

  @Override
  public String defaultDriverName() {
    return driverClassName;
  }

  @Override
  protected Dialect2 createDialect() {
    return new CloudSqlDriver();
  }
}
