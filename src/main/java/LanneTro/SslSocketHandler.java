package LanneTro;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

class SslSocketHandler extends MimeBase {
	
	/** SSL Protocols supported by the JSSE provider. */
	static final String[] SUPPORTED_PROTOCOLS = new String[] { "TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", "" };

	/** Cipher strength bit masks. */
	static final int[] CIPHER_STRENGTH_MASKS = new int[] { 192, 768, 3072, 48, 12, 3 };

	/** SSL protocol. */
	protected String protocol = "TLS";
	
	/** Stores the key material algorithm used by the connector. */
	protected String keyAlgorithm = "";
	
	/** Flag to instruct if we should prefer DHE cipher suites over non DHE. */
	protected boolean preferDhe = false;
	
	/** Flag indicating if the SSL provider supports cipher suite selection. */
	protected boolean jdkSupportsSelection;
	
	/** Key manager algorithm. */
	protected String keyManagerAlgorithm =  "SunX509";
	
	/** Trust manager algorithm. */
	protected String trustManagerAlgorithm = keyManagerAlgorithm;
	
	/** Trust store type. */
	protected String trustStoreType = "";

	/** Minimum required cipher strength for ssl connections. */
	protected int minCipherStrength = 0;
	
	/** Stores the bitmask with enabled cipher strengths. */
	protected int enabledCipherMask = 0xFC0;
	
	/** An array with the enabled cipher suites. */
	protected String[] enabledCipherSuites = new String[] { "*" };
	
	/** The underlying socket. */
	protected Socket socket;
	
	/** The underlying ssl socket. */
	protected SSLSocket sslSocket;
	
	/** The delegate that receives handshake errors and processes events while waiting. */
	protected MimeBase delegate;
	
	SslSocketHandler(MimeBase handler, Object self) {
		super(self);
		delegate = handler;
		// Selection from the enabled suites is assumed only when the Android version is 5.0 or later;
		// the no-argument constructor leaves it false.
		jdkSupportsSelection = androidVersion >= 5.0;  
	}
	
	SslSocketHandler() throws Exception {
		super(null);
		delegate = null;
	}
	
	/**
	 * Returns the strength of the provided cipher suite, 0 if not identifiable.
	 *
	 * @param cipherSuite
	 *            the cipher suite.
	 * @return the strength.
	 */
	private int cipherStrength(String cipherSuite) {
		
		int keySize = 0;
		String upperCipherSuite = cipherSuite.toUpperCase();
		
		// Strength is parsed from the part after "_WITH_"; without it the result is 0.
		int index = upperCipherSuite.indexOf("_WITH_");
		if (index != -1) {
			index += "_WITH_".length();
			int nextIndex = -1;
			String nextPart = upperCipherSuite.substring(index);
			if (nextPart.startsWith("FORTEZZA_CBC")) {
				nextIndex = index + "FORTEZZA_CBC".length();
				keySize = 96;
			} else if (nextPart.startsWith("IDEA_CBC")) {
				nextIndex = index + "IDEA_CBC".length();
				keySize = 128;
			} else if (nextPart.startsWith("RC2_CBC")) {
				nextIndex = index + "RC2_CBC".length();
			} else if (nextPart.startsWith("RC4")) {
				nextIndex = index + "RC4".length();
			} else if (nextPart.startsWith("DES40_CBC")) {
				nextIndex = index + "DES40_CBC".length();
				keySize = 40;
			} else if (nextPart.startsWith("DES_CBC")) {
				nextIndex = index + "DES_CBC".length();
				keySize = 56;
			} else if (nextPart.startsWith("3DES_EDE_CBC")) {
				nextIndex = index + "3DES_EDE_CBC".length();
				keySize = 168;
			}
			// For unrecognised ciphers nextIndex stays -1, so the whole name from index 0 is
			// scanned for numbers.
			String part = upperCipherSuite.substring(nextIndex + 1);
			
			// check for a strength appended to the cipher specification
			StringTokenizer st = new StringTokenizer(part, "_");
			// The last numeric token wins, e.g. TLS_RSA_WITH_AES_256_CBC_SHA256 yields 256, not
			// 128.
			while (st.hasMoreTokens()) {
				try {
					int keySizeParam = Integer.parseInt(st.nextToken());
					keySize = keySizeParam;
				}
				catch (Exception ex)  {}
			}
		}
		return keySize;
	}
	
