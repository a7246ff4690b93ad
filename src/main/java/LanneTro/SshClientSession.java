/*
 * Drives the client side of an SSH connection on top of SshTransport. connect and setConnected
 * open the link, and initializeSession then runs the key exchange and authenticate. Until kexState
 * reaches 4, handlePacket sends every packet to handleKexMessage; after that it handles banners,
 * disconnect notices and channel traffic. Key exchange runs through handleKexInit, then the group
 * or ECDH request, then handleDhGroupReply and handleDhReply; the last checks the server host key
 * before keys are derived. Settings arrive through handleConfig. Events, prompts and log text go
 * out through two optional listener objects, and doEvents retries the connection when
 * AutoReconnect is set.
 */
package LanneTro;

import java.math.BigInteger;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Per-connection settings and state are plain fields. The constructor and reset return them to
 * their defaults through loadProxyFromEnvironment, and most public accessors read or write them
 * directly.
 */
public class SshClientSession extends SshTransport
{
    private static final byte[] STAR_MARKER = new byte[] { 0x2a };

    /**
     * When set, handleDhReply compares this key's public key with the server's. The result
     * replaces hostKeyAccepted as the starting acceptance, so a mismatch cancels an accept-any
     * setting.
     */
    private CertificateInfo3 expectedHostKey = null;
    /**
     * Starting acceptance for the first host key of a session. Fingerprint, CA and listener checks
     * can still turn it on, and a mismatched expectedHostKey turns it off.
     */
    private boolean hostKeyAccepted = false;
    /**
     * Comma-separated list of fingerprints. Each entry is compared case-insensitively with the
     * server's fingerprint, computed with the hash that getFingerprintHashAlgorithm names.
     */
    private String acceptedFingerprint = "";
    /**
     * Key line in "algorithm base64 comment" form. Its decoded blob must equal the CA key carried
     * in a signed host key for the CA check in handleDhReply to accept that key.
     */
    private String caKey = "";
    /**
     * When non-empty, public key authentication sends this line's algorithm and blob instead of
     * the ones derived from the client certificate.
     */
    private String signedCert = "";
    private String username = "";
    private String password = "";
    /**
     * Host key from the first key exchange of this session. Null means the next exchange is the
     * first one and runs the full acceptance checks. Once set, every renegotiation must present
     * the same public key.
     */
    private CertificateInfo3 serverHostKey = null;
    /**
     * Glob pattern matched against each lowercased keyboard-interactive prompt. A matching prompt
     * is prefilled with the stored password before the listener sees it.
     */
    private String passwordPrompt = "";
    /**
     * Read by authenticate: 6 selects the custom exchange loop, and 5 is required before
     * gssapi-with-mic is tried.
     */
    private int authMethod = 2;
    private boolean useNoneAuth = true;
    /**
     * When true, each method is marked as tried after one attempt, so a later round of the
     * authentication loop moves on to another method.
     */
    private boolean doNotRepeatAuthMethods = true;
    private String kerberosRealm2 = null;
    private boolean kerberosDelegation = true;
    /**
     * When true, a failure reply to the signed public key request is turned into a success packet.
     */
    private boolean allowRejectedSignature = false;
    private int gssapiMechanisms = 0;
    private String kerberosModuleOptions = null;
    private String kerberosKdc2 = null;
    private boolean autoSetKerberosProps2 = false;
    /**
     * Zero keeps doEvents from reconnecting. With 2, connect arms reconnection even when the first
     * connect fails.
     */
    private int autoReconnect = 0;
    /**
     * Zero or less means unlimited attempts. Otherwise tryReconnect stops once reconnectCount
     * reaches this value.
     */
    private int maxRetryCount = 0;
    /**
     * Seconds to wait between reconnection attempts. tryReconnect multiplies it by 1000 to get the
     * next allowed time.
     */
    private int retryInterval = 5;
    private String fingerprintHashAlgorithm = "";
    /* Without SSHFingerprintHashAlgorithm, fingerprints are MD5 (CertificateInfo3's default). */
    private boolean useSha256Fingerprint = false;
    /* GSS-API (Kerberos) is there through the JDK, so gssapi-with-mic is offered when AuthMode asks for it. */
    private boolean gssapiEnabled = true;

    /**
     * Wall-clock time in milliseconds before which tryReconnect returns without trying.
     */
    private long nextReconnectTime = 0;
    /**
     * Failed reconnection attempts since the last success. It feeds the attempt number and
     * remaining count reported to onKexProgress.
     */
    private int reconnectCount = 0;
    /**
     * doEvents reconnects only while this is true. A successful connect sets it, and a deliberate
     * disconnect, a stop request, error 301 or the retry limit clears it.
     */
    private boolean reconnecting = false;
    /**
     * Guards against re-entry: while an attempt runs, doEvents neither starts another one nor
     * swallows errors.
     */
    private boolean reconnectInProgress = false;

    /**
     * Set only after authenticate finishes. It is cleared when a new session starts and when a
     * disconnect is reported.
     */
    private boolean authenticated2 = false;
    /**
     * Order matters. buildUserAgentHeader returns the first entry that fits the client key type.
     */
    private String pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";

    /**
     * Receives log text, host key decisions, interactive prompts and custom authentication
     * messages; each call is skipped when this is null.
     */
    private ResultHandler2 userPrompter = null;
    /**
     * Receives connection, channel and error events; each call is skipped when this is null.
     */
    private AttributeWriter connectionListener = null;

    /**
     * The same handler can fill both listener roles, and each role is kept only if the handler
     * implements that interface. The settings are set to their defaults last.
     */
    public SshClientSession(Object iHandler, Object sink) {
        super(iHandler, null, sink);

        if (iHandler instanceof AttributeWriter)
            connectionListener = (AttributeWriter) iHandler;

        if (iHandler instanceof ResultHandler2)
            userPrompter = (ResultHandler2) iHandler;

        loadProxyFromEnvironment();
    }

    /**
     * Returns every session setting and reconnect counter to its default, sets the client
     * identification string, and sets a preferred group size of 1024 bits. The constructor and
     * reset both call it, so a new field needs its default here too. fingerprintHashAlgorithm and
     * the listeners are left as they are.
     */
    private void loadProxyFromEnvironment()
    {
        expectedHostKey = null;
        hostKeyAccepted = false;
        acceptedFingerprint = "";
        caKey = "";
        signedCert = "";
        username = "";
        password = "";
        serverHostKey = null;
        passwordPrompt = "";
        authMethod = 2;
        useNoneAuth = true;
        doNotRepeatAuthMethods = true;
        kerberosRealm2 = null;
        kerberosDelegation = true;
        allowRejectedSignature = false;
        gssapiMechanisms = 0;
        kerberosModuleOptions = null;
        kerberosKdc2 = null;
        autoSetKerberosProps2 = false;
        autoReconnect = 0;
        maxRetryCount = 0;
        retryInterval = 5;
        nextReconnectTime = 0;
        reconnectCount = 0;
        reconnecting = false;
        reconnectInProgress = false;
        pubKeyAuthSigAlgorithms = "ssh-rsa,ssh-dss,ssh-ed25519";
        setSshVersion("SSH-2.0-IP*Works! SSH Client 2016");
        gexPreferred = 1024;
        authenticated2 = false;
    }

    /**
     * Each role is replaced only if the new handler implements that interface, so a handler
     * implementing neither keeps the old listeners. The handler still goes to the superclass.
     */
    @Override
    public void setListeners(Object iHandler)
    {
        if (iHandler instanceof AttributeWriter)
            connectionListener = (AttributeWriter) iHandler;
        if (iHandler instanceof ResultHandler2)
            userPrompter = (ResultHandler2) iHandler;

        super.setListeners(iHandler);
    }

    /**
     * Returns the AutoReconnect mode that doEvents and connect test.
     */
    public int isInboundGcm()
    {
        return autoReconnect;
    }

    public int getMaxRetryCount()
    {
        return maxRetryCount;
    }

    public int getRetryInterval()
    {
        return retryInterval;
    }

    public CertificateInfo3 getExpectedHostKey()
    {
        return expectedHostKey;
    }

