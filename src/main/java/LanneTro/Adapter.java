/*
 * Configures an SSLSocket from stored TLS settings and then runs its handshake. startSocket stores
 * the plain socket and calls connectSocket. applyCipherSuites then picks, reorders and enables the
 * suite list and sets client mode, and runHandshake follows; attachSslSocket goes straight to the
 * handshake. The handshake runs inline, or on a new thread when a parentHandler exists, and
 * finishHandshake reports its single outcome under lock, which wakes the optional polling wait.
 * The protocol, key store type, key store password, trust algorithm and trust callback setters
 * call some of the resetSession, clearSession and onSettingsChanged hooks only when the stored
 * value changes; those hooks do nothing in this class.
 */
package LanneTro;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

class Adapter extends ExpectRecorder {
    /**
     * Default for keyManagerAlgorithm, and through trustManagerAlgorithm's initializer also for
     * that field.
     */
    static final String DEFAULT_KEY_MANAGER_ALGORITHM = "SunX509";

    static final String KEY_STORE_TYPE = "JKS";

    static final String PROTOCOL_TLS = "TLS";

    /**
     * As the first cipherSuites entry it means the socket's own list; setProtocol stores it as
     * PROTOCOL_TLS and setTrustManagerAlgorithm replaces it with keyManagerAlgorithm.
     */
    static final String WILDCARD = "*";

    static final int MASK_192 = 0xC0;

    static final int MASK_48 = 0x30;

    static final int MASK_12 = 0x0C;

    static final int MASK_3 = 0x03;

    static final int MASK_768 = 0x300;

    static final int MASK_3072 = 0xC00;

    /**
     * Default cipherStrengthMask: 0xC0 | 0x300 | 0xC00, that is MASK_192, MASK_768 and MASK_3072
     * combined, without the three low masks.
     */
    static final int MASK_ALL_STRENGTH = 0xFC0;

    static final String[] SUPPORTED_PROTOCOLS = { "TLSv1", "TLSv1.1",
            "TLSv1.2", "SSLv3", "SSLv2Hello", "" };

    /**
     * Lists the three masks that make up MASK_ALL_STRENGTH first, then MASK_48, MASK_12 and
     * MASK_3.
     */
    static final int[] STRENGTH_MASKS = { MASK_192, MASK_768, MASK_3072,
            MASK_48, MASK_12, MASK_3 };

    protected String protocol = Adapter.PROTOCOL_TLS;

    protected String keyStoreType = "";

    protected boolean clientMode = false;

    /**
     * When true, a "*" suite list means the socket's enabled suites, unfiltered; when false it
     * means the supported suites minus anonymous and null-encryption ones.
     */
    protected boolean useEnabledSuites;

    protected String keyManagerAlgorithm = Adapter.DEFAULT_KEY_MANAGER_ALGORITHM;

    /**
     * Field initializers run in declaration order, so this starts as "SunX509".
     */
    protected String trustManagerAlgorithm = keyManagerAlgorithm;

    protected String keyStorePassword = "";

    /**
     * Minimum key bits, as computed by cipherKeyBits, that a suite needs in enabledCipherSuites; 0
     * turns the check off.
     */
    protected int minCipherStrength;

    /**
     * Only stored and read back here, by selectEngine and getCipherStrengthMask.
     */
    protected int cipherStrengthMask = Adapter.MASK_ALL_STRENGTH;

    /**
     * Filled by setCipherSuites; the default single "*" means the socket's own list.
     */
    protected String[] cipherSuites = new String[] { Adapter.WILDCARD };

    protected KeyCertificate2 keyManager = null;

    protected KeyCertificate2 trustManager = null;

    /**
     * When non-null, the handshake runs on its own thread, failures are also reported here, and
     * the noBlocking wait pumps its events.
     */
    protected ExpectRecorder parentHandler;

    /**
     * The plain socket given to startSocket; finishHandshake passes it on to notifyFailure.
     */
    protected Socket socket;

    /**
     * applyCipherSuites, enabledCipherSuites with "*" and runHandshake all dereference this, so
     * connectSocket or attachSslSocket must set it first.
     */
    protected SSLSocket sslSocket;

    protected SSLServerSocket sslServerSocket;

