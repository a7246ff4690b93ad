/*
 * Sets up TLS on sockets: it keeps protocol, key store, credential and cipher-suite settings,
 * chooses and orders the suites to enable, and runs the handshake. startSsl records the plain
 * socket, calls initSocket, enables the filtered suites on sslSocket, and then hands off to
 * performHandshake; attachSocket skips straight to the handshake for a socket that is already SSL.
 * Because enableCipherSuites and performHandshake both work on sslSocket, that field must be set
 * before either runs. Most setters compare the new value with the old one and call resetSession,
 * reinit or notifyConfigChanged only when it has changed. Handshake failures are stored through
 * setError and raised later by checkError.
 */
package GardeZa;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

class SslHandler2 extends ComponentBase {
	static final String PROTOCOL = "TLS";
	static final String KEY_MANAGER_ALGORITHM = "SunX509";
	static final String KEYSTORE_TYPE = "JKS";
	static final String WILDCARD = "*";

	static final int MASK_LEVEL_1 = 0xC0;
	static final int MASK_LEVEL_2 = 0x30;
	static final int MASK_LEVEL_3 = 0x0C;
	static final int MASK_LEVEL_4 = 0x03;
	static final int MASK_LEVEL_5 = 0x300;
	static final int MASK_LEVEL_6 = 0xC00;
	static final int MASK_ALL = MASK_LEVEL_5 | MASK_LEVEL_6 | MASK_LEVEL_1;

	static final String[] PROTOCOL_NAMES = { "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", "" };
	/**
	 * Parallel to PROTOCOL_NAMES: entry i is the mask for the protocol name at index i.
	 */
	static final int[] PROTOCOL_MASKS = { MASK_LEVEL_1, MASK_LEVEL_5, MASK_LEVEL_6, MASK_LEVEL_2, MASK_LEVEL_3,
			MASK_LEVEL_4 };

	protected String protocol = PROTOCOL;
	protected String keyStore = "";
	protected boolean preferDhe = false;
	protected boolean jdk5Compatible;
	protected String defaultKeyManagerAlgorithm = KEY_MANAGER_ALGORITHM;
	protected String keyManagerAlgorithm = defaultKeyManagerAlgorithm;
	protected String trustStoreType = "";
	protected int minStrength;
	/**
	 * Only initSimulator writes this and getStrengthMask reads it; nothing in this class tests it
	 * against PROTOCOL_MASKS.
	 */
	protected int strengthMask = 0xFC0;
	/**
	 * A single wildcard entry means the socket's own suite list is used; any other entries are
	 * used as given.
	 */
	protected String[] cipherSuiteNames = { WILDCARD };

	protected SecurityParams keyMaterial = null;
	protected SecurityParams trustMaterial = null;

	protected ComponentBase parent; // shell instance making use of ssl facilities
	protected Socket plainSocket;
	protected javax.net.ssl.SSLSocket sslSocket;
	protected SSLServerSocket sslServerSocket;

	protected SecurityParams credentials = null; // current credentials

	/**
	 * The parent is kept for its retry count, its last-error slot and the wait it performs during
	 * a blocking handshake.
	 */
	SslHandler2(ComponentBase _parent, Object _tag) {
		super(_tag);
		parent = _parent;
		jdk5Compatible = (androidVersionNumber >= 5.0);
	}

	SslHandler2() throws Exception {
		super(null);
		parent = null;
	}

	void resetSession() {
	}

	void reinit() throws ErrorUtil {
	}

	void notifyConfigChanged() {
	}

	Object getSessionKey() {
		return null;
	}

	void setSession(Object sk) {
	}

	Object getSession() {
		return (sslSocket == null) ? null : (Object) sslSocket.getSession();
	}

	void initSocket(Socket socket, String host, Object tag, boolean start) throws ErrorUtil {
	}

