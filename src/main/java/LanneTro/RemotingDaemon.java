/*
 * Protocol session that checks licensing on connect, through the license manager when licensed or
 * the runtime key check otherwise. Only a positive registration count marks it connected;
 * otherwise it sends a text derived from the machine key.
 */
package LanneTro;

public class RemotingDaemon extends AbstractProtocolSession {
	@Override
	public void onConnect() throws Exception {
		// One-element array so the license check can write the registration count back.
		int registered[] = { 0 };
        String product = null;
        if (LicenseManager.isLicensed()) {
          LicenseManager.verifyLicense(15, getClass(), product, registered);
        } else {
          LicenseChecker.checkRuntimeKey(15, getClass(), product, registered);
        }
		String kp = LicenseBase.LIC_TYPE_OF_LICENSE(LicenseChecker.GetMachineKey());
		if (registered[0] > 0)
			connected = true;
		else
			sendRaw(kp, "Acme JDBC Driver For Redis 2018");
	}

	//Return the key name
	@Override
	protected String getHostKeyName() {
		return user + " Remoting JDBC";
	}

	@Override
	public String getProtocolName() {
		return "Acme JDBC remoting daemon";
	}

	@Override
	protected CryptoException4 createProtocol() {
		return new ProtocolFactory();
	}
}
