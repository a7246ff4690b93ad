/*
 * Runs a TCP client connection over a SocketTransport: it reaches the remote host directly or
 * through an HTTP CONNECT, NTLM/Negotiate, Digest, SOCKS4, SOCKS4a or SOCKS5 proxy, can then start
 * TLS, and reports data and status to a ConnectionEventSink and a RecordListener. setConnected and
 * changeConnection move state from 0 to 1 and point the transport at either the proxy or the host.
 * The transport's callbacks enter onTransportConnected and onTransportDataIn, which advance the
 * proxy exchange through proxyStep until onConnectionComplete calls finishConnect. finishConnect
 * starts TLS according to connectKind, using either the built-in TlsEngineConfig path or an
 * external SslProviderAdapter, and completeConnect then sets state 2. Listener events raised off
 * the event thread are queued on asyncQueue, and the raising thread blocks in waitForQueue until
 * the queue drains or an error is pending.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Implements RecordListener so that trace messages and certificate checks arriving through
 * onMessage and onItem are routed back through trace and sslServerAuthentication, which handle the
 * event-thread hand-off.
 */
public class ErrorReportingTracer extends ComponentBase implements RecordListener {
    /**
     * Reply texts for SOCKS5 reply codes, indexed directly by the code, so code 5 reads
     * "Connection refused."; a code above 8 or a negative byte throws
     * ArrayIndexOutOfBoundsException, and handleSocks5Data catches it and reports "Unassigned".
     */
    private static final String[] SOCKS5_ERRORS;
    /**
     * Rejection texts for SOCKS4, indexed by the reply code minus 90, so 91, 92 and 93 map to
     * entries 1 to 3; any other code falls outside the array and handleSocks4Data reports it as
     * not known.
     */
    private static final String[] SOCKS4_ERRORS;
    /**
     * The single byte "*". A pinned or trusted certificate whose thumbprint equals it makes
     * sslServerAuthentication accept any server certificate.
     */
    private static final byte[] STAR_BYTES;
    /**
     * Connection state: 0 idle, 1 connecting, 2 connected, 3 closing. Setters for host, port,
     * local address, firewall and firewall data refuse to run unless it is 0 or 3.
     */
    private int state;
    /**
     * Step within the current proxy handshake. Its meaning depends on the firewall type, and
     * changeConnection sets it back to 0 whenever a connect starts.
     */
    private int proxyStep;
    /**
     * Set to 1 when the caller waits synchronously for the connect or disconnect (timing out) and
     * to 2 otherwise. When a handshake fails and the value is 1, state drops straight to 0 so that
     * the waiting loop in changeConnection ends.
     */
    private int pendingStep;
    /**
     * The AcceptData value the user asked for. It is kept while not connected and handed to the
     * transport at the end of finishConnect, because the connect path switches reading on and off
     * for its own needs.
     */
    private boolean readEnabled;
    /**
     * End-of-line bytes set through setEol. They reach the transport at once while connected, and
     * otherwise in applyConnectedSettings when a connect completes.
     */
    private byte[] initialPayload;
    /**
     * Maximum line length. Once connected it also becomes the transport record length; the proxy
     * handshakes change the record length for a while and applyConnectedSettings puts this value
     * back.
     */
    private int bufferSize;
    private boolean singleLineMode;
    /**
     * Target port. While connecting through a proxy the transport is aimed at the firewall port
     * instead, and this value goes into the CONNECT or SOCKS request.
     */
    private int remotePort;
    /**
     * Target host. It is used in the CONNECT line and in the SOCKS requests; SOCKS4 can replace it
     * with its resolved address, and a SOCKS5 BIND reply can overwrite it with the peer's address.
     */
    private String remoteHost;
    /**
     * Filled from a SOCKS5 BIND reply. While connected, getLocalPort returns it in place of the
     * transport's port when it is non-zero.
     */
    protected int localPort;
    /**
     * Set by setLocalHost or from a SOCKS5 BIND reply. While connected, getLocalHost returns it in
     * place of the transport's value when it is non-empty.
     */
    protected String localHost;
    /**
     * Set by markReadyToSend and cleared when the transport reports that a write blocked.
     */
    protected boolean readyToSend;
    /**
     * Null in SOCKS5 connect mode. In bind mode it holds the address text that
     * readSocks5AddressHeader starts and readSocks5Address completes.
     */
    private String socksAddress;
    /**
     * The socket layer. Its callbacks are wired in the constructor to the onTransport methods, and
     * reset keeps it.
     */
    protected SocketTransport transport;
    /**
     * Windows domain passed to the NTLM/Negotiate token builder in createAuthToken.
     */
    protected String domain;
    /**
     * Authenticator for NTLM/Negotiate proxies. createAuthToken creates it on first use, and reset
     * discards it.
     */
    private HttpAuthenticator ntlmAuth;
    private boolean noLmResponseNtlmV1;
    protected boolean useSystemSspi;
    protected boolean extendedProtection;
    protected int firewallListener;
    private String kerberosSpn;
    /**
     * Proxy settings. setFirewall(null) can leave this null, so most paths check for null, and
     * handleConfig creates a fresh instance on demand.
     */
    protected FirewallSettings firewall;
    /**
     * Extra bytes sent with the proxy CONNECT request: among the headers for plain HTTP, and after
     * the blank line for NTLM/Negotiate and Digest.
     */
    private byte[] firewallData;
    /**
     * Transport line mode saved before a proxy handshake switches it off; the Digest path restores
     * it once the proxy accepts.
     */
    private boolean savedReadEnabled;
    /**
     * Transport end-of-line bytes saved before a proxy handshake changes them; the Digest path
     * restores them on success.
     */
    private byte[] savedWriteEnabled;
    /**
     * Holds the Digest challenge parsed from Proxy-Authenticate and builds the Authorization value
     * for the second CONNECT.
     */
    private DigestAuthenticator digestAuth;
    /**
     * Semicolon-style exception list matched against the target in changeConnection; a match
     * disables the firewall for that connect.
     */
    private String proxyExceptions;
    /**
     * Accumulates proxy response lines during a handshake, and afterwards the bytes gathered for a
     * pending readString.
     */
    private ByteBuilder responseBuffer;
    /**
     * Collects the HTTP proxy status line, or the challenge token from a NTLM/Negotiate
     * Proxy-Authenticate header.
     */
    private ByteBuilder lineBuffer;
    /**
     * Body length announced by the proxy's Content-Length header or by the current chunk-size
     * line.
     */
    private int contentLength;
    /**
     * Body bytes counted so far against contentLength.
     */
    private int bytesRead;
    /**
     * Set when the proxy reply uses chunked Transfer-Encoding, so that the body is read as size
     * lines followed by data.
     */
    private boolean chunkedEncoding;
    /**
     * The HTTP proxy status line with any trailing CR removed. Null means the line is still being
     * collected.
     */
    private byte[] firstLine;
    /**
     * SOCKS5 BIND mode, switched on through setFirewallListener; in this mode the proxy listens
     * for the peer instead of connecting out.
     */
    private boolean socksBindMode;
    /**
     * Queue for events raised on threads other than the event thread. It is drained by
     * dispatchEvents or doEvents.
     */
    private EventQueue asyncQueue;
    /**
     * When set, connection-status events raised off the event thread are queued instead of being
     * fired on the raising thread.
     */
    private boolean fireStatusFromMainThread;
    /**
     * Destination for incoming bytes while no readString is pending; write errors become the
     * pending error.
     */
    private OutputStream outputStream;
    protected boolean closeStreamAfterTransfer;
    private boolean resetOnConnect;
    /**
     * Cleared by each send call. While set, getBytesToSend reports ignoredLimit.
     */
    private boolean inRead;
    private boolean authenticated;
    private int ignoredLimit;
    /**
     * When greater than 0, replaces timeout for the duration of a connect and becomes the TLS wait
     * in finishConnect, in seconds.
     */
    private int connectionTimeout;
    /**
     * External SSL provider. It is created on demand by ensureSslProvider and used only when
     * isNativeSsl is false.
     */
    private SslProviderAdapter sslHandler;
    /**
     * Session of the last external TLS handshake; startSsl offers it again when reuseSslSession is
     * set.
     */
    private Object sessionObject;
    /**
     * Session state captured from the external provider together with sessionObject, and restored
     * before a resumed handshake.
     */
    private Object lastCertificate;
    /**
     * Cipher-suite list for the built-in TLS path; "*" means no restriction, and
     * validateCipherSuites checks it when TLS starts.
     */
    public String cipherSuites;
    /**
     * Protocol mask for the built-in TLS path; on the external path the provider keeps its own
     * mask.
     */
    public int enabledProtocols;
    /**
     * Passed to TlsEngineConfig.setDhKeySize when the built-in TLS starts.
     */
    public int maxBuffer;
    /**
     * Server certificate recorded by sslServerAuthentication; on the built-in path
     * getSslServerCertificate returns it.
     */
    private CertificateInfo3 serverCertificate;
    /**
     * Session cache handed to TlsEngineConfig for resumption on the built-in path.
     */
    private ByteKeyCache sessionCache;
    /**
     * Session taken from the built-in TLS layer after each successful handshake and given to the
     * next TlsEngineConfig.
     */
    private Object sessionProvider;
    private String tls12SignatureAlgs;
    private String tls12SupportedGroups;
    private String alpnExtension;
    /**
     * ALPN protocol negotiated on the built-in path. It is cleared at each connect and read
     * through getReceivedAlpn.
     */
    private String serverInfo;
    private boolean allowWeakDhKeys;
    private String tls13SignatureAlgs;
    private String tls13SupportedGroups;
    private String tls13KeyShareGroups;
    public String sslProvider;
    /**
     * Certificate the server must match, by thumbprint, in sslServerAuthentication; the external
     * provider receives it too.
     */
    private CertificateInfo3 pinnedCertificate;
    /**
     * Second certificate checked by thumbprint when the pinned check has not already accepted the
     * server.
     */
    protected CertificateInfo3 trustedCertificate;
    /**
     * Client certificate presented during TLS. setSslCert requires it to carry a private key and
     * an X509 certificate.
     */
    protected CertificateInfo3 clientCertificate;
    /**
     * TLS progress: 0 none, 1 and 2 are the steps of connectKind 2, and 3 means a handshake result
     * arrived. The wait loops in startSsl end on 3.
     */
    protected int sslStage;
    /**
     * TLS start mode: 3 means no TLS, and 0 is treated like 1. It can only change while not
     * connecting or connected.
     */
    private int connectMode;
    /**
     * Working copy of connectMode, set at each connect by applySslStartMode; finishConnect
     * switches on it.
     */
    protected int connectKind;
    /**
     * Whether TLS runs as the client side; it also decides which name startSsl sends as the server
     * name.
     */
    private boolean clientMode;
    private boolean useDefaultCredentials;
    private boolean reuseSslSession;
    /**
     * Include-cert-chain choice used when the external provider is active.
     */
    private boolean certChainInactive;
    /**
     * Include-cert-chain choice used when the built-in TLS is active.
     */
    private boolean certChainActive;
    private boolean acceptAnyServerCert;
    private boolean sslRenegotiate;
    /**
     * Receives trace messages, and receives certificate checks when no traceListener is set.
     */
    private RecordListener eventListener;
    /**
     * When set, takes certificate checks ahead of eventListener and also gets every trace message.
     */
    private ConnectionHook traceListener;
    /**
     * Result of readString. Null while a read is pending; onTransportDataIn fills it, and outside
     * a read it is never null.
     */
    protected String kerberosTls;
    /**
     * Charset for decoding a readString result; null decodes through the response buffer's own
     * charset.
     */
    private String responseEncoding;
    /**
     * Receives the connected, status, data, error, ready-to-send and disconnected events.
     */
    private ConnectionEventSink statusListener;
    /**
     * Passed to the external provider's wrap call in startSsl.
     */
    protected boolean lenientRead;
    /**
     * Passed to ProxyConfig registry reads during proxy auto-detection.
     */
    protected boolean raiseProxyReadErrors;
    private boolean useNtlmV2;
    private String kerberosModuleOptions;
    private String kerberosRealm;
    private String kerberosKdc;
    private boolean autoSetKerberosProps;
    /**
     * When greater than 0, a pending readString completes once this many bytes have been gathered,
     * even without a line end.
     */
    private int expectedResponseLength;
    /**
     * When greater than 0, incoming data goes through deliverRecords and is cut into records of
     * exactly this size.
     */
    private int minReadBytes;
    /**
     * Bytes held back by deliverRecords until a full record of minReadBytes is present.
     */
    private ByteBuilder pendingBuffer;
    /**
     * True while deliverRecords is emitting records.
     */
    private boolean inReadLoop;
    /**
     * Charset for decoding the HTTP proxy status line placed in firewall error messages.
     */
    private String httpErrorEncoding;
    private String caCertFilePaths;
    private boolean useLegacyTls;

    /**
     * Creates the component without an existing socket.
     */
    public ErrorReportingTracer(Object event_target, Object debug_dest) {
        this(event_target, null, debug_dest);
    }

    /**
     * Builds the component, optionally around an already connected socket. Every field gets its
     * default, the event target is split into its listener roles, and a SocketTransport subclass
     * is created whose callbacks each forward to the matching onTransport or fire method of this
     * object.
     */
    public ErrorReportingTracer(Object event_target, Socket a_socket, final Object debug_dest) {
        super(debug_dest);
        this.state = 0;
        this.proxyStep = 0;
        this.pendingStep = 0;
        this.readEnabled = true;
        this.initialPayload = ErrorReportingTracer.EMPTY_BYTES;
        this.bufferSize = 2048;
        this.singleLineMode = false;
        this.remotePort = 0;
        this.remoteHost = "";
        this.localPort = 0;
        this.localHost = "";
        this.readyToSend = false;
        this.socksAddress = "";
        this.transport = null;
        this.domain = "";
        this.ntlmAuth = null;
        this.noLmResponseNtlmV1 = true;
        this.useSystemSspi = false;
        this.extendedProtection = false;
        this.firewallListener = 0;
        this.kerberosSpn = "";
        this.firewall = new FirewallSettings();
        this.firewallData = ErrorReportingTracer.EMPTY_BYTES;
        this.savedReadEnabled = false;
        this.savedWriteEnabled = ErrorReportingTracer.EMPTY_BYTES;
        this.digestAuth = new DigestAuthenticator();
        this.proxyExceptions = "";
        this.responseBuffer = new ByteBuilder();
        this.lineBuffer = new ByteBuilder();
        this.contentLength = 0;
        this.bytesRead = 0;
        this.chunkedEncoding = false;
        this.firstLine = ErrorReportingTracer.EMPTY_BYTES;
        this.socksBindMode = false;
        this.asyncQueue = null;
        this.fireStatusFromMainThread = false;
        this.outputStream = null;
        this.closeStreamAfterTransfer = true;
        this.resetOnConnect = true;
        this.inRead = false;
        this.authenticated = false;
        this.ignoredLimit = 0;
        this.connectionTimeout = 0;
        this.sslHandler = null;
        this.sessionObject = null;
        this.lastCertificate = null;
        this.cipherSuites = "*";
        this.enabledProtocols = 4032;
        this.maxBuffer = 1024;
        this.serverCertificate = null;
        this.sessionCache = null;
        this.sessionProvider = null;
        this.tls12SignatureAlgs = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
        this.tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
        this.alpnExtension = "";
        this.serverInfo = "";
        this.allowWeakDhKeys = false;
        this.tls13SignatureAlgs = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512";
        this.tls13SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
        this.tls13KeyShareGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
        this.sslProvider = "*";
        this.pinnedCertificate = null;
        this.trustedCertificate = null;
        this.clientCertificate = null;
        this.sslStage = 0;
        this.connectMode = 3;
        this.connectKind = 3;
        this.clientMode = true;
        this.useDefaultCredentials = false;
        this.reuseSslSession = false;
        this.certChainInactive = false;
        this.certChainActive = true;
        this.acceptAnyServerCert = false;
        this.sslRenegotiate = true;
        this.eventListener = null;
        this.traceListener = null;
        this.kerberosTls = "";
        this.responseEncoding = null;
        this.lenientRead = true;
        this.raiseProxyReadErrors = true;
        this.useNtlmV2 = false;
        this.kerberosModuleOptions = "";
        this.kerberosRealm = "";
        this.kerberosKdc = "";
        this.autoSetKerberosProps = false;
        this.expectedResponseLength = 0;
        this.minReadBytes = 0;
        this.pendingBuffer = new ByteBuilder();
        this.inReadLoop = false;
        this.httpErrorEncoding = "UTF8";
        this.caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
        this.useLegacyTls = false;
        // Runs after the listener fields were set to null above, so the roles found on the target
        // take effect.
        this.setEventTarget(event_target);
        this.connectMode = 3;
        // The queue is created once here; reset does not replace it, so queued events survive a
        // reset.
        this.asyncQueue = new EventQueue(this);
        this.transport = new SocketTransport(this, a_socket, debug_dest) {
            @Override
            public void onConnected(final ComponentException ex) {
                ErrorReportingTracer.this.onTransportConnected(ex);
            }

            @Override
            public void onDisconnected(final ComponentException ex) {
                ErrorReportingTracer.this.onTransportDisconnected(ex);
            }

            @Override
            public void onDataIn(final byte[] data, final boolean notify_user) {
                ErrorReportingTracer.this.onTransportDataIn(data, notify_user);
            }

            @Override
            public void onError(final ComponentException ex) {
                ErrorReportingTracer.this.onTransportError(ex);
            }

            @Override
            public void onReadyToSend() {
                ErrorReportingTracer.this.onTransportReadyToSend();
            }

            @Override
            public void onWriteBlocked() {
                ErrorReportingTracer.this.onTransportWriteBlocked();
            }

            // Outgoing data is reported through fireDataOut, which does nothing here, so a
            // subclass can override it.
            @Override
            public void onDataOut(final int map_key, final byte[] bytes) {
                ErrorReportingTracer.this.fireDataOut(map_key, bytes);
            }

            // Called by the transport when the built-in TLS handshake ends; a null exception means
            // success.
            @Override
            public void tlsHandshakeDone(final ComponentException ex) {
                ErrorReportingTracer.this.fireSslStatus(ex);
            }
        };
        // When a connected socket is wrapped, its peer is recorded so that getRemoteHost and
        // getRemotePort report it.
        if (a_socket != null) {
            this.remoteHost = ArrayUtil.getHost(a_socket);
            this.remotePort = ArrayUtil.getPort(a_socket);
        }
    }

