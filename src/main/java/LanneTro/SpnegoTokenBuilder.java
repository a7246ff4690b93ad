/*
 * Captures a Kerberos/SPNEGO token by serving as the callback object for
 * KerberosTokenSupport.getKerberosToken. handleToken stores what ByteUtil.copy returns for the
 * token it receives, and log appends messages to the caller's buffer. generateToken wires the
 * buffer in and runs the exchange. It throws an SshException when the captured token is null or
 * empty.
 */
package LanneTro;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.Oid;

class SpnegoTokenBuilder extends KerberosTokenSupport {
	private static Oid spnegoOid = null;
	static {
        try {
        	spnegoOid = new Oid("1.3.6.1.5.5.2");
        }
        catch(GSSException e) {
        }
	}

	@Override public Oid getSpnegoOid() {
		return spnegoOid;
	}
	@Override public Oid getKrb5Oid() {
		return spnegoOid;
	}

	private byte[] token = null;
	private StringBuffer log = null;

	@Override public byte[] handleToken(byte[] token) {
		this.token = ByteUtil.copy(token);
		return null;
	}

	@Override public void log(String message) {
		// With a null logger, messages are dropped; each kept message ends with CR LF.
		if(log != null) {
			log.append(message).append("\r\n");
		}
	}

	/**
	 * @return SPNEGO token; throws if no token could be obtained
	 */
	public static byte[] generateToken(String username, String password, String configPath, String configName, final String keyTabLocation, final String kdcAddress, String server, String service, boolean serviceHost, StringBuffer logger) {
		SpnegoTokenBuilder builder = new SpnegoTokenBuilder();
		builder.log = logger;
		KerberosTokenSupport.getKerberosToken(builder, username, password, configPath, configName, keyTabLocation, kdcAddress, server, service, serviceHost);
		if(builder.token == null || builder.token.length <= 0) {
			throw new SshException(0, "Cannot get SPNEGO/Kerberos authentication token.");
		}

		return builder.token;
	}

}
