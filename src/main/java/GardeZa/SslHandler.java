/*
 * Sets up an SSL socket's cipher suites and drives its handshake. The suites come from the
 * configured list, or from the socket's enabled or supported list when the list is "*". Each suite
 * is kept only if the key strength parsed from its name meets the minimum, and DHE suites can be
 * moved to the front. The handshake runs inline, or on a new thread when a parent is set. Both
 * paths finish through finishHandshake under the shared lock, which sets a completion flag that
 * the waiting loop polls. The protocol, host and session listener setters call the reset hooks
 * only when the value changes.
 */
package GardeZa;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

class SslHandler extends ComponentBase {
	static final String[] protocols = { "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", "" };
	static final int[] protocolMasks = { 0xC0, 0x300, 0xC00, 0x30, 0x0C, 0x03 };

	protected String protocol = "TLS";
	protected String host = "";
	protected boolean preferDhe = false;
	protected boolean enabledOnly;
	protected String keyManagerType = "SunX509";
	/**
	 * Copies keyManagerType once at construction; later changes to keyManagerType do not carry
	 * over.
	 */
	protected String trustManagerType = keyManagerType;
	protected String keyAlias = "";
	/**
	 * A minStrength of 0 turns off strength filtering.
	 */
	protected int minStrength, cipherMask = 0xFC0;
	/**
	 * The single entry "*" selects the socket's own cipher suite list.
	 */
	protected String[] cipherSuites = { "*" };

	protected SecurityParams sslCallback = null;
	protected SecurityParams peerCallback = null;
	protected ComponentBase parent;
	protected Socket socket;
	protected SSLSocket sslSocket;
	protected SecurityParams sessionListener = null;

	SslHandler(ComponentBase parent, Object context) {
		super(context);
		this.parent = parent;
		enabledOnly = javaVersion >= 5;
	}

	SslHandler() throws Exception {
		// enabledOnly keeps its default of false here, so "*" means the supported suites.
		super(null);
		this.parent = null;
	}

	// Key strength in bits of a cipher suite name; the last numeric token wins.
	private int parseCipherStrength(String cipherSuite) {
		// For SSL_RSA_WITH_3DES_EDE_CBC_SHA the prefix gives 168 and the tail after it is "SHA",
		// so 168 stands. For TLS_RSA_WITH_AES_128_CBC_SHA no prefix matches, so blockOffset stays
		// -1, the whole name is tokenized and 128 wins.
		cipherSuite = cipherSuite.toUpperCase();
		int keyStrength = 0, delimOffset = cipherSuite.indexOf("_WITH_");

		// Names without _WITH_ report 0, which any positive minStrength filters out.
		if (delimOffset != -1) {
			delimOffset += "_WITH_".length();
			String text = cipherSuite.substring(delimOffset);
			int blockOffset = -1;

			if (text.startsWith("FORTEZZA_CBC")) {
				keyStrength = 96;
				blockOffset = delimOffset + "FORTEZZA_CBC".length();
			} else if (text.startsWith("IDEA_CBC")) {
				keyStrength = 128;
				blockOffset = delimOffset + "IDEA_CBC".length();
			} else if (text.startsWith("RC2_CBC")) {
				blockOffset = delimOffset + "RC2_CBC".length();
			} else if (text.startsWith("RC4")) {
				blockOffset = delimOffset + "RC4".length();
			} else if (text.startsWith("DES40_CBC")) {
				keyStrength = 40;
				blockOffset = delimOffset + "DES40_CBC".length();
			} else if (text.startsWith("DES_CBC")) {
				keyStrength = 56;
				blockOffset = delimOffset + "DES_CBC".length();
			} else if (text.startsWith("3DES_EDE_CBC")) {
				keyStrength = 168;
				blockOffset = delimOffset + "3DES_EDE_CBC".length();
			}

			StringTokenizer t = new StringTokenizer(cipherSuite.substring(blockOffset + 1), "_");

			while (t.hasMoreTokens()) {
				// Tokens that are not plain integers, such as SHA256, are skipped.
				try {
					keyStrength = Integer.parseInt(t.nextToken());
				} catch (Exception e) {
				}
			}
		}

		return keyStrength;
	}

