/*
 * Database metadata that inherits all catalog behaviour and only fixes the product name, the
 * product version string and the driver version numbers; the major and minor numbers 18 and 0
 * match the "18.0" version string.
 */
package cdata.jdbc.redis;

import LanneTro.BaseConnection;
import LanneTro.DatabaseMetaDataBase;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class RedisDatabaseMetaData extends DatabaseMetaDataBase implements DatabaseMetaData {
  
  public RedisDatabaseMetaData(BaseConnection connection) {
    super(connection);
  }
  
  public String getDatabaseProductName() throws SQLException {
    return "Brightwater JDBC Driver for Redis 2018";
  }
  
  public String getDatabaseProductVersion() throws SQLException {
    return "18.0.6684";
  }
  
  public int getDriverMajorVersion() {
    return 18;
  }
  
  public int getDriverMinorVersion() {
    return 0;
  }
  
  public String getDriverVersion() throws SQLException {
    return "18.0";
  }
}