	/**
	 * Takes the cipher strength from a suite name: the cipher after "_WITH_" sets a base value,
	 * and then the last purely numeric "_"-separated token after it overrides that value. Example:
	 * "SSL_RSA_WITH_RC4_128_MD5" gives tokens "128" and "MD5", so the result is 128.
	 * "TLS_RSA_WITH_3DES_EDE_CBC_SHA" has no numeric token, so it keeps 168. A name without
	 * "_WITH_" scores 0.
	 */
	private int cipherStrength(String c) {
		// c = cipher suite name
		c = c.toUpperCase();
		int st = 0x00;

		// split: <key_management_mechanism> "_WITH_"
		// <encryption_algorithm> "_" <cipher_bits> "_" <mac_algorithm>
		int pos = c.indexOf("_WITH_");
		if (pos == -1)
			return st;
		pos = pos + "_WITH_".length();
		String s = c.substring(pos);

		if (s.startsWith("FORTEZZA_CBC")) {
			st = 96;
			pos = pos + "FORTEZZA_CBC".length();
		} else if (s.startsWith("IDEA_CBC")) {
			st = 128;
			pos = pos + "IDEA_CBC".length();
		} else if (s.startsWith("RC2_CBC")) {
			pos = pos + "RC2_CBC".length();
		} else if (s.startsWith("RC4")) {
			pos = pos + "RC4".length();
		} else if (s.startsWith("DES40_CBC")) {
			st = 40;
			pos = pos + "DES40_CBC".length();
		} else if (s.startsWith("DES_CBC")) {
			st = 56;
			pos = pos + "DES_CBC".length();
		} else if (s.startsWith("3DES_EDE_CBC")) {
			st = 168;
			pos = pos + "3DES_EDE_CBC".length();
		} else {
			// For an unknown cipher, pos becomes 0 after the increment below, so the whole name is
			// scanned. With "..._WITH_AES_256_CBC_SHA" the only numeric token is "256".
			pos = -1;
		}

		// Steps past the "_" that follows the cipher name.
		pos++;
		StringTokenizer st2 = new StringTokenizer(c.substring(pos), "_");
		while (st2.hasMoreTokens()) {
			try {
				st = Integer.parseInt(st2.nextToken());
			} catch (Exception e) {
			}
		}
		return st;
	}

	/**
	 * Picks the base list, either the socket's suites for the wildcard or the configured names,
	 * and then removes suites scoring below minStrength. A minStrength of 0 turns that filter off.
	 * An empty configured list is returned as it is, so no suites get enabled.
	 */
	private String[] filteredCipherSuites() {
		String[] cs;
		Vector v;

		if (cipherSuiteNames.length == 0)
			return cipherSuiteNames;

		// get list of: supported/enabled cipher suites
		if (cipherSuiteNames[0].equals(WILDCARD)) {
			// In jdk5Compatible mode the socket's currently enabled suites are used as they are.
			// Otherwise the full supported list is used, minus anonymous and null-cipher suites.
			cs = jdk5Compatible ? sslSocket.getEnabledCipherSuites() : sslSocket.getSupportedCipherSuites();
			// Anonymous and null-encryption suites are left out of the supported list.
			if (!jdk5Compatible) {
				v = new Vector();
				for (int i = 0; i < cs.length; ++i) {
					String u = cs[i].toUpperCase();
					if (u.indexOf("_ANON_") == -1 && u.indexOf("_NULL_") == -1 && !u.endsWith("_NULL"))
						v.addElement(cs[i]);
				}
				cs = (String[]) v.toArray(new String[v.size()]);
			}
		} else {
			cs = cipherSuiteNames;
		}

		if (minStrength != 0) {
			// filter on supported strength
			v = new Vector();

			for (int i = 0; i < cs.length; ++i) {
				String csn = cs[i];
				if (cipherStrength(csn) >= minStrength)
					v.addElement(csn);
			}
			return (String[]) v.toArray(new String[v.size()]);
		}
		return cs;
	}