    /**
     * Puts the settings back to the constructor defaults so the component can be reused. The
     * transport, asyncQueue, eventListener and statusListener are kept, while the base class's
     * idleTimeout and lastActivity are cleared as well.
     */
    public void reset() {
        this.state = 0;
        this.proxyStep = 0;
        this.pendingStep = 0;
        this.readEnabled = true;
        this.initialPayload = ErrorReportingTracer.EMPTY_BYTES;
        this.bufferSize = 2048;
        this.singleLineMode = false;
        this.remotePort = 0;
        this.remoteHost = "";
        this.localPort = 0;
        this.localHost = "";
        this.readyToSend = false;
        this.socksAddress = "";
        this.domain = "";
        this.ntlmAuth = null;
        this.noLmResponseNtlmV1 = true;
        this.useSystemSspi = false;
        this.extendedProtection = false;
        this.firewallListener = 0;
        this.kerberosSpn = "";
        this.firewall = new FirewallSettings();
        this.firewallData = ErrorReportingTracer.EMPTY_BYTES;
        this.savedReadEnabled = false;
        this.savedWriteEnabled = ErrorReportingTracer.EMPTY_BYTES;
        this.digestAuth = new DigestAuthenticator();
        this.proxyExceptions = "";
        this.responseBuffer = new ByteBuilder();
        this.lineBuffer = new ByteBuilder();
        this.contentLength = 0;
        this.bytesRead = 0;
        this.chunkedEncoding = false;
        this.firstLine = ErrorReportingTracer.EMPTY_BYTES;
        this.socksBindMode = false;
        this.fireStatusFromMainThread = false;
        this.outputStream = null;
        this.closeStreamAfterTransfer = true;
        this.resetOnConnect = true;
        this.inRead = false;
        this.authenticated = false;
        this.ignoredLimit = 0;
        this.connectionTimeout = 0;
        this.idleTimeout = 0;
        this.lastActivity = 0L;
        this.sslHandler = null;
        this.sessionObject = null;
        this.lastCertificate = null;
        this.cipherSuites = "*";
        this.enabledProtocols = 4032;
        this.maxBuffer = 1024;
        this.serverCertificate = null;
        this.sessionCache = null;
        this.sessionProvider = null;
        this.tls12SignatureAlgs = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
        this.tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
        this.alpnExtension = "";
        this.serverInfo = "";
        this.allowWeakDhKeys = false;
        this.tls13SignatureAlgs = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512";
        this.tls13SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
        this.tls13KeyShareGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
        this.sslProvider = "*";
        this.pinnedCertificate = null;
        this.trustedCertificate = null;
        this.clientCertificate = null;
        this.sslStage = 0;
        this.connectMode = 3;
        this.connectKind = 3;
        this.clientMode = true;
        this.useDefaultCredentials = false;
        this.reuseSslSession = false;
        this.certChainInactive = false;
        this.certChainActive = true;
        this.acceptAnyServerCert = false;
        this.sslRenegotiate = true;
        this.traceListener = null;
        this.kerberosTls = "";
        this.responseEncoding = null;
        this.lenientRead = true;
        this.raiseProxyReadErrors = true;
        this.useNtlmV2 = false;
        this.kerberosModuleOptions = "";
        this.kerberosRealm = "";
        this.kerberosKdc = "";
        this.autoSetKerberosProps = false;
        this.expectedResponseLength = 0;
        this.minReadBytes = 0;
        this.pendingBuffer = new ByteBuilder();
        this.httpErrorEncoding = "UTF8";
        this.caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
        this.useLegacyTls = false;
    }

    /**
     * Keeps the transport's debug target in step with the component's own.
     */
    @Override
    public void setDebugTarget(final Object new_debug_dest) {
        super.setDebugTarget(new_debug_dest);
        if (this.transport != null) {
            this.transport.setDebugTarget(new_debug_dest);
        }
    }

    /**
     * A target can implement both interfaces and fill both roles. A target implementing neither
     * leaves the current listeners in place.
     */
    public void setEventTarget(final Object new_event_target) {
        if (new_event_target instanceof ConnectionEventSink) {
            this.statusListener = (ConnectionEventSink) new_event_target;
        }
        if (new_event_target instanceof RecordListener) {
            this.eventListener = (RecordListener) new_event_target;
        }
    }

    /**
     * Errors from the disconnect are swallowed, so the transport is always disposed before the
     * base class shuts down.
     */
    @Override
    public void shutdown(final boolean disconnect_first) {
        if (disconnect_first && !this.disposed) {
            try {
                this.changeConnection(false, false);
            } catch (Exception ex) {
            }
        }
        if (this.transport != null) {
            this.transport.dispose();
        }
        super.shutdown(disconnect_first);
    }

    public boolean isLegacyTls() {
        return this.useLegacyTls;
    }

    /**
     * When set, turning SingleLineMode on also switches AcceptData off; see setSingleLineMode.
     */
    public void setResetOnConnect(final boolean new_reset_on_connect) {
        this.resetOnConnect = new_reset_on_connect;
    }

    /**
     * Reads or writes one named option. A query returns the current value as text, for example
     * true becomes "true"; a set applies the value and returns an empty string. Names not matched
     * here go to the base class, and invalid values for the TLS lists raise code 202 and leave the
     * old value.
     */
    @Override
    protected String handleConfig(final ConfigOption prop) throws ComponentException {
        if (prop.matchesName("Domain")) {
            if (prop.isQuery()) {
                return this.domain;
            }
            this.domain = prop.rawValue();
        } else if (prop.matchesName("ShareLocalPort")) {
            if (prop.isQuery()) {
                // ShareLocalPort lives only on the transport.
                return this.transport.getShareLocalPort() + "";
            }
            this.transport.setShareLocalPort(prop.booleanValue());
        } else if (prop.matchesName("LocalHost")) {
            if (prop.isQuery()) {
                return this.getLocalHost();
            }
            this.setLocalHost(prop.stringValue());
        } else if (prop.matchesName("LocalPort")) {
            if (prop.isQuery()) {
                return this.getLocalPort() + "";
            }
            this.setLocalPort(prop.intValue());
        } else if (prop.matchesName("FirewallData")) {
            if (prop.isQuery()) {
                return ByteUtil.toText(this.getFirewallData());
            }
            this.setFirewallData(ByteUtil.toBytes(prop.rawValue()));
        } else if (prop.matchesName("FirewallListener")) {
            if (prop.isQuery()) {
                return this.getFirewallListener() + "";
            }
            this.setFirewallListener(prop.booleanValue());
        } else if (prop.matchesName("SingleLineMode")) {
            if (prop.isQuery()) {
                return this.getSingleLineMode() + "";
            }
            this.setSingleLineMode(prop.booleanValue());
        } else if (prop.matchesName("TcpNoDelay")) {
            if (prop.isQuery()) {
                return this.getTcpNoDelay() + "";
            }
            this.setTcpNoDelay(prop.booleanValue());
        } else if (prop.matchesName("InBufferSize")) {
            if (prop.isQuery()) {
                return this.getInBufferSize() + "";
            }
            this.setInBufferSize(prop.intValue());
        } else if (prop.matchesName("OutBufferSize")) {
            if (prop.isQuery()) {
                return this.getOutBufferSize() + "";
            }
            this.setOutBufferSize(prop.intValue());
        } else if (prop.matchesName("MaxLineLength")) {
            if (prop.isQuery()) {
                return this.getMaxLineLength() + "";
            }
            this.setMaxLineLength(prop.intValue());
        } else if (prop.matchesName("UseHTTPPolicyFileMethod")) {
            if (prop.isQuery()) {
                return this.getUseHttpPolicyFileMethod() + "";
            }
            this.setUseHttpPolicyFileMethod(prop.booleanValue());
        } else if (prop.matchesName("hf13FireConnectionStatusFromMainThread")) {
            if (prop.isQuery()) {
                return this.fireStatusFromMainThread + "";
            }
            this.fireStatusFromMainThread = prop.booleanValue();
        } else if (prop.matchesName("HF12FireFromMasterThread")) {
            if (prop.isQuery()) {
                return this.getFireFromMasterThread() + "";
            }
            this.setFireFromMasterThread(prop.booleanValue());
        } else if (prop.matchesName("UseIPv6")) {
            if (prop.isQuery()) {
                return this.getUseIPv6() + "";
            }
            // UseIPv6 also accepts "2", which is passed to setIpVersion as an IP version number;
            // any other value is read as a boolean.
            if (prop.stringValue().trim().equals("2")) {
                this.setIpVersion(prop.intValue());
            } else {
                this.setUseIPv6(prop.booleanValue());
            }
        } else if (prop.matchesName("MaxTransferRate")) {
            if (prop.isQuery()) {
                return this.getMaxTransferRate() + "";
            }
            this.setMaxTransferRate(prop.getLong());
        } else if (prop.matchesName("RaiseProxyReadErrors")) {
            if (prop.isQuery()) {
                return this.raiseProxyReadErrors + "";
            }
            this.raiseProxyReadErrors = prop.booleanValue();
        } else if (prop.matchesName("TLS12SignatureAlgorithms")) {
            if (prop.isQuery()) {
                return this.tls12SignatureAlgs;
            }
            // The list is checked before it is stored, so a rejected value leaves the previous
            // list in place.
            this.tls12SignatureAlgs = this.validateTls12SignatureAlgorithms(prop.stringValue());
        } else if (prop.matchesName("ALPNExtension")) {
            if (prop.isQuery()) {
                return this.alpnExtension;
            }
            this.alpnExtension = prop.stringValue();
        } else if (prop.matchesName("AllowWeakDHKeys")) {
            if (prop.isQuery()) {
                return this.allowWeakDhKeys + "";
            }
            this.allowWeakDhKeys = prop.booleanValue();
        } else if (prop.matchesName("SSLIncludeCertChain")) {
            if (prop.isQuery()) {
                return this.getIncludeCertChain() + "";
            }
            this.setIncludeCertChain(prop.booleanValue());
        } else if (!prop.matchesName("SSLProtocol") && !prop.matchesName("SSLContextProtocol")) {
            if (prop.matchesName("SSLPreferPFSCipherSuites")) {
                if (prop.isQuery()) {
                    return this.getSslPreferPfsCipherSuites() + "";
                }
                this.setSslPreferPfsCipherSuites(prop.booleanValue());
            } else if (prop.matchesName("SSLPreferEnabledCipherSuites")) {
                if (prop.isQuery()) {
                    return this.getSslPreferEnabledCipherSuites() + "";
                }
                this.setSslPreferEnabledCipherSuites(prop.booleanValue());
            } else if (prop.matchesName("SSLEnabledCipherSuites")) {
                if (prop.isQuery()) {
                    return this.getSslEnabledCipherSuites();
                }
                this.setSslEnabledCipherSuites(prop.rawValue());
            } else if (prop.matchesName("ReuseSSLSession")) {
                if (prop.isQuery()) {
                    return this.getReuseSslSession() + "";
                }
                this.setReuseSslSession(prop.booleanValue());
            } else if (prop.matchesName("SSLProvider")) {
                if (prop.isQuery()) {
                    return this.getSslProvider() + "";
                }
                this.setSslProvider(prop.stringValue());
            } else if (prop.matchesName("SSLCipherStrength")) {
                if (prop.isQuery()) {
                    return this.getSslCipherStrength() + "";
                }
                this.setSslCipherStrength(prop.intValue());
            } else if (prop.matchesName("SSLEnabledProtocols")) {
                if (prop.isQuery()) {
                    return this.getSslEnabledProtocols() + "";
                }
                this.setSslEnabledProtocols(prop.intValue());
            } else if (prop.matchesName("SSLClientMode")) {
                if (prop.isQuery()) {
                    return this.getSslClientMode() + "";
                }
                this.setSslClientMode(prop.booleanValue());
            } else if (prop.matchesName("UseDefaultCredentials")) {
                if (prop.isQuery()) {
                    return this.getUseDefaultCredentials() + "";
                }
                this.setUseDefaultCredentials(prop.booleanValue());
            } else if (prop.matchesName("AcceptAnyServerCert")) {
                if (prop.isQuery()) {
                    return this.getAcceptAnyServerCert() + "";
                }
                this.setAcceptAnyServerCert(prop.booleanValue());
            } else if (prop.matchesName("SSLEnableRenegotiation")) {
                if (prop.isQuery()) {
                    return this.getSslEnableRenegotiation() + "";
                }
                this.setSslEnableRenegotiation(prop.booleanValue());
            } else if (prop.matchesName("ExtendedProtection")) {
                if (prop.isQuery()) {
                    return this.extendedProtection + "";
                }
                this.extendedProtection = prop.booleanValue();
            } else if (prop.matchesName("FirewallAutoDetect")) {
                // setFirewall(null) can leave the field null, so each Firewall option creates
                // default settings before reading or writing.
                if (this.firewall == null) {
                    this.firewall = new FirewallSettings();
                }
                if (prop.isQuery()) {
                    return this.firewall.isAutoDetect() + "";
                }
                this.firewall.setAutoDetect(prop.booleanValue());
            } else if (prop.matchesName("FirewallType")) {
                if (this.firewall == null) {
                    this.firewall = new FirewallSettings();
                }
                if (prop.isQuery()) {
                    return this.firewall.getType() + "";
                }
                this.firewall.setType(prop.intValue());
            } else if (prop.matchesName("FirewallHost")) {
                if (this.firewall == null) {
                    this.firewall = new FirewallSettings();
                }
                if (prop.isQuery()) {
                    return this.firewall.getHost();
                }
                this.firewall.setHost(prop.stringValue());
            } else if (prop.matchesName("FirewallPort")) {
                if (this.firewall == null) {
                    this.firewall = new FirewallSettings();
                }
                if (prop.isQuery()) {
                    return this.firewall.getPort() + "";
                }
                this.firewall.setPort(prop.intValue());
            } else if (prop.matchesName("FirewallUser")) {
                if (this.firewall == null) {
                    this.firewall = new FirewallSettings();
                }
                if (prop.isQuery()) {
                    return this.firewall.getUser();
                }
                this.firewall.setUser(prop.stringValue());
            } else if (prop.matchesName("FirewallPassword")) {
                if (this.firewall == null) {
                    this.firewall = new FirewallSettings();
                }
                if (prop.isQuery()) {
                    return this.firewall.getPassword();
                }
                this.firewall.setPassword(prop.stringValue());
            } else if (prop.matchesName("FirewallAuthorization")) {
                if (this.firewall == null) {
                    this.firewall = new FirewallSettings();
                }
                if (prop.isQuery()) {
                    return this.firewall.getAuthorization();
                }
                this.firewall.setAuthorization(prop.stringValue());
            } else if (prop.matchesName("CloseStreamAfterTransfer")) {
                if (prop.isQuery()) {
                    return this.closeStreamAfterTransfer + "";
                }
                this.closeStreamAfterTransfer = prop.booleanValue();
            } else if (prop.matchesName("UseSystemSSPI")) {
                if (prop.isQuery()) {
                    return this.useSystemSspi + "";
                }
                this.useSystemSspi = prop.booleanValue();
            } else if (prop.matchesName("KerberosSPN")) {
                if (prop.isQuery()) {
                    return this.kerberosSpn;
                }
                this.kerberosSpn = prop.stringValue();
            } else if (prop.matchesName("TCPKeepAlive")) {
                if (prop.isQuery()) {
                    return this.getTcpKeepAlive() + "";
                }
                this.setTcpKeepAlive(prop.booleanValue());
            } else if (prop.matchesName("KeepAliveTime")) {
                if (prop.isQuery()) {
                    return this.getKeepAliveTime() + "";
                }
                this.setKeepAliveTime(prop.intValue());
            } else if (prop.matchesName("KeepAliveInterval")) {
                if (prop.isQuery()) {
                    return this.getKeepAliveInterval() + "";
                }
                this.setKeepAliveInterval(prop.intValue());
            } else if (prop.matchesName("LingerTime")) {
                if (prop.isQuery()) {
                    return this.getLingerTime() + "";
                }
                this.setLingerTime(prop.intValue());
            } else if (prop.matchesName("Linger")) {
                if (prop.isQuery()) {
                    return this.getLinger() + "";
                }
                this.setLinger(prop.booleanValue());
            } else if (prop.matchesName("NoLMResponseNTLMv1")) {
                if (prop.isQuery()) {
                    return this.noLmResponseNtlmV1 + "";
                }
                this.noLmResponseNtlmV1 = prop.booleanValue();
            } else if (prop.matchesName("UseNTLMV2")) {
                if (prop.isQuery()) {
                    return this.getUseNtlmV2() + "";
                }
                this.setUseNtlmV2(prop.booleanValue());
            } else if (prop.matchesName("KerberosModuleOptions")) {
                if (prop.isQuery()) {
                    return this.kerberosModuleOptions;
                }
                this.kerberosModuleOptions = prop.stringValue();
            } else if (prop.matchesName("KerberosRealm")) {
                if (prop.isQuery()) {
                    return this.kerberosRealm;
                }
                this.kerberosRealm = prop.stringValue();
            } else if (prop.matchesName("KerberosKDC")) {
                if (prop.isQuery()) {
                    return this.kerberosKdc;
                }
                this.kerberosKdc = prop.stringValue();
            } else if (prop.matchesName("AutoSetKerberosProps")) {
                if (prop.isQuery()) {
                    return this.autoSetKerberosProps + "";
                }
                this.autoSetKerberosProps = prop.booleanValue();
            } else if ((prop.matchesName("KerberosLog") || prop.matchesName("NegotiateLog")) && prop.isQuery()) {
                if (this.ntlmAuth != null) {
                    return this.ntlmAuth.getLog();
                }
            } else if (prop.matchesName("HTTPErrorEncoding")) {
                if (prop.isQuery()) {
                    return this.httpErrorEncoding;
                }
                this.httpErrorEncoding = prop.stringValue();
            } else if (prop.matchesName("ConnectionTimeout")) {
                if (prop.isQuery()) {
                    return this.connectionTimeout + "";
                }
                // The value is used in seconds by finishConnect and in timer units by
                // changeConnection.
                this.connectionTimeout = prop.intValue();
            } else if (prop.matchesName("CACertFilePaths")) {
                if (prop.isQuery()) {
                    return this.caCertFilePaths + "";
                }
                this.caCertFilePaths = prop.rawValue();
            } else if (prop.matchesName("TLS13SignatureAlgorithms")) {
                if (prop.isQuery()) {
                    return this.tls13SignatureAlgs;
                }
                this.tls13SignatureAlgs = this.validateTls13SignatureAlgorithms(prop.stringValue());
            } else if (prop.matchesName("TLS13KeyShareGroups")) {
                if (prop.isQuery()) {
                    return this.tls13KeyShareGroups;
                }
                this.tls13KeyShareGroups = this.validateSupportedGroups(prop.stringValue(), true);
            } else if (prop.matchesName("TLS13SupportedGroups")) {
                if (prop.isQuery()) {
                    return this.tls13SupportedGroups;
                }
                this.tls13SupportedGroups = this.validateSupportedGroups(prop.stringValue(), true);
            } else if (prop.matchesName("TLS12SupportedGroups")) {
                if (prop.isQuery()) {
                    return this.tls12SupportedGroups;
                }
                this.tls12SupportedGroups = this.validateSupportedGroups(prop.stringValue(), false);
            } else {
                // Only ProxyExceptionsList remains to be handled here; any other name is
                // delegated.
                if (!prop.matchesName("ProxyExceptionsList")) {
                    return super.handleConfig(prop);
                }
                if (prop.isQuery()) {
                    return this.getProxyExceptionsList();
                }
                this.setProxyExceptionsList(prop.rawValue());
            }
        } else {
            if (prop.isQuery()) {
                return this.getSslProtocol();
            }
            this.setSslProtocol(prop.rawValue());
        }
        return "";
    }