    protected KeyCertificate2 trustManagerCallback = null;

    Adapter(ExpectRecorder parentHandler, Object handlerOptions) {
        super(handlerOptions);
        this.parentHandler = parentHandler;

        // Android 5.0 and later use the socket's enabled suites for "*"; older versions filter its
        // supported suites.
        if (androidVersion >= 5.0) {
            useEnabledSuites = true;
        } else {
            useEnabledSuites = false;
        }
    }

    /**
     * Leaves useEnabledSuites at its default false and has no parent, so handshakes run inline.
     */
    Adapter() throws Exception {
        super(null);
        parentHandler = null;
    }

    /**
     * Estimates key bits from a suite name: a known cipher after "_WITH_" sets a base length, then
     * the text after that cipher is split on "_" and the last integer token wins. For
     * "SSL_RSA_WITH_RC4_128_MD5", RC4 gives 0 and "128_MD5" yields 128;
     * "SSL_RSA_WITH_3DES_EDE_CBC_SHA" keeps 168. Names without "_WITH_" give 0.
     */
    private int cipherKeyBits(String cipherSuiteName) {
        int keyLength = 0;
        int index;
        int strpos = -1;
        String algorithm;
        StringTokenizer tokenizer;

        // Upper-casing makes the prefix and "_WITH_" matching case-insensitive.
        cipherSuiteName = cipherSuiteName.toUpperCase();

        // We should have something like SSL_RSA_WITH_RC4_128_MD5
        index = cipherSuiteName.indexOf("_WITH_");

        if (index != -1) {
            // If we found the WITH clause
            algorithm = cipherSuiteName.substring(index
                    + "_WITH_".length());

            if (algorithm.startsWith("FORTEZZA_CBC")) {
                keyLength = 96;
                strpos = index + "_WITH_".length()
                        + "FORTEZZA_CBC".length();
            } else if (algorithm.startsWith("IDEA_CBC")) {
                keyLength = 128;
                strpos = index + "_WITH_".length()
                        + "IDEA_CBC".length();
            } else if (algorithm.startsWith("RC2_CBC")) {
                strpos = index + "_WITH_".length()
                        + "RC2_CBC".length();
            } else if (algorithm.startsWith("RC4")) {
                strpos = index + "_WITH_".length() + "RC4".length();
            } else if (algorithm.startsWith("DES40_CBC")) {
                keyLength = 40;
                strpos = index + "_WITH_".length()
                        + "DES40_CBC".length();
            } else if (algorithm.startsWith("DES_CBC")) {
                keyLength = 56;
                strpos = index + "_WITH_".length()
                        + "DES_CBC".length();
            } else if (algorithm.startsWith("3DES_EDE_CBC")) {
                keyLength = 168;
                strpos = index + "_WITH_".length()
                        + "3DES_EDE_CBC".length();
            }

            // Special case where the number of bits is suffixed to the cipher
            // name
            tokenizer = new StringTokenizer(cipherSuiteName.substring(strpos +
                    1),
                    "_");

            // When no listed cipher matches, strpos stays -1 and the whole name is tokenized, so
            // "TLS_RSA_WITH_AES_128_CBC_SHA256" yields 128 because "SHA256" does not parse.
            while (tokenizer.hasMoreTokens()) {
                try {
                    // Each numeric token overwrites the previous value; non-numeric tokens such as
                    // "SHA" are skipped.
                    keyLength = Integer.parseInt(tokenizer.nextToken());
                } catch (Exception ignore) {
                    continue;
                }
            }
        }

        return keyLength;
    }