	private String[] getFilteredCipherSuites() {
		// An empty configured list is returned as is, skipping strength filtering.
		if (cipherSuites.length == 0) {
			return cipherSuites;
		}

		String[] categorizedCipherSuites = cipherSuites[0].equals("*") ? enabledOnly ? sslSocket.getEnabledCipherSuites() : sslSocket.getSupportedCipherSuites()
				: cipherSuites;

		if (minStrength != 0) {
			Vector filtered = new Vector();

			for (int i = 0; i < categorizedCipherSuites.length; i++) {
				String suite = categorizedCipherSuites[i];

				if (parseCipherStrength(suite) >= minStrength) {
					filtered.addElement(suite);
				}
			}

			return (String[]) (String[]) filtered.toArray(new String[filtered.size()]);
		}

		// With no filter and no "*", this is the cipherSuites field itself, so the DHE reordering
		// in applyCipherSuites also reorders the stored list.
		return categorizedCipherSuites;
	}

	// Hooks with no behaviour here.
	void resetSession() {
	}

	void resetContext() throws CryptoException2 {
	}

	void resetState() {
	}

	Object getSecureContext() {
		return null;
	}

	void attach(Object context) {
	}

	Object getSession() {
		return (sslSocket == null) ? null : sslSocket.getSession();
	}

	void prepare(Socket socket, String juncName, Object context, boolean reuseCurrentSession)
			throws CryptoException2 {
	}

	protected void applyCipherSuites(boolean asClient) {
		String[] enabledCipherSuites = getFilteredCipherSuites();

		if (isPreferDhe()) {
			// move DHE suites to the front
			int i = 0;

			for (int j = 0; j < enabledCipherSuites.length; j++) {
				if (enabledCipherSuites[j].contains("_DHE_")) {
					if (i < j) {
						String temp = enabledCipherSuites[i];
						enabledCipherSuites[i] = enabledCipherSuites[j];
						enabledCipherSuites[j] = temp;
					}
					i++;
				}
			}
		}

		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < enabledCipherSuites.length; i++) {
			sb.append(enabledCipherSuites[i]);

			if (i < enabledCipherSuites.length - 1) {
				sb.append("; ");
			}
		}

