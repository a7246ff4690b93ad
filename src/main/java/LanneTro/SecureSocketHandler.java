/*
 * Configures and drives a TLS/SSL socket: it keeps protocol, key alias, context and cipher-suite
 * settings, narrows the cipher list by name filtering and an optional strength limit, applies it
 * to sslSocket and runs the handshake. openSecureSocket is the entry path: connectSocket, then
 * applyCipherSuites, then runHandshake. The hooks connectSocket, initContext, resetState,
 * clearSession, log and notifyFailure have empty bodies here, and changes to the alias, protocol
 * or context call some of them. Handshake completion is signalled through syncObject and the
 * inherited pending error, which throwPendingError2 raises once and then clears.
 */
package LanneTro;

import java.io.IOException;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.net.ssl.SSLSocket;

class SecureSocketHandler extends JdkAwareOptions {
    /**
     * Parallel to PROTOCOL_MASKS: the name at each index goes with the mask at the same index, and
     * the last entry is an empty name.
     */
    static final String[] PROTOCOL_NAMES = {"TLSv1", "TLSv1.1", "TLSv1.2", "SSLv3", "SSLv2Hello", ""};
    static final int[] PROTOCOL_MASKS = {0xC0, 0x300, 0xC00, 0x30, 0xC, 0x3};
    protected String protocol = "TLS";
    protected String keyAlias = "";
    protected boolean useDhe = false;
    protected boolean jdk5Compatible;
    protected String keyManagerType = "SunX509";
    /**
     * Copied from keyManagerType when the object is built; later assignments to keyManagerType do
     * not change it.
     */
    protected String certificateType = keyManagerType;
    protected String trustStore = "";
    /**
     * 0 turns the strength filter in selectCipherSuites off; any other value drops suites whose
     * getCipherStrength result is lower.
     */
    protected int minCipherStrength = 0;
    protected int cipherMask = 0xFC0;
    protected CertificateRecord keyManager = null;
    protected CertificateRecord trustManager = null;
    protected ComponentBase parentConnection;
    protected Socket socket;
    protected SSLSocket sslSocket;
    protected CertificateRecord sslContext = null;
    /**
     * A first entry of "*" means the socket's own suite list is used instead of these names; see
     * selectCipherSuites.
     */
    protected String[] cipherSuites = {"*"};

    SecureSocketHandler() throws Exception {
        super(null);
        parentConnection = null;
    }

    SecureSocketHandler(ComponentBase parent, Object lock) {
        super(lock);
        parentConnection = parent;
        // androidVersion comes from the superclass; at 5.0 or above, the socket's enabled-suite
        // list is taken as given rather than the filtered supported list.
        jdk5Compatible = androidVersion >= 5.0;
    }

    void clearSession() {

    }

    void initContext() throws SshException {

    }

    void resetState() {

    }

    Object getSessionHandle() {
        return null;
    }

    void attachSession(Object session) {

    }

    Object getSession() {
        // null until sslSocket has been assigned.
        return (sslSocket == null ? null : sslSocket.getSession());
    }

    void connectSocket(Socket socket, String host, Object session, boolean waitForCompletion) throws SshException {

    }