    /**
     * Builds the list to enable. A first entry of "*" means the socket's enabled suites, or its
     * supported suites but the anonymous and null-encryption ones when useEnabledSuites is false.
     * An empty configured list is returned unchanged.
     */
    private String[] enabledCipherSuites() {
        String[] ciphers;
        String[] protocolSuites1 = cipherSuites;

        if (protocolSuites1.length == 0) {
            return protocolSuites1;
        }

        ciphers = protocolSuites1[0].equals(Adapter.WILDCARD) ? (useEnabledSuites ? sslSocket
                .getEnabledCipherSuites() : sslSocket
                .getSupportedCipherSuites()) : protocolSuites1;

        // Anonymous and null-encryption suites are left out of the supported list.
        if (protocolSuites1[0].equals(Adapter.WILDCARD) && !useEnabledSuites) {
            Vector<String> usableCiphers = new Vector<String>();

            for (int i = 0; i < ciphers.length; i++) {
                String u = ciphers[i].toUpperCase();

                // For example "TLS_DH_anon_WITH_AES_128_CBC_SHA" becomes "..._ANON_..." once
                // upper-cased and is dropped, and so is "TLS_RSA_WITH_NULL_SHA".
                if (u.indexOf("_ANON_") == -1 && u.indexOf("_NULL_") == -1 && !u.endsWith("_NULL")) {
                    usableCiphers.addElement(ciphers[i]);
                }
            }

            ciphers = usableCiphers.toArray(new String[usableCiphers.size()]);
        }

        // Applies to explicit lists too: with a minimum of 128, a "..._DES_CBC_SHA" suite (56) is
        // dropped, and so is any suite whose length cipherKeyBits cannot find, since that counts
        // as 0.
        if (minCipherStrength != 0) {
            Vector<String> strongCiphers = new Vector<String>();

            for (int i = 0; i < ciphers.length; i++) {
                String currCipher = ciphers[i];

                if (this.cipherKeyBits(currCipher) >= minCipherStrength) {
                    strongCiphers.addElement(currCipher);
                }
            }

            ciphers = strongCiphers.toArray(new String[strongCiphers.size()]);
        }

        return ciphers;
    }

    void resetSession() {
    }

    void clearSession() throws ServiceException {
    }

    void onSettingsChanged() {
    }

    Object getUnusedSession() {
        return null;
    }

    void attachSession(Object sslSession) {
    }

    Object getSession() {
        return sslSocket == null ? null : sslSocket.getSession();
    }

    void connectSocket(Socket socket, String remoteHost,
            Object currentSslSession, boolean finished) throws ServiceException {
    }

    /**
     * Enables the filtered suites on sslSocket and sets its client mode from useClientModeFlag;
     * the DHE reordering follows the clientMode field instead.
     */
    protected void applyCipherSuites(boolean useClientModeFlag) {
        String[] cipherSuites = enabledCipherSuites();

        if (isClientMode()) {
            // move the DHE cipher suites towards the front of the list.
            int first = 0;

            // Each DHE suite found after position first is swapped into it, so order is not kept:
            // [A, X_DHE, B, Y_DHE] becomes [X_DHE, Y_DHE, B, A]. A DHE suite already at index 0
            // does not advance first, so [X_DHE, Y_DHE] becomes [Y_DHE, X_DHE].
            for (int i = 0; i < cipherSuites.length; i++) {
                if (cipherSuites[i].contains("_DHE_") && first < i) {
                    // The swaps work in place, so when enabledCipherSuites returned the configured
                    // array unchanged they reorder cipherSuites itself.
                    String temp = cipherSuites[first];
                    cipherSuites[first] = cipherSuites[i];
                    cipherSuites[i] = temp;
                    first++;
                }
            }
        }

        StringBuffer str = new StringBuffer();

        for (int i = 0; i < cipherSuites.length; i++) {
            str.append(cipherSuites[i]);

            if (i < cipherSuites.length - 1) {
                str.append("; ");
            }
        }

        logMessage("Enabling requested cipher suites [" + str + "]");
        sslSocket.setEnabledCipherSuites(cipherSuites);
        sslSocket.setUseClientMode(useClientModeFlag);
    }

    void configureServerSocket(String localAddress, int localPort,
            int backLog, boolean noBlocking) throws ServiceException {
    }

    /**
     * pendingError is cleared before the throw, so each deferred error is thrown only once.
     */
    void rethrowPendingException() throws ServiceException {
        if (pendingError != null) {
            logMessage(pendingError.getMessage());
            ServiceException deferredException = pendingError;
            pendingError = null;
            throw deferredException;
        }
    }

    void setProtocol(String protocol) {
        String oldProtocol = this.protocol;
        this.protocol = ArrayUtils2.normalize(protocol);

        if (this.protocol.equals(Adapter.WILDCARD)) {
            this.protocol = Adapter.PROTOCOL_TLS;
        }

        // The check runs after "*" is mapped, so passing "*" while "TLS" is stored calls nothing.
        if (!this.protocol.equals(oldProtocol)) {
            onSettingsChanged();
        }
    }

