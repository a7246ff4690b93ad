/*
 * Runs one side of an SSL 3.0 to TLS 1.3 connection, including TLS 1.3 draft versions. The role
 * and the verify flags are fixed at construction, and start() begins the handshake. receive()
 * takes raw network bytes. They are cut into whole records, decrypted under activeState and
 * dispatched by content type. Handshake messages go through processHandshakeMessage, which appends
 * them to the handshakeBuffer transcript and advances connState. Parameters are negotiated into
 * pendingState, then moved into activeState at ChangeCipherSpec or, for TLS 1.3, by the
 * key-schedule methods. Output leaves through the ChannelListener and log text through the
 * ListenerBase, and the nested CertChainValidator checks peer chains against a trust store.
 */
package LanneTro;

import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Handles the SSL context. This class manages an SSL connection,
 * including the SSL server/client handshake, the encryption/decryption
 * of packets and everything in between.
 */
class SslEngine {

    /**
     * Point-format list sent in the ec_point_formats extension (11) by both the client and the
     * server; its single entry 0 is the uncompressed format defined by the TLS ECC standard.
     */
    public static final int[] ecPointFormats     = { 0 };
    /**
     * Role flag fixed by the constructor. It decides whether start() sends a hello or waits, and
     * which of the two randoms newConnectionState fills.
     */
    private boolean           isClient           = true;

    /**
     * Held by send() for the whole call, so concurrent senders are serialized and wait for the
     * handshake one at a time.
     */
    private Object            handshakeLock      = new Object();
    /**
     * Guards pendingRecord while receive() merges the saved tail of an incomplete record with
     * newly arrived bytes.
     */
    private Object            writeLock          = new Object();

    /**
     * Bytes of an incomplete record left over by storeLeftover. They are prefixed to the next
     * receive() input, and set to null when a buffer ends exactly on a record boundary.
     */
    private byte[]            pendingRecord      = null;

    /**
     * State used to encrypt and decrypt records on the wire. It stays null until keys are first
     * switched, and then isReadEncrypted/isWriteEncrypted decide whether records pass through the
     * cipher.
     */
    private ConnectionState3  activeState        = null;
    /**
     * State being negotiated by the current handshake. Its ciphers become active at
     * ChangeCipherSpec for TLS 1.2 and below, or through deriveHandshakeSecrets and
     * activateCipherStates for TLS 1.3.
     */
    private ConnectionState3  pendingState       = null;
    /**
     * Handshake progress number as the code uses it: 0 client awaiting ServerHello, 1 after a TLS
     * 1.2 ServerHello, 2 server awaiting ClientHello, 3 CertificateRequest seen or sent, 4 after a
     * peer Certificate, 8 awaiting Finished, 10 handshake complete, 20 after close_notify, 30 and
     * 31 TLS 1.3 client after ServerHello and EncryptedExtensions.
     */
    private int               connState          = 0;
    /**
     * Transcript of every recorded handshake message, headers included. It is hashed for Finished
     * and CertificateVerify, restarted by each new hello, and set to null by finishHandshake.
     */
    private PacketBuffer      handshakeBuffer    = null;

    /**
     * On the server this adds a CertificateRequest to the flight, is passed to cipher suite
     * selection, and makes an empty client Certificate message fatal.
     */
    private boolean           requireClientAuth  = false;
    /**
     * Our certificate and private key. They are sent in Certificate messages, used for signing,
     * used to filter TLS 1.3 signature schemes and used for static ECDH suites.
     */
    private KeyCertificate    localCert          = null;

    /**
     * Client session saved at ChangeCipherSpec together with the host name. newConnectionState
     * offers it again for resumption when it is resumable and the host matches.
     */
    private SessionKey        sessionInfo        = null;
    /**
     * When false, newConnectionState does not copy sessionInfo's session id and master secret, so
     * no resumption is offered.
     */
    private boolean           sessionResumeEnabled   = true;
    /**
     * Read by handleCertificate, where false stops the chain loop after the first certificate, so
     * only the leaf is collected.
     */
    private boolean           sessionEstablished = false;
    /**
     * True for an abbreviated handshake. It decides which side answers the peer's Finished with
     * its own ChangeCipherSpec and Finished.
     */
    private boolean           resumed            = false;

    /**
     * Server-side session store. lookupSession searches it by the ClientHello session id and
     * sendChangeCipherSpec stores new sessions in it; null turns both into no-ops.
     */
    private ByteKeyCache      sessionCache       = null;

    /**
     * Version bitmask with two bits per version, tested by the isXxxEnabled methods. The default
     * 0xffff enables all five versions.
     */
    private int               enabledVersions    = 0xffff;

    /**
     * Client target name. It is sent as server_name unless it is an IP literal, matched against
     * the server certificate's names, and stored in the saved session.
     */
    private String            hostName           = null;

    private boolean           includeCertChain   = true;   // Off, only our own certificate is sent

    private PacketBuffer      plainBuffer        = null;  // Collects outgoing records while a flight is built

    /**
     * Cipher suite filter passed to CipherSuite.listSuiteIds and CipherSuite.select. setAuthFilter
     * stores it uppercased, and "*" when given null or an empty string.
     */
    private String            authFilter         = "*";
    /**
     * Decrypted application bytes the listener did not accept yet. handleAppData redelivers them
     * ahead of the next record's data, and close_notify delivers them once more.
     */
    private byte[]            pendingInput       = null;
    /**
     * Start of a handshake message split across records. processRecord prepends it to the next
     * record's body and treats the result as handshake content.
     */
    private byte[]            pendingHandshake   = null;

    /**
     * Bits passed to the chain validator. In this class, 0x80000000 skips the client host name
     * check and 0x10 lets the validator accept a self-signed certificate whose result code is 32.
     */
    private int               verifyFlags        = 0;
    /**
     * When false, a HelloRequest on the client, or a ClientHello after completion on the server,
     * is answered with warning alert 100 (no_renegotiation).
     */
    private boolean           renegotiationEnabled = true;
    /**
     * TLS 1.2 "hash-sign" list. encodeSigAlgs encodes it for the signature_algorithms extension,
     * and verifyCertificateChain checks the server certificate's signature algorithm against it.
     */
    private String            signatureAlgorithms = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
    /**
     * Comma-separated protocol names sent in the ALPN extension (16) by the client; an empty
     * string sends no extension.
     */
    private String            alpnProtocols      = "";
    /**
     * Protocol name read from the server's ALPN extension; start() resets it to empty.
     */
    private String            selectedProtocol   = "";

    /**
     * When false, the client rejects server DH primes shorter than 1024 bits. The flag is also
     * passed to suite listing and selection.
     */
    private boolean           allowWeakDh        = false;
    /**
     * Prime size in bits requested when the server creates an ephemeral DH key for
     * ServerKeyExchange.
     */
    private int               dhKeySize          = 1024;
    /**
     * Group names for TLS 1.2 ECC suites. The client lists them in supported_groups, and the
     * server intersects them with the client's list in handleClientHello.
     */
    private String            ecGroups           = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";

    /**
     * When false, debugLog and debugHexDump return at once, so the hex dumps of secrets and keys
     * below are produced only when this is set.
     */
    private boolean           debugEnabled       = false;
    /**
     * Set once a TLS 1.3 or draft version is chosen. It switches records to an outer type 23 with
     * the real type inside, sequence-XOR nonces, and the TLS 1.3 handshake paths.
     */
    private boolean           tls13Mode          = false;
    /**
     * Versions the client listed in its last supported_versions extension. handleServerHello fails
     * with alert 70 (protocol_version) when a TLS 1.3 ServerHello picks a version not in this
     * list.
     */
    private Vector            supportedVersions  = new Vector();
    /**
     * Suite ids from the client's last ClientHello. A TLS 1.3 ServerHello must choose one of them,
     * and buildClientExtensions checks them for ECC suites.
     */
    private Vector            cipherSuiteIds     = new Vector();
    /**
     * TLS 1.3 signature scheme names. The client sends them in extension 13, and
     * filterSignatureSchemes keeps those the local key can produce.
     */
    private String            signatureSchemes13 = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512";
    /**
     * Group names advertised in the TLS 1.3 supported_groups extension. A server intersects the
     * client's groups with this list to pick a key share.
     */
    private String            keyShareGroups     = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
    /**
     * The client creates key shares only for groups whose names occur in this string. The test
     * uses String.contains, so a matching substring is enough. On a retry only the requested group
     * is used.
     */
    private String            defaultKeyShareGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
    /**
     * Key exchange objects the client created for each key share it sent. handleServerHello picks
     * the one whose group id matches the server's share.
     */
    private Vector            keyShareKeys       = new Vector();
    /**
     * Ids of every group the client listed in its last supported_groups extension.
     */
    private Vector            supportedGroupIds  = new Vector();
    private long              recordCount        = 0;
    private long              maxRecordBytes     = 1<<30;

    private String            trustStorePath     = "";

    /**
     * Exception last passed to reportFailure while the logger is an ErrorSink2; finishHandshake
     * stores null here after a successful handshake.
     */
    protected PacketException lastException      = null;
    /**
     * Sink set by start(). It takes wire bytes (transfer), decrypted data (readBytes), errors,
     * flushes and close requests.
     */
    private ChannelListener   listener           = null;
    private ListenerBase      logger             = null;

    public SslEngine(boolean isClient, int verifyFlags) {
        this.isClient = isClient;
        this.verifyFlags = verifyFlags;
    }

    public void setLocalCertificate(KeyCertificate localCert) {
        this.localCert = localCert;
    }

    public void setRequireClientAuth(boolean requireClientAuth) {
        this.requireClientAuth = requireClientAuth;
    }

    public Object getSessionInfo() {
        return this.sessionInfo;
    }

    public void setSessionInfo(Object sessionInfo) {
        if (sessionInfo instanceof SessionKey) {
            this.sessionInfo = (SessionKey) sessionInfo;
        }
    }

    public void setSessionCache(ByteKeyCache sessionCache) {
        this.sessionCache = sessionCache;
    }

    public void setEnabledVersions(int enabledVersions) {
        this.enabledVersions = enabledVersions;
    }

    public void setEcGroups(String ecGroups) {
        this.ecGroups = ecGroups;
    }

    public void setSignatureAlgorithms(String signatureAlgorithms) {
        this.signatureAlgorithms = signatureAlgorithms;
    }

    public void setSignatureSchemes13(String signatureSchemes13) {
        this.signatureSchemes13 = signatureSchemes13;
    }

    public void setKeyShareGroups(String keyShareGroups) {
        this.keyShareGroups = keyShareGroups;
    }

    public void setDefaultKeyShareGroups(String defaultKeyShareGroups) {
        this.defaultKeyShareGroups = defaultKeyShareGroups;
    }

    public void setAlpnProtocols(String alpnProtocols) {
        this.alpnProtocols = alpnProtocols;
    }

    public String getSelectedProtocol() {
        return this.selectedProtocol;
    }

    public void setAllowWeakDh(boolean allowWeakDh) {
        this.allowWeakDh = allowWeakDh;
    }

    public void setDhKeySize(int dhKeySize) {
        this.dhKeySize = dhKeySize;
    }

    // The settings under the names the firewall client's socket gives them.
    public void setTls12SignatureAlgorithms(String value) { setSignatureAlgorithms(value); }

    public void setTls12SupportedGroups(String value) { setEcGroups(value); }

    public void setTls13SignatureAlgorithms(String value) { setSignatureSchemes13(value); }

    public void setTls13SupportedGroups(String value) { setKeyShareGroups(value); }

    public void setTls13KeyShareGroups(String value) { setDefaultKeyShareGroups(value); }

    public void setAllowWeakDhKeys(boolean value) { setAllowWeakDh(value); }

    public void setSession(Object value) { setSessionInfo(value); }

    public void setEnabledProtocols(int value) { setEnabledVersions(value); }

    public void setReuseSession(boolean value) { setSessionResumeEnabled(value); }

    public void setCipherSuites(String value) { setAuthFilter(value); }

    public void setRenegotiation(boolean value) { setRenegotiationEnabled(value); }

    public String getNegotiatedProtocol() { return getSelectedProtocol(); }

    public void setIncludeCertChain(boolean includeCertChain) {
        this.includeCertChain = includeCertChain;
    }

    public boolean isSsl3Enabled() {
        return (this.enabledVersions & 0x0030) != 0;
    }

    public boolean isTls10Enabled() {
        return (this.enabledVersions & 0x00c0) != 0;
    }

    public boolean isTls11Enabled() {
        return (this.enabledVersions & 0x0300) != 0;
    }

    public boolean isTls12Enabled() {
        return (this.enabledVersions & 0x0C00) != 0;
    }

