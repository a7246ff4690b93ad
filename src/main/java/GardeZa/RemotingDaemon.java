/*
 * Runs a runtime license check before it connects. A status above zero marks the connection
 * closed; any other status sends a command with the license type and driver text. It supplies a
 * ProtocolFactory and builds its driver name from the user name.
 */
package GardeZa;

public class RemotingDaemon extends AbstractConnection {
  @Override
  public void doConnect()
      throws Exception {
    int[] status = new int[1];
    String key = null;
    // The status array is an out parameter that the checker fills; key is passed as null.
    if (LicenseChecker2.isLicensed()) {
      LicenseChecker2.verifyLicenseKey(17,
          getClass(), key, status);
    } else {
      LicenseChecker.checkRuntimeKey(17,
          getClass(), key, status);
    }
    String licenseType = LicenseBase.LIC_TYPE_OF_LICENSE(
        LicenseChecker.GetMachineKey());
    if (status[0] > 0) {
      super.closed = true;
    } else {
      sendCommand(licenseType,
          "Acme JDBC Driver For CSV 2018");
    }
  }

  @Override
  protected String getDriverName() {
    return super.userName + " Remoting JDBC";
  }

  @Override
  public String getProtocolName() {
    return "Acme JDBC remoting daemon";
  }

  @Override
  protected ResourceFactory createFactory() {
    return new ProtocolFactory();
  }
}
