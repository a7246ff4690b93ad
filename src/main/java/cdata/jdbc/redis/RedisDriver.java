package cdata.jdbc.redis;

import LanneTro.ConnectionPool;
import LanneTro.ConnectionStringBuilder;
import LanneTro.DataException;
import LanneTro.RedisConnection2;
import LanneTro.ServiceException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver for Redis. It registers itself with the DriverManager when loaded, accepts
 * jdbc:redis: URLs and opens a RedisConnection over the connection string that follows the prefix
 * (Name=Value;...).
 */
public class RedisDriver implements Driver {
  private static final String URL_PREFIX = "jdbc:redis:";

  static {
    try {
      DriverManager.registerDriver(new RedisDriver());
    } catch (SQLException e) {
      throw new RuntimeException(e.getMessage(), e);
    }
  }

  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url))
      return null;
    StringBuilder connectionString = new StringBuilder(url.substring(URL_PREFIX.length()));
    for (String name : info.stringPropertyNames())
      connectionString.append(';').append(name).append('=').append(info.getProperty(name));
    try {
      ConnectionPool.initialize("Redis");
      return new RedisConnection((RedisConnection2) ConnectionPool.instance.lookup(ConnectionStringBuilder.buildConnectionString(connectionString.toString())));
    } catch (SQLException e) {
      throw e;
    } catch (Exception e) {
      throw new DataException(ServiceException.messageOf(e));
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