    public void setConnectionTimeout(final int new_connection_timeout) {
        this.connectionTimeout = new_connection_timeout;
    }

    public int getConnectionTimeout() {
        return this.connectionTimeout;
    }

    public String getTls12SupportedGroups() {
        return this.tls12SupportedGroups;
    }

    public void setTls12SupportedGroups(final String new_list) {
        this.tls12SupportedGroups = new_list;
    }

    public String getTls13SignatureAlgorithms() {
        return this.tls13SignatureAlgs;
    }

    public void setTls13SignatureAlgorithms(final String new_list) {
        this.tls13SignatureAlgs = new_list;
    }

    public String getTls13KeyShareGroups() {
        return this.tls13KeyShareGroups;
    }

    public void setTls13KeyShareGroups(final String new_list) {
        this.tls13KeyShareGroups = new_list;
    }

    public String getTls13SupportedGroups() {
        return this.tls13SupportedGroups;
    }

    public void setTls13SupportedGroups(final String new_list) {
        this.tls13SupportedGroups = new_list;
    }

    public void setUseNtlmV2(final boolean new_ntlm_v2) {
        this.useNtlmV2 = new_ntlm_v2;
    }

    public boolean getUseNtlmV2() {
        return this.useNtlmV2;
    }

    /**
     * The IP version choice lives only on the transport.
     */
    public void setUseIPv6(final boolean value) {
        this.transport.setUseIPv6(value);
    }

    public boolean getUseIPv6() {
        return this.transport.getUseIPv6();
    }

    public void setIpVersion(final int new_family) {
        this.transport.setIpVersion(new_family);
    }

    /**
     * When there is no separate event thread, queued cross-thread events are drained here;
     * otherwise doEvents drains them on that thread.
     */
    @Override
    void dispatchEvents() {
        super.dispatchEvents();
        if (this.eventThread == null) {
            this.asyncQueue.dispatch();
        }
    }

    /**
     * Runs one step of the base event loop and then applies the idle timeout: with idleTimeout 30
     * and a timeoutMultiplier of 1000, the connection is closed once 30000 ms have passed since
     * lastActivity. The check needs lastActivity set and state 2.
     */
    @Override
    void doEvents(final int delay) throws ComponentException {
        try {
            super.doEvents(delay);
            // disconnect once the idle timeout has elapsed
            if (this.idleTimeout > 0 && this.lastActivity > 0L && this.isConnected() && this.lastActivity + this.idleTimeout * this.timeoutMultiplier - System.currentTimeMillis() <= 0L) {
                this.changeConnection(false, false);
            }
        } finally {
            // On the event thread the finally block drains queued events even when the base step
            // threw, which releases callers blocked in waitForQueue.
            if (ThreadUtils.currentThread() == this.eventThread) {
                this.asyncQueue.dispatch();
                this.afterEvents();
            }
        }
    }

    public boolean getCloseStreamAfterTransfer() {
        return this.closeStreamAfterTransfer;
    }

    public void setCloseStreamAfterTransfer(final boolean new_close_after_transfer) {
        this.closeStreamAfterTransfer = new_close_after_transfer;
    }

    public boolean getSingleLineMode() {
        return this.singleLineMode;
    }

    /**
     * While connected the change reaches the transport at once; otherwise applyConnectedSettings
     * applies it at the end of the next connect. With resetOnConnect set, switching it on also
     * stops data delivery until AcceptData is set again.
     */
    public void setSingleLineMode(final boolean new_ssm) {
        synchronized (this.lock) {
            this.singleLineMode = new_ssm;
            if (new_ssm && this.resetOnConnect) {
                this.setAcceptData(false);
            }
            if (this.state == 2) {
                this.transport.setLineMode(new_ssm);
            }
        }
    }

