/*
 * Obtains a SPNEGO/Kerberos token by passing itself as the callback to getKerberosToken, which
 * hands the token to handleToken; a copy is kept there. generateToken throws ConfigException when
 * no non-empty token was captured. Log lines go to the caller's buffer only when one is given.
 */
package LanneTro;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

/**
 * Collects the token that getKerberosToken passes to handleToken.
 */
class SpnegoTokenGenerator extends KerberosTokenSupport {
	private static Oid oid;
	private byte[] token = null;
	private StringBuffer debugLog = null;

	static {
		oid = null;
		try {
			// Both OID getters return this value, and it stays null if construction fails.
			oid = new Oid("1.3.6.1.5.5.2");
		} catch (GSSException exc) {
		}
	}

	@Override
	public Oid getSpnegoOid() {
		return oid;
	}

	@Override
	public Oid getKrb5Oid() {
		return oid;
	}

	@Override
	public byte[] handleToken(byte[] input) {
		token = StringUtil3.copyOf(input);
		return null;
	}

	@Override
	public void log(String msg) {
		if (debugLog != null) {
			debugLog.append(msg).append("\r\n");
		}
	}

	public static byte[] generateToken(String hostName, String userName, String password, String authHost,
			String realm, String domain, String serviceName, boolean useTokenCache, StringBuffer logBuffer) {
		SpnegoTokenGenerator sg = new SpnegoTokenGenerator();
		sg.debugLog = logBuffer;
		getKerberosToken(sg, hostName, userName, password, authHost, realm, domain, serviceName, useTokenCache);
		if (sg.token == null || sg.token.length <= 0) {
			throw new ConfigException(0, "Cannot get SPNEGO/Kerberos authentication token.");
		}
		return sg.token;
	}
}
