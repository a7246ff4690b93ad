package cdata.jdbc.csv;

import GardeZa.AbstractCsvConnection;
import GardeZa.ConnectionStringBuilder;
import GardeZa.ErrorUtil;
import GardeZa.GeneralSqlException;
import GardeZa.PooledConnectionFactory;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * <p>The JDBC driver for CSV. It registers itself with the DriverManager when loaded, accepts
 * jdbc:csv: URLs and opens a CSVConnection over the connection string that follows the prefix
 * (Name=Value;...).</p>
 */
public class CSVDriver implements Driver {

  private static final String URL_PREFIX = "jdbc:csv:";

  static {
    try {
      DriverManager.registerDriver(new CSVDriver());
    } catch (SQLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    StringBuilder connectionString = new StringBuilder(url.substring(URL_PREFIX.length()));
    for (String name : info.stringPropertyNames()) {
      connectionString.append(';').append(name).append('=').append(info.getProperty(name));
    }
    try {
      PooledConnectionFactory.createDefault("CSV");
      return new CSVConnection((AbstractCsvConnection) PooledConnectionFactory.defaultFactory.load(ConnectionStringBuilder.buildConnectionString(connectionString.toString())));
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new GeneralSqlException(ErrorUtil.getErrorMessage(e));
    }
  }

  public boolean acceptsURL(String url) {
    return url != null && url.toLowerCase().startsWith(URL_PREFIX);
  }

  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  public int getMajorVersion() {
    return 18;
  }

  public int getMinorVersion() {
    return 0;
  }

  public boolean jdbcCompliant() {
    return false;
  }

  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
