/*
 * Connection for the CSV driver that wraps an AbstractCsvConnection, held by BaseConnection as
 * dataConnection, and builds its statements through a CSVJDBCClassFactory. createStatement,
 * prepareStatement and prepareCall each check the runtime key from the "rtk" property before
 * building anything. They use LicenseChecker2 when it reports a license and LicenseChecker
 * otherwise. run lets the object act as a privileged action that obtains a Kerberos token and
 * stores it back into the connection properties. close either hands the wrapped connection back to
 * the default pool or closes it, depending on the "useconnectionpooling" property.
 */
package cdata.jdbc.csv;

import GardeZa.AbstractCsvConnection;
import GardeZa.BaseConnection;
import GardeZa.FunctionRegistry2;
import GardeZa.GeneralSqlException;
import GardeZa.LicenseChecker;
import GardeZa.LicenseChecker2;
import GardeZa.ErrorUtil;
import GardeZa.PooledConnectionFactory;
import GardeZa.ScalarFunction;
import GardeZa.SharedLogWriter;
import GardeZa.StatementFactory;
import GardeZa.StringUtil;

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

/**
 * <p>This class provides access to creating JDBC Statements and PreparedStatements.</p>
 */
public class CSVConnection extends BaseConnection implements
    PrivilegedExceptionAction<Boolean>, Connection {

  public CSVConnection(AbstractCsvConnection dataConnection) {super(dataConnection);};

  @Override
  public StatementFactory createClassFactory(){
    // A new, stateless factory is built on every call, so no factory instance is shared between
    // statements.
    return new CSVJDBCClassFactory();
  }

  /**
   * Static, so it needs no open connection; any failure from the registry is rethrown as a
   * GeneralSqlException carrying the formatted error message.
   */
  static public void registerFunction(ScalarFunction f)
      throws SQLException {
    try{
      FunctionRegistry2.registerBuiltin(f);
    }catch (Exception e) {
      throw new GeneralSqlException(ErrorUtil.getErrorMessage(e));
    }
  }

    @Override
    public Statement createStatement(int resultSetType,
                                   int resultSetConcurrency,
                                   int resultSetHoldability) throws SQLException {
      // Cursor type, concurrency and holdability are validated before the license check, so bad
      // arguments fail without the key being examined.
      checkCursorArgs(resultSetType, resultSetConcurrency, resultSetHoldability);

      //--Check the license
      {AbstractCsvConnection conx = dataConnection;
      String rtk = conx.getProperty("rtk");
      // One-element out-array the checker may fill; its value is not read afterwards in this
      // method.
      int[] isOEM = new int[1];
      if (LicenseChecker2.isLicensed()) {
        LicenseChecker2.verifyLicenseKey(17, this.getClass(), rtk, isOEM);
      }else{
        LicenseChecker.checkRuntimeKey(17, this.getClass(), rtk, isOEM);
      }}
      //--

      return this.createClassFactory().createStatement(this);
    }


  @Override
  public PreparedStatement prepareStatement(String sql) throws SQLException {

    //--Check the license
    {AbstractCsvConnection conx = dataConnection;
    String rtk = conx.getProperty("rtk");
    int[] isOEM = new int[1];
    if (LicenseChecker2.isLicensed()) {
      LicenseChecker2.verifyLicenseKey(17, this.getClass(), rtk, isOEM);
    }else{
      LicenseChecker.checkRuntimeKey(17, this.getClass(), rtk, isOEM);
    }}
    //--

    dataConnection.onProgress("PrepareStatement: [" + sql + "]", 5);
    // The factory builds the prepared statement only after the license check has passed and the
    // SQL has been reported through onProgress at level 5.
    return this.createClassFactory().createPreparedStatement(sql, this);
  }

  @Override
  public CallableStatement prepareCall(String sql) throws SQLException {

       //--Check the license
    {AbstractCsvConnection conx = dataConnection;
    String rtk = conx.getProperty("rtk");
    int[] isOEM = new int[1];
    if (LicenseChecker2.isLicensed()) {
      LicenseChecker2.verifyLicenseKey(17, this.getClass(), rtk, isOEM);
    }else{
      LicenseChecker.checkRuntimeKey(17, this.getClass(), rtk, isOEM);
    }}
    //--

    dataConnection.onProgress("PrepareCall: [" + sql + "]", 5);
    return this.createClassFactory().createCallableStatement(sql, this);
  }

  /**
   * Meant to run as a PrivilegedExceptionAction. It builds the host-based service name "HTTP@"
   * plus the kerberosspn property, which becomes an empty string when the property is unset. It
   * then requests a context with mutual authentication, confidentiality, integrity, replay and
   * sequence detection.
   */
  @Override
  public Boolean run() throws Exception {
    try {
        String kerberosSPN = StringUtil.defaultIfNull(this.dataConnection.getProperty("kerberosspn"), "");
        GSSName name = GSSManager.getInstance().createName("HTTP@" + kerberosSPN, GSSName.NT_HOSTBASED_SERVICE, new Oid("1.3.6.1.5.5.2"));
        GSSContext context = GSSManager.getInstance().createContext(name, new Oid("1.3.6.1.5.5.2"), null, GSSContext.DEFAULT_LIFETIME);
        context.requestMutualAuth(true);
        context.requestConf(true);
        context.requestInteg(true);
        context.requestReplayDet(true);
        context.requestSequenceDet(true);
        // The first initSecContext call gets an empty input token; its output is encoded to a
        // string and saved as the "kerberostoken" property before success is logged at level 3.
        byte[] token = context.initSecContext(new byte[0], 0, 0);
        this.dataConnection.setProperty("kerberostoken", StringUtil.encodeBytes(token));
        SharedLogWriter.getInstance(this.dataConnection.getProperty("logfile")).log(3, "Successfully obtained Kerberos Token. KerberosSPN=" + kerberosSPN);
        return Boolean.valueOf(true);
    } catch (Exception ex) {
        SharedLogWriter.getInstance(this.dataConnection.getProperty("logfile")).log(0, ex.getMessage());
        throw ex;
    }
}

  /**
   * Opens the wrapped connection's provider, so any connection problem surfaces here as an
   * exception.
   */
  public void testConnection() throws Exception {
        this.dataConnection.connectProvider();
    }

  /**
   * Writes straight into the wrapped connection's property set through putProperty; no license
   * check runs here.
   */
  public void setConnectionProperty(String key, Object value){
	dataConnection.putProperty(key, value);
  }

  @Override
  public void close() throws SQLException {
    try{
        // "useconnectionpooling" counts as false when unset. When it is true, the connection is
        // released to the default pool factory instead of being closed, and nothing happens if no
        // default factory exists.
        if(StringUtil.toBoolean(this.dataConnection.getProperty("useconnectionpooling"), false)){
            if(PooledConnectionFactory.defaultFactory != null){
                PooledConnectionFactory.defaultFactory.release(dataConnection);
            }
        }else{
            dataConnection.close();
        }
    }catch(Exception e){
        throw new GeneralSqlException(e.getMessage());
    }
  }

}