    /**
     * Estimates the key size from the suite name: a known cipher after _WITH_ sets a base size,
     * then every later numeric token separated by _ overrides it, with the last one winning.
     * Example: TLS_RSA_WITH_3DES_EDE_CBC_SHA gives 168, since the remaining token SHA is not a
     * number; SSL_RSA_WITH_RC4_128_MD5 gives 128 from the token after RC4. Names without _WITH_
     * give 0.
     */
    private int getCipherStrength(String csuite) {
        csuite = csuite.toUpperCase();
        int ks = 0;
        int idx = csuite.indexOf("_WITH_");
        if (idx != -1) {
            idx += "_WITH_".length();
            String alg = csuite.substring(idx);
            if (alg.startsWith("FORTEZZA_CBC")) {
                idx += "FORTEZZA_CBC".length();
                ks = 96;
            } else if (alg.startsWith("IDEA_CBC")) {
                idx += "IDEA_CBC".length();
                ks = 128;
            } else if (alg.startsWith("RC2_CBC"))
                idx += "RC2_CBC".length();
            else if (alg.startsWith("RC4"))
                idx += "RC4".length();
            else if (alg.startsWith("DES40_CBC")) {
                idx += "DES40_CBC".length();
                ks = 40;
            } else if (alg.startsWith("DES_CBC")) {
                idx += "DES_CBC".length();
                ks = 56;
            } else if (alg.startsWith("3DES_EDE_CBC")) {
                idx += "3DES_EDE_CBC".length();
                ks = 168;
            } else {
                // An unknown cipher sets idx to -1 so the tokenizer below scans the whole name:
                // TLS_RSA_WITH_AES_128_CBC_SHA yields 128 as its only numeric token.
                idx = -1;
            }
            // idx + 1 skips the underscore that follows the matched cipher name.
            StringTokenizer tokens = new StringTokenizer(csuite.substring(idx + 1), "_");
            while (tokens.hasMoreTokens()) {
                try {
                    // Non-numeric tokens throw and are ignored, leaving ks unchanged.
                    ks = Integer.parseInt(tokens.nextToken());
                } catch (Exception ex) {

                }
            }
        }
        return ks;
    }

    /**
     * From the full supported list, anonymous and null-encryption suites are left out. With
     * minCipherStrength 0 the list passes through otherwise unfiltered; else any suite whose
     * strength is unknown (0) is dropped as well. The "*" case reads from sslSocket, so it must
     * already be set.
     */
    private String[] selectCipherSuites() {
        // An empty list is returned as is, with no strength filter applied.
        if (cipherSuites.length == 0)
            return cipherSuites;
        // When jdk5Compatible is set, the socket's enabled suites are used and the anonymous/null
        // filter below is skipped.
        String[] suites = !cipherSuites[0].equals("*") ? cipherSuites : (jdk5Compatible ? sslSocket.getEnabledCipherSuites() : sslSocket.getSupportedCipherSuites());
        if (cipherSuites[0].equals("*") && !jdk5Compatible) {
            Vector suitesUsable = new Vector();
            for (int i = 0; i < suites.length; i++) {
                String u = suites[i].toUpperCase();
                if (u.indexOf("_ANON_") == -1 && u.indexOf("_NULL_") == -1 && !u.endsWith("_NULL")) {
                    suitesUsable.addElement(suites[i]);
                }
            }
            suites = (String[]) suitesUsable.toArray(new String[suitesUsable.size()]);
        }
        if (minCipherStrength != 0) {
            Vector suitesStrong = new Vector();
            for (int i = 0; i < suites.length; i++) {
                String s = suites[i];
                int keySize = getCipherStrength(s);
                if (keySize >= minCipherStrength) {
                    suitesStrong.addElement(s);
                }
            }
            suites = (String[]) suitesStrong.toArray(new String[suitesStrong.size()]);
        }
        return suites;
    }

    protected void applyCipherSuites(boolean clientMode) {
        String[] suites = selectCipherSuites();
        // Each suite containing _DHE_ found past the counter is swapped into the counter's slot
        // and the counter advances. The swaps happen in place on the selected array, which can be
        // the cipherSuites field itself. Example: [A, DHE1, B, DHE2] becomes [DHE1, A, B, DHE2]
        // and then [DHE1, DHE2, B, A]; the non-DHE suites do not keep their order.
        if (isUseDhe()) {
            int firstNotDHESuite = 0;
            for (int i = 0; i < suites.length; i++) {
                String thisSuite = suites[i];
                if (thisSuite.contains("_DHE_") && (firstNotDHESuite < i)) {
                    String tmp = suites[firstNotDHESuite];
                    suites[firstNotDHESuite] = suites[i];
                    suites[i] = tmp;
                    firstNotDHESuite++;
                }
            }
        }
        StringBuffer enabledCiphers = new StringBuffer();
        for (int i = 0; i < suites.length; i++) {
            enabledCiphers.append(suites[i]);
            if (i < (suites.length - 1))
                enabledCiphers.append("; ");
        }
        log(new StringBuilder().append("Enabling requested cipher suites [").append(enabledCiphers).append("]").toString());
        // sslSocket must already be set here; both calls act on the socket directly.
        sslSocket.setEnabledCipherSuites(suites);
        sslSocket.setUseClientMode(clientMode);
    }