	/**
	 * Filters the enabled cipher suites based on the minimum cipher strength.
	 */
	private String[] filterCipherSuites() {
		// An empty list is returned as is, so no suite is enabled.
		if (enabledCipherSuites.length == 0) {
			return enabledCipherSuites;
		}
		
		// first, match '*'
		String[] suites = null;
		// "*" only counts in the first position; any other entries after it are ignored.
		if (enabledCipherSuites[0].equals("*")) {
			// Older providers fall back to every supported suite rather than only the enabled
			// ones, but the anonymous and null-encryption ones.
			suites = jdkSupportsSelection ? sslSocket.getEnabledCipherSuites() : 
										sslSocket.getSupportedCipherSuites();
			if (!jdkSupportsSelection) {
				Vector<String> usableSuites = new Vector<String>();
				for (int i = 0; i < suites.length; i++) {
					String u = suites[i].toUpperCase();
					if (u.indexOf("_ANON_") == -1 && u.indexOf("_NULL_") == -1 && !u.endsWith("_NULL")) {
						usableSuites.addElement(suites[i]);
					}
				}
				suites = usableSuites.toArray(new String[usableSuites.size()]);
			}
		} else {
			// else the explicitly configured suites
			suites = enabledCipherSuites;
		}
		// filter according to cipher strength
		if (minCipherStrength != 0) {
			Vector<String> filteredSuites = new Vector<String>();
			for (int i = 0; i < suites.length; i++) {
				String c = suites[i];
				if (cipherStrength(c) >= minCipherStrength) {
					filteredSuites.addElement(c);
				}
			}
			suites = filteredSuites.toArray(new String[filteredSuites.size()]);
		}
		return suites;
	}

	void resetState() {
	}
	
	void closeSession() throws DriverException {
	}
	
	void clearState() {
	}
	
	Object getConnection() {
		return null;
	}
	
	void setConnection(Object client) {

	}
	
	Object getSslSession() {
		return sslSocket == null ? 
				null : sslSocket.getSession();
	}
	
	void setupSocket(Socket socket, String server, Object context, boolean isCached) throws DriverException {
	}
	
	/**
	 * Sets the enabled cipher suites on the socket This method also sets if the socket will be in client or server mode.
	 * 
	 * @param client
	 *            true if the socket should be in client mode.
	 */
	protected void applyCipherSuites(boolean client) {
		String[] filteredSuites = filterCipherSuites();
		
		// If configured to prefer DHE cipher suites, then sort the array
		if (isPreferDhe()) {
			// Stable partition: DHE suites are swapped to the front in order, and the non-DHE
			// suites' relative order may change.
			int firstNonDheSuite = 0; 
			for (int j = 0; j < filteredSuites.length; j++) {
				
				if (filteredSuites[j].contains("_DHE_")) {
					if (firstNonDheSuite < j) {
						String tmpStr = filteredSuites[firstNonDheSuite];
						filteredSuites[firstNonDheSuite] = filteredSuites[j];
						filteredSuites[j] = tmpStr;
					}
					firstNonDheSuite++;
				}
			}
		}
		StringBuffer suitesDebug = new StringBuffer();
		for (int k = 0; k < filteredSuites.length ; k++) {
			suitesDebug.append(filteredSuites[k]);
			if (k < filteredSuites.length - 1) {
				suitesDebug.append("; ");
			}
		}
		logMessage("Enabling requested cipher suites [" + suitesDebug + "]");
		// Cipher suites must be set before the handshake starts in connect.
		sslSocket.setEnabledCipherSuites(filteredSuites);
		sslSocket.setUseClientMode(client);
	}
	
	/**
	 * Throws a pending driver error.
	 */
	void throwPendingError() throws DriverException {
		if (pendingError != null) {
			logMessage(pendingError.getMessage());
			DriverException ex = pendingError;
	        pendingError = null;
	        throw ex;
		}
	}

	/**
	 * Sets the SSL protocol.
	 */
	void setProtocol(String protocol) {
		String oldProtocol = this.protocol;
		this.protocol = ByteArrays4.normalize(protocol);
		// "*" is normalised to the default "TLS".
		if (this.protocol.equals("*")) {
			this.protocol = "TLS";
		}
		// Cached state is cleared only when the protocol actually changes.
		if (!this.protocol.equals(oldProtocol)) {
			clearState();
		}
	}
	
	/**
	 * Returns the SSL protocol.
	 */
	String getProtocol() {
		return protocol;
	}