    String getProtocol() {
        return protocol;
    }

    void setClientMode(boolean clientMode) {
        this.clientMode = clientMode;
    }

    boolean isClientMode() {
        return clientMode;
    }

    void setUseEnabledSuites(boolean useEnabledSuites) {
        this.useEnabledSuites = useEnabledSuites;
    }

    boolean isUseEnabledSuites() {
        return useEnabledSuites;
    }

    void setKeyStoreType(String keyStore) throws ServiceException {
        String oldKeyStore = keyStoreType;
        keyStoreType = ArrayUtils2.normalize(keyStore);

        // A change calls resetSession, clearSession and onSettingsChanged in that order; an equal
        // value calls none of them.
        if (!keyStoreType.equals(oldKeyStore)) {
            resetSession();
            clearSession();
            onSettingsChanged();
        }
    }

    String getKeyStoreType() {
        return keyStoreType;
    }

    /**
     * Sets trustManagerAlgorithm. "*" falls back to keyManagerAlgorithm.
     * The getter returns the same field.
     */
    void setTrustManagerAlgorithm(String trustAlgorithm)
            throws ServiceException {
        String oldAlgorithm = trustManagerAlgorithm;
        trustManagerAlgorithm = ArrayUtils2.normalize(trustAlgorithm);

        if (trustManagerAlgorithm.equals(Adapter.WILDCARD)) {
            trustManagerAlgorithm = keyManagerAlgorithm;
        }

        // The comparison follows the "*" fallback, so "*" triggers nothing when the old value
        // already equals keyManagerAlgorithm; a change calls clearSession and onSettingsChanged
        // but not resetSession.
        if (!trustManagerAlgorithm.equals(oldAlgorithm)) {
            clearSession();
            onSettingsChanged();
        }
    }

    String getTrustManagerAlgorithm() {
        return trustManagerAlgorithm;
    }

    void setKeyStorePassword(String keyStorePassword)
            throws ServiceException {
        String oldPassword = this.keyStorePassword;
        this.keyStorePassword = ArrayUtils2.normalize(keyStorePassword);

        if (!this.keyStorePassword.equals(oldPassword)) {
            clearSession();
            onSettingsChanged();
        }
    }

    String getKeyStorePassword() {
        return keyStorePassword;
    }

    void setTrustManagerCallback(KeyCertificate2 trustManagerCallback)
            throws ServiceException {
        KeyCertificate2 oldManager = this.trustManagerCallback;
        this.trustManagerCallback = trustManagerCallback;

        // True exactly when the new reference differs from the old one, so setting the same object
        // again, or null twice, does nothing.
        if ((trustManagerCallback == null && oldManager != null) ||
                (trustManagerCallback != null && trustManagerCallback != oldManager)) {
            resetSession();
            clearSession();
            onSettingsChanged();
        }
    }

    KeyCertificate2 getTrustManagerCallback() throws ServiceException {
        return trustManagerCallback;
    }

    /**
     * Stores the callback without the change check or session hooks that setTrustManagerCallback
     * uses.
     */
    void setTrustManagerCallbackField(KeyCertificate2 trustManagerCallback)
            throws ServiceException {
        this.trustManagerCallback = trustManagerCallback;
    }

    KeyCertificate2 getTrustManagerCallbackField()
            throws ServiceException {
        return trustManagerCallback;
    }

    /**
     * Stores the key manager with no change check and no session hooks.
     */
    public void setKeyManager(KeyCertificate2 keyManager)
            throws ServiceException {
        this.keyManager = keyManager;
    }

    KeyCertificate2 getKeyManager() {
        return keyManager;
    }

    KeyCertificate2 getTrustManager() {
        return trustManager;
    }

    /**
     * Stores the minimum key bits that enabledCipherSuites enforces; 0 disables that filter.
     */
    void canSimulateJdk(int minCipherStrength) {
        this.minCipherStrength = minCipherStrength;
    }

    int getMinCipherStrength() {
        return minCipherStrength;
    }