    void selectImplementation(int mask) {
        cipherMask = mask;
    }

    int getCipherMask() {
        return cipherMask;
    }

    void throwPendingError2() throws SshException {
        // Cleared before throwing so the same error is raised only once; it is logged first.
        if (pendingError != null) {
            log(pendingError.getMessage());
            SshException tmp = pendingError;
            pendingError = null;
            throw tmp;
        }
    }

    void setProtocol(String p) {
        String old = protocol;
        protocol = StringUtil.normalize(p);
        // "*" stands for the default "TLS"; resetState runs only when the normalized value differs
        // from the old one.
        if (protocol.equals("*"))
            protocol = "TLS";
        if (!protocol.equals(old)) {
            resetState();
        }
    }

    String getProtocol() {
        return protocol;
    }

    void setUseDhe(boolean b) {
        useDhe = b;
    }

    boolean isUseDhe() {
        return useDhe;
    }

    void setJdk5Compatible(boolean b) {
        jdk5Compatible = b;
    }

    boolean isJdk5Compatible() {
        return jdk5Compatible;
    }

    void setKeyAlias(String a) throws SshException {
        String old = keyAlias;
        keyAlias = StringUtil.normalize(a);
        // On a change the hooks run in this order: drop the session, rebuild the context, reset
        // state.
        if (!keyAlias.equals(old)) {
            clearSession();
            initContext();
            resetState();
        }
    }

    String getKeyAlias() {
        return keyAlias;
    }

    void supportsJdk(int minKeySize) {
        minCipherStrength = minKeySize;
    }

    int getMinCipherStrength() {
        return minCipherStrength;
    }

    void setSslContext(CertificateRecord c) throws SshException {
        CertificateRecord old = sslContext;
        sslContext = c;
        // Equivalent to c != old by reference: setting the same object again, or null over null,
        // does nothing.
        if (((c == null) && (old != null)) || ((c != null) && (c != old))) {
            clearSession();
            initContext();
            resetState();
        }
    }

    void setCipherSuites(String s) {
        Vector cs = new Vector();
        // Entries are separated by ';' and trimmed, and getCipherSuites joins them back with "; ".
        // Input with no tokens leaves an empty array, which selectCipherSuites returns unfiltered.
        StringTokenizer tokens = new StringTokenizer(StringUtil.normalize(s), ";");
        while (tokens.hasMoreTokens()) {
            cs.addElement(tokens.nextToken().trim());
        }
        cipherSuites = (String[]) cs.toArray(new String[cs.size()]);
    }

