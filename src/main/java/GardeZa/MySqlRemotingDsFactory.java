/*
 * Builds a database driver by reading the second argument as a series of name/value settings,
 * setting each on a new command context, opening that context and wrapping it with both strings.
 */
package GardeZa;

public class MySqlRemotingDsFactory implements DataSourceFactory {
  @Override
  public DatabaseDriver createDataSource(String c, String driver, String connector) throws Exception {
    // The first argument is reported as the driver and the second as the connection string.
    if (StringUtil.isEmpty(c)) {
      throw new ApiException2("MySqlRemotingDSFactory", "The driver can't be empty.");
    }
    if (StringUtil.isEmpty(driver)) {
      throw new ApiException2("MySqlRemotingDSFactory", "The connection string can't be empty.");
    }
    try {
      ScriptParser csc = new ScriptParser(driver);
      Command qe = new EvalContext("MySql Remoting JDBC");
      MfRecord sp = null;
      while ((sp = csc.next()) != null) {
        qe.setProperty(sp.name, sp.value);
      }
      qe.open();
      return new CommandDatabaseDriver(qe, c, driver);
    }
    catch (Exception x) {
      // Every failure, including open errors, is rewrapped as a ApiException2 carrying only the
      // message text.
      throw new ApiException2("MySqlRemotingDSFactory", ErrorUtil.getMessage(x));
    }
  }
}
