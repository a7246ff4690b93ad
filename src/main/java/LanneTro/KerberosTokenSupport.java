package LanneTro;

import java.security.PrivilegedAction;
import java.util.HashMap;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

import sun.security.krb5.Config;

/**
 * Base class that performs the KERBEROS login and establishes a GSS security
 * context, handing the produced tokens to the implementation.
 */
abstract class KerberosTokenSupport
{

	/**
	 * Both fields stay null if the constructor throws, and the getters then return null.
	 */
	private static Oid spnegoOid = null;
	private static Oid krb5Oid = null;

	static {
		try {
			spnegoOid = new Oid("1.3.6.1.5.5.2");
			krb5Oid = new Oid("1.2.840.113554.1.2.2");
		} catch (GSSException e) {
		}
	}

	/**
	 * Gets SPNEGO object identifier.
	 * 
	 * @return The SPNEGO object identifier.
	 */
	public Oid getSpnegoOid()
	{
		return spnegoOid;
	}

	/**
	 * Gets KERBEROS Version 5 object identifier.
	 * 
	 * @return The KERBEROS Version 5 object identifier.
	 */
	public Oid getKrb5Oid()
	{
		return krb5Oid;
	}

	/**
	 * Processes the token produced by GSSContext.initSecContext.
	 * <p>
	 * The returned token is passed to the next initSecContext call; null ends
	 * the exchange.
	 * 
	 * @param token
	 *            The token returned by GSSContext.initSecContext. It is in
	 *            binary format instead of Base64 encoded.
	 * @return The token in the binary format.
	 */
	public abstract byte[] handleToken(byte[] token);

	/**
	 * Returns the data over which the integrity check token is computed once
	 * the context is established.
	 * <p>
	 * The default returns null, which skips the integrity check.
	 * 
	 * @return The initial token in the binary format.
	 */
	public byte[] getInitialToken()
	{
		return null;
	}

	/**
	 * Receives the integrity check token computed over the initial token.
	 * 
	 * @param token
	 *            The integrity check token in the binary format.
	 */
	public void sendMic(byte[] token)
	{
		;
	}

	/**
	 * Sets the user principal name.
	 * 
	 * @param name
	 *            The source principal name of the established GSS context.
	 */
	public void setPrincipal(String name)
	{
		;
	}

	/**
	 * Outputs debug messages.
	 * 
	 * @param message
	 *            Debug message.
	 */
	public abstract void log(String message);