    String getCipherSuites() {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < cipherSuites.length; i++) {
            s.append(cipherSuites[i]);
            if (i < (cipherSuites.length - 1))
                s.append("; ");
        }
        return s.toString();
    }

    CertificateRecord getTrustManager() {
        return trustManager;
    }

    public void setKeyManager(CertificateRecord cert) throws SshException {
        keyManager = cert;
    }

    Socket openSecureSocket(Socket socket, String host, boolean autostart, boolean waitForCompletion, boolean promptForClientAuth, Object session, boolean clientMode) throws SshException {
        this.socket = socket;
        // connectSocket must leave sslSocket set, since applyCipherSuites dereferences it.
        connectSocket(socket, host, session, clientMode);
        // autostart is the value applyCipherSuites passes to setUseClientMode.
        applyCipherSuites(autostart);
        // If an error has been recorded by this point, the handshake is skipped and the socket is
        // returned without raising the error.
        if (getPendingError() != null) {
            return sslSocket;
        }
        // Client authentication is demanded only when autostart is false, which is the server-mode
        // case set just above.
        if (!autostart) {
            sslSocket.setNeedClientAuth(promptForClientAuth);
        }
        runHandshake(waitForCompletion);
        return sslSocket;
    }

    protected String fingerprintCertificate(X509Certificate certificate) {
        String fingerprint = "";
        try {
            // Hex of the certificate's DER encoding, formatted by StringUtil; on any exception the
            // result stays empty.
            fingerprint = StringUtil.formatFingerprint(StringUtil.toHex(certificate.getEncoded()));
        } catch (Exception ex) {
        }
        return fingerprint;
    }

    private void finishHandshake(String cipherSuite, SshException error, boolean[] done) {
        // A second call with the same flag returns at once.
        if (done[0]) {
            return;
        }
        done[0] = true;
        if (error == null) {
            log(new StringBuilder().append("Ending handshake sequence. Negotiated SSL parameters: ").append(cipherSuite).toString());
        } else {
            log(new StringBuilder().append("Handshake failed. ").append(error.getMessage()).toString());
            // Stored as the pending error so that throwPendingError2 and the wait loop in
            // runHandshake can raise it in the caller's thread.
            setPendingError((Exception) error);
            if (parentConnection != null) {
                parentConnection.reportError(error);
            }
        }
        notifyFailure(error, socket, sslSocket);
        // Callers must hold syncObject, since notifyAll requires its monitor; this wakes the wait
        // loop in runHandshake.
        syncObject.notifyAll();
    }

    void runHandshake(boolean waitForCompletion) throws SshException {
        // A one-element array, so the anonymous thread can set the flag through a final reference.
        final boolean[] done = new boolean[1];
        done[0] = false;
        log("Starting handshake sequence.");
        // With a parent connection the handshake runs on a new thread and this method continues;
        // without one it runs inline and has finished by the next step.
        if (parentConnection != null) {
            (new Thread() {
                public void run() {
                    try {
                        sslSocket.startHandshake();
                        synchronized (syncObject) {
                            String cipherSuite = (sslSocket.getSession() == null ? null : sslSocket.getSession().getCipherSuite());
                            finishHandshake(cipherSuite, null, done);
                        }
                    } catch (IOException ex) {
                        synchronized (syncObject) {
                            String err = new StringBuilder().append("Cannot conclude ssl handshake. Cause: ").append(ex.getMessage()).append(".").toString();
                            SshException ex2 = new SshException(13003, err);
                            finishHandshake((String) null, ex2, done);
                        }
                    }
                }
            }).start();
        } else {
            try {
                sslSocket.startHandshake();
                synchronized (syncObject) {
                    finishHandshake((sslSocket.getSession() == null ? null : sslSocket.getSession().getCipherSuite()), null, done);
                }
            } catch (IOException ex3) {
                synchronized (syncObject) {
                    String err2 = new StringBuilder().append("Cannot conclude ssl handshake. Cause: ").append(ex3.getMessage()).append(".").toString();
                    finishHandshake((String) null, new SshException(13003, err2), done);
                }
            }
        }
        // Raises an inline failure here; in the threaded case an error appears here only if the
        // worker has already finished.
        throwPendingError2();
        // Without waiting, a threaded handshake may still be running when this returns.
        if (!waitForCompletion) {
            return;
        }
        synchronized (syncObject) {
            // Loops until the handshake is done or an error is pending. It polls every 100 ms, and
            // an interrupt is swallowed, so the loop continues.
            while (true) {
                throwPendingError2();
                if (done[0]) {
                    break;
                }
                if (parentConnection != null) {
                    parentConnection.doEvents();
                }
                try {
                    // wait releases syncObject, letting the worker thread enter finishHandshake
                    // and notify; the 100 ms timeout bounds each sleep when no notify comes.
                    syncObject.wait(100L);
                } catch (InterruptedException e) {
                }
            }
        }
        log("Finishing handshake sequence.");
    }

    boolean isSslSocket(Socket socket) {
        return socket instanceof SSLSocket;
    }

    /**
     * Empty here; finishHandshake calls it with a null error on success, or with the error on
     * failure.
     */
    void notifyFailure(SshException error, Object handle, Object socket) {

    }

    void onReceive(byte[] data, String url, String host, String originIp, boolean[] consumer) {

    }

    void onSend(byte[] data, String url, String host, String originIp, boolean[] consumer) {

    }

    /**
     * Empty here, so the messages built in this class are discarded unless a subclass overrides
     * it.
     */
    void log(String logString) {

    }
}
