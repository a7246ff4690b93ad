/*
 * DataSource that hands connection requests to whichever registered JDBC driver accepts the stored
 * URL. The constructor loads the driver class first so that the driver can register itself with
 * DriverManager. getReference stores the URL so that a JNDI object factory can rebuild an equal
 * data source.
 */
package cdata.jdbc.csv;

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

/**
 * <p>This class can be used to retrieve a connection to the driver.</p>
 */
public class CSVDataSource implements Referenceable, DataSource {

  private String url;
  private PrintWriter logWriter;

  /**
   * A missing driver class is rethrown as an unchecked RuntimeException, so a bad class name fails
   * at construction rather than at getConnection.
   */
  public CSVDataSource(String drvClassName, String url) {
    try {
      Class.forName(drvClassName);
      this.url = url;
    } catch (Exception e) {
      throw new RuntimeException(e.getMessage(),e);
    }
  }

  public Connection getConnection() throws SQLException {
    // DriverManager.getDriver throws SQLException when no registered driver accepts the URL; with
    // empty properties, any credentials must come from the URL itself.
    return DriverManager.getDriver(url).connect(url, new Properties());
  }

  public Connection getConnection(String userName, String password)throws SQLException {
    Properties props = new Properties();
    // A null user name or password is left out of the properties rather than stored.
    if (userName != null)
      props.setProperty("user", userName);
    if (password != null)
      props.setProperty("password", password);
    return DriverManager.getDriver(url).connect(url, props);
  }

  public PrintWriter getLogWriter() throws SQLException {
    return this.logWriter;
  }

  public void setLogWriter(PrintWriter out) throws SQLException {
    this.logWriter = out;
  }

  /**
   * The timeout passed in is discarded, and getLoginTimeout always reports 0.
   */
  public void setLoginTimeout(int seconds) throws SQLException {}

  public int getLoginTimeout() throws SQLException{
    return 0;
  }

    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return null;
    }

  /**
   * Returns this cast to T without checking iface, so a mismatch shows up only when the caller
   * uses the result.
   */
  public <T> T unwrap(Class<T> iface) throws SQLException {
    return (T)this;
  }

  public boolean isWrapperFor(Class iface) throws SQLException {
    return iface.isInstance(this);
  }

  public Reference getReference() {
    return buildReference("cdata.jdbc.csv.CSVDataSource");
  }

  /**
   * The reference carries the actual class name, the object factory name, a "class" address and
   * the "_url" address; a null className omits "class", which the factory needs to accept the
   * reference.
   */
  private Reference buildReference(String className) {
    Reference ref = new Reference(getClass().getName(),
        "cdata.jdbc.csv.CSVDataSourceObjectFactory", null);
    if (null != className) {
      ref.add(new StringRefAddr("class", className));
    }
    ref.add(new StringRefAddr("_url", url));
    return ref;
  }

}