	/**
	 * Sets the preference for the cipher suite order.
	 *
	 * @param preferDhe
	 *            true to prefer DHE ciphers.
	 */
	void setPreferDhe(boolean preferDhe) {
		this.preferDhe = preferDhe;
	}

	/**
	 * Returns true when the DHE cipher suites are preferred.
	 */
	boolean isPreferDhe() {
		return preferDhe;
	}
	
	/**
	 * Sets the flag to determine if the SSL provider supports cipher suite selection.
	 */
	void setJdkSupportsSelection(boolean jdkSupportsSelection) {
		this.jdkSupportsSelection = jdkSupportsSelection;
	}
	
	/**
	 * Returns true when the SSL provider supports cipher suite selection or false otherwise.
	 */
	boolean isJdkSupportsSelection() {
		return jdkSupportsSelection;
	}
	
	/**
	 * Sets the algorithm used by the key material.
	 */
	void setKeyAlgorithm(String settingValue) throws DriverException {
		String oldKeyAlgorithm = this.keyAlgorithm;
		this.keyAlgorithm = ByteArrays4.normalize(settingValue);
		if (!this.keyAlgorithm.equals(oldKeyAlgorithm)) {
			resetState();
			closeSession();
			clearState();
		}
	}
	
	/**
	 *  Returns the algorithm used by the key material.
	 */
	String getKeyAlgorithm() {
		return keyAlgorithm;
	}

	protected KeyCertificate currentKeyMaterial = null;

	/**
	 * Sets the key material used for SSL authentication.
	 * 
	 * @param newKeyMaterial the key material
	 * @throws DriverException on errors
	 */
	void setCurrentKeyMaterial(KeyCertificate newKeyMaterial) throws DriverException {
		KeyCertificate oldKeyMaterial = currentKeyMaterial;
		currentKeyMaterial = newKeyMaterial;
		
		// Key material is compared by reference, so replacing it with an equal but distinct object
		// still resets the session.
		if (newKeyMaterial == null && oldKeyMaterial != null || 
				newKeyMaterial != null && newKeyMaterial != oldKeyMaterial) {
			resetState();
			closeSession();
			clearState();
		}
	}

	/**
	 * The key store used for key material.
	 */
	protected KeyCertificate keyStore = null;

	/**
	 * Sets the default keystore to be used for key material.
	 * 
	 * @param newKeyStore the key store
	 */
	public void setKeyStore(KeyCertificate newKeyStore) throws DriverException {
		keyStore = newKeyStore;
	}

	/**
	 * The trust store used for trusted keys.
	 */
	protected KeyCertificate trustStore = null;
	
	/**
	 * Returns the trust store for trusted certificates.
	 */
	KeyCertificate getTrustStore() {
		return trustStore;
	}

	/**
	 * Sets the minimum cipher strength requirements.
	 *
	 * @param minCipherStrength
	 *            the minimum strength.
	 */
	void setMinCipherStrength(int minCipherStrength) {
		this.minCipherStrength = minCipherStrength;
	}

	/**
	 * Returns the minimum cipher strength requirements.
	 */
	int getMinCipherStrength() {
		return minCipherStrength;
	}

	/**
	 * Sets the enabled cipher mask for cipher strength based selection of cipher suites.
	 *
	 * @param connectorCipherMask
	 *            a bitmask with the enabled ciphers.
	 */
	void setEnabledCipherMask(int connectorCipherMask) {
		this.enabledCipherMask = connectorCipherMask;
	}

	/**
	 * Returns the current enables cipher mask.
	 */
	int getEnabledCipherMask() {
		return enabledCipherMask;
	}
	
	/**
	 * Sets the list of enabled cipher suites. Set to "*" to use the default ciphers of the underlying provider.
	 *
	 * @param enabledCipherSuitesList
	 *            semicolon separated cipher suites.
	 */
	void setEnabledCipherSuites(String enabledCipherSuitesList) {
		Vector<String> suites = new Vector<String>();
		StringTokenizer st = new StringTokenizer(ByteArrays4.normalize(enabledCipherSuitesList), ";");
		while (st.hasMoreTokens()) {
			suites.addElement(st.nextToken().trim());
		}
		this.enabledCipherSuites = suites.toArray(new String[suites.size()]);
	}
	
	/**
	 * Returns the current cipher suite list.
	 */
	String getEnabledCipherSuiteList() {
		StringBuffer enabledCipherSuites = new StringBuffer();
		for (int i = 0; i < this.enabledCipherSuites.length; i++) {
			enabledCipherSuites.append(this.enabledCipherSuites[i]);
			if (i < this.enabledCipherSuites.length - 1) {
				enabledCipherSuites.append("; ");
			}
		}
		return enabledCipherSuites.toString(); 
	}
	