    /**
     * Chooses SOCKS5 BIND for the next proxy connect. It is refused with code 211 while connecting
     * or connected.
     */
    public void setFirewallListener(final boolean new_fl) throws ComponentException {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new ComponentException(211, "Action impossible in control's present state.");
            }
            this.socksBindMode = new_fl;
        }
    }

    public boolean getFirewallListener() {
        return this.socksBindMode;
    }

    public void setProxyExceptionsList(final String new_exceptions) {
        this.proxyExceptions = new_exceptions;
    }

    public String getProxyExceptionsList() {
        return this.proxyExceptions;
    }

    public String getKerberosSpn() {
        return this.kerberosSpn;
    }

    /**
     * Two independent flags are kept, and the active TLS path decides which one is read or
     * written.
     */
    public boolean getIncludeCertChain() {
        return this.isNativeSsl() ? this.certChainActive : this.certChainInactive;
    }

    public void setIncludeCertChain(final boolean new_cci) {
        if (this.isNativeSsl()) {
            this.certChainActive = new_cci;
        } else {
            this.certChainInactive = new_cci;
        }
    }

    /**
     * Copies both flags, whichever TLS path is active.
     */
    public void copyCertChainSettings(final ErrorReportingTracer source) {
        this.certChainInactive = source.certChainInactive;
        this.certChainActive = source.certChainActive;
    }

    public boolean getReuseSslSession() {
        return this.reuseSslSession;
    }

    public void setReuseSslSession(final boolean value) {
        this.reuseSslSession = value;
    }

    /**
     * Refused with code 212 while connecting or connected. onSslStartModeChanged runs only when
     * the mode really changes.
     */
    public void setSslStartMode(final int new_mode) throws ComponentException {
        synchronized (this.lock) {
            if (this.state == 1 || this.state == 2) {
                throw new ComponentException(212, "Action impossible while connected.");
            }
            if (new_mode != this.connectMode) {
                this.connectMode = new_mode;
                this.onSslStartModeChanged();
            }
        }
    }

    public int getSslStartMode() {
        return this.connectMode;
    }

    /**
     * Mode 3 is the only value that means no TLS.
     */
    public boolean isSslEnabled() {
        return this.connectMode != 3;
    }

    /**
     * Mode 0 is treated like mode 1, so both start TLS right after the TCP or proxy connect; mode
     * 2 uses the staged start in finishConnect. It is called on every connect.
     */
    void applySslStartMode() {
        this.connectKind = ((this.connectMode == 0) ? 1 : this.connectMode);
    }

    public boolean getSslClientMode() {
        return this.clientMode;
    }

    public void setSslClientMode(final boolean new_client_mode) {
        this.clientMode = new_client_mode;
    }

    public boolean getSslEnableRenegotiation() {
        return this.sslRenegotiate;
    }

    public void setSslEnableRenegotiation(final boolean new_sslRenegotiate) {
        this.sslRenegotiate = new_sslRenegotiate;
    }

    public boolean getUseDefaultCredentials() {
        return this.useDefaultCredentials;
    }

    public void setUseDefaultCredentials(final boolean new_udc) {
        this.useDefaultCredentials = new_udc;
    }

    /**
     * On the external path the handshake counts only if the provider also holds a TLS socket.
     */
    boolean isSslNegotiated() {
        if (this.isNativeSsl()) {
            return this.sslStage == 3;
        }
        return this.sslStage == 3 && this.sslHandler != null && this.sslHandler.sslSocket != null;
    }

    /**
     * Takes the TLS and plain sockets from the provider and falls back to the given socket when
     * the provider has no plain socket.
     */
    void closeSockets(final boolean adding_ssl, final Socket old_socket) throws IOException {
        final SSLSocket old_ssl = (this.sslHandler != null) ? this.sslHandler.sslSocket : null;
        Socket plain_socket = (this.sslHandler != null) ? this.sslHandler.plainSocket : null;
        if (plain_socket == null) {
            plain_socket = old_socket;
        }
        this.closeSockets(adding_ssl, old_ssl, plain_socket);
    }

    /**
     * The TLS socket is closed only after a handshake has finished. The plain socket stays open
     * when adding_ssl is set; when it is closed and is the provider's plain socket, that reference
     * is cleared.
     */
    void closeSockets(final boolean adding_ssl, final Socket old_ssl, final Socket old_socket) throws IOException {
        if (old_ssl != null && this.isSslNegotiated()) {
            old_ssl.close();
        }
        if (old_socket != null && !adding_ssl) {
            old_socket.close();
            if (this.sslHandler != null && old_socket == this.sslHandler.plainSocket) {
                this.sslHandler.plainSocket = null;
            }
        }
    }

    /**
     * Drops TLS and goes back to plain traffic. Without a finished handshake the external path
     * does nothing, and in every path that runs sslStage ends at 0.
     */
    void stopSsl() throws ComponentException {
        if (!this.isNativeSsl()) {
            if (!this.isSslNegotiated()) {
                return;
            }
            final Socket old_socket = this.transport.getSocket();
            // The transport is paused while its socket is swapped back to the plain one, and
            // resumed afterwards; close errors are ignored.
            this.transport.setPaused(true);
            this.transport.setSocket(this.sslHandler.plainSocket);
            if (this.sslHandler.isSecured(old_socket)) {
                try {
                    this.closeSockets(true, old_socket, this.sslHandler.plainSocket);
                    this.transport.setSocket(this.sslHandler.plainSocket);
                } catch (IOException ex) {
                }
            }
            this.transport.setPaused(false);
            try {
                // setSoTimeout takes milliseconds, so reads on the plain socket now wait at most
                // 100 ms.
                this.sslHandler.plainSocket.setSoTimeout(100);
            } catch (Exception ex2) {
            }
        } else {
            // On the built-in path the TLS layer is switched off on the same socket.
            this.transport.setPaused(true);
            this.transport.setSecure(false);
            this.transport.setSocket(this.transport.getSocket());
            this.transport.setPaused(false);
        }
        this.sslStage = 0;
    }

    /**
     * Forwards the check only while connecting or connected, under the lock; otherwise the
     * verification flag is left as the caller set it.
     */
    public void handleSslServerAuthentication(final byte[] diagnosticData, final String diagnostic, final String certificateHash, final String hashAlgorithm, final boolean[] signatureVerification) {
        synchronized (this.lock) {
            if (this.state == 1 || this.state == 2) {
                this.raiseSslServerAuthentication(diagnosticData, diagnostic, certificateHash, hashAlgorithm, signatureVerification);
            }
        }
    }

    public void traceSynchronized(final String value) {
        synchronized (this.lock) {
            this.traceInternal(value);
        }
    }

    /**
     * Report from the external provider. Session state is captured before the event fires, so a
     * later startSsl with reuseSslSession can offer it again.
     */
    public void onSslStatus(final ComponentException ex, final Object new_transport, final Object connection) {
        if (!this.isNativeSsl() && this.sslHandler != null) {
            this.lastCertificate = this.sslHandler.getSessionState();
            this.sessionObject = this.sslHandler.getSession();
        }
        synchronized (this.lock) {
            this.fireSslSocketStatus(ex, new_transport, connection);
        }
    }

    /**
     * Returns false once disposed, which makes the SSL setters no-ops. Raises 13001 when the
     * factory cannot create a provider.
     */
    protected boolean ensureSslProvider() throws ComponentException {
        if (this.disposed) {
            return false;
        }
        if (this.sslHandler == null) {
            this.sslHandler = SslProviderFactory.create(this, this.lock);
            if (this.sslHandler == null) {
                throw new ComponentException(13001, "Cannot find SSL security provider.");
            }
        }
        return true;
    }

    public void setSslCipherStrength(final int new_value) throws ComponentException {
        if (this.ensureSslProvider()) {
            this.sslHandler.setCipherStrength(new_value);
        }
    }

    /**
     * Reports 0 until a provider exists.
     */
    public int getSslCipherStrength() {
        return (this.sslHandler != null) ? this.sslHandler.getCipherStrength() : 0;
    }

    public void setSslProtocol(final String new_protocol) throws ComponentException {
        if (this.ensureSslProvider()) {
            this.sslHandler.setProtocol(new_protocol);
        }
    }

    public String getSslProtocol() {
        // Reports "TLS" until a provider exists.
        return (this.sslHandler != null) ? this.sslHandler.getProtocol() : "TLS";
    }

    public void setSslPreferPfsCipherSuites(final boolean new_value) throws ComponentException {
        if (this.ensureSslProvider()) {
            this.sslHandler.setPreferPfs(new_value);
        }
    }

    public boolean getSslPreferPfsCipherSuites() {
        // Reports false until a provider exists.
        return (this.sslHandler != null) ? this.sslHandler.getPreferPfs() : false;
    }

    public void setSslPreferEnabledCipherSuites(final boolean new_value) throws ComponentException {
        if (this.ensureSslProvider()) {
            this.sslHandler.setPreferEnabled(new_value);
        }
    }

    public boolean getSslPreferEnabledCipherSuites() {
        return (this.sslHandler != null) ? this.sslHandler.getPreferEnabled() : false;
    }

    /**
     * On the built-in path the string is only stored and is checked by validateCipherSuites when
     * TLS starts; on the external path the provider receives it at once.
     */
    public void setSslEnabledCipherSuites(final String a_cipherSuites) throws ComponentException {
        if (!this.isNativeSsl()) {
            if (this.ensureSslProvider()) {
                this.sslHandler.setEnabledCipherSuites(a_cipherSuites);
            }
        } else {
            this.cipherSuites = a_cipherSuites;
        }
    }

    public String getSslEnabledCipherSuites() {
        if (!this.isNativeSsl()) {
            return (this.sslHandler != null) ? this.sslHandler.getEnabledCipherSuites() : "*";
        }
        return this.cipherSuites;
    }

    /**
     * When both bits of 0x3000 are set, setForceInternalSsl(true) runs before the isNativeSsl test
     * below. Without a provider the getter reports 4032.
     */
    public void setSslEnabledProtocols(final int enabledProtocols) throws ComponentException {
        if ((enabledProtocols & 0x3000) == 0x3000) {
            this.setForceInternalSsl(true);
        }
        if (!this.isNativeSsl()) {
            if (this.ensureSslProvider()) {
                this.sslHandler.setEnabledProtocols(enabledProtocols);
            }
        } else {
            this.enabledProtocols = enabledProtocols;
        }
    }

    public int getSslEnabledProtocols() {
        if (!this.isNativeSsl()) {
            return (this.sslHandler != null) ? this.sslHandler.getEnabledProtocols() : 4032;
        }
        return this.enabledProtocols;
    }

    /**
     * Options are not stored; getSslOptions always returns 0, and that value is what
     * TlsEngineConfig receives.
     */
    public void setSslOptions(final int options) {
    }

    public int getSslOptions() {
        return 0;
    }

    public Object getSslSession() {
        return this.sessionObject;
    }

    public CertificateInfo3 getSslServerCertificate() {
        // The built-in path returns the certificate recorded during verification; the external
        // path asks the provider and returns null when there is none.
        return this.isNativeSsl() ? this.serverCertificate : ((this.sslHandler != null) ? this.sslHandler.getServerCertificate() : null);
    }

    public CertificateInfo3 getSslAcceptServerCert() {
        return this.pinnedCertificate;
    }

    public CertificateInfo3 getSslCert() {
        return this.clientCertificate;
    }

    /**
     * Null clears the client certificate. Otherwise the certificate must carry a private key (223)
     * and an X509 certificate (281) before it is stored.
     */
    public void setSslCert(final CertificateInfo3 client_cert) {
        if (client_cert != null) {
            if (!client_cert.hasPrivateKey()) {
                throw new ComponentException(223, "SSLCert must have a private key.");
            }
            if (client_cert.getX509Certificate() == null) {
                throw new ComponentException(281, "SSLCert must have an X509 certificate.");
            }
        }
        this.clientCertificate = client_cert;
    }

    /**
     * "Internal" in any letter case selects the built-in TLS. Any other value selects an external
     * provider; an empty value keeps the current provider name and creates no handler.
     */
    public void setSslProvider(final String value) throws ComponentException {
        synchronized (this.lock) {
            if (value.equalsIgnoreCase("Internal")) {
                externalSslProvider = false;
            } else {
                externalSslProvider = true;
                if (value.length() > 0) {
                    this.sslProvider = ByteUtil.nonNull(value);
                }
                if (value.length() > 0 && this.ensureSslProvider()) {
                    this.sslHandler.setProvider(value);
                }
            }
        }
    }

    /**
     * Reports "Internal" on the built-in path; otherwise the provider's name, or the stored name
     * when no provider exists yet.
     */
    public String getSslProvider() {
        if (this.isNativeSsl()) {
            return "Internal";
        }
        return (this.sslHandler != null) ? this.sslHandler.getProviderName() : this.sslProvider;
    }

    public void setAcceptAnyServerCert(final boolean value) {
        this.acceptAnyServerCert = value;
    }

    public boolean getAcceptAnyServerCert() {
        return this.acceptAnyServerCert;
    }

    /**
     * Server mode is fixed off: the setter ignores its value and isServerMode, which is passed to
     * wrap and TlsEngineConfig, always returns false.
     */
    public void setServerMode(final boolean value) {
    }

    public boolean isServerMode() {
        return false;
    }

    public void setSslSessionCache(final ByteKeyCache value) {
        this.sessionCache = value;
    }

    /**
     * Stores the target and connects through setConnected, which waits only when a timeout is set.
     */
    public void connectTo(final String RemoteHost, final int RemotePort) throws ComponentException {
        this.setRemoteHost(RemoteHost);
        this.setRemotePort(RemotePort);
        this.setConnected(true);
    }

    public void disconnect() throws ComponentException {
        this.setConnected(false);
    }

    /**
     * Reads without a charset, so the text is decoded through the response buffer's charset.
     */
    String readString(final int max_length) throws ComponentException {
        return this.readString(max_length, null);
    }

    /**
     * Blocks while pumping events until a line ends, or until max_length bytes have arrived when
     * it is positive, and returns them as text. Raises 1117 when not connected, and when the
     * connection drops it raises the pending error or 32000.
     */
    String readString(final int max_length, final String enc) throws ComponentException {
        if (this.state != 2) {
            throw new ComponentException(1117, "Action impossible while not connected.");
        }
        this.expectedResponseLength = max_length;
        this.responseEncoding = enc;
        // Null marks a read as pending; onTransportDataIn fills the field and switches AcceptData
        // off again.
        this.kerberosTls = null;
        this.responseBuffer.clear();
        this.responseBuffer.setEncoding(this.formatter.getCharset());
        this.setAcceptData(true);
        while (this.kerberosTls == null) {
            if (!this.isConnected()) {
                throw this.getPendingError() != null ? this.getPendingError() : new ComponentException(32000, "Connection closed.");
            }
            this.pumpEvents();
        }
        this.expectedResponseLength = 0;
        this.responseEncoding = null;
        return this.kerberosTls;
    }

    public void sendBytes(final byte[] strBytes) throws ComponentException {
        this.send(strBytes);
    }

    /**
     * Appends CRLF and encodes with the formatter's charset.
     */
    public void sendLine(final String strParam) throws ComponentException {
        this.send(StringUtil4.getBytesInCharset(strParam + "\r\n", this.formatter.getCharset()));
    }

    public FirewallSettings getFirewall() {
        return this.firewall;
    }

    /**
     * Stores a clone when cloning succeeds and the given object otherwise, marks it as not
     * connected, and is refused with code 211 while connecting or connected. Null removes the
     * proxy.
     */
    public void setFirewall(final FirewallSettings new_firewall) throws ComponentException {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new ComponentException(211, "Action impossible in control's present state.");
            }
            if (new_firewall != null) {
                try {
                    this.firewall = (FirewallSettings) new_firewall.clone();
                } catch (Exception ex) {
                    this.firewall = new_firewall;
                }
                this.firewall.setConnected(false);
            } else {
                this.firewall = null;
            }
        }
    }

    public byte[] getFirewallData() {
        return this.firewallData;
    }

    /**
     * Copies length bytes from start into a new array; null stores an empty array. Refused with
     * code 211 while connecting or connected.
     */
    public void setFirewallData(final byte[] firewall_data, final int start, final int length) throws ComponentException {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new ComponentException(211, "Action impossible in control's present state.");
            }
            if (firewall_data == null) {
                this.firewallData = ErrorReportingTracer.EMPTY_BYTES;
            } else {
                this.firewallData = new byte[length];
                System.arraycopy(firewall_data, start, this.firewallData, 0, length);
            }
        }
    }

    public void setFirewallData(final byte[] new_data) throws ComponentException {
        this.setFirewallData(new_data, 0, (new_data == null) ? 0 : new_data.length);
    }

    /**
     * Refused with code 107 while connecting or connected. The transport uses the value as its
     * bind address for the next connect.
     */
    public void setLocalHost(final String local_host) throws ComponentException {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new ComponentException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
            }
            this.localHost = local_host;
            this.transport.setLocalHost(ByteUtil.nonNull(local_host));
        }
    }

    public String getLocalHost() {
        synchronized (this.lock) {
            // While connected an address set here or by a SOCKS bind wins; otherwise the transport
            // answers.
            return (this.state == 2 && this.localHost.length() > 0) ? this.localHost : this.transport.getLocalHost();
        }
    }

    /**
     * Refused with code 106 while connecting or connected. Only the transport stores the port; the
     * localPort field holds SOCKS bind results.
     */
    public void setLocalPort(final int local_port) throws ComponentException {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new ComponentException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
            }
            this.transport.setLocalPort(local_port);
        }
    }

    public int getLocalPort() {
        synchronized (this.lock) {
            return (this.state == 2 && this.localPort != 0) ? this.localPort : this.transport.getLocalPort();
        }
    }

    /**
     * Refused with code 101 while connecting or connected.
     */
    public void setRemoteHost(final String remote_host) throws ComponentException {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new ComponentException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
            }
            this.remoteHost = ByteUtil.nonNull(remote_host);
        }
    }

    public String getRemoteHost() {
        return this.remoteHost;
    }

    /**
     * Returns an empty string when there is no transport or the lookup throws.
     */
    public String getRemoteAddress() {
        try {
            if (this.transport == null) {
                return "";
            }
            return this.transport.getRemoteAddress();
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Refused with code 100 while connecting or connected.
     */
    public void setRemotePort(final int remote_port) throws ComponentException {
        synchronized (this.lock) {
            if (this.state != 0 && this.state != 3) {
                throw new ComponentException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
            }
            this.remotePort = remote_port;
        }
    }

    public int getRemotePort() {
        return this.remotePort;
    }

    /**
     * Also sets sslStage back to 0, so a freshly timed action starts with no TLS progress.
     */
    @Override
    void resetTimer() {
        super.resetTimer();
        this.sslStage = 0;
    }

    /**
     * Connects or disconnects under the lock. A connect is refused with 1105 while connecting and
     * 104 while connected.
     */
    public void setConnected(final boolean connect) throws ComponentException {
        synchronized (this.lock) {
            // Example: with timeout 0 and connectionTimeout 15 a connect is timed and waited for,
            // while a disconnect is not.
            final boolean timing_out = this.timeout > 0 || (connect && this.connectionTimeout > 0);
            // Only the outermost timed call owns the timer. When lastTouched is already non-zero,
            // a timed action is running and this call leaves it alone.
            final boolean first = timing_out && this.lastTouched == 0L;
            if (connect) {
                if (this.state == 1) {
                    throw new ComponentException(1105, "Already connecting. If you want to reconnect, close the current connection first.");
                }
                if (this.state == 2) {
                    throw new ComponentException(104, "Already connected. If you want to reconnect, close the current connection first.");
                }
                if (first) {
                    this.resetTimer();
                } else {
                    this.sslStage = 0;
                }
            }
            try {
                this.changeConnection(connect, timing_out);
            } finally {
                // The owner clears lastTouched afterwards and, when synchronousConnect is set,
                // dispatches the events gathered during the wait.
                if (first) {
                    this.lastTouched = 0L;
                    if (this.synchronousConnect) {
                        this.dispatchEvents();
                    }
                }
            }
        }
    }

    /**
     * Does the work behind setConnected, and is also used internally to drop the link. With
     * timing_out set, the call waits in pumpEvents until a callback moves state on.
     */
    void changeConnection(final boolean connect, final boolean timing_out) throws ComponentException {
        final int my_timeout = this.timeout;
        final long my_last_touched = this.lastTouched;
        boolean touching = false;
        // connectionTimeout replaces timeout for this call only; the finally block puts the old
        // timeout back, and also lastTouched when one was running.
        if (connect && timing_out && this.connectionTimeout > 0) {
            this.timeout = this.connectionTimeout;
            touching = true;
            this.resetTimer();
        }
        try {
            if (connect) {
                this.applySslStartMode();
                // Auto-detection runs only when not already connected. A registry bypass for the
                // target sets type 0, a direct connect.
                if (!this.isConnected() && this.firewall != null && this.firewall.isAutoDetect()) {
                    if (!ProxyConfig.isBypassedByRegistry(this.remoteHost, this.remotePort, null)) {
                        this.detectSystemSocksProxy();
                    } else {
                        this.firewall.setType(0);
                    }
                }
                // A match in the exceptions list disables the firewall for this connect without
                // changing its type.
                final boolean system_proxy = ProxyConfig.matchesProxyOverride(this.getProxyExceptionsList(), this.remoteHost, this.remotePort, null);
                if (this.firewall != null) {
                    this.firewall.setEnabled(!system_proxy);
                }
                // With an active proxy the socket goes to the proxy; the real target is sent later
                // inside the proxy request.
                if (this.firewall != null && this.firewall.getType() != 0 && !system_proxy) {
                    this.transport.setRemoteHost(this.firewall.getHost());
                    this.transport.setRemotePort(this.firewall.getPort());
                } else {
                    this.transport.setRemoteHost(this.remoteHost);
                    this.transport.setRemotePort(this.remotePort);
                }
                if (this.traceListener != null) {
                    this.traceListener.reset();
                }
                this.serverInfo = "";
                // The connect starts with a cleared proxy step, response buffer and pending error,
                // and with reading on so that proxy replies are received.
                this.state = 1;
                this.proxyStep = 0;
                this.responseBuffer.clear();
                this.setError((Exception) null);
                this.transport.setAcceptData(true);
            } else {
                // A disconnect while idle only tells the transport and leaves state at 0.
                if (this.state == 0) {
                    this.transport.setConnected(false, false);
                    return;
                }
                this.state = 3;
            }
            this.pendingStep = (timing_out ? 1 : 2);
            final int old_state = this.state;
            try {
                this.transport.setConnected(connect, timing_out);
            } catch (ComponentException ex) {
                this.state = 0;
                throw ex;
            }
            // Synchronous mode pumps events until a callback changes state: from 1 to 2 or 0 after
            // a connect, from 3 to 0 after a disconnect.
            if (this.pendingStep == 1) {
                while (old_state == this.state) {
                    try {
                        this.pumpEvents();
                    } catch (ComponentException ex) {
                        this.state = 0;
                        this.transport.setConnected(false, false);
                        throw ex;
                    }
                }
            }
        } finally {
            if (touching) {
                this.timeout = my_timeout;
                if (my_last_touched != 0L) {
                    this.lastTouched = my_last_touched;
                }
            }
        }
    }

    /**
     * Each comma-separated entry must be a hash and a signature joined by "-". For example
     * "sha256-rsa" passes, while "sha256" or "sha3-rsa" raises 202. Returns the trimmed text
     * unchanged; null or blank gives an empty string.
     */
    private String validateTls12SignatureAlgorithms(final String cipher_list) {
        if (cipher_list == null) {
            return "";
        }
        final String return_string = cipher_list.trim();
        if (return_string.length() == 0) {
            return "";
        }
        String[] ciphers = ByteUtil.split(return_string, ",", true, false);
        for (int i = 0; i < ciphers.length; ++i) {
            final String[] components = ByteUtil.split(ciphers[i], "-", true, false);
            if (components.length != 2) {
                throw new ComponentException(202, "Invalid TLS12SignatureAlgorithms value '" + ciphers[i] + "'.");
            }
            final String hash = components[0].trim().toLowerCase();
            final String signature = components[1].trim().toLowerCase();
            if ((!hash.equals("none") && !hash.equals("md5") && !hash.equals("sha1") && !hash.equals("sha224") && !hash.equals("sha256") && !hash.equals("sha384") && !hash.equals("sha512") && !hash.equals("all")) || (!signature.equals("anonymous") && !signature.equals("rsa") && !signature.equals("dsa") && !signature.equals("ecdsa") && !signature.equals("all"))) {
                throw new ComponentException(202, "Invalid TLS12SignatureAlgorithms value '" + ciphers[i] + "'.");
            }
        }
        return return_string;
    }

    /**
     * Each comma-separated entry must appear in the built-in list of TLS 1.3 schemes, otherwise
     * 202 is raised. Null or blank gives an empty string.
     */
    private String validateTls13SignatureAlgorithms(final String signature_list) {
        if (signature_list == null) {
            return "";
        }
        final String return_string = signature_list.trim();
        if (return_string.length() == 0) {
            return "";
        }
        final String[] signatures = ByteUtil.split(return_string, ",", true, false);
        for (int i = 0; i < signatures.length; ++i) {
            if (!"rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512".contains(signatures[i])) {
                throw new ComponentException(202, "Invalid TLS13SignatureAlgorithms value '" + signatures[i] + "'.");
            }
        }
        return return_string;
    }

    /**
     * ffdhe groups are allowed only when supportDhe is set, which is the case for the TLS 1.3
     * options; TLS 1.2 accepts only the three ecdhe curves.
     */
    private String validateSupportedGroups(final String groupList, final boolean supportDhe) {
        if (groupList == null) {
            return "";
        }
        final String return_string = groupList.trim();
        if (return_string.length() == 0) {
            return "";
        }
        final String[] groups = ByteUtil.split(return_string, ",", true, false);
        final String allowedGroups = supportDhe ? "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192" : "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
        for (int i = 0; i < groups.length; ++i) {
            if (!allowedGroups.contains(groups[i])) {
                throw new ComponentException(202, "Invalid TLSSupportedGroups value '" + groups[i] + "'.");
            }
        }
        return return_string;
    }

    /**
     * Reads the system proxy string and picks out a "socks=host:port" entry. For example
     * "socks=proxyhost:1080" sets host proxyhost, port 1080 and type 3, so SOCKS5 is used. Tokens
     * without the prefix are ignored, the last match wins, and a non-numeric port makes
     * Integer.parseInt throw NumberFormatException.
     */
    private void detectSystemSocksProxy() throws ComponentException {
        if (!ProxyConfig.isProxyEnabledInRegistry(this.raiseProxyReadErrors)) {
            return;
        }
        final StringTokenizer st = new StringTokenizer(ProxyConfig.readProxyServerFromRegistry(this.raiseProxyReadErrors), ";");
        String host = "";
        int port = -1;
        while (st.hasMoreTokens()) {
            final String token = st.nextToken();
            final int pos = token.indexOf("=");
            final int colon_pos = token.indexOf(":");
            if (pos > -1 && colon_pos > -1 && token.startsWith("socks=")) {
                host = ByteUtil.substring(token, pos + 1, colon_pos);
                port = Integer.parseInt(ByteUtil.substring(token, colon_pos + 1).trim());
            }
        }
        if (host.length() > 0 && port > -1) {
            this.firewall.setHost(host);
            this.firewall.setPort(port);
            this.firewall.setType(3);
        }
    }

    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public boolean isConnecting() {
        return this.state == 1;
    }

    public boolean isConnected() {
        return this.state == 2;
    }

    /**
     * While not connected only the choice is stored; finishConnect applies it when the connect
     * completes.
     */
    public void setAcceptData(final boolean read_enabled) {
        synchronized (this.lock) {
            this.readEnabled = read_enabled;
            if (this.state == 2) {
                this.transport.setAcceptData(read_enabled);
            }
        }
    }

    public boolean getAcceptData() {
        return this.readEnabled;
    }

    /**
     * The bytes are copied, so later changes to the caller's array have no effect.
     */
    public void setEol(final byte[] value) {
        synchronized (this.lock) {
            this.initialPayload = ByteUtil.copy(value);
            if (this.state == 2) {
                this.transport.setEol(this.initialPayload);
            }
        }
    }

    /**
     * Null or empty input is ignored without checking the connection.
     */
    public void send(final byte[] strBytes) throws ComponentException {
        if (strBytes == null || strBytes.length == 0) {
            return;
        }
        this.send(strBytes, 0, strBytes.length);
    }

    public void send(final byte[] strBytes, final int biasIndex, final int biasLength) throws ComponentException {
        // Each send call clears inRead, so getBytesToSend stops reporting ignoredLimit.
        this.inRead = false;
        if (strBytes == null || biasLength == 0) {
            return;
        }
        synchronized (this.lock) {
            if (this.state != 2) {
                throw new ComponentException(1117, "Action impossible while not connected.");
            }
            // When a timeout is set and no timed action is running, this send owns the timer for
            // its duration, as in setConnected.
            final boolean first = this.timeout > 0 && this.lastTouched == 0L;
            if (first) {
                this.resetTimer();
            }
            try {
                this.transport.send(strBytes, biasIndex, biasLength);
            } finally {
                if (first) {
                    this.lastTouched = 0L;
                    if (this.synchronousConnect) {
                        this.dispatchEvents();
                    }
                }
            }
        }
    }

    /**
     * Sends in pieces of at most blockSize bytes and checks the connection before each piece. For
     * example, 150000 bytes with blockSize 65536 go out as 65536, 65536 and 18928.
     */
    void sendChunked(final byte[] strBytes, int i, int total, final int padCount, final int blockSize) throws ComponentException {
        synchronized (this.lock) {
            while (total > 0) {
                if (this.state != 2) {
                    throw new ComponentException(1117, "Action impossible while not connected.");
                }
                final int bufferlen = (total > blockSize) ? blockSize : total;
                this.transport.send(strBytes, i, bufferlen, padCount);
                i += bufferlen;
                total -= bufferlen;
            }
        }
    }

    void sendChunked(final byte[] strBytes, final int biasIndex, final int biasLength, final int padCount) throws ComponentException {
        this.sendChunked(strBytes, biasIndex, biasLength, padCount, 65536);
    }

    /**
     * Reports 0 when not connected or while queued events remain, and ignoredLimit while inRead is
     * set; otherwise it returns the transport's count.
     */
    public int getBytesToSend() {
        synchronized (this.lock) {
            if (this.state != 2) {
                return 0;
            }
            if (this.inRead) {
                return this.ignoredLimit;
            }
            if (this.queuedEventCount() != 0) {
                return 0;
            }
            return this.transport.getBytesToSend();
        }
    }

    /**
     * The record length changes on the transport at once, even while disconnected.
     */
    public void setMaxLineLength(final int new_length) {
        synchronized (this.lock) {
            this.bufferSize = new_length;
            this.transport.setRecordLength(new_length);
        }
    }

    public int getMaxLineLength() {
        return this.bufferSize;
    }

    /**
     * The policy-file option has no effect: the getter always returns false and the setter changes
     * nothing.
     */
    public boolean getUseHttpPolicyFileMethod() {
        return false;
    }

    public void setUseHttpPolicyFileMethod(final boolean new_use_policy) {
        synchronized (this.lock) {
        }
    }

    /**
     * This and the following socket options are stored on the transport, under the lock when set.
     */
    public void setLinger(final boolean new_linger) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setLinger(new_linger);
        }
    }

    public boolean getLinger() {
        return this.transport.getLinger();
    }

    public void setLingerTime(final int lingerTime) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setLingerTime(lingerTime);
        }
    }

    public int getLingerTime() {
        return this.transport.getLingerTime();
    }

    public void setTcpNoDelay(final boolean new_no_delay) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setTcpNoDelay(new_no_delay);
        }
    }

    public boolean getTcpNoDelay() {
        return this.transport.getTcpNoDelay();
    }

    public void setTcpKeepAlive(final boolean keepAlive) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setKeepAlive(keepAlive);
        }
    }

    public boolean getTcpKeepAlive() {
        return this.transport.getKeepAlive();
    }

    public void setKeepAliveTime(final int keepAliveTime) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setKeepAliveTime(keepAliveTime);
        }
    }

    public int getKeepAliveTime() {
        return this.transport.getKeepAliveTime();
    }

    public void setKeepAliveInterval(final int keepAliveInterval) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setKeepAliveInterval(keepAliveInterval);
        }
    }

    public int getKeepAliveInterval() {
        return this.transport.getKeepAliveInterval();
    }

    public void setInBufferSize(final int new_value) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setInBufferSize(new_value);
        }
    }

    public int getInBufferSize() {
        return this.transport.getInBufferSize();
    }

    public void setOutBufferSize(final int new_value) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setOutBufferSize(new_value);
        }
    }

    public int getOutBufferSize() {
        return this.transport.getOutBufferSize();
    }

    void setMaxTransferRate(final long max_bps) throws ComponentException {
        synchronized (this.lock) {
            this.transport.setMaxTransferRate(max_bps);
        }
    }

    long getMaxTransferRate() {
        return this.transport.getMaxTransferRate();
    }

    @Override
    public void setLevel(final int level) {
        super.setLevel(level);
    }

    /**
     * Returns a complete header line ending in CRLF, or an empty string when no user agent is set.
     */
    private String userAgentHeader() {
        final String user_agent = this.firewall.getUserAgent();
        if (!ByteUtil.isNullOrEmpty(user_agent)) {
            return "User-Agent: " + user_agent + "\r\n";
        }
        return "";
    }

    /**
     * Sends the request line, then a Basic Proxy-Authorization line when an authorization value is
     * set (sent exactly as given), then the User-Agent line, then firewallData, then the blank
     * line; firewallData therefore sits among the headers.
     */
    private void sendHttpConnect() throws ComponentException {
        String request = "CONNECT " + this.remoteHost + ":" + this.remotePort + " " + "HTTP/1.0" + "\r\n";
        final String auth = this.firewall.getAuthorization();
        if (auth.length() > 0) {
            request = request + "Proxy-Authorization: Basic " + auth + "\r\n";
        }
        this.sendRaw(ByteUtil.toBytes(request + this.userAgentHeader()));
        if (this.firewallData.length > 0) {
            this.sendRaw(this.firewallData);
        }
        this.sendRaw(ErrorReportingTracer.CRLF_BYTES);
    }

    /**
     * Handles the HTTP proxy reply line by line. The first complete record becomes the status
     * line; a later blank line decides the outcome. Every record is passed on to onRawData.
     */
    private void handleHttpProxyData(final byte[] strBytes, final boolean notify_user) throws ComponentException {
        int length = strBytes.length;
        if (this.firstLine == null) {
            if (notify_user) {
                this.lineBuffer.add(strBytes, 0, strBytes.length);
                int line_length = this.lineBuffer.length();
                // Byte 13 is CR. It is removed from the stored status line and from the bytes
                // passed on.
                if (this.lineBuffer.byteAt(line_length - 1) == 13) {
                    --line_length;
                    --length;
                }
                this.firstLine = this.lineBuffer.copyRange(0, line_length);
            } else {
                // A partial line is kept until the record that ends it arrives.
                this.lineBuffer.add(strBytes);
            }
        } else if (notify_user && (strBytes.length == 0 || strBytes[0] == 13)) {
            // the status code digit at offset 9 of "HTTP/1.x NNN"
            try {
                // Reached at the blank line that ends the proxy's headers. A '2' (byte 50) there
                // covers every 2xx, such as "HTTP/1.0 200 Connection established", and completes
                // the connect; any other code raises 118 with the decoded status line.
                if (this.firstLine[9] == 50) {
                    this.onConnectionComplete();
                } else {
                    throw new ComponentException(118, "Firewall error. " + ByteUtil.decode(this.firstLine, this.httpErrorEncoding) + ".");
                }
            } catch (IndexOutOfBoundsException ex2) {
                throw new ComponentException(118, "Firewall error. " + ByteUtil.decode(this.firstLine, this.httpErrorEncoding) + ".");
            }
        }
        if (length == strBytes.length) {
            this.onRawData(strBytes);
        } else {
            this.onRawData(ByteUtil.copyOfRange(strBytes, 0, length));
        }
    }

    /**
     * Type 4 uses NTLM and type 5 uses Negotiate.
     */
    private String proxyAuthScheme() {
        return (this.firewall.getType() == 4) ? "NTLM" : "Negotiate";
    }

    /**
     * No extra authentication context is passed to the token builder.
     */
    private Object authContext() {
        return null;
    }

    /**
     * Builds a Base64 NTLM/Negotiate token from the proxy credentials and the Base64 challenge
     * passed in likely_host, which is empty for the first message. Returns an empty string when
     * the authenticator produces no token.
     */
    String createAuthToken(final String securityModule, final String user_id, final String user_pass, final String peerHost, final String likely_host) {
        if (this.ntlmAuth == null) {
            // The authenticator is created once, taking the SSPI, extended-protection, NTLMv2 and
            // server-certificate settings as they are at that moment; later changes do not reach
            // it until reset clears it.
            this.ntlmAuth = new HttpAuthenticator(false, this.useSystemSspi, this.extendedProtection);
            this.ntlmAuth.setUseNtlmV2(this.getUseNtlmV2());
            this.ntlmAuth.setServerCertificate(this.getSslServerCertificate());
        }
        // Kerberos settings are refreshed on every call.
        this.ntlmAuth.setKerberosModuleOptions(this.kerberosModuleOptions);
        this.ntlmAuth.setKerberosRealm(this.kerberosRealm);
        this.ntlmAuth.setKerberosKdc(this.kerberosKdc);
        this.ntlmAuth.setAutoSetKerberosProps(this.autoSetKerberosProps);
        try {
            this.ntlmAuth.setNoLmResponse(this.noLmResponseNtlmV1);
            final byte[] auth_data = ByteUtils.decodeBase64(ByteUtil.toAsciiBytes(likely_host));
            final byte[] auth_packet = this.ntlmAuth.createToken(securityModule, user_id, this.domain, user_pass, peerHost, auth_data, this.authContext());
            if (auth_packet == null) {
                return "";
            }
            // CRLF sequences are removed from the encoded text so that the token fits on one
            // header line.
            return ByteUtil.toAsciiString(ByteUtil.encodeBase64(auth_packet)).replaceAll("\r\n", "");
        } catch (Exception ex) {
            // Any failure is wrapped as a ComponentException with code 0 and a description of the
            // cause.
            throw new ComponentException(0, ComponentException.describe(ex));
        }
    }

    /**
     * Writes directly to the transport without send's state check, which lets the proxy handshakes
     * write while state is still 1.
     */
    protected void sendRaw(final byte[] data) {
        this.transport.write(data);
    }

    /**
     * Sends the first NTLM/Negotiate CONNECT with a token built from an empty challenge and moves
     * to step 1. Here firewallData follows the blank line that ends the request.
     */
    private void sendNegotiateConnect() throws ComponentException {
        final String likely_host = this.createAuthToken(this.proxyAuthScheme(), this.firewall.getUser(), this.firewall.getPassword(), this.getRemoteHost(), "");
        final String request = "CONNECT " + this.remoteHost + ":" + this.remotePort + " " + "HTTP/1.0" + "\r\n" + "Proxy-Authorization: " + this.proxyAuthScheme() + " " + likely_host + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + this.userAgentHeader() + "\r\n";
        this.sendRaw(ByteUtil.toBytes(request.toString()));
        if (this.firewallData.length > 0) {
            this.sendRaw(this.firewallData);
        }
        this.proxyStep = 1;
    }

    /**
     * Sends a CONNECT without credentials and moves to step 1; handleDigestProxyData expects a 401
     * or 407 challenge, and a 2xx also completes.
     */
    private void sendDigestConnect() throws ComponentException {
        final String request = "CONNECT " + this.remoteHost + ":" + this.remotePort + " " + "HTTP/1.0" + "\r\n" + "Host: " + this.remoteHost + ":" + this.remotePort + "\r\n" + "Content-Length: 0" + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + "Pragma: no-cache" + "\r\n" + this.userAgentHeader() + "\r\n";
        this.sendRaw(ByteUtil.toBytes(request.toString()));
        if (this.firewallData.length > 0) {
            this.sendRaw(this.firewallData);
        }
        this.proxyStep = 1;
    }

    /**
     * Steps through the Digest exchange: 1 status line, 2 headers, 3 body bytes, 7 chunk-size
     * line, 4 send the authorized CONNECT, 5 final status, 6 done. The buffer is cleared after
     * each record is handled.
     */
    private void handleDigestProxyData(final byte[] strBytes, final boolean notify_user) {
        this.responseBuffer.add(strBytes);
        // In line mode an incomplete line is only buffered until the record that ends it arrives.
        if (!notify_user && this.transport.isLineMode()) {
            return;
        }
        String line = "";
        int pos = 0;
        int code = 0;
        String code_str = "";
        String message = "";
        switch (this.proxyStep) {
            case 1: {
                line = this.responseBuffer.asString();
                final int pos2 = line.indexOf(" ");
                final int pos3 = line.indexOf(" ", pos2 + 1);
                // For "HTTP/1.0 407 Proxy Authentication Required", code_str is "407" and message
                // is the rest of the line.
                code_str = line.substring(pos2 + 1, pos3);
                message = line.substring(pos3 + 1);
                code = Integer.parseInt(code_str.trim());
                if (code != 401 && code != 407 && code_str.charAt(0) != '2') {
                    this.changeConnection(false, false);
                    this.fireError(118, line);
                    final String exceptionString = "Firewall error while attempting digest authentication. Expected 401 or 407 but got: " + code + " " + message;
                    throw new ComponentException(118, exceptionString);
                }
                this.responseBuffer.clear();
                // A 2xx without a challenge restores the saved line mode and end-of-line bytes and
                // completes at once.
                if (code_str.charAt(0) == '2') {
                    this.proxyStep = 6;
                    this.transport.setLineMode(this.savedReadEnabled);
                    this.transport.setEol(this.savedWriteEnabled);
                    this.onConnectionComplete();
                    break;
                }
                this.proxyStep = 2;
                break;
            }
            case 2: {
                line = this.responseBuffer.asString();
                // A blank line ends the headers. Chunked bodies go to the size line; otherwise the
                // body is read raw.
                if (line.length() == 0) {
                    if (this.chunkedEncoding) {
                        this.proxyStep = 7;
                        break;
                    }
                    this.proxyStep = 3;
                    this.transport.setLineMode(false);
                    this.transport.setEol(ErrorReportingTracer.EMPTY_BYTES);
                    // With no body the authorized request goes out straight away, through a
                    // recursive call with empty data at step 4.
                    if (this.contentLength == 0) {
                        this.proxyStep = 4;
                        this.handleDigestProxyData(ErrorReportingTracer.EMPTY_BYTES, true);
                        break;
                    }
                }
                final String field = HeaderParser.getName(line);
                final String data = HeaderParser.getValue(line);
                if (field.equalsIgnoreCase("Content-Length")) {
                    this.contentLength = Integer.parseInt(data.trim());
                    this.bytesRead = 0;
                    this.chunkedEncoding = false;
                    break;
                }
                if (field.equalsIgnoreCase("Proxy-Authenticate")) {
                    if (data.toLowerCase().trim().startsWith("digest")) {
                        this.digestAuth.parseChallenge(data);
                    }
                    break;
                }
                if (field.equalsIgnoreCase("Transfer-Encoding") && data.length() > 0 && data.equalsIgnoreCase("Chunked")) {
                    this.chunkedEncoding = true;
                }
                break;
            }
            // Counts body bytes. For example, Content-Length 120 arriving as 100 and then 20 bytes
            // reaches step 4 on the second record.
            case 3:
                this.bytesRead += strBytes.length;
                if (!this.chunkedEncoding && this.bytesRead < this.contentLength) {
                    break;
                }
                if (this.chunkedEncoding) {
                    // For chunked bodies 2 is added for the CRLF that follows the chunk data, and
                    // the next size line is then expected.
                    if (this.bytesRead < this.contentLength) {
                        this.bytesRead += 2;
                        break;
                    }
                    this.proxyStep = 7;
                    break;
                }
                this.proxyStep = 4;
                // the challenge body is complete: continue with the authenticated request
            case 4: {
                // Builds the Digest header for method CONNECT and the firewall's request URI, with
                // an empty body.
                this.digestAuth.setCredentials(this.firewall.getUser(), this.firewall.getPassword());
                this.digestAuth.prepare("CONNECT", this.firewall.getRequestUri(), ErrorReportingTracer.EMPTY_BYTES);
                final String likely_host = this.digestAuth.getAuthorizationHeader();
                final String request = "CONNECT " + this.getRemoteHost() + ":" + this.getRemotePort() + " " + "HTTP/1.0" + "\r\n" + "Content-Length: 0" + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + "Pragma: no-cache" + "\r\n" + "Proxy-Authorization: " + likely_host + "\r\n" + this.userAgentHeader() + "\r\n";
                this.sendRaw(ByteUtil.toBytes(request.toString()));
                this.proxyStep = 5;
                break;
            }
            // The final reply must be 2xx; otherwise the link is dropped and 118 is raised. On
            // success the saved line settings are restored.
            case 5: {
                line = this.responseBuffer.asString();
                final int pos2 = line.indexOf(" ");
                final int pos3 = line.indexOf(" ", pos2 + 1);
                code_str = line.substring(pos2 + 1, pos3);
                message = line.substring(pos3 + 1);
                if (code_str.charAt(0) != '2') {
                    this.changeConnection(false, false);
                    this.fireError(118, this.lineBuffer.asString());
                    final String exceptionString = "Firewall error after digest authentication. Expected a status code beginning with 2 but got: " + code_str + " " + message;
                    throw new ComponentException(118, exceptionString);
                }
                this.responseBuffer.clear();
                this.proxyStep = 6;
                this.transport.setLineMode(this.savedReadEnabled);
                this.transport.setEol(this.savedWriteEnabled);
                this.onConnectionComplete();
                break;
            }
            case 6:
                break;
            // Chunk sizes are hexadecimal, so "1a" gives 26. A size of 0 marks the last chunk and
            // moves on to sending the authorized request; text that does not parse raises 118.
            case 7:
                try {
                    line = this.responseBuffer.asString();
                    this.contentLength = Integer.parseInt(line.trim(), 16);
                    this.bytesRead = 0;
                    if (this.contentLength == 0) {
                        this.transport.setLineMode(false);
                        this.transport.setEol(ErrorReportingTracer.EMPTY_BYTES);
                        this.proxyStep = 4;
                    } else {
                        this.proxyStep = 3;
                    }
                } catch (Exception ex) {
                    throw new ComponentException(118, "Failed to parse trunked length: " + ComponentException.describe(ex));
                }
                break;
        }
        this.responseBuffer.clear();
    }

    /**
     * Steps through the NTLM/Negotiate exchange: 1 status, 2 headers, 3 body, 6 chunk size, 4
     * status after the token, 5 skip headers until the blank line, then complete. Only complete
     * lines are processed.
     */
    private void handleNegotiateProxyData(final byte[] strBytes, final boolean notify_user) {
        this.responseBuffer.add(strBytes);
        if (!notify_user) {
            return;
        }
        String line = "";
        int pos = 0;
        int code = 0;
        String code_str = "";
        String message = "";
        switch (this.proxyStep) {
            case 1: {
                line = this.responseBuffer.asString();
                final int pos2 = line.indexOf(" ");
                final int pos3 = line.indexOf(" ", pos2 + 1);
                code_str = line.substring(pos2 + 1, pos3);
                message = line.substring(pos3 + 1);
                code = Integer.parseInt(code_str.trim());
                if (code != 401 && code != 407 && code_str.charAt(0) != '2') {
                    this.changeConnection(false, false);
                    this.fireError(118, line);
                    final String exceptionString = "Firewall error while attempting NTLM authentication. Expected 401 or 407 but got: " + code + " " + message;
                    throw new ComponentException(118, exceptionString);
                }
                this.responseBuffer.clear();
                // A 2xx needs no authentication and only waits for the end of the headers in step
                // 5; 401 and 407 go on to read the challenge headers.
                this.proxyStep = ((code_str.charAt(0) == '2') ? 5 : 2);
                return;
            }
            case 2: {
                line = this.responseBuffer.asString();
                final String field = HeaderParser.getName(line);
                final String data = HeaderParser.getValue(line);
                if (field.equalsIgnoreCase("Content-Length")) {
                    this.contentLength = Integer.parseInt(data.trim());
                    this.bytesRead = 0;
                } else if (field.equalsIgnoreCase("Proxy-Authenticate")) {
                    final String auth_type = this.proxyAuthScheme();
                    // For "Proxy-Authenticate: NTLM <token>" with type 4, the text after "NTLM "
                    // is appended to lineBuffer as the challenge; type 5 matches "Negotiate " in
                    // the same way, ignoring case.
                    if (data.length() > auth_type.length() + 1 && data.regionMatches(true, 0, auth_type + " ", 0, auth_type.length() + 1)) {
                        this.lineBuffer.add(data.substring(auth_type.length() + 1));
                    }
                } else if (field.equalsIgnoreCase("Transfer-Encoding") && data.length() > 0 && data.equalsIgnoreCase("Chunked")) {
                    this.chunkedEncoding = true;
                }
                // An empty record is the blank line that ends the headers.
                if (notify_user && strBytes.length == 0) {
                    this.proxyStep = this.chunkedEncoding ? 6 : 3;
                }
                this.responseBuffer.clear();
                // With no body there is nothing to read, so control drops to the code after the
                // switch that sends the next token.
                if (this.proxyStep == 3 && this.contentLength == 0) {
                    break;
                }
                return;
            }
            case 3:
                // A body line goes to the counting code after the switch.
                break;
            case 4: {
                line = this.responseBuffer.asString();
                final int pos2 = line.indexOf(" ");
                final int pos3 = line.indexOf(" ", pos2 + 1);
                code_str = line.substring(pos2 + 1, pos3);
                message = line.substring(pos3 + 1);
                if (code_str.charAt(0) != '2') {
                    this.changeConnection(false, false);
                    this.fireError(118, this.lineBuffer.asString());
                    final String exceptionString = "Firewall error after NTLM authentication. Expected a status code beginning with 2 but got: " + code_str + " " + message;
                    throw new ComponentException(118, exceptionString);
                }
                this.responseBuffer.clear();
                this.proxyStep = 5;
                return;
            }
            // Remaining headers of the final reply are skipped; the blank line completes the
            // connect.
            case 5:
                this.responseBuffer.clear();
                if (notify_user && strBytes.length == 0) {
                    this.onConnectionComplete();
                }
                return;
            // A non-empty line is parsed as a hexadecimal chunk size, and reading continues in
            // step 3.
            case 6:
                if (this.responseBuffer.length() > 0) {
                    line = this.responseBuffer.asString();
                    this.contentLength = Integer.parseInt(line.trim(), 16);
                    this.bytesRead = 0;
                    this.proxyStep = 3;
                }
                this.responseBuffer.clear();
                return;
            default:
                return;
        }
        // count the challenge body including the line break
        this.bytesRead += this.responseBuffer.length() + 2;
        this.responseBuffer.clear();
        // Example: Content-Length 10 and one body line of 8 bytes give 8 + 2 = 10, which is
        // enough, so the answer token is built and sent.
        if (this.bytesRead >= this.contentLength) {
            // For a chunked body a non-zero chunk leads to the next size line; a zero-size chunk
            // ends the body.
            if (this.chunkedEncoding && this.contentLength > 0) {
                this.proxyStep = 6;
            } else {
                // The challenge gathered in lineBuffer becomes the input for the answer token.
                final String likely_host = this.createAuthToken(this.proxyAuthScheme(), this.firewall.getUser(), this.firewall.getPassword(), this.getRemoteHost(), this.lineBuffer.asString());
                final String request = "CONNECT " + this.getRemoteHost() + ":" + this.getRemotePort() + " " + "HTTP/1.0" + "\r\n" + "Proxy-Authorization: " + this.proxyAuthScheme() + " " + likely_host + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + this.userAgentHeader() + "\r\n";
                this.sendRaw(ByteUtil.toBytes(request.toString()));
                // Body tracking is cleared for the final reply, which step 4 checks.
                this.chunkedEncoding = false;
                this.contentLength = 0;
                this.bytesRead = 0;
                this.proxyStep = 4;
            }
        }
    }

    /**
     * Sends a SOCKS4 CONNECT: version 4, command 1, port high byte then low byte, four IPv4 bytes,
     * the user id and a closing zero. A host that is not a dotted IPv4 address is resolved first,
     * and a failure to resolve raises 118.
     */
    private void sendSocks4Connect() throws ComponentException {
        byte[] remoteHostValue = this.encodeSocksAddress(this.remoteHost);
        if (remoteHostValue[0] != 1) {
            try {
                // The resolved address replaces remoteHost, so getRemoteHost reports the address
                // from here on.
                this.remoteHost = ArrayUtil.resolveHost(this.remoteHost, this.getUseIPv6());
                remoteHostValue = this.encodeSocksAddress(this.remoteHost);
            } catch (Exception ex) {
                throw new ComponentException(118, "Firewall error. Only resolved ip addresses are accepted.");
            }
        }
        final byte[] username = ByteUtil.toBytes(this.firewall.getUser());
        // Eight fixed bytes, the user id and one closing zero; the user "bob" gives 12 bytes.
        final byte[] extra = new byte[username.length + 9];
        extra[0] = 4;
        extra[1] = 1;
        extra[2] = (byte) (this.remotePort >> 8);
        extra[3] = (byte) (this.remotePort & 0xFF);
        System.arraycopy(remoteHostValue, 1, extra, 4, 4);
        System.arraycopy(username, 0, extra, 8, username.length);
        extra[extra.length - 1] = 0;
        this.sendRaw(extra);
    }

    /**
     * Byte 1 of the 8-byte reply is the status; 90 means the request was granted and completes the
     * connect. Any other status raises 118 with its text.
     */
    private void handleSocks4Data(final byte[] strBytes, final boolean notify_user) throws ComponentException {
        if (strBytes[1] == 90) {
            this.onConnectionComplete();
            return;
        }
        String errorString;
        try {
            errorString = strBytes[1] + ": " + ErrorReportingTracer.SOCKS4_ERRORS[strBytes[1] - 90];
        } catch (ArrayIndexOutOfBoundsException ex2) {
            errorString = strBytes[1] + ": <not known>";
        }
        throw new ComponentException(118, "Firewall error. " + errorString + ".");
    }

    /**
     * SOCKS4a: tries the plain SOCKS4 request first and falls back to sending the host name only
     * when resolution failed (code 118); other errors propagate.
     */
    private void sendSocks4aConnect() throws ComponentException {
        try {
            this.sendSocks4Connect();
        } catch (ComponentException ex) {
            if (ex.getCode() != 118) {
                throw ex;
            }
            // SOCKS4a: address 0.0.0.1 followed by the host name
            final byte[] username = ByteUtil.toBytes(this.firewall.getUser());
            final byte[] remoteHostValue = this.encodeSocksAddress(this.remoteHost);
            final int hostname_length = remoteHostValue.length;
            // Size is 8 fixed bytes, the user id, a zero, the host name and a zero. A 3-byte user
            // and a 9-character host give 8 + 3 + 1 + 9 + 1 = 22 bytes.
            final byte[] extra = new byte[8 + username.length + 1 + (hostname_length - 2) + 1];
            extra[0] = 4;
            extra[1] = 1;
            extra[2] = (byte) (this.remotePort >> 8);
            extra[3] = (byte) (this.remotePort & 0xFF);
            extra[6] = (extra[5] = (extra[4] = 0));
            extra[7] = 1;
            System.arraycopy(username, 0, extra, 8, username.length);
            extra[8 + username.length] = 0;
            // The name is taken from the domain-form encoding, skipping its type and length bytes.
            System.arraycopy(remoteHostValue, 2, extra, 9 + username.length, hostname_length - 2);
            extra[extra.length - 1] = 0;
            this.sendRaw(extra);
        }
    }

    /**
     * SOCKS5 greeting: version 5 offering two methods, 0 (no authentication) and 2 (username and
     * password). The 2-byte reply is handled at step 1.
     */
    private void sendSocks5Greeting() throws ComponentException {
        final byte[] preparedData = new byte[4];
        preparedData[0] = 5;
        preparedData[1] = 2;
        preparedData[2] = 0;
        preparedData[3] = 2;
        this.sendRaw(preparedData);
    }

    /**
     * Username and password sub-negotiation: version 1, then a length byte and the username, then
     * a length byte and the password.
     */
    private void sendSocks5Auth() throws ComponentException {
        final byte[] username = ByteUtil.toBytes(this.firewall.getUser());
        final byte[] password = ByteUtil.toBytes(this.firewall.getPassword());
        final byte[] extra = new byte[3 + username.length + password.length];
        extra[0] = 1;
        extra[1] = (byte) username.length;
        System.arraycopy(username, 0, extra, 2, username.length);
        extra[2 + username.length] = (byte) password.length;
        System.arraycopy(password, 0, extra, 3 + username.length, password.length);
        this.sendRaw(extra);
    }

    private byte[] encodeSocksAddress(final String value) {
        final StringTokenizer st = new StringTokenizer(value, ".");
        byte[] extra = new byte[5];
        extra[0] = 1;
        int state = 1;
        String toConvert = null;
        try {
            while (st.hasMoreTokens()) {
                // A fifth part means the text is not an IPv4 address, and it is encoded as a name.
                if (state > 4) {
                    state = 6;
                    break;
                }
                toConvert = st.nextToken();
                final int val = Integer.parseInt(toConvert.trim());
                extra[state++] = (byte) val;
            }
        } catch (NumberFormatException ex) {
            state = 6;
        }
        // not a dotted IPv4 address: encode as a domain name
        if (state == 1 || state == 6) {
            final byte length = (byte) value.length();
            extra = new byte[length + 2];
            extra[0] = 3;
            extra[1] = length;
            System.arraycopy(ByteUtil.toBytes(value), 0, extra, 2, length);
        }
        return extra;
    }

    /**
     * The reply is first read as 5 bytes: version, reply code, reserved byte, address type and the
     * first address byte. readSocks5AddressHeader then sets the length of the rest.
     */
    private void sendSocks5Request() throws ComponentException {
        this.socksAddress = null;
        this.transport.setRecordLength(5);
        // In bind mode the addresses are cleared; the first reply fills the local address and the
        // second reply fills the peer's.
        if (this.socksBindMode) {
            this.localHost = "";
            this.localPort = 0;
            this.remoteHost = "";
            this.remotePort = 0;
            this.sendSocks5Bind();
        } else {
            this.sendSocks5Connect();
        }
    }

    /**
     * Request: version 5, command 1 (CONNECT), reserved 0, the encoded address, then the port high
     * byte first, so port 443 becomes 0x01, 0xBB.
     */
    private void sendSocks5Connect() throws ComponentException {
        final byte[] remoteHostValue = this.encodeSocksAddress(this.remoteHost);
        final int hostname_length = remoteHostValue.length;
        final byte[] preparedData = new byte[hostname_length + 5];
        preparedData[0] = 5;
        preparedData[1] = 1;
        preparedData[2] = 0;
        System.arraycopy(remoteHostValue, 0, preparedData, 3, hostname_length);
        preparedData[3 + hostname_length] = (byte) (this.remotePort >> 8);
        preparedData[4 + hostname_length] = (byte) (this.remotePort & 0xFF);
        this.sendRaw(preparedData);
    }

    private void sendSocks5Bind() throws ComponentException {
        final byte[] anyIPv4andPort = this.encodeSocksAddress("0.0.0.0");
        final int hostname_length = anyIPv4andPort.length;
        final byte[] extra = new byte[hostname_length + 5];
        extra[0] = 5;
        extra[1] = 2;
        extra[2] = 0;
        System.arraycopy(anyIPv4andPort, 0, extra, 3, hostname_length);
        extra[3 + hostname_length] = 0;
        extra[4 + hostname_length] = 0;
        this.sendRaw(extra);
    }

    /**
     * Sets how many reply bytes remain after the first 5. IPv4: 3 more octets and 2 port bytes =
     * 5. Domain: the name length plus 2. IPv6: 15 more bytes plus 2 = 17. Any other type raises
     * 118.
     */
    private void readSocks5AddressHeader(final byte atyp, final byte addrLen) throws ComponentException {
        String prefix;
        byte total_bytes;
        switch (atyp) {
            case 1: {
                prefix = (addrLen & 0xFF) + ".";
                total_bytes = 5;
                break;
            }
            case 3: {
                prefix = "";
                total_bytes = (byte) (addrLen + 2);
                break;
            }
            case 4: {
                prefix = ByteUtil.toHex(addrLen) + ":";
                total_bytes = 17;
                break;
            }
            default: {
                throw new ComponentException(118, "Firewall error. " + ByteUtil.toDisplayString(this.firstLine) + ".");
            }
        }
        // Only bind mode keeps the first address byte as the start of the address text; connect
        // mode leaves socksAddress null.
        if (this.socksBindMode) {
            this.socksAddress = prefix;
        }
        this.proxyStep = 4;
        this.transport.setRecordLength(total_bytes);
    }

    /**
     * Handles the rest of a SOCKS5 reply. In connect mode it completes the connect. In bind mode
     * the first reply gives the proxy's listening address and waits at step 3 for the second,
     * which gives the peer's address and completes.
     */
    private void readSocks5Address(final byte[] strBytes) throws ComponentException {
        if (this.socksAddress == null) {
            this.onConnectionComplete();
            return;
        }
        int port;
        try {
            int value_offset;
            if (this.socksAddress.endsWith(".")) {
                value_offset = 3;
                this.socksAddress = this.socksAddress + (strBytes[0] & 0xFF) + "." + (strBytes[1] & 0xFF) + "." + (strBytes[2] & 0xFF);
            } else if (this.socksAddress.length() == 0) {
                // For a domain name, everything except the last two bytes is the name.
                value_offset = strBytes.length - 2;
                this.socksAddress = ByteUtil.decodeRange(strBytes, 0, value_offset);
            } else {
                // For IPv6, the 15 remaining address bytes are appended in hex separated by
                // colons, and the port follows at offset 15.
                for (value_offset = 0; value_offset < 15; ++value_offset) {
                    this.socksAddress += ByteUtil.toHex(strBytes[value_offset]);
                    if (value_offset < 14) {
                        this.socksAddress += ":";
                    }
                }
            }
            port = (strBytes[value_offset] & 0xFF) << 8 | (strBytes[value_offset + 1] & 0xFF);
        } catch (Exception ex2) {
            throw new ComponentException(118, "Firewall error. " + ByteUtil.toDisplayString(this.firstLine) + ".");
        }
        // An empty localHost means this is the first BIND reply.
        if (this.localHost.length() == 0) {
            this.localHost = this.socksAddress;
            this.localPort = port;
            this.proxyStep = 3;
        } else {
            this.remoteHost = this.socksAddress;
            this.remotePort = port;
            this.onConnectionComplete();
        }
        this.socksAddress = null;
    }

    /**
     * Handles SOCKS5 replies by step: 1 method choice, 2 authentication result, 3 reply header, 4
     * address and port.
     */
    private void handleSocks5Data(final byte[] strBytes, final boolean notify_user) throws ComponentException {
        switch (this.proxyStep) {
            case 1: {
                if (strBytes[1] == 2) {
                    this.proxyStep = 2;
                    this.sendSocks5Auth();
                    break;
                }
                if (strBytes[1] == 0) {
                    this.proxyStep = 3;
                    this.sendSocks5Request();
                    break;
                }
                // -1 is the byte 0xFF, meaning the proxy accepted none of the offered methods.
                if (strBytes[1] == -1) {
                    this.proxyStep = 0;
                    throw new ComponentException(118, "Firewall error. Authentication method not accepted by server.");
                }
                throw new ComponentException(118, "Firewall error. Authentication method not accepted by server.");
            }
            case 2: {
                if (strBytes[1] == 0) {
                    this.proxyStep = 3;
                    this.sendSocks5Request();
                    break;
                }
                throw new ComponentException(118, "Firewall error. User " + this.firewall.getUser() + " not accepted.");
            }
            case 3: {
                if (strBytes[1] == 0) {
                    this.readSocks5AddressHeader(strBytes[3], strBytes[4]);
                    break;
                }
                String errorString;
                try {
                    // The reply code indexes SOCKS5_ERRORS directly.
                    errorString = strBytes[1] + ": " + ErrorReportingTracer.SOCKS5_ERRORS[strBytes[1]];
                } catch (ArrayIndexOutOfBoundsException ex2) {
                    errorString = strBytes[1] + ": Unassigned";
                }
                throw new ComponentException(118, "Firewall error." + errorString + ".");
            }
            case 4: {
                this.readSocks5Address(strBytes);
                break;
            }
        }
    }

    /**
     * Puts the user's end-of-line bytes, record length and line mode back on the transport after
     * any proxy handshake changed them.
     */
    private void applyConnectedSettings() {
        this.transport.setEol(this.initialPayload);
        this.transport.setRecordLength(this.bufferSize);
        this.transport.setLineMode(this.singleLineMode);
    }

    /**
     * TCP connect result. A failure is reported and ends the connect. Without an active proxy the
     * connect completes at once; with one, the transport is prepared for the proxy type and the
     * first request is sent, and replies then arrive in onTransportDataIn.
     */
    void onTransportConnected(final ComponentException ex) {
        if (ex != null) {
            this.reportConnectionStatus("Remote host disconnected.", ex);
            this.setError(ex);
            this.completeConnect(ex);
            return;
        }
        this.stopTimer();
        this.onConnectedInternal();
        try {
            if (this.firewall == null || this.firewall.getType() == 0 || !this.firewall.isEnabled()) {
                this.onConnectionComplete();
            } else {
                // The current line settings are saved before raw mode is set; the Digest path
                // restores them on success.
                this.savedReadEnabled = this.transport.isLineMode();
                this.savedWriteEnabled = this.transport.getEol();
                this.transport.setLineMode(false);
                switch (this.firewall.getType()) {
                    case 1: {
                        // With LF as the end-of-line marker, each header line of the HTTP proxy
                        // reply arrives as its own record.
                        this.transport.setEol(ErrorReportingTracer.LF_BYTES);
                        this.lineBuffer.clear();
                        this.firstLine = null;
                        this.sendHttpConnect();
                        break;
                    }
                    case 2:
                    case 6: {
                        this.transport.setEol(ErrorReportingTracer.EMPTY_BYTES);
                        // A SOCKS4 reply is always 8 bytes, so one record holds it.
                        this.transport.setRecordLength(8);
                        if (this.firewall.getType() == 2) {
                            this.sendSocks4Connect();
                            break;
                        }
                        this.sendSocks4aConnect();
                        break;
                    }
                    case 3: {
                        this.proxyStep = 1;
                        this.transport.setEol(ErrorReportingTracer.EMPTY_BYTES);
                        // The SOCKS5 method reply is 2 bytes.
                        this.transport.setRecordLength(2);
                        this.sendSocks5Greeting();
                        break;
                    }
                    case 4:
                    case 5: {
                        // The NTLM/Negotiate and Digest handlers work on complete lines, so line
                        // mode is switched on.
                        this.transport.setLineMode(true);
                        this.lineBuffer.clear();
                        this.firstLine = null;
                        this.sendNegotiateConnect();
                        break;
                    }
                    case 8: {
                        this.transport.setLineMode(true);
                        this.lineBuffer.clear();
                        this.firstLine = null;
                        this.digestAuth.reset();
                        this.sendDigestConnect();
                        break;
                    }
                }
            }
        } catch (ComponentException ex2) {
            // A failure in sending the first request stores the error and drops the link; a
            // synchronous caller sees state 0.
            this.setError(ex2);
            if (this.pendingStep == 1) {
                this.state = 0;
            }
            try {
                this.transport.setConnected(false, false);
            } catch (ComponentException ex3) {
            }
        }
    }

    /**
     * Incoming data. While connected it feeds a pending readString or the output stream and then
     * the listener. Before that it is a proxy reply, or data that arrived before finishConnect
     * finished. Nothing is processed while an error is pending.
     */
    void onTransportDataIn(final byte[] strBytes, final boolean notify_user) {
        if (this.getPendingError() != null) {
            return;
        }
        if (this.state == 2) {
            if (this.kerberosTls == null) {
                this.responseBuffer.add(strBytes);
                // A read completes on a line end, or once expectedResponseLength bytes are
                // buffered; with 4, the read ends after 4 bytes.
                if (notify_user || (this.expectedResponseLength > 0 && this.responseBuffer.length() >= this.expectedResponseLength)) {
                    if (this.responseEncoding == null) {
                        this.kerberosTls = this.responseBuffer.toString();
                    } else {
                        this.kerberosTls = ByteUtil.decode(this.responseBuffer.toByteArray(), this.responseEncoding);
                    }
                    this.responseBuffer.clear();
                    this.setAcceptData(false);
                }
            } else {
                try {
                    if (this.outputStream != null) {
                        this.outputStream.write(strBytes);
                    }
                } catch (Exception ex3) {
                    this.setError(ex3);
                }
            }
            // With a record size set, data is cut into fixed-size records; otherwise each chunk
            // goes to the listener as it arrived.
            if (this.minReadBytes > 0) {
                this.deliverRecords(strBytes, notify_user);
            } else {
                this.fireDataIn(strBytes, notify_user);
            }
        } else {
            try {
                // Without a proxy, data that arrives before the connect completes waits on the
                // lock in slices of 100 until state reaches 2, then is handled again. It is
                // dropped if the socket was replaced or a disconnect began.
                if (this.firewall == null || this.firewall.getType() == 0 || !this.firewall.isEnabled()) {
                    final Socket old_socket = this.transport.getSocket();
                    do {
                        if (old_socket != this.transport.getSocket() || this.state == 3) {
                            return;
                        }
                        ThreadUtils.waitOn(this.lock, 100);
                    } while (this.state != 2);
                    this.onTransportDataIn(strBytes, notify_user);
                } else {
                    // The HTTP handler forwards data to onRawData itself, with the trailing CR
                    // trimmed, so it is left out here.
                    if (this.firewall.getType() != 1) {
                        this.onRawData(strBytes);
                    }
                    switch (this.firewall.getType()) {
                        case 1: {
                            this.handleHttpProxyData(strBytes, notify_user);
                            break;
                        }
                        case 2:
                        case 6: {
                            this.handleSocks4Data(strBytes, notify_user);
                            break;
                        }
                        case 3: {
                            this.handleSocks5Data(strBytes, notify_user);
                            break;
                        }
                        case 4:
                        case 5: {
                            this.handleNegotiateProxyData(strBytes, notify_user);
                            break;
                        }
                        case 8: {
                            this.handleDigestProxyData(strBytes, notify_user);
                            break;
                        }
                    }
                }
            } catch (ComponentException ex4) {
                // A handshake failure stores the error, sets state 0 for a synchronous caller and
                // drops the link; the disconnect callback then reports it.
                this.setError(ex4);
                if (this.pendingStep == 1) {
                    this.state = 0;
                }
                try {
                    this.transport.setConnected(false, false);
                } catch (ComponentException ex5) {
                }
            }
        }
    }

    /**
     * Hook for subclasses that see the raw proxy handshake bytes; it does nothing here.
     */
    protected void onRawData(final byte[] raw_data) {
    }

    /**
     * Socket closed. During a connect this completes the connect with the pending error, or 32000
     * when there is none; in any other non-idle state it completes the disconnect.
     */
    void onTransportDisconnected(final ComponentException ex) {
        if (ex != null) {
            this.setError(ex);
        }
        this.onDisconnectedInternal();
        this.sslStage = 0;
        if (this.state == 1) {
            this.completeConnect((this.getPendingError() == null) ? new ComponentException(32000, "Could not establish connection.") : this.getPendingError());
        } else if (this.state != 0) {
            this.completeDisconnect(this.getPendingError());
        }
        if (this.firewall != null) {
            this.firewall.setConnected(false);
        }
    }

    /**
     * Transport errors are recorded only while connected.
     */
    void onTransportError(final ComponentException ex) {
        if (this.state == 2) {
            this.setError(ex);
        }
    }

    /**
     * In start mode 1 the ready-to-send event waits for the TLS handshake; otherwise it needs
     * state 2.
     */
    void onTransportReadyToSend() {
        boolean run_queue = this.state == 2;
        if (this.connectMode == 1) {
            run_queue = (this.sslStage == 3);
        }
        if (run_queue) {
            this.markReadyToSend();
        }
    }

    void onTransportWriteBlocked() {
        this.readyToSend = false;
    }

    /**
     * Starts TLS on the current socket. With a timeout greater than 0 it waits that many seconds
     * for a handshake result, and it raises the handshake error or 32000 if the link drops
     * meanwhile. It returns whether the connect may complete now.
     */
    private boolean startSsl(final int timeout) throws ComponentException {
        synchronized (this.lock) {
            if (!this.isNativeSsl()) {
                // Without a handler, the stored provider name is used to create one.
                if (this.sslHandler == null) {
                    this.setSslProvider(this.sslProvider);
                }
                this.sslHandler.setClientCertificate(this.clientCertificate);
                this.sslHandler.setPinnedCertificate(this.pinnedCertificate);
                final Socket old_socket = this.transport.getSocket();
                // A socket that is already secured needs no new handshake.
                if (this.sslHandler.isSecured(old_socket)) {
                    return true;
                }
                Object previous_session = null;
                if (this.reuseSslSession) {
                    previous_session = this.sessionObject;
                }
                // The transport is paused while the provider wraps the socket;
                // completeSslSocketSwitch resumes it on the wrapped socket.
                this.transport.attachSocket(old_socket, true);
                this.transport.setPaused(true);
                if (previous_session != null) {
                    this.sslHandler.restoreSessionState(this.lastCertificate);
                }
                final Socket active_socket = this.sslHandler.wrap(old_socket, this.getRemoteHost(), this.clientMode, false, this.isServerMode(), previous_session, this.lenientRead);
                if (this.sslHandler.getError() != null) {
                    throw this.sslHandler.getError();
                }
                // The timeout is in seconds, so 20 gives a deadline 20000 ms ahead; the loop also
                // ends when state changes.
                if (timeout > 0) {
                    final long end_tick = System.currentTimeMillis() + timeout * 1000;
                    final int old_state = this.state;
                    while (this.sslStage != 3 && this.state == old_state) {
                        this.doEvents((int) (end_tick - System.currentTimeMillis()));
                    }
                    if (this.state == 0) {
                        if (this.sslHandler.getError() != null) {
                            throw this.sslHandler.getError();
                        }
                        throw new ComponentException(32000, "Remote host disconnected during SSL negotiation.");
                    }
                }
                // True only when the wrapped socket is already the transport's socket; otherwise
                // the completion comes later through the status callback.
                return active_socket == this.transport.getSocket();
            } else {
                // Built-in path: the cipher list is checked first, then all TLS settings go into a
                // new TlsEngineConfig for the transport.
                this.validateCipherSuites(true, this.cipherSuites);
                final TlsEngineConfig ssl_handler = new TlsEngineConfig(this.clientMode, this.getSslOptions());
                ssl_handler.setTls12SignatureAlgorithms(this.tls12SignatureAlgs);
                ssl_handler.setTls12SupportedGroups(this.tls12SupportedGroups);
                ssl_handler.setTls13SignatureAlgorithms(this.tls13SignatureAlgs);
                ssl_handler.setTls13SupportedGroups(this.tls13SupportedGroups);
                ssl_handler.setTls13KeyShareGroups(this.tls13KeyShareGroups);
                ssl_handler.setAlpn(this.alpnExtension);
                ssl_handler.setAllowWeakDhKeys(this.allowWeakDhKeys);
                ssl_handler.setDhKeySize(this.maxBuffer);
                ssl_handler.setOwner(this);
                ssl_handler.setClientCertificate(this.clientCertificate);
                ssl_handler.setServerMode(this.isServerMode());
                ssl_handler.setSession(this.sessionProvider);
                ssl_handler.setSessionCache(this.sessionCache);
                ssl_handler.setEnabledProtocols(this.enabledProtocols);
                // In client mode the remote host is sent as the server name; otherwise the local
                // host is used.
                ssl_handler.setServerName(this.clientMode ? this.getRemoteHost() : this.getLocalHost());
                ssl_handler.setReuseSession(this.reuseSslSession);
                ssl_handler.setIncludeCertChain(this.isNativeSsl() ? this.certChainActive : this.certChainInactive);
                ssl_handler.setCipherSuites(this.cipherSuites);
                ssl_handler.setEnableRenegotiation(this.sslRenegotiate);
                this.transport.startTls(ssl_handler);
                if (timeout > 0) {
                    final long end_tick = System.currentTimeMillis() + timeout * 1000;
                    final int old_state = this.state;
                    while (this.sslStage != 3 && this.state == old_state) {
                        this.doEvents((int) (end_tick - System.currentTimeMillis()));
                    }
                    if (this.state == 0) {
                        if (ssl_handler.lastException != null) {
                            throw ssl_handler.lastException;
                        }
                        throw new ComponentException(32000, "Remote host disconnected during SSL negotiation.");
                    }
                }
                // The ALPN protocol the server chose is kept for getReceivedAlpn.
                this.serverInfo = ssl_handler.getNegotiatedAlpn();
                return true;
            }
        }
    }

    /**
     * "*" accepts everything. Otherwise the semicolon-separated names are checked, and on the
     * client side each must map to a known suite id greater than 0, otherwise 202 is raised; on
     * the server side names are not checked.
     */
    public void validateCipherSuites(final boolean client_side, final String names) {
        if (ByteUtil.sameText(names.trim(), "*")) {
            return;
        }
        final String[] name_array = ByteUtil.tokenize(names, ";", true);
        for (int i = 0; i < name_array.length; ++i) {
            boolean found = true;
            if (client_side) {
                found = (TlsCipherSuite.getIdByName(name_array[i]) > 0);
            }
            if (!found) {
                throw new ComponentException(202, "Invalid SSLEnabledCipherSuites Value: " + name_array[i] + ".");
            }
        }
    }

    /**
     * TCP and any proxy stage are done. It reports the status, once more with an active proxy, and
     * hands over to finishConnect.
     */
    private void onConnectionComplete() {
        this.stopTimer();
        if (this.firewall != null && this.firewall.getType() != 0 && this.firewall.isEnabled()) {
            this.reportConnectionStatus("Firewall connection complete.", null);
        }
        this.reportConnectionStatus("Remote host connection complete.", null);
        this.finishConnect();
    }

    /**
     * Finishes the connect: reading is paused, TLS starts if connectKind asks for it, and then the
     * user's line settings and AcceptData choice are applied. Any failure ends the connect with
     * the error and drops the link.
     */
    private void finishConnect() {
        try {
            this.transport.setAcceptData(false);
            boolean connectDone = true;
            // The TLS wait is the running timer's timeout, or 20 seconds when none runs; a
            // positive connectionTimeout overrides both.
            int timeout = (this.lastTouched != 0L) ? this.timeout : 20;
            if (this.getConnectionTimeout() > 0) {
                timeout = this.getConnectionTimeout();
            }
            switch (this.connectKind) {
                case 1: {
                    connectDone = this.startSsl(timeout);
                    break;
                }
                case 2: {
                    // Mode 2 runs in two steps. At stage 1 it switches to CRLF lines and reads
                    // again, returning without completing; at stage 2 it starts TLS. At any other
                    // stage the connect completes without TLS.
                    switch (this.sslStage) {
                        case 1: {
                            this.sslStage = 2;
                            this.transport.setEol(ErrorReportingTracer.CRLF_BYTES);
                            this.transport.setAcceptData(true);
                            return;
                        }
                        case 2: {
                            connectDone = this.startSsl(timeout);
                            break;
                        }
                    }
                    break;
                }
            }
            if (connectDone) {
                this.applyConnectedSettings();
                this.completeConnect((ComponentException) null);
                this.transport.setAcceptData(this.readEnabled);
                // Wakes threads waiting on the lock, such as onTransportDataIn holding early data.
                ThreadUtils.wakeAll(this.lock);
            }
        } catch (Exception ex) {
            this.setError(ex);
            this.completeConnect(this.getPendingError());
            try {
                this.transport.setConnected(false, false);
            } catch (ComponentException ex2) {
            }
        }
    }

    /**
     * Returns 1 while events remain queued and 0 once drained; getBytesToSend reports 0 while it
     * is 1.
     */
    int queuedEventCount() { return this.asyncQueue.isDrained() ? 0 : 1; }

    /**
     * Wakes waiters, then polls every 20 until the queue drains or an error is pending.
     */
    void waitForQueue() {
        for (ThreadUtils.wakeAll(this.lock); this.getPendingError() == null && !this.asyncQueue.isDrained(); ThreadUtils.waitOn(this.lock, 20)) {
        }
    }

    /**
     * Ends the timed wait of an action: the timer stops and the event thread taken for it is given
     * back.
     */
    void finishAction() {
        // Clearing lastTouched marks the timed action as finished, as setConnected's finally block
        // does.
        this.lastTouched = 0L;
        if (this.synchronousConnect) {
            this.dispatchEvents();
        }
    }

    /**
     * The ALPN protocol the server chose in the TLS handshake, as in "h2"; empty when none was chosen.
     */
    public String getReceivedAlpn() {
        return this.serverInfo;
    }

    /**
     * Overwrites the value that getReceivedAlpn reports; the next connect clears it again.
     */
    public void setReceivedAlpn(final String value) {
        this.serverInfo = value;
    }

    /**
     * Returns an empty string until an NTLM/Negotiate exchange has created the authenticator.
     */
    public String getAuthLog() {
        return (this.ntlmAuth != null) ? this.ntlmAuth.getLog() : "";
    }

    /**
     * Emits records of exactly minReadBytes bytes and keeps any remainder. With 4 and 10 bytes
     * received, two records of 4 go out and 2 bytes wait for the next chunk.
     */
    private void deliverRecords(final byte[] strBytes, final boolean notify_user) {
        this.inReadLoop = true;
        try {
            if (strBytes != null && strBytes.length > 0) {
                this.pendingBuffer.append(strBytes);
            }
            while (this.pendingBuffer.length() >= this.minReadBytes && this.pendingBuffer.length() > 0) {
                if (this.minReadBytes > 0) {
                    final byte[] data = this.pendingBuffer.copyRange(0, this.minReadBytes);
                    this.pendingBuffer = this.pendingBuffer.remove(0, this.minReadBytes);
                    this.fireDataIn(data, false);
                } else {
                    final byte[] data = this.pendingBuffer.toByteArray();
                    this.pendingBuffer.clear();
                    this.fireDataIn(data, notify_user);
                }
            }
        } finally {
            this.inReadLoop = false;
        }
    }

    /**
     * Drops the connection, ignoring errors, and wakes any waiting thread.
     */
    @Override
    public void interrupt() throws ComponentException {
        synchronized (this.lock) {
            try {
                this.changeConnection(false, false);
            } catch (ComponentException ex) {
            }
            this.wakeUp();
        }
    }

    void traceInternal(final String debug_data) {
        this.trace(debug_data);
    }

    /**
     * Hook called when the SSL start mode changes; it does nothing here.
     */
    public void onSslStartModeChanged() {
    }

    /**
     * On the event thread, or when there is none, the message goes to traceListener and
     * eventListener; any other thread queues it and waits for the queue to drain.
     */
    public void trace(final String debug_data) {
        if (this.eventThread == null || ThreadUtils.currentThread() == this.eventThread) {
            if (this.traceListener != null) {
                this.traceListener.trace(debug_data);
            }
            if (this.eventListener != null) {
                this.eventListener.onMessage(debug_data);
            }
            return;
        }
        this.asyncQueue.queueTrace(debug_data);
        this.waitForQueue();
    }

    /**
     * RecordListener-style entry that runs the certificate check.
     */
    public void record(final byte[] diagnosticData, final String diagnostic, final String certificateHash, final String hashAlgorithm, final boolean[] signatureVerification) { this.sslServerAuthentication(diagnosticData, diagnostic, certificateHash, hashAlgorithm, signatureVerification); }

    public void write(final String debug_data) { this.trace(debug_data); }

    @Override
    public void onMessage(final String debug_data) { this.trace(debug_data); }

    @Override
    public void onItem(final byte[] diagnosticData, final String diagnostic, final String certificateHash, final String hashAlgorithm, final boolean[] signatureVerification) { this.sslServerAuthentication(diagnosticData, diagnostic, certificateHash, hashAlgorithm, signatureVerification); }

    void raiseSslServerAuthentication(final byte[] diagnosticData, final String diagnostic, final String certificateHash, final String hashAlgorithm, final boolean[] signatureVerification) {
        this.sslServerAuthentication(diagnosticData, diagnostic, certificateHash, hashAlgorithm, signatureVerification);
    }

    /**
     * Decides whether the server certificate is accepted. AcceptAnyServerCert accepts outright. A
     * pinned certificate is checked only if the flag is not already set, and trustedCertificate
     * only if it is still unset; a "*" thumbprint accepts any certificate. The listener may then
     * change the result. Off the event thread the check is queued and waited for.
     */
    public void sslServerAuthentication(final byte[] diagnosticData, final String diagnostic, final String certificateHash, final String hashAlgorithm, final boolean[] signatureVerification) {
        if (this.eventThread == null || ThreadUtils.currentThread() == this.eventThread) {
            final CertificateInfo3 correctCertificate = this.getSslAcceptServerCert();
            final CertificateInfo3 foundCertificate = new CertificateInfo3(diagnosticData);
            if (this.acceptAnyServerCert) {
                signatureVerification[0] = true;
            } else if (correctCertificate != null) {
                final byte[] expectedFingerprint = correctCertificate.getThumbprint();
                if (!signatureVerification[0] && expectedFingerprint.length > 0) {
                    // The pinned check runs only when the flag is still false and the pinned
                    // certificate has a thumbprint.
                    if (ByteUtil.sameBytes(expectedFingerprint, ErrorReportingTracer.STAR_BYTES)) {
                        signatureVerification[0] = true;
                    } else {
                        final byte[] actualFingerprint = foundCertificate.getThumbprint();
                        signatureVerification[0] = ByteUtil.thumbprintsMatch(expectedFingerprint, actualFingerprint);
                    }
                }
            }
            if (!signatureVerification[0] && this.trustedCertificate != null) {
                final byte[] expectedFingerprint = this.trustedCertificate.getThumbprint();
                if (expectedFingerprint.length > 0) {
                    if (ByteUtil.sameBytes(expectedFingerprint, ErrorReportingTracer.STAR_BYTES)) {
                        signatureVerification[0] = true;
                    } else {
                        final byte[] actualFingerprint = foundCertificate.getThumbprint();
                        signatureVerification[0] = ByteUtil.thumbprintsMatch(expectedFingerprint, actualFingerprint);
                    }
                }
            }
            // The certificate is recorded whatever the outcome, so getSslServerCertificate can
            // show a rejected one.
            this.serverCertificate = foundCertificate;
            // traceListener takes priority, and only one listener sees the check. It receives the
            // array, so it can change signatureVerification[0].
            if (this.traceListener != null) {
                this.traceListener.sslServerAuthentication(diagnosticData, diagnostic, certificateHash, hashAlgorithm, signatureVerification);
            } else if (this.eventListener != null) {
                this.eventListener.onItem(diagnosticData, diagnostic, certificateHash, hashAlgorithm, signatureVerification);
            }
        } else {
            this.asyncQueue.queueSslServerAuthentication(diagnosticData, diagnostic, certificateHash, hashAlgorithm, signatureVerification);
            this.waitForQueue();
        }
    }

    /**
     * Result of the built-in handshake. Success records the session for later resumption and
     * resumes the transport. Failure stores the error and drops the link. sslStage then becomes 3,
     * which ends the wait loops in startSsl.
     */
    void fireSslStatus(final ComponentException ex) {
        if (this.eventThread == null || ThreadUtils.currentThread() == this.eventThread) {
            if (ex == null) {
                this.reportConnectionStatus("SSL handshake complete.", this.getPendingError());
                if (this.transport.getTlsLayer() != null) {
                    final Object new_session_provider = this.transport.getTlsLayer().getSession();
                    if (new_session_provider != null && !new_session_provider.equals(this.sessionProvider)) {
                    }
                    this.sessionProvider = new_session_provider;
                }
                this.transport.setPaused(false);
            } else {
                this.setError(ex);
                this.reportConnectionStatus("SSL connection broken.", this.getPendingError());
                try {
                    this.changeConnection(false, false);
                } catch (ComponentException o2) {
                }
            }
            // The connect is completed here when already connected or on failure.
            if (this.state == 2 || ex != null) {
                this.completeConnect(ex);
            }
            this.sslStage = 3;
        } else {
            this.asyncQueue.queueSslStatus(ex);
            this.waitForQueue();
        }
    }

    /**
     * Result of the external provider's handshake. A report for a connection that is no longer in
     * use is ignored. Off the event thread the status is queued and waited for, and then the
     * socket switch is done on the calling thread.
     */
    void fireSslSocketStatus(final ComponentException ex, final Object old_socket, final Object new_socket) {
        if (this.eventThread == null || ThreadUtils.currentThread() == this.eventThread) {
            if (this.transport.getConnection() != old_socket) {
                return;
            }
            if (ex != null) {
                this.setError(ex);
                this.reportConnectionStatus("SSL connection broken.", this.getPendingError());
            } else {
                this.reportConnectionStatus("SSL handshake complete.", this.getPendingError());
            }
            this.completeSslSocketSwitch(ex, old_socket, new_socket, false);
        } else {
            this.asyncQueue.queueSslSocketStatus(ex, old_socket, new_socket);
            this.waitForQueue();
            this.completeSslSocketSwitch(ex, old_socket, new_socket, false);
        }
    }

    /**
     * Same report handled on the current thread; with my_thread set, completeSslSocketSwitch does
     * nothing.
     */
    void fireSslSocketStatusLocal(final ComponentException ex, final Object old_socket, final Object new_socket) {
        if (this.transport.getConnection() != old_socket) {
            return;
        }
        if (ex != null) {
            this.setError(ex);
            this.reportConnectionStatus("SSL connection broken.", this.getPendingError());
        } else {
            this.reportConnectionStatus("SSL handshake complete.", this.getPendingError());
        }
        this.completeSslSocketSwitch(ex, old_socket, new_socket, true);
    }

    /**
     * Installs the wrapped socket on the transport, resumes it and sets a 2000 ms read timeout,
     * unless an error is pending, in which case the link is dropped. It then completes the connect
     * and sets sslStage to 3. It does nothing when my_thread is set or when the connection has
     * changed.
     */
    void completeSslSocketSwitch(final ComponentException ex, final Object old_socket, final Object new_socket, final boolean my_thread) {
        if (this.transport.getConnection() != old_socket) {
            return;
        }
        if (!my_thread) {
            if (this.getPendingError() != null) {
                try {
                    this.changeConnection(false, false);
                } catch (ComponentException ex2) {
                }
            }
            Socket active_socket = null;
            active_socket = (Socket) new_socket;
            if (active_socket != null) {
                this.transport.setSocket(active_socket);
            }
            if (this.getPendingError() == null) {
                if (active_socket != null) {
                    this.transport.attachSocket(active_socket, false);
                    try {
                        this.transport.setPaused(false);
                        active_socket.setSoTimeout(2000);
                    } catch (Exception ex3) {
                    }
                }
            } else {
                try {
                    this.changeConnection(false, false);
                } catch (ComponentException o2) {
                }
            }
            if (this.state == 2 || ex != null) {
                this.completeConnect(ex);
            }
            this.sslStage = 3;
        }
    }

    /**
     * Marks the connection writable and notifies the listener.
     */
    private void markReadyToSend() {
        this.readyToSend = true;
        this.fireReadyToSend();
    }

    /**
     * Queued only when fireStatusFromMainThread is set and the caller is not the event thread. A
     * null exception is reported as code 0 "OK"; otherwise its code and message are reported.
     */
    public void reportConnectionStatus(final String command, final ComponentException ex) {
        if (this.fireStatusFromMainThread && this.eventThread != null && ThreadUtils.currentThread() != this.eventThread) {
            this.asyncQueue.queueConnectionStatus(command, ex);
            this.waitForQueue();
        } else if (ex == null) {
            this.fireConnectionStatus(command, 0, "OK", "");
        } else {
            this.fireConnectionStatus(command, ex.getCode(), ex.getMessage(), "");
        }
    }

    /**
     * Sets state 2 on success or 0 on failure, mirrors it on the firewall, and fires the connected
     * event. After a proxy connect it also fires ready-to-send. Off the event thread the event is
     * queued and waited for.
     */
    public void completeConnect(final ComponentException ex) {
        if (this.eventThread == null || ThreadUtils.currentThread() == this.eventThread) {
            this.state = ((ex == null) ? 2 : 0);
            if (this.firewall != null) {
                this.firewall.setConnected(this.state == 2);
            }
            if (ex != null) {
                this.fireConnected(ex.getCode(), ex.getMessage());
            } else {
                this.fireConnected(0, "OK");
                if (this.firewall != null && this.firewall.getType() != 0 && this.firewall.isEnabled()) {
                    this.markReadyToSend();
                }
            }
        } else {
            this.asyncQueue.queueConnected(ex);
            this.waitForQueue();
        }
    }

    /**
     * Sets state and TLS progress to 0, marks the firewall as not connected, reports the status
     * and fires disconnected with the error's code, or 0 "OK".
     */
    public void completeDisconnect(final ComponentException ex) {
        if (this.eventThread == null || ThreadUtils.currentThread() == this.eventThread) {
            this.sslStage = 0;
            this.state = 0;
            if (this.firewall != null) {
                this.firewall.setConnected(false);
            }
            this.reportConnectionStatus("Remote host disconnected.", ex);
            if (ex != null) {
                this.fireDisconnected(ex.getCode(), ex.getMessage());
            } else {
                this.fireDisconnected(0, "OK");
            }
        } else {
            this.asyncQueue.queueDisconnected(ex);
            this.waitForQueue();
        }
    }

    /**
     * This and the other fire methods do nothing when no ConnectionEventSink was set.
     */
    public void fireConnected(final int code, final String message) {
        if (this.statusListener != null) {
            this.statusListener.connected(code, message);
        }
    }

    /**
     * The response argument is not passed on to the listener.
     */
    public void fireConnectionStatus(final String command, final int code, final String status, final String response) {
        if (this.statusListener != null) {
            this.statusListener.connectionStatus(command, code, status);
        }
    }

    public void fireDataIn(final byte[] record, final boolean tracked) {
        if (this.statusListener != null) {
            this.statusListener.dataIn(record, tracked);
        }
    }

    /**
     * Outgoing data is not reported here; subclasses may override.
     */
    public void fireDataOut(final int code, final byte[] record) {
    }

    @Override
    public void fireError(final int code, final String message) {
        if (this.statusListener != null) {
            this.statusListener.error(code, message);
        }
    }

    public void fireReadyToSend() {
        if (this.statusListener != null) {
            this.statusListener.readyToSend();
        }
    }

    public void fireDisconnected(final int code, final String message) {
        if (this.statusListener != null) {
            this.statusListener.disconnected(code, message);
        }
    }

    static {
        // Entry 0 is empty because reply code 0 means success and is handled before any lookup.
        SOCKS5_ERRORS = new String[]{"", "General SOCKS server failure.", "Connection not allowed by ruleset.", "Network unreachable.", "Host unreachable.", "Connection refused.", "TTL expired.", "Command not supported.", "Address type not supported."};
        // Entry 0 is empty because code 90 means the request was granted and is handled before any
        // lookup.
        SOCKS4_ERRORS = new String[]{"", "Request rejected or failed.", "Request rejected because SOCKS server cannot connect to identd on the client.", "Request rejected because the client program and identd report different user-ids."};
        // Compared against certificate thumbprints as the accept-any marker.
        STAR_BYTES = ByteUtil.toBytes("*");
    }

    /**
     * The TLS handler's report at the end of a handshake: the error (null on success), the plain
     * socket and the TLS socket; handed on as the SSL status of the connection.
     */
    public void notifyFailure(final SshException failure, final Object oldSocket, final Object newSocket) { this.onSslStatus(failure == null ? null : new ComponentException(failure.getErrorCode(), failure.getMessage()), oldSocket, newSocket); }
}