    public boolean isHostKeyAccepted()
    {
        return hostKeyAccepted;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public int getAuthMethod()
    {
        return authMethod;
    }

    public int getGssapiMechanisms()
    {
        return gssapiMechanisms;
    }

    public String getCaKey()
    {
        return caKey;
    }

    /**
     * An explicit SSHFingerprintHashAlgorithm wins. Otherwise useSha256Fingerprint picks "SHA256"
     * or an empty name.
     */
    public String getFingerprintHashAlgorithm()
    {
        if (StringUtil3.isEmpty(fingerprintHashAlgorithm))
            return useSha256Fingerprint ? "SHA256" : "";

        return fingerprintHashAlgorithm;
    }

    public void setExpectedHostKey(CertificateInfo3 iInfo)
    {
        expectedHostKey = iInfo;
    }

    public void setHostKeyAccepted(boolean iAccept)
    {
        hostKeyAccepted = iAccept;
    }

    /**
     * Sets the user name that authenticate writes into every request, including the GSS-API MIC
     * data.
     */
    public void logDebug(String iUsername)
    {
        username = iUsername;
    }

    public void setPassword(String iPassword)
    {
        password = iPassword;
    }

    public void setAuthMethod(int iMethod)
    {
        authMethod = iMethod;
    }

    public void setGssapiMechanisms(int iBits)
    {
        gssapiMechanisms = iBits;
    }

    /**
     * Stores the CA key, then rebuilds the host key algorithm list from sendSocks5DomainRequest(),
     * so the list offered in the next exchange reflects whether a CA key is set. Empty entries
     * from the source list are dropped, and the rest keep their order.
     */
    public void setCaKey(String iKey)
    {
        caKey = iKey;

        String[] algorithms1 = sendSocks5DomainRequest();

        Vector v = new Vector();

        if (!StringUtil3.isEmpty(iKey))
            v.add("");

        for (int i = 0; i < algorithms1.length; i++)
            if (!algorithms1[i].equalsIgnoreCase(""))
                v.add(algorithms1[i]);

        algorithms1 = new String[v.size()];
        for (int i = 0; i < v.size(); i++)
            algorithms1[i] = (String) v.get(i);

        setHostKeyAlgorithmList(algorithms1);
    }

    public void setFingerprintHashAlgorithm(String iAlgorithm)
    {
        fingerprintHashAlgorithm = iAlgorithm;
    }

    /**
     * The superclass reset runs first, so the client defaults set afterwards are the ones that
     * remain.
     */
    @Override
    public void reset()
    {
        super.reset();

        loadProxyFromEnvironment();
    }

    /**
     * Hook called after a reconnection succeeds; it does nothing here.
     */
    protected void onReconnected()
    {
    }

    /**
     * Hook called with the error and attempt counts when a reconnection attempt fails.
     */
    protected void onReconnecting(int iCode, String iMessage, int iCount, int iMax)
    {
    }

    /**
     * Makes one reconnection attempt. onKexProgress receives the host, the port, the attempt
     * number and the attempts left (-1 when unlimited), and can set the stop flag. Example:
     * MaxRetryCount 3 and reconnectCount 1 report attempt 2 with 3 - 1 - 1 = 1 left. On failure
     * the error is fired and passed to onReconnecting, then rethrown so tryReconnect can count it.
     */
    protected void reconnectOnce()
    {
        // Nothing to do when the link is already up, and the retry counter is left as it is.
        if (isConnected()) {
            return;
        }

        boolean[] stopp = { false };
        int rcnt = getMaxRetryCount() <= 0 ? -1 : getMaxRetryCount() - reconnectCount - 1;
        onKexProgress(sendHttpConnectWithHost(), sendSocks4Request(), reconnectCount + 1, rcnt, getMaxRetryCount(), getRetryInterval(), 0, 0, stopp);
        // The stop request turns off reconnection entirely, not just this attempt.
        if (stopp[0]) {
            reconnecting = false;
            return;
        }

        /* reconnect */
        synchronized (lock) {
            try {
                // setConnected(true) runs initializeSession, which covers key exchange and
                // authentication, so success means a fully usable session.
                setConnected(true);
                if (isConnected()) {
                    reconnectCount = 0;

                    onReconnected();
                }
            }
            catch (Exception ex) {
                // Errors are reported only if the link did not come up, but the exception is
                // rethrown either way.
                if (!isConnected()) {
                    fireFirewallError(ConfigException.errorCode(ex), ConfigException.errorMessage(ex));

                    onReconnecting(ConfigException.errorCode(ex), ConfigException.errorMessage(ex), reconnectCount + 1, rcnt);
                }

                throw new ConfigException(ex);
            }
        }
    }

    /**
     * Called from doEvents under the lock. It applies the re-entry, retry limit and delay guards
     * in that order before making one attempt.
     */
    protected void tryReconnect()
    {
        if (reconnectInProgress)
            return;

        /* have we reached the maximum number of attempts? */
        if (getMaxRetryCount() > 0 && reconnectCount >= getMaxRetryCount())
            return;

        /* has the timeout elapsed yet? */
        if (System.currentTimeMillis() < nextReconnectTime)
            return;

        try {
            reconnectInProgress = true;

            reconnectOnce();
            // A successful attempt clears the failure count.
            reconnectCount = 0;
        }
        catch (Exception e1) {
            // Counts the failure; the exception itself is not rethrown, so doEvents carries on.
            reconnectCount++;

            /* error 301 stops the reconnection attempts */
            if (e1 instanceof ConfigException && ((ConfigException) e1).getCode() == 301) {
                // Error code 301 ends reconnection and clears the counter, so a later reconnect
                // starts counting from zero.
                reconnecting = false;
                reconnectCount = 0;
            }
        }
        finally {
            // Example: MaxRetryCount 3 and a third failure make reconnectCount 3. Reconnection is
            // then switched off, and 1037 is fired if the link is still down.
            if (reconnecting && getMaxRetryCount() > 0 && reconnectCount >= getMaxRetryCount()) {
                reconnecting = false;

                /* fire error that we've stopped trying to reconnect */
                if (!isConnected()) {
                    fireFirewallError(1037, "Reconnection attempts stopped. MaxRetryCount reached.");
                }
            }

            /* set the timeout for the next reconnect attempt */
            nextReconnectTime = System.currentTimeMillis() + (retryInterval * 1000);

            // Cleared last, after nextReconnectTime has been moved retryInterval seconds ahead (5
            // gives 5000 ms), so a later doEvents can try again once that time has passed.
            reconnectInProgress = false;
        }
    }

    /**
     * Runs the superclass event processing and holds on to any error. When automatic reconnection
     * is active, the error is reported and a reconnect is tried instead of throwing. Otherwise the
     * error is rethrown wrapped in ConfigException.
     */
    @Override
    void doEvents(int iResp) throws ConfigException
    {
        Exception e2 = null;

        try {
            super.doEvents(iResp);
        }
        catch (Exception e1) {
            e2 = e1;
        }

        // Needs a non-zero AutoReconnect mode, an armed reconnecting flag and no attempt already
        // running. It runs even without an error, so a pending reconnect can fire on a later call.
        if (!reconnectInProgress && reconnecting && isInboundGcm() > 0) {
            if (e2 != null) {
                fireFirewallError(ConfigException.errorCode(e2), ConfigException.errorMessage(e2));
                // Restarts the timed action after a failure, so the retry is not cut short by the
                // old timeout.
                resetTimer();
            }

            synchronized (lock) {
                tryReconnect();
            }
        }
        else if (e2 != null) {
            throw new ConfigException(e2);
        }
    }

    /**
     * Each key works in two ways. Given only the key, it returns the current value as text; given
     * a value, it stores it and returns an empty string. Unknown keys go to the superclass.
     */
    @Override
    protected String handleConfig(ConfigOption cfg)
    {
        // UseNone decides whether authenticate opens with the "none" method to learn which methods
        // the server offers.
        if (cfg.matchesKey("UseNone")) {
            if (cfg.isKeyOnly())
                return "" + useNoneAuth;
            useNoneAuth = cfg.getBoolean();
        }
        else if (cfg.matchesKey("AcceptAnyServerCert") || cfg.matchesKey("SSHAcceptAnyServerHostKey")) {
            if (cfg.isKeyOnly())
                return "" + isHostKeyAccepted();
            setHostKeyAccepted(cfg.getBoolean());
        }
        else if (cfg.matchesKey("SSHAcceptServerHostKeyFingerPrint")) {
            if (cfg.isKeyOnly())
                return acceptedFingerprint;
            acceptedFingerprint = cfg.getValue();
        }
        else if (cfg.matchesKey("SSHAcceptServerCAKey")) {
            if (cfg.isKeyOnly())
                return getCaKey();
            // Goes through setCaKey so the host key algorithm list is rebuilt along with the
            // stored key.
            setCaKey(cfg.getValue());
        }
        else if (cfg.matchesKey("DoNotRepeatAuthMethods")) {
            if (cfg.isKeyOnly())
                return "" + doNotRepeatAuthMethods;
            doNotRepeatAuthMethods = cfg.getBoolean();
        }
        else if (cfg.matchesKey("ClientSSHVersion") || cfg.matchesKey("ClientSSHVersionString")) {
            if (cfg.isKeyOnly())
                return finishFirewallConnect();
            setSshVersion(cfg.getValue());
        }
        else if (cfg.matchesKey("KerberosRealm")) {
            if (cfg.isKeyOnly())
                return kerberosRealm2;
            // Realm and signature algorithms keep the raw value, while the other text settings use
            // getValue.
            kerberosRealm2 = cfg.getRawValue();
        }
        else if (cfg.matchesKey("KerberosModuleOptions")) {
            if (cfg.isKeyOnly())
                return kerberosModuleOptions;
            kerberosModuleOptions = cfg.getValue();
        }
        else if (cfg.matchesKey("KerberosKDC")) {
            if (cfg.isKeyOnly())
                return kerberosKdc2;
            kerberosKdc2 = cfg.getValue();
        }
        else if (cfg.matchesKey("AutoSetKerberosProps")) {
            if (cfg.isKeyOnly())
                return "" + autoSetKerberosProps2;
            autoSetKerberosProps2 = cfg.getBoolean();
        }
        else if (cfg.matchesKey("KerberosDelegation")) {
            if (cfg.isKeyOnly())
                return "" + kerberosDelegation;
            kerberosDelegation = cfg.getBoolean();
        }
        else if (cfg.matchesKey("GSSAPIMechanisms")) {
            if (cfg.isKeyOnly())
                return "" + getGssapiMechanisms();
            setGssapiMechanisms(cfg.getInt());
        }
        else if (cfg.matchesKey("PreferredDHGroupBits")) {
            if (cfg.isKeyOnly())
                return "" + gexPreferred;
            // The stored value is normalized by SshAlgorithms, so reading it back can return a
            // different size from the one given.
            gexPreferred = SshAlgorithms.normalizeDhKeySize(cfg.getInt());
        }
        else if (cfg.matchesKey("AllowRejectedSignature")) {
            if (cfg.isKeyOnly())
                return "" + allowRejectedSignature;
            allowRejectedSignature = cfg.getBoolean();
        }
        else if (cfg.matchesKey("UpdateTerminalSize") && !cfg.isKeyOnly()) {
            /* 0:channelNumber, 1:width, 2:height, 3:isPixel */
            String[] v = StringUtil3.split(cfg.getValue(), ",");
            // Needs exactly four fields, for example "0,120,40,false": channel 0 becomes 120
            // columns by 40 rows. Any other count is silently ignored, and key-only queries fall
            // through to the empty return.
            if (v.length == 4) {
                sendWindowChange(getChannel(v[0]), (int) StringUtil3.parseLong(v[1]), (int) StringUtil3.parseLong(v[2]), compareIgnoreCase(v[3], "true") == 0);
            }
        }
        else if (cfg.matchesKey("SignedSSHCert")) {
            if (cfg.isKeyOnly())
                return "" + signedCert;
            signedCert = cfg.getValue();
        }
        else if (cfg.matchesKey("SSHPubKeyAuthSigAlgorithms")) {
            if (cfg.isKeyOnly())
                return "" + pubKeyAuthSigAlgorithms;
            pubKeyAuthSigAlgorithms = cfg.getRawValue();
        }
        else if (cfg.matchesKey("PasswordPrompt")) {
            if (cfg.isKeyOnly())
                return passwordPrompt;
            passwordPrompt = cfg.getValue();
        }
        else if (cfg.matchesKey("AutoReconnect")) {
            if (cfg.isKeyOnly())
                return "" + autoReconnect;
            autoReconnect = cfg.getInt();
        }
        else if (cfg.matchesKey("MaxRetryCount")) {
            if (cfg.isKeyOnly())
                return "" + maxRetryCount;
            maxRetryCount = cfg.getInt();
        }
        else if (cfg.matchesKey("RetryInterval")) {
            if (cfg.isKeyOnly())
                return "" + retryInterval;
            retryInterval = cfg.getInt();
        }
        else if (cfg.matchesKey("SSHFingerprintHashAlgorithm")) {
            if (cfg.isKeyOnly())
                return getFingerprintHashAlgorithm();
            setFingerprintHashAlgorithm(cfg.getValue());
        }
        else {
            return super.handleConfig(cfg);
        }

        return "";
    }

    /**
     * Sets the host and port through setServerIdentity and setReadBufferSize, then connects under
     * the lock.
     */
    public void connect(String iHost, int iPort)
    {
        synchronized (lock) {
            try {
                setServerIdentity(iHost);
                setReadBufferSize(iPort);
                setConnected(true);
            }
            finally {
                // Runs even when connecting threw. With mode 2, reconnection is armed after a
                // failed first connect, and startWorker still ends the timed action.
                if (isInboundGcm() == 2)
                    reconnecting = true;

                startWorker();
            }
        }
    }

    /**
     * Connecting while already connected throws 104. A failed session setup closes the socket
     * again and surfaces as a ConfigException: ConfigExceptions are rewrapped as they are, and
     * other errors become 1036 with the cause's message. Disconnecting turns off reconnection,
     * drops every channel and closes the link.
     */
    @Override
    public void setConnected(boolean iConnected)
    {
        synchronized (lock) {
            if (iConnected) {
                if (isConnected())
                    throw new ConfigException(104, "Already connected. If you want to reconnect, close the current connection first.");

                try {
                    initializeSession(); /* Initialize connection */

                    // Reconnection is armed only after key exchange and authentication have both
                    // succeeded.
                    this.reconnecting = true;
                }
                catch (Exception cause) {
                    /* close socket on socket or service creation failure */
                    super.setConnected(false);

                    // Keeps the original code and message of configuration and protocol errors
                    // instead of folding them into 1036.
                    if (cause instanceof ConfigException)
                        throw new ConfigException(cause);

                    throw new ConfigException(cause, 1036, "SSH connection failed: " + ConfigException.errorMessage(cause));
                }
            }
            else if (isConnected()) {
                // Cleared before closing, so the disconnect does not trigger an automatic
                // reconnect from doEvents.
                reconnecting = false; /* disable reconnecting */

                channels.clear();
                super.setConnected(false);
            }
        }
    }

    /**
     * Order matters. The host key is cleared so handleDhReply treats the coming key as a first
     * contact, the algorithm list is rebuilt, the superclass runs the exchange, and authenticate
     * must come after it because it needs the session keys and session id.
     */
    @Override
    protected void initializeSession()
    {
        authenticated2 = false;

        // Starts the timed action that startWorker later ends.
        resetTimer();        /* a timed action starts */

        serverHostKey = null;
        setHostKeyAlgorithmList(sendSocks5DomainRequest());

        setReadEnabled(true);
        super.changeConnection(true, true);
        super.initializeSession();

        // Authenticates for the "ssh-connection" service, which opens the channel layer.
        authenticate("ssh-connection"); /* Re-authenticate with server */
        startWorker();
    }

    public void disconnect()
    {
        setConnected(false);
    }

    /**
     * Ends the timed action that connecting started, so later waits are not timed against it, and
     * gives back the event thread a synchronous connect took.
     */
    protected void startWorker()
    {
        lastTouched = 0L;
        if (synchronousConnect)
            dispatchEvents();
    }

    /**
     * Restores credentials, host key expectations, the port (22, through the same
     * setReadBufferSize setter connect uses for the port), the cipher list and the firewall.
     */
    protected void resetDefaults()
    {
        /* Reset object state */
        username = "";
        password = "";
        serverHostKey = null;
        authMethod = 2;
        expectedHostKey = null;

        /* Reset protocol defaults */
        setLocalPort(0);
        setLocalHost("");
        setServerIdentity("");
        setReadBufferSize(22);
        setCertificate((CertificateInfo3) null);
        setEncryptionAlgorithms("aes256-cbc,3des-cbc,aes256-ctr");

        setFirewall((FirewallSettings) null);
    }

    @Override
    protected void initialize()
    {
        // Default remote port of 22.
        setRemotePort(22);
    }

    @Override
    protected String chooseAlgorithm(String[] iClient, String[] iServer)
    {
        return findCommonAlgorithm(iClient, iServer);
    }

    @Override
    public void onDhPublic(BigInteger iInt)
    {
        dhRemotePublic = iInt;
    }

    public void toUnsignedBytes(BigInteger iField)
    {
        dhSecondValue = iField;
    }

    /**
     * Computes the shared secret from the server's value in dhSecondValue and stores it in
     * dhPublicKey. ECDH splits the server's point into its two coordinates and combines them with
     * the local key. Classic DH uses dhSecondValue^dhPrivateKey mod dhPrime.
     */
    @Override
    public void onKexStart()
    {
        if (SshAlgorithms.isEcdh(kexAlgorithm)) {
            byte[] key = null;
            CryptoParams2 p = new CryptoParams2();

            // The encoded point is one format byte followed by two equal halves. A 65-byte P-256
            // point gives (65 - 1) / 2 = 32 bytes per coordinate.
            int len = (dhSecondValue.toByteArray().length - 1) / 2;
            byte[] keyB = new byte[len];
            byte[] keyC = new byte[len];

            EcCryptoKey.decodePoint(dhSecondValue.toByteArray(), keyB, keyC);

            p.keyB = keyB;
            p.keyC = keyC;
            p.length = keyInfo.length;

            try {
                key = EcCryptoKey.computeSharedSecret(keyInfo.keyA, p, false);
            }
            catch (Exception ex) {
                // A failed secret computation leaves key null, and that null is passed straight to
                // the BigInteger constructor below.
                key = null;
            }

            dhPublicKey = new BigInteger(1, key);
        }
        else
            dhPublicKey = dhSecondValue.modPow(dhPrivateKey, dhPrime);
    }

    @Override
    public void onSendVersion(String iVersion)
    {
        clientVersion = iVersion;
    }

    @Override
    public void onRemoteVersion(String iVersion)
    {
        serverVersion = iVersion;
    }

    @Override
    public void onExchangeBytes(byte[] iHostKey)
    {
        clientKexPayload = iHostKey;
    }

    @Override
    public void onRemoteKexPayload(byte[] iHostKey)
    {
        serverKexPayload = iHostKey;
    }

    /**
     * After the superclass handles the server's KEXINIT, the negotiated kexAlgorithm decides the
     * next message: a group size request, an ECDH init, or a classic DH init carrying the client
     * value.
     */
    @Override
    protected void handleKexInit(PacketBuffer3 iKex)
    {
        super.handleKexInit(iKex);

        if (SshAlgorithms.isGroupExchange(kexAlgorithm))
            sendDhGroupKexInit();
        else if (SshAlgorithms.isEcdh(kexAlgorithm))
            sendEcdhKexInit();
        else {
            initDhGroup();
            logMessage("Sending Diffie-Hellman key exchange initialization request.");

            /* send SSH_MSG_KEXDH_INIT */
            PacketBuffer3 clibufx = createPacket((byte) 30);
            // The client value is sent as a length-prefixed two's-complement byte array from
            // BigInteger.toByteArray.
            clibufx.writeLengthPrefixed(getDhRemotePublic().toByteArray());
            sendPacketNow(clibufx, true);
        }
    }

    /**
     * Asks the server for a group. The server replies with a prime and generator, which
     * handleDhGroupReply takes while kexState is 1.
     */
    protected void sendDhGroupKexInit()
    {
        logMessage("Sending Diffie-Hellman Group key exchange initialization request.");

        /* send SSH_MSG_KEX_DH_GEX_REQUEST */
        PacketBuffer3 clibufx = createPacket((byte) 34);
        // The request carries minimum, preferred and maximum group sizes of 1024, gexPreferred and
        // 8192 bits.
        clibufx.writeInt(1024);
        clibufx.writeInt(gexPreferred);
        clibufx.writeInt(8192);
        sendPacketNow(clibufx, true);
    }

    /**
     * Picks curve and exchange hash from the algorithm name: nistp256 with SHA256, nistp384 with
     * SHA384, nistp521 with SHA512. It then exports a fresh key pair and sends its public point as
     * the client value. Crypto errors become 1038.
     */
    protected void sendEcdhKexInit()
    {
        logMessage("Sending ECDH key exchange initialization request.");

        try {
            PacketBuffer3 clibufx = createPacket((byte) 30);

            /* initialize ecdsa... */
            EcCryptoKey ecdsa = (EcCryptoKey) CryptoUtils.getAsymmetricEngine("");

            /* choose hash algorithm */
            if (kexAlgorithm.equals("ecdh-sha2-nistp256")) {
                ecdsa.setCurveId(0);
                kexHash = CryptoUtils.getDigestEngine("SHA256");
            }
            else if (kexAlgorithm.equals("ecdh-sha2-nistp384")) {
                ecdsa.setCurveId(1);
                kexHash = CryptoUtils.getDigestEngine("SHA384");
            }
            else if (kexAlgorithm.equals("ecdh-sha2-nistp521")) {
                ecdsa.setCurveId(2);
                kexHash = CryptoUtils.getDigestEngine("SHA512");
            }

            /* get ecdsa public parms */
            keyInfo = ecdsa.exportParameters(true);

            /* convert q point into a single number */
            dhRemotePublic = new BigInteger(EcCryptoKey.encodePoint(false, keyInfo.keyB, keyInfo.keyC));

            /* send SSHMsgKexInit */
            clibufx.writeLengthPrefixed(dhRemotePublic.toByteArray());
            // The point is encoded uncompressed, which is the layout onKexStart later splits in
            // half for the server's point.
            sendPacketNow(clibufx, true);
        }
        catch (ProcessingException ex) {
            throw new ConfigException(1038, ConfigException.errorMessage(ex));
        }
    }

    /**
     * Reads the server's prime and generator and picks SHA256 for the SHA256 group exchange and
     * SHA1 otherwise. It draws a random exponent and sends the resulting client value.
     */
    protected void handleDhGroupReply(PacketBuffer3 iField)
    {
        dhPrime = new BigInteger(1, iField.readLengthPrefixedBytes());
        dhGenerator = new BigInteger(1, iField.readLengthPrefixedBytes());

        int hashLength = dhPrime.bitLength();

        try {
            if (kexAlgorithm.equals(SshAlgorithms.KEX_GROUP_EXCHANGE_SHA256))
                kexHash = CryptoUtils.getDigestEngine("SHA256");
            else
                kexHash = CryptoUtils.getDigestEngine("SHA1");
        }
        catch (ProcessingException cause) {
            String msg = "Cannot set diffie-hellman group: " + ConfigException.errorMessage(cause);
            throw new ConfigException(1034, msg);
        }

        // The exponent is as long in bytes as the prime is in bits divided by 8: a 2048-bit prime
        // gives 256 random bytes.
        int keyLength = hashLength / 8;

        byte[] keyXBytes = CryptoUtils.generateRandomBytes(keyLength);

        BigInteger keyX = new BigInteger(keyXBytes);

        computeDhExchange(keyX);

        logMessage("Sending Diffie-Hellman group exchange init message. Server selected safe prime with order of " + hashLength + " bits.");

        PacketBuffer3 clibufx = createPacket((byte) 32);

        clibufx.writeLengthPrefixed(dhRemotePublic.toByteArray());

        sendPacketNow(clibufx, true);
    }

    /**
     * Handles the server's host key, its exchange value and its signature, in the order they are
     * read from the packet. The host key is accepted or checked against the first one, the
     * exchange hash is computed, the signature is verified, and keys are derived.
     */
    protected void handleDhReply(PacketBuffer3 iField)
    {
        logMessage("Verifying server's Diffie-Hellman key exchange response.");

        byte[] xKeys = iField.readLengthPrefixedBytes();

        onDhPublicKey(xKeys);

        boolean people;
        String certIssuer, certSubject;
        byte[] signedPublicKey = EMPTY_BYTES;
        Hashtable caCerts = null;

        CertificateInfo3 x509Cert;

        // Three host key forms: an empty algorithm name goes through hexDump as a signed key,
        // X.509 algorithms are parsed as certificates, and anything else is taken as a raw key
        // blob.
        if (hostKeyAlgorithm.equalsIgnoreCase("")) {
            caCerts = hexDump(xKeys);

            people = false;
            x509Cert = new CertificateInfo3(10, (byte[]) ArrayUtil.get(caCerts, "HostKey"), "", "");
            certIssuer = "";
            certSubject = "";

            signedPublicKey = (byte[]) ArrayUtil.get(caCerts, "CAKey");
            people = StringUtil3.equals("true", (String) ArrayUtil.get(caCerts, "Result"));
        }
        else if (isX509Algorithm(hostKeyAlgorithm)) {
            x509Cert = new CertificateInfo3(xKeys);

            people = false;
            certIssuer = x509Cert.getFriendlyName();
            certSubject = x509Cert.getIssuer();
        }
        else {
            x509Cert = new CertificateInfo3(10, xKeys, "", "");
            people = false;
            certIssuer = "";
            certSubject = "";
        }

        /* authenticate server if there was no prior host key. */
        if (serverHostKey == null) {
            // The first key is stored before the checks, so a renegotiation compares against it
            // even though acceptance is still undecided here.
            serverHostKey = x509Cert;

            // Held in an array so the listener in verifyHostKey can overwrite the decision.
            boolean[] k = new boolean[] { hostKeyAccepted };

            /* Compare the expected host key, if any. */
            if (expectedHostKey != null) {
                PublicKey rsaPublicKey = expectedHostKey.getPublicKey();
                PublicKey hostKey = serverHostKey.getPublicKey();

                // If either public key cannot be read, the starting value from hostKeyAccepted
                // stays.
                if (rsaPublicKey != null && hostKey != null)
                    k[0] = (rsaPublicKey.equals(hostKey));
            }

            /* Get the fingerprint */
            String fp = serverHostKey.getFingerprint(getFingerprintHashAlgorithm());

            // Any matching fingerprint in the list accepts the key, whatever the earlier checks
            // decided.
            if (acceptedFingerprint != null && acceptedFingerprint.length() > 0) {
                String[] fpArray = StringUtil3.split(acceptedFingerprint, ",", true, false);

                for (int i = 0; fpArray != null && i < fpArray.length; i++) {
                    k[0] |= fp.equalsIgnoreCase(fpArray[i]);
                }
            }

            // The CA check runs only when nothing has accepted the key yet, the certificate passed
            // its own checks, it carried a CA key, and a CA key is configured. It then compares
            // the two key blobs byte for byte.
            if (!k[0] && people && signedPublicKey.length > 0 && !StringUtil3.isEmpty(caKey)) {
                boolean acceptKeys = StringUtil3.bytesEqual(signedPublicKey, parseCertificate(caKey, (String[]) null));
                k[0] = acceptKeys;
            }

            /* Ask whether the fingerprint matches */
            verifyHostKey(xKeys, fp, hostKeyAlgorithm, certIssuer, certSubject, "", k);

            // verifyHostKey has just shown the listener the key and fingerprint, and the listener
            // can reverse the decision. The key is rejected only if the final value is false.
            if (!k[0])
                throw new ConfigException(1030, "Server's host key has been rejected by user.");
        }
        else { /* check if host key matches the previously-opened one */
            // On renegotiation, the public key must equal the one stored from the first exchange.
            // A key that cannot be read counts as a mismatch.
            logMessage("Verifying that server's host key matches original.");

            PublicKey origKey = x509Cert.getPublicKey();
            PublicKey newKey = serverHostKey.getPublicKey();

            boolean keyMatch = false;
            if (origKey != null && newKey != null)
                keyMatch = origKey.equals(newKey);

            if (!keyMatch)
                throw new ConfigException(1030, "Server's host key was different during key renegotiation.");

            logMessage("Verified server's host key matched original.");
        }

        // The server's exchange value is stored in dhSecondValue before the exchange hash is
        // computed from it.
        toUnsignedBytes(new BigInteger(1, iField.readLengthPrefixedBytes()));

        byte[] publicKeys = iField.readLengthPrefixedBytes();
        computeExchangeHash();

        // An empty host key algorithm, the signed-key form, is verified with the ssh-rsa signature
        // algorithm, because hexDump rebuilds the host key as an ssh-rsa key.
        String keyFormat = (hostKeyAlgorithm.equals("")) ? "ssh-rsa" : hostKeyAlgorithm; /* use the rsa signature algorithm */

        if (!verifySignature(serverHostKey, keyFormat, publicKeys, getExchangeHash()))
            throw new ConfigException(1031, "Cannot verify server host key.");

        logMessage("Diffie-Hellman key exchange complete. Calculating key sets.");

        deriveKeys();

        // When the local keys are not meant to wait for the server's, the new-keys message is sent
        // right away.
        if (!sendLocalKeysAfterRemoteKeys) {
            onKeysApplied();
        }
    }

    /**
     * Sends the one-byte new-keys message, then switches outgoing traffic to the client cipher,
     * MAC and compression. Only packets sent after it use the new keys.
     */
    @Override
    protected void onKeysApplied()
    {
        logMessage("Sending new key packet to server. Setting client keys.");
        PacketBuffer3 clibufx = createPacket((byte) 21);
        sendPacketNow(clibufx, true);
        initOutgoingCipher(clientCipher, clientIv, clientEncKey, clientMac, clientMacKey, clientCompression);
    }

    /**
     * Switches incoming traffic to the server cipher, MAC and compression once the server's
     * new-keys message arrives.
     */
    @Override
    protected void onNewKeys() throws ConfigException
    {
        logMessage("Received new key packet from server. Setting server keys.");
        super.initIncomingCipher(serverCipher, serverIv, serverEncKey, serverMac, serverMacKey, serverCompression);
    }

    /**
     * Picks the signature algorithm for public key authentication by walking
     * pubKeyAuthSigAlgorithms in order. It returns the first name that fits the key type from
     * getCertificateKeyType. Example: the default list with key type 4 skips ssh-rsa and ssh-dss
     * and returns ssh-ed25519. With an empty list, the first entry matches on key type alone. If
     * no entry fits, it throws 1032.
     */
    private String buildUserAgentHeader()
    {
        // A comma is appended so that a null list still yields one entry for the loop.
        String algorithms = ",";

        if (pubKeyAuthSigAlgorithms != null)
            algorithms = pubKeyAuthSigAlgorithms + algorithms;

        String[] prefs = StringUtil3.split(algorithms, ",", true, true);
        for (int i = 0; i < prefs.length; i++) {
            String algoritm = prefs[i].trim();

            if ((StringUtil3.isEmpty(pubKeyAuthSigAlgorithms) || StringUtil3.equals(algoritm, "ssh-rsa")) && getCertificateKeyType() == 1) {
                return "ssh-rsa";
            }
            else if ((StringUtil3.isEmpty(pubKeyAuthSigAlgorithms) || StringUtil3.equals(algoritm, "")) && getCertificateKeyType() == 2) {
                return "";
            }
            else if ((StringUtil3.isEmpty(pubKeyAuthSigAlgorithms) || StringUtil3.equals(algoritm, "ecdsa-sha2-nistp256") || StringUtil3.equals(algoritm, "ecdsa-sha2-nistp384") || StringUtil3.equals(algoritm, "ecdsa-sha2-nistp521")) && getCertificateKeyType() == 3) {
                // For ECDSA keys, the algorithm name is read from the start of the key blob, so it
                // follows the curve of the client key.
                byte[] hostKeyBlob = buildHostKeyBlob();
                PacketBuffer3 buf = new PacketBuffer3(hostKeyBlob);
                return buf.readString();
            }
            else if ((StringUtil3.isEmpty(pubKeyAuthSigAlgorithms) || StringUtil3.equals(algoritm, "ssh-ed448")) && getCertificateKeyType() == 4) {
                return "ssh-ed448";
            }
            else if ((StringUtil3.isEmpty(pubKeyAuthSigAlgorithms) || StringUtil3.equals(algoritm, "ssh-ed25519")) && getCertificateKeyType() == 4) {
                return "ssh-ed25519";
            }
            else if (StringUtil3.equals(algoritm, "x509v3-sign-rsa") && getCertificateKeyType() == 1 && !applySocketOptions().isSelfSigned()) {
                return "x509v3-sign-rsa";
            }
            else if (StringUtil3.equals(algoritm, "") && getCertificateKeyType() == 2 && !applySocketOptions().isSelfSigned()) {
                return "";
            }
        }

        if (StringUtil3.isEmpty(pubKeyAuthSigAlgorithms))
            throw new ConfigException(1032, "Can not find a valid client signing algorithm.");
        else {
            String msg = "The client signing algorithm is not available: " + pubKeyAuthSigAlgorithms;
            throw new ConfigException(1032, msg);
        }
    }

    /**
     * Runs user authentication for iService. It first sends a "none" request (or an empty one) to
     * learn which methods the server offers. It then loops, trying one method per round, until a
     * success reply of type 52 arrives. A failure reply without the partial-success flag throws
     * 1032 with the methods the server listed.
     */
    protected void authenticate(String iService)
    {
        // The ssh-userauth service must be granted before any authentication request is sent.
        requestService("ssh-userauth");

        logMessage("Authenticating user for service \"" + iService + "\".");
        PacketBuffer3 clibufx = createPacket((byte) 50);
        clibufx.writeStringWithCharset(username, "UTF8");
        clibufx.writeStringWithCharset(iService, "US-ASCII");

        if (useNoneAuth)
            clibufx.writeStringWithCharset("none", "US-ASCII");
        else {
            clibufx.writeString("");
            clibufx.writeBoolean(false);
        }

        /* send SSHMsgUserAuth */
        logMessage("Requesting user's authentication mechanism list from SSH host.");
        PacketBuffer3 it = sendAndWaitForAny(clibufx, new byte[] {});
        String methods = "";

        // Any reply other than success is read as a failure reply whose first field is the list of
        // methods the server accepts.
        if (getPacketType(it) != 52)
            methods = it.readString();

        // Indexed by method: 2 password, 3 public key, 4 keyboard-interactive, 5 GSS-API. Index 0
        // marks the opening "none" request.
        boolean[] triedMethods = new boolean[7];
        triedMethods[0] = true;

        while (getPacketType(it) != 52) {
            String[] mtds = StringUtil3.split(methods, ",");
            String type = "Anonymous";

            clibufx = createPacket((byte) 50);
            clibufx.writeStringWithCharset(username, "UTF8");
            clibufx.writeStringWithCharset(iService, "US-ASCII");

            // The custom exchange hands each reply's text to the listener. The listener can
            // replace it, and the replaced text is sent back in a buffer of int 0, byte 0 and the
            // decoded bytes. It repeats until success or failure.
            if (getAuthMethod() == 6) {
                logMessage("Attempting custom authentication.");

                do {
                    byte[] msgBytes = it.toByteArray();

                    String[] msg = new String[] { processSocks5Address(msgBytes) };

                    handleCustomAuth(msg);

                    clibufx = new PacketBuffer3();
                    clibufx.writeInt(0);
                    clibufx.putByte(0);
                    clibufx.writeBytes(decodeBytes(msg[0]));

                    it = sendAndWaitForAny(clibufx, EMPTY_BYTES);
                }
                while (getPacketType(it) != 52 && getPacketType(it) != 51);
            }
            else if (!StringUtil3.contains(mtds, "publickey") || getCertificateKeyType() == 0 || triedMethods[3]) {
                // Public key is tried first when the server offers it and a client key is loaded.
                // Otherwise the order is GSS-API (only with auth method 5), then password (only
                // with a non-empty password), then keyboard-interactive.
                if (StringUtil3.contains(mtds, "gssapi-with-mic") && gssapiEnabled && !triedMethods[5] && getAuthMethod() == 5) {
                    type = "";

                    logMessage("Attempting GSS-API with MIC authentication.");

                    clibufx.writeStringWithCharset("gssapi-with-mic", "US-ASCII");
                    // Offers each OID from SshAlgorithms, DER-encoded and length-prefixed, after
                    // their count.
                    String[] oids1 = SshAlgorithms.getGssOids(1);
                    clibufx.writeInt(oids1.length);
                    for (int k4 = 0; k4 < oids1.length; k4++) {
                        DerWriter3 a3 = new DerWriter3();
                        a3.writeOid(oids1[k4]);
                        clibufx.writeLengthPrefixed(a3.toBytes());
                    }

                    it = sendAndWaitForAny(clibufx, new byte[] {});
                    if (getPacketType(it) == 60) {
                        boolean delegate = true;
                        String realm = kerberosRealm2;
                        // Without a configured service principal, "host/" plus the value of
                        // sendHttpConnectWithHost() is used.
                        String kd = getKerberosSpn();

                        if (delegate && (kd == null || kd.length() == 0))
                            kd = "host/" + sendHttpConnectWithHost();

                        if (delegate)
                            logMessage("Acquiring client Kerberos credentials with service principal '" + kd + "'.");

                        // The data covered by the MIC: the length-prefixed session id, a request
                        // type byte of 50, then user, service and method name.
                        PacketBuffer3 buf = new PacketBuffer3();
                        buf.writeLengthPrefixed(getSessionId());
                        buf.writeByte((byte) 50);
                        buf.writeStringWithCharset(username, "UTF8");
                        buf.writeStringWithCharset(iService, "US-ASCII");
                        buf.writeString("gssapi-with-mic");

                        // Starts as an empty packet of type 51, so if the Kerberos callbacks send
                        // nothing, the loop sees a failure packet.
                        PacketBuffer3[] holder = new PacketBuffer3[1];
                        holder[0] = createPacket((byte) 51);

                        KerberosTokenSupport.getKerberosToken(new KerberosTokenSupport() {
                            @Override
                            public void log(String msg) {
                                logMessage(msg);
                            }

                            @Override
                            public byte[] handleToken(byte[] iToken) {
                                // Each token goes to the server as type 61. The server's reply
                                // token is returned only if the reply is also type 61; any other
                                // reply ends the exchange with null.
                                if (iToken == null)
                                    return null;

                                PacketBuffer3 it = SshTransport.createPacket((byte) 61);
                                it.writeLengthPrefixed(iToken);

                                holder[0] = sendAndWaitForAny(it, new byte[] {});
                                if (SshTransport.getPacketType(holder[0]) == 61) {
                                    byte[] serverToken = holder[0].readLengthPrefixedBytes();
                                    log("Calling initSecContext." + (serverToken != null ? " Server Token has " + serverToken.length + " bytes." : ""));
                                    return serverToken;
                                }
                                logMessage("GSSAPI-WITH-MIC authentication failed - invalid server response");

                                return null;
                            }

                            @Override
                            public void setPrincipal(String iUsername) {
                                SshClientSession.this.logMessage("Authenticating with username '" + iUsername + "'.");
                            }

                            @Override
                            public byte[] getInitialToken() {
                                logMessage("Signing GSSAPI MIC packet.");
                                return buf.toByteArray();
                            }

                            @Override
                            public void sendMic(byte[] iEvent) {
                                // The signed MIC goes out as type 66, and the server's answer
                                // becomes the result of this attempt.
                                PacketBuffer3 it = SshTransport.createPacket((byte) 66);
                                it.writeLengthPrefixed(iEvent);
                                holder[0] = sendAndWaitForAny(it, new byte[] {});
                            }
                        }, getUsername(), null, getPassword(), kd, kerberosModuleOptions, realm, kerberosKdc2, autoSetKerberosProps2);

                        // The last reply from the Kerberos exchange replaces the packet the loop
                        // tests for success or failure.
                        it = holder[0];
                    }
                    if (doNotRepeatAuthMethods) {
                        triedMethods[5] = true;
                    }
                }
                else if (StringUtil3.contains(mtds, "password") && password != null && password.length() > 0 && !triedMethods[2]) {
                    type = "Password";

                    logMessage("Attempting password authentication.");
                    clibufx.writeStringWithCharset("password", "US-ASCII"); /* method */
                    clibufx.writeBoolean(false); /* FALSE */
                    clibufx.writeStringWithCharset(password, "UTF8"); /* password */

                    /* send SSH_MSG_USERAUTH_REQUEST */
                    it = sendAndWaitForAny(clibufx, new byte[] {});
                    // A reply of type 60 here means the server wants a new password. The listener
                    // supplies it, and null becomes an empty string.
                    if (getPacketType(it) == 60) { /* prompt user for a new password */
                        logMessage("SSHHost has requested that the user change their password.");
                        String[] iPasswd = new String[] { "" };
                        promptInteractive("", "Please enter a new password.", "New password: ", iPasswd, true);
                        if (iPasswd[0] == null)
                            iPasswd[0] = "";

                        logMessage("Requesting new user password.");
                        clibufx = createPacket((byte) 50);
                        clibufx.writeStringWithCharset(username, "UTF8");
                        clibufx.writeStringWithCharset(iService, "US-ASCII");
                        clibufx.writeStringWithCharset("password", "US-ASCII");
                        clibufx.writeBoolean(true); /* TRUE */

                        clibufx.writeStringWithCharset(password, "UTF8"); /* password */
                        clibufx.writeStringWithCharset(iPasswd[0], "UTF8"); /* new password */

                        /* send SSH_MSG_USERAUTH_REQUEST */
                        it = sendAndWaitForAny(clibufx, new byte[] {});

                        // The stored password is replaced only if the change request did not come
                        // back as a failure.
                        if (getPacketType(it) != 51)
                            password = iPasswd[0];
                    }
                    if (doNotRepeatAuthMethods) {
                        triedMethods[2] = true;
                    }
                }
                else if (StringUtil3.contains(mtds, "keyboard-interactive") && !triedMethods[4]) { /* Attempt to perform keyboard-interactive authentication */
                    type = "Keyboard-Interactive";

                    logMessage("Attempting keyboard-interactive authentication.");
                    clibufx.writeStringWithCharset("keyboard-interactive", "US-ASCII"); /* method */
                    clibufx.writeString(""); /* language */
                    clibufx.writeString(""); /* submethod */

                    /* send SSH_MSG_USERAUTH_REQUEST */
                    it = sendAndWaitForAny(clibufx, new byte[] {});
                    // The server can send several rounds of prompts. Each round is answered until
                    // a reply of another type arrives.
                    while (getPacketType(it) == 60) {
                        String iName = it.readString();
                        String instrcn = it.readString();
                        it.readString(); /* language tag */
                        int responseCount = it.readInt();

                        String[] iPasswd = new String[] { "" };
                        clibufx = createPacket((byte) 61);

                        clibufx.writeInt(responseCount);

                        // A round with no prompts still notifies the listener with the name and
                        // instruction, then sends a count of zero.
                        if (responseCount == 0) {
                            promptInteractive(iName, instrcn, "", iPasswd, false);
                        }
                        else
                            for (int i = 0; i < responseCount; i++) {
                                String j = it.readString();
                                boolean f = it.readBoolean();

                                // A prompt matching passwordPrompt, for example "password:"
                                // against "password*", starts with the stored password. The
                                // listener can still change it.
                                if (GlobMatcher.matches(j.toLowerCase().trim(), passwordPrompt.toLowerCase()))
                                    iPasswd[0] = password;

                                promptInteractive(iName, instrcn, j, iPasswd, f);

                                if (iPasswd[0] == null) {
                                    iPasswd[0] = "";
                                }

                                clibufx.writeString(iPasswd[0]);
                                // Cleared after each answer, so one prompt's reply does not carry
                                // into the next.
                                iPasswd[0] = "";
                            }

                        /* send SSHMsgUserAuthInfoResponse */
                        it = sendAndWaitForAny(clibufx, new byte[] {});
                    }
                    if (doNotRepeatAuthMethods) {
                        triedMethods[4] = true; /* don't repeat */
                    }
                }
                else { /* No acceptable authentication mechanism was found */
                    String msg = "Cannot authenticate with provided credentials. The following authentication methods are available for this user: " + methods + ".";
                    throw new ConfigException(1032, msg);
                }
            }
            else {
                type = "Public key";

                logMessage("Attempting public key authentication.");

                byte[] hostKeyBlob = EMPTY_BYTES;
                String signatureFormat = "";

                // A configured signed certificate supplies both the blob and its algorithm. A line
                // that does not parse leaves an empty blob, which is logged and sent anyway.
                if (!StringUtil3.isEmpty(signedCert)) {
                    String[] holder = new String[1];
                    hostKeyBlob = parseCertificate(signedCert, holder);
                    signatureFormat = holder[0];

                    if (hostKeyBlob.length == 0)
                        logMessage("Failed to parse 'SignedSSHCert': \"" + signedCert + "\".");
                }
                else {
                    signatureFormat = buildUserAgentHeader();
                    hostKeyBlob = getSignatureKeyBlob(signatureFormat);
                }

                /* send SSH_MSG_USERAUTH_REQUEST */
                clibufx.writeStringWithCharset("publickey", "US-ASCII");
                // First request without a signature, asking whether the server would accept this
                // key. A reply of type 60 says yes.
                clibufx.writeBoolean(false);
                clibufx.writeString(signatureFormat);

                clibufx.writeLengthPrefixed(hostKeyBlob);
                it = sendAndWaitForAny(clibufx, new byte[] {});

                if (getPacketType(it) == 60) {
                    PacketBuffer3 signedRequest = createPacket((byte) 50);

                    signedRequest.writeStringWithCharset(username, "UTF8");
                    signedRequest.writeStringWithCharset(iService, "US-ASCII");
                    signedRequest.writeStringWithCharset("publickey", "US-ASCII");
                    signedRequest.writeBoolean(true);
                    signedRequest.writeString(signatureFormat);
                    signedRequest.writeLengthPrefixed(hostKeyBlob);

                    // The signed data is the length-prefixed session id followed by the request
                    // from offset 5 onward. signExchange then adds the signature to the request.
                    PacketBuffer3 buf = new PacketBuffer3();
                    buf.writeLengthPrefixed(getSessionId());
                    buf.writeBytes(signedRequest.getBytesFrom(5));

                    signExchange(signedRequest, buf.toByteArray(), signatureFormat);

                    /* send SSH_MSG_USERAUTH_REQUEST */
                    it = sendAndWaitForAny(signedRequest, new byte[] {});
                    // With AllowRejectedSignature set, a failure reply is replaced by an empty
                    // success packet, which ends the loop.
                    if (getPacketType(it) == 51 && allowRejectedSignature) {
                        it = createPacket((byte) 52); /* set it to success */
                    }
                }
                if (doNotRepeatAuthMethods) {
                    triedMethods[3] = true;
                }
            }

            // On failure the method list is refreshed for the next round. A false partial-success
            // flag ends authentication with 1032, so the tried-method flags matter only after
            // partial successes.
            if (getPacketType(it) == 51) {
                methods = it.readString();

                if (!it.readBoolean()) {
                    String msg = type + " authentication failed. The following authentication methods are available for this user: " + methods + ".";
                    throw new ConfigException(1032, msg);
                }
            }
            logMessage(type + " authentication succeeded.");
        }

        // Compression is started here when the server's compression setting is empty.
        if (serverCompression.equals(""))
            initCompression();
        logMessage("Successfully authenticated user for service \"" + iService + "\".");
        authenticated2 = true;
    }

    /**
     * Sends a "window-change" request with no reply wanted. The pixel flag decides which pair of
     * fields carries the size, and the other pair is zero.
     */
    protected void sendWindowChange(SshChannel iChan, int iWidth, int iHeight, boolean iPixels)
    {
        int n = iChan.getNumber();
        logMessage("Attempting to update terminal size for channel [" + n + "].");

        PacketBuffer3 buffer = createPacket((byte) 98);

        buffer.writeInt(iChan.getRemoteId()); /* Recipient-Channel */
        buffer.writeString("window-change"); /* Request */
        buffer.writeBoolean(false); /* Want-Response */

        // Example: width 120, height 40 without pixels sends 120, 40, 0, 0. With pixels it sends
        // 0, 0, 120, 40.
        buffer.writeInt(iPixels ? 0 : iWidth); /* Term-Width */
        buffer.writeInt(iPixels ? 0 : iHeight); /* Term-Height */
        buffer.writeInt(iPixels ? iWidth : 0); /* Term-Width-Pixels */
        buffer.writeInt(iPixels ? iHeight : 0); /* Term-Height-Pixels */

        sendPacket(buffer);

        logMessage("Successfully update terminal size for channel [" + n + "].");
    }

    /** Opens a channel of the given type, such as "session"; returns its id. */
    public String openChannel(String type)
    {
        return openChannelOfType(type).getId();
    }

    /**
     * Sends SSH_MSG_CHANNEL_OPEN for a free local id and waits for the server's answer; a refusal
     * throws 1022 with the server's reason.
     */
    protected SshChannel openChannelOfType(String type)
    {
        // Picks the first free local id from nextChannelId upward. The id wraps modulo
        // setFireFromMaster(), and a full cycle with no free id throws 1020. Example: modulus 10,
        // next id 5, with 5 and 6 in use gives id 7, and the next search starts at 8.
        synchronized (lock) {
            int id = nextChannelId;
            while (channels.containsKey("" + id)) {
                id = (id + 1) % setFireFromMaster();
                if (id == nextChannelId)
                    throw new SshException(1020, "No channels available.");
            }
            nextChannelId = (id + 1) % setFireFromMaster();

            SshChannel channel = createChannel(this, type, "" + id);
            // The channel offers a 1 MiB (1048576-byte) receive window and packets of at most
            // 16384 bytes.
            channel.setLocalParameters(id, 1048576, 16384);

            PacketBuffer3 packet = createPacket((byte) 90);
            packet.writeString(type);
            packet.writeInt(id);
            packet.writeInt(channel.getLocalWindow());
            packet.writeInt(channel.getMaxPacketSize());

            // Waits for either an open confirmation (91) or a refusal (92). Both begin with our
            // channel number, which is skipped.
            PacketBuffer3 reply = sendAndWaitForAny(packet, new byte[] {91, 92});
            reply.readInt(); /* Recipient-Channel: ours */
            if (getPacketType(reply) == 92) {
                int reason = reply.readInt();
                throw new SshException(1022, "Could not open channel of type \"" + type + "\" (" + reason + "): " + reply.readString());
            }
            int remoteId = reply.readInt();
            // The window is read as an unsigned 32-bit value, so 0xFFFFFFFF becomes 4294967295
            // rather than -1.
            long window = reply.readInt() & 0xFFFFFFFFL;
            channel.setRemoteParameters(remoteId, window, reply.readInt());
            // The channel is registered, and the listener told, only after the server has
            // confirmed it.
            ArrayUtil.put(channels, "" + id, channel);
            onChannelOpened(channel);
            return channel;
        }
    }

    /**
     * Looks up the channel by its id and asks the server for a terminal on it.
     */
    public void openTerminalByName(String id, String terminal, int cols, int rows, boolean pixels, String modes)
    {
        openTerminal(getChannel(id), terminal, cols, rows, pixels, modes);
    }

    /** "pty-req": the terminal type, its size in characters (or pixels), and the encoded terminal modes. */
    protected void openTerminal(SshChannel channel, String terminal, int cols, int rows, boolean pixels, String modes)
    {
        PacketBuffer3 packet = createPacket((byte) 98);
        packet.writeInt(channel.getRemoteId());
        packet.writeString("pty-req");
        packet.writeBoolean(true);
        packet.writeString(terminal);
        // Example: 80 columns by 24 rows without pixels sends 80, 24, 0, 0. In pixel mode the same
        // numbers go into the pixel fields.
        packet.writeInt(pixels ? 0 : cols);
        packet.writeInt(pixels ? 0 : rows);
        packet.writeInt(pixels ? cols : 0);
        packet.writeInt(pixels ? rows : 0);
        packet.writeString(modes);
        sendChannelRequest(channel, "pty-req", packet);
    }

    /**
     * Looks up the channel by its id and starts the named service on it.
     */
    public void openServiceByName(String id, String service, String param)
    {
        startService(getChannel(id), service, param);
    }

    /** Starts "shell", or "exec" with a command, or "subsystem" with a name, on the channel. */
    protected void startService(SshChannel channel, String service, String param)
    {
        PacketBuffer3 packet = createPacket((byte) 98);
        packet.writeInt(channel.getRemoteId());
        packet.writeString(service);
        packet.writeBoolean(true);
        // "shell" has no argument. For any other service the argument is written, with null sent
        // as an empty string.
        if (!service.equals("shell"))
            packet.writeString(param == null ? "" : param);
        sendChannelRequest(channel, service, packet);
    }

    /* Sends a channel request that wants a reply; SSH_MSG_CHANNEL_FAILURE throws 1024. */
    private void sendChannelRequest(SshChannel channel, String request, PacketBuffer3 packet)
    {
        // Waits for success (99) or failure (100). A failure throws 1024 naming the request and
        // the channel number.
        if (getPacketType(sendAndWaitForAny(packet, new byte[] {99, 100})) == 100)
            throw new SshException(1024, "The server refused the \"" + request + "\" request on channel [" + channel.getNumber() + "].");
    }

    /**
     * Sends the whole array as data on the channel with the given id.
     */
    public void sendChannelData(String id, byte[] data)
    {
        getChannel(id).sendData(data, 0, data.length);
    }

    /**
     * Until key exchange reaches state 4, every packet goes to the key exchange handler. After
     * that, banners are logged, type 64 messages become error 1032, and everything else goes to
     * the superclass.
     */
    @Override
    protected boolean handlePacket(PacketBuffer3 iFrame)
    {
        if (!(kexState == 4)) {
            return handleKexMessage(iFrame);
        }

        switch (getPacketType(iFrame)) {
            case 53:
                logMessage("Userauth banner: " + iFrame.readStringWithCharset("UTF8"));
                break;
            case 64:
                int reasonCode = iFrame.readInt();
                int descode = iFrame.readInt();
                String reason = iFrame.readStringWithCharset("UTF8");
                // Example: reason 2 and code 1 with text "bye" are reported as "(2.1) bye".
                String errorMessage = "(" + reasonCode + "." + descode + ") " + reason;
                fireFirewallError(1032, errorMessage);
                break;
            default:
                return super.handlePacket(iFrame);
        }

        return true;
    }

    /**
     * Expects a line of exactly three space-separated fields: algorithm, base64 blob, comment. It
     * returns the decoded blob and, if a holder is given, puts the algorithm in it. A wrong field
     * count or a decoding error gives an empty array.
     */
    protected byte[] parseCertificate(String iConf, String[] algorithmHolder)
    {
        try {
            if (StringUtil3.isEmpty(iConf))
                return EMPTY_BYTES;

            String[] parsedCert = StringUtil3.split(iConf, " ", true, false);
            if (parsedCert.length != 3)
                return EMPTY_BYTES;
            if (algorithmHolder != null && algorithmHolder.length > 0)
                algorithmHolder[0] = parsedCert[0];

            return StringUtil3.decodeBase64(parsedCert[1]);
        }
        catch (Exception ex) {
            return EMPTY_BYTES;
        }
    }

    /**
     * Turns a time in seconds into a "yyyy-MM-dd HH:mm:ss" string for the expiry message.
     */
    private String formatTime(long iTime)
    {
        DateValue t = new DateValue("").addSeconds((int) iTime);
        return t.format("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Parses a signed RSA host key. It returns a table with the plain host key ("HostKey"), the
     * signing CA key ("CAKey") and a "Result" flag. Result starts as "True" and becomes "False" if
     * the key is outside its validity window, its signature fails, or parsing throws. On a parse
     * error, HostKey keeps the raw input and CAKey stays empty.
     */
    protected Hashtable hexDump(byte[] iEncoding)
    {
        Hashtable caCert = new Hashtable();
        ArrayUtil.put(caCert, "HostKey", iEncoding);
        ArrayUtil.put(caCert, "CAKey", EMPTY_BYTES);
        ArrayUtil.put(caCert, "Result", "True");

        try {
            PacketBuffer3 sb = new PacketBuffer3(iEncoding);
            sb.readString(); /* format */
            sb.readLengthPrefixedBytes(); /* cert-nonce */
            byte[] sessionE0 = sb.readLengthPrefixedBytes(); /* e */
            byte[] hostKey = sb.readLengthPrefixedBytes(); /* n */

            sb.readBytes(8); /* Serial */
            sb.readInt(); /* Type */
            sb.readString(); /* Key-Id */
            sb.readLengthPrefixedBytes(); /* Valid-Principals */

            long iT1 = sb.readLong(); /* Valid-After */
            long iT2 = sb.readLong(); /* Valid-Before */

            sb.readLengthPrefixedBytes(); /* Critical-Options */
            sb.readLengthPrefixedBytes(); /* Extensions */
            sb.readLengthPrefixedBytes(); /* Reserved */

            byte[] iKey = sb.readLengthPrefixedBytes(); /* Signature-Key */

            PacketBuffer3 sb3 = new PacketBuffer3(iKey);
            sb3.readString(); /* ssh-rsa */

            byte[] sessionE1 = sb3.readLengthPrefixedBytes(); /* e */
            byte[] modulus = sb3.readLengthPrefixedBytes(); /* n */

            /*  check validity date of the signed certificate  */
            long iTime = StringUtil3.currentTime();
            // The current time must lie between valid-after and valid-before, inclusive at both
            // ends.
            if (iTime < iT1 || iTime > iT2) {
                logMessage("The server host key is expired.(valid after: " + formatTime(iT1) + "  valid before: " + formatTime(iT2) + ").");
                ArrayUtil.put(caCert, "Result", "False");
            }
            else
            {
                // Everything read so far is the signed portion, and the signature follows right
                // after it. The buffer is rewound, that many bytes are read again, and the
                // signature is read next.
                int iSignedLen = sb.getPosition();

                sb.rewind();

                byte[] iCert = sb.readBytes(iSignedLen);

                byte[] iSignature = sb.readLengthPrefixedBytes();

                PacketBuffer3 sb2 = new PacketBuffer3(iSignature);
                sb2.readString(); /* ssh-rsa */
                byte[] iSignBytes = sb2.readLengthPrefixedBytes();

                /* Create AttributeBag object to verify the packet */
                AttributeBag cp = new AttributeBag();
                cp.modulus = modulus;
                cp.publicExponent = sessionE1;

                // Verified with the CA's RSA modulus and exponent from the Signature-Key field,
                // using SHA1.
                if (!CryptoUtils.verifyData(cp, iSignBytes, iCert, "SHA1")) {
                    logMessage("Failed to verify signed host key.");
                    ArrayUtil.put(caCert, "Result", "False");
                }
            }

            /* set the real server host key and CA's RSA public key */
            PacketBuffer3 s = new PacketBuffer3();
            // The host key is rebuilt as a plain ssh-rsa blob from the certificate's e and n. This
            // is the form handleDhReply wraps and later verifies with ssh-rsa.
            s.writeString("ssh-rsa");
            s.writeLengthPrefixed(sessionE0);
            s.writeLengthPrefixed(hostKey);
            ArrayUtil.put(caCert, "HostKey", s.toByteArray());

            ArrayUtil.put(caCert, "CAKey", iKey);
        }
        catch (Exception e)
        {
            logMessage("Failed to parse signed host key: " + ConfigException.errorMessage(e));
            ArrayUtil.put(caCert, "Result", "False");
        }

        return caCert;
    }

    /**
     * Enforces the order of key exchange messages through kexState. For group exchange, type 31
     * needs state 1 and moves to 2, and type 33 needs state 2 and moves to 3. For other exchanges,
     * type 31 needs state 1 and moves straight to 3. An out-of-order message throws 13003.
     */
    private boolean handleKexMessage(PacketBuffer3 iFrame)
    {
        if (SshAlgorithms.isGroupExchange(kexAlgorithm)) {
            switch (getPacketType(iFrame)) {
                case 31:
                    if (kexState != 1)
                        throw new ConfigException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_GROUP from server.");

                    handleDhGroupReply(iFrame);
                    kexState = 2;
                    break;
                case 33:
                    if (kexState != 2)
                        throw new ConfigException(13003, "Received unexpected message SSH_MSG_KEX_DH_GEX_REPLY from server.");

                    handleDhReply(iFrame);
                    kexState = 3;
                    break;
                default:
                    return super.handlePacket(iFrame);
            }
        }
        else {
            switch (getPacketType(iFrame)) {
                case 31:
                    /* Received KEX reply */
                    if (kexState != 1)
                        throw new ConfigException(13003, "Received unexpected message SSH_MSG_KEXDH_REPLY from server.");

                    handleDhReply(iFrame);
                    kexState = 3;
                    break;
                default:
                    /* Try parent handler */
                    return super.handlePacket(iFrame);
            }
        }

        /* Message handled */
        return true;
    }

    /**
     * Hook called before each reconnection attempt with the host, the port and the attempt counts.
     * Setting the last array's first element to true cancels reconnection.
     */
    protected void onKexProgress(String iHost, int iPort, int iTry, int iTryRemaining, int iTimeout, int iTimeoutRemaining, int iNetReadTimeout, int iNetRead, boolean[] capturesend)
    {
    }

    /**
     * After the superclass, the progress code and text go to the connection listener.
     */
    @Override
    public void fireConnected(int iProgress, String iString)
    {
        super.fireConnected(iProgress, iString);

        if (connectionListener != null)
            connectionListener.putInt(iProgress, iString);
    }

    /**
     * Only the property, index and sub-name reach the listener; the value argument is not
     * forwarded.
     */
    @Override
    public void fireConnectionStatus(String property, int idx, String sub, String value)
    {
        if (connectionListener != null)
            connectionListener.putIndexed(property, idx, sub);
    }

    /**
     * Notifies the superclass and the listener, clears the authenticated flag, and removes entries
     * from the table that doConnectFinish returns.
     */
    @Override
    public void fireDisconnected(int eventType, String eventDescription)
    {
        super.fireDisconnected(eventType, eventDescription);

        if (connectionListener != null)
            connectionListener.putFlag(eventType, eventDescription);

        authenticated2 = false;

        Hashtable customProperties = doConnectFinish();
        AsyncResult it = ArrayUtil.keysOf(customProperties);
        while (it.isDone()) {
            customProperties.remove((String) it.getResult());
        }
    }

    /**
     * Errors go only to the connection listener and are dropped when none is set.
     */
    @Override
    public void fireFirewallError(int i, String j)
    {
        if (connectionListener != null)
            connectionListener.putNumber(i, j);
    }

    /**
     * The channel number is passed as text.
     */
    @Override
    protected void onChannelOpened(SshChannel repec)
    {
        if (connectionListener != null)
            connectionListener.removeName("" + repec.getNumber());
    }

    @Override
    protected void onChannelClosed(SshChannel repec)
    {
        if (connectionListener != null)
            connectionListener.putName("" + repec.getNumber());
    }

    @Override
    protected void onChannelEndOfData(SshChannel repec)
    {
        if (connectionListener != null)
            connectionListener.removeEntry("" + repec.getNumber());
    }

    /**
     * Reads one length-prefixed block from the packet and delivers it with the channel id. Without
     * a listener the packet is left unread.
     */
    @Override
    protected void onChannelData(SshChannel iChan, PacketBuffer3 iX)
    {
        if (connectionListener != null) {
            byte[] iData = iX.readLengthPrefixedBytes();
            connectionListener.putBytes(iChan.getId(), iData);
        }
    }

    /**
     * The listener gets the raw request bytes and can set the accept flag that the caller passes
     * in.
     */
    @Override
    protected void onChannelRequest(SshChannel channel, String request, PacketBuffer3 flag, boolean[] iAccept)
    {
        if (connectionListener != null) {
            byte[] iData = flag.toByteArray();
            connectionListener.putFlagged(channel.getId(), request, iData, iAccept);
        }
    }

    @Override
    protected void onChannelRequestReply(SshChannel channel, String request, PacketBuffer3 flag)
    {
        if (connectionListener != null) {
            byte[] iData = flag.toByteArray();
            connectionListener.putEntry(channel.getId(), request, iData);
        }
    }

    protected void handleCustomAuth(String[] message)
    {
        if (userPrompter != null)
            userPrompter.onList(message);
    }

    /**
     * Without a prompter, iAccept keeps the decision handleDhReply made before the call.
     */
    protected void verifyHostKey(byte[] iHostKey, String fp, String algorithm, String subjectInfo, String certIssuer, String oldFp, boolean[] iAccept)
    {
        if (userPrompter != null)
            userPrompter.onBinary(iHostKey, fp, algorithm, subjectInfo, certIssuer, oldFp, iAccept);
    }

    /**
     * Log text goes only to the prompter listener and is dropped when none is set.
     */
    @Override
    protected void logMessage(String message)
    {
        if (userPrompter != null)
            userPrompter.onText(message);
    }

    /**
     * Without a prompter, iPw keeps its prefilled value, which the password-change and
     * keyboard-interactive code then sends.
     */
    protected void promptInteractive(String pwPrompt, String iTitle, String iMessage, String[] iPw, boolean iFlag)
    {
        if (userPrompter != null)
            userPrompter.onAttribute(pwPrompt, iTitle, iMessage, iPw, iFlag);
    }

    /**
     * The listener can approve or refuse a channel the server asks to open by setting iApprove.
     */
    @Override
    protected void onChannelOpenRequest(String channelType, String subType, byte[] data, boolean[] iApprove)
    {
        if (connectionListener != null)
            connectionListener.putTyped(channelType, subType, data, iApprove);
    }
}