	/**
	 * Retrieves SPNEGO/KERBEROS token.
	 * 
	 * @param support
	 *            An instance of KerberosTokenSupport implementation.
	 * @param name
	 *            KERBEROS authentication user name.
	 * @param domain
	 *            DOMAIN name, used as realm when autoSet applies.
	 * @param password
	 *            KERBEROS user's password.
	 * @param spn
	 *            KERBEROS authentication server/platform SPN.
	 * @param options
	 *            Login module options as "key=value" pairs separated by ";".
	 * @param realm
	 *            An explicit KERBEROS Realm.
	 * @param kdc
	 *            An explicit KERBEROS KDC.
	 * @param autoSet
	 *            Indicates whether Realm and KDC values should be derived from
	 *            the user name, domain and SPN when the KERBEROS configuration
	 *            cannot be loaded and no explicit values have been supplied.
	 */
	public static void getKerberosToken(final KerberosTokenSupport support, String name, String domain, String password,
			String spn, String options, String realm, String kdc, boolean autoSet)
	{
		StringBuffer debugInfo = new StringBuffer();
		debugInfo.append("Starting get Kerberos authentication token.").append("\r\n");
		debugInfo.append("Parameters:").append("\r\n");
		debugInfo.append("\tname=\"").append(name).append("\"").append(", domain=\"").append(domain).append("\"");
		debugInfo.append(", password=\"").append("******").append("\"");
		debugInfo.append(", spn=\"").append(spn).append("\"").append(", options=\"").append(options).append("\"");
		debugInfo.append(", realm=\"").append(realm).append("\"").append(", kdc=\"").append(kdc).append("\"");
		debugInfo.append(", autoSet=\"").append(autoSet).append("\"");
		support.log(debugInfo.toString());

		// The original values are captured before anything is changed so the finally block can
		// restore or clear only what this call set.
		String originalRealm = System.getProperty("java.security.krb5.realm");
		boolean realChanged = false;
		String originalKdc = System.getProperty("java.security.krb5.kdc");
		boolean kdcChanged = false;
		try {
			final String userName = toUserPrincipal(name);
			support.log("UserName: " + userName);
			final HashMap<String, String> optionMap = new HashMap<String, String>();
			String[] arr = ByteUtil.split(options, ";", true, false);
			for (int i = 0; i < arr.length; i++) {
				String[] kv = ByteUtil.split(arr[i], "=", true, false);
				if (kv.length >= 2)
					optionMap.put(kv[0], kv[1]);
			}

			// The realm and KDC are derived only when the Kerberos configuration cannot be loaded
			// and autoSet is on; explicit values still win.
			try {
				Config currentConfig = Config.getInstance();
				support.log("Realm(config): " + currentConfig.getDefaultRealm());
				support.log("KDC(config): " + currentConfig.getKDCList(currentConfig.getDefaultRealm()));
			} catch (Throwable e) {
				if (autoSet) {
					if (ByteUtil.isEmpty(realm)) {
						if (ByteUtil.isEmpty(domain)) {
							int pos = userName.lastIndexOf("@");
							if (pos >= 0) {
								realm = userName.substring(pos + 1);
							}
						} else {
							realm = domain;
						}
					}

					if (ByteUtil.isEmpty(kdc)) {
						// The KDC is the text after the last "/" in the SPN, or after the last "@"
						// if there is no "/"; "HTTP/host.corp.com" gives "host.corp.com".
						int pos = spn.lastIndexOf("/");
						if (pos < 0)
							pos = spn.lastIndexOf("@");
						if (pos >= 0) {
							kdc = spn.substring(pos + 1);
						}
					}
				}
			}

			// These are JVM-wide system properties, so other threads see them until the finally
			// block puts them back.
			if (!ByteUtil.isEmpty(realm)) {
				realChanged = true;
				System.setProperty("java.security.krb5.realm", realm);
				support.log("Realm: " + realm);
			}

			if (!ByteUtil.isEmpty(kdc)) {
				kdcChanged = true;
				System.setProperty("java.security.krb5.kdc", kdc);
				support.log("KDC: " + kdc);
			}

			if (debugInfo != null) {
				debugInfo.append("Starting login.").append("\r\n");
			}
			// The supplied Configuration ignores the entry name and always returns one REQUIRED
			// Krb5LoginModule built from the parsed options.
			LoginContext context = new LoginContext(KerberosTokenSupport.class.getName(), null,
					new CallbackHandler()
					{
						public void handle(javax.security.auth.callback.Callback[] callbacks)
								throws java.io.IOException, UnsupportedCallbackException
						{
							for (int i = 0; i < callbacks.length; i++) {
								// The name is supplied only when it is non-empty; otherwise the
								// login module is left to pick its own default.
								if (callbacks[i] instanceof NameCallback && !ByteUtil.isEmpty(userName)) {
									((NameCallback) callbacks[i]).setName(userName);
								} else if (callbacks[i] instanceof PasswordCallback) {
									((PasswordCallback) callbacks[i]).setPassword(
											password.toCharArray());
								}
							}
						}
					},
					new Configuration()
					{
						public AppConfigurationEntry[] getAppConfigurationEntry(String name)
						{
							AppConfigurationEntry entry = new AppConfigurationEntry(
									"com.sun.security.auth.module.Krb5LoginModule",
									AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, optionMap);
							return new AppConfigurationEntry[] { entry };
						}

						public void refresh()
						{
						}
					});

			context.login();
			final Subject jgssSubject = context.getSubject();
			support.log("Finished login.");
			support.log("Starting get security context.");
			support.log("SPN: " + toServicePrincipal(spn));
			GSSManager gssManager = GSSManager.getInstance();
			final GSSContext gssContext = gssManager.createContext(gssManager.createName(
					toServicePrincipal(spn),
					GSSName.NT_HOSTBASED_SERVICE,
					support.getSpnegoOid()),
					support.getKrb5Oid(), null,
					GSSContext.DEFAULT_LIFETIME);
			try {
				PrivilegedAction<byte[]> action = new PrivilegedAction<byte[]>() {
					public byte[] run()
					{
						return establish();
					}

					private byte[] establish()
					{
						byte[] token = new byte[0];
						try {
							gssContext.requestMutualAuth(true);
							gssContext.requestConf(true);
							gssContext.requestInteg(true);
							gssContext.requestReplayDet(true);
							gssContext.requestSequenceDet(true);
							// The loop ends when the context is established or handleToken returns
							// null; an empty array starts the first round.
							while (token != null && !gssContext.isEstablished()) {
								token = gssContext.initSecContext(token,
										0,
										token.length);
								token = support.handleToken(token);
							}
							if (gssContext.isEstablished()) {
								support.setPrincipal(gssContext.getSrcName().toString());
								// The integrity check token is only produced when the context is
								// established and the subclass returns non-null data.
								token = support.getInitialToken();
								if (token != null) {
									support.sendMic(gssContext.getMIC(token,
											0,
											token.length,
											new MessageProp(
													0,
													true)));
								}
							}
						} catch (GSSException e) {
							throw new RuntimeException(e);
						}
						return null;
					}
				};
				// The exchange runs as the logged-in subject so GSS can use the credentials it
				// obtained.
				Subject.doAs(jgssSubject, action);
			} finally {
				// The context is disposed even if the exchange throws.
				gssContext.dispose();
			}
			support.log("Finished get security context.");
		} catch (Throwable e) {
			support.log("ERROR: " + e.getMessage());
			// Every failure, including login errors, surfaces as a single SshException.
			throw new SshException(e,
					0,
					"Cannot get Kerberos authentication token.");
		} finally {
			support.log("Finished get Kerberos authentication token.");
			if (realChanged) {
				if (originalRealm != null)
					System.setProperty("java.security.krb5.realm", originalRealm);
				else
					System.clearProperty("java.security.krb5.realm");
			}
			if (kdcChanged) {
				if (originalKdc != null)
					System.setProperty("java.security.krb5.kdc", originalKdc);
				else
					System.clearProperty("java.security.krb5.kdc");
			}
		}
	}

	private static String toServicePrincipal(String spn)
	{
		if (ByteUtil.isEmpty(spn))
			return spn;
		if (!spn.contains("@") && spn.contains("/"))
			return spn.replace('/', '@');
		else
			return spn;
	}

	private static String toUserPrincipal(String userName)
	{
		if (ByteUtil.isEmpty(userName))
			return userName;
		if (!userName.contains("@") && userName.contains("/")) {
			int pos = userName.indexOf("/");
			String left = userName.substring(0, pos);
			String right = userName.substring(pos + 1);
			if (!left.contains("."))
				left += ".COM";
			return right + "@" + left;
		} else {
			return userName;
		}
	}
}
