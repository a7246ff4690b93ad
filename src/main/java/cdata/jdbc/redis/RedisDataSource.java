/*
 * Minimal javax.sql.DataSource that keeps one JDBC URL and opens connections through whichever
 * DriverManager driver accepts that URL. The constructor loads the driver class by name, which
 * runs the class's static initialisation before any getConnection call. For JNDI it describes
 * itself as a Reference that holds the URL, and RedisDataSourceObjectFactory turns that Reference
 * back into an instance.
 */
package cdata.jdbc.redis;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

import javax.naming.Reference;
import javax.naming.Referenceable;
import javax.naming.StringRefAddr;
import javax.sql.DataSource;

public class RedisDataSource implements Referenceable, DataSource {
  private String url;
  private PrintWriter logWriter;
  
  /**
   * A failure to load the driver class is rethrown as an unchecked RuntimeException that wraps the
   * cause, so construction does not complete without the driver class.
   */
  public RedisDataSource(String driverName, String url) {
    try {
      Class.forName(driverName);
      this.url = url;
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(), e);
    } 
  }
  
  /**
   * Passes an empty property set, so the only connection settings are those the URL itself
   * carries.
   */
  public Connection getConnection() throws SQLException {
    return DriverManager.getDriver(url).connect(url, new Properties());
  }
  
  /**
   * A null username or password is left out instead of being set, because Properties, as a
   * Hashtable, rejects null values.
   */
  public Connection getConnection(String username, String password) throws SQLException {
    Properties props = new Properties();
    if (username != null)
      props.setProperty("user", username);
    if (password != null)
      props.setProperty("password", password);
    return DriverManager.getDriver(url).connect(url, props);
  }
  
  public PrintWriter getLogWriter() throws SQLException {
    return logWriter;
  }
  
  public void setLogWriter(PrintWriter out) throws SQLException {
    this.logWriter = out;
  }
  
  /**
   * The timeout is neither stored nor applied, and getLoginTimeout always reports 0.
   */
  public void setLoginTimeout(int seconds) throws SQLException {}
  
  public int getLoginTimeout() throws SQLException {
    return 0;
  }
  
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    return null;
  }
  
  /**
   * Casts this to T without checking the requested class; isWrapperFor is the method that actually
   * tests it.
   */
  public <T> T unwrap(Class<T> c) throws SQLException {
    return (T)this;
  }
  
  public boolean isWrapperFor(Class c) throws SQLException {
    return c.isInstance(this);
  }
  
  public Reference getReference() {
    return createReference("cdata.jdbc.redis.RedisDataSource");
  }
  
  /**
   * The reference names RedisDataSourceObjectFactory as its factory and carries two string
   * addresses. "class" must equal the RedisDataSource class name for that factory to accept it,
   * and "_url" holds the URL.
   */
  private Reference createReference(String className) {
    Reference ref = new Reference(getClass().getName(), "cdata.jdbc.redis.RedisDataSourceObjectFactory", null);
    if (null != className)
      ref.add(new StringRefAddr("class", className)); 
    ref.add(new StringRefAddr("_url", url));
    return ref;
  }
}