    public boolean isTls13Enabled() {
        return (this.enabledVersions & 0x3000) != 0;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public void setAuthFilter(String authFilter) {
        if (authFilter == null || authFilter.length() == 0) {
            authFilter = "*";
        }
        this.authFilter = authFilter.toUpperCase();
    }

    public void setSessionResumeEnabled(boolean sessionResumeEnabled) {
        this.sessionResumeEnabled = sessionResumeEnabled;
    }

    public boolean isSessionEstablished() {
        return sessionEstablished;
    }

    public void setSessionEstablished(boolean sessionEstablished) {
        this.sessionEstablished = sessionEstablished;
    }

    public void setRenegotiationEnabled(boolean renegotiationEnabled) {
        this.renegotiationEnabled = renegotiationEnabled;
    }

    public boolean isRenegotiationEnabled() {
        return this.renegotiationEnabled;
    }

    public boolean isHandshaking() {
        return connState != 10 && connState != 20;
    }

    /**
     * Resets negotiated state and the ALPN result. A client sends its hello at once, while a
     * server only enters state 2 and waits for a ClientHello. On failure handleError notifies the
     * listener and may close it, and the exception is rethrown wrapped.
     */
    public void start(ChannelListener listener) throws PacketException {
        this.listener = listener;
        try {
            pendingState = null;
            activeState  = null;
            selectedProtocol = "";
            if (isClient) {
                startHandshake();
            } else {
                connState = 2;
            }
        } catch (Exception ex) {
            this.handleError(ex);
            throw new PacketException(ex);
        }
    }

    /**
     * Zero-length input is ignored. Otherwise the saved tail and the new bytes are joined into one
     * buffer, and all complete records in it are processed outside the lock. For example, 3 saved
     * bytes plus 10 new bytes give a 13-byte buffer. Errors are reported through handleError and
     * rethrown as PacketException.
     */
    public void receive(byte[] buffer, int offset, int len) throws PacketException {
        if (len == 0) {
            return;
        }
        Exception oError = null;
        PacketBuffer pktBuf;
        synchronized (writeLock) {
            int pendLen = (pendingRecord == null ? 0 : pendingRecord.length);
            pktBuf = new PacketBuffer(pendLen + len);
            if (pendLen > 0) {
                pktBuf.writeBytes(pendingRecord);
            }
            pktBuf.writeBytesRange(buffer, offset, len);
        }
        try {
            processRecords(pktBuf);
        } catch (Exception ex) {
            oError = ex;
        }
        if (oError != null) {
            this.handleError(oError);
            if (oError instanceof PacketException) {
                throw (PacketException) oError;
            }
            throw new PacketException(oError);
        }

        // After close_notify has moved the engine to state 20, the listener is switched to
        // auto-flush.
        if (connState == 20 && listener != null) {
            listener.setAutoFlush(true);
        }
    }

    /**
     * In state 20 the bytes go straight to the listener without record framing. Otherwise the call
     * loops on waitForHandshake until the handshake ends, then writes encrypted application
     * records, all while holding handshakeLock.
     */
    public void send(byte[] buffer, int offset, int len, int type) throws PacketException {
        synchronized (handshakeLock) {
            if (connState == 20 && listener != null) {
                listener.transfer(buffer, offset, len, type, len);
                return;
            }
            while (isHandshaking()) {
                waitForHandshake();
            }
            try {
                writeRecords(buffer, offset, len, type);
            } catch (Exception ex) {
                this.handleError(ex);
                if (ex instanceof PacketException) {
                    throw (PacketException) ex;
                }
                throw new PacketException(ex);
            }
        }
    }

    public void setLogger(ListenerBase logger) {
        this.logger = logger;
    }

    /**
     * TLS 1.0 and 1.1 use DigestFactory.createLegacy and every other version uses
     * DigestFactory.create. activeState is checked first and pendingState only when activeState
     * does not qualify, so an older active version wins during renegotiation.
     */
    private DigestBase createDigest(String algorithm) throws CryptoException3 {
        boolean useLegacy = activeState != null &&
            activeState.isTls() &&
            !activeState.isSsl3() &&
            !activeState.isTls12();
        if (!useLegacy) {
            useLegacy = pendingState != null &&
                pendingState.isTls() &&
                !pendingState.isSsl3() &&
                !pendingState.isTls12();
        }
        if (useLegacy) {
            return DigestFactory.createLegacy(algorithm);
        } else {
            return DigestFactory.create(algorithm);
        }
    }

    /**
     * Passes a non-fatal error to the listener without closing anything, unlike handleError.
     */
    private void reportError(int errorCode, String errorMessage) {
        if (listener != null) {
            listener.onError(new PacketException(errorCode, errorMessage));
        }
        if (logger != null) {
        }
    }

    /**
     * Wraps any exception as a PacketException and passes it to the listener. Unless the handshake
     * is complete (state 10), reportFailure then closes the listener, so errors after completion
     * only notify.
     */
    private void handleError(Exception ex2) {
        PacketException ex = (ex2 instanceof PacketException) ? (PacketException) ex2 : new PacketException(ex2);

        if (listener != null) {
            listener.onError(ex);
        }
        if (logger != null) {
        }
        if (connState != 10) {
            reportFailure(ex);
        }
    }

    private void logMessage(String message) {
        if (logger != null) {
            logger.log(message);
        }
    }

    /**
     * Without a logger the certificate is valid only when resultCode is 0. With a logger,
     * onCertificate receives a one-element array it may change, so the logger can accept or refuse
     * the certificate whatever the result code. A nonzero code is prefixed in hex to the
     * description.
     */
    private boolean notifyCertificate(byte[] certData, KeyCertificate validKey, int resultCode, String description) {
        if (logger != null) {
            boolean[] isValid = new boolean[1];
            isValid[0] = (resultCode == 0);
            if (resultCode != 0) {
                description = "[" + StringUtil5.toHexString(resultCode) + "] " + description;
            }
            logger.onCertificate(certData, validKey.getCommonName(),
                                 validKey.getIssuer(),
                                 description, isValid);
            return isValid[0];
        }
        return resultCode == 0;
    }

    /**
     * Stores the exception and hands it to the logger only when the logger is an ErrorSink2, then
     * asks the listener to close.
     */
    private void reportFailure(PacketException ex) {
        if (logger != null && logger instanceof ErrorSink2) {
            ErrorSink2 pipe = (ErrorSink2) logger;
            lastException = ex;
            pipe.setError(ex);
        }
        if (listener != null) {
            listener.close();
        }
    }

    /**
     * Does not block by itself: each call only flushes the listener. Callers loop on it until
     * another path moves connState out of the handshake states.
     */
    private void waitForHandshake() {
        if (listener != null) {
            listener.flush();
        }
    }

    /**
     * While plainBuffer is set, sendRecordRaw appends finished records to it instead of
     * transferring them. A whole flight therefore leaves as one transfer.
     */
    private void initPlainBuffer() {
        plainBuffer = new PacketBuffer(16384);
    }

    /**
     * plainBuffer is cleared before sending, so sendRecordRaw takes its transfer branch rather
     * than appending the buffer to itself.
     */
    private void flushPlainBuffer() throws Exception {
        PacketBuffer oBuffer = plainBuffer;
        plainBuffer = null;
        sendRecordRaw(oBuffer);
    }

    /**
     * Splits application data into records of at most 16384 bytes, the TLS plaintext limit. For
     * example, 40000 bytes become records of 16384, 16384 and 7232 bytes. Before each record the
     * loop waits for any renegotiation to finish, and type 2 or 3 additionally passes a copy of
     * the chunk, or null, to listener.writeBytes.
     */
    private void writeRecords(byte[] buffer, int offset, int len, int type) throws Exception {
        int txLen;
        int bytesLeft = len;
        while (bytesLeft > 0) {
            txLen = Math.min(16384, bytesLeft);
            while (isHandshaking()) {
                waitForHandshake();
            }
            // Content type 23 is application data; records go out under the active version.
            this.sendRecordBytes((byte) 23, this.activeState.version, buffer, offset, txLen);
            if (type == 2 && this.listener != null) {
                byte[] newData = StringUtil5.copyOfRange(buffer, offset, txLen);
                listener.writeBytes(newData);
            } else if (type == 3 && this.listener != null) {
                listener.writeBytes((byte[]) null);
            }
            bytesLeft -= txLen;
            offset += txLen;
        }
    }

    private void sendRecord(byte recordType, short version, PacketBuffer recordData) throws Exception {
        this.sendRecordBytes(recordType, version, recordData.getBuffer(), 0, recordData.getLength());
    }

    /**
     * Builds a 5-byte header, the body, and encrypts it when the active write state is keyed. In
     * TLS 1.3 mode the header version is only a legacy value: 771 from draft 32533 on and 769
     * before it.
     */
    private void sendRecordBytes(byte recordType, short version, byte[] recordData, int offset, int size) throws Exception {
        if (tls13Mode) {
            if (ConnectionState3.isAtLeastDraft(version, 32533)) {
                version = 771;
            } else {
                version = 769;
            }
        }
        PacketBuffer oBuffer = this.newRecordBuffer(recordType, version);
        oBuffer.writeShortValue(size);
        oBuffer.writeBytesRange(recordData, offset, size);

        if (this.activeState != null && this.activeState.isWriteEncrypted()) {
            // encryptRecord reads the header back from the start, so the buffer must be rewound
            // first.
            oBuffer.rewind();
            this.encryptRecord(oBuffer);
        } else {
            sendRecordRaw(oBuffer);
        }
    }

    /**
     * Patches the handshake length and appends the message to the transcript before sending. Every
     * sent handshake message therefore counts in later Finished and CertificateVerify hashes.
     * pendingState must be set because its version goes in the record header.
     */
    private void sendHandshakeRecord(PacketBuffer payload) throws Exception {
        this.fillRecordHeader(payload);
        this.handshakeBuffer.writeBytesRange(payload.getBuffer(), 0, payload.getLength());
        this.sendRecord((byte) 22, this.pendingState.version, payload);
    }

    /**
     * The 3-byte length at offset 1 excludes the 4-byte handshake header. For example, a 40-byte
     * message gets length 36.
     */
    private void fillRecordHeader(PacketBuffer payload) {
        int recordLen = payload.getLength() - 4;
        payload.put3ByteAt(1, recordLen);
    }

    /**
     * Sends a fatal alert (level 2) and then throws, so code after a failWith call in a caller is
     * never reached.
     */
    private void failWith(int alertDescription, String message) throws Exception {
        sendAlert(2, alertDescription);
        throw new PacketException(message);
    }

    /**
     * Turns a plaintext record into a protected one. AEAD suites build a nonce and additional data
     * from the write sequence number. CBC and stream suites append a MAC and, for block ciphers,
     * an explicit IV and padding. In TLS 1.3 the outer header says application data (23), the real
     * type travels inside, and the header version becomes 769 for drafts before 32534.
     */
    private void encryptRecord(PacketBuffer rawRecord) throws Exception {
        byte contentType = rawRecord.readByte();
        byte real_contentType = contentType;
        short pv = rawRecord.readShort();
        if (tls13Mode) {
            if (ConnectionState3.isBeforeDraft(activeState.version, 32534)) {
                pv = 769;
            }
            // TLS 1.3 records are sent as application data; the real type goes inside
            contentType = 23;
        }
        short length = rawRecord.readShort();
        PacketBuffer enc_data = new PacketBuffer();

        // For block ciphers this size serves as both the explicit IV length and the padding block
        // size.
        int blockSize = activeState.writeState.cipher.getNonceSize();

        if (activeState.writeState.cipher.isAead()) {

            PacketBuffer nonce = new PacketBuffer();
            PacketBuffer additional_data = new PacketBuffer();

            // Each call consumes one sequence number, and the nonce and additional data must use
            // this same value or the peer cannot decrypt.
            long encCount = activeState.writeState.nextCounter();
            if (tls13Mode) {
                // nonce = sequence number XOR write IV
                byte[] iv = activeState.writeState.getOutput();
                iv = xorSequenceNumber(iv, encCount);
                nonce.writeBytes(iv);
            } else {
                // TLS 1.2 AEAD nonce: 4-byte implicit salt followed by the 8-byte counter. The
                // same counter is also written in clear as the explicit nonce.
                nonce.writeBytes(activeState.writeState.getOutput());
                nonce.writeLong(encCount);

                // Additional data is seq(8), type, version and plaintext length: 13 bytes.
                additional_data.writeLong(encCount);
                additional_data.writeByte(contentType);
                additional_data.writeShort(pv);
                additional_data.writeShortValue(length);
            }

            activeState.writeState.cipher.initAeadParams(nonce.toByteArray(), additional_data.toByteArray(), null);
            debugHexDump("AEAD encrypt Nonce", nonce.toByteArray());
            debugHexDump("AEAD encrypt additional_data", additional_data.toByteArray());
            debugHexDump("AEAD encrypt Key", activeState.writeState.cipher.getParams());

            byte[] plainText = rawRecord.readBytes(length);
            if (tls13Mode) {
                debugHexDump("AEAD plainText", plainText);
                // With no zero padding the inner plaintext is the data plus one byte carrying the
                // real content type.
                int paddingLength = 0;
                byte[] tmp = new byte[plainText.length + 1 + paddingLength];
                System.arraycopy(plainText, 0, tmp, 0, plainText.length);
                tmp[plainText.length] = real_contentType;
                for (int i = 0; i < paddingLength; i++) {
                    tmp[plainText.length + i + 1] = 0;
                }
                plainText = tmp;
                debugHexDump("AEAD plainTextWithPadding", plainText);
            }

            byte[] enc_plainText = activeState.writeState.cipher.encrypt(plainText);
            debugHexDump("AEAD encrypted data+tag", enc_plainText);

            PacketBuffer newRecord = newRecordBuffer(contentType, pv);
            if (tls13Mode) {
                newRecord.writeShortValue(enc_plainText.length);
                newRecord.writeBytes(enc_plainText);
            } else {
                // The record length counts the 8-byte explicit nonce plus ciphertext and tag.
                newRecord.writeShortValue(8 + enc_plainText.length);
                // explicit nonce
                newRecord.writeLong(encCount);
                newRecord.writeBytes(enc_plainText);
            }
            sendRecordRaw(newRecord);
        } else {
            // An explicit random IV is prepended only when the state uses explicit IVs (TLS 1.1
            // and later), so the peer can strip it after decryption.
            if (!activeState.writeState.cipher.isStream()) {
                if (activeState.usesExplicitIv()) {
                    enc_data.writeBytes(DigestFactory.randomBytes(blockSize));
                }
            }
            byte[] plainText = rawRecord.readBytes(length);

            enc_data.writeBytes(plainText);
            // The MAC covers only the plaintext, not the explicit IV, and uses the next write
            // sequence number.
            appendRecordMac(plainText, enc_data, activeState.writeState.nextCounter(), contentType);

            if (!activeState.writeState.cipher.isStream()) {
                // The padding plus its length byte bring the data to a multiple of the block. For
                // example, with a 16-byte block and 37 bytes of IV, data and MAC: totalLen 38
                // gives padLen 10, so ten bytes of 10 and a final 10 make 48 bytes. When totalLen
                // is already a multiple, padLen is 0 and only the length byte is added.
                int totalLen = enc_data.getLength() + 1;
                int padLen = blockSize - (totalLen % blockSize);
                if (padLen == blockSize) {
                    padLen = 0;
                }
                for (int i = 0; i < padLen; i++) {
                    enc_data.writeByteValue(padLen);
                }
                enc_data.writeByteValue(padLen);
            }
            byte[] newData = activeState.writeState.cipher.encrypt(enc_data.toByteArray());
            PacketBuffer newRecord = newRecordBuffer(contentType, pv);
            newRecord.writeShortValue(newData.length);
            newRecord.writeBytes(newData);

            sendRecordRaw(newRecord);
        }
    }

    /**
     * Either appends to the flight being collected or hands the bytes to the listener as one
     * transfer; with neither present the record is dropped.
     */
    private void sendRecordRaw(PacketBuffer newRecord) {
        byte[] rawData = newRecord.getBuffer();
        int length = newRecord.getLength();

        if (plainBuffer == null) {
            if (listener != null) {
                listener.transfer(rawData, 0, length, 1, length);
            }
        } else {
            plainBuffer.writeBytesRange(rawData, 0, length);
        }
    }

    /**
     * Writes only type and version; callers append the 2-byte length themselves.
     */
    private PacketBuffer newRecordBuffer(byte contentType, short pv) {
        PacketBuffer newRecord = new PacketBuffer();
        newRecord.writeByte(contentType);
        newRecord.writeShort(pv);
        return newRecord;
    }

    /**
     * Leaves a zero 3-byte length that fillRecordHeader overwrites once the body is complete.
     */
    private PacketBuffer newRecordOfType(byte handshakeType) {
        PacketBuffer handshakeRecord = new PacketBuffer();
        handshakeRecord.writeByte(handshakeType);
        handshakeRecord.write3Byte(0);
        return handshakeRecord;
    }

    /**
     * Reads a length prefix of sizeBytes bytes, then values of intSize bytes until that many bytes
     * are consumed. It returns the bytes consumed including the prefix. Example: 00 04 00 17 00 18
     * with sizes 2 and 2 adds 23 and 24 and returns 6. Callers compare the result with the data
     * length, and a total that is not a multiple of intSize makes the read run past it and the
     * comparison fail.
     */
    private static int readIntVector(PacketBuffer buf, int sizeBytes, int intSize, Vector output) {
        int total;
        int read = 0;
        switch (sizeBytes) {
            case 1: total = buf.readByte(); break;
            case 2: total = buf.readShort(); break;
            case 3: total = buf.read3Byte(); break;
            case 4: total = buf.readInt(); break;
            default: throw new PacketException("Invalid sizeBytes=" + sizeBytes);
        }
        while (read < total) {
            switch (intSize) {
                case 1: output.add(Integer.valueOf(buf.readByte())); read += intSize; break;
                case 2: output.add(Integer.valueOf(buf.readShort())); read += intSize; break;
                case 3: output.add(Integer.valueOf(buf.read3Byte())); read += intSize; break;
                case 4: output.add(Integer.valueOf(buf.readInt())); read += intSize; break;
                default: throw new PacketException("Invalid intSize=" + intSize);
            }
        }

        return read + sizeBytes;
    }

    /**
     * Reads a prefixed list of [type][length][data] items, as in TLS extension blocks, and
     * collects types and bodies in parallel vectors. typeSize 0 means items have no type field. It
     * returns the bytes consumed including the prefix. Example: prefix 2, total 8 and one item of
     * type 43 with 4 data bytes move i4 through 2, 4, 6 and 10, which ends the loop at total + 2.
     */
    private static int readItemVector(PacketBuffer buf, int sizeBytes, int typeSize, int itemLenSize, Vector typeIds, Vector dataItems) {
        int total;
        int i4 = 0;
        switch (sizeBytes) {
            case 1: total = buf.readByte(); break;
            case 2: total = buf.readShort(); break;
            case 3: total = buf.read3Byte(); break;
            case 4: total = buf.readInt(); break;
            default: throw new PacketException("Invalid sizeBytes=" + sizeBytes);
        }
        i4 += sizeBytes;
        while (i4 < total + sizeBytes) {
            int itemLen;
            switch (typeSize) {
                case 0: break;
                case 1: typeIds.add(Integer.valueOf(buf.readByte())); break;
                case 2: typeIds.add(Integer.valueOf(buf.readShort())); break;
                case 3: typeIds.add(Integer.valueOf(buf.read3Byte())); break;
                case 4: typeIds.add(Integer.valueOf(buf.readInt())); break;
                default: throw new PacketException("Invalid typeSize=" + typeSize);
            }
            i4 += typeSize;
            switch (itemLenSize) {
                case 1: itemLen = buf.readByte(); break;
                case 2: itemLen = buf.readShort(); break;
                case 3: itemLen = buf.read3Byte(); break;
                case 4: itemLen = buf.readInt(); break;
                default: throw new PacketException("Invalid itemLenSize=" + itemLenSize);
            }
            i4 += itemLenSize;
            byte[] pIs = buf.readBytes(itemLen);
            i4 += itemLen;
            dataItems.add(pIs);
        }

        return i4;
    }

    /**
     * Checks the TLS 1.3 EncryptedExtensions a client receives. Only server_name (0) and
     * supported_groups (10) are accepted, and any other type aborts with alert 47
     * (illegal_parameter). It then sets state 31, which handleCertificate and
     * handleCertificateRequest13 expect, and returns the bytes read so the caller can compare them
     * with the message length.
     */
    private int parseExtensions(PacketBuffer handshakeReq) throws Exception {
        Vector extensions = new Vector();
        Vector extensionData = new Vector();
        int length = readItemVector(handshakeReq, 2, 2, 2, extensions, extensionData);

        for (int i = 0; i < extensions.size(); i++) {
            int extension = (Integer) extensions.get(i);

            switch (extension) {
                case 0: {
                    byte[] extension_set_data = (byte[]) extensionData.get(i);
                    if (extension_set_data.length > 0) {
                        // The server_name body is walked only to step over it; its value is not
                        // used.
                        PacketBuffer sni = new PacketBuffer(extension_set_data);
                        sni.readShort();
                        sni.readByte();
                        sni.readBytes(sni.readShort());
                    }
                    break;
                }
                case 1:
                    failWith(47, "Unsupported extension: EXT_MAX_FRAGMENT_LENGTH");
                    break;
                case 10: {
                    byte[] extension_data = (byte[]) extensionData.get(i);
                    // A supported_groups body must be exactly one well-formed 2-byte list, else
                    // alert 50 (decode_error).
                    if (readIntVector(new PacketBuffer(extension_data), 2, 2, new Vector()) != extension_data.length) {
                        failWith(50, "Invalid EXT_SUPPORTED_GROUPS size.");
                    }
                    break;
                }
                case 14:
                    failWith(47, "Unsupported extension: EXT_USE_SRTP");
                    break;
                case 15:
                    failWith(47, "Unsupported extension: EXT_HEARTBEAT");
                    break;
                case 16:
                    failWith(47, "Unsupported extension: EXT_ALPN");
                    break;
                case 19:
                    failWith(47, "Unsupported extension: EXT_CLIENT_CERTIFICATE_TYPE");
                    break;
                case 42:
                    failWith(47, "Unsupported extension: EXT_EARLY_DATA");
                    break;
                default:
                    failWith(47, "Unsupported extension: " + extension);
                    break;
            }
        }
        connState = 31;

        return length;
    }

    /**
     * Reads a NewSessionTicket and discards it: lifetime and age fields (4 + 4 bytes), a nonce
     * from draft 32532 on, the ticket and its extensions. It returns the total bytes read so the
     * caller can check them against the message length.
     */
    private int parseNewSessionTicket(PacketBuffer message) {
        int len = 0;
        message.readInt();
        len += 4;
        message.readInt();
        len += 4;
        if (ConnectionState3.isAtLeastDraft(pendingState.version, 32532)) {
            byte ctxlen = message.readByte();
            len++;
            message.readBytes(ctxlen);
            len += ctxlen;
        }
        short ticket_len = message.readShort();
        len += 2;
        return len + message.readBytes(ticket_len).length + readItemVector(message, 2, 2, 2, new Vector(), new Vector());
    }

    /**
     * Handles one complete record. Once connState is 20, the whole record, header included, goes
     * to the listener without parsing or decryption.
     */
    private void processRecord(PacketBuffer rawRecord) throws Exception {
        PacketBuffer decrypted = rawRecord;

        if (connState == 20) {
            deliverToListener(decrypted.getBuffer(), 0, decrypted.getLength());
            return;
        }
        byte contentType = decrypted.getByte(0);

        // In TLS 1.3 only type-23 records are encrypted. Plaintext alerts, ChangeCipherSpec and
        // early handshake records are read as they are.
        if (activeState != null && activeState.isReadEncrypted() && (!tls13Mode || contentType == 23)) {
            decrypted = decryptRecord(decrypted);
        }

        // This default only matters on the continuation path; otherwise the header read below
        // replaces it.
        short pv = (activeState != null) ? activeState.version : (pendingState != null ? pendingState.version : defaultProtocolVersion());
        int packetLength;

        // Joins the saved partial handshake message with this record's body (bytes after the
        // 5-byte header) and forces the handshake content type, so a message split across records
        // is parsed whole.
        if (pendingHandshake != null) {
            byte[] full = TlsUtils.concat(pendingHandshake, decrypted.getBytesFrom(5));
            decrypted = new PacketBuffer(full);
            contentType = 22;
            packetLength = full.length;
            pendingHandshake = null;
        } else {
            contentType = decrypted.readByte();
            pv = decrypted.readShort();
            packetLength = decrypted.readShort();
        }

        switch (contentType) {
            case 20:
                handleChangeCipherSpec();
                break;
            case 21:
                handleAlert(decrypted);
                break;
            case 22:
                processHandshakeMessages(decrypted, packetLength);
                break;
            case 23:
                handleAppData(decrypted, packetLength);
                break;
            default:
                // In state 2 a server may receive an SSL 2.0-format ClientHello, whose first byte
                // is not a TLS content type; any other unknown type is an error.
                if (connState == 2) {
                    processSsl2Record(rawRecord);
                    break;
                }
                throw new PacketException(278, "SSL data packet with unknown Content Type");
        }
    }

    /**
     * processRecord already consumed 5 bytes, so the buffer is rewound to read the SSL 2.0
     * two-byte header. Its low 15 bits are the message length. Only message type 1 (ClientHello)
     * is accepted; it starts a new transcript with the body that follows the 2-byte header.
     */
    private void processSsl2Record(PacketBuffer record) throws Exception {
        record.rewind();
        int msgLen = record.readShort() & 0x7fff;
        byte msgType = record.readByte();
        switch (msgType) {
            case 1:
                handshakeBuffer = new PacketBuffer();
                recordHandshakeData(msgType, record, 2, msgLen);
                handleSsl2ClientHello(record);
                return;
            default:
                throw new PacketException(278, "SSL 2.0 not supported");
        }
    }

    /**
     * Type 0 (HelloRequest) never enters the transcript; every other type is appended from offset
     * for packetLength bytes.
     */
    private void recordHandshakeData(byte msgType, PacketBuffer msg, int offset, int packetLength) {
        if (msgType == 0) {
            return;
        }
        handshakeBuffer.writeBytesRange(msg.getBuffer(), offset, packetLength);
    }

    /**
     * Builds a TLS 1.3 style per-record nonce: the 64-bit sequence number, big-endian, is XORed
     * into the last 8 bytes of a copy of the IV. For example, a 12-byte IV and seq 1 change only
     * the last byte, by XOR with 1.
     */
    byte[] xorSequenceNumber(byte[] iv, long seq) {
        byte[] oNonce = StringUtil5.copyOf(iv);
        for (int i = 0; i < 8; i++) {
            oNonce[oNonce.length - i - 1] ^= (byte) ((seq >> (i * 8)) & 0xFF);
        }
        return oNonce;
    }

    /**
     * Returns a new plaintext record, rewound to its header. AEAD ciphers authenticate with the
     * tag before any data is returned, and every AEAD failure becomes alert 20 (bad_record_mac)
     * with one generic message. CBC and stream ciphers check padding and MAC by hand.
     */
    private PacketBuffer decryptRecord(PacketBuffer rawRecord) throws Exception {
        PacketBuffer newRecord = new PacketBuffer();

        byte contentType = rawRecord.readByte();
        short pv = rawRecord.readShort();
        short length = rawRecord.readShort();

        if (activeState.readState.cipher.isAead()) {

            PacketBuffer nonce = new PacketBuffer();
            PacketBuffer additional_data = new PacketBuffer();
            byte[] encryptedData;
            byte[] tag;

            if (tls13Mode) {
                // A TLS 1.3 record must be longer than the tag, because even empty content carries
                // one content-type byte.
                if (length <= activeState.readState.cipher.getAeadTagLength()) {
                    sendAlert(2, 50);
                    throw new PacketException(286, "AEAD encrypted packet is too short.");
                }
                // nonce = sequence number XOR read IV
                byte[] read_iv = activeState.readState.getOutput();
                byte[] enc_seq_num = xorSequenceNumber(read_iv, activeState.readState.nextCounter());

                nonce.writeBytes(enc_seq_num);
                // Everything except the trailing tag is ciphertext; the nonce comes from the read
                // sequence number XORed into the read IV.
                encryptedData = rawRecord.readBytes(rawRecord.getRemaining() - activeState.readState.cipher.getAeadTagLength());
                tag = rawRecord.readBytes(activeState.readState.cipher.getAeadTagLength());
            } else {
                // TLS 1.2 AEAD records carry an 8-byte explicit nonce, then ciphertext, then tag.
                // For example, length 40 with a 16-byte tag leaves 16 bytes of plaintext.
                if (length < 8 + activeState.readState.cipher.getAeadTagLength()) {
                    sendAlert(2, 50);
                    throw new PacketException(286, "AEAD encrypted packet is too short.");
                }
                long encCount = activeState.readState.nextCounter();
                byte[] explicitNonce = rawRecord.readBytes(8);
                int encryptedDataLength = length - 8 - activeState.readState.cipher.getAeadTagLength();

                nonce.writeBytes(activeState.readState.cipher.getIv());
                nonce.writeBytes(explicitNonce);

                // The additional data must match what the sender built: seq, type, version and
                // plaintext length, not the record length.
                additional_data.writeLong(encCount);
                additional_data.writeByte(contentType);
                additional_data.writeShort(pv);
                additional_data.writeShortValue(encryptedDataLength);

                encryptedData = rawRecord.readBytes(encryptedDataLength);
                tag = rawRecord.readBytes(activeState.readState.cipher.getAeadTagLength());
            }

            try {
                activeState.readState.cipher.initAeadParams(nonce.toByteArray(), additional_data.toByteArray(), tag);
                debugHexDump("AEAD decrypt Nonce", nonce.toByteArray());
                debugHexDump("AEAD decrypt additional_data", additional_data.toByteArray());
                debugHexDump("AEAD decrypt tag", tag);
                debugHexDump("AEAD encrypt Key", activeState.readState.cipher.getParams());
                debugHexDump("AEAD encrypted data", encryptedData);
                byte[] plainText = activeState.readState.cipher.decrypt(encryptedData);

                if (tls13Mode) {
                    // strip zero padding; the last non-zero byte is the real content type
                    int zero_padding_len = 0;
                    // Trailing zero bytes are padding. The last nonzero byte is the real content
                    // type, and what precedes it is the content.
                    for (int i = plainText.length - 1; i >= 0 && plainText[i] == 0; i--) {
                        zero_padding_len++;
                    }
                    byte realContentType = plainText[plainText.length - zero_padding_len - 1];
                    debugLog("Data realContentType:" + realContentType);
                    plainText = StringUtil5.copyOfRange(plainText, 0, plainText.length - zero_padding_len - 1);
                    newRecord.writeByte(realContentType);
                } else {
                    newRecord.writeByte(contentType);
                }
                newRecord.writeShort(pv);
                debugHexDump("AEAD decrypt plaintext", plainText);

                newRecord.writeShortValue(plainText.length);
                newRecord.writeBytes(plainText);
            } catch (Exception ex) {
                debugLog("AEAD decrypt failed. (" + PacketException.messageOf(ex) + ")");
                sendAlert(2, 20);
                throw new PacketException(286, "AEAD decrypt failed.");
            }
        } else {
            newRecord.writeByte(contentType);
            newRecord.writeShort(pv);

            byte[] encryptedData = rawRecord.readBytes(length);
            byte[] newData = activeState.readState.cipher.decrypt(encryptedData);
            int newLen = newData.length;
            byte padLen = 0;
            int padSize = 0;

            if (!activeState.readState.cipher.isStream()) {
                // The last decrypted byte gives the padding length, which must be non-negative and
                // smaller than the data.
                padLen = newData[newLen - 1];
                if (padLen < 0 || padLen >= newLen) {
                    sendAlert(2, 20);
                    throw new PacketException(286, "Invalid padding found in encrypted packet");
                }
                if (activeState.usesExplicitIv()) {
                    padSize += activeState.readState.cipher.getNonceSize();
                }
            }
            // getCipherKeySize supplies the MAC length used here.
            int macSize = activeState.readState.cipher.getCipherKeySize();

            // Data length excludes MAC, padding and the padding-length byte. Example: 64 decrypted
            // bytes, a 20-byte MAC, padLen 11 and a 16-byte explicit IV give truncLen 32. The data
            // is bytes 16 to 31, the MAC bytes 32 to 51 and the padding bytes 52 to 63.
            int truncLen = newLen - macSize - (activeState.readState.cipher.isStream() ? 0 : padLen + 1);

            long msgCount = activeState.readState.nextCounter();
            // The MAC is computed over the data after the explicit IV and uses the next read
            // sequence number, which advances even if the checks below fail.
            byte[] macCheck = computeRecordMac(activeState.readState, newData, padSize, truncLen - padSize, msgCount, contentType);

            // The padding contents are only checked for TLS; SSL 3.0 leaves them arbitrary.
            if (!activeState.readState.cipher.isStream() && activeState.isTls()) {
                for (int i = newLen - 2; i > newLen - 1 - padLen; i--) {
                    if (newData[i] != padLen) {
                        sendAlert(2, 20);
                        throw new PacketException(286, "Invalid padding found in encrypted packet");
                    }
                }
            }
            for (int i = 0; i < macSize; i++) {
                if (newData[truncLen + i] != macCheck[i]) {
                    sendAlert(2, 20);
                    throw new PacketException(286, "Invalid MAC found in encrypted packet");
                }
            }

            newRecord.writeShortValue(truncLen - padSize);
            newRecord.writeBytesRange(newData, padSize, truncLen - padSize);
        }
        newRecord.rewind();
        return newRecord;
    }

    /**
     * Saves bytes after startPos for the next receive(), or clears the saved tail when none
     * remain.
     */
    private void storeLeftover(PacketBuffer fullData, int startPos) {
        if (fullData.getLength() - startPos == 0) {
            pendingRecord = null;
        } else {
            pendingRecord = fullData.getBytesFrom(startPos);
        }
    }

    /**
     * Returns the next complete record at startPos, or null after saving the incomplete tail. TLS
     * records need the 5-byte header and then header length + 5 bytes. A client treats any other
     * first byte as an error. A server reads an SSL 2.0 header: for example, bytes 80 2E declare a
     * 46-byte body, so 48 bytes are needed.
     */
    private PacketBuffer extractRecord(PacketBuffer fullData, int startPos) throws PacketException {
        int available = fullData.getLength() - startPos;
        if (available < 5) {
            storeLeftover(fullData, startPos);
            return null;
        }
        if (TlsUtils.isRecordContentType(fullData.getByte(startPos))) {
            int payloadLen = fullData.getShortAt(startPos + 3);
            if (available < payloadLen + 5) {
                storeLeftover(fullData, startPos);
                return null;
            }
            return new PacketBuffer(fullData.getBuffer(), startPos, payloadLen + 5);
        }
        if (isClient) {
            throw new PacketException(276, "Unrecognized SSL packet data received.");
        }
        // SSL 2.0 record header
        int payloadLen = fullData.getShortAt(0) & 0x7FFF;
        if (available < payloadLen + 2) {
            storeLeftover(fullData, startPos);
            return null;
        }
        return new PacketBuffer(fullData.getBuffer(), startPos, payloadLen + 2);
    }

    /**
     * Every loop exit through a null record goes through extractRecord, which has already saved or
     * cleared pendingRecord. If the buffer ends exactly on a record boundary, the tail is cleared.
     */
    private void processRecords(PacketBuffer fullData) throws Exception {
        int currPos = 0;

        while (true) {
            PacketBuffer msgRecord = extractRecord(fullData, currPos);
            if (msgRecord == null || msgRecord.getLength() == 0) {
                break;
            }
            currPos += msgRecord.getLength();
            processRecord(msgRecord);
        }
    }

    /**
     * Delivers decrypted application data while respecting how much the listener takes. If older
     * pendingInput is still not fully accepted, the new data is queued behind it and nothing more
     * is delivered now. Any part of this record the listener refuses becomes the new pendingInput.
     */
    private void handleAppData(PacketBuffer handshakeReq, int packetLength) throws PacketException {
        if (this.listener != null) {
            int bytesWritten;
            int offset = handshakeReq.getPosition();
            byte[] buffer = handshakeReq.getBuffer();
            if (pendingInput != null) {
                bytesWritten = deliverToListener(pendingInput, 0, pendingInput.length);
                if (bytesWritten < pendingInput.length) {
                    PacketBuffer nextInput = new PacketBuffer(pendingInput.length - bytesWritten + packetLength);
                    nextInput.writeBytesRange(pendingInput, bytesWritten, pendingInput.length - bytesWritten);
                    nextInput.writeBytesRange(buffer, offset, packetLength);
                    pendingInput = nextInput.getBuffer();
                    return;
                }
            }
            bytesWritten = deliverToListener(buffer, offset, packetLength);
            if (bytesWritten < packetLength) {
                pendingInput = StringUtil5.copyOfRange(buffer, offset + bytesWritten, packetLength - bytesWritten);
            } else {
                pendingInput = null;
            }
        }
    }

    /**
     * With no listener all bytes count as consumed, so nothing is queued.
     */
    private int deliverToListener(byte[] buffer, int offset, int packetLength) {
        if (listener != null) {
            return listener.readBytes(buffer, offset, packetLength);
        }
        return packetLength;
    }

    /**
     * Makes one more delivery attempt; whatever the listener refuses this time is not kept.
     */
    private void flushPendingInput() {
        if (listener != null && pendingInput != null) {
            deliverToListener(pendingInput, 0, pendingInput.length);
        }
    }

    private void recordAlert(PacketBuffer alertData) {
        recordHandshakeData((byte) 21, alertData, 0, alertData.getLength());
    }

    /**
     * Reads level and description. close_notify (0) delivers queued input, answers with its own
     * close_notify unless already in state 20, and moves to state 20. A failure to send that reply
     * is ignored so the close still completes. Fatal alerts go to handleError, which reports and
     * may close but does not throw; warnings are only logged.
     */
    private void handleAlert(PacketBuffer handshakeMessage) throws Exception {
        byte level = handshakeMessage.readByte();
        byte description = handshakeMessage.readByte();
        String alertName = TlsUtils.alertName(description, tls13Mode);
        // In TLS 1.3 mode an alert with description 1 is also appended to the transcript.
        if (tls13Mode && description == 1) {
            recordAlert(handshakeMessage);
        }

        if (description == 0) {
            flushPendingInput();

            logMessage("Received ALERT_CLOSE_NOTIFY, closing SSL connection");
            if (connState != 20) {
                try {
                    this.sendAlert(1, 0);
                } catch (PacketException ex) {
                }
            }
            connState = 20;
            return;
        }
        if (level == 2) {
            this.handleError(new PacketException(286, "Received fatal alert: " + alertName));
        } else {
            logMessage("Warning Alert: " + alertName);
        }
    }

    /**
     * Switches only the read side to the pending keys, with its sequence number reset to 0. The
     * write side switched earlier, in sendChangeCipherSpec. activeState must exist here; a server
     * creates it in sendServerFlight, and a client gets it when sending its own ChangeCipherSpec
     * or when resuming.
     */
    private void handleChangeCipherSpec() throws Exception {
        activeState.readState = pendingState.readState;
        activeState.readState.reset();
        logMessage("ChangeCipherSpec message received. " +
            "Switching read context");
        activeState.copyFrom(pendingState);
        activeState.initHandshakeDigests();
    }

    /**
     * Splits one record body into handshake messages using each 4-byte header. A message that
     * fills the rest is processed in place, a shorter one is copied out first, and a longer one is
     * saved from its start for the next record. Example: 100 bytes holding messages of 60 and 40
     * are processed as one copy and then in place.
     */
    private void processHandshakeMessages(PacketBuffer handshakeReq, int packetLength) throws Exception {
        int allDataLen = packetLength;
        while (allDataLen > 0) {
            int msbstart = handshakeReq.getPosition();
            int msgLen = handshakeReq.get3ByteAt(msbstart + 1) + 4;
            if (msgLen == allDataLen) {
                processHandshakeMessage(handshakeReq);
                pendingHandshake = null;
                allDataLen -= msgLen;
            } else if (msgLen < allDataLen) {
                byte[] msgData = handshakeReq.readBytes(msgLen);
                processHandshakeMessage(new PacketBuffer(msgData));
                pendingHandshake = null;
                allDataLen -= msgLen;
            } else {
                // incomplete message: keep the rest until the next record arrives
                pendingHandshake = handshakeReq.getBytesFrom(msbstart);
                allDataLen = 0;
            }
        }
    }

    /**
     * Dispatches by handshake type and keeps the transcript in protocol order. Most messages are
     * recorded before handling, but CertificateVerify (15) and Finished (20) are verified first,
     * because their check must cover only the messages before them. NewSessionTicket (4) is parsed
     * but never recorded.
     */
    private void processHandshakeMessage(PacketBuffer handshakeReq) throws Exception {
        int msbstart = handshakeReq.getPosition();
        byte msgType = handshakeReq.readByte();
        int maybeLen = handshakeReq.read3Byte();
        int packetLength = maybeLen + 4;

        switch (msgType) {
            case 0:
                handleHelloRequest(handshakeReq, maybeLen);
                break;
            case 1:
                // A ClientHello restarts the transcript, except for the second ClientHello after a
                // TLS 1.3 retry, which must follow the message_hash entry.
                if (!tls13Mode || pendingState == null || !pendingState.helloRetried) {
                    handshakeBuffer = new PacketBuffer();
                }
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                debugHexDump("ClientHello", handshakeReq.getBytesAt(msbstart, packetLength));
                handleClientHello(handshakeReq, maybeLen);
                break;
            case 2:
                debugHexDump("ServerHello", handshakeReq.getBytesAt(msbstart, packetLength));
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                handleServerHello(handshakeReq, maybeLen);
                break;
            case 4:
                debugHexDump("NEW_SESSION_TICKET", handshakeReq.getBytesAt(msbstart, packetLength));
                if (parseNewSessionTicket(handshakeReq) != maybeLen) {
                    failWith(50, "Invalid NEW_SESSION_TICKET length.");
                }
                break;
            case 6:
                debugHexDump("Tls_1_3_HELLO_RETRY_REQUEST", handshakeReq.getBytesAt(msbstart, packetLength));
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                handleHelloRetryRequest(handshakeReq, maybeLen);
                break;
            case 8:
                debugHexDump("EncryptedExtensions", handshakeReq.getBytesAt(msbstart, packetLength));
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                if (parseExtensions(handshakeReq) != maybeLen) {
                    failWith(50, "Invalid Encrypted Extensions length.");
                }
                break;
            case 11:
                debugHexDump("CERTIFICATE", handshakeReq.getBytesAt(msbstart, packetLength));
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                handleCertificate(handshakeReq, maybeLen);
                break;
            case 12:
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                handleServerKeyExchange(handshakeReq, maybeLen);
                break;
            case 13:
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                if (tls13Mode) {
                    handleCertificateRequest13(handshakeReq, maybeLen);
                    break;
                }
                handleCertificateRequest(handshakeReq, maybeLen);
                break;
            case 14:
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                handleServerHelloDone(maybeLen);
                break;
            case 15:
                debugHexDump("CERTIFICATE_VERIFY", handshakeReq.getBytesAt(msbstart, packetLength));
                handleCertificateVerify(handshakeReq, maybeLen);
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                break;
            case 16:
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                handleClientKeyExchange(handshakeReq, maybeLen);
                // A server derives its key block as soon as the ClientKeyExchange has produced the
                // master secret.
                deriveKeyBlock(pendingState);
                break;
            case 20:
                debugHexDump("FINISHED", handshakeReq.getBytesAt(msbstart, packetLength));
                verifyFinished(handshakeReq, maybeLen);
                recordHandshakeData(msgType, handshakeReq, msbstart, packetLength);
                // For TLS 1.3 the transcript now ends with the peer's Finished. A client derives
                // application keys from it, may send Certificate and CertificateVerify, and sends
                // its Finished. Both sides then install the application keys.
                if (tls13Mode) {
                    if (pendingState.isClient) {
                        deriveTls13Keys(false);
                        if (pendingState.certificateRequested) {
                            sendCertificate();
                            sendCertificateVerify();
                        }
                        sendFinished(pendingState);
                    }
                    activateCipherStates(pendingState);
                } else if ((isClient && resumed) || (!isClient && !resumed)) {
                    sendChangeCipherSpec();
                    sendFinished(pendingState);
                }
                finishHandshake();
                break;
            default:
                logMessage("Unexpected Handshake message: " + msgType);
                break;
        }
    }

    /**
     * Derives TLS 1.3 application traffic secrets, the exporter secret, and the key and IV for
     * each direction. It hashes the transcript so far and expands from activeState.masterSecret.
     * The results are stored in activeState, and activateCipherStates installs them later.
     * isClientSide only picks which cipher supplies the hash algorithm. Version 32530 uses the
     * draft label set.
     */
    private void deriveTls13Keys(boolean isClientSide) throws Exception {
        byte[] hsMessages = getHandshakeMessages();
        debugHexDump("data for h4, hsMessages", hsMessages);
        byte[] h4 = activeState.hashHandshake(hsMessages);
        debugHexDump("h4", h4);

        boolean tls13Draft79 = activeState.version == 32530;
        CipherSuite suite = activeState.getFinishedCipher(isClientSide);

        byte[] c_ap_traffic = CipherSuite.deriveKey(suite.getHashAlgorithm(), activeState.masterSecret, (tls13Draft79 ? TlsUtils.LABEL_C_AP_TRAFFIC_DRAFT : TlsUtils.LABEL_C_AP_TRAFFIC), h4, (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("context.Tls13_ClientTrafficSecret", c_ap_traffic);

        byte[] s_ap_traffic = CipherSuite.deriveKey(suite.getHashAlgorithm(), activeState.masterSecret, (tls13Draft79 ? TlsUtils.LABEL_S_AP_TRAFFIC_DRAFT : TlsUtils.LABEL_S_AP_TRAFFIC), h4, (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("context.Tls13_ServerTrafficSecret", s_ap_traffic);

        activeState.exporterSecret = CipherSuite.deriveKey(suite.getHashAlgorithm(), activeState.masterSecret, TlsUtils.LABEL_EXP_MASTER, h4, (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("context.Tls13_ExportSecret", activeState.exporterSecret);

        activeState.clientTrafficKey = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), c_ap_traffic, StringUtil5.toAsciiBytes("key"), EmptyBytes2.EMPTY_BYTES, suite.getKeyLength(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("context.Tls13_ClientTrafficKey", activeState.clientTrafficKey);

        activeState.clientTrafficIv = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), c_ap_traffic, StringUtil5.toAsciiBytes("iv"), EmptyBytes2.EMPTY_BYTES, suite.getNonceSize(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("context.Tls13_ClientTrafficIV", activeState.clientTrafficIv);

        activeState.serverTrafficKey = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), s_ap_traffic, StringUtil5.toAsciiBytes("key"), EmptyBytes2.EMPTY_BYTES, suite.getKeyLength(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("context.Tls13_ServerTrafficKey", activeState.serverTrafficKey);

        activeState.serverTrafficIv = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), s_ap_traffic, StringUtil5.toAsciiBytes("iv"), EmptyBytes2.EMPTY_BYTES, suite.getNonceSize(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("context.Tls13_ServerTrafficIV", activeState.serverTrafficIv);
    }

    /**
     * Honoured only in state 10. When renegotiation is on, a new ClientHello is sent; HelloRequest
     * itself never enters the transcript.
     */
    private void handleHelloRequest(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("HelloRequest message received; " +
            "server wants to renegotiate connection");

        // HelloRequest is only honoured once the connection is established
        if (this.connState != 10) {
            return;
        }
        if (!isRenegotiationEnabled()) {
            logMessage("Renegotiate is disabled. Send NO_RENEGOTIATION " +
                "alert message.");
            sendAlert(1, 100);
            return;
        }
        sendClientHello();
    }

    /**
     * Handles the separate retry message of earlier TLS 1.3 drafts (type 6), which is allowed once
     * per handshake. After a 2-byte version it reads the extensions, which must fill the message
     * exactly. The group named in the first key_share (51 or 40) must be one of the eight fixed
     * group names. It is stored as retryGroup and a new ClientHello is sent offering only that
     * group.
     */
    private void handleHelloRetryRequest(PacketBuffer handshakeReq, int packetLength) throws Exception {
        if (pendingState.helloRetried) {
            failWith(10, "HELLO_RETRY_REQUEST can only be sent once.");
        }

        pendingState.helloRetried = true;
        handshakeReq.readShort();
        int consumed = 2;
        Vector v = new Vector();
        Vector vd = new Vector();
        if (consumed + readItemVector(handshakeReq, 2, 2, 2, v, vd) != packetLength) {
            failWith(50, "Invalid length of HELLO_RETRY_REQUEST");
        }
        int groupid = 0;
        for (int i = 0; i < v.size(); i++) {
            int extension = (Integer) v.get(i);
            if (extension == 51 || extension == 40) {
                byte[] data = (byte[]) vd.get(i);
                // The key_share body of a retry request holds just the 2-byte selected group.
                groupid = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
                break;
            }
        }
        if (groupid == 0) {
            failWith(50, "Cannot find group id in HELLO_RETRY_REQUEST");
        }

        boolean found = false;
        String[] keyShareGroup = StringUtil5.split("ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192",
                ",", true, false);
        for (int i = 0; i < keyShareGroup.length; i++) {
            if (TlsUtils.groupId(keyShareGroup[i]) == groupid) {
                found = true;
                break;
            }
        }
        if (!found) {
            failWith(50, "Cannot find a matching group id in HELLO_RETRY_REQUEST, the selected groupid is: " + groupid);
        }
        pendingState.retryGroup = groupid;
        sendClientHello();
    }

    /**
     * Server side of ClientHello. It checks renegotiation and state, negotiates the version, and
     * looks up the session id, choosing a new random id on a cache miss. It requires the null
     * compression method and scans extensions for groups, signature schemes, key shares, versions
     * and PSK modes. It then selects a cipher suite and prepares the key exchange. Without a
     * usable TLS 1.3 key share it sends HelloRetryRequest instead of the flight; otherwise it
     * sends the server flight.
     */
    private void handleClientHello(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("ClientHello message received");

        if (this.connState == 10 && !isRenegotiationEnabled()) {
            logMessage("Renegotiate is disabled. Send NO_RENEGOTIATION " +
                "alert message.");
            sendAlert(1, 100);
            return;
        }
        if (this.connState != 10 && this.connState != 2) {
            unexpectedMessage("ClientHello");
        }

        logMessage(describeEnabledVersions());
        if (!tls13Mode || pendingState == null || !pendingState.helloRetried) {
            pendingState = newConnectionState();
        }

        short protocol_version = handshakeReq.readShort();
        pendingState.clientVersion = protocol_version;

        protocol_version = negotiateVersion(protocol_version);
        pendingState.version = protocol_version;

        pendingState.clientRandom = handshakeReq.readBytes(32);

        byte[] session_id = handshakeReq.readBytes(handshakeReq.readByte());
        SessionKey sessionInfo = lookupSession(session_id);
        if (sessionInfo == null) {
            session_id = newRandom32();
        }

        int i;
        // The suite list length is in bytes, 2 per suite.
        int[] offeredSuites = new int[handshakeReq.readShort() / 2];
        for (i = 0; i < offeredSuites.length; i++) {
            offeredSuites[i] = handshakeReq.readShort() & 0xFFFF;
        }

        logMessage(formatCipherSuites(offeredSuites));

        byte[] allowedCompressionMethods = handshakeReq.readBytes(handshakeReq.readByte());
        // 0xFF marks that no null (0) compression method was found; any other method is refused
        // with alert 40.
        byte selectedCompressionMethod = (byte) 0xFF;
        for (i = 0; i < allowedCompressionMethods.length; i++) {
            if (allowedCompressionMethods[i] == 0) {
                selectedCompressionMethod = allowedCompressionMethods[i];
                break;
            }
        }
        if (selectedCompressionMethod != 0) {
            sendAlert(2, 40);
            throw new PacketException(278, "Could not agree on a compression method");
        }

        Vector extensions = new Vector();
        Vector extensionData = new Vector();

        int extensionLen = handshakeReq.getRemaining();
        // When extensions are present, their block must run exactly to the end of the message.
        if (extensionLen > 0 && readItemVector(handshakeReq, 2, 2, 2, extensions, extensionData) != extensionLen) {
            failWith(50, "Invalid Extensions.");
        }

        Vector clientSelectedGroupIds = new Vector();
        Vector clientPublicKeys = new Vector();
        Vector ourSupportedKeyShareGroups = new Vector();
        Vector ourSupportedEcGroups = new Vector();

        int sigSel = 0;
        for (i = 0; i < extensions.size(); i++) {
            int extension = (Integer) extensions.get(i);
            byte[] extension_data = (byte[]) extensionData.get(i);
            switch (extension) {
                case 10: {
                    Vector v4 = new Vector();
                    if (readIntVector(new PacketBuffer(extension_data), 2, 2, v4) != extension_data.length) {
                        failWith(50, "Invalid EXT_SUPPORTED_GROUPS");
                    }

                    // The client's groups are intersected twice, with the TLS 1.3 key-share groups
                    // and with the TLS 1.2 EC groups. Both results keep the client's order.
                    String[] groups = StringUtil5.split(keyShareGroups, ",", true, false);
                    String[] ecgroups = StringUtil5.split(ecGroups, ",", true, false);

                    for (int ii = 0; ii < v4.size(); ii++) {
                        int group = (Integer) v4.get(ii);
                        for (int j = 0; j < groups.length; j++) {
                            if (TlsUtils.groupId(groups[j]) == group) {
                                ourSupportedKeyShareGroups.add(Integer.valueOf(group));
                                break;
                            }
                        }
                        for (int j = 0; j < ecgroups.length; j++) {
                            if (TlsUtils.groupId(ecgroups[j]) == group) {
                                ourSupportedEcGroups.add(Integer.valueOf(group));
                                break;
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    Vector v4 = new Vector();
                    if (readIntVector(new PacketBuffer(extension_data), 2, 2, v4) != extension_data.length) {
                        failWith(50, "Invalid EXT_SIG_ALG");
                    }

                    Vector ourSchemes = filterSignatureSchemes(localCert, signatureSchemes13);

                    // The first client scheme, in the client's order, that the local key supports
                    // wins. It is stored as both the peer scheme and our scheme.
                    for (int ii = 0; ii < v4.size(); ii++) {
                        int sig = (Integer) v4.get(ii);
                        for (int j = 0; j < ourSchemes.size(); j++) {
                            if (sig == ((Integer) ourSchemes.get(j)).intValue()) {
                                pendingState.peerSignatureScheme = sig;
                                sigSel = sig;
                                break;
                            }
                        }
                        if (sigSel != 0) {
                            pendingState.ourSignatureScheme = sigSel;
                            break;
                        }
                    }
                    debugLog("Selected Tls13_PeerSignatureScheme:" + TlsUtils.signatureSchemeName(pendingState.peerSignatureScheme));
                    debugLog("Selected Tls13_OurSignatureScheme:" + TlsUtils.signatureSchemeName(pendingState.ourSignatureScheme));
                    break;
                }
                // Key share extension: 40 in earlier drafts and 51 later; both are read as a list
                // of group and key pairs.
                case 40:
                case 51:
                    if (readItemVector(new PacketBuffer(extension_data), 2, 2, 2, clientSelectedGroupIds, clientPublicKeys) != extension_data.length) {
                        failWith(50, "Invalid EXT_KEY_SHARE");
                    }
                    break;
                // supported_versions is scanned in the client's order, and entries equal to 772
                // are skipped. The first other entry that negotiateVersion does not reject sets
                // tls13Mode and pendingState.version, and rejected entries are passed over.
                case 43: {
                    Vector v = new Vector();
                    readIntVector(new PacketBuffer(extension_data), 1, 2, v);
                    for (int ii = 0; ii < v.size(); ii++) {
                        protocol_version = (short) (((Integer) v.get(ii)).intValue() & 0xFFFF);
                        if (protocol_version != 772) {
                            try {
                                if (!ConnectionState3.isTls13Version(protocol_version) || !isTls13Enabled()) {
                                    protocol_version = negotiateVersion(protocol_version);
                                }
                                tls13Mode = ConnectionState3.isTls13Version(protocol_version);
                                pendingState.version = protocol_version;
                                break;
                            } catch (Exception ex) {
                            }
                        }
                    }
                    break;
                }
                case 45: {
                    // psk_key_exchange_modes holds a count byte and that many mode bytes; anything
                    // left over is a decode error.
                    PacketBuffer modes = new PacketBuffer(extension_data);
                    for (int keModes = modes.readByte(); keModes > 0; keModes--) {
                        modes.readByte();
                    }
                    if (modes.getRemaining() != 0) {
                        failWith(50, "Invalid EXT_PSK_KEY_EXCHANGE_MODES");
                    }
                    break;
                }
                default:
                    break;
            }
        }

        // A configuration with exactly the TLS 1.3 bits set (0x3000) refuses clients that did not
        // negotiate TLS 1.3.
        if (enabledVersions == 0x3000 && !tls13Mode) {
            sendAlert(2, 40);
            throw new PacketException(278,
                "Could not agree on tls version. Only tls 1.3 is accepted.");
        }
        // TLS 1.3 needs a signature scheme for CertificateVerify, so finding none aborts with
        // alert 40.
        if (tls13Mode && sigSel == 0) {
            failWith(40, "Cannot find a matching signature scheme.");
        }
        CipherSuite suite = CipherSuite.select(offeredSuites, localCert, tls13Mode ? ourSupportedKeyShareGroups : ourSupportedEcGroups, authFilter, requireClientAuth, allowWeakDh, tls13Mode);
        if (suite == null) {
            sendAlert(2, 40);
            throw new PacketException(278, "Could not agree on a cipher suite");
        }

        logMessage(formatTlsVersion(protocol_version));
        logMessage("Selected Cipher Suite: " + suite);

        // When TLS 1.3 is enabled but TLS 1.2 or 1.1 is chosen, the end of the server random gets
        // a fixed sentinel. A client that also supports TLS 1.3 checks for it in
        // handleServerHello.
        if (isTls13Enabled() && !ConnectionState3.isTls13Version(protocol_version) && !tls13Mode) {
            // mark the server random with the downgrade sentinel
            byte[] sentinel = null;
            if (protocol_version == 771) {
                sentinel = TlsUtils.DOWNGRADE_TLS12;
            } else if (protocol_version == 770) {
                sentinel = TlsUtils.DOWNGRADE_TLS11;
            }
            if (sentinel != null) {
                System.arraycopy(sentinel, 0, pendingState.serverRandom, pendingState.serverRandom.length - sentinel.length, sentinel.length);
            }
        }

        if (tls13Mode) {
            byte[] pubKey = null;
            int p = 0;
            // The chosen share is the first one the client sent whose group is in
            // ourSupportedKeyShareGroups.
            for (i = 0; i < clientPublicKeys.size(); i++) {
                int group = (Integer) clientSelectedGroupIds.get(i);
                for (int j = 0; j < ourSupportedKeyShareGroups.size(); j++) {
                    if (((Integer) ourSupportedKeyShareGroups.get(j)).intValue() == group) {
                        pubKey = (byte[]) clientPublicKeys.get(i);
                        p = group;
                        break;
                    }
                }
                if (pubKey != null) {
                    break;
                }
            }

            logMessage("Selected Group: " + TlsUtils.groupName(p));

            if (pubKey != null) {
                KeyExchange2 kex;
                // Groups 23 to 25 use ECDH; the rest are finite-field groups. Either way the
                // server makes its own key pair and stores the client's public key for the shared
                // secret.
                if (isEcGroup(p)) {
                    kex = KeyExchange2.createEcdh();
                    EcdhKeyExchange2 keyExchange = (EcdhKeyExchange2) kex;
                    keyExchange.setCurveId(p, true);
                    keyExchange.generateKeyPair();
                } else {
                    kex = KeyExchange2.createServerDh();
                    kex.initDh(false, p, true);
                }
                pendingState.keyExchange = kex;

                debugHexDump("selectedKeyShare", pubKey);
                pendingState.keyExchange.setPeerPublicKey(pubKey);
            } else {
                // no usable key share: ask the client to retry
                if (ourSupportedKeyShareGroups.size() > 0 && !pendingState.helloRetried) {
                    // From draft 32533 on, the retry request is shaped like a ServerHello. It
                    // therefore needs the session id, suite and compression in pendingState, and
                    // the transcript restarts as a message_hash entry: byte 254, two zero length
                    // bytes, one length byte, then the hash. For a 32-byte hash that is 254 0 0 32
                    // and the hash.
                    if (ConnectionState3.isAtLeastDraft(pendingState.version, 32533)) {
                        pendingState.sessionId = session_id;
                        pendingState.readState.setCipher(suite);
                        pendingState.readState.setCompression(selectedCompressionMethod);
                        pendingState.initHandshakeDigests();

                        // replace ClientHello1 with a message_hash entry in the transcript
                        byte[] current_hash = pendingState.hashHandshake(handshakeBuffer.getBuffer());
                        handshakeBuffer.clear();
                        handshakeBuffer.writeByteValue(254);
                        handshakeBuffer.writeBytes(new byte[2]);
                        handshakeBuffer.writeByteValue(current_hash.length);
                        handshakeBuffer.writeBytes(current_hash);
                    }

                    // The client is asked to retry with the first group both sides support.
                    sendHelloRetryRequest(pendingState, suite.getSuiteId(), ((Integer) ourSupportedKeyShareGroups.get(0)).intValue());
                    return;
                }
                // Reached when no common key-share group exists or a retry was already used.
                failWith(50, "Invalid key share for DHE group.");
            }
        } else if (suite.isEcc()) {
            int selectedGroup;
            // Static ECDH suites take the curve from our certificate's key. Ephemeral suites use
            // the first common EC group, and the key pair is generated later in
            // sendEcServerKeyExchange.
            if (suite.isEcdh()) {
                KeyBundle2 caps = CertUtils.getKeyInfo(localCert);
                selectedGroup = EcdhKeyExchange2.toTlsCurveId(caps.length);
            } else {
                selectedGroup = (Integer) ourSupportedEcGroups.get(0);
            }
            logMessage("Selected Group: " + TlsUtils.groupName(selectedGroup));
            KeyExchange2 kex = KeyExchange2.createEcdh();
            ((EcdhKeyExchange2) kex).setCurveId(selectedGroup, false);
            pendingState.keyExchange = kex;
        }

        // The write side gets a copy of the suite, so read and write keep separate cipher objects
        // and sequence numbers.
        pendingState.sessionId = session_id;
        pendingState.readState.setCipher(suite);
        pendingState.readState.setCompression(selectedCompressionMethod);
        pendingState.writeState.setCipher(suite.copy());
        pendingState.writeState.setCompression(selectedCompressionMethod);
        pendingState.initHandshakeDigests();

        sendServerFlight(sessionInfo);
    }

    /**
     * Signature schemes usable with the local certificate (TLS 1.3).
     */
    private static Vector filterSignatureSchemes(KeyCertificate localCert, String signatureSchemes) {
        // Keeps only the configured schemes the local key can sign with, in configured order. RSA
        // keys (type 1) keep RSA PKCS#1 and PSS schemes. EC keys (type 3) keep the ECDSA scheme
        // matching the key's curve value 0, 1 or 2, plus 2055 and 2056. Any other key type, or no
        // certificate, yields an empty list.
        String[] signatures = StringUtil5.split(signatureSchemes, ",", true, false);
        int[] scheme_ids = new int[signatures.length];
        for (int i = 0; i < signatures.length; i++) {
            scheme_ids[i] = TlsUtils.signatureSchemeId(signatures[i]);
        }

        Vector ourSupportedSigSchemes = new Vector();
        int keyType = 0;
        if (localCert != null) {
            keyType = localCert.getKeyType();
        }
        if (keyType == 1) { // RSA
            for (int i = 0; i < scheme_ids.length; i++) {
                int sig_scheme = scheme_ids[i];
                if (sig_scheme == 1025 || sig_scheme == 1281 || sig_scheme == 1537
                    || sig_scheme == 2052 || sig_scheme == 2053 || sig_scheme == 2054) {
                    ourSupportedSigSchemes.add(Integer.valueOf(sig_scheme));
                }
            }
        } else if (keyType == 3) { // EC
            int ec_curve = CertUtils.getKeyInfo(localCert).length;
            for (int i = 0; i < scheme_ids.length; i++) {
                int sig_scheme = scheme_ids[i];
                if (ec_curve == 0 && sig_scheme == 1027) {
                    ourSupportedSigSchemes.add(Integer.valueOf(sig_scheme));
                } else if (ec_curve == 1 && sig_scheme == 1283) {
                    ourSupportedSigSchemes.add(Integer.valueOf(sig_scheme));
                } else if (ec_curve == 2 && sig_scheme == 1539) {
                    ourSupportedSigSchemes.add(Integer.valueOf(sig_scheme));
                }
                if (sig_scheme == 2055 || sig_scheme == 2056) {
                    ourSupportedSigSchemes.add(Integer.valueOf(sig_scheme));
                }
            }
        }
        return ourSupportedSigSchemes;
    }

    /**
     * Builds a TLS 1.3 HelloRetryRequest. From draft 32533 on it is a ServerHello with legacy
     * version 771, the fixed retry random, the echoed session id, suite and compression. Earlier
     * drafts use message type 6 with the real version. Sending goes through sendHandshakeRecord,
     * so the message joins the transcript after the message_hash entry.
     */
    private void sendHelloRetryRequest(ConnectionState3 pendingState, int ciphersuite, int groupid) throws Exception {
        PacketBuffer handshakeReq;
        if (ConnectionState3.isAtLeastDraft(pendingState.version, 32533)) {
            handshakeReq = newRecordOfType((byte) 2);
            handshakeReq.writeShortValue(771);
            handshakeReq.writeBytes(TlsUtils.HELLO_RETRY_RANDOM);
            handshakeReq.writeByteValue(pendingState.sessionId.length);
            handshakeReq.writeBytes(pendingState.sessionId);
            handshakeReq.writeShortValue(ciphersuite);
            handshakeReq.writeByteValue(pendingState.readState.getCompression());
        } else {
            handshakeReq = newRecordOfType((byte) 6);
            handshakeReq.writeShort(pendingState.version);
        }

        PacketBuffer oExtensions = new PacketBuffer();

        // key_share with only the selected 2-byte group id, in place of a full key share.
        oExtensions.writeShortValue(ConnectionState3.isAtLeastDraft(pendingState.version, 32534) ? 51 : 40);
        oExtensions.writeShortValue(2);
        oExtensions.writeShortValue(groupid);

        if (ConnectionState3.isAtLeastDraft(pendingState.version, 32533)) {
            // supported_versions
            oExtensions.writeShortValue(43);
            oExtensions.writeShortValue(2);
            oExtensions.writeShort(pendingState.version);
        }

        handshakeReq.writeShortValue(oExtensions.getLength());
        handshakeReq.writeBytes(oExtensions.toByteArray());

        sendHandshakeRecord(handshakeReq);

        logMessage("HelloRetryRequest message sent");
        pendingState.helloRetried = true;
    }

    /**
     * Accepts an SSL 2.0-format ClientHello only as a carrier for SSL 3.0 or later, so versions
     * below 768 fail. Cipher specs are 3 bytes each, and the hello's session id is ignored in
     * favour of a new random one. The 16 to 32 byte challenge becomes the 32-byte client random:
     * shorter challenges are left-padded with zeros and longer ones keep their last 32 bytes. For
     * example, a 16-byte challenge becomes 16 zero bytes followed by the challenge.
     */
    private void handleSsl2ClientHello(PacketBuffer handshakeReq) throws Exception {
        logMessage("ClientHello (SSL2) message received");
        short clientVersion = handshakeReq.readShort();
        if (clientVersion < 768) {
            throw new PacketException(278, "SSL2 not supported");
        }
        pendingState = newConnectionState();
        pendingState.clientVersion = clientVersion;
        short protocol_version = negotiateVersion(clientVersion);
        pendingState.version = protocol_version;
        int suiteCount = handshakeReq.readShort() / 3;
        short sessionIdLen = handshakeReq.readShort();
        short challengeLen = handshakeReq.readShort();
        int[] offeredSuites = new int[suiteCount];
        for (int i = 0; i < suiteCount; i++) {
            offeredSuites[i] = handshakeReq.read3Byte();
        }
        logMessage(formatCipherSuites(offeredSuites));
        CipherSuite suite = CipherSuite.select(offeredSuites, localCert, null, authFilter, requireClientAuth, allowWeakDh, false);
        if (suite == null) {
            sendAlert(2, 40);
            throw new PacketException(278, "Could not agree on a cipher suite");
        }
        logMessage(formatTlsVersion(protocol_version));
        logMessage("Selected Cipher Suite: " + suite);
        handshakeReq.readBytes(sessionIdLen);
        byte[] session_id = newRandom32();
        byte[] challenge = handshakeReq.readBytes(challengeLen);
        if (challengeLen < 16) {
            throw new PacketException(278, "SSL2 ClientHello challenge too short");
        }
        // the challenge becomes the 32-byte client random
        if (challengeLen >= 16 && challengeLen < 32) {
            byte[] padded = new byte[32];
            System.arraycopy(challenge, 0, padded, padded.length - challengeLen, challengeLen);
            challenge = padded;
        } else if (challengeLen > 32) {
            byte[] truncated = new byte[32];
            System.arraycopy(challenge, challenge.length - truncated.length, truncated, 0, truncated.length);
            challenge = truncated;
        }
        pendingState.sessionId = session_id;
        pendingState.clientRandom = challenge;
        pendingState.readState.setCipher(suite);
        pendingState.writeState.setCipher(suite);
        pendingState.readState.setCompression(0);
        pendingState.writeState.setCompression(0);
        pendingState.initHandshakeDigests();
        sendServerFlight((SessionKey) null);
    }

    /**
     * Always sends an empty extension list: just a 2-byte zero length.
     */
    private void sendEncryptedExtensions(ConnectionState3 pendingState) throws Exception {
        PacketBuffer handshakeReq = newRecordOfType((byte) 8);

        PacketBuffer oExtensions = new PacketBuffer();
        handshakeReq.writeShortValue(oExtensions.getLength());
        handshakeReq.writeBytes(oExtensions.toByteArray());

        sendHandshakeRecord(handshakeReq);

        logMessage("Encrypted Extensions message sent");
    }

    /**
     * TLS 1.3 sends ServerHello and then derives handshake keys, so the later messages go out
     * encrypted. It then sends EncryptedExtensions, an optional CertificateRequest, Certificate,
     * CertificateVerify and Finished, derives application keys, and waits in state 8. TLS 1.2 and
     * below either resume with ChangeCipherSpec and Finished at once, or collect Certificate,
     * ServerKeyExchange, CertificateRequest and ServerHelloDone in plainBuffer. The finally block
     * sends that flight even when building it fails.
     */
    private void sendServerFlight(SessionKey sessionInfo) throws Exception {
        sendServerHello(pendingState);
        if (tls13Mode) {
            deriveHandshakeSecrets();
            sendEncryptedExtensions(pendingState);
            if (pendingState.certificateRequested) {
                sendCertificateRequest();
            }
            sendCertificate();
            sendCertificateVerify();
            sendFinished(pendingState);
            deriveTls13Keys(true);
            connState = 8;
            return;
        }
        connState = 8;

        // An activeState must exist before the client's ChangeCipherSpec, because
        // handleChangeCipherSpec writes into it.
        if (activeState == null) {
            activeState = newConnectionState();
        }

        if (sessionInfo != null) {
            pendingState.masterSecret = sessionInfo.getMasterSecret();
            resumed = true;
            deriveKeyBlock(pendingState);
            sendChangeCipherSpec();
            sendFinished(pendingState);
        } else {
            initPlainBuffer();
            try {
                if (localCert != null && !pendingState.readState.cipher.isAnonymous()) {
                    sendCertificate();
                }
                sendServerKeyExchange();
                if (requireClientAuth && !pendingState.readState.cipher.isAnonymous()) {
                    sendCertificateRequest();
                }
                sendServerHelloDone();
            } finally {
                flushPlainBuffer();
            }
        }
    }

    /**
     * Runs the TLS 1.3 key schedule up to the handshake traffic keys, and must follow ServerHello
     * being added to the transcript. The early secret comes from all-zero PSK input, and the
     * handshake secret from the derived value and the (EC)DHE secret. Client and server traffic
     * secrets come from the ClientHello..ServerHello hash, and the master secret and finished keys
     * come after them. Keys, finished keys and IVs are installed with sequence numbers reset, and
     * activeState takes them. Version 32530 skips the derived step.
     */
    private void deriveHandshakeSecrets() throws Exception {
        pendingState.psk = null;

        pendingState.keyExchange.computeSharedSecret();
        byte[] dhss = pendingState.keyExchange.getTls13Secret();
        debugHexDump("dhSecret", dhss);

        pendingState.initHandshakeDigests();

        CipherSuite suite = pendingState.readState.cipher;
        // A zero-filled array of the suite's hash-size length stands in for the absent PSK and the
        // zero input of the extract steps.
        byte[] PSK = new byte[suite.getCipherKeySize()];
        if (pendingState.psk == null) {
            pendingState.psk = PSK;
        }

        debugHexDump("PSK", pendingState.psk);
        // early secret
        byte[] es = CipherSuite.encryptOnce(suite.getHashAlgorithm(), pendingState.psk, PSK);
        debugHexDump("Tls13_EarlySecret", es);

        // h0 is the hash of empty input, the context for each "derived" step.
        byte[] h0 = DigestFactory.create(suite.getHashName()).digest(EmptyBytes2.EMPTY_BYTES);
        debugHexDump("h0", h0);

        byte[] sSHS = es;
        boolean tls13Draft79 = pendingState.version == 32530;
        if (!tls13Draft79) {
            sSHS = CipherSuite.deriveKey(suite.getHashAlgorithm(), es, TlsUtils.LABEL_DERIVED, h0, (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        }
        debugHexDump("preHandshakeSecret", sSHS);

        // handshake secret
        byte[] sHS = CipherSuite.encryptOnce(suite.getHashAlgorithm(), sSHS, dhss);
        debugHexDump("Tls13_HandshakeSecret", sHS);

        debugHexDump("h2 bytes:", handshakeBuffer.toByteArray());
        byte[] h2 = pendingState.hashHandshake(handshakeBuffer.toByteArray()); // ClientHello and ServerHello
        debugHexDump("h2", h2);

        byte[] c_hs_traffic_secret = CipherSuite.deriveKey(suite.getHashAlgorithm(), sHS, (tls13Draft79 ? TlsUtils.LABEL_C_HS_TRAFFIC_DRAFT : TlsUtils.LABEL_C_HS_TRAFFIC), h2, (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("Tls13_ClientHandshakeTrafficSecret", c_hs_traffic_secret);

        byte[] s_hs_traffic_secret = CipherSuite.deriveKey(suite.getHashAlgorithm(), sHS, (tls13Draft79 ? TlsUtils.LABEL_S_HS_TRAFFIC_DRAFT : TlsUtils.LABEL_S_HS_TRAFFIC), h2, (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("Tls13_ServerHandshakeTrafficSecret", s_hs_traffic_secret);

        byte[] c_hs_traffic_key = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), c_hs_traffic_secret, StringUtil5.toAsciiBytes("key"), EmptyBytes2.EMPTY_BYTES, suite.getKeyLength(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("Tls13_ClientHandshakeKey", c_hs_traffic_key);

        byte[] c_hs_traffic_iv = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), c_hs_traffic_secret, StringUtil5.toAsciiBytes("iv"), EmptyBytes2.EMPTY_BYTES, suite.getNonceSize(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("Tls13_ClientHandshakeIV", c_hs_traffic_iv);

        byte[] s_hs_traffic_key = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), s_hs_traffic_secret, StringUtil5.toAsciiBytes("key"), EmptyBytes2.EMPTY_BYTES, suite.getKeyLength(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("Tls13_ServerHandshakeKey", s_hs_traffic_key);

        byte[] s_hs_traffic_iv = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), s_hs_traffic_secret, StringUtil5.toAsciiBytes("iv"), EmptyBytes2.EMPTY_BYTES, suite.getNonceSize(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("Tls13_ServerHandshakeIV", s_hs_traffic_iv);

        // The master secret comes from extracting with zero input over the next derived value, or
        // over the handshake secret itself for version 32530.
        sSHS = CipherSuite.deriveKey(suite.getHashAlgorithm(), sHS, TlsUtils.LABEL_DERIVED, h0, (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        pendingState.masterSecret = CipherSuite.encryptOnce(suite.getHashAlgorithm(), (tls13Draft79 ? sHS : sSHS), PSK);
        debugHexDump("MasterSecret", pendingState.masterSecret);

        pendingState.setClientKeys(c_hs_traffic_key, c_hs_traffic_iv);
        pendingState.setServerKeys(s_hs_traffic_key, s_hs_traffic_iv);

        byte[] client_finished_key = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), c_hs_traffic_secret, TlsUtils.LABEL_FINISHED, EmptyBytes2.EMPTY_BYTES, suite.getCipherKeySize(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("client_finished_key", client_finished_key);
        byte[] server_finished_key = CipherSuite.deriveWithLength(suite.getHashAlgorithm(), s_hs_traffic_secret, TlsUtils.LABEL_FINISHED, EmptyBytes2.EMPTY_BYTES, suite.getCipherKeySize(), (tls13Draft79 ? TlsUtils.LABEL_PREFIX_DRAFT : TlsUtils.LABEL_PREFIX));
        debugHexDump("server_finished_key", server_finished_key);
        pendingState.setMacKeys(client_finished_key, server_finished_key);

        pendingState.setIvs(c_hs_traffic_iv, s_hs_traffic_iv);

        pendingState.readState.reset();
        pendingState.writeState.reset();

        if (activeState == null) {
            activeState = pendingState;
        } else {
            activeState.copyFrom(pendingState);
        }
    }

    /**
     * Client side of ServerHello in state 0. The version must be enabled, and a server random
     * equal to the fixed retry value marks a TLS 1.3 HelloRetryRequest, allowed only once. A 771
     * ServerHello may carry the real version in supported_versions. TLS 1.3 paths validate the
     * version and suite, read the key share and derive handshake secrets, or handle the retry.
     * Older versions check the downgrade sentinel, read session id, suite, compression and
     * extensions, and enter state 1, or state 8 when resuming.
     */
    private void handleServerHello(PacketBuffer handshakeReq, int packetLength) throws Exception {
        boolean retry = false;
        logMessage("ServerHello message received");

        if (this.connState != 0) {
            unexpectedMessage("ServerHello");
        }
        short pv = handshakeReq.readShort();
        if (!isVersionEnabled(pv)) {
            throw new PacketException(276,
                "Error during handshake: The client and server cannot " +
                "communicate, because they do not possess a common algorithm.");
        }
        // packetLength tracks the unread bytes of the message body: 2 for the version and 32 for
        // the random.
        packetLength -= 2;
        pendingState.serverRandom = handshakeReq.readBytes(32);
        debugHexDump("ServerRandom", pendingState.serverRandom);
        // a HelloRetryRequest carries a fixed random value
        if (StringUtil5.arraysEqual(pendingState.serverRandom, TlsUtils.HELLO_RETRY_RANDOM)) {
            if (pendingState.helloRetried) {
                failWith(10, "HELLO_RETRY_REQUEST can only be sent once.");
            }
            retry = true;
            pendingState.helloRetried = true;
        }

        packetLength -= 32;

        pendingState.version = pv;
        if (pv == 771) {
            int[] pvout = { pv };
            if (findSupportedVersion(handshakeReq, pvout)) {
                pv = (short) (pvout[0] & 0xffff);
                pendingState.version = pv;
            }
        }

        tls13Mode = ConnectionState3.isTls13Version(pv);
        if (tls13Mode) {
            boolean found = false;
            for (int i = 0; i < supportedVersions.size(); i++) {
                if (pv == ((Integer) supportedVersions.get(i)).intValue()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                failWith(70, "Invalid version.");
            }

            // From draft 32533 on, the legacy session id echo and compression byte are present;
            // earlier drafts omit them.
            if (ConnectionState3.isAtLeastDraft(pv, 32533)) {
                pendingState.sessionId = handshakeReq.readBytes(handshakeReq.readByte()); // legacy_session_id_echo
                packetLength -= pendingState.sessionId.length + 1;
            }

            short cipher = handshakeReq.readShort();
            packetLength -= 2;
            found = false;
            for (int i = 0; i < cipherSuiteIds.size(); i++) {
                if (cipher == ((Integer) cipherSuiteIds.get(i)).intValue()) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                failWith(47, "Cipher suite invalid.");
            }
            pendingState.readState.setCipherSuite(cipher);
            pendingState.writeState.setCipherSuite(cipher);
            if (ConnectionState3.isAtLeastDraft(pv, 32533)) {
                // legacy_compression_method
                byte c = handshakeReq.readByte();
                packetLength--;
                pendingState.readState.setCompression(c);
                pendingState.writeState.setCompression(c);
            }

            if (packetLength > 0) {
                int extensionLen = handshakeReq.readShort();
                byte[] server_share = null;
                short extension_data_len;
                // Each iteration subtracts the 4-byte extension header plus its data length from
                // the remaining block length.
                for (; extensionLen > 0; extensionLen -= 4 + extension_data_len) {
                    short extension_type = handshakeReq.readShort();
                    extension_data_len = handshakeReq.readShort();
                    switch (extension_type) {
                        case 40:
                        case 51: {
                            // In a retry the key_share body holds only the group the server wants,
                            // which is remembered for the next ClientHello.
                            if (retry) {
                                boolean found2 = false;
                                short groupid = handshakeReq.readShort();
                                String[] keyShareGroup = StringUtil5.split("ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192",
                                        ",", true, false);
                                for (int i = 0; i < keyShareGroup.length; i++) {
                                    if (groupid == TlsUtils.groupId(keyShareGroup[i])) {
                                        found2 = true;
                                        break;
                                    }
                                }
                                if (!found2) {
                                    failWith(50, "Cannot find a matching group id in HELLO_RETRY_REQUEST, the selected groupid is: "
                                            + groupid);
                                }
                                pendingState.retryGroup = groupid;
                                break;
                            }
                            // Outside a retry a second server share would replace the chosen key
                            // exchange, so it is refused.
                            if (pendingState.keyExchange != null) {
                                failWith(47, "The server sent more than one server_share entry.");
                            }
                            short group = handshakeReq.readShort();
                            logMessage("Selected Group: " + TlsUtils.groupName(group));

                            server_share = handshakeReq.readBytes(handshakeReq.readShort());
                            debugHexDump("group_key", server_share);
                            // The server's group must match one of the key shares this client
                            // generated; its private key then pairs with server_share.
                            for (int i = 0; i < keyShareKeys.size(); i++) {
                                KeyExchange2 exchange = (KeyExchange2) keyShareKeys.get(i);
                                if (exchange.getGroupId() == group) {
                                    pendingState.keyExchange = exchange;
                                    break;
                                }
                            }
                            if (pendingState.keyExchange == null) {
                                failWith(47, "No matching group found.");
                            }
                            break;
                        }
                        case 41:
                            handshakeReq.readShort();
                            failWith(47, "Unsupported EXT_PRE_SHARED_KEY.");
                            break;
                        case 44:
                            // A cookie from a retry request is echoed in the next ClientHello by
                            // buildClientExtensions.
                            pendingState.cookie = handshakeReq.readBytes(handshakeReq.readShort());
                            break;
                        default:
                            handshakeReq.readBytes(extension_data_len);
                            break;
                    }
                }
                if (!retry) {
                    debugHexDump("group_key", server_share);
                    pendingState.keyExchange.setPeerPublicKey(server_share);

                    deriveHandshakeSecrets();
                }
            }
            // The transcript is rebuilt around the retry. The first keepLen bytes are hashed into
            // a message_hash entry (254, two zero bytes, one length byte, hash) and the bytes
            // after keepLen are re-appended. A new ClientHello follows.
            if (retry) {
                pendingState.sessionId = null;
                pendingState.initHandshakeDigests();
                if (ConnectionState3.isAtLeastDraft(pv, 32533)) {
                    // replace ClientHello1 with a message_hash entry, keep the retry request
                    byte[] whole_hsdata = handshakeBuffer.getBuffer();
                    int keepLen = whole_hsdata.length - (handshakeReq.getLength() - 4 - 1);
                    byte[] current_hash = pendingState.hashHandshake(handshakeBuffer.getBytesAt(0, keepLen));
                    handshakeBuffer.clear();
                    handshakeBuffer.writeByteValue(254);
                    handshakeBuffer.writeBytes(new byte[2]);
                    handshakeBuffer.writeByteValue(current_hash.length);
                    handshakeBuffer.writeBytes(current_hash);
                    handshakeBuffer.writeBytesRange(whole_hsdata, keepLen, whole_hsdata.length - keepLen);
                }

                sendClientHello();
                return;
            }
            // State 30 awaits EncryptedExtensions, which parseExtensions turns into 31.
            this.connState = 30;
            return;
        }
        if (isTls13Enabled()) {
            byte[] check;
            String mismatch;
            // When TLS 1.3 is enabled and an older version was chosen, a server random ending in
            // the matching sentinel means the server also supports TLS 1.3. In that case the
            // handshake aborts.
            if (pv == 771) {
                check = TlsUtils.DOWNGRADE_TLS12;
                mismatch = "tls 1.2 downgrade attack detected.";
            } else {
                check = TlsUtils.DOWNGRADE_TLS11;
                mismatch = "tls 1.1 downgrade attack detected.";
            }
            if (check != null) {
                int regDataOffset = pendingState.serverRandom.length - check.length;
                int j;
                for (j = check.length - 1; j >= 0 && check[j] == pendingState.serverRandom[regDataOffset + j]; j--) {
                }
                // j below 0 means all sentinel bytes matched, so the server random ends in the
                // sentinel.
                if (j < 0) {
                    failWith(47, mismatch);
                }
            }
        }

        byte[] sessionId = handshakeReq.readBytes(handshakeReq.readByte());
        int remaining = packetLength - (sessionId.length + 1);

        int cipherSuiteId = handshakeReq.readShort() & 0xFFFF;
        byte compressionMethod = handshakeReq.readByte();
        remaining -= 3;

        pendingState.sessionId = sessionId;
        pendingState.readState.setCipherSuite(cipherSuiteId);
        pendingState.readState.setCompression(compressionMethod);
        pendingState.writeState.setCipherSuite(cipherSuiteId);
        pendingState.writeState.setCompression(compressionMethod);
        pendingState.initHandshakeDigests();

        if (remaining > 0) {
            parseServerExtensions(handshakeReq, handshakeReq.readShort());
        }
        logMessage(formatTlsVersion(pendingState.version));
        logMessage("Selected " + pendingState.readState.cipher + " cipher suite");

        connState = 1;
        resumed = false;
        // Resumption happens only when the server echoes the nonempty session id of our saved
        // session. The key block comes from the saved master secret, and state 8 awaits the
        // server's ChangeCipherSpec and Finished.
        if (sessionInfo != null && sessionId.length > 0 && sessionInfo.matchesSessionId(sessionId)) {
            connState = 8;
            deriveKeyBlock(pendingState);
            if (activeState == null) {
                activeState = pendingState;
            } else {
                activeState.copyFrom(pendingState);
            }
            resumed = true;
            logMessage("Resuming previous SSL session.");
        }
    }

    /**
     * Walks the ServerHello extension block. Only ALPN (16) is read, as a list of 1-byte-length
     * names stored into selectedProtocol. Any other extension is skipped by its length.
     */
    private void parseServerExtensions(PacketBuffer handshakeReq, int extensionLen) {
        short extension_data_len;
        for (; extensionLen > 0; extensionLen -= 4 + extension_data_len) {
            short extension_type = handshakeReq.readShort();
            extension_data_len = handshakeReq.readShort();
            switch (extension_type) {
                case 16: {
                    // application_layer_protocol_negotiation
                    byte protocolLen;
                    for (int listLen = handshakeReq.readShort(); listLen > 0; listLen -= protocolLen + 1) {
                        protocolLen = handshakeReq.readByte();
                        if (selectedProtocol.length() > 0) {
                            selectedProtocol = selectedProtocol + ",";
                        }
                        selectedProtocol = StringUtil5.bytesToString(handshakeReq.readBytes(protocolLen));
                    }
                    break;
                }
                default:
                    handshakeReq.readBytes(extension_data_len);
                    break;
            }
        }
    }

    /*
     * Looks ahead for a supported_versions extension; the read position is restored.
     */
    private boolean findSupportedVersion(PacketBuffer handshakeReq, int[] protocol_version) {
        // Steps over session id, suite and compression, then walks the extensions. It returns true
        // with the first 2 bytes of a supported_versions body. A read error gives false, and the
        // finally block restores the position in every case.
        int start = handshakeReq.getPosition();
        try {
            handshakeReq.readBytes(handshakeReq.readByte());
            handshakeReq.readShort();
            handshakeReq.readByte();
            int len = handshakeReq.readShort() + handshakeReq.getPosition();
            while (handshakeReq.getPosition() < len) {
                short extension_type = handshakeReq.readShort();
                short extension_data_len = handshakeReq.readShort();
                if (extension_type == 43) {
                    protocol_version[0] = handshakeReq.readShort();
                    return true;
                }
                handshakeReq.readBytes(extension_data_len);
            }
        } catch (Exception ex) {
            return false;
        } finally {
            handshakeReq.setPosition(start);
        }
        return false;
    }

    /**
     * The expected state depends on role and version: TLS 1.3 needs 3 or 31, a TLS 1.2 client 1
     * and a server 3. TLS 1.3 adds a request context and per-certificate extensions. The first
     * certificate becomes peerCertificate and is checked by verifyCertificateChain. Static ECDH
     * suites (types 13 and 14) take the server's public point from it. Servers and TLS 1.3 clients
     * then wait in state 4 for CertificateVerify.
     */
    private void handleCertificate(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("Certificate message received");
        if (tls13Mode) {
            if (this.connState != 3 && this.connState != 31) {
                unexpectedMessage("Certificate");
            }
        } else if (isClient && this.connState != 1 || !isClient && this.connState != 3) {
            unexpectedMessage("Certificate");
        }

        if (tls13Mode) {
            byte req_ctx_len = handshakeReq.readByte();
            handshakeReq.readBytes(req_ctx_len);
        }

        Vector certChain = new Vector();
        int chainLen = handshakeReq.read3Byte();
        int read_len = 0;
        while (read_len < chainLen) {
            int certLen = handshakeReq.read3Byte();
            read_len += 3;
            // A zero-length entry counts only its 3 length bytes and is skipped.
            if (certLen <= 0) {
                continue;
            }
            certChain.add(handshakeReq.readBytes(certLen));
            read_len += certLen;
            if (tls13Mode) {
                short extensionLen = handshakeReq.readShort();
                read_len += 2;
                if (extensionLen > 0) {
                    int extLen = readItemVector(handshakeReq, 2, 2, 2, new Vector(), new Vector());
                    read_len += extLen;
                    if (extensionLen != extLen) {
                        failWith(50, "Invalid contentLen");
                    }
                }
            }
            if (!isSessionEstablished()) {
                break;
            }
        }

        if (certChain.size() > 0) {
            pendingState.peerCertificate = new KeyCertificate((byte[]) certChain.get(0));
        }
        // A server requiring client authentication refuses a Certificate message that carried no
        // certificate.
        if (pendingState.peerCertificate == null && !isClient && requireClientAuth) {
            throw new PacketException(276,
                    "Client did not send any certificates and " +
                    "SSLAuthenticateClients is true");
        }
        verifyCertificateChain(pendingState.peerCertificate, certChain);

        if (pendingState.readState.cipher.getKeyExchangeType() == 13 ||
            pendingState.readState.cipher.getKeyExchangeType() == 14) {
            KeyExchange2 keyExchange = KeyExchange2.createEcdh();
            EcdhKeyExchange2 exchange = (EcdhKeyExchange2) keyExchange;
            KeyBundle2 caps = CertUtils.getKeyInfo(pendingState.peerCertificate);
            exchange.setCurve(caps.length);
            exchange.setPublicPoint(caps.keyB, caps.keyC);
            pendingState.keyExchange = keyExchange;
        }

        if (!isClient || tls13Mode) {
            this.connState = 4;
        }
    }

    /**
     * Requires state 4. TLS 1.2 and 1.3 carry a 2-byte scheme before the signature. The signed
     * data is built from the transcript before this message, since it is recorded after this
     * check. RSA defaults to MD5SHA1 and other keys to SHA1, prfHashType 1 or 2 selects SHA256 or
     * SHA384, and TLS 1.3 takes the hash from the scheme. Success moves to state 8.
     */
    private void handleCertificateVerify(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("CertificateVerify message received");
        if (this.connState != 4) {
            unexpectedMessage("CertificateVerify");
        }

        if (pendingState.isTls12() || pendingState.isTls13()) {
            pendingState.peerSignatureScheme = handshakeReq.readShort();
            debugLog("Selected Tls13_PeerSignatureScheme:" + TlsUtils.signatureSchemeName(pendingState.peerSignatureScheme));
        }
        byte[] signature = handshakeReq.readBytes(handshakeReq.readShort());
        debugHexDump("signature", signature);
        byte[] mhshash = getHandshakeMessages();
        debugHexDump("data for h2 : hsMessages", mhshash);

        boolean isRsa = pendingState.peerCertificate.getKeyType() == 1;
        String msgDigest = isRsa ? "MD5SHA1" : "SHA1";
        if (isRsa && pendingState.prfHashType == 1) {
            msgDigest = "SHA256";
        }
        if (isRsa && pendingState.prfHashType == 2) {
            msgDigest = "SHA384";
        }
        byte[] m;
        if (pendingState.isSsl3()) {
            m = computeSsl3Verify(null, pendingState.masterSecret, mhshash);
        } else {
            if (pendingState.isTls13()) {
                msgDigest = TlsUtils.signatureSchemeHash(pendingState.peerSignatureScheme);
                m = pendingState.hashForCertificateVerify(mhshash, false);
            } else {
                m = pendingState.peerCertificate.getKeyType() == 1 ? pendingState.hashHandshake(mhshash) : DigestFactory.createLegacy("SHA1").digest(mhshash);
            }
            debugHexDump("toVerify", m);
        }

        if (!pendingState.verifySignature(m, signature, msgDigest)) {
            logMessage("Could not validate client certificate verify message");
            throw new PacketException(276, "Could not verify certificate verify signature");
        }
        this.connState = 8;
    }

    /**
     * Requires state 1 and dispatches by key exchange type: 1 and 2 RSA, 11, 12 and 15 ephemeral
     * ECDH, and other types DH. Static ECDH (13 and 14) must not receive this message.
     */
    private void handleServerKeyExchange(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("ServerKeyExchange message received");
        if (this.connState != 1) {
            unexpectedMessage("ServerKeyExchange");
        }
        switch (pendingState.readState.cipher.getKeyExchangeType()) {
            case 1:
            case 2:
                handleRsaServerKeyExchange(handshakeReq, packetLength);
                break;
            case 11:
            case 12:
            case 15:
                handleEcServerKeyExchange(handshakeReq, packetLength);
                break;
            case 13:
            case 14:
                unexpectedMessage("ServerKeyExchange");
                break;
            default:
                handleDhServerKeyExchange(handshakeReq, packetLength);
                break;
        }
    }

    /**
     * TLS 1.3 CertificateRequest in state 31. The context is kept to echo in our Certificate, and
     * the server's signature list is matched against what our key supports. The inner break ends
     * only the inner loop, so sigAlg ends as the last server entry we support. Two further
     * optional lists are read, and any bytes left over are a decode error. State 3 and
     * certificateRequested follow.
     */
    private void handleCertificateRequest13(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("CertificateRequest message received");
        if (this.connState != 31) {
            unexpectedMessage("CertificateRequest");
        }

        byte ctxLen = handshakeReq.readByte();
        packetLength--;
        pendingState.certRequestContext = handshakeReq.readBytes(ctxLen);
        packetLength -= ctxLen;

        // supported signature algorithms
        Vector v4 = new Vector();
        packetLength -= readIntVector(handshakeReq, 2, 2, v4);
        int sigAlg = 0;
        Vector ourSchemes = filterSignatureSchemes(localCert, signatureSchemes13);
        if (ourSchemes.size() == 0) {
            failWith(40, "Invalid signature schemes: " + signatureSchemes13);
        }
        for (int ii = 0; ii < v4.size(); ii++) {
            int sig = (Integer) v4.get(ii);
            for (int j = 0; j < ourSchemes.size(); j++) {
                if (sig == ((Integer) ourSchemes.get(j)).intValue()) {
                    sigAlg = sig;
                    break;
                }
            }
        }
        if (sigAlg == 0) {
            failWith(109, "No matching signature scheme.");
        }
        debugLog("Selected Tls13_OurSignatureScheme:" + TlsUtils.signatureSchemeName(sigAlg));
        pendingState.ourSignatureScheme = sigAlg;

        // certificate authorities
        if (packetLength > 0) {
            packetLength -= readItemVector(handshakeReq, 2, 0, 2, new Vector(), new Vector());
        }

        // extensions
        if (packetLength > 0) {
            packetLength -= readItemVector(handshakeReq, 2, 2, 2, new Vector(), new Vector());
        }

        if (packetLength > 0) {
            failWith(50, "Invalid ServerCertRequest size.");
        }

        this.connState = 3;
        pendingState.certificateRequested = true;
    }

    /**
     * TLS 1.2 and earlier: reads the certificate types and skips one 2-byte-length block.
     * certificateRequested then makes handleServerHelloDone send Certificate and
     * CertificateVerify.
     */
    private void handleCertificateRequest(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("CertificateRequest message received");
        if (connState != 1) {
            this.unexpectedMessage("CertificateRequest");
        }

        int certCount = handshakeReq.readByte() & 0xFFFF;
        int[] supportedCertTypes = new int[certCount];

        for (int i = 0; i < certCount; i++) {
            supportedCertTypes[i] = handshakeReq.readByte();
        }
        handshakeReq.readBytes(handshakeReq.readShort());

        this.pendingState.certificateRequested = true;
    }

    /**
     * Only named curves (curve type 3) are accepted. The signed part runs from the curve type
     * through the public point. TLS 1.2 adds a hash byte and a signature byte, and hash values 1
     * to 6 map to MD5, SHA1, SHA224, SHA256, SHA384 and SHA512. Anonymous suites skip the
     * signature.
     */
    private void handleEcServerKeyExchange(PacketBuffer handshakeReq, int packetLength) throws Exception {
        KeyExchange2 keyExchange = KeyExchange2.createEcdh();
        int p1 = handshakeReq.getPosition();
        byte curve_type = handshakeReq.readByte();
        if (curve_type == 3) { // named curve
            int group = handshakeReq.readShort() & 0xFFFF;
            logMessage("Selected Group: " + TlsUtils.groupName(group));
            byte[] group_key = handshakeReq.readBytes(handshakeReq.readByte() & 0xFF);
            EcdhKeyExchange2 exchange = (EcdhKeyExchange2) keyExchange;
            exchange.setCurveId(group, false);
            exchange.setPeerPublicKey(group_key);
            byte[] sigSource = handshakeReq.getBytesAt(p1, handshakeReq.getPosition() - p1);
            if (!pendingState.readState.cipher.isAnonymous()) {
                String msgDigest = pendingState.readState.cipher.isRsaAuth() ? "MD5SHA1" : "SHA1";
                if (pendingState.isTls12()) {
                    byte hashAlg = handshakeReq.readByte();
                    handshakeReq.readByte();
                    if (hashAlg == 1) {
                        msgDigest = "MD5";
                    } else if (hashAlg == 2) {
                        msgDigest = "SHA1";
                    } else if (hashAlg == 3) {
                        msgDigest = "SHA224";
                    } else if (hashAlg == 4) {
                        msgDigest = "SHA256";
                    } else if (hashAlg == 5) {
                        msgDigest = "SHA384";
                    } else if (hashAlg == 6) {
                        msgDigest = "SHA512";
                    }
                }
                verifyKeyExchangeSignature(sigSource, handshakeReq, msgDigest);
            }
            pendingState.keyExchange = keyExchange;
            return;
        }
        throw new PacketException("Unsupported curve type: " + curve_type);
    }

    /**
     * Reads prime, generator and server public value, each with a 2-byte length. Unless
     * allowWeakDh is set, a prime under 1024 bits fails with alert 47; for example, a 96-byte
     * prime is 768 bits. The TLS 1.2 signature pair replaces the digest: 513, 769, 1025, 1281 and
     * 1537 are the rsa pairs for SHA1, SHA224, SHA256, SHA384 and SHA512.
     */
    private void handleDhServerKeyExchange(PacketBuffer handshakeReq, int packetLength) throws Exception {
        KeyExchange2 keyExchange = KeyExchange2.createClientDh();
        int pktStart = handshakeReq.getPosition();
        keyExchange.setPrime(handshakeReq.readBytes(handshakeReq.readShort()));
        keyExchange.setGenerator(handshakeReq.readBytes(handshakeReq.readShort()));
        keyExchange.setPeerPublicKey(handshakeReq.readBytes(handshakeReq.readShort()));
        if (!allowWeakDh && keyExchange.getPrime().length * 8 < 1024) {
            sendAlert(2, 47);
            throw new PacketException(286,
                "Received a weak ephemeral Diffie-Hellman key " +
                "(less than 1024 bits) in Server Key Exchange handshake message.");
        }
        byte[] sigSource = handshakeReq.getBytesAt(pktStart, handshakeReq.getPosition() - pktStart);

        if (!pendingState.readState.cipher.isAnonymous()) {
            String msgDigest = pendingState.readState.cipher.isRsaAuth() ? "MD5SHA1" : "SHA1";
            if (pendingState.isTls12()) {
                // [Alg][len]<...>
                short sigAlg = handshakeReq.readShort();

                if (pendingState.readState.cipher.isRsaAuth()) {
                    msgDigest = "SHA256";
                    if (pendingState.prfHashType == 2) {
                        msgDigest = "SHA384";
                    }
                }
                if (sigAlg == 513) {
                    msgDigest = "SHA1";
                }
                if (sigAlg == 769) {
                    msgDigest = "SHA224";
                }
                if (sigAlg == 1025) {
                    msgDigest = "SHA256";
                }
                if (sigAlg == 1281) {
                    msgDigest = "SHA384";
                }
                if (sigAlg == 1537) {
                    msgDigest = "SHA512";
                }
            }
            verifyKeyExchangeSignature(sigSource, handshakeReq, msgDigest);
        }
        pendingState.keyExchange = keyExchange;
    }

    /**
     * Reads a temporary RSA modulus and exponent and verifies their signature. The key is then
     * installed for encrypting the pre-master secret, with the TLS 1.2 pair handled as in the DH
     * case.
     */
    private void handleRsaServerKeyExchange(PacketBuffer handshakeReq, int packetLength) throws Exception {
        RsaKey3 installedKeyPair = new RsaKey3();

        int pktStart = handshakeReq.getPosition();
        installedKeyPair.modulus = handshakeReq.readBytes(handshakeReq.readShort());
        installedKeyPair.publicExponent = handshakeReq.readBytes(handshakeReq.readShort());
        byte[] sigSource = handshakeReq.getBytesAt(pktStart, handshakeReq.getPosition() - pktStart);

        String msgDigest = pendingState.readState.cipher.isRsaAuth() ? "MD5SHA1" : "SHA1";
        if (pendingState.isTls12()) {
            // [Alg][len]<...>
            short sigAlg = handshakeReq.readShort();

            if (pendingState.readState.cipher.isRsaAuth()) {
                msgDigest = "SHA256";
                if (pendingState.prfHashType == 2) {
                    msgDigest = "SHA384";
                }
            }
            if (sigAlg == 513) {
                msgDigest = "SHA1";
            }
            if (sigAlg == 1025) {
                msgDigest = "SHA256";
            }
            if (sigAlg == 1537) {
                msgDigest = "SHA512";
            }
        }

        verifyKeyExchangeSignature(sigSource, handshakeReq, msgDigest);
        pendingState.setRsaKeyPair(installedKeyPair);
    }

    /**
     * Sets state 8 first, since the server's Finished is next. It then collects the client flight
     * in plainBuffer: Certificate if requested, ClientKeyExchange (which creates the master secret
     * and key block), CertificateVerify, ChangeCipherSpec and Finished. This order puts
     * CertificateVerify after the key exchange in the transcript and encrypts Finished under the
     * new keys.
     */
    private void handleServerHelloDone(int packetLength) throws Exception {
        logMessage("ServerHelloDone message received");

        this.connState = 8;

        this.initPlainBuffer();
        try {
            if (pendingState.certificateRequested) {
                sendCertificate();
            }
            sendClientKeyExchange();
            if (pendingState.certificateRequested) {
                sendCertificateVerify();
            }
            sendChangeCipherSpec();
            sendFinished(pendingState);
        } finally {
            flushPlainBuffer();
        }
    }

    /**
     * Requires state 8. Our value is computed with the peer's label (false) over the transcript
     * before this message, since it is recorded after verification. A mismatch sends alert 40 and
     * throws.
     */
    private void verifyFinished(PacketBuffer handshakeReq, int packetLength) throws Exception {
        if (this.connState != 8) {
            unexpectedMessage("Finished");
        }
        byte[] theirVerify = handshakeReq.readBytes(packetLength);
        debugHexDump("theirVerify", theirVerify);

        byte[] label = activeState.getFinishedLabel(false);
        debugHexDump("label", label);

        byte[] ourVerify = computeFinishedVerify(activeState, label, false);
        debugHexDump("ourVerify", ourVerify);

        if (!StringUtil5.arraysEqual(ourVerify, theirVerify)) {
            sendAlert(2, 40);
            throw new PacketException(286, "Could not verify the Finished message received");
        }

        logMessage("Finished message received and verified successfully");
    }

    /**
     * State 4 means the client sent a Certificate first; otherwise state 8 follows the server
     * flight.
     */
    private void handleClientKeyExchange(PacketBuffer handshakeReq, int packetLength) throws Exception {
        if (this.connState != 8 && this.connState != 4) {
            unexpectedMessage("ClientKeyExchange");
        }
        switch (pendingState.readState.cipher.getKeyExchangeType()) {
            case 1:
            case 2:
                handleRsaClientKeyExchange(handshakeReq, packetLength);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                handleEcClientKeyExchange(handshakeReq);
                break;
            default:
                handleDhClientKeyExchange(handshakeReq, packetLength);
                break;
        }
    }

    /**
     * TLS prefixes the encrypted secret with a 2-byte length, while SSL 3.0 uses the whole
     * message. The first two decrypted bytes must equal the version the client offered; for 771
     * they are 3 and 3. The random replacement means a bad secret surfaces only as a failed
     * Finished check, with no earlier sign.
     */
    private void handleRsaClientKeyExchange(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("ClientKeyExchange message with rsa encrypted pre-master-secret received");

        int encryptedLength = packetLength;
        if (pendingState.isTls()) {
            encryptedLength = handshakeReq.readShort();
        }

        byte[] rsEncryptedPreMasterSecret = handshakeReq.readBytes(encryptedLength);
        byte[] pre_master_secret = pendingState.decryptPreMasterSecret(rsEncryptedPreMasterSecret);

        short majorVersion = (short) (byte) (pendingState.clientVersion >> 8);
        short minorVersion = (short) (byte) (pendingState.clientVersion & 0xff);

        if (pre_master_secret[0] != majorVersion ||
            pre_master_secret[1] != minorVersion) {
            // no alert on a version mismatch; continue with a random pre-master secret
            pre_master_secret = DigestFactory.randomBytes(48);
            logMessage("Failed to decrypt Client RSA pre-master-secret, generating new random one");
        }

        computeMasterSecret(pre_master_secret);
        zeroize(pre_master_secret);
    }

    /**
     * A non-empty value completes the DH exchange, and its shared secret loses a leading zero byte
     * before use. An empty value would mean fixed DH keys from the certificate, which is refused.
     */
    private void handleDhClientKeyExchange(PacketBuffer handshakeReq, int packetLength) throws Exception {
        logMessage("ClientKeyExchange with client's diffie-hellman public key received");
        byte[] client_public_value = handshakeReq.readBytes(handshakeReq.readShort());

        if (client_public_value.length != 0) {
            pendingState.keyExchange.setPeerPublicKey(client_public_value);
            byte[] pre_master_secret = pendingState.keyExchange.getSharedSecret();
            computeMasterSecret(ConnectionState3.stripLeadingZero(pre_master_secret));
            zeroize(pre_master_secret);
            return;
        }
        if (pendingState.peerCertificate == null) {
            throw new PacketException(276, "Client has no certificate and didn't provide DH keys");
        }
        throw new PacketException(278,
            "Certificates with Fixed Diffie-Hellman keys not supported at this time");
    }

    /**
     * The point has a 1-byte length. Static ECDH suites (13 and 14) also need our certificate's
     * private key to compute the shared secret.
     */
    private void handleEcClientKeyExchange(PacketBuffer handshakeReq) throws Exception {
        logMessage("ClientKeyExchange with client's " +
            "Elliptic Curve Diffie-Hellman public key received");

        byte[] client_ec_public_bytes = handshakeReq.readBytes(handshakeReq.readByte() & 0xFF);

        if (client_ec_public_bytes.length != 0) {
            pendingState.keyExchange.setPeerPublicKey(client_ec_public_bytes);

            if (pendingState.readState.cipher.getKeyExchangeType() == 14 ||
                pendingState.readState.cipher.getKeyExchangeType() == 13) {
                KeyBundle2 caps = CertUtils.getKeyInfo(localCert);
                ((EcdhKeyExchange2) pendingState.keyExchange).setPrivateKey(caps);
            }

            byte[] pre_master_secret = pendingState.keyExchange.getSharedSecret();
            computeMasterSecret(pre_master_secret);
            zeroize(pre_master_secret);
            return;
        }
        if (pendingState.peerCertificate == null) {
            throw new PacketException(276, "Client has no certificate and didn't provide ECDH keys");
        }
        throw new PacketException(278,
            "Certificates with Fixed " +
            "Elliptic Curve Diffie-Hellman keys not supported at this time");
    }

    /**
     * Logs the negotiated parameters; only versions 768 to 771 add a protocol name. It then drops
     * the transcript, marks the handshake complete (state 10), clears the retry flag, and passes
     * null to reportFailure as the last error.
     */
    private void finishHandshake() {
        String infoMsg = "Negotiated SSL parameters:";
        infoMsg += " Protocol: ";

        switch (activeState.version) {
            case 768:
                infoMsg += "SSL3";
                break;
            case 769:
                infoMsg += "TLS1";
                break;
            case 770:
                infoMsg += "TLS1.1";
                break;
            case 771:
                infoMsg += "TLS1.2";
                break;
            default:
                break;
        }

        CipherSuite suite = activeState.readState.cipher;
        infoMsg += " Cipher: " + suite.getCipherName() +
            " Cipher strength: " + (suite.getKeyLength() * 8);

        if (!suite.isAead()) {
            infoMsg += " Hash: " + suite.getHashName();
            infoMsg += " Hash Strength: " + StringUtil5.formatNumber((long) suite.getCipherKeySize(), 4);
        }

        infoMsg += " Key exchange: " + suite.getKeyExchangeName();
        infoMsg += " Key exchange strength: " + activeState.getKeyExchangeStrength();
        logMessage(infoMsg);

        handshakeBuffer = null;
        connState = 10;
        activeState.helloRetried = false;

        reportFailure((PacketException) null);
    }

    /**
     * Sends fatal alert 10 (unexpected_message) and throws with the message name.
     */
    private void unexpectedMessage(String messageName) throws Exception {
        sendAlert(2, 10);
        logMessage("Unexpected " + messageName + " message received from " +
            "peer. Aborting.");
        throw new PacketException(276, messageName);
    }

    /**
     * With SSL 3.0 enabled and TLS 1.3 disabled, the client opens with an SSL 2.0-format hello, so
     * servers that expect that format can answer too.
     */
    private void startHandshake() throws Exception {
        if (isSsl3Enabled() && !isTls13Enabled()) {
            sendSslv2ClientHello();
        } else {
            sendClientHello();
        }
    }

    /**
     * Builds an SSL 2.0-format ClientHello: a 2-byte length with the high bit set, type 1,
     * version, then three lengths (suites × 3, session id, challenge 16). It then writes the
     * 3-byte suite ids, the session id and the challenge. The first 16 bytes of the client random
     * are zeroed and its last 16 sent as the challenge, which matches how a server pads a 16-byte
     * challenge. Example: 10 suites and no session id make a 55-byte body and header 0x8037.
     */
    private void sendSslv2ClientHello() throws Exception {
        this.connState = 0;
        pendingHandshake = null;
        handshakeBuffer = new PacketBuffer();
        this.pendingState = newConnectionState();
        PacketBuffer handshakeReq = new PacketBuffer();
        handshakeReq.writeShortValue(0);

        handshakeReq.writeByte((byte) 1);
        pendingState.clientVersion = defaultProtocolVersion();
        handshakeReq.writeShort(pendingState.clientVersion);

        logMessage(describeEnabledVersions());
        int[] suites = CipherSuite.listSuiteIds(authFilter, pendingState.clientVersion, allowWeakDh, enabledVersions);
        byte[] session_id = pendingState.sessionId;

        if (session_id == null) {
            session_id = EmptyBytes2.EMPTY_BYTES;
        }

        int i;

        handshakeReq.writeShortValue(suites.length * 3);
        handshakeReq.writeShortValue(session_id.length);
        handshakeReq.writeShortValue(16);
        for (i = 0; i < suites.length; i++) {
            handshakeReq.write3Byte(suites[i]);
        }

        logMessage(formatCipherSuites(suites));

        handshakeReq.writeBytes(session_id);
        for (i = 0; i < 16; i++) {
            pendingState.clientRandom[i] = 0;
        }
        handshakeReq.writeBytesRange(pendingState.clientRandom, 16, 16);

        handshakeReq.putShortAt(0, (handshakeReq.getLength() - 2) & 0x7FFF | 0x8000);
        // The transcript gets the message without its 2-byte SSL 2.0 header.
        handshakeBuffer.writeBytesRange(handshakeReq.getBuffer(), 2, handshakeReq.getLength() - 2);

        sendRecordRaw(handshakeReq);
        logMessage("ClientHello (SSL2) message sent");
    }

    /**
     * Starts a ClientHello in state 0. A new transcript and pendingState are made unless this is
     * the second hello of a TLS 1.3 retry, which must keep both. The legacy version is at most
     * 771, and with TLS 1.3 enabled the suites are listed for version 772. The offered suites are
     * remembered for checking the ServerHello.
     */
    private void sendClientHello() throws Exception {
        this.connState = 0;
        pendingHandshake = null;
        if (handshakeBuffer == null || !isTls13Enabled() || (pendingState != null && !pendingState.helloRetried)) {
            handshakeBuffer = new PacketBuffer();
            this.pendingState = newConnectionState();
        }
        PacketBuffer handshakeReq = newRecordOfType((byte) 1);
        pendingState.clientVersion = defaultProtocolVersion();
        if (!tls13Mode && !pendingState.helloRetried) {
            pendingState.version = pendingState.clientVersion;
        }
        handshakeReq.writeShort(pendingState.clientVersion);
        handshakeReq.writeBytes(pendingState.clientRandom);

        logMessage(describeEnabledVersions());
        if (pendingState.sessionId != null) {
            handshakeReq.writeByteValue(pendingState.sessionId.length);
            handshakeReq.writeBytes(pendingState.sessionId);
        } else {
            handshakeReq.writeByteValue(0);
        }

        int[] suites = CipherSuite.listSuiteIds(authFilter, isTls13Enabled() ? 772 : (int) pendingState.clientVersion, allowWeakDh, enabledVersions);

        handshakeReq.writeShortValue(suites.length * 2);
        cipherSuiteIds.clear();
        for (int i = 0; i < suites.length; i++) {
            handshakeReq.writeShortValue(suites[i]);
            cipherSuiteIds.add(Integer.valueOf(suites[i]));
        }

        logMessage(formatCipherSuites(suites));

        // One compression method offered: null (0).
        handshakeReq.writeByteValue(1);
        handshakeReq.writeByteValue(0);

        PacketBuffer extensions = buildClientExtensions();

        if (extensions.getLength() > 0) {
            handshakeReq.writeShortValue(extensions.getLength());
            handshakeReq.writeBytes(extensions.toByteArray());
        }

        debugHexDump("ClientHello", handshakeReq.toByteArray());
        sendHandshakeRecord(handshakeReq);
        logMessage("ClientHello message sent");
    }

    /**
     * Writes type, extension length, an inner length prefix of sizeLen bytes, then the data.
     * Example: 8 bytes of versions with sizeLen 1 give 00 2B 00 09 08 and the 8 bytes.
     */
    private void writeExtension(PacketBuffer buf, int etype, byte[] data, int sizeLen) {
        buf.writeShortValue(etype);
        buf.writeShortValue(data.length + sizeLen);
        if (sizeLen == 1) {
            buf.writeByteValue(data.length);
        } else {
            buf.writeShortValue(data.length);
        }
        buf.writeBytes(data);
    }

    /**
     * Builds the ClientHello extensions. With TLS 1.3 enabled it writes supported_versions (772,
     * the drafts, then enabled older versions), supported_groups, the key share, a retry cookie
     * and psk_key_exchange_modes with mode 1. server_name follows for host names that are not IP
     * literals. Signature lists come next: TLS 1.3 schemes, or EC groups and point formats plus
     * TLS 1.2 pairs. ALPN comes last.
     */
    private PacketBuffer buildClientExtensions() throws CryptoException3 {
        PacketBuffer oExtensions = new PacketBuffer();

        if (isTls13Enabled()) {
            PacketBuffer v = new PacketBuffer();
            supportedVersions.clear();
            v.writeShortValue(772);
            supportedVersions.add(Integer.valueOf(772));
            v.writeShortValue(32535);
            supportedVersions.add(Integer.valueOf(32535));
            v.writeShortValue(32534);
            supportedVersions.add(Integer.valueOf(32534));
            v.writeShortValue(32533);
            supportedVersions.add(Integer.valueOf(32533));
            v.writeShortValue(32532);
            supportedVersions.add(Integer.valueOf(32532));
            v.writeShortValue(32531);
            supportedVersions.add(Integer.valueOf(32531));
            v.writeShortValue(32530);
            supportedVersions.add(Integer.valueOf(32530));
            if (isTls12Enabled()) {
                v.writeShortValue(771);
                supportedVersions.add(Integer.valueOf(771));
            }
            if (isTls11Enabled()) {
                v.writeShortValue(770);
                supportedVersions.add(Integer.valueOf(770));
            }
            if (isTls10Enabled()) {
                v.writeShortValue(769);
                supportedVersions.add(Integer.valueOf(769));
            }
            if (isSsl3Enabled()) {
                v.writeShortValue(768);
                supportedVersions.add(Integer.valueOf(768));
            }
            writeExtension(oExtensions, 43, v.toByteArray(), 1);

            // supported_groups and key_share
            PacketBuffer v4 = new PacketBuffer();
            PacketBuffer share = new PacketBuffer();
            String[] groups = StringUtil5.split(keyShareGroups, ",", true, false);
            keyShareKeys.clear();
            supportedGroupIds.clear();
            for (int i = 0; i < groups.length; i++) {
                String group = groups[i];
                int group_id = TlsUtils.groupId(group);
                supportedGroupIds.add(Integer.valueOf(group_id));
                v4.writeShortValue(group_id);
                boolean add = defaultKeyShareGroups.contains(group);
                // On a retry only the group the server asked for gets a share, and the loop stops
                // after it.
                if (pendingState.helloRetried) {
                    add = group_id == pendingState.retryGroup;
                }
                if (add) {
                    KeyExchange2 kex;
                    if (isEcGroup(group_id)) {
                        kex = KeyExchange2.createEcdh();
                        EcdhKeyExchange2 keyExchange = (EcdhKeyExchange2) kex;
                        keyExchange.setCurveId(group_id, true);
                        keyExchange.generateKeyPair();
                    } else {
                        kex = KeyExchange2.createClientDh();
                        kex.initDh(false, group_id, true);
                    }
                    keyShareKeys.add(kex);
                    share.writeShortValue(group_id);
                    byte[] pkey = kex.getKeyShare();
                    share.writeShortValue(pkey.length);
                    share.writeBytes(pkey);

                    debugHexDump("send keyshare pbk", pkey);

                    if (pendingState.helloRetried) {
                        break;
                    }
                }
            }
            writeExtension(oExtensions, 10, v4.toByteArray(), 2);

            // The retry uses key_share id 51 from draft 32534 on; the first hello always uses 40.
            if (pendingState.helloRetried && ConnectionState3.isAtLeastDraft(pendingState.version, 32534)) {
                writeExtension(oExtensions, 51, share.toByteArray(), 2);
            } else {
                writeExtension(oExtensions, 40, share.toByteArray(), 2);
            }

            if (isTls13Enabled() && pendingState.helloRetried && pendingState.cookie != null) {
                writeExtension(oExtensions, 44, pendingState.cookie, 2);
            }

            new PacketBuffer();
            PacketBuffer pm = new PacketBuffer();
            pm.writeByteValue(1);
            writeExtension(oExtensions, 45, pm.toByteArray(), 1);
        }

        if (isDomainName(this.hostName)) {
            // server_name
            byte[] host_name = StringUtil5.toUtf8Bytes(this.hostName);
            // server_name layout: extension length = name + 5, list length = name + 3, name type
            // 0, name length, name. For a 3-byte name that is 8, 6, 0, 3.
            oExtensions.writeShortValue(0);
            oExtensions.writeShortValue(host_name.length + 1 + 2 + 2);
            oExtensions.writeShortValue(host_name.length + 1 + 2);
            oExtensions.writeByteValue(0);
            oExtensions.writeShortValue(host_name.length);
            oExtensions.writeBytes(host_name);
        }

        if (isTls13Enabled()) {
            // signature_algorithms
            PacketBuffer oSignatureAlgorithms = new PacketBuffer();
            String[] signature_algorithms = StringUtil5.split(signatureSchemes13, ",", true, false);
            for (int i = 0; i < signature_algorithms.length; i++) {
                oSignatureAlgorithms.writeShortValue(TlsUtils.signatureSchemeId(signature_algorithms[i]));
            }
            writeExtension(oExtensions, 13, oSignatureAlgorithms.toByteArray(), 2);
        } else {
            // supported_groups and ec_point_formats
            if (CipherSuite.containsEcc(cipherSuiteIds)) {
                PacketBuffer oEllipticCurves = new PacketBuffer();
                String[] curves = StringUtil5.split(ecGroups, ",", true, false);
                for (int i = 0; i < curves.length; i++) {
                    oEllipticCurves.writeShortValue(TlsUtils.groupId(curves[i]));
                }

                writeExtension(oExtensions, 10, oEllipticCurves.toByteArray(), 2);

                oEllipticCurves.clear();
                for (int i = 0; i < ecPointFormats.length; i++) {
                    oEllipticCurves.writeByteValue(ecPointFormats[i]);
                }

                writeExtension(oExtensions, 11, oEllipticCurves.toByteArray(), 1);
            }
            if (isTls12Enabled() && !StringUtil5.isEmpty(signatureAlgorithms)) {
                byte[] sigAlgs = encodeSigAlgs(signatureAlgorithms);
                if (sigAlgs.length > 0) {
                    oExtensions.writeShortValue(13);
                    oExtensions.writeShortValue(sigAlgs.length + 2);
                    oExtensions.writeShortValue(sigAlgs.length);
                    oExtensions.writeBytes(sigAlgs);
                }
            }
        }

        if (!StringUtil5.isEmpty(alpnProtocols)) {
            String[] protocolList = StringUtil5.splitSimple(alpnProtocols, ",");
            if (protocolList.length > 0) {
                PacketBuffer oProtocols = new PacketBuffer();
                for (int i = 0; i < protocolList.length; i++) {
                    // Names longer than 255 bytes cannot fit the 1-byte length and are left out.
                    if (protocolList[i].length() <= 255) {
                        oProtocols.writeByte((byte) (protocolList[i].length() & 0xFF));
                        oProtocols.writeBytes(StringUtil5.toAsciiBytes(protocolList[i]));
                    }
                }
                byte[] o3 = oProtocols.toByteArray();
                oExtensions.writeShortValue(16);
                oExtensions.writeShortValue(o3.length + 2);
                oExtensions.writeShortValue(o3.length);
                oExtensions.writeBytes(o3);
            }
        }

        return oExtensions;
    }

    /**
     * TLS 1.3 from draft 32533 on sends legacy version 771, the echoed session id, compression,
     * key_share and supported_versions. Earlier drafts send the real version with no session id or
     * compression. TLS 1.2 and below send version, session id, suite and compression, plus
     * ec_point_formats for ECC suites. An empty extension block is omitted entirely.
     */
    private void sendServerHello(ConnectionState3 pendingState) throws Exception {
        boolean tls13 = ConnectionState3.isAtLeastDraft(pendingState.version, 32533);

        PacketBuffer handshakeReq = newRecordOfType((byte) 2);
        if (tls13) {
            handshakeReq.writeShortValue(771);
        } else {
            handshakeReq.writeShort(pendingState.version);
        }
        handshakeReq.writeBytes(pendingState.serverRandom);

        if (!tls13Mode || tls13) {
            handshakeReq.writeByteValue(pendingState.sessionId.length);
            handshakeReq.writeBytes(pendingState.sessionId);
        }

        int cs = pendingState.readState.cipher.getSuiteId();
        handshakeReq.writeShortValue(cs);

        PacketBuffer oExtensions = new PacketBuffer();

        if (tls13Mode) {
            if (tls13) {
                handshakeReq.writeByteValue(pendingState.readState.getCompression());
            }
            // key_share
            oExtensions.writeShortValue(ConnectionState3.isAtLeastDraft(pendingState.version, 32534) ? 51 : 40);
            PacketBuffer oKeyShare = new PacketBuffer();

            oKeyShare.writeShortValue(pendingState.keyExchange.getGroupId());

            byte[] keyShare = pendingState.keyExchange.getKeyShare();
            oKeyShare.writeShortValue(keyShare.length);
            oKeyShare.writeBytes(keyShare);

            oExtensions.writeShortValue(oKeyShare.getLength());
            oExtensions.writeBytes(oKeyShare.toByteArray());

            oKeyShare.clear();

            if (tls13) {
                // supported_versions
                oKeyShare.writeShort(pendingState.version);
                oExtensions.writeShortValue(43);
                oExtensions.writeShortValue(oKeyShare.getLength());
                oExtensions.writeBytes(oKeyShare.toByteArray());
            }
        } else {
            handshakeReq.writeByteValue(pendingState.readState.getCompression());
            if (CipherSuite.isEccSuiteId(cs)) {
                PacketBuffer oPointFormats = new PacketBuffer();

                for (int i = 0; i < ecPointFormats.length; i++) {
                    oPointFormats.writeByteValue(ecPointFormats[i]);
                }

                writeExtension(oExtensions, 11, oPointFormats.toByteArray(), 1);
            }
        }

        int oExtensionLength = oExtensions.getLength();
        if (oExtensionLength > 0) {
            handshakeReq.writeShortValue(oExtensionLength);
            handshakeReq.writeBytes(oExtensions.toByteArray());
        }

        sendHandshakeRecord(handshakeReq);

        logMessage("ServerHello message sent");
    }

    private void sendServerHelloDone() throws Exception {
        sendHandshakeRecord(newRecordOfType((byte) 14));
        logMessage("ServerHelloDone message sent");
    }

    /**
     * For TLS 1.2 it adds a fixed signature list (sha256-rsa, sha1-dsa). It then writes the
     * DER-encoded issuer names from the trust store and stops before the message would pass 16384
     * bytes. The list length is written as zero first and patched once the list is complete. State
     * 3 follows.
     */
    private void sendCertificateRequest() throws Exception {
        PacketBuffer handshakeReq = newRecordOfType((byte) 13);

        handshakeReq.writeByteValue(2);
        // certificate types: rsa_sign, dss_sign
        handshakeReq.writeByteValue(1);
        handshakeReq.writeByteValue(2);

        if (pendingState.isTls12()) {
            byte[] oSigAlgs = encodeSigAlgs("sha256-rsa,sha1-dsa");
            handshakeReq.writeShortValue(oSigAlgs.length);
            handshakeReq.writeBytes(oSigAlgs);
        }
        Vector caCerts = new CertChainValidator().loadTrustedCertificates();

        // the CA list is kept under 16K
        int listLenPos = handshakeReq.getPosition();
        handshakeReq.writeShortValue(0);
        int oCAListLen = 0;
        for (int i = 0; i < caCerts.size(); i++) {
            byte[] caCertData = (byte[]) caCerts.get(i);
            if (handshakeReq.getPosition() + caCertData.length + 2 > 16384) {
                this.logMessage("CA certificates list exceeds 16K. The list will be truncated.");
                break;
            }
            handshakeReq.writeShortValue(caCertData.length);
            handshakeReq.writeBytes(caCertData);
            oCAListLen += caCertData.length + 2;
        }

        handshakeReq.putShortAt(listLenPos, oCAListLen);

        sendHandshakeRecord(handshakeReq);

        this.connState = 3;
        logMessage("CertificateRequest message sent");
    }

    /**
     * The ChangeCipherSpec record (body 1) still goes out under the old write state. The session
     * is then saved: the client keeps it in sessionInfo with the host name, and the server stores
     * it in the cache. After that the write side switches to the pending keys with the sequence
     * number reset, so the following Finished is encrypted.
     */
    private void sendChangeCipherSpec() throws Exception {
        PacketBuffer changeCipherSpec = new PacketBuffer();
        changeCipherSpec.writeByteValue(1);
        this.sendRecord((byte) 20, this.pendingState.version, changeCipherSpec);
        if (isClient) {
            sessionInfo = pendingState.createSessionInfo();
            sessionInfo.setHostName(hostName);
        } else {
            storeSession(pendingState.createSessionInfo());
        }
        // A server always adopts pendingState here; a client adopts it only when no active state
        // exists yet.
        if (!isClient || activeState == null) {
            activeState = pendingState;
        }

        // Write context must be updated right after CHANGE_CIPHER_SPEC
        // message is sent.
        activeState.writeState = pendingState.writeState;
        activeState.writeState.reset();

        logMessage("ChangeCipherSpec message sent. " +
            "Switching write context");
    }

    /**
     * Computes verify data with our own label (true) over the transcript so far. The message is
     * then added to the transcript, so the peer's Finished covers it.
     */
    private void sendFinished(ConnectionState3 pendingState) throws Exception {
        byte[] label = pendingState.getFinishedLabel(true);
        PacketBuffer finished = newRecordOfType((byte) 20);
        finished.writeBytes(computeFinishedVerify(pendingState, label, true));

        sendHandshakeRecord(finished);
        logMessage("Finished message sent");
    }

    /**
     * Installs the TLS 1.3 application traffic keys and IVs that deriveTls13Keys produced. The
     * ciphers are reinitialised from their suite ids, and both sequence numbers restart at 0.
     */
    private void activateCipherStates(ConnectionState3 pendingState) throws Exception {
        pendingState.readState.setCipherSuite(pendingState.readState.cipher.getSuiteId());
        pendingState.writeState.setCipherSuite(pendingState.writeState.cipher.getSuiteId());
        pendingState.setClientKeys(pendingState.clientTrafficKey, pendingState.clientTrafficIv);
        pendingState.setServerKeys(pendingState.serverTrafficKey, pendingState.serverTrafficIv);
        pendingState.setIvs(pendingState.clientTrafficIv, pendingState.serverTrafficIv);
        pendingState.readState.reset();
        pendingState.writeState.reset();
    }

    private void sendAlert(int alertLevel, int alertDescription) throws Exception {
        PacketBuffer alertData = new PacketBuffer(2);
        alertData.writeByteValue(alertLevel);
        alertData.writeByteValue(alertDescription);

        // The pending version is preferred; the record is encrypted when the active write state is
        // keyed.
        this.sendRecord((byte) 21, pendingState != null ? this.pendingState.version : this.activeState.version, alertData);
    }

    private byte[] getHandshakeMessages() {
        return handshakeBuffer.toByteArray();
    }

    /**
     * In TLS 1.3 the request context is echoed, empty when none was received. With no local
     * certificate an empty list (three zero bytes) is sent. The chain includes every entry except
     * the last of a chain longer than one; for example, 3 entries send indices 0 and 1 and a
     * single certificate is sent alone. TLS 1.3 adds an empty 2-byte extension block after each
     * certificate.
     */
    private void sendCertificate() throws Exception {
        PacketBuffer handshakeReq = newRecordOfType((byte) 11);

        if (tls13Mode) {
            handshakeReq.writeByteValue(pendingState.certRequestContext == null ? 0 : pendingState.certRequestContext.length);
            if (pendingState.certRequestContext != null) {
                handshakeReq.writeBytes(pendingState.certRequestContext);
            }
        }

        if (localCert == null) {
            handshakeReq.write3Byte(0);
        } else {
            PacketBuffer certs = new PacketBuffer();
            KeyCertificate[] chain;
            try {
                chain = includeCertChain ? localCert.getChain() : new KeyCertificate[] { localCert };
            } catch (PacketException ex) {
                reportError(279, "Could not get certificate chain for our certificate");
                chain = new KeyCertificate[] { localCert };
            }
            // the root certificate at the end of a longer chain is not sent
            for (int i = 0; i < chain.length && (i != chain.length - 1 || i <= 0); i++) {
                byte[] oCert = chain[i].getCertificateData();
                if (oCert != null && oCert.length > 0) {
                    certs.write3Byte(oCert.length);
                    certs.writeBytes(oCert);
                    if (tls13Mode) {
                        certs.writeShortValue(0);
                    }
                }
            }

            handshakeReq.write3Byte(certs.getLength());
            handshakeReq.writeBytesRange(certs.getBuffer(), 0, certs.getLength());
        }

        sendHandshakeRecord(handshakeReq);
        logMessage("Certificate sent to peer");
    }

    /**
     * Type 2 sends temporary RSA keys only when needsTempRsaKey says so. Types 5 to 10 send DH
     * parameters and 11, 12 and 15 ECDH parameters. Other types send no ServerKeyExchange.
     */
    private void sendServerKeyExchange() throws Exception {
        switch (pendingState.readState.cipher.getKeyExchangeType()) {
            case 2:
                if (pendingState.needsTempRsaKey()) {
                    sendRsaServerKeyExchange();
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                sendDhServerKeyExchange();
                break;
            case 11:
            case 12:
            case 15:
                sendEcServerKeyExchange();
                break;
            default:
                break;
        }
    }

    /**
     * Generates a temporary RSA key and sends modulus and exponent with leading zeros stripped and
     * 2-byte lengths. TLS 1.2 adds a hash-sign pair. The signature covers both randoms and the
     * parameters.
     */
    private void sendRsaServerKeyExchange() throws Exception {
        RsaKey3 installedKeyPair = ConnectionState3.generateRsaKeyPair();
        byte[] modulus = ConnectionState3.stripLeadingZero(installedKeyPair.modulus);
        byte[] exponent = ConnectionState3.stripLeadingZero(installedKeyPair.publicExponent);
        pendingState.setRsaKeyPair(installedKeyPair);
        PacketBuffer tlv4 = new PacketBuffer(modulus.length + exponent.length + 4);
        tlv4.writeShortValue(modulus.length);
        tlv4.writeBytes(modulus);
        tlv4.writeShortValue(exponent.length);
        tlv4.writeBytes(exponent);
        byte[] oServerParams = tlv4.toByteArray();
        PacketBuffer handshakeReq = newRecordOfType((byte) 12);
        handshakeReq.writeBytes(oServerParams);
        boolean isRsa = pendingState.readState.cipher.isRsaAuth();
        String msgDigest = isRsa ? "MD5SHA1" : "SHA1";
        if (pendingState.isTls12()) {
            String hsHash = "sha1";
            if (isRsa && pendingState.prfHashType == 1) {
                hsHash = "sha256";
                msgDigest = "SHA256";
            }
            if (isRsa && pendingState.prfHashType == 2) {
                hsHash = "sha384";
                msgDigest = "SHA384";
            }
            handshakeReq.writeBytes(encodeSigAlgs(hsHash + (isRsa ? "-rsa" : "-dsa")));
        }
        byte[] oSignature = signHandshakeHash(oServerParams, msgDigest);
        handshakeReq.writeShortValue(oSignature.length);
        handshakeReq.writeBytes(oSignature);

        sendHandshakeRecord(handshakeReq);
        logMessage("ServerKeyExchange message with ephemeral RSA keys sent");
    }

    /**
     * Creates ephemeral DH of dhKeySize bits (export suites flagged). It sends p, g and Ys with
     * 2-byte lengths, signed unless the suite is anonymous. The key exchange is kept for the
     * client's public value.
     */
    private void sendDhServerKeyExchange() throws Exception {
        KeyExchange2 keyExchange = KeyExchange2.createServerDh();
        keyExchange.initDh(pendingState.readState.cipher.isExport(), dhKeySize, false);
        byte[] dh_p = ConnectionState3.stripLeadingZero(keyExchange.getPrime());
        byte[] dh_g = keyExchange.getGenerator();
        byte[] dh_ys = ConnectionState3.stripLeadingZero(keyExchange.getPublicKey());

        PacketBuffer paramsBuffer = new PacketBuffer(dh_p.length + dh_g.length + dh_ys.length + 6);
        paramsBuffer.writeShortValue(dh_p.length);
        paramsBuffer.writeBytes(dh_p);
        paramsBuffer.writeShortValue(dh_g.length);
        paramsBuffer.writeBytes(dh_g);
        paramsBuffer.writeShortValue(dh_ys.length);
        paramsBuffer.writeBytes(dh_ys);

        byte[] oServerParams = paramsBuffer.toByteArray();
        PacketBuffer handshakeReq = newRecordOfType((byte) 12);
        handshakeReq.writeBytes(oServerParams);

        if (!pendingState.readState.cipher.isAnonymous()) {
            boolean isRsa = pendingState.readState.cipher.isRsaAuth();
            String msgDigest = isRsa ? "MD5SHA1" : "SHA1";
            if (pendingState.isTls12()) {
                String hsHash = "sha1";
                if (isRsa && pendingState.prfHashType == 1) {
                    hsHash = "sha256";
                    msgDigest = "SHA256";
                }
                if (isRsa && pendingState.prfHashType == 2) {
                    hsHash = "sha384";
                    msgDigest = "SHA384";
                }
                handshakeReq.writeBytes(encodeSigAlgs(hsHash + (isRsa ? "-rsa" : "-dsa")));
            }
            byte[] oSignature = signHandshakeHash(oServerParams, msgDigest);
            handshakeReq.writeShortValue(oSignature.length);
            handshakeReq.writeBytes(oSignature);
        }

        pendingState.keyExchange = keyExchange;
        sendHandshakeRecord(handshakeReq);
        logMessage("ServerKeyExchange message with Diffie-Hellman keys sent");
    }

    /**
     * Uses the key exchange that handleClientHello prepared with the chosen curve. The parameters
     * are curve type 3, the 2-byte curve id, a 1-byte point length and the point. For TLS 1.2 the
     * signature is ECDSA for type 11 and RSA otherwise, with a hash that follows prfHashType.
     */
    private void sendEcServerKeyExchange() throws Exception {
        EcdhKeyExchange2 keyExchange = (EcdhKeyExchange2) pendingState.keyExchange;
        keyExchange.generateKeyPair();
        byte[] oPubKey = keyExchange.getPublicKeyBytes();

        PacketBuffer infoBuffer = new PacketBuffer();
        infoBuffer.writeByteValue(3); // named curve
        infoBuffer.writeShortValue(keyExchange.getCurveId());
        infoBuffer.writeByteValue(oPubKey.length);
        infoBuffer.writeBytes(oPubKey);
        byte[] oServerParams = infoBuffer.toByteArray();

        PacketBuffer handshakeReq = newRecordOfType((byte) 12);
        handshakeReq.writeBytes(oServerParams);
        if (!pendingState.readState.cipher.isAnonymous()) {
            String msgDigest = pendingState.readState.cipher.isRsaAuth() ? "MD5SHA1" : "SHA1";
            if (pendingState.isTls12()) {
                int hashAlg; // none(0), md5(1), sha1(2), sha224(3), sha256(4), sha384(5), sha512(6)
                if (pendingState.prfHashType == 1) {
                    hashAlg = 4;
                    msgDigest = "sha256";
                } else if (pendingState.prfHashType == 2) {
                    hashAlg = 5;
                    msgDigest = "sha384";
                } else {
                    hashAlg = 2;
                    msgDigest = "sha1";
                }

                int sigAlg; // anonymous(0), rsa(1), dsa(2), ecdsa(3)
                if (pendingState.readState.cipher.getKeyExchangeType() == 11) {
                    sigAlg = 3;
                } else {
                    sigAlg = 1;
                }

                handshakeReq.writeByteValue(hashAlg);
                handshakeReq.writeByteValue(sigAlg);
            }
            byte[] oSignature = signHandshakeHash(oServerParams, msgDigest);
            handshakeReq.writeShortValue(oSignature.length);
            handshakeReq.writeBytes(oSignature);
        }

        sendHandshakeRecord(handshakeReq);
        logMessage("ServerKeyExchange message with Elliptic Curve Diffie-Hellman keys sent");
    }

    /**
     * Dispatches on the write cipher's key exchange type. Every branch leaves the master secret in
     * pendingState, so the key block can be derived right after.
     */
    private void sendClientKeyExchange() throws Exception {
        switch (pendingState.writeState.cipher.getKeyExchangeType()) {
            case 1:
            case 2:
                sendRsaClientKeyExchange();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                sendEcClientKeyExchange();
                break;
            default:
                sendDhClientKeyExchange();
                break;
        }
        deriveKeyBlock(pendingState);
    }

    /**
     * The pre-master secret is 48 random bytes whose first two are the version we offered, for
     * example 3 and 3 for 771; the server checks them. The master secret is derived before
     * encryption, and the pre-master bytes are zeroed after sending.
     */
    private void sendRsaClientKeyExchange() throws Exception {
        byte[] pre_master_secret = DigestFactory.randomBytes(48);
        pre_master_secret[0] = (byte) (pendingState.clientVersion >> 8);
        pre_master_secret[1] = (byte) (pendingState.clientVersion & 0xff);

        computeMasterSecret(pre_master_secret);

        PacketBuffer oClientChallengePlain = newRecordOfType((byte) 16);
        pendingState.encryptPreMasterSecret(pre_master_secret, oClientChallengePlain);

        sendHandshakeRecord(oClientChallengePlain);
        logMessage("ClientKeyExchange message with encrypted pre-master-secret sent");

        zeroize(pre_master_secret);
    }

    /**
     * Generates our key pair on the server's curve, sends the point with a 1-byte length, and
     * derives the master secret from the shared secret.
     */
    private void sendEcClientKeyExchange() throws Exception {
        pendingState.keyExchange.generateKeyPair();
        byte[] pubBytes = pendingState.keyExchange.getPublicKey();

        int totalLen = pubBytes.length;
        PacketBuffer handshakeReq = newRecordOfType((byte) 16);
        handshakeReq.writeByteValue(totalLen);
        handshakeReq.writeBytes(pubBytes);

        sendHandshakeRecord(handshakeReq);
        logMessage("ClientKeyExchange message with Elliptic Curve Diffie-Hellman public key sent");

        byte[] pre_master_secret = pendingState.keyExchange.getSharedSecret();

        computeMasterSecret(pre_master_secret);
        zeroize(pre_master_secret);
    }

    /**
     * Sends our DH public value with a 2-byte length. An odd-length value is sent without its
     * first byte; for example, 129 bytes go out as the last 128. The shared secret loses a leading
     * zero byte before the master secret is derived.
     */
    private void sendDhClientKeyExchange() throws Exception {
        pendingState.keyExchange.generateKeyPair();
        byte[] subArray = pendingState.keyExchange.getPublicKey();

        PacketBuffer handshakeReq = newRecordOfType((byte) 16);
        if ((subArray.length & 0x01) != 0) {
            handshakeReq.writeShortValue(subArray.length - 1);
            handshakeReq.writeBytesRange(subArray, 1, subArray.length - 1);
        } else {
            handshakeReq.writeShortValue(subArray.length);
            handshakeReq.writeBytes(subArray);
        }
        sendHandshakeRecord(handshakeReq);
        logMessage("ClientKeyExchange message with Diffie-Hellman public key sent");

        byte[] pre_master_secret = pendingState.keyExchange.getSharedSecret();
        computeMasterSecret(ConnectionState3.stripLeadingZero(pre_master_secret));
        zeroize(pre_master_secret);
    }

    /**
     * Does nothing without a local certificate, matching the empty Certificate message. The signed
     * data comes from the transcript before this message. TLS 1.2 adds a hash-sign pair chosen
     * like the server's, and TLS 1.3 adds our chosen scheme.
     */
    private void sendCertificateVerify() throws Exception {
        if (localCert == null) {
            return;
        }

        PacketBuffer verifyData = newRecordOfType((byte) 15);
        byte[] hsMessages = getHandshakeMessages();
        debugHexDump("Calc certificate verify, hsMessages:", hsMessages);

        byte[] m;
        if (pendingState.isSsl3()) {
            m = computeSsl3Verify(null, pendingState.masterSecret, hsMessages);
        } else if (pendingState.isTls13()) {
            m = pendingState.hashForCertificateVerify(hsMessages, true);
        } else {
            m = pendingState.localCertificate.getKeyType() == 1 ? pendingState.hashHandshake(hsMessages) : DigestFactory.createLegacy("SHA1").digest(hsMessages);
        }
        debugHexDump("Calc certificate verify, toVerify:", m);
        byte[] signature = pendingState.sign(m);
        debugHexDump("Calc certificate verify, signature:", signature);

        if (pendingState.isTls12()) {
            boolean isRsa = pendingState.localCertificate.getKeyType() == 1;
            String hsHash = "sha1";
            if (isRsa && pendingState.prfHashType == 1) {
                hsHash = "sha256";
            }
            if (isRsa && pendingState.prfHashType == 2) {
                hsHash = "sha384";
            }
            verifyData.writeBytes(encodeSigAlgs(hsHash + (isRsa ? "-rsa" : "-dsa")));
        } else if (pendingState.isTls13()) {
            verifyData.writeShortValue(pendingState.ourSignatureScheme);
        }
        verifyData.writeShortValue(signature.length);
        verifyData.writeBytes(signature);

        sendHandshakeRecord(verifyData);
    }

    /**
     * SSL 3.0 uses the MD5 and SHA-1 construction with the label as sender. TLS 1.3 MACs the
     * transcript hash with the finished key picked by isClient. Older TLS runs the PRF over master
     * secret, label and transcript hash, with the output length from the write cipher, or the read
     * cipher when no write cipher is set.
     */
    private byte[] computeFinishedVerify(ConnectionState3 cstate, byte[] label, boolean isClient)
        throws Exception {

        byte[] masterSecret = cstate.masterSecret;
        byte[] hsMessages = getHandshakeMessages();
        debugHexDump("masterSecret", masterSecret);
        debugHexDump("data for hsMessages", hsMessages);

        if (cstate.isSsl3()) {
            return computeSsl3Verify(label, masterSecret, hsMessages);
        }
        if (cstate.isTls13()) {
            byte[] h2 = cstate.hashHandshake(hsMessages);
            debugHexDump("hash", h2);
            CipherSuite suite = cstate.getFinishedCipher(isClient);
            debugHexDump("cipher hmac base key", suite.getKey());
            return suite.computeMac(h2);
        }
        byte[] h2 = cstate.hashHandshake(hsMessages);
        CipherSuite suite = cstate.writeState.cipher;
        if (suite == null) {
            suite = cstate.readState.cipher;
        }
        return activeState.prf(masterSecret, label, h2, suite.getFixedLength());
    }

    /**
     * SSL 3.0 verify data: each hash takes handshake messages, optional sender, master secret and
     * inner pad. That inner hash then goes under master secret and outer pad. The MD5 result (16
     * bytes) is followed by the SHA-1 result (20 bytes).
     */
    private byte[] computeSsl3Verify(byte[] sender, byte[] masterSecret, byte[] handshakeMessages) throws Exception {
        DigestBase md5 = DigestBase.forName("MD5");
        DigestBase sha1 = DigestBase.forName("SHA1");

        PacketBuffer pktBuf = new PacketBuffer();
        pktBuf.writeBytes(handshakeMessages);
        if (sender != null) {
            pktBuf.writeBytes(sender);
        }
        pktBuf.writeBytes(masterSecret);

        return TlsUtils.concat(hmacDouble(md5, masterSecret, CipherSuite.OUTER_PAD_MD5, hmacSingle(md5, pktBuf.toByteArray(), CipherSuite.INNER_PAD_MD5)),
            hmacDouble(sha1, masterSecret, CipherSuite.OUTER_PAD_SHA, hmacSingle(sha1, pktBuf.toByteArray(), CipherSuite.INNER_PAD_SHA)));
    }

    /**
     * Stores a 48-byte master secret in pendingState, using the TLS or the SSL 3.0 derivation by
     * version.
     */
    private void computeMasterSecret(byte[] pre_master_secret) throws Exception {
        debugHexDump("pre-master-secret", pre_master_secret);
        pendingState.masterSecret = pendingState.isTls()
            ? computeMasterSecretTls(pre_master_secret)
            : computeMasterSecretSsl3(pre_master_secret);
        debugHexDump("master-secret", pendingState.masterSecret);

        logMessage("Master Secret Key generated");
    }

    /**
     * TLS seed: the master secret label, then client random, then server random.
     */
    private byte[] computeMasterSecretTls(byte[] pre_master_secret) throws Exception {
        byte[] masterLabel = TlsUtils.LABEL_MASTER_SECRET;
        byte[] clientRandomAt = this.pendingState.clientRandom;
        debugHexDump("client-random", clientRandomAt);
        byte[] serverRandomAt = this.pendingState.serverRandom;
        debugHexDump("server-random", serverRandomAt);
        byte[] seed = TlsUtils.concat(masterLabel, clientRandomAt, serverRandomAt);

        return this.pendingState.derive(pre_master_secret, seed, 48);
    }

    /**
     * SSL 3.0 seed: client random then server random, with no label.
     */
    private byte[] computeMasterSecretSsl3(byte[] pre_master_secret) throws Exception {
        byte[] clientRandomAt = this.pendingState.clientRandom;
        debugHexDump("client-random", clientRandomAt);
        byte[] serverRandomAt = this.pendingState.serverRandom;
        debugHexDump("server-random", serverRandomAt);

        byte[] seed = TlsUtils.concat(clientRandomAt, serverRandomAt);
        return this.pendingState.derive(pre_master_secret, seed, 48);
    }

    /**
     * Plain hash of key followed by data, not a keyed HMAC. In the SSL 3.0 construction "key"
     * holds the message bytes and "data" the pad.
     */
    private byte[] hmacSingle(DigestBase digest, byte[] key, byte[] data)
        throws CryptoException3 {
        digest.reset();
        digest.transformInto(key, 0, key.length, key, 0);
        digest.transform(data, 0, data.length);
        return DigestFactory.finish(digest);
    }

    /**
     * Hash of key, data1 and data2 in that order: the outer step of the SSL 3.0 construction.
     */
    private byte[] hmacDouble(DigestBase digest, byte[] key,
        byte[] data1, byte[] data2)
        throws CryptoException3 {
        digest.reset();
        digest.transformInto(key, 0, key.length, key, 0);
        digest.transformInto(data1, 0, data1.length, data1, 0);
        digest.transform(data2, 0, data2.length);
        return DigestFactory.finish(digest);
    }

    /**
     * New state for a handshake. It starts at version 769 and inherits session id, peer
     * certificate and master secret from activeState. A resumable saved session for the same host
     * replaces id and master secret. Only our own random is filled: a 4-byte Unix time followed by
     * 28 bytes from writePadding.
     */
    private ConnectionState3 newConnectionState() throws Exception {
        ConnectionState3 ret = new ConnectionState3();
        ret.isClient = isClient;
        ret.version = 769;

        ret.localCertificate = this.localCert;

        if (this.activeState != null) {
            ret.sessionId = this.activeState.sessionId;
            ret.peerCertificate = this.activeState.peerCertificate;
            ret.masterSecret = this.activeState.masterSecret;
        }

        if (sessionInfo != null && sessionInfo.isResumable() && sessionResumeEnabled && sessionInfo.matchesHost(hostName)) {
            ret.sessionId = sessionInfo.getSessionId();
            ret.masterSecret = sessionInfo.getMasterSecret();
        }

        PacketBuffer randomBuffer = new PacketBuffer();
        randomBuffer.writeUnsignedInt(System.currentTimeMillis() / 1000L);
        randomBuffer.writePadding(28);
        if (isClient) {
            ret.clientRandom = randomBuffer.toByteArray();
        } else {
            ret.serverRandom = randomBuffer.toByteArray();
        }
        return ret;
    }

    /**
     * Key expansion seeds with server random then client random, the reverse of the master secret
     * order. AEAD takes 2 × (key + 4) bytes: two keys and two 4-byte implicit IVs, which is 40
     * bytes for a 16-byte key. Other suites take MAC keys, encryption keys and IVs from 256 bytes.
     * Export suites rederive keys and IVs by the PRF with their labels.
     */
    private void deriveKeyBlock(ConnectionState3 cstate) throws Exception {
        byte[] master_secret = cstate.masterSecret;
        CipherSuite alg = cstate.readState.cipher;

        byte[] seedLabel = cstate.isSsl3() ? EmptyBytes2.EMPTY_BYTES : TlsUtils.LABEL_KEY_EXPANSION;
        byte[] seedData = TlsUtils.concat(cstate.serverRandom, cstate.clientRandom);

        if (alg.isAead()) {
            byte[] key_block = cstate.prf(master_secret, seedLabel, seedData, 2 * (alg.getKeyLength() + 4));
            debugHexDump("Key Block", key_block);
            PacketBuffer oBuffer = new PacketBuffer(key_block);
            byte[] client_write_key = oBuffer.readBytes(alg.getKeyLength());
            byte[] server_write_key = oBuffer.readBytes(alg.getKeyLength());
            byte[] client_write_IV = oBuffer.readBytes(4);
            byte[] server_write_IV = oBuffer.readBytes(4);

            cstate.setClientKeys(client_write_key, EmptyBytes2.EMPTY_BYTES);
            cstate.setServerKeys(server_write_key, EmptyBytes2.EMPTY_BYTES);
            cstate.setIvs(client_write_IV, server_write_IV);
        } else {
            byte[] key_block = cstate.prf(master_secret, seedLabel, seedData, 256);
            debugHexDump("Key Block", key_block);
            PacketBuffer oBuffer = new PacketBuffer(key_block);
            byte[] client_write_MAC_key = oBuffer.readBytes(alg.getCipherKeySize());
            debugHexDump("Client MAC Key", client_write_MAC_key);
            byte[] server_write_MAC_key = oBuffer.readBytes(alg.getCipherKeySize());
            debugHexDump("Server MAC Key", server_write_MAC_key);
            byte[] client_write_key = oBuffer.readBytes(alg.getKeyLength());
            byte[] server_write_key = oBuffer.readBytes(alg.getKeyLength());

            if (alg.isExport()) {
                byte[] exportSeed = TlsUtils.concat(cstate.clientRandom, cstate.serverRandom);
                client_write_key = cstate.prf(client_write_key, TlsUtils.LABEL_CLIENT_WRITE_KEY, exportSeed, alg.getIvSize());
                server_write_key = cstate.prf(server_write_key, TlsUtils.LABEL_SERVER_WRITE_KEY, exportSeed, alg.getIvSize());
                oBuffer = new PacketBuffer(cstate.prf(EmptyBytes2.EMPTY_BYTES, TlsUtils.LABEL_IV_BLOCK, exportSeed, 2 * alg.getNonceSize()));
            }

            byte[] client_write_IV = oBuffer.readBytes(alg.getNonceSize());
            byte[] server_write_IV = oBuffer.readBytes(alg.getNonceSize());
            debugHexDump("Client Encryption Key", client_write_key);
            debugHexDump("Server Encryption Key", server_write_key);
            debugHexDump("Client IV", client_write_IV);
            debugHexDump("server IV", server_write_IV);
            cstate.setMacKeys(client_write_MAC_key, server_write_MAC_key);
            cstate.setClientKeys(client_write_key, client_write_IV);
            cstate.setServerKeys(server_write_key, server_write_IV);
        }
    }

    /**
     * With TLS 1.3 enabled, 771 is accepted even when TLS 1.2 is off, since TLS 1.3 ServerHellos
     * carry it as the legacy version.
     */
    private boolean isVersionEnabled(short version) {
        if (version == 768 && isSsl3Enabled()) {
            return true;
        }
        if (version == 769 && isTls10Enabled()) {
            return true;
        }
        if (version == 770 && isTls11Enabled()) {
            return true;
        }
        if (version == 771 && isTls12Enabled()) {
            return true;
        }
        if (isTls13Enabled()) {
            return ConnectionState3.isTls13Version(version) || version == 771;
        }
        return false;
    }

    /**
     * Collects errors instead of failing at once: the validity period, chain trust, and, on the
     * client, a host name match against the common name or subject alternative names. Under TLS
     * 1.2 the certificate's signature algorithm must also appear in signatureAlgorithms. The final
     * decision belongs to notifyCertificate, so a logger can accept a certificate despite errors.
     * Rejection sends alert 46 and throws.
     */
    private boolean verifyCertificateChain(KeyCertificate oCert, Vector oCertChainData) throws Exception {
        int err = 0;
        String errMsg = "OK";
        if (oCert.checkValidity() != 0) {
            errMsg = "A required certificate is not within its validity period.";
            err = -2146762495;
        }
        String pemChain = "";
        for (int i = 0; i < oCertChainData.size(); i++) {
            byte[] cert_data = (byte[]) oCertChainData.get(i);
            if (pemChain.length() > 0) {
                pemChain += "\r\n";
            }
            pemChain += StringUtil5.bytesToString(StringUtil5.toPem(cert_data, "CERTIFICATE"));
        }
        try {
            CertChainValidator engine = new CertChainValidator();
            KeyCertificate chainCert = oCert;
            // With more than one certificate, the whole chain is handed to the validator as PEM
            // text.
            if (oCertChainData.size() > 1 && pemChain.length() > 0) {
                chainCert = new KeyCertificate(9, pemChain, "", oCert.getCommonName());
            }
            if (engine.validateChainWithFlags(chainCert, trustStorePath, this.verifyFlags) != 0) {
                err = -2146762487;
                errMsg = "A certification chain " +
                    "processed correctly but terminated in a root " +
                    "certificate not trusted by the trust provider.";
            }
        } catch (Exception ex) {
            this.reportError(280, "Error verifying certificate chain: " + ex);
            err = -2146762487;
            errMsg = "The certificate chain could not be verified.";
        }

        if (isClient) {
            // Flag 0x80000000 turns off the host name comparison.
            if ((verifyFlags & 0x80000000) == 0 && !TlsUtils.matchesHostName(oCert.getCommonName(), this.hostName) && !TlsUtils.matchesAltName(oCert.getSubjectAltNamesText(), this.hostName)) {
                err = 275;
                errMsg = "Server name does not match server certificate";
            }
            if (!StringUtil5.isEmpty(signatureAlgorithms) && pendingState.isTls12() && oCert != null && oCert.getSignature() != null) {
                String actualSignature = oCert.getSignature().trim();
                boolean signatureMatch;
                // check the certificate signature algorithm against the supported ones
                if (actualSignature.equalsIgnoreCase("sha1RSA")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha1", "rsa");
                } else if (actualSignature.equalsIgnoreCase("DATA_STRUCTURE")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha1", "dsa");
                } else if (actualSignature.equalsIgnoreCase("dsa-with-sha256")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha256", "dsa");
                } else if (actualSignature.equalsIgnoreCase("RSA_MD5")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "md5", "rsa");
                } else if (actualSignature.equalsIgnoreCase("RSA_MD5RSA")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "md5", "rsa");
                } else if (actualSignature.equalsIgnoreCase("RSA_SHA1RSA")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha1", "rsa");
                } else if (actualSignature.equalsIgnoreCase("RSA_SHA256RSA")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha256", "rsa");
                } else if (actualSignature.equalsIgnoreCase("RSA_SHA384RSA")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha384", "rsa");
                } else if (actualSignature.equalsIgnoreCase("RSA_SHA512RSA")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha512", "rsa");
                } else if (actualSignature.equalsIgnoreCase("RSA_SHA224RSA")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha224", "rsa");
                } else if (actualSignature.equalsIgnoreCase("ECDSA_SHA1")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha1", "ecdsa");
                } else if (actualSignature.equalsIgnoreCase("ECDSA_SHA224")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha224", "ecdsa");
                } else if (actualSignature.equalsIgnoreCase("ECDSA_SHA256")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha256", "ecdsa");
                } else if (actualSignature.equalsIgnoreCase("ECDSA_SHA384")) {
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha384", "ecdsa");
                } else {
                    if (!actualSignature.equalsIgnoreCase("ECDSA_SHA512")) {
                        String unknownMessage = "Unrecognized server certificate signature algorithm ("
                            + actualSignature + ").";
                        logMessage(unknownMessage);
                        throw new PacketException(280, unknownMessage);
                    }
                    signatureMatch = isSigAlgSupported(signatureAlgorithms, "sha512", "ecdsa");
                }
                if (!signatureMatch) {
                    String mismatchErrorMessage = "Unsupported certificate signature algorithm (" + actualSignature +
                        "). Supported signature algorithms: " + signatureAlgorithms;
                    logMessage(mismatchErrorMessage);
                    throw new PacketException(280, mismatchErrorMessage);
                }
            }
        }
        String side = isClient ? "Server" : "Client";
        if (err != 0) {
            String fullMessage = "Error verifying " + side + " certificate: " + StringUtil5.formatErrorCode(err, 4, true) + " " + errMsg;
            logMessage(fullMessage);
            this.reportError(280, fullMessage);
        }

        boolean isValid = this.notifyCertificate(StringUtil5.toAsciiBytes(pemChain), oCert, err, errMsg);

        if (!isValid) {
            this.sendAlert(2, 46);
            logMessage(side + " certificate validation failed. Aborting connection...");
            throw new PacketException(280, side + " certificate validation failed. Connection aborted.");
        }
        return isValid;
    }

    /**
     * Appends the MAC computed with the active write state.
     */
    private void appendRecordMac(byte[] unencryptedData, PacketBuffer encryptedData, long encCount, byte contentType) throws CryptoException3 {
        encryptedData.writeBytes(computeRecordMac(this.activeState.writeState, unencryptedData, 0, unencryptedData.length, encCount, contentType));
    }

    /**
     * The protocol of activeState picks the TLS or the SSL 3.0 MAC format.
     */
    private byte[] computeRecordMac(CryptoState context, byte[] data, int offset, int size, long seq, byte type) throws CryptoException3 {
        if (this.activeState.isTls()) {
            return computeTlsMac(context, data, offset, size, seq, type);
        }
        return computeSsl3Mac(context, data, offset, size, seq, type);
    }

    /**
     * The MAC input is seq(8), type, version(2), length(2) and data, 13 + size bytes; for example,
     * 100 bytes of data make 113.
     */
    private byte[] computeTlsMac(CryptoState context, byte[] data, int offset,
        int size, long seq, byte type)
        throws CryptoException3 {
        PacketBuffer macInput = new PacketBuffer(13 + size);

        macInput.writeLong(seq);
        macInput.writeByte(type);
        macInput.writeShort(activeState.version);
        macInput.writeShortValue(size);
        macInput.writeBytesRange(data, offset, size);

        return context.cipher.computeMac(macInput.toByteArray());
    }

    /**
     * SSL 3.0 MAC: hash of key, inner pad, seq, type, length and data. That result goes under key
     * and outer pad. Unlike TLS there is no version field.
     */
    private byte[] computeSsl3Mac(CryptoState context, byte[] data, int offset, int size, long seq, byte type)
        throws CryptoException3 {
        CipherSuite recordHashFunction = context.cipher;
        byte[] macKey = recordHashFunction.getKey();
        byte[] pad1 = recordHashFunction.getInnerPad();

        PacketBuffer macInput = new PacketBuffer(macKey.length + 8 + 1 + 2 + size + pad1.length);
        macInput.writeBytes(macKey);
        macInput.writeBytes(pad1);
        macInput.writeLong(seq);
        macInput.writeByte(type);
        macInput.writeShortValue(size);
        macInput.writeBytesRange(data, offset, size);

        String hashAlg = recordHashFunction.getHashName();
        byte[] innerHash = digestOf(hashAlg, macInput.toByteArray());

        return digestOf(hashAlg, TlsUtils.concat(macKey, recordHashFunction.getOuterPad(), innerHash));
    }

    private static byte[] digestOf(String algorithm, byte[] data) throws CryptoException3 {
        return DigestBase.forName(algorithm).digest(data);
    }

    /**
     * The signature covers client random, server random and the parameters, hashed with
     * createDigest. It is read with a 2-byte length from the current position. Failure sends alert
     * 40 at level 1 and then throws.
     */
    private void verifyKeyExchangeSignature(byte[] keyParams, PacketBuffer handshakeReq, String digest) throws Exception {
        byte[] oSignatureSource = TlsUtils.concat(pendingState.clientRandom, pendingState.serverRandom, keyParams);
        byte[] oHash = createDigest(digest).digest(oSignatureSource);
        byte[] signature = handshakeReq.readBytes(handshakeReq.readShort());

        if (!pendingState.verifySignature(oHash, signature, digest)) {
            sendAlert(1, 40);
            throw new PacketException(276, "Failed to verify key exchange signature");
        }
    }

    /**
     * Hashes the same randoms-plus-parameters input as verifyKeyExchangeSignature and signs it
     * with the pending state's key.
     */
    private byte[] signHandshakeHash(byte[] serverParams, String digest) throws Exception {
        byte[] oSignatureSource = TlsUtils.concat(pendingState.clientRandom, pendingState.serverRandom, serverParams);
        byte[] oHash = createDigest(digest).digest(oSignatureSource);
        return pendingState.sign(oHash);
    }

    private byte[] newRandom32() {
        return DigestFactory.randomBytes(32);
    }

    /**
     * Overwrites secrets in place once they are no longer needed.
     */
    private void zeroize(byte[] d) {
        for (int i = 0; i < d.length; i++) {
            d[i] = 0;
        }
    }

    private void storeSession(SessionKey sessionInfo) {
        if (sessionCache != null) {
            sessionCache.store(sessionInfo);
        }
    }

    private SessionKey lookupSession(byte[] session_id) {
        if (sessionCache != null) {
            return sessionCache.lookup(session_id);
        }
        return null;
    }

    /**
     * Returns 771 whenever TLS 1.2 or 1.3 is enabled, since TLS 1.3 hellos carry 771 as their
     * legacy version. Otherwise it returns the highest enabled older version, and throws when none
     * is enabled.
     */
    private short defaultProtocolVersion() {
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
            throw new PacketException(278, "No supported protocol versions enabled");
        }
        return 771;
    }

    /**
     * Caps the request at 771 and then steps down while all higher versions are disabled; an SSL
     * 3.0 result with SSL 3.0 disabled sends alert 40 and throws. Example: request 771 with only
     * TLS 1.0 enabled (0x00c0) gives 771, then 770, then 769.
     */
    private short negotiateVersion(short requestedVersion) throws Exception {
        if (requestedVersion < 768) {
            throw new PacketException(278, "SSL 2.0 not supported");
        }
        short selectedVersion = requestedVersion;
        if (selectedVersion > 771) {
            selectedVersion = 771;
        }
        if (selectedVersion > 770 &&
            !isTls12Enabled() && !isTls13Enabled()) {
            selectedVersion = 770;
        }
        if (selectedVersion > 769 &&
            !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled()) {
            selectedVersion = 769;
        }
        if (selectedVersion > 768 &&
            !isTls10Enabled() && !isTls11Enabled() && !isTls12Enabled() && !isTls13Enabled()) {
            selectedVersion = 768;
        }
        if (selectedVersion == 768 && !isSsl3Enabled()) {
            sendAlert(2, 40);
            throw new PacketException(276,
                "Client wants SSL3 protocol and it's disabled, or both " +
                "SSL3 and TLS1 are disabled");
        }

        return selectedVersion;
    }

    /**
     * False for null, empty, dotted IPv4 and eight-group colon-separated IPv6 strings; true for
     * anything else, which is then sent as server_name.
     */
    static boolean isDomainName(String s) {
        if (s == null || s.length() == 0) {
            return false;
        }

        final String ipv4p = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";
        final String ipv6p = "([0-9a-f]{1,4}:){7}([0-9a-f]){1,4}";

        if (s.matches(ipv4p)) return false;
        if (s.matches(ipv6p)) return false;

        return true;
    }

    /**
     * Encodes "hash-sign" names as TLS 1.2 byte pairs; an entry with an unknown part or without a
     * dash is dropped. Example: "sha256-rsa,sha1-dsa" gives 04 01 02 02.
     */
    static byte[] encodeSigAlgs(String sigAlgs) {
        String[] dsAlgs = StringUtil5.split(sigAlgs, ",", true, true);

        ByteAccumulator dsBuffer = new ByteAccumulator();

        for (int i = 0; i < dsAlgs.length; i++) {
            String[] sigAlgParts = StringUtil5.split(dsAlgs[i], "-", true, true);

            if (sigAlgParts.length == 2) {
                int hashAlg = -1;
                int signAlg = -1;
                String hashParam = sigAlgParts[0].trim().toLowerCase();
                String signParam = sigAlgParts[1].trim().toLowerCase();
                if (hashParam.equals("none")) {
                    hashAlg = 0;
                } else if (hashParam.equals("md5")) {
                    hashAlg = 1;
                } else if (hashParam.equals("sha1")) {
                    hashAlg = 2;
                } else if (hashParam.equals("sha224")) {
                    hashAlg = 3;
                } else if (hashParam.equals("sha256")) {
                    hashAlg = 4;
                } else if (hashParam.equals("sha384")) {
                    hashAlg = 5;
                } else if (hashParam.equals("sha512")) {
                    hashAlg = 6;
                } else if (hashParam.equals("all")) {
                    hashAlg = 255;
                }
                if (signParam.equals("anonymous")) {
                    signAlg = 0;
                } else if (signParam.equals("rsa")) {
                    signAlg = 1;
                } else if (signParam.equals("dsa")) {
                    signAlg = 2;
                } else if (signParam.equals("ecdsa")) {
                    signAlg = 3;
                } else if (signParam.equals("all")) {
                    signAlg = 255;
                }

                if (hashAlg >= 0 && signAlg >= 0) {
                    dsBuffer.append(new byte[] { (byte) hashAlg, (byte) signAlg });
                }
            }
        }
        return dsBuffer.toByteArray();
    }

    /**
     * The digest and signature halves are matched independently across entries, and "all" matches
     * anything. So "sha1-rsa,sha256-dsa" accepts sha1 with dsa.
     */
    static boolean isSigAlgSupported(String signatureAlgorithms, String expectedDigest, String expectedSignature) {
        String[] algs = StringUtil5.split(signatureAlgorithms, ",", true, true);
        boolean digestMatched = false;
        boolean signatureMatched = false;
        for (int i = 0; i < algs.length; i++) {
            String[] dsAlgs = StringUtil5.split(algs[i], "-", true, true);
            if (dsAlgs.length == 2) {
                String digest = dsAlgs[0].trim().toLowerCase();
                String signature = dsAlgs[1].trim().toLowerCase();
                if (!digestMatched) {
                    if (digest.equals("none") && digest.equals(expectedDigest)) {
                        digestMatched = true;
                    } else if (digest.equals("md5") && digest.equals(expectedDigest)) {
                        digestMatched = true;
                    } else if (digest.equals("sha1") && digest.equals(expectedDigest)) {
                        digestMatched = true;
                    } else if (digest.equals("sha224") && digest.equals(expectedDigest)) {
                        digestMatched = true;
                    } else if (digest.equals("sha256") && digest.equals(expectedDigest)) {
                        digestMatched = true;
                    } else if (digest.equals("sha384") && digest.equals(expectedDigest)) {
                        digestMatched = true;
                    } else if (digest.equals("sha512") && digest.equals(expectedDigest)) {
                        digestMatched = true;
                    } else if (digest.equals("all")) {
                        digestMatched = true;
                    }
                }
                if (!signatureMatched) {
                    if (signature.equals("anonymous") && signature.equals(expectedSignature)) {
                        signatureMatched = true;
                    } else if (signature.equals("rsa") && signature.equals(expectedSignature)) {
                        signatureMatched = true;
                    } else if (signature.equals("dsa") && signature.equals(expectedSignature)) {
                        signatureMatched = true;
                    } else if (signature.equals("ecdsa") && signature.equals(expectedSignature)) {
                        signatureMatched = true;
                    } else if (signature.equals("all")) {
                        signatureMatched = true;
                    }
                }
                if (digestMatched && signatureMatched) {
                    break;
                }
            }
        }
        return digestMatched && signatureMatched;
    }

    /**
     * Produces one name per line after a heading, joined with ";" and CRLF.
     */
    static String formatCipherSuites(int[] cipherSuiteIds) {
        StringBuffer result = new StringBuffer();
        result.append("Cipher Suites:\r\n    ");

        for (int i = 0; i < cipherSuiteIds.length; i++) {
            if (i > 0) {
                result.append(";\r\n    ");
            }
            result.append(CipherSuite.nameOf(cipherSuiteIds[i]));
        }

        return result.toString();
    }

    static String formatTlsVersion(int protocol_version) {
        StringBuffer result = new StringBuffer();

        result.append("Selected TLS Version: ");

        switch (protocol_version) {
            case 768: result.append("SSL3.0"); break;
            case 769: result.append("TLS1.0"); break;
            case 770: result.append("TLS1.1"); break;
            case 771: result.append("TLS1.2"); break;
            default:
                if (ConnectionState3.isTls13Version((short) (protocol_version & 0xFFFF))) {
                    result.append("TLS1.3");
                    break;
                }
                result.append("Unknown (" + protocol_version + ")");
                break;
        }

        return result.toString();
    }

    String describeEnabledVersions() {
        StringBuffer result = new StringBuffer();

        result.append("Enabling TLS versions: ");

        if (isTls13Enabled()) {
            result.append("TLS1.3 ");
        }

        if (isTls12Enabled()) {
            result.append("TLS1.2 ");
        }

        if (isTls11Enabled()) {
            result.append("TLS1.1 ");
        }

        if (isTls10Enabled()) {
            result.append("TLS1.0 ");
        }

        if (isSsl3Enabled()) {
            result.append("SSL3.0");
        }

        return result.toString();
    }

    void debugLog(String msg) {
        if (!debugEnabled) {
            return;
        }

        logMessage("==" + msg);
    }

    /**
     * Prints 16 bytes per line, as hex followed by printable ASCII with dots for other bytes. A
     * short last line is padded by three spaces per missing byte so its text column lines up; a
     * 4-byte tail gets 36 spaces.
     */
    void debugHexDump(String name, byte[] data) {
        if (!debugEnabled) {
            return;
        }

        String hexString = "==" + name + "==(" + data.length + " bytes)\r\n";
        String digits = "0123456789ABCDEF";
        String text = "";
        for (int i = 0; i < data.length; i++) {
            hexString = hexString + digits.charAt((data[i] & 0xFF) >> 4) + digits.charAt(data[i] & 0x0F) + " ";

            if (data[i] >= 0x20 && data[i] <= 0x7E) {
                text += (char) data[i];
            } else {
                text += '.';
            }
            if ((i + 1) % 16 == 0) {
                hexString += "    " + text + "\r\n";
                text = "";
            }
        }
        if (text.length() > 0) {
            for (int i = 0; i < 16 - text.length(); i++) {
                hexString += "   ";
            }
            hexString += "    " + text;
        }

        logMessage(hexString);
    }

    /**
     * Groups 23, 24 and 25 are the NIST P-256, P-384 and P-521 curves; other group ids are treated
     * as finite-field DH.
     */
    public static boolean isEcGroup(int group) {
        return group == 23 || group == 24 || group == 25;
    }

    /**
     * Receives CertStore callbacks. writeRecord gets per-certificate results while a chain is
     * listed, and writeRecordFlagged gets each certificate while the trust store is listed. Chains
     * are anchored through the issuer links of the trusted certificates.
     */
    static class CertChainValidator implements DataSink3 {
        private int status = 0;
        private Hashtable trustedCerts = null;
        private Hashtable oidNames;
        private int flags = 0;
        /**
         * Decoded trust-store certificates, filled during the first load in the process and shared
         * by every validator instance.
         */
        private static Vector cachedCerts = null;
        /**
         * True only during that first load, so later loads do not add duplicates to cachedCerts.
         */
        private boolean loadingCerts = false;

        private String lastSubject = "";
        private String lastIssuer = "";

        public int validateChainWithFlags(KeyCertificate cert, String trustStorePath, int flags) {
            this.flags = flags;
            return validateChain(cert, trustStorePath);
        }

        /**
         * Lists the chain through CertStore, which calls writeRecord for each certificate, so
         * status and lastIssuer reflect the last call. When status is 0, the last issuer must lead
         * to a trusted self-issued certificate. 0 means valid and 279 means no trusted path.
         */
        public int validateChain(KeyCertificate cert, String trustStorePath) {
            CertStore store = new CertStore(this, this);

            lastSubject = "";
            lastIssuer = "";
            store.setCertificate(cert);
            store.listChain();

            if (status == 0) {
                checkTrustChain(lastIssuer, (Vector) null);
            }

            return status;
        }

        /**
         * Loads the trust store once per instance: from javax.net.ssl.trustStore when set, else
         * the cacerts file under java.home. It returns the DER-encoded issuer names collected by
         * writeRecordFlagged, one per distinct issuer. A loading error returns an empty list.
         */
        public Vector loadTrustedCertificates() {
            if (trustedCerts == null) {
                initOidNames();
                CertStore store = new CertStore(this, this);
                trustedCerts = new Hashtable();
                if (cachedCerts == null) {
                    loadingCerts = true;
                    cachedCerts = new Vector();
                }
                try {
                    String trustStoreProperty = System.getProperty("javax.net.ssl.trustStore");
                    String certPath;
                    if (!StringUtil5.isEmpty(trustStoreProperty)) {
                        certPath = trustStoreProperty;
                    } else {
                        certPath = PathUtil4.combinePath(System.getProperty("java.home"), "lib\\security\\cacerts");
                    }
                    store.setStorePath(certPath);
                    store.setStoreType(4);
                    store.listCertificates();
                } catch (Exception ex) {
                    return new Vector();
                } finally {
                    loadingCerts = false;
                }
            }
            Vector v = new Vector();
            KeyEnumerator enumerator = NetworkUtils.mapKeysIterator(trustedCerts);
            while (enumerator.hasMoreElements()) {
                v.add(NetworkUtils.mapGet(trustedCerts, enumerator.nextElement()));
            }
            return v;
        }

        /**
         * Records the latest result. With flag 0x10, a certificate whose subject equals its issuer
         * and whose result code is 32 is treated as valid.
         */
        public void writeRecord(byte[] data, String certSubject, String certIssuer,
            String certHash, int resultCode, int version) {
            this.status = resultCode;
            this.lastIssuer = certIssuer;
            this.lastSubject = certSubject;

            // a self-signed certificate may be accepted when the flag is set
            if ((this.flags & 0x10) == 0x10 && certSubject.equals(certIssuer) && resultCode == 32) {
                this.status = 0;
            }
        }

        /**
         * Keys entries by issuer name, so each issuer appears once; during the first load the
         * decoded certificate is also cached for checkTrustChain.
         */
        public void writeRecordFlagged(byte[] certData, String certIssuer, String certSubject, String certHash,
            boolean forceLoad) {
            if (!trustedCerts.containsKey(certIssuer)) {
                NetworkUtils.mapPut(trustedCerts, certIssuer, encodeDn(certIssuer));
                if (loadingCerts) {
                    cachedCerts.add(CertUtil.decodeCertificate(certData));
                }
            }
        }

        /**
         * Parses a "NAME=value, NAME=value" string into a DER Name. Each attribute becomes an
         * attribute inside its own SET, and all SETs sit in an outer SEQUENCE (tag 0x30). Spaces
         * are dropped from names but kept in values, and quotes allow commas inside a value. For
         * example, "CN=Test, O=Org" gives two SETs with values "Test" and "Org".
         */
        private byte[] encodeDn(String certDn) {
            OutputBuffer oSet = new OutputBuffer();
            StringBuffer name = new StringBuffer();
            StringBuffer value = new StringBuffer();
            boolean readingName = true;
            boolean inQuotes = false;
            boolean endOfRDN = false;
            for (int i = 0; i < certDn.length(); i++) {
                char ch = certDn.charAt(i);
                if (readingName) {
                    if (ch == '=') {
                        readingName = false;
                    } else if (ch != ' ') {
                        name.append(ch);
                    }
                } else {
                    if (inQuotes) {
                        if (ch == '"') {
                            inQuotes = false;
                        } else {
                            value.append(ch);
                        }
                    } else if (ch == '"') {
                        inQuotes = true;
                    } else if (ch == ',') {
                        readingName = true;
                        endOfRDN = true;
                    } else {
                        value.append(ch);
                    }
                    if (i == certDn.length() - 1) {
                        endOfRDN = true;
                    }
                    if (endOfRDN) {
                        oSet.writeSub(wrapSet(buildAttribute(name.toString(), value.toString())));
                        value.setLength(0);
                        name.setLength(0);
                        endOfRDN = false;
                    }
                }
            }
            oSet.setTag(0x30);

            return oSet.toBytes();
        }

        /**
         * Wraps one attribute in a SET (tag 0x31), giving one RDN per attribute.
         */
        private OutputBuffer wrapSet(OutputBuffer oTlvAttr) {
            OutputBuffer oTlvSet = new OutputBuffer();
            oTlvSet.setTag(0x31);
            oTlvSet.writeSub(oTlvAttr);
            return oTlvSet;
        }

        /**
         * Writes the OID with tag 6 and the value as UTF-8 with the tag chosen by oidTypeFor, then
         * calls beginSequence after both fields.
         */
        private OutputBuffer buildAttribute(String name, String value) {
            OutputBuffer oTlvAttr = new OutputBuffer();
            String oid = mapOidName(name);
            oTlvAttr.writeOidTagged(oid, 6);
            oTlvAttr.writeBytesTagged(StringUtil5.toUtf8Bytes(value), oidTypeFor(oid));
            oTlvAttr.beginSequence();
            return oTlvAttr;
        }

        /**
         * Short names are mapped to OIDs through oidNames; a name not in the table is used
         * unchanged.
         */
        private String mapOidName(String oid) {
            String name = (String) NetworkUtils.mapGet(oidNames, oid);
            if (name == null) {
                name = oid;
            }
            return name;
        }

        /**
         * ASN.1 string tag per attribute: 19 (PrintableString) for country, serial number and
         * 1.2.840.113549.1.9.8; 22 (IA5String) for the four listed email, domain-component and
         * unstructured-name OIDs; 12 (UTF8String) otherwise.
         */
        private int oidTypeFor(String oid) {
            if (!oid.equals("2.5.4.6") && !oid.equals("2.5.4.5") && !oid.equals("1.2.840.113549.1.9.8")) {
                if (!oid.equals("1.2.840.113549.1.9.1") && !oid.equals("0.9.2342.19200300.100.1.25")
                        && !oid.equals("0.9.2342.19200300.100.1.3") && !oid.equals("1.2.840.113549.1.9.2")) {
                    return 12;
                }
                return 22;
            }
            return 19;
        }

        private void initOidNames() {
            oidNames = new Hashtable();
            NetworkUtils.mapPut(oidNames, "E", "1.2.840.113549.1.9.1");
            NetworkUtils.mapPut(oidNames, "DC", "0.9.2342.19200300.100.1.25");
            NetworkUtils.mapPut(oidNames, "CN", "2.5.4.3");
            NetworkUtils.mapPut(oidNames, "C", "2.5.4.6");
            NetworkUtils.mapPut(oidNames, "L", "2.5.4.7");
            NetworkUtils.mapPut(oidNames, "S", "2.5.4.8");
            NetworkUtils.mapPut(oidNames, "STREET", "2.5.4.9");
            NetworkUtils.mapPut(oidNames, "O", "2.5.4.10");
            NetworkUtils.mapPut(oidNames, "OU", "2.5.4.11");
            NetworkUtils.mapPut(oidNames, "T", "2.5.4.12");
            NetworkUtils.mapPut(oidNames, "PostalCode", "2.5.4.17");
            NetworkUtils.mapPut(oidNames, "SERIALNUMBER", "2.5.4.5");
            NetworkUtils.mapPut(oidNames, "UNSTRUCTUREDNAME", "1.2.840.113549.1.9.2");
            NetworkUtils.mapPut(oidNames, "UNSTRUCTUREDADDRESS", "1.2.840.113549.1.9.2");
        }

        /**
         * Follows issuer names through the cached trust certificates, matching subject names
         * case-insensitively. Reaching a certificate whose issuer equals its subject succeeds.
         * Each used certificate is removed from the working copy, so a loop of names cannot
         * recurse forever. Example: issuer "CN=Inter" leads to a certificate issued by "CN=Root",
         * and the self-issued root ends the walk. No match sets status 279, and an empty issuer
         * throws.
         */
        private void checkTrustChain(String issuerDn, Vector searchedSet) {
            if (issuerDn.length() == 0) {
                throw new PacketException(279, "Can not find certificate chain.");
            }

            if (searchedSet == null) {
                if (cachedCerts == null) {
                    try {
                        loadTrustedCertificates();
                    } catch (Exception ex) {
                    }
                }
                // The search works on a copy, so removals never touch the shared cache.
                searchedSet = new Vector();
                searchedSet.addAll(cachedCerts);
            }

            for (int i = 0; i < searchedSet.size(); i++) {
                X509Certificate x509Certificate = (X509Certificate) searchedSet.get(i);
                String subjectDn = x509Certificate.getSubjectDN().getName();
                if (subjectDn.equalsIgnoreCase(issuerDn)) {
                    String issuerDnRecurse = x509Certificate.getIssuerDN().getName();
                    if (issuerDnRecurse.equalsIgnoreCase(subjectDn)) {
                        return;
                    }
                    searchedSet.remove(i);
                    checkTrustChain(issuerDnRecurse, searchedSet);
                    return;
                }
            }
            status = 279;
        }
    }
}