	/**
	 * Sets up the SSL socket, enables the cipher suites and starts the handshake.
	 */
	Socket connect(Socket socket, String serverName, boolean clientMode, boolean block, boolean wantClientAuth, Object connection, boolean isCached) 
		throws DriverException {
		
		this.socket = socket;
		setupSocket(socket, serverName, connection, isCached);
		applyCipherSuites(clientMode);

		// A reused connection returns without setting client auth or starting a new handshake.
		if (getConnection() != null) {
			return sslSocket;
		}
		
		if (!clientMode) {
			sslSocket.setNeedClientAuth(wantClientAuth);
		} 
		startHandshake(block);

		return sslSocket;
	}
	
	private void finishHandshake(String params, DriverException ex, boolean[] done) {
		// The done flag makes completion idempotent, so monitor waiters are notified once.
		if (done[0])
			return;
		
		done[0] = true;
        if (ex == null) {
            logMessage("Ending handshake sequence. Negotiated SSL parameters: " + params);
        } else {
        	logMessage("Handshake failed. " + ex.getMessage());
        	setPendingError(ex);
        	
        	if (delegate != null) {
        		delegate.reportError(ex);
        	}
        }
        onError(ex, socket, sslSocket);
        // Callers must hold monitor; notifyAll throws IllegalMonitorStateException otherwise.
        lock.notifyAll();
	}
	
	/**
	 * Starts the SSL handshake, on a new thread when a delegate is set, and optionally waits for it to finish.
	 */
	void startHandshake(boolean block) throws DriverException {
		final boolean[] done = new boolean[] { false };
		
		logMessage("Starting handshake sequence.");
		if (delegate != null) {
			// With a delegate the handshake runs on its own thread and errors arrive through
			// finishHandshake.
			new Thread() {
				@Override
				public void run() {
					
					try {
						sslSocket.startHandshake();
						
	    				synchronized (lock) {
	    					String params = sslSocket.getSession() == null ? null : sslSocket.getSession().getCipherSuite();
	    					finishHandshake(params, null, done);
						}
					} catch (IOException ex) {
						synchronized (lock) {
							String errorMessage = "Cannot conclude ssl handshake. Cause: " + ex.getMessage() + ".";
							DriverException diEx = new DriverException(13003, errorMessage);
							finishHandshake((String) null /* params */, diEx, done);
						}
					}
				}
			}.start();
	     
		} else {
			
			try {
				sslSocket.startHandshake();
				
				synchronized (lock) {
					String params = sslSocket.getSession() == null ? null : sslSocket.getSession().getCipherSuite();
					finishHandshake(params, null, done);
				}
			} catch (IOException ex) {
				synchronized (lock) {
					String errorMessage = "Cannot conclude ssl handshake. Cause: " + ex.getMessage() + ".";
					DriverException diEx = new DriverException(13003, errorMessage);
					finishHandshake((String) null /* params */, diEx, done);
				}
			}
		}
		// In the synchronous path a failure recorded during finishHandshake is thrown here.
		throwPendingError();
        
        if (!block) 
        	return;
        
		// The loop rechecks for errors before done, so a failed handshake throws instead of
		// returning.
		synchronized (lock) {
            while (true) {
                throwPendingError();
                if (done[0]) break;
                
                if (delegate != null) {
                    delegate.processEvents();
                }

                // wait(100) releases the monitor and polls every 100 ms.
                try {
                    lock.wait(100);
                } catch (InterruptedException e) {
                }
            }
        }
        logMessage("Finishing handshake sequence.");  
	}
	
	protected String fingerprint(X509Certificate cert) {

		try {
			return ByteArrays4.toHex(ByteArrays4.digest(cert.getEncoded()));
		} catch (Exception ex) {
			// Any encoding or digest failure yields an empty fingerprint instead of an exception.
			return "";
		}
	}
	
	boolean isSslSocket(Socket socket) {
		return socket instanceof SSLSocket;
	}
	
	void onSessionData(byte[] sessionId, String cipherName, String fingerprint, String issuer, boolean[] connected) {
	}

	void onSessionDataOut(byte[] sessionId, String fingerprint, String cipherName, String protocol, boolean[] connected) {
	}

	void logMessage(String string) {
	}

	void onError(DriverException ex, Object plainSocket, Object secureSocket) {
	}
	
}