		log("Enabling requested cipher suites [" + sb + "]");
		sslSocket.setEnabledCipherSuites(enabledCipherSuites);
		sslSocket.setUseClientMode(asClient);
	}

	void checkError() throws CryptoException2 {
		if (pendingError != null) {
			log(pendingError.getMessage());
			CryptoException2 prevR = pendingError;
			// The error is cleared before it is thrown, so each pending error is thrown once.
			pendingError = null;
			throw prevR;
		}
	}

	void setProtocol(String value) {
		String prevValue = protocol;
		protocol = StringUtil4.normalize(value);

		// A normalized "*" is stored as "TLS"; resetState runs only when the stored value changes.
		if (protocol.equals("*")) {
			protocol = "TLS";
		}

		if (!protocol.equals(prevValue)) {
			resetState();
		}
	}

	String getProtocol() {
		return protocol;
	}

	void setPreferDhe(boolean value) {
		preferDhe = value;
	}

	boolean isPreferDhe() {
		return preferDhe;
	}

	void setEnabledOnly(boolean value) {
		enabledOnly = value;
	}

	boolean isEnabledOnly() {
		return enabledOnly;
	}

	void setHost(String value) throws CryptoException2 {
		String prevHost = host;
		host = StringUtil4.normalize(value);

		if (!host.equals(prevHost)) {
			resetSession();
			resetContext();
			resetState();
		}
	}

	String getHost() {
		return host;
	}

	void setSessionListener(SecurityParams newEventListener) throws CryptoException2 {
		SecurityParams prevEventListener = sessionListener;
		sessionListener = newEventListener;

		// Resets when the listener is cleared or replaced by a different object; going from null
		// to null, or setting the same object again, changes nothing.
		if (((newEventListener == null) && (prevEventListener != null))
				|| ((newEventListener != null) && (newEventListener != prevEventListener))) {
			resetSession();
			resetContext();
			resetState();
		}
	}

	public void setSslCallback(SecurityParams newEventListener) throws CryptoException2 {
		sslCallback = newEventListener;
	}

	SecurityParams getPeerCallback() {
		return peerCallback;
	}

	void setMinStrength(int value) {
		minStrength = value;
	}

	int getMinStrength() {
		return minStrength;
	}

	void setCipherMask(int value) {
		cipherMask = value;
	}

	int getCipherMask() {
		return cipherMask;
	}

	void setCipherSuites(String value) {
		Vector vals = new Vector();
		// Split on ';' with each entry trimmed; StringTokenizer yields no empty tokens between
		// adjacent separators.
		StringTokenizer t = new StringTokenizer(StringUtil4.normalize(value), ";");

		while (t.hasMoreTokens()) {
			vals.addElement(t.nextToken().trim());
		}

		cipherSuites = (String[]) (String[]) vals.toArray(new String[vals.size()]);
	}

	String getCipherSuitesText() {
		// Joins the entries with "; "; an empty list gives an empty string.
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < cipherSuites.length; i++) {
			sb.append(cipherSuites[i]);

			if (i < cipherSuites.length - 1) {
				sb.append("; ");
			}
		}

		return sb.toString();
	}

	Socket connect(Socket socket, String juncName, boolean asClient, boolean blockUntilComplete, boolean needClientAuth,
			Object context, boolean reuseCurrentSession) throws CryptoException2 {
		this.socket = socket;
		// applyCipherSuites and handshake both dereference sslSocket, so it must be assigned
		// before connect reaches them.
		prepare(socket, juncName, context, reuseCurrentSession);
		applyCipherSuites(asClient);

		// With a delegate present, the socket is returned before client auth is set and before any
		// handshake.
		if (getDelegate() != null) {
			return sslSocket;
		}

		if (!asClient) {
			sslSocket.setNeedClientAuth(needClientAuth);
		}

		handshake(blockUntilComplete);
		return sslSocket;
	}

	private void finishHandshake(String cipherSuites, CryptoException2 error, boolean[] done) {
		// Runs at most once per handshake. Callers hold the lock, which notifyAll requires.
		if (done[0]) {
			return;
		}

		done[0] = true;

		if (error == null) {
			log("Ending handshake sequence. Negotiated SSL parameters: " + cipherSuites);
		} else {
			log("Handshake failed. " + error.getMessage());
			reportError(error);
			if (parent != null) {
				parent.reportError(error);
			}
		}

		// Called on success too, with a null error.
		onFailure(error, socket, sslSocket);
		lock.notifyAll();
	}

	void handshake(boolean blockUntilComplete) throws CryptoException2 {
		// A one-element array, so the anonymous thread can set the flag that the waiting loop
		// reads.
		final boolean[] done = { false };
		log("Starting handshake sequence.");

		if (parent != null) {
			new Thread() {
				@Override
				public void run() {
					try {
						sslSocket.startHandshake();

						synchronized (lock) {
							String cipherSuite = (sslSocket.getSession() == null) ? null : sslSocket.getSession().getCipherSuite();
							finishHandshake(cipherSuite, null, done);
						}
					} catch (IOException e) {
						synchronized (lock) {
							String error = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
							CryptoException2 ue = new CryptoException2(13003, error);
							finishHandshake(null, ue, done);
						}
					}
				}
			}.start();
		} else {
			try {
				sslSocket.startHandshake();

				synchronized (lock) {
					String cipherSuite = (sslSocket.getSession() == null) ? null : sslSocket.getSession().getCipherSuite();
					finishHandshake(cipherSuite, null, done);
				}
			} catch (IOException e) {
				synchronized (lock) {
					String error = "Cannot conclude ssl handshake. Cause: " + e.getMessage() + ".";
					CryptoException2 ue = new CryptoException2(13003, error);
					finishHandshake(null, ue, done);
				}
			}
		}

		// Throws any pending error before deciding whether to wait.
		checkError();

		if (!blockUntilComplete) {
			return;
		}

		synchronized (lock) {
			// Polls every 100 ms, rechecking errors and done and letting the parent process
			// events; interrupts are ignored. Without a parent the handshake already ran inline,
			// so done is set and the first pass exits unless an error is pending.
			while (true) {
				checkError();

				if (done[0]) {
					break;
				} else if (parent != null) {
					parent.doEvents();
				}

				try {
					lock.wait(100);
				} catch (InterruptedException ie) {
				}
			}
		}

		log("Finishing handshake sequence.");
	}

	protected String fingerprint(X509Certificate c) {
		try {
			// Returns an encoded digest of the certificate's DER encoding, or an empty string if
			// encoding or digesting throws.
			return StringUtil4.encode(StringUtil4.digest(c.getEncoded()));
		} catch (Exception e) {
			return "";
		}
	}

	boolean isSslSocket(Socket socket) {
		return socket instanceof SSLSocket;
	}

	void onSecurityData(byte[] buf, String path, String cipherInfo, String direction, boolean[] consumed) {
	}

	void onRecordData(byte[] buf, String path, String cipherInfo, String direction, boolean[] consumed) {
	}

	void log(String str) {
	}

	void onFailure(CryptoException2 error, Object socket, Object sslSocket) {
	}
}