	/**
	 * Applies the chosen suites to sslSocket, optionally moving DHE suites forward, and sets
	 * client or server mode.
	 */
	protected void enableCipherSuites(boolean clientMode) {
		String[] cs = filteredCipherSuites();

		// Each "_DHE_" suite found later than smallClassStart is swapped into that slot, and the
		// slot then moves up by one. When no filtering ran, cs is the cipherSuiteNames array
		// itself, so the swaps also reorder the stored list.
		if (isPreferDhe()) {
			int smallClassStart = 0;
			for (int i = 0; i < cs.length; ++i) {
				if (cs[i].contains("_DHE_") && smallClassStart < i) {
					String tmp = cs[smallClassStart];
					cs[smallClassStart] = cs[i];
					cs[i] = tmp;
					smallClassStart++;
				}
			}
		}

		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < cs.length; ++i) {
			sb.append(cs[i]);
			if (i < cs.length - 1)
				sb.append("; ");
		}
		logMessage("Enabling requested cipher suites [" + sb + "]");
		sslSocket.setEnabledCipherSuites(cs);
		sslSocket.setUseClientMode(clientMode);

	}

	void configureServer(String addr, int port, int backlog, boolean wantClientAuth) throws ErrorUtil {
	}

	/**
	 * Clears pendingError before throwing it, so each stored error is raised only once.
	 */
	void checkError() throws ErrorUtil {
		if (pendingError != null) {
			logMessage(pendingError.getMessage());
			CodedException2 e = pendingError;
			pendingError = null;
			throw e;
		}
	}

	// setters/getters
	// *********************************************************

	void setProtocol(String e) {
		String old = protocol;
		protocol = ByteUtil.normalize(e);
		// the wildcard resets to the default protocol
		if (protocol.equals(WILDCARD))
			protocol = PROTOCOL;
		if (!protocol.equals(old)) {
			notifyConfigChanged();
		}
	}

	String getProtocol() {
		return protocol;
	}

	// determines whether 'DHE' cipher suites should be preferred.
	void setPreferDhe(boolean tf) {
		preferDhe = tf;
	}

	boolean isPreferDhe() {
		return preferDhe;
	}

	void setJdk5Compatible(boolean tf) {
		jdk5Compatible = tf;
	}

	boolean isJdk5Compatible() {
		return jdk5Compatible;
	}

	void setKeyStore(String e) throws ErrorUtil {
		String old = keyStore;
		keyStore = ByteUtil.normalize(e);
		if (!keyStore.equals(old)) {
			resetSession();
			reinit();
			notifyConfigChanged();
		}
	}

	String getKeyStore() {
		return keyStore;
	}

	void setKeyManagerAlgorithm(String e) throws ErrorUtil {
		String old = keyManagerAlgorithm;
		keyManagerAlgorithm = ByteUtil.normalize(e);

		// the wildcard resets to the default algorithm
		if (keyManagerAlgorithm.equals(WILDCARD))
			keyManagerAlgorithm = defaultKeyManagerAlgorithm;

		if (!keyManagerAlgorithm.equals(old)) {
			reinit();
			notifyConfigChanged();
		}
	}

	String getKeyManagerAlgorithm() {
		return keyManagerAlgorithm;
	}

	void setTrustStoreType(String e) throws ErrorUtil {
		String old = trustStoreType;
		trustStoreType = ByteUtil.normalize(e);
		if (!trustStoreType.equals(old)) {
			reinit();
			notifyConfigChanged();
		}
	}

	String getTrustStoreType() {
		return trustStoreType;
	}

	/**
	 * Resets only when the credentials are dropped or replaced by a different object, compared by
	 * reference. Passing the same object again, or null when nothing is set, changes nothing.
	 */
	void setCredentials(SecurityParams e) throws ErrorUtil {
		SecurityParams old = credentials;
		credentials = e;

		// set credentials to "null" to drop...
		if (e == null && old != null || (e != null && e != old)) {
			resetSession();
			reinit();
			notifyConfigChanged();
		}
	}

	SecurityParams getCredentials() throws ErrorUtil {
		return credentials;
	}

	/**
	 * Stores the credentials without the reset, reinit and notification that setCredentials
	 * triggers.
	 */
	void setCredentialsQuiet(SecurityParams e) throws ErrorUtil {
		credentials = e;
	}

	SecurityParams getCredentialsOrNull() throws ErrorUtil {
		return credentials;
	}

	void onCertificateData(byte[] bytes, String alias, String dname, String fingerprint, boolean[] stopFlag) {
	}

	void onKeyData(byte[] bytes, String alias, String password, String format, boolean[] stopFlag) {
	}

	void logMessage(String s) {
	}

	public void setKeyMaterial(SecurityParams hint) throws ErrorUtil {
		this.keyMaterial = hint;
	}

	SecurityParams getKeyMaterial() {
		return keyMaterial;
	}

	SecurityParams getTrustMaterial() {
		return trustMaterial;
	}

	void checkJdk(int _level) {
		this.minStrength = _level;
	}

	int getMinStrength() {
		return minStrength;
	}

	void initSimulator(int strengthMask) {
		this.strengthMask = strengthMask;
	}

	int getStrengthMask() {
		return strengthMask;
	}

	/**
	 * Splits the value on ";" and trims each entry. For example, "A; B" becomes {"A","B"}, and
	 * getCipherSuiteList turns that back into "A; B".
	 */
	void setCipherSuiteList(String e) {
		Vector v = new Vector();
		StringTokenizer st = new StringTokenizer(ByteUtil.normalize(e), ";");
		while (st.hasMoreTokens()) {
			v.addElement(st.nextToken().trim());
		}
		cipherSuiteNames = (String[]) v.toArray(new String[v.size()]);
	}

	String getCipherSuiteList() {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < cipherSuiteNames.length; ++i) {
			sb.append(cipherSuiteNames[i]);
			if (i < (cipherSuiteNames.length - 1)) {
				sb.append("; ");
			}
		}
		return sb.toString();
	}

	void setMaxStrength(int e) {
	}

	int getMaxStrength() {
		return 0;
	}

	Socket startSsl(Socket socket, boolean isClient, boolean wantClientAuth, Object tag, boolean wlf)
			throws ErrorUtil {
		// The handshake blocks only when a parent exists and its retry count is nonzero.
		return startSsl(socket, null, // host
				isClient, // isClient
				parent == null ? false : parent.retryCount != 0, // handshake wait
				wantClientAuth, // wantClientAuth
				tag, // tag
				wlf); // wlf
	}

	Socket startSsl(Socket socket, String host, boolean isClient, boolean wait, boolean wantClientAuth, Object tag,
			boolean wlf) throws ErrorUtil {

		plainSocket = socket;
		initSocket(socket, host, tag, wlf);

		enableCipherSuites(isClient);

		// skip client auth setup and handshake
		if (getSessionKey() != null)
			return sslSocket;

		if (!isClient)
			sslSocket.setNeedClientAuth(wantClientAuth);

		performHandshake(wait);

		return sslSocket;
	}

	/**
	 * The shared complete flag makes only the first call count; later calls return at once.
	 * Callers hold lock, which the closing notifyAll requires.
	 */
	private void finishHandshake(String desc, ErrorUtil error, boolean[] complete) {
		if (complete[0])
			return;

		complete[0] = true;

		if (error == null) {
			logMessage("Ending handshake sequence. Negotiated SSL parameters: " + desc);
		} else {
			logMessage("Handshake failed. " + error.getMessage());
			setError(error);
			if (parent != null)
				parent.setLastError(error);
		}
		notifyFailure(error, plainSocket, sslSocket);
		lock.notifyAll();
	}

	void attachSocket(Socket socket, boolean waitForHandshake) throws ErrorUtil {
		sslSocket = (javax.net.ssl.SSLSocket) socket;
		performHandshake(waitForHandshake);
	}

	/**
	 * With a parent, the handshake runs on a new thread and this call returns once it has checked
	 * for errors, or waits if asked. Without a parent, it runs inline and has finished before
	 * checkError.
	 */
	void performHandshake(boolean wait) throws ErrorUtil {
		// Held in an array so the anonymous thread can set it and this method can read it.
		final boolean[] complete = new boolean[] { false };
		logMessage("Starting handshake sequence.");

		// do the Ssl handshake async, signal completion (lock)
		if (parent != null) {
			new Thread() {
				public void run() {
					try {
						sslSocket.startHandshake();
						synchronized (lock) {
							String desc = (sslSocket.getSession() == null) ? null
									: sslSocket.getSession().getCipherSuite();
							finishHandshake(desc, null, complete);
						}
					} catch (IOException e) {
						synchronized (lock) {
							String m = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
							ErrorUtil pe = new ErrorUtil(13003, m);
							finishHandshake(null, pe, complete);
						}
					}
				}
			}.start();
		} else {
			try {
				sslSocket.startHandshake();
				synchronized (lock) {
					String desc = (sslSocket.getSession() == null) ? null
							: sslSocket.getSession().getCipherSuite();
					finishHandshake(desc, null, complete);
				}
			} catch (IOException e) {
				synchronized (lock) {
					String m = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
					ErrorUtil pe = new ErrorUtil(13003, m);
					finishHandshake(null, pe, complete);
				}
			}
		}
		// Picks up a failure that already happened, which always includes an inline failure when
		// there is no parent.
		checkError();

		if (!wait)
			return;
		// Polls every 100 ms until the handshake is marked complete, checking for an error on each
		// pass. lock.wait releases the monitor so the handshake thread can enter its synchronized
		// block and finish.
		synchronized (lock) {

			while (true) {
				checkError();
				if (complete[0])
					break;
				if (parent != null) {
					parent.waitForTimeout();
				}

				try {
					lock.wait(100);
				} catch (InterruptedException e) {
				}
			}
		}

		logMessage("Finishing handshake sequence.");
	}

	ServerSocket createServerSocket2(String host, int port, int backlog, boolean enableClientAuth,
			boolean wantClientAuth) throws ErrorUtil {
		configureServer(host, port, backlog, wantClientAuth);
		// Runs after configureServer, which is expected to leave sslServerSocket set.
		setServerNeedClientAuth(enableClientAuth);
		return sslServerSocket;
	}

	protected void setServerNeedClientAuth(boolean enableClientAuth) throws ErrorUtil {
		try {
			sslServerSocket.setNeedClientAuth(enableClientAuth);
		} catch (Exception e) {
			throw new ErrorUtil(e);
		}
	}

	/**
	 * Hex of a ByteUtil digest of the certificate's encoded form. Returns an empty string if
	 * encoding or hashing throws.
	 */
	protected String fingerprint(X509Certificate c) {
		try {
			byte[] digest = ByteUtil.digest(c.getEncoded());
			return ByteUtil.toHex(digest);
		} catch (Exception e) {
			return "";
		}
	}

	boolean isSslSocket(Socket socket) {
		return socket instanceof javax.net.ssl.SSLSocket;
	}

	void notifyFailure(ErrorUtil e, Object socket, Object sxaSocket) {
	}
}
