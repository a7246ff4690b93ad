/*
 * Wraps a lower-level connection object, dataConnection, as a JDBC Connection and passes statement
 * creation to RedisJDBCClassFactory. Each of createStatement, prepareStatement and prepareCall
 * first checks the license against the "rtk" property before the factory builds the statement. It
 * uses LicenseManager when a license is installed and LicenseChecker otherwise. run, the
 * PrivilegedExceptionAction entry point, obtains a Kerberos token and stores it in the same
 * property store that the other methods read. close either returns the underlying connection to
 * the shared pool or closes it, depending on the "useconnectionpooling" property.
 */
package cdata.jdbc.redis;

import LanneTro.BaseConnection;
import LanneTro.ConnectionPool;
import LanneTro.DataException;
import LanneTro.Database;
import LanneTro.FunctionRegistry;
import LanneTro.LicenseChecker;
import LanneTro.LicenseManager;
import LanneTro.LoggerRegistry;
import LanneTro.RedisConnection2;
import LanneTro.ServiceException;
import LanneTro.StatementFactory2;
import LanneTro.StringUtil;

import java.security.PrivilegedExceptionAction;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

public class RedisConnection extends BaseConnection implements Connection, PrivilegedExceptionAction<Boolean> {
  
  public RedisConnection(RedisConnection2 c) {
    super(c);
  }
  
  /**
   * Returns a new factory on every call, and each statement method calls it once, so statements
   * share no factory state.
   */
  public StatementFactory2 createClassFactory() {
    return new RedisJDBCClassFactory();
  }
  
  /**
   * Any failure while registering built-in functions reaches the caller as a DataException that
   * carries the original exception's message text.
   */
  public static void registerFunction(Database db) throws SQLException {
    try {
      FunctionRegistry.registerBuiltin(db);
    } catch(Exception e) {
      throw new DataException(ServiceException.messageOf(e));
    }
  }
  
  /**
   * Cursor options are validated before the license check, so an unsupported type, concurrency or
   * holdability fails without consulting the license at all.
   */
  public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    checkCursorOptions(resultSetType, resultSetConcurrency, resultSetHoldability);
    RedisConnection2 dataConnection = this.dataConnection;
    int[] remaining = new int[1];
    String runtimeKey = dataConnection.getProperty("rtk");
    // The result of neither license call is examined here, so a failed check can stop statement
    // creation only by throwing.
    if (LicenseManager.isLicensed()) {
      LicenseManager.verifyLicense(15, getClass(), runtimeKey, remaining);
    } else {
      LicenseChecker.checkRuntimeKey(15, getClass(), runtimeKey, remaining);
    }
    return createClassFactory().createStatement(this);
  }
  
  public PreparedStatement prepareStatement(String sql) throws SQLException {
    RedisConnection2 dataConnection = this.dataConnection;
    int[] remaining = new int[1];
    String runtimeKey = dataConnection.getProperty("rtk");
    if (LicenseManager.isLicensed()) {
      LicenseManager.verifyLicense(15, getClass(), runtimeKey, remaining);
    } else {
      LicenseChecker.checkRuntimeKey(15, getClass(), runtimeKey, remaining);
    }
    // Logging happens after the license check, so SQL from a rejected call never reaches the log;
    // 5 is the log level passed.
    dataConnection.log("PrepareStatement: [" + sql + "]", 5);
    return createClassFactory().createPreparedStatement(sql, this);
  }
  
  public CallableStatement prepareCall(String sql) throws SQLException {
    RedisConnection2 dataConnection = this.dataConnection;
    int[] remaining = new int[1];
    String runtimeKey = dataConnection.getProperty("rtk");
    if (LicenseManager.isLicensed()) {
      LicenseManager.verifyLicense(15, getClass(), runtimeKey, remaining);
    } else {
      LicenseChecker.checkRuntimeKey(15, getClass(), runtimeKey, remaining);
    }
    dataConnection.log("PrepareCall: [" + sql + "]", 5);
    return createClassFactory().createCallableStatement(sql, this);
  }
  
  /**
   * Builds a GSS-API context for the host-based service "HTTP@" plus the kerberosspn property,
   * using the SPNEGO mechanism OID. It requests mutual authentication, confidentiality, integrity,
   * replay detection and sequence detection. It then takes the first token from initSecContext
   * with empty input. The token is stored Base64-encoded under "kerberostoken". Any failure is
   * logged at level 0 and rethrown unchanged, so the true return value means a token was stored.
   */
  public Boolean run() throws Exception {
    RedisConnection2 dataConnection = this.dataConnection;
    try {
      String host = dataConnection.getProperty("kerberosspn");
      // A missing SPN becomes an empty string, which gives the bare service name "HTTP@".
      host = StringUtil.nullToDefault(host, "");
      
      GSSManager manager = GSSManager.getInstance();
      GSSName serverName = manager.createName("HTTP@" + host, GSSName.NT_HOSTBASED_SERVICE, new Oid("1.3.6.1.5.5.2"));
      GSSContext context = manager.createContext(serverName, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
      context.requestMutualAuth(true);
      context.requestConf(true);
      context.requestInteg(true);
      context.requestReplayDet(true);
      context.requestSequenceDet(true);
      byte[] token = context.initSecContext(new byte[0], 0, 0);
      dataConnection.setProperty("kerberostoken", StringUtil.toBase64(token));
      LoggerRegistry.getLogger(dataConnection.getProperty("logfile")).log(3, "Successfully obtained Kerberos Token. KerberosSPN=" + host);
    } catch (Exception e) {
      LoggerRegistry.getLogger(dataConnection.getProperty("logfile")).log(0, e.getMessage());
      throw e;
    }
    return true;
  }
  
  /**
   * Only opens the underlying connection, and any connect failure propagates to the caller
   * unchanged.
   */
  public void testConnection() throws Exception {
    dataConnection.connect();
  }
  
  public void setConnectionProperty(String propName, Object propValue) {
    dataConnection.setProperty(propName, propValue);
  }
  
  /**
   * With pooling on, the underlying connection is released to the pool instead of being closed. If
   * no pool instance exists at that point, it is neither released nor closed. Any failure is
   * rethrown as a DataException that carries the original message.
   */
  public void close() throws SQLException {
    try {
      if (StringUtil.getBooleanOrDefault(dataConnection.getProperty("useconnectionpooling"), false)) {
        if (ConnectionPool.instance != null)
          ConnectionPool.instance.release(dataConnection);
      } else {
        dataConnection.close();
      } 
    } catch (Exception ex) {
      throw new DataException(ex.getMessage());
    } 
  }
}