    void selectEngine(int cipherStrengthMask) {
        this.cipherStrengthMask = cipherStrengthMask;
    }

    int getCipherStrengthMask() {
        return cipherStrengthMask;
    }

    /**
     * StringTokenizer skips empty pieces between adjacent ";" and each piece is trimmed, so "A;;B"
     * or "A; B" gives [A, B]. Text with no pieces gives an empty array, which enabledCipherSuites
     * returns unchanged.
     */
    void setCipherSuites(String cipherSuites) {
        Vector<String> ciphers = new Vector<String>();
        StringTokenizer tokenizer = new StringTokenizer(
                ArrayUtils2.normalize(cipherSuites), ";");

        while (tokenizer.hasMoreTokens()) {
            ciphers.addElement(tokenizer.nextToken().trim());
        }

        this.cipherSuites = ciphers.toArray(new String[ciphers.size()]);
    }

    /**
     * Joins with "; ", the format setCipherSuites splits and trims back apart.
     */
    String getCipherSuitesString() {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < cipherSuites.length; i++) {
            str.append(cipherSuites[i]);

            if (i < cipherSuites.length - 1) {
                str.append("; ");
            }
        }

        return str.toString();
    }

    void setCipherStrengthLevel(int minCipherStrength) {
    }

    /**
     * Always 0 here, independent of minCipherStrength.
     */
    int getCipherStrengthLevel() {
        return 0;
    }

    /**
     * Passes a null host, and requests the noBlocking wait only when a parent exists and its
     * absoluteTimeoutValue is nonzero.
     */
    Socket startSocket(Socket plainSocket, boolean bHandshake,
            boolean clientMode, Object currentSslSession, boolean finished)
            throws ServiceException {
        return startSocket(plainSocket, null, bHandshake,
                parentHandler != null &&
                        parentHandler.absoluteTimeoutValue != 0, clientMode,
                currentSslSession, finished);
    }

    /**
     * connectSocket has to leave sslSocket set before applyCipherSuites runs, and bHandshake
     * doubles as the client-mode flag. If getLastError reports an error, the socket is returned
     * with no handshake. On the server side (bHandshake false), clientMode decides
     * setNeedClientAuth.
     */
    Socket startSocket(Socket plainSocket, String host,
            boolean bHandshake, boolean noBlocking, boolean clientMode,
            Object currentSslSession, boolean finished)
            throws ServiceException {
        this.socket = plainSocket;
        connectSocket(plainSocket, host, currentSslSession, finished);
        applyCipherSuites(bHandshake);

        if (getLastError() != null) {
            return sslSocket;
        }

        if (!bHandshake) {
            sslSocket.setNeedClientAuth(clientMode);
        }

        runHandshake(noBlocking);

        return sslSocket;
    }

    /**
     * Must be called while holding lock, because it calls notifyAll on that lock. On failure it
     * reports to this handler and, when there is one, to the parent.
     */
    private void finishHandshake(String handshake, ServiceException ex,
            boolean[] finished) {
        // Only the first completion report is handled.
        if (finished[0]) {
            return;
        }

        finished[0] = true;

        if (ex == null) {
            logMessage("Ending handshake sequence. Negotiated SSL parameters: " +
                    handshake);
        } else {
            logMessage("Handshake failed. " + ex.getMessage());
            reportError(ex);
            if (parentHandler != null) {
                parentHandler.reportError(ex);
            }
        }

        // Called on success as well, with ex null.
        notifyFailure(ex, socket, sslSocket);

        // Wakes runHandshake's polling wait so it sees finished[0] without sleeping out the full
        // 100 ms.
        lock.notifyAll();
    }

    /**
     * Skips connectSocket and the cipher setup; the argument must be an SSLSocket or the cast
     * throws ClassCastException.
     */
    void attachSslSocket(Socket sslSocket, boolean noBlocking)
            throws ServiceException {
        this.sslSocket = (SSLSocket) sslSocket;
        runHandshake(noBlocking);
    }

    void runHandshake(boolean noBlocking) throws ServiceException {
        // A one-element array lets the anonymous thread set the flag, since captured locals must
        // be effectively final; it is read and written under lock.
        final boolean[] finished = new boolean[1];
        finished[0] = false;

        // With a parent handler the handshake runs on its own thread.
        logMessage("Starting handshake sequence.");

        if (parentHandler != null) {
            // Only IOException becomes a ServiceException with code 13003. The thread is never
            // joined, so without noBlocking runHandshake can return while the handshake is still
            // running.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sslSocket.startHandshake();

                        synchronized (lock) {
                            String handshake = sslSocket.getSession() == null
                                    ? null
                                    : sslSocket.getSession().getCipherSuite();
                            finishHandshake(handshake, null, finished);
                        }
                    } catch (IOException ioExcpt) {
                        synchronized (lock) {
                            String msg =
                                    "Cannot conclude ssl handshake. Cause: " +
                                            ioExcpt.getMessage() + ".";
                            ServiceException ex = new ServiceException(
                                    13003,
                                    msg);
                            finishHandshake(null, ex, finished);
                        }
                    }
                }
            }.start();
        } else {
            // On this path finished[0] is already true on return, so the wait loop below exits on
            // its first pass, after the pending-error check.
            try {
                sslSocket.startHandshake();

                synchronized (lock) {
                    String handshake = sslSocket.getSession() == null
                            ? null
                            : sslSocket.getSession().getCipherSuite();
                    finishHandshake(handshake, null, finished);
                }
            } catch (IOException ioExcpt) {
                synchronized (lock) {
                    String msg = "Cannot conclude ssl handshake. Cause: " +
                            ioExcpt.getMessage() + ".";
                    ServiceException ex = new ServiceException(
                            13003,
                            msg);
                    finishHandshake(null, ex, finished);
                }
            }
        }

        // Throws and clears any pendingError already present, before any waiting.
        rethrowPendingException();

        // Waits until the handshake ends. Pending errors are checked on every pass, events are
        // pumped through the parent, and the loop polls every 100 ms.
        if (noBlocking) {
            synchronized (lock) {
                while (true) {
                    rethrowPendingException();

                    if (finished[0]) {
                        break;
                    }

                    if (parentHandler != null) {
                        parentHandler.processEvents();
                    }
                    try {
                        // wait releases lock, so the handshake thread can enter its synchronized
                        // block and call finishHandshake; an interrupt is ignored and polling
                        // continues.
                        lock.wait(100L);
                    } catch (InterruptedException ignore) {
                    }
                }
            }

            logMessage("Finishing handshake sequence.");
        }
    }

    ServerSocket createServerSocket3(String localAddress, int localPort,
            int backLog, boolean needClientAuth, boolean noBlocking)
            throws ServiceException {
        // configureServerSocket has to set sslServerSocket before setNeedClientAuth uses it; that
        // field is what gets returned.
        configureServerSocket(localAddress, localPort, backLog, noBlocking);
        // needClientAuth sets whether client authentication is required on the
        // server socket.
        setNeedClientAuth(needClientAuth);

        return sslServerSocket;
    }

    protected void setNeedClientAuth(boolean needClientAuth)
            throws ServiceException {
        try {
            // Any exception from the server socket is rethrown wrapped in a ServiceException.
            sslServerSocket.setNeedClientAuth(needClientAuth);
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }
    }

    /**
     * Hashes the certificate's DER encoding with ArrayUtils2.hash and formats the digest; any
     * exception, including an encoding failure, gives an empty string.
     */
    protected String certificateFingerprint(X509Certificate cert) {
        try {
            byte[] encodedCert = cert.getEncoded();
            byte[] fingerprint = ArrayUtils2.hash(encodedCert);

            return ArrayUtils2.format(fingerprint);
        } catch (Exception signatureEncodingException) {
        }

        return "";
    }

    boolean isSslSocket(Socket socket) {
        return socket instanceof SSLSocket;
    }

    void onReceive(byte[] data, String output, String socketRole,
            String remoteAddress, boolean[] handled) {
    }

    void onSend(byte[] data, String device, String socketRole,
            String remoteAddress, boolean[] handled) {
    }

    void logMessage(String message) {
    }

    /**
     * finishHandshake calls this once per handshake, with ex null on success; it does nothing
     * here.
     */
    void notifyFailure(ServiceException ex, Object socket, Object sslSocket) {
    }
}
