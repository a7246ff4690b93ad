package LanneTro;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Several StreamHandler methods below store engine settings rather than doing what their names
 * suggest; each setter's comment says which field it writes. No handshake starts until setRequest
 * supplies the application callback.
 */
public class TlsEngine2 implements StreamHandler {
    /**
     * Small integers used both as plain numbers and as connState values; TEN and TWENTY are the
     * only states for which isHandshakeInProgress returns false.
     */
    public static final int NONE = 0x0000;
    public static final int ONE = 0x0001;
    public static final int TWO = 0x0002;
    public static final int THREE = 0x0003;
    public static final int FOUR = 0x0004;
    public static final int EIGHT = 0x0008;
    public static final int TEN = 0x000a;
    public static final int TWENTY = 0x0014;
    public static final int THIRTY = 0x001e;
    public static final int THIRTY_ONE = 0x001f;
    public static final int FRAGMENT_FLAG = 0x4000;
    public static final int PROTOCOL_MASK_ALL = 0x4c00;
    /**
     * Codes carried by ServiceException: ALERT_INSUFFICIENT marks certificate validation failures,
     * ALERT_DECODE_ERROR version failures in maxEnabledVersion and negotiateVersion,
     * ALERT_BAD_RECORD a disabled SSL3 or a failed key exchange signature, and
     * ALERT_PROTOCOL_VERSION a missing chain.
     */
    public static final int ALERT_BAD_RECORD = 0x0114;
    public static final int ALERT_DECODE_ERROR = 0x0116;
    public static final int ALERT_PROTOCOL_VERSION = 0x0117;
    public static final int ALERT_INSUFFICIENT = 0x0118;
    public static final int ALERT_DECRYPT = 0x011e;
    /**
     * Two-bit fields laid out like the version bits of protocolMask: B equals the SSL3 bits 0x30
     * tested by isSsl3Enabled, C the TLS1.0 bits 0xC0, D the TLS1.1 bits 0x300, E the TLS1.2 bits
     * 0xC00 and F the TLS1.3 bits 0x3000.
     */
    public static final int SUITE_MASK_A = 0x000c;
    public static final int SUITE_MASK_B = 0x0030;
    public static final int SUITE_MASK_C = 0x00c0;
    public static final int SUITE_MASK_D = 0x0300;
    public static final int SUITE_MASK_E = 0x0c00;
    public static final int SUITE_MASK_F = 0x3000;
    /**
     * Hash-signature pairs in the form that parseSignatureAlgs and matchesSigAlg read: entries
     * split on ',' and each entry split on '-' into a hash name and a signature name.
     */
    public static final String DEFAULT_SIG_ALGS = "sha1-rsa,sha1-dsa,sha224-rsa,sha224-dsa,sha256-rsa,sha256-dsa,sha384-rsa,sha384-dsa,sha512-rsa,sha512-dsa";
    /**
     * Names resolved by TlsUtils.signatureSchemeId; used to build the TLS 1.3 signature extension
     * and to pick a scheme from a peer's offer.
     */
    public static final String DEFAULT_TLS13_SIG_ALGS = "rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512";
    /**
     * Groups accepted from a peer's supported-groups list and, in a ClientHello, the groups that
     * get a key share; DHE_GROUPS_FULL is the same five-group list that processHelloRetryRequest
     * and buildClientExtensions spell out as a literal.
     */
    public static final String DEFAULT_DH_GROUPS = "ffdhe_2048,ffdhe_3072";
    public static final String DHE_GROUPS_FULL = "ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
    /**
     * 1073741824 is 2 to the 30th power, so the default limit is one gibibyte; it seeds maxBytes.
     */
    private static final long DEFAULT_MAX_BYTES = 1073741824;
    /**
     * When true the engine opens the handshake itself in setRequest by sending a ClientHello,
     * fills the client random in newConnectionState and checks the peer certificate's host name;
     * when false it waits in connState 2 for a ClientHello and answers with the server flight.
     */
    private boolean serverMode = true;
    /**
     * readLock spans all of writeBlock; writeLock only spans joining pendingRecord with newly
     * arrived bytes in writeBytes, and record processing runs after that lock is released.
     */
    private Object readLock = new Object();
    private Object writeLock = new Object();
    /**
     * Tail of the last input that did not yet form a whole record; nextRecord stores it through
     * savePending and writeBytes puts it in front of the next input so records split across reads
     * are rejoined.
     */
    private byte[] pendingRecord = null;
    /**
     * Parameters protecting live traffic: encryptAndSend uses its writeCipher and decryptRecord
     * its readCipher. It is filled from pendingState by sendChangeCipherSpec,
     * processChangeCipherSpec, deriveHandshakeSecrets and a resumed ServerHello, and it stays null
     * until one of them runs.
     */
    private TlsSecurityParameters readState = null;
    /**
     * Parameters under negotiation: randoms, versions, chosen suite, key exchange and master
     * secret. newConnectionState creates it per hello; in TLS 1.3 it is kept across a
     * HelloRetryRequest so helloRetried and retryGroup survive into the second ClientHello.
     */
    private TlsSecurityParameters pendingState = null;
    /**
     * Handshake position: 0 after a ClientHello is sent, 2 while waiting for one, 1 after a legacy
     * ServerHello, 3 after a CertificateRequest, 4 after a Certificate, 8 when Finished or
     * ClientKeyExchange may come, 30 after a TLS 1.3 ServerHello, 31 after EncryptedExtensions, 10
     * after finishHandshake and 20 after close.
     */
    private int connState = NONE;
    /**
     * Transcript of hashed handshake messages in wire order, feeding Finished, CertificateVerify
     * and the TLS 1.3 traffic secrets. It is replaced on each new ClientHello except after a TLS
     * 1.3 retry, and finishHandshake sets it to null, so any hashing after the handshake needs a
     * new one first.
     */
    private SshBuffer handshakeBuffer = null;
    /**
     * Written by setEnabled. The server flight adds a CertificateRequest when this is true and the
     * suite is not anonymous, and processCertificate throws when the engine is not in serverMode,
     * this is true and no peer certificate arrived.
     */
    private boolean requireClientAuth = false;
    private KeyCertificate2 localCertificate = null;
    /**
     * Session used for resumption, set by setData or created by sendChangeCipherSpec in
     * serverMode. newConnectionState copies its id and master secret only when it is valid,
     * resumption is enabled and its host matches peerHost.
     */
    private SessionKey sessionInfo = null;
    /**
     * Written by setVerbose; false stops newConnectionState from reusing sessionInfo.
     */
    private boolean sessionResumeEnabled = true;
    /**
     * Written by setDebug; processCertificate reads every certificate of the peer's list only when
     * this is true, otherwise it stops after the first entry.
     */
    private boolean sessionRejected = false;
    /**
     * True after a resumed handshake. When a peer Finished arrives in TLS 1.0 to 1.2, it decides
     * whether this side still owes ChangeCipherSpec and Finished.
     */
    private boolean resumedSession = false;
    private ByteKeyCache sessionCache = null;
    /**
     * Two bits per version, a version counting as enabled when either bit is set: 0x30 SSL3, 0xC0
     * TLS1.0, 0x300 TLS1.1, 0xC00 TLS1.2, 0x3000 TLS1.3. 65535 enables all five; 12288, which is
     * 0x3000, is the TLS 1.3-only value processClientHello tests for.
     */
    private int protocolMask = 65535;
    /**
     * Host set through writeText; used for the host-name extension, certificate name matching and
     * the session host check.
     */
    private String peerHost = null;
    /**
     * While non-null, writeRecord appends here instead of writing, so a whole handshake flight
     * reaches the transport in one writeData call at flushBufferedWrites.
     */
    private SshBuffer pendingWrites = null;
    /**
     * Upper-cased pattern passed to cipher suite selection and listing; writeLine turns null or
     * empty input into "*".
     */
    private String peerHostPattern = "*";
    /**
     * Decrypted application data the callback has not consumed yet; isOpen reports whether any is
     * waiting and readBytes drains it.
     */
    private byte[] pendingAppData = null;
    /**
     * Start of a handshake message that ran past the end of its record; processRecord joins it
     * with the body of the next record and treats the result as handshake content.
     */
    private byte[] pendingLeftover = null;
    /**
     * While non-null and deferredFlush is set, sendHandshakeMessage gathers messages here, and
     * endHandshakeCapture sends them all as one handshake record.
     */
    private SshBuffer handshakeCapture = null;
    private boolean deferredFlush = false;
    /**
     * Constructor flags; the only bit read is 0x80000000, which makes verifyCertificateChain skip
     * the host-name match.
     */
    private int connFlags = NONE;
    /**
     * Written by setStrict; when false, a HelloRequest or a ClientHello after the handshake is
     * answered with a warning alert of description 100 instead of a new handshake.
     */
    private boolean renegotiationAllowed = true;
    /**
     * Hash-signature pairs sent in the TLS 1.2 signature extension and checked against the peer
     * certificate's signature algorithm in verifyCertificateChain.
     */
    private String signatureAlgorithms = DEFAULT_SIG_ALGS;
    /**
     * Comma-separated protocol names for the ClientHello ALPN extension; names longer than 255
     * characters are left out because each carries a one-byte length.
     */
    private String alpnProtocols = "";
    /**
     * ALPN value read from the ServerHello; setRequest resets it to empty.
     */
    private String negotiatedAlpn = "";
    /**
     * When false, DH primes shorter than 1024 bits in a ServerKeyExchange end the handshake.
     */
    private boolean allowWeakDh = false;
    /**
     * EIGHT * 128 is 1024; passed to initGroup when the server builds its DH parameters.
     */
    private int dhKeySize = EIGHT * 128;
    /**
     * Starts false and gates hexDump and logDebug, so the key and transcript dumps stay silent
     * unless it becomes true.
     */
    private boolean debugLogging = false;
    /**
     * True once TLS 1.3 is negotiated: from the supported-versions extension on the answering
     * side, from the ServerHello version on the opening side. It switches record framing, nonces
     * and the key schedule.
     */
    private boolean tls13Mode = false;
    /**
     * Versions listed in the last ClientHello's supported-versions extension; a TLS 1.3
     * ServerHello must name one of them.
     */
    private Vector serverVersions = new Vector<>();
    /**
     * Suites offered in the last ClientHello; a TLS 1.3 ServerHello must pick one of them.
     */
    private Vector cipherSuiteIds = new Vector<>();
    private String sigAlgNames = DEFAULT_TLS13_SIG_ALGS;
    /**
     * Checked with String.contains in buildClientExtensions, so "ffdhe_2048" matches inside the
     * default "ffdhe_2048,ffdhe_3072"; processClientHello compares each split name's id with the
     * offered groups.
     */
    private String dhGroupNames = DEFAULT_DH_GROUPS;
    /**
     * DH objects created for ClientHello key shares; processServerHello takes the one whose
     * getRequestedBits equals the group the server answered with.
     */
    private Vector keyExchangeGroups = new Vector<>();
    private Vector groupIds = new Vector<>();
    private long bytesSent = 0;
    private long maxBytes = DEFAULT_MAX_BYTES;
    /**
     * Trust path handed to CertificateChainVerifier.verifyWithTrust for the peer chain.
     */
    private String caFilePath = "";
    /**
     * Set by failConnection only when the state listener is a Connection9.
     */
    protected ServiceException lastError = null;
    /**
     * Transport and application callback: writeData carries outgoing bytes, consumeData takes
     * decrypted data, and onError, onClosed, onDataSent, notifyReadable and awaitWritable carry
     * events. Most paths check it for null and skip the call.
     */
    private AppDataHandler appCallback = null;
    /**
     * Receives log lines through onMessage and may override certificate decisions through
     * onVerifyKey.
     */
    private KeyCallback stateListener = null;
    /**
     * Only the role and flags are set here; handshake state stays empty until setRequest runs.
     */
    public TlsEngine2(boolean serverMode, int flags) {
        this.serverMode = serverMode;
        this.connFlags = flags;
    }
    public boolean isServerMode() {
        return serverMode;
    }
    @Override
    public void setListener(KeyCertificate2 cert) {
        localCertificate = cert;
    }
    @Override
    public void setEnabled(boolean enabled) {
        requireClientAuth = enabled;
    }
    @Override
    public Object getHandle() {
        return sessionInfo;
    }
    @Override
    public void setData(Object data) {
        if (data instanceof SessionKey) {
            sessionInfo = (SessionKey) data;
        }
    }
    @Override
    public void setOptions(ByteKeyCache cache) {
        sessionCache = cache;
    }
    @Override
    public void setLimit(int limit) {
        protocolMask = limit;
    }
    public String getSignatureAlgorithms() {
        return signatureAlgorithms;
    }
    public void setSignatureAlgorithms(String value) {
        signatureAlgorithms = value;
    }
    public String getSigAlgNames() {
        return sigAlgNames;
    }
    public void setSigAlgNames(String value) {
        sigAlgNames = value;
    }
    public String getDhGroupNames() {
        return dhGroupNames;
    }
    public void setDhGroupNames(String value) {
        dhGroupNames = value;
    }
    public String getAlpnProtocols() {
        return alpnProtocols;
    }
    public void setAlpnProtocols(String value) {
        alpnProtocols = value;
    }
    public String getNegotiatedAlpn() {
        return negotiatedAlpn;
    }
    public boolean isAllowWeakDh() {
        return allowWeakDh;
    }
    public void setAllowWeakDh(boolean value) {
        allowWeakDh = value;
    }
    public int getDhKeySize() {
        return dhKeySize;
    }
    public void setDhKeySize(int value) {
        dhKeySize = value;
    }
    public String getCaFilePath() {
        return caFilePath;
    }
    public void setCaFilePath(String value) {
        caFilePath = value;
    }
    public boolean isSsl3Enabled() {
        // THREE << 4 is 0x30; the following helpers shift the same two bits by 6, 8, 10 and 12,
        // giving 0xC0, 0x300, 0xC00 and 0x3000.
        return (protocolMask & (THREE << 4)) != NONE;
    }
    public boolean isTls10Enabled() {
        return (protocolMask & (THREE << 6)) != NONE;
    }
    public boolean isTls11Enabled() {
        return (protocolMask & (THREE << 8)) != NONE;
    }
    public boolean isTls12Enabled() {
        return (protocolMask & (THREE << 10)) != NONE;
    }
    public boolean isTls13Enabled() {
        return (protocolMask & (THREE << 12)) != NONE;
    }
    @Override
    public void writeText(String text) {
        // Writes peerHost.
        peerHost = text;
    }
    public String getPeerHostPattern() {
        return peerHostPattern;
    }
    @Override
    public void writeLine(String text) {
        // Null or empty becomes "*"; any value is stored upper-cased, so "abc" becomes "ABC".
        if (text == null || text.length() == NONE) {
            text = "*";
        }
        peerHostPattern = text.toUpperCase();
    }
    public boolean isSessionResumeEnabled() {
        return sessionResumeEnabled;
    }
    @Override
    public void setVerbose(boolean value) {
        // Writes sessionResumeEnabled.
        sessionResumeEnabled = value;
    }
    public boolean isSessionRejected() {
        return sessionRejected;
    }
    @Override
    public void setDebug(boolean value) {
        // Writes sessionRejected.
        sessionRejected = value;
    }
    @Override
    public void setStrict(boolean value) {
        // Writes renegotiationAllowed.
        renegotiationAllowed = value;
    }
    public boolean isRenegotiationAllowed() {
        return renegotiationAllowed;
    }
    public boolean isResumedSession() {
        return resumedSession;
    }
    public boolean isHandshakeInProgress() {
        // True for every state other than 10 and 20, including 0 before setRequest runs, so
        // writers wait from the very start.
        return connState != TEN && connState != TWENTY;
    }
    @Override
    public Object getResult() {
        return null;
    }
    @Override
    public void setRequest(AppDataHandler appHandler) throws ServiceException {
        appCallback = appHandler;
        try {
            pendingState = null;
            readState = null;
            negotiatedAlpn = "";
            if (serverMode) {
                startHandshake();
            } else {
                connState = TWO;
            }
        } catch (Exception e) {
            handleError(e);
            throw new ServiceException(e);
        }
    }
    @Override
    public void flush() {
        // The first call sends a level 1, description 0 alert, which processAlertMessage treats as
        // close notify, ignores send failures and sets state 20; a call made when the state is
        // already 20 drops the callback instead.
        if (connState != TWENTY) {
            try {
                sendRecordHeader(1, 0);
            } catch (Exception e) {
            }
            connState = TWENTY;
        } else {
            appCallback = null;
        }
    }
    @Override
    public boolean isOpen() {
        return pendingAppData != null;
    }
    @Override
    public int readBytes(byte[] bytes, int off, int len) {
        // Requires isOpen to be true. Copies at most min(space after off, len, pending) bytes; for
        // example 10 pending bytes and len 4 give 4, and the remaining 6 stay pending.
        len = Math.min(bytes.length - off, len);
        int available = Math.min(pendingAppData.length, len);
        System.arraycopy(pendingAppData, NONE, bytes, off, available);
        if (available < pendingAppData.length) {
            pendingAppData = StringUtil4.subArray(pendingAppData, available, pendingAppData.length - available);
        } else {
            pendingAppData = null;
        }
        return available;
    }
    @Override
    public void writeBytes(byte[] bytes, int off, int len) throws ServiceException {
        if (len == NONE) {
            return;
        }
        Exception error = null;
        SshBuffer buf;
        synchronized (writeLock) {
            // Leftover bytes go first so a record cut by the previous read is completed by this
            // input.
            int recLen = pendingRecord != null ? pendingRecord.length : NONE;
            buf = new SshBuffer(recLen + len);
            if (recLen > NONE) {
                buf.writeBytes(pendingRecord);
            }
            buf.writeBytes(bytes, off, len);
        }
        try {
            // Runs after the lock is released, so record parsing and handshake replies happen
            // outside writeLock.
            processRecords(buf);
        } catch (Exception e1) {
            error = e1;
        }
        if (error != null) {
            handleError(error);
            if (error instanceof ServiceException) {
                throw (ServiceException) error;
            }
            throw new ServiceException(error);
        }
        // State 20 comes from a close alert or flush; notifyReadable lets the application notice
        // end of stream.
        if (connState == TWENTY && appCallback != null) {
            appCallback.notifyReadable(true);
        }
    }
    @Override
    public void writeBlock(byte[] bytes, int off, int len, int flags) throws ServiceException {
        synchronized (readLock) {
            if (connState == TWENTY && appCallback != null) {
                appCallback.writeData(bytes, off, len, flags, len);
                return;
            }
            // Waits by calling flushWrites until connState reaches 10 or 20.
            while (isHandshakeInProgress()) {
                flushWrites();
            }
            try {
                writeAppDataRecords(bytes, off, len, flags);
            } catch (Exception e) {
                handleError(e);
                if (e instanceof ServiceException) {
                    throw (ServiceException) e;
                }
                throw new ServiceException(e);
            }
        }
    }
    @Override
    public void setCallback(KeyCallback callback) {
        stateListener = callback;
    }
    public void setDeferredFlush(boolean value) {
        // When true, sendServerHandshake collects its flight into one handshake record, and the
        // legacy ChangeCipherSpec plus Finished reply is buffered into one write.
        deferredFlush = value;
    }
    private Digest3 createDigest(String name) throws QueryException {
        // Takes the MAC-based digest when either state is at least TLS 1.0 but neither SSL3 nor
        // TLS 1.2, and the plain hash otherwise; readState is checked first and pendingState only
        // if readState does not qualify.
        boolean useMac = readState != null && readState.isAtLeastTls10() && !readState.isSsl3() && !readState.isTls12();
        if (!useMac) {
            useMac = pendingState != null && pendingState.isAtLeastTls10() && !pendingState.isSsl3() && !pendingState.isTls12();
        }
        if (useMac) {
            return CryptoUtils2.createMac(name);
        }
        return CryptoUtils2.createHash(name);
    }
    private void sendAlert(int code, String message) {
        // Reports the message to the application through onError only; it writes no alert record
        // to the peer.
        if (appCallback != null) {
            appCallback.onError(new ServiceException(code, message));
        }
        if (stateListener != null) {
        }
    }
    private void handleError(Exception e) {
        // Wraps any exception, reports it through onError, and closes the connection through
        // failConnection unless the handshake has already reached state 10.
        ServiceException error;
        if (e instanceof ServiceException) {
            error = (ServiceException) e;
        } else {
            error = new ServiceException(e);
        }
        if (appCallback != null) {
            appCallback.onError(error);
        }
        if (stateListener != null) {
        }
        if (connState != TEN) {
            failConnection(error);
        }
    }
    private void logMessage(String message) {
        if (stateListener != null) {
            stateListener.onMessage(message);
        }
    }
    private boolean notifyCertificateCheck(byte[] data1, KeyCertificate2 cert, int code, String message) {
        // Without a listener the certificate passes only when code is 0. With one, the listener
        // sees a message prefixed with "[code] " and may flip the ok flag, which starts as code ==
        // 0.
        if (stateListener != null) {
            boolean[] ok = {
                    code == NONE};
            if (code != NONE) {
                message = "[" + StringUtil4.intToString(code) + "] " + message;
            }
            stateListener.onVerifyKey(data1, cert.getSubjectOrPassword(), cert.getIssuer(), message, ok);
            return ok[NONE];
        }
        return code == NONE;
    }
    private void failConnection(ServiceException error) {
        // The error is stored and reported only when the listener is a Connection9.
        // finishHandshake calls this with null, so a successful handshake also reaches
        // reportError(null) and onClosed.
        if (stateListener != null && stateListener instanceof Connection9) {
            Connection9 connection = (Connection9) stateListener;
            lastError = error;
            connection.reportError(error);
        }
        if (appCallback != null) {
            appCallback.onClosed();
        }
    }
    private void flushWrites() {
        // Lets the callback block until the transport can take more data; without a callback it
        // returns at once.
        if (appCallback != null) {
            appCallback.awaitWritable();
        }
    }
    private void beginBufferedWrites() {
        // 0x4000 is 16384 bytes of initial room, the largest plaintext one record carries.
        pendingWrites = new SshBuffer(0x4000);
    }
    private void flushBufferedWrites() throws Exception {
        // pendingWrites is cleared before writeRecord so the collected bytes go to the transport
        // instead of being appended to the buffer they came from.
        SshBuffer buf = pendingWrites;
        pendingWrites = null;
        writeRecord(buf);
    }
    private void beginHandshakeCapture() {
        handshakeCapture = new SshBuffer();
    }
    private void endHandshakeCapture() throws Exception {
        // The capture is cleared first so sendRecord, which ends in writeRecord, sends rather than
        // captures; 0x16 is 22, the handshake content type.
        SshBuffer buf = handshakeCapture;
        handshakeCapture = null;
        sendRecord((byte) 0x16, pendingState.protocolVersion, buf);
    }
    private void writeAppDataRecords(byte[] bytes, int off, int len, int flags) throws Exception {
        int chunk;
        // Splits data into records of at most 16384 bytes; 40000 bytes go out as 16384, 16384 and
        // 7232. Flag 2 reports a copy of each chunk through onDataSent, flag 3 reports null.
        for (int remaining = len; remaining > 0; remaining -= chunk) {
            chunk = Math.min(16384, remaining);
            while (isHandshakeInProgress()) {
                flushWrites();
            }
            // Content type 23 is application data, the type processRecord hands to processAppData.
            sendRecordBytes((byte) 23, readState.protocolVersion, bytes, off, chunk);
            if (flags == 2 && appCallback != null) {
                byte[] sent = StringUtil4.subArray(bytes, off, chunk);
                appCallback.onDataSent(sent);
            } else if (flags == 3 && appCallback != null) {
                appCallback.onDataSent(null);
            }
            off += chunk;
        }
    }
    private void sendRecord(byte contentType, short version, SshBuffer body) throws Exception {
        // Sends only the filled part of the buffer, body.length(), not its whole backing array.
        sendRecordBytes(contentType, version, body.array(), 0, body.length());
    }
    private void sendRecordBytes(byte contentType, short version, byte[] bytes, int off, int len) throws Exception {
        // TLS 1.3 records always carry the legacy TLS 1.0 version
        if (tls13Mode) {
            version = 769;
        }
        // The 5-byte header is type, version and a 16-bit length; the length here is the plaintext
        // length, which encryptAndSend replaces.
        SshBuffer record = newRecordHeader(contentType, version);
        record.writeUint16(len);
        record.writeBytes(bytes, off, len);
        // Records leave in clear until readState reports server-ready, after which each one is
        // encrypted; rewind lets encryptAndSend read the header from the start.
        if (readState != null && readState.isServerReady()) {
            record.rewind();
            encryptAndSend(record);
        } else {
            writeRecord(record);
        }
    }
    private void sendHandshakeMessage(SshBuffer message) throws Exception {
        // The length must be patched before the bytes are copied into the transcript and onto the
        // wire.
        setHandshakeLength(message);
        // The message joins the transcript before it is sent, so a Finished or CertificateVerify
        // computed afterwards covers it.
        handshakeBuffer.writeBytes(message.array());
        if (deferredFlush && handshakeCapture != null) {
            handshakeCapture.writeBytes(message.array());
        } else {
            sendRecord((byte) 22, pendingState.protocolVersion, message);
        }
    }
    private void setHandshakeLength(SshBuffer message) {
        // The 24-bit length excludes the 4-byte header of type plus length; a header-only message
        // such as ServerHelloDone gets 0.
        message.setUint24At(1, message.length() - 4);
    }
    private void abortHandshake(int alert, String message) throws Exception {
        // Level 2 is the fatal level in processAlertMessage; since the exception follows
        // unconditionally, this never returns normally.
        sendRecordHeader(2, alert);
        throw new ServiceException(message);
    }
    private void encryptAndSend(SshBuffer record) throws Exception {
        // innerType keeps the real content type, which TLS 1.3 moves inside the ciphertext.
        byte contentType = record.readByte();
        byte innerType = contentType;
        short version = record.readUint16();
        // TLS 1.3 records always show type 23 and version 769 outside; the true type is appended
        // to the plaintext below.
        if (tls13Mode) {
            version = 769;
            contentType = 23;
        }
        short length = record.readUint16();
        SshBuffer plain = new SshBuffer();
        // For block ciphers this is the block size used for padding and for the explicit IV sent
        // by TLS 1.1 and later.
        int blockSize = readState.writeCipher.cipher.getIvLength();
        if (readState.writeCipher.cipher.isAead()) {
            SshBuffer nonce = new SshBuffer();
            SshBuffer aad = new SshBuffer();
            // Each record takes the next write sequence number; the peer's read counter must
            // advance in step or decryption fails.
            long seq = readState.writeCipher.nextCounter();
            // TLS 1.3 XORs the sequence into the IV and uses empty additional data. Older AEAD
            // builds the nonce from the implicit part plus the 8-byte sequence, and 13 bytes of
            // additional data: sequence, type, version and plaintext length.
            if (tls13Mode) {
                nonce.writeBytes(computeNonce(readState.writeCipher.getTag(), seq));
            } else {
                nonce.writeBytes(readState.writeCipher.getTag());
                nonce.writeUint64(seq);
                aad.writeUint64(seq);
                aad.writeByte(contentType);
                aad.writeShort(version);
                aad.writeUint16(length);
            }
            readState.writeCipher.cipher.prepareNonce(nonce.toByteArray(), aad.toByteArray(), null);
            hexDump("AEAD encrypt Nonce", nonce.toByteArray());
            hexDump("AEAD encrypt additional_data", aad.toByteArray());
            hexDump("AEAD encrypt Key", readState.writeCipher.cipher.getMacKey());
            byte[] data = record.readBytes(length);
            if (tls13Mode) {
                hexDump("AEAD plainText", data);
                // With padding 0 the inner plaintext is just the data followed by the one-byte
                // real content type.
                int padding = 0;
                byte[] padded = new byte[data.length + 1 + padding];
                System.arraycopy(data, 0, padded, 0, data.length);
                padded[data.length] = innerType;
                for (int i = 0; i < padding; i++) {
                    padded[data.length + i + 1] = 0;
                }
                data = padded;
                hexDump("AEAD plainTextWithPadding", padded);
            }
            byte[] encrypted = readState.writeCipher.cipher.encrypt(data);
            hexDump("AEAD encrypted data+tag", encrypted);
            SshBuffer out = newRecordHeader(contentType, version);
            // Before TLS 1.3 the 8-byte sequence is sent as the explicit nonce in front of the
            // ciphertext, so the record length is 8 plus the ciphertext-and-tag length.
            if (tls13Mode) {
                out.writeUint16(encrypted.length);
                out.writeBytes(encrypted);
            } else {
                out.writeUint16(8 + encrypted.length);
                out.writeUint64(seq);
                out.writeBytes(encrypted);
            }
            writeRecord(out);
        } else {
            // TLS 1.1 and later block ciphers start the plaintext with one random block that
            // serves as the explicit IV.
            if (!readState.writeCipher.cipher.isStream() && readState.isAtLeastTls11()) {
                plain.writeBytes(CryptoUtils2.randomBytes(blockSize));
            }
            byte[] data = record.readBytes(length);
            plain.writeBytes(data);
            // Appends the MAC over the data with this record's sequence number and content type.
            appendEncrypted(data, plain, readState.writeCipher.nextCounter(), contentType);
            if (!readState.writeCipher.cipher.isStream()) {
                // Pads so that data, MAC, padding bytes and the final length byte fill whole
                // blocks: with block 16 and 37 bytes, (37 + 1) % 16 is 6, so padding is 10 and the
                // total is 48. When (length + 1) is already a multiple the formula yields 16,
                // which is cut to 0.
                int padding = blockSize - (plain.length() + 1) % blockSize;
                if (padding == blockSize) {
                    padding = 0;
                }
                for (int i = 0; i < padding; i++) {
                    // Each padding byte and the final length byte carry the padding count, which
                    // decryptRecord checks on the other side.
                    plain.writeUint8(padding);
                }
                plain.writeUint8(padding);
            }
            byte[] encrypted = readState.writeCipher.cipher.encrypt(plain.toByteArray());
            SshBuffer out = newRecordHeader(contentType, version);
            out.writeUint16(encrypted.length);
            out.writeBytes(encrypted);
            writeRecord(out);
        }
    }
    private void writeRecord(SshBuffer record) {
        byte[] bytes = record.array();
        int length = record.length();
        // With buffering active the record is appended to pendingWrites; otherwise it goes
        // straight to writeData with flag 1. Without a callback the record is dropped.
        if (pendingWrites == null) {
            if (appCallback != null) {
                appCallback.writeData(bytes, 0, length, 1, length);
            }
        } else {
            pendingWrites.writeBytes(bytes, 0, length);
        }
    }
    private SshBuffer newRecordHeader(byte contentType, short version) {
        // Writes only type and version; callers append the 16-bit length and body.
        SshBuffer buf = new SshBuffer();
        buf.writeByte(contentType);
        buf.writeShort(version);
        return buf;
    }
    private SshBuffer newHandshakeRecord(byte type) {
        // The 3-byte zero length is a placeholder that setHandshakeLength patches just before
        // sending.
        SshBuffer buf = new SshBuffer();
        buf.writeByte(type);
        buf.writeUint24(0);
        return buf;
    }
    /**
     * Reads a list whose byte length is in a sizeBytes prefix and whose items are intSize-byte
     * integers, and returns bytes consumed including the prefix so callers can compare with the
     * enclosing length. For example 00 04 00 17 00 18 read with (2, 2) adds 23 and 24 and returns
     * 6.
     */
    private static int readIntList(SshBuffer data1, int sizeBytes, int intSize, Vector values) {
        int read = 0;
        int total;
        switch (sizeBytes) {
            case 1:
                total = data1.readByte();
                break;
            case 2:
                total = data1.readUint16();
                break;
            case 3:
                total = data1.readUint24();
                break;
            case 4:
                total = data1.readUint32();
                break;
            default:
                throw new ServiceException("Invalid sizeBytes=" + sizeBytes);
        }
        while (read < total) {
            switch (intSize) {
                case 1:
                    values.add(Integer.valueOf(data1.readByte()));
                    read += intSize;
                    break;
                case 2:
                    values.add(Integer.valueOf(data1.readUint16()));
                    read += intSize;
                    break;
                case 3:
                    values.add(Integer.valueOf(data1.readUint24()));
                    read += intSize;
                    break;
                case 4:
                    values.add(Integer.valueOf(data1.readUint32()));
                    read += intSize;
                    break;
                default:
                    throw new ServiceException("Invalid intSize=" + intSize);
            }
        }
        return read + sizeBytes;
    }
    /**
     * Reads a length-prefixed list of entries, each an optional type of typeSize bytes (0 means
     * none) followed by a length-prefixed item, and returns bytes consumed including the prefix. A
     * list of length 6 holding one entry with 2-byte type, 2-byte length and 2 bytes of data
     * returns 8.
     */
    private static int readTypedItems(SshBuffer data1, int sizeBytes, int typeSize, int itemLenSize, Vector types, Vector items) {
        int total;
        switch (sizeBytes) {
            case 1:
                total = data1.readByte();
                break;
            case 2:
                total = data1.readUint16();
                break;
            case 3:
                total = data1.readUint24();
                break;
            case 4:
                total = data1.readUint32();
                break;
            default:
                throw new ServiceException("Invalid sizeBytes=" + sizeBytes);
        }
        int pos = sizeBytes;
        while (pos < total + sizeBytes) {
            switch (typeSize) {
                case 0:
                    break;
                case 1:
                    types.add(Integer.valueOf(data1.readByte()));
                    break;
                case 2:
                    types.add(Integer.valueOf(data1.readUint16()));
                    break;
                case 3:
                    types.add(Integer.valueOf(data1.readUint24()));
                    break;
                case 4:
                    types.add(Integer.valueOf(data1.readUint32()));
                    break;
                default:
                    throw new ServiceException("Invalid typeSize=" + typeSize);
            }
            int afterType = pos + typeSize;
            int itemLen;
            switch (itemLenSize) {
                case 1:
                    itemLen = data1.readByte();
                    break;
                case 2:
                    itemLen = data1.readUint16();
                    break;
                case 3:
                    itemLen = data1.readUint24();
                    break;
                case 4:
                    itemLen = data1.readUint32();
                    break;
                default:
                    throw new ServiceException("Invalid itemLenSize=" + itemLenSize);
            }
            byte[] item = data1.readBytes(itemLen);
            pos = afterType + itemLenSize + itemLen;
            items.add(item);
        }
        return pos;
    }
    /**
     * Accepts only extension type 0, which is walked but not kept, and type 10, whose list must
     * exactly fill its data; every other type ends the handshake with alert 47. On success moves
     * to state 31 and returns the bytes consumed for the caller's length check.
     */
    private int processEncryptedExtensions(SshBuffer data1) throws Exception {
        Vector types = new Vector<>();
        Vector items = new Vector<>();
        int read = readTypedItems(data1, 2, 2, 2, types, items);
        for (int i = 0; i < types.size(); i++) {
            int type = (Integer) types.get(i);
            switch (type) {
                case 0: {
                    byte[] item = (byte[]) items.get(i);
                    if (item.length > 0) {
                        SshBuffer ext = new SshBuffer(item);
                        ext.readUint16();
                        ext.readByte();
                        ext.readBytes(ext.readUint16());
                    }
                    break;
                }
                case 1:
                    abortHandshake(47, "Not supported extension: EXT_MAX_FRAGMENT_LENGTH");
                    break;
                case 10: {
                    byte[] item = (byte[]) items.get(i);
                    if (readIntList(new SshBuffer(item), 2, 2, new Vector()) != item.length) {
                        abortHandshake(50, "Invalid EXT_SUPPORTED_GROUPS size.");
                    }
                    break;
                }
                case 14:
                    abortHandshake(47, "Not supported extension: EXT_USE_SRTP");
                    break;
                case 15:
                    abortHandshake(47, "Not supported extension: EXT_HEARTBEAT");
                    break;
                case 16:
                    abortHandshake(47, "Not supported extension: EXT_ALPN");
                    break;
                case 19:
                    abortHandshake(47, "Not supported extension: EXT_CLIENT_CERTIFICATE_TYPE");
                    break;
                case 42:
                    abortHandshake(47, "Not supported extension: EXT_EARLY_DATA");
                    break;
                default:
                    abortHandshake(47, "Not supported extension: " + type);
                    break;
            }
        }
        connState = 31;
        return read;
    }
    /**
     * Reads and discards two 32-bit fields, a nonce only when the version is 32533, the ticket and
     * an extension list, returning the byte count the caller compares with the message length.
     */
    private int parseNewSessionTicket(SshBuffer data1) {
        int read = 0;
        data1.readUint32();
        read += 4;
        data1.readUint32();
        read += 4;
        if (pendingState.protocolVersion == 32533) {
            byte nonceLen = data1.readByte();
            read++;
            data1.readBytes(nonceLen);
            read += nonceLen;
        }
        short ticketLen = data1.readUint16();
        read += 2;
        return read + data1.readBytes(ticketLen).length + readTypedItems(data1, 2, 2, 2, new Vector(), new Vector());
    }
    private void processRecord(SshBuffer record) throws Exception {
        SshBuffer data1 = record;
        // After close, incoming bytes are handed to the callback unparsed.
        if (connState == 20) {
            deliverBytes(data1.array(), 0, data1.length());
            return;
        }
        byte firstByte = data1.byteAt(0);
        // Decryption starts once readState is client-ready; in TLS 1.3 only type 23 records are
        // decrypted, so plaintext records sent during the handshake still pass.
        if (readState != null && readState.isClientReady() && (!tls13Mode || firstByte == 23)) {
            data1 = decryptRecord(data1);
        }
        short version = readState != null ? readState.protocolVersion : pendingState != null ? pendingState.protocolVersion : maxEnabledVersion();
        byte contentType;
        int length;
        // copyFrom(5) skips the new record's 5-byte header, so the joined buffer holds only
        // handshake bytes, and the content type is forced to 22.
        if (pendingLeftover != null) {
            // continue a handshake message that was split across records
            byte[] joined = TlsUtils.concat(pendingLeftover, data1.copyFrom(5));
            data1 = new SshBuffer(joined);
            contentType = 22;
            length = joined.length;
            pendingLeftover = null;
        } else {
            contentType = data1.readByte();
            data1.readUint16();
            length = data1.readUint16();
        }
        switch (contentType) {
            case 20:
                processChangeCipherSpec();
                break;
            case 21:
                processAlertMessage(data1);
                break;
            case 22:
                processHandshakeMessages(data1, length);
                break;
            case 23:
                processAppData(data1, length);
                break;
            default:
                // An unknown content type is read as an SSL2 record only while waiting for the
                // first ClientHello; anywhere else it is an error.
                if (connState == 2) {
                    processSsl2Record(record);
                    break;
                }
                throw new ServiceException(278, "SSL data packet with unknown Content Type");
        }
    }
    private void processSsl2Record(SshBuffer data1) throws Exception {
        data1.rewind();
        // SSL2 records have a 2-byte length with the top bit set as a marker; 0x7fff clears it.
        // Only message type 1 is accepted, and it starts a new transcript from byte 2.
        int length = data1.readUint16() & 0x7fff;
        byte type = data1.readByte();
        switch (type) {
            case 1:
                handshakeBuffer = new SshBuffer();
                appendHandshakeHash(type, data1, 2, length);
                processSsl2ClientHello(data1);
                return;
            default:
                throw new ServiceException(278, "SSL 2.0 not supported");
        }
    }
    private void appendHandshakeHash(byte type, SshBuffer data1, int off, int len) {
        // Messages of type 0 never enter the transcript.
        if (type == 0) {
            return;
        }
        handshakeBuffer.writeBytes(data1.array(), off, len);
    }
    byte[] computeNonce(byte[] iv, long seq) {
        // XORs the sequence, big-endian, into the last 8 bytes of a copy of the IV; with a 12-byte
        // IV and sequence 1 only the final byte changes, and the stored IV is left untouched.
        byte[] nonce = StringUtil4.copyOf(iv);
        for (int i = 0; i < 8; i++) {
            nonce[nonce.length - i - 1] ^= (byte) (int) (seq >> i * 8 & 0xffL);
        }
        return nonce;
    }
    /**
     * Returns a rebuilt plaintext record (type, version, length, data) rewound to the start, ready
     * for the normal header parsing in processRecord.
     */
    private SshBuffer decryptRecord(SshBuffer data1) throws Exception {
        SshBuffer result = new SshBuffer();
        byte contentType = data1.readByte();
        short version = data1.readUint16();
        short length = data1.readUint16();
        if (readState.readCipher.cipher.isAead()) {
            SshBuffer nonce = new SshBuffer();
            SshBuffer aad = new SshBuffer();
            byte[] encrypted;
            byte[] tag;
            if (tls13Mode) {
                // Length covers ciphertext plus tag, so a record no longer than the tag holds no
                // inner content type at all and is refused with alert 50.
                if (length <= readState.readCipher.cipher.getTagLength()) {
                    sendRecordHeader(2, 50);
                    throw new ServiceException(286, "AEAD encrypted packet is too short.");
                }
                nonce.writeBytes(computeNonce(readState.readCipher.getTag(), readState.readCipher.nextCounter()));
                // Everything after the header except the trailing tag is ciphertext.
                encrypted = data1.readBytes(data1.remaining() - readState.readCipher.cipher.getTagLength());
                tag = data1.readBytes(readState.readCipher.cipher.getTagLength());
            } else {
                // Needs room for the 8-byte explicit nonce and the tag: with length 40 and a
                // 16-byte tag, dataLen is 16. The nonce joins the implicit secret with the
                // explicit bytes, and the additional data uses the plaintext length, not the
                // record length.
                if (length < 8 + readState.readCipher.cipher.getTagLength()) {
                    sendRecordHeader(2, 50);
                    throw new ServiceException(286, "AEAD encrypted packet is too short.");
                }
                long seq = readState.readCipher.nextCounter();
                byte[] explicitNonce = data1.readBytes(8);
                int dataLen = length - 8 - readState.readCipher.cipher.getTagLength();
                nonce.writeBytes(readState.readCipher.cipher.getMacSecret());
                nonce.writeBytes(explicitNonce);
                aad.writeUint64(seq);
                aad.writeByte(contentType);
                aad.writeShort(version);
                aad.writeUint16(dataLen);
                encrypted = data1.readBytes(dataLen);
                tag = data1.readBytes(readState.readCipher.cipher.getTagLength());
            }
            // Any failure while preparing or decrypting becomes a fatal alert with description 20
            // and error 286, so every cause looks the same to the peer.
            try {
                readState.readCipher.cipher.prepareNonce(nonce.toByteArray(), aad.toByteArray(), tag);
                hexDump("AEAD decrypt Nonce", nonce.toByteArray());
                hexDump("AEAD decrypt additional_data", aad.toByteArray());
                hexDump("AEAD decrypt tag", tag);
                hexDump("AEAD encrypt Key", readState.readCipher.cipher.getMacKey());
                hexDump("AEAD encrypted data", encrypted);
                byte[] plain = readState.readCipher.cipher.decrypt(encrypted);
                if (tls13Mode) {
                    // strip zero padding; the last non-zero byte is the real content type
                    int padding = 0;
                    // For example plaintext "hi" followed by 23, 0 and 0 counts padding 2, takes
                    // 23 as the real type and keeps "hi".
                    for (int i = plain.length - 1; i >= 0 && plain[i] == 0; i--) {
                        padding++;
                    }
                    byte realType = plain[plain.length - padding - 1];
                    logDebug("Data realContentType:" + realType);
                    plain = StringUtil4.subArray(plain, 0, plain.length - padding - 1);
                    result.writeByte(realType);
                } else {
                    result.writeByte(contentType);
                }
                result.writeShort(version);
                hexDump("AEAD decrypt plaintext", plain);
                result.writeUint16(plain.length);
                result.writeBytes(plain);
            } catch (Exception e) {
                logDebug("AEAD decrypt failed. (" + ServiceException.describe(e) + ")");
                sendRecordHeader(2, 20);
                throw new ServiceException(286, "AEAD decrypt failed.");
            }
        } else {
            // Block and stream path: decrypt the whole body, then locate content, MAC and padding
            // from the end.
            result.writeByte(contentType);
            result.writeShort(version);
            byte[] encrypted = data1.readBytes(length);
            byte[] decrypted = readState.readCipher.cipher.decrypt(encrypted);
            int decLen = decrypted.length;
            byte padLength = 0;
            int start = 0;
            if (!readState.readCipher.cipher.isStream()) {
                // The last byte is the padding count and must lie in 0..decLen-1 before any offset
                // is computed from it.
                padLength = decrypted[decLen - 1];
                if (padLength < 0 || padLength >= decLen) {
                    sendRecordHeader(2, 20);
                    throw new ServiceException(286, "Invalid padding found in encrypted packet");
                }
                // TLS 1.1 and later block ciphers start with an explicit IV block that is skipped.
                if (readState.isAtLeastTls11()) {
                    start += readState.readCipher.cipher.getIvLength();
                }
            }
            int macLen = readState.readCipher.cipher.getMacLength();
            // With decLen 64, a 16-byte IV, a 20-byte MAC and padding 11, macStart is 64 - 20 - 12
            // = 32, leaving 16 content bytes from offset 16 to 32.
            int macStart = decLen - macLen - (readState.readCipher.cipher.isStream() ? 0 : padLength + 1);
            // The read sequence advances for every record, matching the sender's write counter.
            long seq = readState.readCipher.nextCounter();
            byte[] mac = encryptRecord(readState.readCipher, decrypted, start, macStart - start, seq, contentType);
            // TLS 1.0 and later also require every padding byte to equal the padding count; SSL3
            // checks only the count.
            if (!readState.readCipher.cipher.isStream() && readState.isAtLeastTls10()) {
                for (int i = decLen - 2; i > decLen - 1 - padLength; i--) {
                    if (decrypted[i] != padLength) {
                        sendRecordHeader(2, 20);
                        throw new ServiceException(286, "Invalid padding found in encrypted packet");
                    }
                }
            }
            for (int i = 0; i < macLen; i++) {
                if (decrypted[macStart + i] != mac[i]) {
                    sendRecordHeader(2, 20);
                    throw new ServiceException(286, "Invalid MAC found in encrypted packet");
                }
            }
            // Only the content between IV and MAC is passed on.
            result.writeUint16(macStart - start);
            result.writeBytes(decrypted, start, macStart - start);
        }
        result.rewind();
        return result;
    }
    private void savePending(SshBuffer data1, int offset) {
        // An empty tail clears pendingRecord so stale bytes are not prepended to the next input.
        if (data1.length() - offset == 0) {
            pendingRecord = null;
        } else {
            pendingRecord = data1.copyFrom(offset);
        }
    }
    private SshBuffer nextRecord(SshBuffer data1, int offset) throws ServiceException {
        // Returns a view of one complete record or null after saving the incomplete tail. A 5-byte
        // header gives the length at offset 3; with 300 bytes available and a length field of 400
        // the tail is saved for the next call.
        int available = data1.length() - offset;
        if (available < 5) {
            savePending(data1, offset);
            return null;
        }
        if (TlsUtils.isRecordContentType(data1.byteAt(offset))) {
            int recordLen = data1.uint16At(offset + 3);
            if (available < recordLen + 5) {
                savePending(data1, offset);
                return null;
            }
            return new SshBuffer(data1.array(), offset, recordLen + 5);
        }
        // Data that does not start with a record content type is rejected in serverMode; otherwise
        // it is treated as an SSL2 record with a 2-byte length header.
        if (serverMode) {
            throw new ServiceException(276, "Unrecognized SSL packet data received.");
        }
        int ssl2Len = data1.uint16At(0) & 0x7fff;
        if (available < ssl2Len + 2) {
            savePending(data1, offset);
            return null;
        }
        return new SshBuffer(data1.array(), offset, ssl2Len + 2);
    }
    private void processRecords(SshBuffer data1) throws Exception {
        // Consumes complete records front to back; the first incomplete record stops the loop and
        // is kept through savePending.
        int offset = 0;
        boolean more = true;
        while (more) {
            SshBuffer record = nextRecord(data1, offset);
            if (record != null && record.length() != 0) {
                offset += record.length();
                processRecord(record);
                continue;
            }
            more = false;
        }
    }
    private void processAppData(SshBuffer data1, int length) throws ServiceException {
        // Leftover data is offered before new data so order is preserved. If the callback still
        // leaves part of the old bytes, the new record is appended behind them and nothing new is
        // delivered now. Without a callback the data is dropped.
        if (appCallback != null) {
            int pos = data1.position();
            byte[] bytes = data1.array();
            if (pendingAppData != null) {
                int consumed = deliverBytes(pendingAppData, 0, pendingAppData.length);
                if (consumed < pendingAppData.length) {
                    SshBuffer joined = new SshBuffer(pendingAppData.length - consumed + length);
                    joined.writeBytes(pendingAppData, consumed, pendingAppData.length - consumed);
                    joined.writeBytes(bytes, pos, length);
                    pendingAppData = joined.array();
                    return;
                }
            }
            int consumed = deliverBytes(bytes, pos, length);
            if (consumed < length) {
                pendingAppData = StringUtil4.subArray(bytes, pos + consumed, length - consumed);
            } else {
                pendingAppData = null;
            }
        }
    }
    private int deliverBytes(byte[] bytes, int off, int len) {
        // Without a callback every byte counts as consumed.
        if (appCallback != null) {
            return appCallback.consumeData(bytes, off, len);
        }
        return len;
    }
    private void flushPendingAppData() {
        // Offers waiting data once more; pendingAppData is not cleared here.
        if (appCallback != null && pendingAppData != null) {
            deliverBytes(pendingAppData, NONE, pendingAppData.length);
        }
    }
    private void hashAlert(SshBuffer data1) {
        // 21 is the alert content type; hashAlert is used only for a TLS 1.3 alert of description
        // 1.
        appendHandshakeHash((byte) 21, data1, 0, data1.length());
    }
    private void processAlertMessage(SshBuffer data1) throws Exception {
        // Description 0 delivers waiting data, replies with the same close alert unless already
        // closed, and sets state 20. Any other alert is fatal at level 2 and passed to
        // handleError; lower levels are only logged.
        byte level = data1.readByte();
        byte description = data1.readByte();
        String alertName = TlsUtils.alertName(description, tls13Mode);
        if (tls13Mode && description == 1) {
            hashAlert(data1);
        }
        if (description == 0) {
            flushPendingAppData();
            logMessage("Received ALERT_CLOSE_NOTIFY, closing SSL connection");
            if (connState != 20) {
                try {
                    sendRecordHeader(1, 0);
                } catch (ServiceException ignored) {
                }
            }
            connState = 20;
            return;
        }
        if (level == 2) {
            handleError(new ServiceException(286, "Received fatal alert: " + alertName));
        } else {
            logMessage("Warning Alert: " + alertName);
        }
    }
    private void processChangeCipherSpec() throws Exception {
        // Only the read side switches here; the write side switches when this engine sends its own
        // ChangeCipherSpec. The counter reset restarts read sequence numbers at the first
        // protected record, and readState must already exist.
        readState.readCipher = pendingState.readCipher;
        readState.readCipher.reset();
        logMessage("ChangeCipherSpec message received. Switching read context");
        // Copies the rest of the negotiated parameters into readState and recomputes its PRF for
        // the new version.
        readState.copyFrom(pendingState);
        readState.computePrf();
    }
    private void processHandshakeMessages(SshBuffer data1, int length) throws Exception {
        // A record may hold several handshake messages or only part of one. Message size is the
        // 24-bit length plus 4: a record of 100 bytes with messages of 60 and 40 hands the first
        // over as a slice and the second in place; a message longer than what is left is saved in
        // pendingLeftover for the next record.
        while (length > 0) {
            int pos = data1.position();
            int msgLen = data1.uint24At(pos + 1) + 4;
            if (msgLen == length) {
                processHandshakeMessage(data1);
                pendingLeftover = null;
                length -= msgLen;
                continue;
            }
            if (msgLen < length) {
                processHandshakeMessage(new SshBuffer(data1.readBytes(msgLen)));
                pendingLeftover = null;
                length -= msgLen;
                continue;
            }
            pendingLeftover = data1.copyFrom(pos);
            length = 0;
        }
    }
    private void processHandshakeMessage(SshBuffer message) throws Exception {
        // Most messages join the transcript before being processed. CertificateVerify and Finished
        // join afterwards because their check must cover only the messages before them.
        int start = message.position();
        byte type = message.readByte();
        int length = message.readUint24();
        int total = length + 4;
        switch (type) {
            case 0:
                processHelloRequest(message, length);
                break;
            case 1:
                // A new ClientHello starts a fresh transcript except for the second ClientHello
                // after a TLS 1.3 retry, which keeps the first exchange.
                if (!tls13Mode || pendingState == null || !pendingState.helloRetried) {
                    handshakeBuffer = new SshBuffer();
                }
                hexDump("ClientHello", message.copyRange(start, total));
                appendHandshakeHash(type, message, start, total);
                processClientHello(message, length);
                break;
            case 2:
                hexDump("ServerHello", message.copyRange(start, total));
                appendHandshakeHash(type, message, start, total);
                processServerHello(message, length);
                break;
            case 4:
                hexDump("NEW_SESSION_TICKET", message.copyRange(start, total));
                if (parseNewSessionTicket(message) != length) {
                    abortHandshake(50, "Invalid NEW_SESSION_TICKET length");
                }
                break;
            case 6:
                hexDump("Tls_1_3_HELLO_RETRY_REQUEST", message.copyRange(start, total));
                appendHandshakeHash(type, message, start, total);
                processHelloRetryRequest(message, length);
                break;
            case 8:
                hexDump("EncryptedExtensions", message.copyRange(start, total));
                appendHandshakeHash(type, message, start, total);
                if (processEncryptedExtensions(message) != length) {
                    abortHandshake(50, "Invalid EE length");
                }
                break;
            case 11:
                hexDump("CERTIFICATE", message.copyRange(start, total));
                appendHandshakeHash(type, message, start, total);
                processCertificate(message, length);
                break;
            case 12:
                appendHandshakeHash(type, message, start, total);
                processServerKeyExchange(message, length);
                break;
            case 13:
                appendHandshakeHash(type, message, start, total);
                if (tls13Mode) {
                    processTls13CertificateRequest(message, length);
                    break;
                }
                processCertificateRequest(message, length);
                break;
            case 14:
                appendHandshakeHash(type, message, start, total);
                processServerHelloDone(length);
                break;
            case 15:
                hexDump("CERTIFICATE_VERIFY", message.copyRange(start, total));
                processCertificateVerify(message, length);
                appendHandshakeHash(type, message, start, total);
                break;
            case 16:
                appendHandshakeHash(type, message, start, total);
                processClientKeyExchange(message, length);
                // After the client's key exchange the master secret exists, so the key block can
                // be expanded.
                completeKeyBlock(pendingState);
                break;
            case 20:
                hexDump("FINISHED", message.copyRange(start, total));
                processFinished(message, length);
                appendHandshakeHash(type, message, start, total);
                // In TLS 1.3 the opening side (isClient, which newConnectionState sets from
                // serverMode) derives application secrets from the transcript including the server
                // Finished, sends its certificate messages if asked, and sends its Finished; both
                // sides then install the application keys.
                if (tls13Mode) {
                    if (pendingState.isClient) {
                        deriveApplicationSecrets(false);
                        if (pendingState.certificateRequested) {
                            sendCertificate();
                            sendCertificateVerify();
                        }
                        sendFinished(pendingState);
                    }
                    swapCipherStates(pendingState);
                } else if (serverMode && resumedSession || !serverMode && !resumedSession) {
                    if (deferredFlush) {
                        beginBufferedWrites();
                    }
                    sendChangeCipherSpec();
                    sendFinished(pendingState);
                    if (deferredFlush) {
                        flushBufferedWrites();
                    }
                }
                // Runs for every Finished that passes verification, ending the handshake in state
                // 10.
                finishHandshake();
                break;
            default:
                logMessage("Unexpected Handshake message: " + type);
                break;
        }
    }
    private void deriveApplicationSecrets(boolean client) throws Exception {
        // Uses the transcript up to this point, so where it is called within the Finished handling
        // decides which Finished messages the hash covers.
        byte[] messages = currentHandshakeMessages();
        hexDump("data for h4, hsMessages", messages);
        byte[] transcriptHash = readState.computeHandshakeHash(messages);
        hexDump("h4", transcriptHash);
        // Version 32530 selects the draft labels and prefix; every other version uses the standard
        // ones.
        boolean draft = readState.protocolVersion == 32530;
        TlsCipherSuite cipher = readState.getCipherFor(client);
        // Both traffic secrets come from readState.masterSecret with the transcript hash as
        // context; keys and IVs are then expanded with the labels "key" and "iv" to the suite's
        // sizes and kept in readState until swapCipherStates installs them.
        byte[] clientSecret = TlsCipherSuite.tlsPrfDefault(cipher.getHashId(), readState.masterSecret, draft ? TlsUtils.LABEL_C_AP_TRAFFIC_DRAFT : TlsUtils.LABEL_C_AP_TRAFFIC, transcriptHash, draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("context.Tls13_ClientTrafficSecret", clientSecret);
        byte[] serverSecret = TlsCipherSuite.tlsPrfDefault(cipher.getHashId(), readState.masterSecret, draft ? TlsUtils.LABEL_S_AP_TRAFFIC_DRAFT : TlsUtils.LABEL_S_AP_TRAFFIC, transcriptHash, draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("context.Tls13_ServerTrafficSecret", serverSecret);
        readState.exportSecret = TlsCipherSuite.tlsPrfDefault(cipher.getHashId(), readState.masterSecret, TlsUtils.LABEL_EXP_MASTER, transcriptHash, draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("context.Tls13_ExportSecret", readState.exportSecret);
        readState.clientTrafficKey = TlsCipherSuite.tlsPrf(cipher.getHashId(), clientSecret, StringUtil4.toBytes("key"), ByteArrays.EMPTY, cipher.getKeySize(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("context.Tls13_ClientTrafficKey", readState.clientTrafficKey);
        readState.clientTrafficIv = TlsCipherSuite.tlsPrf(cipher.getHashId(), clientSecret, StringUtil4.toBytes("iv"), ByteArrays.EMPTY, cipher.getIvLength(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("context.Tls13_ClientTrafficIV", readState.clientTrafficIv);
        readState.serverTrafficKey = TlsCipherSuite.tlsPrf(cipher.getHashId(), serverSecret, StringUtil4.toBytes("key"), ByteArrays.EMPTY, cipher.getKeySize(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("context.Tls13_ServerTrafficKey", readState.serverTrafficKey);
        readState.serverTrafficIv = TlsCipherSuite.tlsPrf(cipher.getHashId(), serverSecret, StringUtil4.toBytes("iv"), ByteArrays.EMPTY, cipher.getIvLength(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("context.Tls13_ServerTrafficIV", readState.serverTrafficIv);
    }
    private void processHelloRequest(SshBuffer data1, int length) throws Exception {
        logMessage("HelloRequest message received; server wants to renegotiate connection");
        // HelloRequest is honoured only after a finished handshake; during one it is ignored.
        if (connState != 10) {
            return;
        }
        if (!isRenegotiationAllowed()) {
            logMessage("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
            sendRecordHeader(1, 100);
            return;
        }
        sendClientHello();
    }
    private void processHelloRetryRequest(SshBuffer data1, int length) throws Exception {
        // A second retry ends the handshake with alert 10.
        if (pendingState.helloRetried) {
            abortHandshake(10, "HELLO_RETRY_REQUEST can only be sent once.");
        }
        pendingState.helloRetried = true;
        // Skips the 2-byte version; the 2 counted bytes plus the extension list must equal the
        // message length.
        data1.readUint16();
        int consumed = 2;
        Vector types = new Vector<>();
        Vector items = new Vector<>();
        if (consumed + readTypedItems(data1, 2, 2, 2, types, items) != length) {
            abortHandshake(50, "Invalid length of HELLO_RETRY_REQUEST");
        }
        int group = 0;
        for (int i = 0; i < types.size(); i++) {
            if (((Integer) types.get(i)).intValue() == 40) {
                byte[] item = (byte[]) items.get(i);
                // The key-share extension here carries only a 2-byte group id, read big-endian.
                group = (item[0] & 0xff) << 8 | item[1] & 0xff;
                break;
            }
        }
        if (group == 0) {
            abortHandshake(50, "Can not find group id in HELLO_RETRY_REQUEST");
        }
        boolean known = false;
        // The group must be one of the five FFDHE groups; the next ClientHello then carries a key
        // share for that group alone.
        String[] groups = StringUtil4.split("ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192", ",", true, false);
        for (int i = 0; i < groups.length; i++) {
            if (TlsUtils.groupId(groups[i]) == group) {
                known = true;
                break;
            }
        }
        if (!known) {
            abortHandshake(50, "Can not find a matched group id in HELLO_RETRY_REQUEST, the selected groupid is: " + group);
        }
        pendingState.retryGroup = group;
        sendClientHello();
    }
    /**
     * Answers a ClientHello: checks state and renegotiation, negotiates version, session, suites,
     * compression and extensions, picks a key share for TLS 1.3 or asks for a retry, sets up both
     * ciphers and sends the server flight.
     */
    private void processClientHello(SshBuffer data1, int length) throws Exception {
        logMessage("ClientHello message received");
        if (connState == 10 && !isRenegotiationAllowed()) {
            logMessage("Renegotiate is disabled. Send NO_RENEGOTIATION alert message.");
            sendRecordHeader(1, 100);
            return;
        }
        // Accepted only when waiting for a first hello (2) or renegotiating after a finished
        // handshake (10).
        if (connState != 10 && connState != 2) {
            unexpectedMessage("ClientHello");
        }
        logMessage(describeEnabledVersions());
        // After a retry the same pendingState is kept so helloRetried and the server random stay
        // as they were.
        if (!tls13Mode || pendingState == null || !pendingState.helloRetried) {
            pendingState = newConnectionState();
        }
        short clientVersion = data1.readUint16();
        pendingState.clientVersion = clientVersion;
        // The legacy version field is negotiated first; a supported-versions extension can replace
        // the result below.
        short version = negotiateVersion(clientVersion);
        pendingState.protocolVersion = version;
        pendingState.clientRandom = data1.readBytes(32);
        byte[] sessionId = data1.readBytes(data1.readByte());
        SessionKey session = lookupSession(sessionId);
        // An unknown session id is replaced by a fresh 32-byte id; a cached one is kept and
        // sendServerHandshake resumes that session.
        if (session == null) {
            sessionId = randomSessionId();
        }
        // Suites are 2 bytes each, so a list length of 10 gives 5 suites.
        int suiteCount = data1.readUint16() / 2;
        int[] suites = new int[suiteCount];
        for (int i = 0; i < suiteCount; i++) {
            suites[i] = data1.readUint16() & 0xffff;
        }
        logMessage(describeCipherSuites(suites));
        byte[] compressions = data1.readBytes(data1.readByte());
        byte compression = -1;
        // Compression method 0 must be among the offered methods; without it the handshake ends
        // with fatal alert 40.
        for (int i = 0; i < compressions.length; i++) {
            if (compressions[i] == 0) {
                compression = compressions[i];
                break;
            }
        }
        if (compression != 0) {
            sendRecordHeader(2, 40);
            throw new ServiceException(278, "Could not agree on a compression method");
        }
        Vector extTypes = new Vector<>();
        Vector extData = new Vector<>();
        int remaining = data1.remaining();
        // Extensions must exactly fill the rest of the message.
        if (remaining > 0 && readTypedItems(data1, 2, 2, 2, extTypes, extData) != remaining) {
            abortHandshake(50, "invalid Extensions");
        }
        Vector keyShareGroups = new Vector<>();
        Vector keyShareKeys = new Vector<>();
        Vector supportedGroups = new Vector<>();
        for (int i = 0; i < extTypes.size(); i++) {
            int extType = (Integer) extTypes.get(i);
            byte[] extBytes = (byte[]) extData.get(i);
            switch (extType) {
                // Keeps the offered groups that dhGroupNames also names, in the peer's order; the
                // TLS 1.3 key share is chosen among these.
                case 10: {
                    Vector offered = new Vector<>();
                    if (readIntList(new SshBuffer(extBytes), 2, 2, offered) != extBytes.length) {
                        abortHandshake(50, "invalid EXT_SUPPORTED_GROUPS");
                    }
                    String[] names = StringUtil4.split(dhGroupNames, ",", true, false);
                    for (int j = 0; j < offered.size(); j++) {
                        int group = (Integer) offered.get(j);
                        for (int k = 0; k < names.length; k++) {
                            if (TlsUtils.groupId(names[k]) == group) {
                                supportedGroups.add(Integer.valueOf(group));
                                break;
                            }
                        }
                    }
                    break;
                }
                // Picks the first offered scheme that sigAlgNames also names: with offers A then B
                // and only B configured, A finds no match and B is stored in both signature
                // fields.
                case 13: {
                    Vector offered = new Vector<>();
                    if (readIntList(new SshBuffer(extBytes), 2, 2, offered) != extBytes.length) {
                        abortHandshake(50, "invalid EXT_SIG_ALG");
                    }
                    String[] names = StringUtil4.split(sigAlgNames, ",", true, false);
                    int selected = 0;
                    for (int j = 0; j < offered.size(); j++) {
                        int scheme = (Integer) offered.get(j);
                        for (int k = 0; k < names.length; k++) {
                            if (scheme == TlsUtils.signatureSchemeId(names[k])) {
                                pendingState.alternateSignatureHash = scheme;
                                selected = scheme;
                                break;
                            }
                        }
                        if (selected != 0) {
                            pendingState.defaultSignatureHash = selected;
                            break;
                        }
                    }
                    break;
                }
                case 40:
                    if (readTypedItems(new SshBuffer(extBytes), 2, 2, 2, keyShareGroups, keyShareKeys) != extBytes.length) {
                        abortHandshake(50, "invalid EXT_KEY_SHARE");
                    }
                    break;
                // Takes the first listed version that works: a TLS 1.3 value is accepted as is
                // while TLS 1.3 is enabled, any other goes through negotiateVersion, and entries
                // for which it throws are skipped. The chosen value also decides tls13Mode.
                case 43: {
                    Vector versions = new Vector<>();
                    readIntList(new SshBuffer(extBytes), 1, 2, versions);
                    int index = 0;
                    while (index < versions.size()) {
                        int offered = (Integer) versions.get(index);
                        try {
                            if (TlsSecurityParameters.isTls13Version((short) (offered & 0xffff)) && isTls13Enabled()) {
                                version = (short) (offered & 0xffff);
                            } else {
                                version = negotiateVersion((short) (offered & 0xffff));
                            }
                            tls13Mode = TlsSecurityParameters.isTls13Version(version);
                            pendingState.protocolVersion = version;
                            break;
                        } catch (Exception e) {
                            index++;
                        }
                    }
                    break;
                }
                case 45: {
                    SshBuffer modes = new SshBuffer(extBytes);
                    // The first byte counts the mode bytes; the extension must end exactly after
                    // them.
                    for (int count = modes.readByte(); count > 0; count--) {
                        modes.readByte();
                    }
                    if (modes.remaining() != 0) {
                        abortHandshake(50, "invalid EXT_PSK_KEY_EXCHANGE_MODES");
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // With only TLS 1.3 enabled, a hello that did not settle on TLS 1.3 is refused.
        if (protocolMask == 12288 && !tls13Mode) {
            sendRecordHeader(2, 40);
            throw new ServiceException(278, "Could not agree on tls version. Only tls 1.3 is accepted.");
        }
        TlsCipherSuite suite = TlsCipherSuite.selectSuite(suites, localCertificate, peerHostPattern, requireClientAuth, allowWeakDh, tls13Mode);
        if (suite == null) {
            sendRecordHeader(2, 40);
            throw new ServiceException(278, "Could not agree on a cipher suite");
        }
        logMessage(describeVersion(version));
        logMessage("Selected Cipher Suite: " + suite);
        if (isTls13Enabled() && !TlsSecurityParameters.isTls13Version(version) && !tls13Mode) {
            // mark the server random so a TLS 1.3 capable client can detect a downgrade
            byte[] sentinel = null;
            // Only versions 771 and 770 get a sentinel; it overwrites the last bytes of
            // serverRandom, which processServerHello checks on the other side.
            if (version == 771) {
                sentinel = TlsUtils.DOWNGRADE_TLS12;
            } else if (version == 770) {
                sentinel = TlsUtils.DOWNGRADE_TLS11;
            }
            if (sentinel != null) {
                System.arraycopy(sentinel, 0, pendingState.serverRandom, pendingState.serverRandom.length - sentinel.length, sentinel.length);
            }
        }
        if (tls13Mode) {
            byte[] keyShare = null;
            int group = 0;
            // Uses the first client key share whose group is also in supportedGroups.
            for (int i = 0; i < keyShareKeys.size(); i++) {
                int shareGroup = (Integer) keyShareGroups.get(i);
                for (int j = 0; j < supportedGroups.size(); j++) {
                    if (((Integer) supportedGroups.get(j)).intValue() == shareGroup) {
                        keyShare = (byte[]) keyShareKeys.get(i);
                        group = shareGroup;
                        break;
                    }
                }
                if (keyShare != null) {
                    break;
                }
            }
            logMessage("Selected Group: " + TlsUtils.groupName(group));
            if (keyShare == null) {
                // Without a usable share, one retry is asked for with the first supported group;
                // after a retry, or with no supported group at all, the handshake ends with alert
                // 50.
                if (supportedGroups.size() > 0 && !pendingState.helloRetried) {
                    sendHelloRetryRequest(pendingState, suite.getSuiteId(), ((Integer) supportedGroups.get(0)).intValue());
                    return;
                }
                abortHandshake(50, "invalid key share for dhe group");
            }
            DiffieHellman dh = DiffieHellman.createResponder();
            // The server's DH key is made for the client's group, and the client's share is set as
            // the peer public key for the shared secret computed later.
            dh.initGroup(false, group, true);
            pendingState.keyExchange = dh;
            hexDump("selectedKeyShare", keyShare);
            pendingState.keyExchange.setPeerPublicKeyBytes(keyShare);
        }
        pendingState.sessionId = sessionId;
        pendingState.readCipher.setCipher(suite);
        pendingState.readCipher.setMode(compression);
        // The write side gets a duplicate of the suite so read and write cipher objects keep
        // separate state.
        pendingState.writeCipher.setCipher(suite.duplicate());
        pendingState.writeCipher.setMode(compression);
        pendingState.computePrf();
        // A null session means a full handshake.
        sendServerHandshake(session);
    }
    private void sendHelloRetryRequest(TlsSecurityParameters state, int suiteId, int group) throws Exception {
        // Type 6 message with the version and a single key-share extension (type 40, length 2)
        // naming the group the client should use.
        SshBuffer buf = newHandshakeRecord((byte) 6);
        buf.writeShort(state.protocolVersion);
        SshBuffer extensions = new SshBuffer();
        extensions.writeUint16(40);
        extensions.writeUint16(2);
        extensions.writeUint16(group);
        buf.writeUint16(extensions.length());
        buf.writeBytes(extensions.toByteArray());
        sendHandshakeMessage(buf);
        logMessage("HelloRetryRequest message sent");
        state.helloRetried = true;
    }
    /**
     * SSL2 hello fields in order: version, spec list length, session id length, challenge length,
     * 3-byte cipher specs, session id, challenge. Versions below 768 are refused, and the session
     * id is read but replaced by a fresh one.
     */
    private void processSsl2ClientHello(SshBuffer data1) throws Exception {
        logMessage("ClientHello (SSL2) message received");
        short clientVersion = data1.readUint16();
        if (clientVersion < 768) {
            throw new ServiceException(278, "SSL2 not supported");
        }
        pendingState = newConnectionState();
        pendingState.clientVersion = clientVersion;
        short version = negotiateVersion(clientVersion);
        pendingState.protocolVersion = version;
        // SSL2 cipher specs are 3 bytes each, so a spec length of 30 gives 10 entries.
        int suiteCount = data1.readUint16() / 3;
        short sessionIdLen = data1.readUint16();
        short challengeLen = data1.readUint16();
        int[] suites = new int[suiteCount];
        for (int i = 0; i < suiteCount; i++) {
            suites[i] = data1.readUint24();
        }
        logMessage(describeCipherSuites(suites));
        TlsCipherSuite suite = TlsCipherSuite.selectSuite(suites, localCertificate, peerHostPattern, requireClientAuth, allowWeakDh, false);
        if (suite == null) {
            sendRecordHeader(2, 40);
            throw new ServiceException(278, "Could not agree on a cipher suite");
        }
        logMessage(describeVersion(version));
        logMessage("Selected Cipher Suite: " + suite);
        data1.readBytes(sessionIdLen);
        byte[] sessionId = randomSessionId();
        byte[] challenge = data1.readBytes(challengeLen);
        if (challengeLen < 16) {
            throw new ServiceException(278, "SSL2 ClientHello challenge too short");
        }
        // the SSL2 challenge becomes the 32-byte client random
        if (challengeLen >= 16 && challengeLen < 32) {
            // A challenge of 16 to 31 bytes is right-aligned in 32 bytes with leading zeros, so 16
            // bytes get 16 zeros in front; one longer than 32 keeps its last 32 bytes.
            byte[] padded = new byte[32];
            System.arraycopy(challenge, 0, padded, padded.length - challengeLen, challengeLen);
            challenge = padded;
        } else if (challengeLen > 32) {
            byte[] trimmed = new byte[32];
            System.arraycopy(challenge, challenge.length - trimmed.length, trimmed, 0, trimmed.length);
            challenge = trimmed;
        }
        pendingState.sessionId = sessionId;
        pendingState.clientRandom = challenge;
        pendingState.readCipher.setCipher(suite);
        pendingState.writeCipher.setCipher(suite);
        // SSL2 hellos offer no compression choice, so mode 0 is set.
        pendingState.readCipher.setMode(0);
        pendingState.writeCipher.setMode(0);
        pendingState.computePrf();
        sendServerHandshake(null);
    }
    private void sendEncryptedExtensions(TlsSecurityParameters state) throws Exception {
        // The extension list is always empty: the body is just a 2-byte zero length.
        SshBuffer buf = newHandshakeRecord((byte) 8);
        SshBuffer extensions = new SshBuffer();
        buf.writeUint16(extensions.length());
        buf.writeBytes(extensions.toByteArray());
        sendHandshakeMessage(buf);
        logMessage("Encrypted Extensions message sent");
    }
    /**
     * Sends the server flight. With deferredFlush every message is captured and sent as one
     * handshake record in the outer finally, even when a step throws.
     */
    private void sendServerHandshake(SessionKey session) throws Exception {
        if (deferredFlush) {
            beginHandshakeCapture();
        }
        try {
            sendServerHello(pendingState);
            // TLS 1.3: the handshake secrets are derived right after ServerHello so the transcript
            // includes it and later messages can be encrypted; the application secrets follow the
            // server Finished, and state 8 then waits for the client Finished.
            if (tls13Mode) {
                deriveHandshakeSecrets();
                sendEncryptedExtensions(pendingState);
                if (pendingState.certificateRequested) {
                    sendCertificateRequest();
                }
                sendCertificate();
                sendCertificateVerify();
                sendFinished(pendingState);
                deriveApplicationSecrets(true);
                connState = 8;
                return;
            }
            connState = 8;
            if (readState == null) {
                readState = newConnectionState();
            }
            // Resumption reuses the cached master secret, derives the key block and sends
            // ChangeCipherSpec and Finished straight away.
            if (session != null) {
                pendingState.masterSecret = session.getMasterSecret();
                resumedSession = true;
                completeKeyBlock(pendingState);
                sendChangeCipherSpec();
                sendFinished(pendingState);
            } else {
                // Without a capture, the full flight is buffered and written once; the finally
                // flushes it even when a step throws.
                if (handshakeCapture == null) {
                    beginBufferedWrites();
                }
                try {
                    if (localCertificate != null && !pendingState.readCipher.cipher.isAnonymous()) {
                        sendCertificate();
                    }
                    sendServerKeyExchange();
                    if (requireClientAuth && !pendingState.readCipher.cipher.isAnonymous()) {
                        sendCertificateRequest();
                    }
                    sendServerHelloDone();
                } finally {
                    if (handshakeCapture == null) {
                        flushBufferedWrites();
                    }
                }
            }
        } finally {
            if (deferredFlush) {
                endHandshakeCapture();
            }
        }
    }
    /**
     * Runs the TLS 1.3 schedule from the DH shared secret: early secret from an all-zero PSK,
     * handshake secret, client and server handshake traffic secrets from the transcript through
     * ServerHello, then keys, IVs, finished keys and the master secret for the application stage.
     */
    private void deriveHandshakeSecrets() throws Exception {
        pendingState.psk = null;
        // The shared secret must be computed before its padded form is read.
        pendingState.keyExchange.computeSharedSecret();
        byte[] dhSecret = pendingState.keyExchange.getPaddedSharedSecret();
        hexDump("dhSecret", dhSecret);
        pendingState.computePrf();
        TlsCipherSuite cipher = pendingState.readCipher.cipher;
        byte[] zeros = new byte[cipher.getMacLength()];
        if (pendingState.psk == null) {
            pendingState.psk = zeros;
        }
        hexDump("PSK", pendingState.psk);
        byte[] earlySecret = TlsCipherSuite.hmac(cipher.getHashId(), pendingState.psk, zeros);
        hexDump("Tls13_EarlySecret", earlySecret);
        byte[] emptyHash = CryptoUtils2.createHash(cipher.getHashName()).digest(ByteArrays.EMPTY);
        hexDump("h0", emptyHash);
        byte[] preHandshakeSecret = earlySecret;
        // Version 32530 skips the "derived" step, feeding the early secret straight into the
        // handshake secret, and keys the master secret with the handshake secret itself.
        boolean draft = pendingState.protocolVersion == 32530;
        if (!draft) {
            preHandshakeSecret = TlsCipherSuite.tlsPrfDefault(cipher.getHashId(), earlySecret, TlsUtils.LABEL_DERIVED, emptyHash, draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        }
        hexDump("preHandshakeSecret", preHandshakeSecret);
        byte[] handshakeSecret = TlsCipherSuite.hmac(cipher.getHashId(), preHandshakeSecret, dhSecret);
        hexDump("Tls13_HandshakeSecret", handshakeSecret);
        hexDump("h2 bytes:", handshakeBuffer.toByteArray());
        byte[] transcriptHash = pendingState.computeHandshakeHash(handshakeBuffer.toByteArray());
        hexDump("h2", transcriptHash);
        byte[] clientSecret = TlsCipherSuite.tlsPrfDefault(cipher.getHashId(), handshakeSecret, draft ? TlsUtils.LABEL_C_HS_TRAFFIC_DRAFT : TlsUtils.LABEL_C_HS_TRAFFIC, transcriptHash, draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("Tls13_ClientHandshakeTrafficSecret", clientSecret);
        byte[] serverSecret = TlsCipherSuite.tlsPrfDefault(cipher.getHashId(), handshakeSecret, draft ? TlsUtils.LABEL_S_HS_TRAFFIC_DRAFT : TlsUtils.LABEL_S_HS_TRAFFIC, transcriptHash, draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("Tls13_ServerHandshakeTrafficSecret", serverSecret);
        byte[] clientKey = TlsCipherSuite.tlsPrf(cipher.getHashId(), clientSecret, StringUtil4.toBytes("key"), ByteArrays.EMPTY, cipher.getKeySize(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("Tls13_ClientHandshakeKey", clientKey);
        byte[] clientIv = TlsCipherSuite.tlsPrf(cipher.getHashId(), clientSecret, StringUtil4.toBytes("iv"), ByteArrays.EMPTY, cipher.getIvLength(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("Tls13_ClientHandshakeIV", clientIv);
        byte[] serverKey = TlsCipherSuite.tlsPrf(cipher.getHashId(), serverSecret, StringUtil4.toBytes("key"), ByteArrays.EMPTY, cipher.getKeySize(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("Tls13_ServerHandshakeKey", serverKey);
        byte[] serverIv = TlsCipherSuite.tlsPrf(cipher.getHashId(), serverSecret, StringUtil4.toBytes("iv"), ByteArrays.EMPTY, cipher.getIvLength(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("Tls13_ServerHandshakeIV", serverIv);
        byte[] derivedSecret = TlsCipherSuite.tlsPrfDefault(cipher.getHashId(), handshakeSecret, TlsUtils.LABEL_DERIVED, emptyHash, draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        pendingState.masterSecret = TlsCipherSuite.hmac(cipher.getHashId(), draft ? handshakeSecret : derivedSecret, zeros);
        hexDump("MasterSecret", pendingState.masterSecret);
        // The client handshake key goes to the read cipher and the server key to the write cipher,
        // and both counters restart at zero.
        pendingState.initReadCipher(clientKey, clientIv);
        pendingState.initWriteCipher(serverKey, serverIv);
        byte[] clientFinishedKey = TlsCipherSuite.tlsPrf(cipher.getHashId(), clientSecret, TlsUtils.LABEL_FINISHED, ByteArrays.EMPTY, cipher.getMacLength(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("client_finished_key", clientFinishedKey);
        byte[] serverFinishedKey = TlsCipherSuite.tlsPrf(cipher.getHashId(), serverSecret, TlsUtils.LABEL_FINISHED, ByteArrays.EMPTY, cipher.getMacLength(), draft ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX);
        hexDump("server_finished_key", serverFinishedKey);
        pendingState.setKeyMaterial(clientFinishedKey, serverFinishedKey);
        pendingState.setKeyMaterialBoth(clientIv, serverIv);
        pendingState.readCipher.reset();
        pendingState.writeCipher.reset();
        // readState either becomes this object or receives a copy, so records from now on use the
        // handshake keys.
        if (readState == null) {
            readState = pendingState;
        } else {
            readState.copyFrom(pendingState);
        }
    }
    /**
     * Handles ServerHello while in state 0. TLS 1.3 checks version and suite against what was
     * offered, matches the key share and derives handshake secrets; older versions check the
     * downgrade sentinel, set up the suite and detect resumption.
     */
    private void processServerHello(SshBuffer data1, int length) throws Exception {
        logMessage("ServerHello message received");
        if (connState != 0) {
            unexpectedMessage("ServerHello");
        }
        short version = data1.readUint16();
        // The ServerHello version must be one this engine has enabled.
        if (!isVersionEnabled(version)) {
            throw new ServiceException(276,
                    "Error during handshake: The client and server cannot communicate, because they do not possess a common algorithm.");
        }
        length -= 2;
        pendingState.serverRandom = data1.readBytes(32);
        hexDump("ServerRandom", pendingState.serverRandom);
        length -= 32;
        pendingState.protocolVersion = version;
        tls13Mode = TlsSecurityParameters.isTls13Version(version);
        if (tls13Mode) {
            // The TLS 1.3 version must be one the last ClientHello listed.
            boolean versionOffered = false;
            for (int i = 0; i < serverVersions.size(); i++) {
                if (version == ((Integer) serverVersions.get(i)).intValue()) {
                    versionOffered = true;
                    break;
                }
            }
            if (!versionOffered) {
                abortHandshake(70, "Invalid version.");
            }
            short suiteId = data1.readUint16();
            length -= 2;
            boolean suiteOffered = false;
            for (int i = 0; i < cipherSuiteIds.size(); i++) {
                if (suiteId == ((Integer) cipherSuiteIds.get(i)).intValue()) {
                    suiteOffered = true;
                    break;
                }
            }
            if (!suiteOffered) {
                abortHandshake(47, "cipher suite invalid.");
            }
            pendingState.readCipher.initCipher(suiteId);
            pendingState.writeCipher.initCipher(suiteId);
            if (length > 0) {
                int extLen = data1.readUint16();
                byte[] keyShare = null;
                short itemLen;
                // Each extension header is 4 bytes, so the remaining length drops by 4 plus the
                // item length per entry. Only one key-share entry is accepted, and its group must
                // match a DH object created for the ClientHello.
                for (; extLen > 0; extLen -= 4 + itemLen) {
                    short extType = data1.readUint16();
                    itemLen = data1.readUint16();
                    switch (extType) {
                        case 40: {
                            if (pendingState.keyExchange != null) {
                                abortHandshake(47, "The server sends more than one server_share entry.");
                            }
                            short group = data1.readUint16();
                            keyShare = data1.readBytes(data1.readUint16());
                            hexDump("group_key", keyShare);
                            for (int i = 0; i < keyExchangeGroups.size(); i++) {
                                DiffieHellman dh = (DiffieHellman) keyExchangeGroups.get(i);
                                if (dh.getRequestedBits() == group) {
                                    pendingState.keyExchange = dh;
                                    break;
                                }
                            }
                            if (pendingState.keyExchange == null) {
                                abortHandshake(47, "No matched group found.");
                            }
                            break;
                        }
                        case 41:
                            data1.readUint16();
                            abortHandshake(47, "Not supported EXT_PRE_SHARED_KEY.");
                            break;
                        default:
                            abortHandshake(47, "Invalid server extension, only accept EXT_KEY_SHARE and EXT_PRE_SHARED_KEY");
                            break;
                    }
                }
                hexDump("group_key", keyShare);
                pendingState.keyExchange.setPeerPublicKeyBytes(keyShare);
                // Secrets are derived while parsing ServerHello, so the following
                // EncryptedExtensions record can already be decrypted.
                deriveHandshakeSecrets();
            }
            connState = 30;
            return;
        }
        // With TLS 1.3 enabled, a legacy ServerHello whose random ends in the matching sentinel
        // ends the handshake: 771 is compared with the TLS 1.2 sentinel, any other version with
        // the TLS 1.1 one.
        if (isTls13Enabled()) {
            byte[] sentinel;
            String error;
            if (version == 771) {
                sentinel = TlsUtils.DOWNGRADE_TLS12;
                error = "tls 1.2 downgrade attack detected.";
            } else {
                sentinel = TlsUtils.DOWNGRADE_TLS11;
                error = "tls 1.1 downgrade attack detected.";
            }
            if (sentinel != null) {
                int base = pendingState.serverRandom.length - sentinel.length;
                int i;
                for (i = sentinel.length - 1; i >= 0 && sentinel[i] == pendingState.serverRandom[base + i]; i--) {
                }
                // The backward loop stops at the first differing byte, so i below 0 means every
                // byte matched.
                if (i < 0) {
                    abortHandshake(47, error);
                }
            }
        }
        byte[] sessionId = data1.readBytes(data1.readByte());
        // What remains after the session id and its length byte, minus 3 for suite and
        // compression; anything still left is the extension block.
        int remaining = length - (sessionId.length + 1);
        short suiteId = data1.readUint16();
        byte compression = data1.readByte();
        remaining -= 3;
        pendingState.sessionId = sessionId;
        pendingState.readCipher.initCipher(suiteId);
        pendingState.readCipher.setMode(compression);
        pendingState.writeCipher.initCipher(suiteId);
        pendingState.writeCipher.setMode(compression);
        pendingState.computePrf();
        if (remaining > 0) {
            parseServerHelloExtensions(data1, data1.readUint16());
        }
        logMessage(describeVersion(pendingState.protocolVersion));
        logMessage("Selected " + pendingState.readCipher.cipher + " cipher suite");
        connState = 1;
        resumedSession = false;
        // A non-empty session id matching the stored session means the server resumed: keys are
        // expanded from the cached master secret and state 8 waits for the server's Finished.
        if (sessionInfo != null && sessionId.length > 0 && sessionInfo.matchesSessionId(sessionId)) {
            connState = 8;
            completeKeyBlock(pendingState);
            if (readState == null) {
                readState = pendingState;
            } else {
                readState.copyFrom(pendingState);
            }
            resumedSession = true;
            logMessage("Resuming previous SSL session.");
        }
    }
    /**
     * Walks extensions with 4-byte headers; ALPN (type 16) is read name by name, and every name
     * read is assigned to negotiatedAlpn, so the last one stays. Other types are skipped by their
     * item length.
     */
    private void parseServerHelloExtensions(SshBuffer data1, int length) {
        short itemLen;
        for (; length > 0; length -= 4 + itemLen) {
            short extType = data1.readUint16();
            itemLen = data1.readUint16();
            switch (extType) {
                case 16: {
                    byte nameLen;
                    for (int listLen = data1.readUint16(); listLen > 0; listLen -= nameLen + 1) {
                        nameLen = data1.readByte();
                        if (negotiatedAlpn.length() > 0) {
                            negotiatedAlpn = negotiatedAlpn + ",";
                        }
                        negotiatedAlpn = StringUtil4.toText(data1.readBytes(nameLen));
                    }
                    break;
                }
                default:
                    data1.readBytes(itemLen);
                    break;
            }
        }
    }
    private void processCertificate(SshBuffer data1, int length) throws Exception {
        logMessage("Certificate message received");
        // TLS 1.3 expects a Certificate after EncryptedExtensions (31) or CertificateRequest (3).
        // Before TLS 1.3 the opening side expects state 1 and the answering side state 3.
        if (tls13Mode) {
            if (connState != 3 && connState != 31) {
                unexpectedMessage("Certificate");
            }
        } else if (serverMode && connState != 1 || !serverMode && connState != 3) {
            unexpectedMessage("Certificate");
        }
        int consumed = 0;
        // TLS 1.3 prefixes the list with a request context and follows each certificate with its
        // own extension list.
        if (tls13Mode) {
            byte contextLen = data1.readByte();
            consumed++;
            data1.readBytes(contextLen);
            consumed += contextLen;
        }
        Vector certs = new Vector<>();
        int listLen = data1.readUint24();
        consumed += 3;
        int pos = 0;
        while (pos < listLen) {
            int certLen = data1.readUint24();
            pos += 3;
            // A zero-length entry is skipped without reading data.
            if (certLen <= 0) {
                continue;
            }
            certs.add(data1.readBytes(certLen));
            pos += certLen;
            if (tls13Mode) {
                short extLen = data1.readUint16();
                pos += 2;
                if (extLen > 0) {
                    int read = readTypedItems(data1, 2, 2, 2, new Vector(), new Vector());
                    pos += read;
                    if (extLen != read) {
                        abortHandshake(50, "invalid contentLen");
                    }
                }
            }
            // Unless sessionRejected is set, only the first certificate is read.
            if (!isSessionRejected()) {
                break;
            }
        }
        if (certs.size() > 0) {
            // The first certificate is the peer's own.
            pendingState.peerCertificate = new KeyCertificate2((byte[]) certs.get(0));
        }
        if (pendingState.peerCertificate == null && !serverMode && requireClientAuth) {
            throw new ServiceException(276, "Client did not send any certificates and SSLAuthenticateClients is true");
        }
        verifyCertificateChain(pendingState.peerCertificate, certs);
        // Moves to state 4 for CertificateVerify, except for the legacy opening side, which stays
        // in 1 for ServerKeyExchange.
        if (!serverMode || tls13Mode) {
            connState = 4;
        }
    }
    /**
     * Verifies the peer's signature over the transcript before this message, which
     * processHandshakeMessage appends only afterwards, and moves to state 8.
     */
    private void processCertificateVerify(SshBuffer data1, int length) throws Exception {
        logMessage("CertificateVerify message received");
        if (connState != 4) {
            unexpectedMessage("CertificateVerify");
        }
        if (pendingState.isTls12() || pendingState.isTlsProtocol()) {
            pendingState.alternateSignatureHash = data1.readUint16();
        }
        byte[] signature = data1.readBytes(data1.readUint16());
        hexDump("signature", signature);
        byte[] messages = currentHandshakeMessages();
        hexDump("data for h2 : hsMessages", messages);
        // RSA keys default to MD5SHA1 and other keys to SHA1; a PRF algorithm of 1 or 2 raises RSA
        // to SHA256 or SHA384.
        boolean rsa = pendingState.peerCertificate.getKeyType() == 1;
        String hashName = rsa ? "MD5SHA1" : "SHA1";
        if (rsa && pendingState.prfAlgorithm == 1) {
            hashName = "SHA256";
        }
        if (rsa && pendingState.prfAlgorithm == 2) {
            hashName = "SHA384";
        }
        byte[] toVerify;
        if (pendingState.isSsl3()) {
            toVerify = computePrf(null, pendingState.masterSecret, messages);
        } else {
            // When isTlsProtocol is true the hash comes from the scheme read above and the signed
            // data from computeFinishedVerifyData.
            if (pendingState.isTlsProtocol()) {
                hashName = TlsUtils.signatureSchemeHash(pendingState.alternateSignatureHash);
                toVerify = pendingState.computeFinishedVerifyData(messages, false);
            } else {
                toVerify = pendingState.peerCertificate.getKeyType() == 1 ? pendingState.computeHandshakeHash(messages) : CryptoUtils2.createMac("SHA1").digest(messages);
            }
            hexDump("toVerify", toVerify);
        }
        if (!pendingState.verifySignature(toVerify, signature, hashName)) {
            logMessage("Could not validate client certificate verify message");
            throw new ServiceException(276, "Could not verify certificate verify signature");
        }
        connState = 8;
    }
    private void processServerKeyExchange(SshBuffer data1, int length) throws Exception {
        logMessage("ServerKeyExchange message received");
        if (connState != 1) {
            unexpectedMessage("ServerKeyExchange");
        }
        // Key exchange types 1 and 2 carry RSA parameters; every other type is read as DH.
        switch (pendingState.readCipher.cipher.getKeyExchange()) {
            case 1:
            case 2:
                processRsaServerKeyExchange(data1, length);
                break;
            default:
                processDhServerKeyExchange(data1, length);
                break;
        }
    }
    /**
     * Reads a TLS 1.3 CertificateRequest in state 31: context, offered signature schemes, then up
     * to two optional extension lists. Leftover bytes end the handshake with alert 50.
     */
    private void processTls13CertificateRequest(SshBuffer data1, int length) throws Exception {
        logMessage("CertificateRequest message received");
        if (connState != 31) {
            unexpectedMessage("CertificateRequest");
        }
        byte contextLen = data1.readByte();
        length--;
        pendingState.certRequestContext = data1.readBytes(contextLen);
        int remaining = length - contextLen;
        Vector schemes = new Vector<>();
        remaining = remaining - readIntList(data1, 2, 2, schemes);
        int selected = 0;
        String[] names = StringUtil4.split(sigAlgNames, ",", true, false);
        Vector supported = new Vector<>();
        for (int i = 0; i < names.length; i++) {
            supported.add(Integer.valueOf(TlsUtils.signatureSchemeId(names[i])));
        }
        // The outer loop keeps going after a match, so the last offered scheme that sigAlgNames
        // also names wins; offers A then B with both configured select B.
        for (int i = 0; i < schemes.size(); i++) {
            int scheme = (Integer) schemes.get(i);
            for (int j = 0; j < supported.size(); j++) {
                if (scheme == ((Integer) supported.get(j)).intValue()) {
                    selected = scheme;
                    break;
                }
            }
        }
        if (selected == 0) {
            abortHandshake(109, "No matched signature scheme.");
        }
        pendingState.defaultSignatureHash = selected;
        if (remaining > 0) {
            remaining -= readTypedItems(data1, 2, 0, 2, new Vector(), new Vector());
        }
        if (remaining > 0) {
            remaining -= readTypedItems(data1, 2, 2, 2, new Vector(), new Vector());
        }
        if (remaining > 0) {
            abortHandshake(50, "Invalid ServerCertRequest size.");
        }
        connState = 3;
        pendingState.certificateRequested = true;
    }
    private void processCertificateRequest(SshBuffer data1, int length) throws Exception {
        logMessage("CertificateRequest message received");
        if (connState != 1) {
            unexpectedMessage("CertificateRequest");
        }
        // Reads the certificate type count and types, then skips the next length-prefixed block;
        // the types are not used further.
        int typeCount = data1.readByte() & 0xffff;
        int[] types = new int[typeCount];
        for (int i = 0; i < typeCount; i++) {
            types[i] = data1.readByte();
        }
        data1.readBytes(data1.readUint16());
        pendingState.certificateRequested = true;
    }
    private void processDhServerKeyExchange(SshBuffer data1, int length) throws Exception {
        DiffieHellman dh = DiffieHellman.createInitiator();
        int start = data1.position();
        dh.setPrime(data1.readBytes(data1.readUint16()));
        dh.setGenerator(data1.readBytes(data1.readUint16()));
        dh.setPeerPublicKeyBytes(data1.readBytes(data1.readUint16()));
        // Prime length in bytes times 8 gives bits: a 96-byte prime is 768 bits and is refused
        // with alert 47 unless allowWeakDh is set.
        if (!allowWeakDh && dh.getPrime().length * 8 < 1024) {
            sendRecordHeader(2, 47);
            throw new ServiceException(286,
                    "Received a weak ephemeral Diffie-Hellman key (less than 1024 bits) in Server Key Exchange handshake message.");
        }
        // The raw parameter bytes as received are what the signature covers.
        byte[] params = data1.copyRange(start, data1.position() - start);
        if (!pendingState.readCipher.cipher.isAnonymous()) {
            String hashName = pendingState.readCipher.cipher.isRsaSuite() ? "MD5SHA1" : "SHA1";
            // In TLS 1.2 a 2-byte scheme precedes the signature; RSA suites move to SHA256, or
            // SHA384 with PRF algorithm 2, and scheme value 513 forces SHA1.
            if (pendingState.isTls12()) {
                short scheme = data1.readUint16();
                if (pendingState.readCipher.cipher.isRsaSuite()) {
                    hashName = "SHA256";
                    if (pendingState.prfAlgorithm == 2) {
                        hashName = "SHA384";
                    }
                }
                if (scheme == 513) {
                    hashName = "SHA1";
                }
            }
            verifyKeyExchange(params, data1, hashName);
        }
        pendingState.keyExchange = dh;
    }
    /**
     * Reads modulus and exponent, verifies the server's signature over them the same way as the DH
     * path, and keeps them for encrypting the pre-master secret.
     */
    private void processRsaServerKeyExchange(SshBuffer data1, int length) throws Exception {
        RsaKey3 params = new RsaKey3();
        int start = data1.position();
        params.modulus = data1.readBytes(data1.readUint16());
        params.publicExponent = data1.readBytes(data1.readUint16());
        byte[] signed = data1.copyRange(start, data1.position() - start);
        String hashName = pendingState.readCipher.cipher.isRsaSuite() ? "MD5SHA1" : "SHA1";
        if (pendingState.isTls12()) {
            short scheme = data1.readUint16();
            if (pendingState.readCipher.cipher.isRsaSuite()) {
                hashName = "SHA256";
                if (pendingState.prfAlgorithm == 2) {
                    hashName = "SHA384";
                }
            }
            if (scheme == 513) {
                hashName = "SHA1";
            }
        }
        verifyKeyExchange(signed, data1, hashName);
        pendingState.setPublicKeyParams(params);
    }
    /**
     * Sends the whole client flight as one write: Certificate if requested, ClientKeyExchange with
     * key block expansion, CertificateVerify if requested, ChangeCipherSpec and Finished. The
     * order matters, because CertificateVerify must cover the key exchange and Finished must
     * follow ChangeCipherSpec.
     */
    private void processServerHelloDone(int length) throws Exception {
        logMessage("ServerHelloDone message received");
        connState = 8;
        beginBufferedWrites();
        try {
            if (pendingState.certificateRequested) {
                sendCertificate();
            }
            sendClientKeyExchangeIfNeeded();
            if (pendingState.certificateRequested) {
                sendCertificateVerify();
            }
            sendChangeCipherSpec();
            sendFinished(pendingState);
        } finally {
            flushBufferedWrites();
        }
    }
    private void processFinished(SshBuffer data1, int length) throws Exception {
        if (connState != 8) {
            unexpectedMessage("Finished");
        }
        byte[] theirVerify = data1.readBytes(length);
        hexDump("theirVerify", theirVerify);
        // false selects the label for the peer's side, so the value is compared with what the peer
        // computed for itself.
        byte[] label = readState.getFinishedLabel(false);
        hexDump("label", label);
        byte[] ourVerify = computeFinishedVerify(readState, label, false);
        hexDump("ourVerify", ourVerify);
        // A mismatch ends the handshake with fatal alert 40.
        if (!StringUtil4.bytesEqual(ourVerify, theirVerify)) {
            sendRecordHeader(2, 40);
            throw new ServiceException(286, "Could not verify the Finished message received");
        }
        logMessage("Finished message received and verified successfully");
    }
    private void processClientKeyExchange(SshBuffer data1, int length) throws Exception {
        // Accepted in state 8, or in state 4 when a Certificate arrived first.
        if (connState != 8 && connState != 4) {
            unexpectedMessage("ClientKeyExchange");
        }
        switch (pendingState.readCipher.cipher.getKeyExchange()) {
            case 1:
            case 2:
                processRsaClientKeyExchange(data1, length);
                break;
            default:
                processDhClientKeyExchange(data1, length);
                break;
        }
    }
    private void processRsaClientKeyExchange(SshBuffer data1, int length) throws Exception {
        logMessage("ClientKeyExchange message with rsa encrypted pre-master-secret received");
        int encLen = length;
        // TLS 1.0 and later put a 2-byte length before the encrypted secret; SSL3 uses the whole
        // body.
        if (pendingState.isAtLeastTls10()) {
            encLen = data1.readUint16();
        }
        byte[] encrypted = data1.readBytes(encLen);
        byte[] premaster = pendingState.decryptPreMaster(encrypted);
        short major = (short) (byte) (pendingState.clientVersion >> 8);
        short minor = (short) (byte) (pendingState.clientVersion & 0xff);
        // The first two bytes must repeat the client's offered version; otherwise a random 48-byte
        // secret is used, so the handshake continues with a master secret the peer cannot share
        // instead of failing here.
        if (premaster[0] != major || premaster[1] != minor) {
            premaster = CryptoUtils2.randomBytes(48);
            logMessage("Failed to decrypt Client RSA pre-master-secret, generating new random one");
        }
        computeMasterSecret(premaster);
        // The pre-master secret is zeroed once the master secret exists.
        clearBytes(premaster);
    }
    private void processDhClientKeyExchange(SshBuffer data1, int length) throws Exception {
        logMessage("ClientKeyExchange with client's diffie-hellman public key received");
        byte[] pub = data1.readBytes(data1.readUint16());
        // An empty public key is refused in both cases, with a message that depends on whether the
        // peer sent a certificate.
        if (pub.length != 0) {
            pendingState.keyExchange.setPeerPublicKeyBytes(pub);
            byte[] shared = pendingState.keyExchange.getSharedSecret();
            computeMasterSecret(TlsSecurityParameters.stripLeadingZero(shared));
            clearBytes(shared);
            return;
        }
        if (pendingState.peerCertificate == null) {
            throw new ServiceException(276, "Client has no certificate and didn't provide DH keys");
        }
        throw new ServiceException(278, "Certificates with Fixed Diffie-Hellman keys not supported at this time");
    }
    /**
     * Logs the negotiated parameters, drops the transcript and enters state 10. Only 0x300 to
     * 0x303 get a protocol name, so TLS 1.3 versions add nothing after "Protocol:"; strength is
     * key size times 8, so a 16-byte key shows 128.
     */
    private void finishHandshake() {
        String text = "";
        text += "Negotiated SSL parameters:";
        text += " Protocol: ";
        switch (readState.protocolVersion) {
            case 0x300:
                text += "SSL3";
                break;
            case 0x301:
                text += "TLS1";
                break;
            case 0x302:
                text += "TLS1.1";
                break;
            case 0x303:
                text += "TLS1.2";
                break;
        }
        TlsCipherSuite suite = readState.readCipher.cipher;
        text += " Cipher: " + suite.getCipherName();
        text += " Cipher strength: " + suite.getKeySize() * EIGHT;
        if (!suite.isAead()) {
            text += " Hash: " + suite.getHashName();
            text += " Hash Strength: " + StringUtil4.formatNumber((long) suite.getMacLength(), FOUR);
        }
        text += " Key exchange: " + suite.getKeyExchangeName();
        text += " Key exchange strength: " + readState.getKeySize();
        logMessage(text);
        handshakeBuffer = null;
        connState = TEN;
        // Cleared so a later renegotiation may retry again.
        readState.helloRetried = false;
        failConnection(null);
    }
    private void unexpectedMessage(String name) throws Exception {
        // Sends fatal alert 10 and throws, so the caller's code after the call does not run.
        sendRecordHeader(2, 10);
        logMessage("Unexpected " + name + " message received from peer. Aborting.");
        throw new ServiceException(276, name);
    }
    private void startHandshake() throws Exception {
        // The SSL2-format hello is used only when SSL3 is enabled and TLS 1.3 is not.
        if (isSsl3Enabled() && !isTls13Enabled()) {
            sendSslv2ClientHello();
        } else {
            sendClientHello();
        }
    }
    /**
     * Builds an SSL2-format ClientHello: 2-byte length, type 1, version, spec list length, session
     * id length, challenge length 16, 3-byte specs, session id and challenge.
     */
    private void sendSslv2ClientHello() throws Exception {
        connState = NONE;
        pendingLeftover = null;
        handshakeBuffer = new SshBuffer();
        pendingState = newConnectionState();
        SshBuffer buf = new SshBuffer();
        buf.writeUint16(NONE);
        buf.writeByte((byte) 1);
        pendingState.clientVersion = maxEnabledVersion();
        buf.writeShort(pendingState.clientVersion);
        logMessage(describeEnabledVersions());
        int[] suites = TlsCipherSuite.listSuiteIds(peerHostPattern, pendingState.clientVersion, allowWeakDh, protocolMask);
        byte[] sessionId = pendingState.sessionId;
        if (sessionId == null) {
            sessionId = ByteArrays.EMPTY;
        }
        buf.writeUint16(suites.length * THREE);
        buf.writeUint16(sessionId.length);
        buf.writeUint16(16);
        for (int i = NONE; i < suites.length; i++) {
            buf.writeUint24(suites[i]);
        }
        logMessage(describeCipherSuites(suites));
        buf.writeBytes(sessionId);
        // The first 16 random bytes are zeroed and the last 16 sent as challenge, so this client
        // random equals the 32 bytes a server builds by right-aligning the 16-byte challenge.
        for (int i = NONE; i < 16; i++) {
            pendingState.clientRandom[i] = 0;
        }
        buf.writeBytes(pendingState.clientRandom, 16, 16);
        // The length excludes the 2 header bytes and carries the SSL2 marker bit: a 50-byte buffer
        // gets 48 | 0x8000, which is 0x8030.
        buf.patchLength(NONE, (long) (buf.length() - TWO & 0x7fff | 0x8000));
        // The transcript starts after the 2-byte header, matching what processSsl2Record hashes on
        // the other side.
        handshakeBuffer.writeBytes(buf.array(), TWO, buf.length() - TWO);
        writeRecord(buf);
        logMessage("ClientHello (SSL2) message sent");
    }
    private void sendClientHello() throws Exception {
        connState = NONE;
        pendingLeftover = null;
        // A new transcript and state are made unless TLS 1.3 is enabled and a retry is under way,
        // so the second ClientHello keeps the first exchange.
        if (handshakeBuffer == null || !isTls13Enabled() || pendingState != null && !pendingState.helloRetried) {
            handshakeBuffer = new SshBuffer();
            pendingState = newConnectionState();
        }
        SshBuffer buf = newHandshakeRecord((byte) 1);
        // The legacy version field is 771 whenever TLS 1.2 or 1.3 is enabled; TLS 1.3 itself is
        // offered only in the supported-versions extension.
        pendingState.clientVersion = maxEnabledVersion();
        pendingState.protocolVersion = pendingState.clientVersion;
        buf.writeShort(pendingState.clientVersion);
        buf.writeBytes(pendingState.clientRandom);
        logMessage(describeEnabledVersions());
        if (pendingState.sessionId != null) {
            buf.writeUint8(pendingState.sessionId.length);
            buf.writeBytes(pendingState.sessionId);
        } else {
            buf.writeUint8(NONE);
        }
        int[] suites = TlsCipherSuite.listSuiteIds(peerHostPattern, isTls13Enabled() ? 772 : (int) pendingState.clientVersion, allowWeakDh, protocolMask);
        buf.writeUint16(suites.length * TWO);
        // Remembers exactly what was offered so a TLS 1.3 ServerHello's suite can be checked.
        cipherSuiteIds.clear();
        for (int i = NONE; i < suites.length; i++) {
            buf.writeUint16(suites[i]);
            cipherSuiteIds.add(Integer.valueOf(suites[i]));
        }
        logMessage(describeCipherSuites(suites));
        // One compression method, value 0.
        buf.writeUint8(ONE);
        buf.writeUint8(NONE);
        SshBuffer extensions = buildClientExtensions();
        // The extension block is left out entirely when empty.
        if (extensions.length() > NONE) {
            buf.writeUint16(extensions.length());
            buf.writeBytes(extensions.toByteArray());
        }
        hexDump("ClientHello", buf.toByteArray());
        sendHandshakeMessage(buf);
        logMessage("ClientHello message sent");
    }
    /**
     * Writes type, total length, an inner length of lengthSize bytes and the data: 3 bytes with
     * lengthSize 1 give a total length of 4, then 3, then the bytes.
     */
    private void writeExtension(SshBuffer extensions, int type, byte[] data1, int lengthSize) {
        extensions.writeUint16(type);
        extensions.writeUint16(data1.length + lengthSize);
        if (lengthSize == 1) {
            extensions.writeUint8(data1.length);
        } else {
            extensions.writeUint16(data1.length);
        }
        extensions.writeBytes(data1);
    }
    private SshBuffer buildClientExtensions() {
        SshBuffer extensions = new SshBuffer();
        // For TLS 1.3 adds supported versions (the four values 32533 down to 32530, then each
        // enabled older version), all five groups, key shares and PSK mode 1.
        if (isTls13Enabled()) {
            SshBuffer versions = new SshBuffer();
            serverVersions.clear();
            versions.writeUint16(32533);
            serverVersions.add(Integer.valueOf(32533));
            versions.writeUint16(32532);
            serverVersions.add(Integer.valueOf(32532));
            versions.writeUint16(32531);
            serverVersions.add(Integer.valueOf(32531));
            versions.writeUint16(32530);
            serverVersions.add(Integer.valueOf(32530));
            if (isTls12Enabled()) {
                versions.writeUint16(771);
                serverVersions.add(Integer.valueOf(771));
            }
            if (isTls11Enabled()) {
                versions.writeUint16(770);
                serverVersions.add(Integer.valueOf(770));
            }
            if (isTls10Enabled()) {
                versions.writeUint16(769);
                serverVersions.add(Integer.valueOf(769));
            }
            if (isSsl3Enabled()) {
                versions.writeUint16(768);
                serverVersions.add(Integer.valueOf(768));
            }
            writeExtension(extensions, 43, versions.toByteArray(), 1);
            SshBuffer groups = new SshBuffer();
            SshBuffer keyShares = new SshBuffer();
            String[] names = StringUtil4.split("ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192", ",", true, false);
            keyExchangeGroups.clear();
            groupIds.clear();
            for (int i = 0; i < names.length; i++) {
                String name = names[i];
                int group = TlsUtils.groupId(name);
                groupIds.add(Integer.valueOf(group));
                groups.writeUint16(group);
                boolean offer = dhGroupNames.contains(name);
                // After a retry only the group the server asked for gets a key share, and the loop
                // stops after it.
                if (pendingState.helloRetried) {
                    offer = group == pendingState.retryGroup;
                }
                if (offer) {
                    DiffieHellman dh = DiffieHellman.createInitiator();
                    dh.initGroup(false, group, true);
                    keyExchangeGroups.add(dh);
                    keyShares.writeUint16(group);
                    byte[] pub = dh.getPaddedPublicKey();
                    keyShares.writeUint16(pub.length);
                    keyShares.writeBytes(pub);
                    if (pendingState.helloRetried) {
                        break;
                    }
                }
            }
            writeExtension(extensions, 10, groups.toByteArray(), 2);
            writeExtension(extensions, 40, keyShares.toByteArray(), 2);
            SshBuffer pskModes = new SshBuffer();
            pskModes.writeUint8(1);
            writeExtension(extensions, 45, pskModes.toByteArray(), 1);
        }
        // isIpAddress returns false for a dotted IPv4 address or an eight-group lowercase IPv6
        // address and true for any other non-empty host, so only such hosts get this type 0
        // extension.
        if (isIpAddress(peerHost)) {
            byte[] host = StringUtil4.toAsciiBytes(peerHost);
            extensions.writeUint16(0);
            // Extension length is host + 5, list length host + 3, then name type 0 and a 2-byte
            // name length: a 9-byte host gives 14, 12, 0 and 9.
            extensions.writeUint16(host.length + 1 + 2 + 2);
            extensions.writeUint16(host.length + 1 + 2);
            extensions.writeUint8(0);
            extensions.writeUint16(host.length);
            extensions.writeBytes(host);
        }
        // TLS 1.3 sends scheme ids built from sigAlgNames; otherwise TLS 1.2 sends hash-signature
        // byte pairs from signatureAlgorithms.
        if (isTls13Enabled()) {
            SshBuffer schemes = new SshBuffer();
            String[] names = StringUtil4.split(sigAlgNames, ",", true, false);
            for (int i = 0; i < names.length; i++) {
                schemes.writeUint16(TlsUtils.signatureSchemeId(names[i]));
            }
            writeExtension(extensions, 13, schemes.toByteArray(), 2);
        } else if (isTls12Enabled() && !StringUtil4.isEmpty(signatureAlgorithms)) {
            byte[] algs = parseSignatureAlgs(signatureAlgorithms);
            if (algs.length > 0) {
                extensions.writeUint16(13);
                extensions.writeUint16(algs.length + 2);
                extensions.writeUint16(algs.length);
                extensions.writeBytes(algs);
            }
        }
        // Each protocol name carries a one-byte length; the list itself carries a 2-byte length
        // inside the extension.
        if (!StringUtil4.isEmpty(alpnProtocols)) {
            String[] protocols = StringUtil4.tokenize(alpnProtocols, ",");
            if (protocols.length > 0) {
                SshBuffer list = new SshBuffer();
                for (int i = 0; i < protocols.length; i++) {
                    if (protocols[i].length() <= 255) {
                        list.writeByte((byte) (protocols[i].length() & 0xff));
                        list.writeBytes(StringUtil4.toBytes(protocols[i]));
                    }
                }
                byte[] listBytes = list.toByteArray();
                extensions.writeUint16(16);
                extensions.writeUint16(listBytes.length + 2);
                extensions.writeUint16(listBytes.length);
                extensions.writeBytes(listBytes);
            }
        }
        return extensions;
    }
    private void sendServerHello(TlsSecurityParameters state) throws Exception {
        SshBuffer buf = newHandshakeRecord((byte) 2);
        buf.writeShort(state.protocolVersion);
        buf.writeBytes(state.serverRandom);
        // TLS 1.3 omits session id and compression and adds a key share whose group is
        // getRequestedBits of the server's DH object.
        if (!tls13Mode) {
            buf.writeUint8(state.sessionId.length);
            buf.writeBytes(state.sessionId);
        }
        buf.writeUint16(state.readCipher.cipher.getSuiteId());
        if (tls13Mode) {
            SshBuffer extensions = new SshBuffer();
            extensions.writeUint16(40);
            SshBuffer keyShare = new SshBuffer();
            keyShare.writeUint16(state.keyExchange.getRequestedBits());
            byte[] pub = state.keyExchange.getPaddedPublicKey();
            keyShare.writeUint16(pub.length);
            keyShare.writeBytes(pub);
            extensions.writeUint16(keyShare.length());
            extensions.writeBytes(keyShare.toByteArray());
            buf.writeUint16(extensions.length());
            buf.writeBytes(extensions.toByteArray());
        } else {
            buf.writeUint8(state.readCipher.getMode());
        }
        sendHandshakeMessage(buf);
        logMessage("ServerHello message sent");
    }
    private void sendServerHelloDone() throws Exception {
        // A header-only message; setHandshakeLength writes length 0.
        SshBuffer buf = newHandshakeRecord((byte) 14);
        sendHandshakeMessage(buf);
        logMessage("ServerHelloDone message sent");
    }
    /**
     * Asks for a client certificate: two certificate types (1 and 2), for TLS 1.2 the pairs
     * sha256-rsa and sha1-dsa (bytes 4, 1, 2, 2), then CA names from the trust store, and moves to
     * state 3.
     */
    private void sendCertificateRequest() throws Exception {
        SshBuffer buf = newHandshakeRecord((byte) 13);
        buf.writeUint8(2);
        buf.writeUint8(ONE);
        buf.writeUint8(TWO);
        if (pendingState.isTls12()) {
            byte[] sigAlgs = parseSignatureAlgs("sha256-rsa,sha1-dsa");
            buf.writeUint16(sigAlgs.length);
            buf.writeBytes(sigAlgs);
        }
        Vector caVector = new CertificateChainVerifier().loadTrustStore();
        int lenPos = buf.position();
        buf.writeUint16(NONE);
        int totalCaLen = NONE;
        for (int i = NONE; i < caVector.size(); i++) {
            byte[] caCert = (byte[]) caVector.get(i);
            // Stops adding CA entries before the message would pass 16384 bytes, logging that the
            // list was cut.
            if (buf.position() + caCert.length + TWO > 0x4000) {
                logMessage("CA certificates list exceeds 16K. The list will be truncated.");
                break;
            }
            buf.writeUint16(caCert.length);
            buf.writeBytes(caCert);
            totalCaLen += caCert.length + TWO;
        }
        // The 2-byte length written as 0 above is patched with the real total.
        buf.patchLength(lenPos, (long) totalCaLen);
        sendHandshakeMessage(buf);
        connState = THREE;
        logMessage("CertificateRequest message sent");
    }
    private void sendChangeCipherSpec() throws Exception {
        SshBuffer buf = new SshBuffer();
        buf.writeUint8(ONE);
        // 0x14 is 20, the ChangeCipherSpec content type; the record body is the single byte 1.
        sendRecord((byte) 0x14, pendingState.protocolVersion, buf);
        // A session is created for later resumption: kept in sessionInfo with the host in
        // serverMode, handed to the cache otherwise.
        if (serverMode) {
            sessionInfo = pendingState.createSession();
            sessionInfo.setHostName(peerHost);
        } else {
            notifySessionCache(pendingState.createSession());
        }
        // The answering side always adopts pendingState, the opening side only when no readState
        // exists yet; after this every record this engine sends is encrypted with the new write
        // cipher, whose counter restarts at zero.
        if (!serverMode || readState == null) {
            readState = pendingState;
        }
        readState.writeCipher = pendingState.writeCipher;
        readState.writeCipher.reset();
        logMessage("ChangeCipherSpec message sent. Switching write context");
    }
    private void sendFinished(TlsSecurityParameters state) throws Exception {
        // true selects this side's label, the one the peer's processFinished will expect.
        byte[] label = state.getFinishedLabel(true);
        SshBuffer buf = newHandshakeRecord((byte) TWENTY);
        buf.writeBytes(computeFinishedVerify(state, label, true));
        sendHandshakeMessage(buf);
        logMessage("Finished message sent");
    }
    /**
     * Re-creates both ciphers with the same suite and installs the TLS 1.3 application traffic
     * keys from deriveApplicationSecrets: client key for reading, server key for writing, counters
     * reset.
     */
    private void swapCipherStates(TlsSecurityParameters state) throws Exception {
        state.readCipher.initCipher(state.readCipher.cipher.getSuiteId());
        state.writeCipher.initCipher(state.writeCipher.cipher.getSuiteId());
        state.initReadCipher(state.clientTrafficKey, state.clientTrafficIv);
        state.initWriteCipher(state.serverTrafficKey, state.serverTrafficIv);
        state.setKeyMaterialBoth(state.clientTrafficIv, state.serverTrafficIv);
        state.readCipher.reset();
        state.writeCipher.reset();
    }
    private void sendRecordHeader(int level, int description) throws Exception {
        // Sends an alert record with body [level, description], using the pending version when one
        // exists; flush uses (1, 0), read as close notify on the other side.
        SshBuffer buf = new SshBuffer(TWO);
        buf.writeUint8(level);
        buf.writeUint8(description);
        sendRecord((byte) 21, pendingState != null ? pendingState.protocolVersion : readState.protocolVersion, buf);
    }
    private byte[] currentHandshakeMessages() {
        // A copy of the transcript as it stands, without the message being built.
        return handshakeBuffer.toByteArray();
    }
    private void sendCertificate() throws Exception {
        SshBuffer buf = newHandshakeRecord((byte) 11);
        // TLS 1.3 starts with the request context, empty when none was received.
        if (tls13Mode) {
            buf.writeUint8(pendingState.certRequestContext == null ? NONE :
                    pendingState.certRequestContext.length);
            if (pendingState.certRequestContext != null) {
                buf.writeBytes(pendingState.certRequestContext);
            }
        }
        if (localCertificate == null) {
            buf.writeUint24(NONE);
        } else {
            SshBuffer list = new SshBuffer();
            KeyCertificate2[] chain;
            try {
                // When the chain cannot be read, the certificate alone is sent.
                chain = localCertificate.getChain();
            } catch (ServiceException chainError) {
                sendAlert(ALERT_PROTOCOL_VERSION, "Could not get certificate chain for our certificate");
                chain = new KeyCertificate2[]{
                        localCertificate};
            }
            for (int i = NONE; i < chain.length; i++) {
                // the root certificate at the end of a longer chain is not sent
                if (i == chain.length - ONE && i > NONE) {
                    continue;
                }
                byte[] der = chain[i].getCertBytes();
                // Entries without DER bytes are skipped; TLS 1.3 adds an empty extension list
                // after each one.
                if (der == null || der.length <= NONE) {
                    continue;
                }
                list.writeUint24(der.length);
                list.writeBytes(der);
                if (tls13Mode) {
                    list.writeUint16(NONE);
                }
            }
            buf.writeUint24(list.length());
            buf.writeBytes(list.array(), NONE, list.length());
        }
        sendHandshakeMessage(buf);
        logMessage("Certificate sent to peer");
    }
    private void sendServerKeyExchange() throws Exception {
        // Key exchange type 2 sends RSA parameters only when isClientReady holds; types 5 to 10
        // send DH parameters; others send no ServerKeyExchange.
        switch (pendingState.readCipher.cipher.getKeyExchange()) {
            case 2:
                if (pendingState.isClientReady()) {
                    sendRsaKeyExchange();
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                sendDhKeyExchange();
                break;
            default:
                break;
        }
    }
    /**
     * Sends the default RSA public key with leading zero bytes removed and signs client random,
     * server random and the parameters. For TLS 1.2 an RSA suite with PRF algorithm 1 writes the
     * pair sha256-rsa, bytes 4 and 1, and signs with SHA256.
     */
    private void sendRsaKeyExchange() throws Exception {
        RsaKey3 params = TlsSecurityParameters.getDefaultRsaKey();
        byte[] modulus = TlsSecurityParameters.stripLeadingZero(params.modulus);
        byte[] exponent = TlsSecurityParameters.stripLeadingZero(params.publicExponent);
        pendingState.setPublicKeyParams(params);
        SshBuffer pair = new SshBuffer(modulus.length + exponent.length + FOUR);
        pair.writeUint16(modulus.length);
        pair.writeBytes(modulus);
        pair.writeUint16(exponent.length);
        pair.writeBytes(exponent);
        byte[] pairBytes = pair.toByteArray();
        SshBuffer buf = newHandshakeRecord((byte) 12);
        buf.writeBytes(pairBytes);
        boolean md5sha = pendingState.readCipher.cipher.isRsaSuite();
        String hashName = md5sha ? "MD5SHA1" : "SHA1";
        if (pendingState.isTls12()) {
            String name = "sha1";
            if (md5sha && pendingState.prfAlgorithm == ONE) {
                name = "sha256";
                hashName = "SHA256";
            }
            if (md5sha && pendingState.prfAlgorithm == TWO) {
                name = "sha384";
                hashName = "SHA384";
            }
            buf.writeBytes(parseSignatureAlgs(name + (md5sha ? "-rsa" : "-dsa")));
        }
        byte[] signature = signKeyExchange(pairBytes, hashName);
        buf.writeUint16(signature.length);
        buf.writeBytes(signature);
        sendHandshakeMessage(buf);
        logMessage("ServerKeyExchange message with ephemeral RSA keys sent");
    }
    private void sendDhKeyExchange() throws Exception {
        DiffieHellman dh = DiffieHellman.createResponder();
        // Makes a DH key of dhKeySize bits, or an export-sized one for export suites, and keeps it
        // for the client's public key in ClientKeyExchange.
        dh.initGroup(pendingState.readCipher.cipher.isExport(), dhKeySize, false);
        byte[] prime = TlsSecurityParameters.stripLeadingZero(dh.getPrime());
        byte[] generator = dh.getGenerator();
        byte[] pub = TlsSecurityParameters.stripLeadingZero(dh.getPublicKey());
        // Prime, generator and public value each carry a 2-byte length, hence 6 extra bytes.
        SshBuffer pair = new SshBuffer(prime.length + generator.length + pub.length + 6);
        pair.writeUint16(prime.length);
        pair.writeBytes(prime);
        pair.writeUint16(generator.length);
        pair.writeBytes(generator);
        pair.writeUint16(pub.length);
        pair.writeBytes(pub);
        byte[] pairBytes = pair.toByteArray();
        SshBuffer buf = newHandshakeRecord((byte) 12);
        buf.writeBytes(pairBytes);
        // Anonymous suites send unsigned parameters.
        if (!pendingState.readCipher.cipher.isAnonymous()) {
            boolean md5sha = pendingState.readCipher.cipher.isRsaSuite();
            String hashName = md5sha ? "MD5SHA1" : "SHA1";
            if (pendingState.isTls12()) {
                String name = "sha1";
                if (md5sha && pendingState.prfAlgorithm ==
                        ONE) {
                    name = "sha256";
                    hashName = "SHA256";
                }
                if (md5sha && pendingState.prfAlgorithm ==
                        TWO) {
                    name = "sha384";
                    hashName = "SHA384";
                }
                buf.writeBytes(parseSignatureAlgs(name + (md5sha ? "-rsa" : "-dsa")));
            }
            byte[] signature = signKeyExchange(pairBytes, hashName);
            buf.writeUint16(signature.length);
            buf.writeBytes(signature);
        }
        pendingState.keyExchange = dh;
        sendHandshakeMessage(buf);
        logMessage("ServerKeyExchange message with Diffie-Hellman keys sent");
    }
    /**
     * Sends RSA or DH ClientKeyExchange by suite type and then expands the key block, which needs
     * the master secret those methods compute.
     */
    private void sendClientKeyExchangeIfNeeded() throws Exception {
        switch (pendingState.writeCipher.cipher.getKeyExchange()) {
            case 1:
            case 2:
                sendRsaClientKeyExchange();
                break;
            default:
                sendDhClientKeyExchange();
                break;
        }
        completeKeyBlock(pendingState);
    }
    private void sendRsaClientKeyExchange() throws Exception {
        // 48 random bytes whose first two carry the offered version, which the receiver checks
        // after decryption.
        byte[] premaster = CryptoUtils2.randomBytes(48);
        premaster[NONE] = (byte) (pendingState.clientVersion >> EIGHT);
        premaster[ONE] = (byte) (pendingState.clientVersion & 0xff);
        // The master secret is derived before the secret is encrypted and zeroed.
        computeMasterSecret(premaster);
        SshBuffer buf = newHandshakeRecord((byte) 0x10);
        pendingState.encryptPreMaster(premaster, buf);
        sendHandshakeMessage(buf);
        logMessage("ClientKeyExchange message with encrypted pre-master-secret sent");
        clearBytes(premaster);
    }
    private void sendDhClientKeyExchange() throws Exception {
        pendingState.keyExchange.regeneratePrivateKey();
        byte[] pub = pendingState.keyExchange.getPublicKey();
        SshBuffer buf = newHandshakeRecord((byte) 0x10);
        // An odd-length public key drops its first byte, so 257 bytes are sent as 256.
        if ((pub.length & 1) != NONE) {
            buf.writeUint16(pub.length - ONE);
            buf.writeBytes(pub, ONE, pub.length - ONE);
        } else {
            buf.writeUint16(pub.length);
            buf.writeBytes(pub);
        }
        sendHandshakeMessage(buf);
        logMessage("ClientKeyExchange message with Diffie-Hellman public key sent");
        byte[] shared = pendingState.keyExchange.getSharedSecret();
        // The shared secret without its leading zero becomes the pre-master secret and is then
        // zeroed.
        computeMasterSecret(TlsSecurityParameters.stripLeadingZero(shared));
        clearBytes(shared);
    }
    private void sendCertificateVerify() throws Exception {
        // Sends nothing without a local certificate, so a peer that requested one gets no
        // CertificateVerify.
        if (localCertificate == null) {
            return;
        }
        SshBuffer buf = newHandshakeRecord((byte) 0xf);
        byte[] messages = currentHandshakeMessages();
        hexDump("Calc certificate verify, hsMessages:", messages);
        byte[] toVerify;
        // SSL3 signs the SSL3-style hash with the master secret, isTlsProtocol versions sign
        // computeFinishedVerifyData, and others sign the handshake hash for RSA keys or a SHA1
        // digest otherwise.
        if (pendingState.isSsl3()) {
            toVerify = computePrf(null, pendingState.masterSecret, messages);
        } else if (pendingState.isTlsProtocol()) {
            toVerify = pendingState.computeFinishedVerifyData(messages, true);
        } else {
            toVerify = pendingState.localCertificate.getKeyType() == ONE ? pendingState.computeHandshakeHash(messages) : CryptoUtils2.createMac("SHA1").digest(messages);
        }
        hexDump("Calc certificate verify, toVerify:", toVerify);
        byte[] signature = pendingState.computeCertificateVerifyHash(toVerify);
        hexDump("Calc certificate verify, signature:", signature);
        // TLS 1.2 prefixes the signature with a hash-signature pair such as sha256-rsa;
        // isTlsProtocol versions write the scheme chosen from the peer's offer.
        if (pendingState.isTls12()) {
            boolean rsa = pendingState.localCertificate.getKeyType() == ONE;
            String name = "sha1";
            if (rsa && pendingState.prfAlgorithm ==
                    ONE) {
                name = "sha256";
            }
            if (rsa && pendingState.prfAlgorithm == TWO) {
                name = "sha384";
            }
            buf.writeBytes(parseSignatureAlgs(name + (rsa ? "-rsa" : "-dsa")));
        } else if (pendingState.isTlsProtocol()) {
            buf.writeUint16(pendingState.defaultSignatureHash);
        }
        buf.writeUint16(signature.length);
        buf.writeBytes(signature);
        sendHandshakeMessage(buf);
    }
    /**
     * SSL3 uses computePrf with the label; isTlsProtocol versions return the MAC of the transcript
     * hash under the finished key of the requested side; other versions run readState.computeMac
     * over master secret, label and transcript hash with the suite's verify-data length.
     */
    private byte[] computeFinishedVerify(TlsSecurityParameters state, byte[] label, boolean client) throws Exception {
        byte[] master = state.masterSecret;
        byte[] messages = currentHandshakeMessages();
        hexDump("masterSecret", master);
        hexDump("data for hsMessages", messages);
        if (state.isSsl3()) {
            return computePrf(label, master, messages);
        }
        if (state.isTlsProtocol()) {
            byte[] hash = state.computeHandshakeHash(messages);
            hexDump("hash", hash);
            TlsCipherSuite cipher = state.getCipherFor(client);
            hexDump("cipher hmac base key", cipher.getMacKey());
            return cipher.computeMac(hash);
        }
        byte[] hash = state.computeHandshakeHash(messages);
        TlsCipherSuite cipher = state.writeCipher.cipher;
        if (cipher == null) {
            cipher = state.readCipher.cipher;
        }
        return readState.computeMac(master, label, hash, cipher.getVerifyDataLength());
    }
    /**
     * SSL3-style value: each half first hashes the messages, optional sender and master secret
     * with an inner pad, then hashes the master secret, outer pad and that result. MD5 gives 16
     * bytes and SHA1 20, so the joined result is 36 bytes.
     */
    private byte[] computePrf(byte[] sender, byte[] master, byte[] messages) throws Exception {
        Digest3 md5 = Digest3.getInstance("MD5");
        Digest3 sha1 = Digest3.getInstance("SHA1");
        SshBuffer buf = new SshBuffer();
        buf.writeBytes(messages);
        if (sender != null) {
            buf.writeBytes(sender);
        }
        buf.writeBytes(master);
        return TlsUtils.concat(hmacSeedLabel(md5, master, TlsCipherSuite.outerPad48, hmacSeed(md5, buf.toByteArray(), TlsCipherSuite.innerPad48)), hmacSeedLabel(sha1, master, TlsCipherSuite.outerPad40, hmacSeed(sha1, buf.toByteArray(), TlsCipherSuite.innerPad40)));
    }
    private void computeMasterSecret(byte[] premaster) throws Exception {
        hexDump("pre-master-secret", premaster);
        // TLS 1.0 and later seed with the master-secret label plus both randoms, SSL3 with the
        // randoms alone; both produce 48 bytes.
        pendingState.masterSecret = pendingState.isAtLeastTls10() ? computeExtendedMasterSecret(premaster) : computeLegacyMasterSecret(premaster);
        hexDump("master-secret", pendingState.masterSecret);
        logMessage("Master Secret Key generated");
    }
    private byte[] computeExtendedMasterSecret(byte[] premaster) throws Exception {
        byte[] label = TlsUtils.LABEL_MASTER_SECRET;
        byte[] clientRandom = pendingState.clientRandom;
        hexDump("client-random", clientRandom);
        byte[] serverRandom = pendingState.serverRandom;
        hexDump("server-random", serverRandom);
        byte[] seed = TlsUtils.concat(label, clientRandom, serverRandom);
        return pendingState.computeMacWithKey(premaster, seed, 48);
    }
    private byte[] computeLegacyMasterSecret(byte[] premaster) throws Exception {
        byte[] clientRandom = pendingState.clientRandom;
        hexDump("client-random", clientRandom);
        byte[] serverRandom = pendingState.serverRandom;
        hexDump("server-random", serverRandom);
        byte[] seed = TlsUtils.concat(clientRandom, serverRandom);
        return pendingState.computeMacWithKey(premaster, seed, 48);
    }
    private byte[] hmacSeed(Digest3 digest, byte[] secret, byte[] seed) throws QueryException {
        digest.reset();
        digest.processInto(secret, NONE, secret.length, secret, NONE);
        digest.update(seed, NONE, seed.length);
        return CryptoUtils2.getDigestBytes(digest);
    }
    private byte[] hmacSeedLabel(Digest3 digest, byte[] secret, byte[] label, byte[] seed) throws QueryException {
        digest.reset();
        digest.processInto(secret, NONE, secret.length, secret, NONE);
        digest.processInto(label, NONE, label.length, label, NONE);
        digest.update(seed, NONE, seed.length);
        return CryptoUtils2.getDigestBytes(digest);
    }
    private TlsSecurityParameters newConnectionState() throws Exception {
        TlsSecurityParameters state = new TlsSecurityParameters();
        // isClient copies serverMode, and the version starts at 769 until negotiation changes it.
        state.isClient = serverMode;
        state.protocolVersion = 769;
        state.localCertificate = localCertificate;
        // During renegotiation the new state starts from the current session id, peer certificate
        // and master secret.
        if (readState != null) {
            state.sessionId = readState.sessionId;
            state.peerCertificate = readState.peerCertificate;
            state.masterSecret = readState.masterSecret;
        }
        if (sessionInfo != null && sessionInfo.isValid() && sessionResumeEnabled && sessionInfo.matchesHost(peerHost)) {
            state.sessionId = sessionInfo.getSessionId();
            state.masterSecret = sessionInfo.getMasterSecret();
        }
        // random = 4-byte unix time followed by 28 random bytes
        SshBuffer random = new SshBuffer();
        // Seconds since the Unix epoch come from the current time in milliseconds divided by 1000.
        random.writeUint32(System.currentTimeMillis() / 1000L);
        random.writeRandom(28);
        // In serverMode the new random is the client random, otherwise the server random; the
        // other random is filled from the peer's hello.
        if (serverMode) {
            state.clientRandom = random.toByteArray();
        } else {
            state.serverRandom = random.toByteArray();
        }
        return state;
    }
    /**
     * Expands the master secret into keys with seed server random then client random, and no label
     * for SSL3. AEAD suites take client key, server key and two 4-byte implicit IVs, so a 16-byte
     * key needs 40 bytes. Other suites take client and server MAC keys, keys and IVs from a
     * 256-byte block.
     */
    private void completeKeyBlock(TlsSecurityParameters state) throws Exception {
        byte[] master = state.masterSecret;
        TlsCipherSuite cipher = state.readCipher.cipher;
        byte[] label = state.isSsl3() ? ByteArrays.EMPTY : TlsUtils.LABEL_KEY_EXPANSION;
        byte[] seed = TlsUtils.concat(state.serverRandom, state.clientRandom);
        if (cipher.isAead()) {
            byte[] keyBlock = state.computeMac(master, label, seed, 2 * (cipher.getKeySize() + 4));
            hexDump("Key Block", keyBlock);
            SshBuffer block = new SshBuffer(keyBlock);
            byte[] clientKey = block.readBytes(cipher.getKeySize());
            byte[] serverKey = block.readBytes(cipher.getKeySize());
            byte[] clientIv = block.readBytes(4);
            byte[] serverIv = block.readBytes(4);
            state.initReadCipher(clientKey, ByteArrays.EMPTY);
            state.initWriteCipher(serverKey, ByteArrays.EMPTY);
            state.setKeyMaterialBoth(clientIv, serverIv);
        } else {
            byte[] keyBlock = state.computeMac(master, label, seed, 256);
            hexDump("Key Block", keyBlock);
            SshBuffer block = new SshBuffer(keyBlock);
            byte[] clientMacKey = block.readBytes(cipher.getMacLength());
            hexDump("Client MAC Key", clientMacKey);
            byte[] serverMacKey = block.readBytes(cipher.getMacLength());
            hexDump("Server MAC Key", serverMacKey);
            byte[] clientKey = block.readBytes(cipher.getKeySize());
            byte[] serverKey = block.readBytes(cipher.getKeySize());
            // Export suites re-derive each key from client random then server random and take IVs
            // from a separate block built from an empty secret.
            if (cipher.isExport()) {
                byte[] exportSeed = TlsUtils.concat(state.clientRandom, state.serverRandom);
                clientKey = state.computeMac(clientKey, TlsUtils.LABEL_CLIENT_WRITE_KEY, exportSeed, cipher.getFixedIvLength());
                serverKey = state.computeMac(serverKey, TlsUtils.LABEL_SERVER_WRITE_KEY, exportSeed, cipher.getFixedIvLength());
                block = new SshBuffer(state.computeMac(ByteArrays.EMPTY, TlsUtils.LABEL_IV_BLOCK, exportSeed, 2 * cipher.getIvLength()));
            }
            byte[] clientIv = block.readBytes(cipher.getIvLength());
            byte[] serverIv = block.readBytes(cipher.getIvLength());
            hexDump("Client Encryption Key", clientKey);
            hexDump("Server Encryption Key", serverKey);
            hexDump("Client IV", clientIv);
            hexDump("server IV", serverIv);
            state.setKeyMaterial(clientMacKey, serverMacKey);
            state.initReadCipher(clientKey, clientIv);
            state.initWriteCipher(serverKey, serverIv);
        }
    }
    private boolean isVersionEnabled(short version) {
        // 0x0300 to 0x0303 map one to one onto the SSL3 to TLS 1.2 bits; any value isTls13Version
        // accepts counts when TLS 1.3 is enabled.
        if (version == 0x0300 && isSsl3Enabled()) {
            return true;
        }
        if (version == 0x0301 && isTls10Enabled()) {
            return true;
        }
        if (version == 0x0302 && isTls11Enabled()) {
            return true;
        }
        if (version == 0x0303 && isTls12Enabled()) {
            return true;
        }
        if (isTls13Enabled() && TlsSecurityParameters.isTls13Version(version)) {
            return true;
        }
        return false;
    }
    /**
     * Checks validity, the chain against caFilePath, and for the opening side the host name and
     * TLS 1.2 certificate signature algorithm, then lets notifyCertificateCheck decide. A negative
     * decision sends fatal alert 46 and throws.
     */
    private boolean verifyCertificateChain(KeyCertificate2 cert, Vector chain) throws Exception {
        int code = NONE;
        String message = "OK";
        if (cert.compareValidity() != NONE) {
            message = "A required certificate is not within its validity period.";
            code = -2146762495;
        }
        String pem = "";
        for (int i = NONE; i < chain.size(); i++) {
            byte[] der = (byte[]) chain.get(i);
            if (pem.length() > NONE) {
                pem += "\r\n";
            }
            pem += StringUtil4.toText(StringUtil4.toPem(der, "CERTIFICATE"));
        }
        try {
            CertificateChainVerifier verifier = new CertificateChainVerifier();
            KeyCertificate2 target = cert;
            // A chain of more than one certificate is verified as a PEM bundle; a single
            // certificate is verified directly.
            if (chain.size() > ONE && pem.length() > NONE) {
                target = new KeyCertificate2(9, pem, "", cert.getSubjectOrPassword());
            }
            if (verifier.verifyWithTrust(target, caFilePath) != NONE) {
                code = -2146762487;
                message = "A certification chain processed correctly but terminated in a root certificate not trusted by the trust provider.";
            }
        } catch (Exception e) {
            sendAlert(ALERT_INSUFFICIENT, "Error verifying certificate chain: " + e);
            code = -2146762487;
            message = "Error verifying certificate chain: " + e;
        }
        if (serverMode) {
            // Bit 0x80000000 of connFlags skips the host check; otherwise subject and alternative
            // names must both fail to match for the error.
            if ((connFlags & 0x80000000) == 0 && !TlsUtils.matchesHostName(cert.getSubjectOrPassword(), peerHost) && !TlsUtils.matchesAltName(cert.getAltNameText(), peerHost)) {
                code = 275;
                message = "Server name does not match server certificate";
            }
            // For TLS 1.2 the certificate's signature algorithm name must be one of those listed
            // and must be allowed by signatureAlgorithms; an unlisted name or a disallowed one
            // throws at once.
            if (!StringUtil4.isEmpty(signatureAlgorithms) && pendingState.isTls12() && cert != null && cert.getSignatureAlgorithmName() !=
                    null) {
                String sigName = cert.getSignatureAlgorithmName().trim();
                boolean matched;
                if (sigName.equalsIgnoreCase("sha1RSA")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha1", "rsa");
                } else if (sigName.equalsIgnoreCase("DATA_STRUCTURE")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha1", "dsa");
                } else if (sigName.equalsIgnoreCase("dsa-with-sha256")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha256", "dsa");
                } else if (sigName.equalsIgnoreCase("RSA_MD5")) {
                    matched = matchesSigAlg(signatureAlgorithms, "md5", "rsa");
                } else if (sigName.equalsIgnoreCase("RSA_MD5RSA")) {
                    matched = matchesSigAlg(signatureAlgorithms, "md5", "rsa");
                } else if (sigName.equalsIgnoreCase("RSA_SHA1RSA")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha1", "rsa");
                } else if (sigName.equalsIgnoreCase("RSA_SHA256RSA")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha256", "rsa");
                } else if (sigName.equalsIgnoreCase("RSA_SHA384RSA")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha384", "rsa");
                } else if (sigName.equalsIgnoreCase("RSA_SHA512RSA")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha512", "rsa");
                } else if (sigName.equalsIgnoreCase("RSA_SHA224RSA")) {
                    matched = matchesSigAlg(signatureAlgorithms, "sha224", "rsa");
                } else {
                    String error = "Unrecognized server certificate signature algorithm (" + sigName + ").";
                    logMessage(error);
                    throw new ServiceException(ALERT_INSUFFICIENT, error);
                }
                if (!matched) {
                    String error = "Unsupported certificate signature algorithm (" + sigName + "). Supported signature algorithms: " + signatureAlgorithms;
                    logMessage(error);
                    throw new ServiceException(ALERT_INSUFFICIENT, error);
                }
            }
        }
        String side = serverMode ? "Server" : "Client";
        if (code != NONE) {
            String error = "Error verifying " + side + " certificate: " + StringUtil4.formatHex(code, FOUR, true) + " " + message;
            logMessage(error);
            sendAlert(ALERT_INSUFFICIENT, error);
        }
        // The listener sees the PEM chain and the code and may accept or reject; without a
        // listener only code 0 passes.
        boolean ok = notifyCertificateCheck(StringUtil4.toBytes(pem), cert, code, message);
        if (!ok) {
            sendRecordHeader(2, 46);
            logMessage(side + " certificate validation failed. Aborting connection...");
            throw new ServiceException(ALERT_INSUFFICIENT, side + " certificate validation failed. Connection aborted.");
        }
        return ok;
    }
    private void appendEncrypted(byte[] data1, SshBuffer payload, long seq, byte contentType) throws ProcessingException {
        // Appends the MAC over the whole plaintext using the write cipher.
        payload.writeBytes(encryptRecord(readState.writeCipher, data1, NONE, data1.length, seq, contentType));
    }
    private byte[] encryptRecord(CipherState state, byte[] data1, int off, int len, long seq, byte contentType) throws ProcessingException {
        // Returns a MAC: TLS 1.0 and later use encryptAead, SSL3 uses encryptMac.
        if (readState.isAtLeastTls10()) {
            return encryptAead(state, data1, off, len, seq, contentType);
        }
        return encryptMac(state, data1, off, len, seq, contentType);
    }
    private byte[] encryptAead(CipherState state, byte[] data1, int off, int len, long seq, byte contentType) throws ProcessingException {
        // MAC input is sequence (8), type (1), version (2), length (2) and the data, 13 bytes of
        // header in all, passed to the suite's computeMac.
        SshBuffer buf = new SshBuffer(13 + len);
        buf.writeUint64(seq);
        buf.writeByte(contentType);
        buf.writeShort(readState.protocolVersion);
        buf.writeUint16(len);
        buf.writeBytes(data1, off, len);
        return state.cipher.computeMac(buf.toByteArray());
    }
    /**
     * Nested SSL3-style MAC: the hash of MAC key, inner pad, sequence, type, length and data, then
     * the hash of MAC key, outer pad and that result; unlike TLS no version field enters.
     */
    private byte[] encryptMac(CipherState state, byte[] data1, int off, int len, long seq, byte contentType) throws QueryException {
        TlsCipherSuite cipher = state.cipher;
        byte[] prefix = cipher.getMacKey();
        byte[] suffix = cipher.getInnerPad();
        SshBuffer buf = new SshBuffer(prefix.length + EIGHT + ONE + TWO + len + suffix.length);
        buf.writeBytes(prefix);
        buf.writeBytes(suffix);
        buf.writeUint64(seq);
        buf.writeByte(contentType);
        buf.writeUint16(len);
        buf.writeBytes(data1, off, len);
        String name = cipher.getHashName();
        byte[] mac = hashWith(name, buf.toByteArray());
        return hashWith(name, TlsUtils.concat(prefix, cipher.getOuterPad(), mac));
    }
    private static byte[] hashWith(String name, byte[] data1) throws QueryException {
        return Digest3.getInstance(name).digest(data1);
    }
    private void verifyKeyExchange(byte[] params, SshBuffer buf, String hashName) throws Exception {
        // The signature covers client random, server random and the parameters; the digest comes
        // from createDigest.
        byte[] toVerify = TlsUtils.concat(pendingState.clientRandom, pendingState.serverRandom, params);
        byte[] hashed = createDigest(hashName).digest(toVerify);
        int sigLen = buf.readUint16();
        byte[] signature = buf.readBytes(sigLen);
        if (!pendingState.verifySignature(hashed, signature, hashName)) {
            // A bad signature sends an alert at level 1 with description 40 and then throws.
            sendRecordHeader(1, 40);
            throw new ServiceException(ALERT_BAD_RECORD, "Failed to verify key exchange signature");
        }
    }
    private byte[] signKeyExchange(byte[] params, String hashName) throws Exception {
        // Same input as verifyKeyExchange, so the peer rebuilds the identical digest.
        byte[] toSign = TlsUtils.concat(pendingState.clientRandom, pendingState.serverRandom, params);
        byte[] hashed = createDigest(hashName).digest(toSign);
        return pendingState.computeCertificateVerifyHash(hashed);
    }
    private byte[] randomSessionId() {
        return CryptoUtils2.randomBytes(32);
    }
    private void clearBytes(byte[] data1) {
        // Zeroes key material in place once it is no longer needed.
        for (int i = NONE; i < data1.length; i++) {
            data1[i] = 0;
        }
    }
    private void notifySessionCache(SessionKey key) {
        // No cache means the session is not stored.
        if (sessionCache != null) {
            sessionCache.put(key);
        }
    }
    private SessionKey lookupSession(byte[] id) {
        // No cache means no resumption, and processClientHello issues a fresh session id.
        if (sessionCache != null) {
            return sessionCache.get(id);
        }
        return null;
    }
    private short maxEnabledVersion() {
        // Returns 771 whenever TLS 1.2 or TLS 1.3 is enabled, otherwise the highest of 770, 769
        // and 768 that is enabled, and throws when none is.
        if (!isTls12Enabled() && !isTls13Enabled()) {
            if (isTls11Enabled()) {
                return 770;
            }
            if (isTls10Enabled()) {
                return 769;
            }
            if (isSsl3Enabled()) {
                return 768;
            }
            throw new ServiceException(ALERT_DECODE_ERROR, "No supported protocol versions enabled");
        }
        return 771;
    }
    private short negotiateVersion(short version) throws Exception {
        // Values below 768 are refused, higher values are capped at 771, and each step down
        // happens only when no version above it is enabled: a client offering 771 to an engine
        // with only TLS 1.0 enabled gets 769.
        if (version < 768) {
            throw new ServiceException(ALERT_DECODE_ERROR, "SSL 2.0 not supported");
        }
        if (version > 771) {
            version = 771;
        }
        if (version > 770 && !isTls12Enabled() && !isTls13Enabled()) {
            version = 770;
        }
        if (version > 769 && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled()) {
            version = 769;
        }
        if (version > 768 && !isTls10Enabled() && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled()) {
            version = 768;
        }
        // Ending at 768 is allowed only with SSL3 enabled; otherwise fatal alert 40 is sent and
        // the call throws.
        if (version == 768 && !isSsl3Enabled()) {
            sendRecordHeader(2, 40);
            throw new ServiceException(ALERT_BAD_RECORD, "Client wants SSL3 protocol and it's disabled, or both SSL3 and TLS1 are disabled");
        }
        return version;
    }
    static boolean isIpAddress(String s) {
        // Null or empty gives false; a dotted IPv4 or a full eight-group lowercase IPv6 address
        // also gives false; every other string gives true.
        if (s == null || s.length() == NONE) {
            return false;
        }
        String ipv4 = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
        String ipv6 = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";
        if (s.matches(ipv4)) {
            return false;
        }
        if (s.matches(ipv6)) {
            return false;
        }
        return true;
    }
    /**
     * Encodes each hash-signature pair as two bytes; unknown names and entries without exactly one
     * '-' are dropped, so "sha256-rsa,foo,sha1-dsa" gives 4, 1, 2, 2 and "all" maps to 0xff.
     */
    static byte[] parseSignatureAlgs(String s) {
        String[] parts = StringUtil4.split(s, ",", true, true);
        ByteArrayBuffer2 encoder = new ByteArrayBuffer2();
        for (int i = NONE; i < parts.length; i++) {
            String[] pair = StringUtil4.split(parts[i], "-", true, true);
            if (pair.length != TWO) {
                continue;
            }
            int hash = -1;
            int sig = -1;
            String hashName = pair[NONE].trim().toLowerCase();
            String sigName = pair[ONE].trim().toLowerCase();
            if (hashName.equals("none")) {
                hash = NONE;
            } else if (hashName.equals("md5")) {
                hash = ONE;
            } else if (hashName.equals("sha1")) {
                hash = TWO;
            } else if (hashName.equals("sha224")) {
                hash = THREE;
            } else if (hashName.equals("sha256")) {
                hash = FOUR;
            } else if (hashName.equals("sha384")) {
                hash = 5;
            } else if (hashName.equals("sha512")) {
                hash = 6;
            } else if (hashName.equals("all")) {
                hash = 0xff;
            }
            if (sigName.equals("anonymous")) {
                sig = NONE;
            } else if (sigName.equals("rsa")) {
                sig = ONE;
            } else if (sigName.equals("dsa")) {
                sig = TWO;
            } else if (sigName.equals("ecdsa")) {
                sig = THREE;
            } else if (sigName.equals("all")) {
                sig = 0xff;
            }
            if (hash >= NONE && sig >= NONE) {
                encoder.append(new byte[]{
                        (byte) hash, (byte) sig});
            }
        }
        return encoder.toBytes();
    }
    /**
     * Hash and signature are matched independently across entries, and "all" matches anything.
     * With "sha1-dsa,sha256-rsa", asking for sha1 and rsa returns true: the hash matches in the
     * first entry and the signature in the second.
     */
    static boolean matchesSigAlg(String s, String hashWanted, String sigWanted) {
        String[] parts = StringUtil4.split(s, ",", true, true);
        boolean hashOk = false;
        boolean sigOk = false;
        for (int i = NONE; i < parts.length; i++) {
            String[] pair = StringUtil4.split(parts[i], "-", true, true);
            if (pair.length != TWO) {
                continue;
            }
            String hashName = pair[NONE].trim().toLowerCase();
            String sigName = pair[ONE].trim().toLowerCase();
            if (!hashOk) {
                if (hashName.equals("none") && hashName.equals(hashWanted)) {
                    hashOk = true;
                } else if (hashName.equals("md5") && hashName.equals(hashWanted)) {
                    hashOk = true;
                } else if (hashName.equals("sha1") && hashName.equals(hashWanted)) {
                    hashOk = true;
                } else if (hashName.equals("sha224") && hashName.equals(hashWanted)) {
                    hashOk = true;
                } else if (hashName.equals("sha256") && hashName.equals(hashWanted)) {
                    hashOk = true;
                } else if (hashName.equals("sha384") && hashName.equals(hashWanted)) {
                    hashOk = true;
                } else if (hashName.equals("sha512") && hashName.equals(hashWanted)) {
                    hashOk = true;
                } else if (hashName.equals("all")) {
                    hashOk = true;
                }
            }
            if (!sigOk) {
                if (sigName.equals("anonymous") && sigName.equals(sigWanted)) {
                    sigOk = true;
                } else if (sigName.equals("rsa") && sigName.equals(sigWanted)) {
                    sigOk = true;
                } else if (sigName.equals("dsa") && sigName.equals(sigWanted)) {
                    sigOk = true;
                } else if (sigName.equals("ecdsa") && sigName.equals(sigWanted)) {
                    sigOk = true;
                } else if (sigName.equals("all")) {
                    sigOk = true;
                }
            }
            if (hashOk && sigOk) {
                break;
            }
        }
        return hashOk && sigOk;
    }
    static String describeCipherSuites(int[] suites) {
        // Puts one suite name per line, separated by ";" and indented four spaces.
        StringBuffer sb = new StringBuffer();
        sb.append("Cipher Suites:\r\n    ");
        for (int i = NONE; i < suites.length; i++) {
            if (i > NONE) {
                sb.append(";\r\n    ");
            }
            sb.append(TlsCipherSuite.nameOf(suites[i]));
        }
        return sb.toString();
    }
    static String describeVersion(int version) {
        // Maps 768 to 771 to names and any value isTls13Version accepts to TLS1.3; other values
        // are printed as numbers.
        StringBuffer sb = new StringBuffer();
        sb.append("Selected TLS Version: ");
        switch (version) {
            case 768:
                sb.append("SSL3.0");
                break;
            case 769:
                sb.append("TLS1.0");
                break;
            case 770:
                sb.append("TLS1.1");
                break;
            case 771:
                sb.append("TLS1.2");
                break;
            default:
                if (TlsSecurityParameters.isTls13Version((short) (version & 0xffff))) {
                    sb.append("TLS1.3");
                    break;
                }
                sb.append("Unknown (" + version + ")");
                break;
        }
        return sb.toString();
    }
    String describeEnabledVersions() {
        // Lists the enabled versions from newest to oldest, each followed by a space except
        // SSL3.0.
        StringBuffer sb = new StringBuffer();
        sb.append("Enabling TLS versions: ");
        if (isTls13Enabled()) {
            sb.append("TLS1.3 ");
        }
        if (isTls12Enabled()) {
            sb.append("TLS1.2 ");
        }
        if (isTls11Enabled()) {
            sb.append("TLS1.1 ");
        }
        if (isTls10Enabled()) {
            sb.append("TLS1.0 ");
        }
        if (isSsl3Enabled()) {
            sb.append("SSL3.0");
        }
        return sb.toString();
    }
    void logDebug(String message) {
        // Lines get a "==" prefix and go to the state listener only when debugLogging is set.
        if (!debugLogging) {
            return;
        }
        logMessage("==" + message);
    }
    void hexDump(String label, byte[] data1) {
        if (!debugLogging) {
            return;
        }
        // Formats 16 bytes per line as hex followed by the printable characters, non-printable
        // ones shown as dots. The last partial line is padded with 3 spaces per missing byte, so
        // 20 bytes give one full line and a line of 4 bytes plus 36 spaces of padding.
        String out = "==" + label + "==(" + data1.length + " bytes)\r\n";
        String hex = "0123456789ABCDEF";
        String chars = "";
        for (int i = NONE; i < data1.length; i++) {
            out = out + hex.charAt((data1[i] & 0xff) >> FOUR) + hex.charAt(data1[i] & 0xf) + " ";
            if (data1[i] >= 32 && data1[i] <= 126) {
                chars = chars + (char) data1[i];
            } else {
                chars = chars + '.';
            }
            if ((i + ONE) % 16 == NONE) {
                out = out + "    " + chars + "\r\n";
                chars = "";
            }
        }
        if (chars.length() > NONE) {
            for (int i = NONE; i < 16 - chars.length(); i++) {
                out = out + "   ";
            }
            out = out + "    " + chars;
        }
        logMessage(out);
    }

    /**
     * Acts as the RecordWriter that CertStore2 reports to: writeBlock records a verification
     * result with subject and issuer, and writeBlockFlag collects trust-store entries. An issuer
     * walk over the root certificates then completes a check.
     */
    static class CertificateChainVerifier implements RecordWriter {
        /**
         * Result code from the last writeBlock, or from a failed issuer walk.
         */
        private int lastResult = NONE;
        /**
         * Subject name mapped to its DER-encoded name, filled while reading the trust store; its
         * values are what loadTrustStore returns.
         */
        private Hashtable trustStoreCache = null;
        private Hashtable nameAliases;
        public static final int DN_TYPE = 22;
        public static final String COMMON_NAME_OID = "2.5.4.3";
        public static final String SERIAL_NUMBER_OID = "2.5.4.5";
        public static final String COUNTRY_OID = "2.5.4.6";
        public static final String LOCALITY_OID = "2.5.4.7";
        public static final String STATE_OID = "2.5.4.8";
        public static final String STREET_OID = "2.5.4.9";
        public static final String ORG_OID = "2.5.4.10";
        public static final String ORG_UNIT_OID = "2.5.4.11";
        public static final String TITLE_OID = "2.5.4.12";
        public static final String POSTAL_CODE_OID = "2.5.4.17";
        public static final String USER_ID_OID = "0.9.2342.19200300.100.1.1";
        public static final String MAIL_OID = "0.9.2342.19200300.100.1.3";
        public static final String EMAIL_OID = "1.2.840.113549.1.9.1";
        public static final String DC_OID = "0.9.2342.19200300.100.1.25";
        public static final String UNSTRUCTURED_NAME_OID = "1.2.840.113549.1.9.2";
        public static final String UNSTRUCTURED_ADDRESS_OID = "1.2.840.113549.1.9.8";
        /**
         * Static, so every instance shares the parsed roots; it is filled only on the load that
         * first created it.
         */
        private static Vector trustedRoots = null;
        private boolean loadingTrustStore = false;
        private String lastSubjectName = "";
        private String lastIssuerName = "";
        /**
         * Checks against a fixed list of semicolon-separated bundle paths.
         */
        public int verify(KeyCertificate2 cert) {
            return verifyWithTrust(cert, "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem");
        }
        /**
         * Asks CertStore2 about the certificate, which reports back through writeBlock; when that
         * result is 0 it also walks the issuer names through the root certificates. Returns
         * lastResult, 0 meaning success.
         */
        public int verifyWithTrust(KeyCertificate2 cert, String trustPath) {
            CertStore2 store = new CertStore2(this, this);
            lastSubjectName = "";
            lastIssuerName = "";
            store.setSelectedCert(cert);
            store.getCertificatePkcs7();
            if (lastResult == NONE) {
                checkIssuerChain(lastIssuerName, (Vector) null);
            }
            return lastResult;
        }
        /**
         * On first use reads the trust store from the javax.net.ssl.trustStore property or the
         * default path under java.home, as store type 4; each entry comes back through
         * writeBlockFlag. Returns the encoded subject names, or an empty list when loading throws.
         */
        public Vector loadTrustStore() {
            if (trustStoreCache == null) {
                initNameAliases();
                CertStore2 store = new CertStore2(this, this);
                // The cache is created before loading, so after a failed load later calls reuse
                // whatever entries were stored.
                trustStoreCache = new Hashtable<>();
                if (trustedRoots == null) {
                    loadingTrustStore = true;
                    trustedRoots = new Vector<>();
                }
                try {
                    String property = System.getProperty("javax.net.ssl.trustStore");
                    String path;
                    if (!StringUtil4.isEmpty(property)) {
                        path = property;
                    } else {
                        path = PathUtil4.combinePath(System.getProperty("java.home"), "lib\\security\\cacerts");
                    }
                    store.setStoreBytes(StringUtil4.toBytes(path));
                    store.setStoreType(FOUR);
                    store.getCertificatePem();
                } catch (Exception e1) {
                    return new Vector<>();
                } finally {
                    loadingTrustStore = false;
                }
            }
            Vector vector = new Vector<>();
            OptionalValue entry = ThreadUtils.newEnumerator(trustStoreCache);
            while (entry.hasValue()) {
                vector.add(ThreadUtils.lookup(trustStoreCache, entry.getValue()));
            }
            return vector;
        }
        @Override
        public void writeBlock(byte[] data1, String subject, String issuer, String message, int code, int flags) {
            // Stores the outcome that verifyWithTrust reads once CertStore2 returns.
            lastResult = code;
            lastIssuerName = issuer;
            lastSubjectName = subject;
        }
        @Override
        public void writeBlockFlag(byte[] data1, String name, String issuer, String message, boolean ok) {
            // Each subject is stored once, and the certificate is parsed into trustedRoots only
            // during the load that created that list.
            if (!trustStoreCache.containsKey(name)) {
                ThreadUtils.store(trustStoreCache, name, encodeSubjectName(name));
                if (loadingTrustStore) {
                    trustedRoots.add(CertUtil3.parseCertificate(data1));
                }
            }
        }
        @Override
        public void writeLine(int code, String message) {
        }
        @Override
        public void writeEntry(String name, int code, String message, int flags) {
        }
        @Override
        public void writeText(String text) {
        }
        /**
         * Parses a text name such as "CN=a,O=b" into a DER SEQUENCE holding one SET per attribute.
         * Spaces are dropped from attribute types but kept in values, double quotes let a value
         * contain commas, and each value is flushed at a comma or at the end of the text.
         */
        private byte[] encodeSubjectName(String name) {
            FieldWriter seq = new FieldWriter();
            StringBuffer attr = new StringBuffer();
            StringBuffer value = new StringBuffer();
            boolean inType = true;
            boolean quoted = false;
            boolean flush = false;
            for (int i = NONE; i < name.length(); i++) {
                char ch = name.charAt(i);
                if (inType) {
                    if (ch == '=') {
                        inType = false;
                    } else if (ch != ' ') {
                        attr.append(ch);
                    }
                } else {
                    if (quoted) {
                        if (ch == '"') {
                            quoted = false;
                        } else {
                            value.append(ch);
                        }
                    } else if (ch == '"') {
                        quoted = true;
                    } else if (ch == ',') {
                        inType = true;
                        flush = true;
                    } else {
                        value.append(ch);
                    }
                    if (i == name.length() - ONE) {
                        flush = true;
                    }
                    if (flush) {
                        seq.writeSubStream(rdnSet(rdnAttr(attr.toString(), value.toString())));
                        value.setLength(NONE);
                        attr.setLength(NONE);
                        flush = false;
                    }
                }
            }
            // 0x30 is the DER SEQUENCE tag around all attributes; rdnSet wraps each one in a SET,
            // tag 0x31.
            seq.setTagByte(0x30);
            return seq.getEncoded();
        }
        private FieldWriter rdnSet(FieldWriter inner) {
            FieldWriter set = new FieldWriter();
            set.setTagByte(0x31);
            set.writeSubStream(inner);
            return set;
        }
        private FieldWriter rdnAttr(String name, String value) {
            FieldWriter attr = new FieldWriter();
            String oid = resolveNameAlias(name);
            // Writes the OID with tag 6, the DER object identifier tag, then the value with the
            // string tag oidTypeTag chooses.
            attr.writeOidTagged(oid, 6);
            attr.writeTaggedBytes(StringUtil4.toAsciiBytes(value), oidTypeTag(oid));
            attr.setSequenceTag();
            return attr;
        }
        private String resolveNameAlias(String name) {
            // Unknown types are used as they stand, so a dotted OID text works directly.
            String alias = (String) ThreadUtils.lookup(nameAliases, name);
            if (alias == null) {
                alias = name;
            }
            return alias;
        }
        private int oidTypeTag(String oid) {
            // 0x13 is the DER PrintableString tag, 0x16 IA5String and 12 UTF8String; which one
            // applies depends only on the OID.
            if (oid.equals("2.5.4.6") || oid.equals(SERIAL_NUMBER_OID) || oid.equals(UNSTRUCTURED_ADDRESS_OID)) {
                return 0x13;
            }
            if (oid.equals("1.2.840.113549.1.9.1") || oid.equals(DC_OID) || oid.equals(MAIL_OID) || oid.equals(UNSTRUCTURED_NAME_OID)) {
                return 0x16;
            }
            return 12;
        }
        private void initNameAliases() {
            // Maps short attribute names used in text names to OIDs; lookups are case-sensitive,
            // so "cn" is not found and is used as it stands.
            nameAliases = new Hashtable<>();
            ThreadUtils.store(nameAliases, "E", "1.2.840.113549.1.9.1");
            ThreadUtils.store(nameAliases, "DC", DC_OID);
            ThreadUtils.store(nameAliases, "CN", "2.5.4.3");
            ThreadUtils.store(nameAliases, "C", "2.5.4.6");
            ThreadUtils.store(nameAliases, "L", "2.5.4.7");
            ThreadUtils.store(nameAliases, "S", "2.5.4.8");
            ThreadUtils.store(nameAliases, "STREET", STREET_OID);
            ThreadUtils.store(nameAliases, "O", "2.5.4.10");
            ThreadUtils.store(nameAliases, "OU", ORG_UNIT_OID);
            ThreadUtils.store(nameAliases, "T", TITLE_OID);
            ThreadUtils.store(nameAliases, "PostalCode", POSTAL_CODE_OID);
            ThreadUtils.store(nameAliases, "SERIALNUMBER", SERIAL_NUMBER_OID);
            ThreadUtils.store(nameAliases, "UNSTRUCTUREDNAME", UNSTRUCTURED_NAME_OID);
            ThreadUtils.store(nameAliases, "UNSTRUCTUREDADDRESS", UNSTRUCTURED_NAME_OID);
        }
        /**
         * Walks issuer names recursively: an empty name throws, a null chain starts from a copy of
         * the root certificates, loading them first if needed, and a certificate whose subject
         * matches (ignoring case) either ends the walk when self-issued or is removed before the
         * walk continues with its issuer. Removal keeps a loop of names from repeating. With no
         * match lastResult becomes ALERT_PROTOCOL_VERSION.
         */
        private void checkIssuerChain(String subject, Vector chain) {
            if (subject.length() == NONE) {
                throw new ServiceException(ALERT_PROTOCOL_VERSION, "Can not find certificate chain.");
            }
            if (chain == null) {
                if (trustedRoots == null) {
                    try {
                        loadTrustStore();
                    } catch (Exception e1) {
                    }
                }
                chain = new Vector<>();
                chain.addAll(trustedRoots);
            }
            for (int i = NONE; i < chain.size(); i++) {
                X509Certificate certificate = (X509Certificate) chain.get(i);
                String name = certificate.getSubjectDN().getName();
                if (name.equalsIgnoreCase(subject)) {
                    String issuer = certificate.getIssuerDN().getName();
                    if (issuer.equalsIgnoreCase(name)) {
                        return;
                    }
                    chain.remove(i);
                    checkIssuerChain(issuer, chain);
                    return;
                }
            }
            lastResult = ALERT_PROTOCOL_VERSION;
        }
    }
}
