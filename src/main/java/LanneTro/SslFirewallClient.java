/*
 * Manages a client connection that can reach its target through a proxy firewall and then secure
 * it with TLS, built on a socket transport that does the actual I/O. setConnected and
 * changeConnection point the transport at the firewall or at the remote host. The transport's
 * callbacks come back through onSocketConnected and onDataReceived, which run a step machine per
 * proxy protocol (HTTP CONNECT, SOCKS4/4a, SOCKS5, NTLM/Negotiate, digest) tracked in
 * protocolStep. onRemoteConnected then calls completeConnection, which may run a handshake through
 * an external provider or the built-in engine before handleConnected sets connectionState and
 * fires events. Most setters and state changes run under lock, and events raised off the event
 * thread are queued in asyncQueue while the caller waits for them.
 */
package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Connection control that can reach the remote host through a firewall
 * (HTTP tunnel, SOCKS4/4a/5, NTLM or digest proxy) and secure the connection
 * with SSL/TLS.
 */
public class SslFirewallClient extends ComponentBase implements ControlListener
{	// Connection states
	/**
	 * Values of connectionState. Host, port, firewall, firewall data and local-address settings
	 * may only be changed in disconnectedState or disconnectingState; the setters throw otherwise.
	 */
	static final int connectedState = 2;
	static final int connectingState = 1;
	static final int disconnectedState = 0;
	static final int disconnectingState = 3;

	/**
	 * Indexed directly by the SOCKS5 reply code in data[1]. Code 0 is the success case and is
	 * handled before the lookup, so entry 0 is blank; code 5 yields "Connection refused.".
	 */
	private static final String[] socks5ReplyMessages =
		{ "", "General SOCKS server failure.", "Connection not allowed by ruleset.",
			"Network unreachable.", "Host unreachable.", "Connection refused.", "TTL expired.",
			"Command not supported.", "Address type not supported." };

	/**
	 * Indexed by the SOCKS4 reply code minus 90, so code 91 maps to entry 1. Code 90 is the
	 * granted case and is handled before the lookup.
	 */
	private static final String[] socks4ReplyMessages =
		{ "", "Request rejected or failed.",
			"Request rejected because SOCKS server cannot connect to identd on the client.",
			"Request rejected because the client program and identd report different user-ids." };

	/**
	 * Thumbprint bytes of "*". A client or pinned certificate whose thumbprint equals these bytes
	 * makes onCertificate accept any server certificate.
	 */
	private static final byte[] anyHostBytes = StringUtil3.getBytes("*");

	/**
	 * Holds one of the four state constants above. handleConnected and handleDisconnected are the
	 * usual writers; changeConnection and the error paths also set it directly.
	 */
	private int connectionState;
	// Step of the firewall negotiation in progress
	private int protocolStep;
	/**
	 * 1 when changeConnection blocks until the state changes, 2 when it returns at once. The error
	 * paths force disconnectedState only in the blocking case, and that is what ends the wait.
	 */
	private int connectKind;

	/**
	 * Requested read state. It is pushed to the transport only while connected; completeConnection
	 * keeps reading off during negotiation and reapplies this value once the connection is
	 * reported.
	 */
	private boolean readEnabled;
	/**
	 * Line delimiter, maximum line length and single-line flag requested by the user. The firewall
	 * handshakes overwrite the transport's own values, so applyConnectionSettings copies these
	 * back when the connection completes.
	 */
	private byte[] lineDelimiter;
	private int maxLineLength;
	private boolean singleLineMode;

	/**
	 * Target port and host. With a firewall, the socket connects to the firewall instead and these
	 * values travel inside the CONNECT or SOCKS request. A SOCKS5 bind overwrites them with the
	 * address the proxy reports.
	 */
	private int remotePort;
	private String remoteHost;
	/**
	 * Local address reported by a SOCKS5 bind reply. While connected, getLocalHost and
	 * getLocalPort prefer these over the transport's own values.
	 */
	protected int localPort;
	protected String localHost;
	protected boolean fireFromMasterThread;

	// Address collected from a SOCKS5 reply
	private String socksAddressBuffer;

	/**
	 * Transport that owns the socket. The anonymous subclass built in the constructor forwards its
	 * callbacks to this object.
	 */
	protected SocketTransport socketConnection;

	// NTLM / Kerberos proxy authentication
	protected String domain;
	/**
	 * Created on the first computeAuthToken call and then kept, so later challenges in the same
	 * negotiation reuse its state; reset clears it.
	 */
	private HttpAuthenticator ntlmAuth;
	private boolean noLmResponseNtlmV1;
	protected boolean useSystemSspi;
	protected boolean extendedProtection;
	/**
	 * Type restored by setUsingFirewall(true); it starts at 0, which updateEffectiveFirewallType
	 * treats as 1.
	 */
	protected int firewallEnabledType;
	private String kerberosSpn;
	/**
	 * Proxy settings. setFirewall(null) can make this null, which is why the Firewall options in
	 * handleConfig recreate it before use.
	 */
	protected FirewallSettings firewall;
	/**
	 * Extra bytes written after the CONNECT request of the HTTP, NTLM and digest handshakes.
	 */
	private byte[] firewallData;
	/**
	 * Single-line mode and line delimiter of the transport, saved in onSocketConnected before a
	 * firewall handshake changes them. Only the digest handshake puts them back, when access is
	 * granted.
	 */
	private boolean savedReadEnabled;
	private byte[] savedWriteEnabled;
	/**
	 * Parses the proxy's digest challenge and builds the Authorization value. It is reset at the
	 * start of each digest handshake.
	 */
	private DigestAuthenticator digestAuth;
	/**
	 * List matched against the remote host in changeConnection; a match disables the firewall for
	 * that connection only.
	 */
	private String proxyExceptions;

	// Buffers for the proxy response
	private ByteArrayBuffer2 responseBuffer;
	/**
	 * For the HTTP tunnel this collects the status line; for NTLM/Negotiate it collects the
	 * challenge taken from Proxy-Authenticate.
	 */
	private ByteArrayBuffer2 lineBuffer;
	/**
	 * Content-Length or current chunk size of a proxy response body. bytesRead tracks how much of
	 * it has been consumed, and chunkedEncoding selects the chunk path.
	 */
	private int contentLength;
	private int bytesRead;
	private boolean chunkedEncoding;
	/**
	 * Status line of an HTTP tunnel response; null means the status line has not arrived yet.
	 */
	private byte[] responseHeader;

	/**
	 * Set through setFirewallListener. It makes the SOCKS5 handshake send BIND instead of CONNECT
	 * and collect the addresses from both replies.
	 */
	private boolean socksResolveRemote;

	/**
	 * Events raised off the event thread are queued here and run by dispatchEvents or doEvents on
	 * that thread.
	 */
	private PendingOperation asyncQueue;
	/**
	 * When set, logStatus also hands off to the event thread. The other event methods hand off
	 * whenever an event thread exists.
	 */
	private boolean fireStatusFromThread;

	/**
	 * Receives incoming data while connected and no response is being awaited; a write failure is
	 * stored as the last error.
	 */
	private OutputStream outputStream;
	protected boolean closeStreamAfterTransfer;
	private boolean resetOnConnect;
	/**
	 * Cleared on every call to send(byte[], int, int).
	 */
	private boolean pendingSend;
	private boolean authenticated;
	private int unusedCounter;
	/**
	 * Seconds. When positive, changeConnection swaps it in as the timeout for a timed connect, and
	 * completeConnection uses it as the handshake wait.
	 */
	private int connectionTimeout;

	/**
	 * External SSL provider, created on demand by ensureSecurityProvider. While it is null, the
	 * getters report defaults such as "TLS" and 4032.
	 */
	private SslConnection securityProvider;
	/**
	 * Session data captured from the external provider in sslCallback. With reuseSslSession set,
	 * startSslHandshake passes it back so the session can resume.
	 */
	private Object serverCertificates;
	private Object peerCertificates;
	/**
	 * Cipher list used by the built-in engine; with an external provider, the provider keeps its
	 * own list.
	 */
	public String enabledCipherSuites;
	/**
	 * Protocol mask used by the built-in engine; with an external provider, the provider keeps its
	 * own mask.
	 */
	public int enabledProtocols;
	/**
	 * Passed to the built-in engine as its DH key size.
	 */
	public int recvBufferSize;
	/**
	 * Last certificate seen by onCertificate; getServerCert returns it for the built-in engine.
	 */
	private CertificateInfo3 lastCertificate;
	/**
	 * Passed to the built-in engine as its session cache.
	 */
	private ByteKeyCache certValidator;
	/**
	 * Session of the last built-in handshake. onSslStatus stores it, and the next handshake is
	 * offered it.
	 */
	private Object sessionObject;

	private String tls12SignatureAlgs;
	private String tls12SupportedGroups;
	/**
	 * ALPN list given to the built-in engine. serverInfo is cleared on each connect and receives
	 * the negotiated protocol after the handshake.
	 */
	private String alpnExtension, serverInfo;
	private boolean allowWeakDhKeys;

	private String tls13SignatureAlgs;
	private String tls13SupportedGroups, tls13KeyShareGroups;

	public String sslProviderName;
	/**
	 * Given to the external provider as its key manager. In onCertificate, its thumbprint serves
	 * as an accepted match for the server certificate.
	 */
	private CertificateInfo3 clientCertificate;
	/**
	 * A further thumbprint match that onCertificate consults while the certificate is still not
	 * accepted.
	 */
	protected CertificateInfo3 pinnedCertificate;
	/**
	 * Certificate presented by the local side; setSslCertificate requires both a private key and
	 * an X509 part.
	 */
	protected CertificateInfo3 sslCertificate;
	/**
	 * Handshake progress. 0 means before or after TLS; 1 and 2 mark the staged start in
	 * completeConnection; 3 means a handshake callback has run. The handshake wait loops poll it.
	 */
	protected int sslStage;

	/**
	 * Copied to effectiveFirewallType on each connect, with 0 turned into 1. There, 1 starts the
	 * handshake at once, 2 follows sslStage, and other values skip TLS. isUsingFirewall treats 3
	 * as off.
	 */
	private int firewallType;
	protected int effectiveFirewallType;
	/**
	 * certChainActive applies to the built-in engine and certChainInactive to the external
	 * provider; isIncludeCertChain and setIncludeCertChain pick one by isNativeSsl.
	 */
	private boolean clientMode, useDefaultCredentials, reuseSslSession,
		certChainInactive, certChainActive;
	private boolean acceptAnyServerCert, sslRenegotiate;
	/**
	 * Set by setListeners. It receives control events such as log messages and certificates.
	 */
	private ControlListener eventListener;

	/**
	 * Receives every log message. For certificates it is called instead of eventListener, not in
	 * addition to it.
	 */
	private TextBuffer2 traceListener;
	/**
	 * Answer collected for readResponseEncoded; null means an answer is awaited and onDataReceived
	 * fills it.
	 */
	protected String response;
	/**
	 * Charset used to decode response; null uses responseBuffer's own toString.
	 */
	private String responseEncoding;

	/**
	 * Set by setListeners. It receives connection, data, error and ready-to-send events.
	 */
	private ConnectionEventSink statusListener;
	/**
	 * verifyServerCert is passed to the external provider's connect; raiseProxyReadErrors is
	 * passed to the system proxy lookups.
	 */
	protected boolean verifyServerCert, raiseProxyReadErrors;
	private boolean useNtlmV2;
	private String kerberosModuleOptions, kerberosRealm, kerberosKdc;
	private boolean autoSetKerberosProps;

	// Used while reading in fixed-size blocks
	private int expectedResponseLength;
	/**
	 * When positive, connected data is passed on by processPendingData in blocks of exactly this
	 * many bytes, with pendingBuffer holding the remainder.
	 */
	private int minReadBytes;
	private ByteArrayBuffer2 pendingBuffer;
	private boolean inReadLoop;
	/**
	 * Charset used to decode the proxy status line into HTTP tunnel error messages.
	 */
	private String httpErrorEncoding;
	/**
	 * Semicolon separated paths, stored and returned by the CACertFilePaths setting.
	 */
	private String caCertFilePaths;
	private boolean useLegacyTls;

	/**
	 * Same as the three-argument constructor, with no socket.
	 */
	public SslFirewallClient(Object callback, Object context)
	{	this(callback, null, context);
	}

	/**
	 * @param callback
	 *          Listener object for status and control events.
	 * @param socket
	 *          Already connected socket, or null.
	 * @param context
	 *          Controlling context object for the connection.
	 */
	public SslFirewallClient(Object callback, Socket socket, Object context)
	{	super(context);
		connectionState = 0;
		protocolStep = 0;
		connectKind = 0;
		readEnabled = true;
		lineDelimiter = EMPTY_BYTES;
		maxLineLength = 2048;
		singleLineMode = false;
		remotePort = 0;
		remoteHost = "";
		localPort = 0;
		localHost = "";
		fireFromMasterThread = false;
		socksAddressBuffer = "";
		domain = "";
		ntlmAuth = null;
		noLmResponseNtlmV1 = true;
		useSystemSspi = false;
		extendedProtection = false;
		firewallEnabledType = 0;
		kerberosSpn = "";
		firewall = new FirewallSettings();
		firewallData = EMPTY_BYTES;
		savedReadEnabled = false;
		savedWriteEnabled = EMPTY_BYTES;
		digestAuth = new DigestAuthenticator();
		proxyExceptions = "";
		responseBuffer = new ByteArrayBuffer2();
		lineBuffer = new ByteArrayBuffer2();
		contentLength = 0;
		bytesRead = 0;
		chunkedEncoding = false;
		responseHeader = EMPTY_BYTES;
		socksResolveRemote = false;
		asyncQueue = null;
		fireStatusFromThread = false;
		outputStream = null;
		closeStreamAfterTransfer = true;
		resetOnConnect = true;
		pendingSend = false;
		authenticated = false;
		unusedCounter = 0;
		connectionTimeout = 0;
		securityProvider = null;
		serverCertificates = null;
		peerCertificates = null;
		// "*" is the value checkCipherSuites accepts without checking each entry; 4032 is the same
		// default getSslEnabledProtocols reports when no provider exists.
		enabledCipherSuites = "*";
		enabledProtocols = 4032;
		recvBufferSize = 1024;
		lastCertificate = null;
		certValidator = null;
		sessionObject = null;

		// Default TLS 1.2 list. Each entry is a hash-signature pair of the form
		// checkTls12SignatureAlgorithms accepts.
		tls12SignatureAlgs = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
		tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		alpnExtension = serverInfo = "";

		allowWeakDhKeys = false;

		// The signature and supported-group defaults equal the full lists that
		// checkTls13SignatureAlgorithms and checkSupportedGroups accept; the key-share default is
		// a subset of them.
		tls13SignatureAlgs = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512";
		tls13SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
		tls13KeyShareGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";

		sslProviderName = "*";
		clientCertificate = null;
		pinnedCertificate = null;
		sslCertificate = null;
		sslStage = 0;

		firewallType = 3;
		effectiveFirewallType = 3;
		clientMode = true;
		useDefaultCredentials = false;
		reuseSslSession = false;
		certChainInactive = false;
		certChainActive = true;
		acceptAnyServerCert = false;
		sslRenegotiate = true;
		eventListener = null;
		traceListener = null;
		response = "";
		responseEncoding = null;
		statusListener = null;
		verifyServerCert = true;
		raiseProxyReadErrors = true;
		useNtlmV2 = false;
		kerberosModuleOptions = kerberosRealm = kerberosKdc = "";
		autoSetKerberosProps = false;

		expectedResponseLength = 0;
		minReadBytes = 0;
		pendingBuffer = new ByteArrayBuffer2();
		inReadLoop = false;
		httpErrorEncoding = "UTF8";
		// Candidate CA files, separated by semicolons; settable through CACertFilePaths.
		caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
		useLegacyTls = false;

		// Listeners are taken from the callback before the transport exists. The queue is also
		// created before the transport, so callbacks arriving from it can be queued.
		setListeners(callback);
		firewallType = 3;
		asyncQueue = new PendingOperation(this);
		// Each transport callback is forwarded to the matching method of this object;
		// tlsHandshakeDone goes to onSslStatus, the result path of the built-in engine.
		socketConnection = new SocketTransport(this, socket, context)
		{	@Override
			public void onConnected(ComponentException exception)
				{	SslFirewallClient.this.onSocketConnected(exception);
				}

			@Override
			public void onDisconnected(ComponentException exception)
				{	SslFirewallClient.this.onSocketDisconnected(exception);
				}

			@Override
			public void onDataIn(byte[] buffer, boolean flushed)
				{	SslFirewallClient.this.onDataReceived(buffer, flushed);
				}

			@Override
			public void onError(ComponentException exception)
				{	SslFirewallClient.this.onSocketError(exception);
				}

			@Override
			public void onReadyToSend()
				{	SslFirewallClient.this.onReadyToSend();
				}

			@Override
			public void onWriteBlocked()
				{	SslFirewallClient.this.onSendBlocked();
				}

			@Override
			public void onDataOut(int errorCode, byte[] description)
				{	SslFirewallClient.this.onRawData(errorCode, description);
				}

			@Override
			public void tlsHandshakeDone(ComponentException exception)
				{	SslFirewallClient.this.onSslStatus(exception);
				}
		};
		// A socket that is already connected supplies the initial remote host and port.
		if(socket != null)
		{	remoteHost = ArrayUtil.getHost(socket);
			remotePort = ArrayUtil.getPort(socket);
		}
	}

	/**
	 * Restores all settings to their initial values.
	 */
	public void reset()
	{	connectionState = 0;
		// Restores the constructor defaults and also clears the inherited idle timer. Listeners,
		// the event queue, the transport and its socket options are left as they are.
		// connectionState drops to 0 without closing the transport.
		protocolStep = 0;
		connectKind = 0;
		readEnabled = true;
		lineDelimiter = EMPTY_BYTES;
		maxLineLength = 2048;
		singleLineMode = false;
		remotePort = 0;
		remoteHost = "";
		localPort = 0;
		localHost = "";
		fireFromMasterThread = false;
		socksAddressBuffer = "";
		domain = "";
		ntlmAuth = null;
		noLmResponseNtlmV1 = true;
		useSystemSspi = false;
		extendedProtection = false;
		firewallEnabledType = 0;
		kerberosSpn = "";
		firewall = new FirewallSettings();
		firewallData = EMPTY_BYTES;
		savedReadEnabled = false;
		savedWriteEnabled = EMPTY_BYTES;
		digestAuth = new DigestAuthenticator();
		proxyExceptions = "";
		responseBuffer = new ByteArrayBuffer2();
		lineBuffer = new ByteArrayBuffer2();
		contentLength = 0;
		bytesRead = 0;
		chunkedEncoding = false;
		responseHeader = EMPTY_BYTES;
		socksResolveRemote = false;
		fireStatusFromThread = false;
		outputStream = null;
		closeStreamAfterTransfer = true;
		resetOnConnect = true;
		pendingSend = false;
		authenticated = false;
		unusedCounter = 0;
		connectionTimeout = 0;
		// Inherited idle-disconnect settings that doEvents checks.
		idleTimeout = 0;
		lastActivity = 0L;
		securityProvider = null;
		serverCertificates = null;
		peerCertificates = null;
		enabledCipherSuites = "*";
		enabledProtocols = 4032;
		recvBufferSize = 1024;
		lastCertificate = null;
		certValidator = null;
		sessionObject = null;

		tls12SignatureAlgs = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
		tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		alpnExtension = serverInfo = "";

		allowWeakDhKeys = false;

		tls13SignatureAlgs = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512";
		tls13SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
		tls13KeyShareGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";

		sslProviderName = "*";
		clientCertificate = null;
		pinnedCertificate = null;
		sslCertificate = null;
		sslStage = 0;

		firewallType = 3;
		effectiveFirewallType = 3;
		clientMode = true;
		useDefaultCredentials = false;
		reuseSslSession = false;
		certChainInactive = false;
		certChainActive = true;
		acceptAnyServerCert = false;
		sslRenegotiate = true;
		traceListener = null;
		response = "";
		responseEncoding = null;
		verifyServerCert = true;
		raiseProxyReadErrors = true;
		useNtlmV2 = false;
		kerberosModuleOptions = kerberosRealm = kerberosKdc = "";
		autoSetKerberosProps = false;

		expectedResponseLength = 0;
		minReadBytes = 0;
		pendingBuffer = new ByteArrayBuffer2();
		httpErrorEncoding = "UTF8";
		caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
		useLegacyTls = false;
	}

	/**
	 * Also points the transport at the new callback, so both layers report to the same target.
	 */
	@Override
	public void setDebugTarget(Object callback)
	{	super.setDebugTarget(callback);
		if(socketConnection != null)
			socketConnection.setCallback(callback);
	}

	/**
	 * Takes the status and control listeners from the given object.
	 */
	public void setListeners(Object listener)
	{	if(listener instanceof ConnectionEventSink)
			statusListener = (ConnectionEventSink)listener;
		// One object may serve as both listeners. If it lacks one of the types, that listener
		// keeps its previous value.
		if(listener instanceof ControlListener)
			eventListener = (ControlListener)listener;
	}

	/**
	 * Disconnects first when firing is wanted and the object is live, ignoring any error, so the
	 * transport is always released before the base class shuts down.
	 */
	@Override
	public void shutdown(boolean doFire)
	{	if(doFire && !disposed)
		{	try
			{	changeConnection(false, false);
			}
			catch(Exception e)
			{
			}
		}
		if(socketConnection != null)
			socketConnection.release();
		super.shutdown(doFire);
	}

	public boolean isUseLegacyTls()
	{	return useLegacyTls;
	}

	/**
	 * When set, enabling single line mode also turns reading off.
	 */
	public void setResetOnConnect(boolean value)
	{	resetOnConnect = value;
	}

	/**
	 * changeConnection clears this value and startSslHandshake overwrites it.
	 */
	public void setServerInfo(String value)
	{	serverInfo = value;
	}

	/**
	 * @return The value reported by the internal TLS handshake, or empty.
	 */
	public String getServerInfo()
	{	return serverInfo;
	}

	/**
	 * @return The log of the NTLM/Negotiate authenticator.
	 */
	public String getAuthLog()
	{	return ntlmAuth == null ? "" : ntlmAuth.getLog();
	}

	/**
	 * Reads or writes one configuration setting.
	 *
	 * @param setting Setting to apply or query
	 * @return The current value when only the key was given, else empty
	 * @throws ConfigException if the value is invalid
	 */
	@Override
	protected String handleConfig(ConfigOption setting) throws ConfigException
	{	if(setting.matchesKey("Domain"))
		{	if(setting.isKeyOnly())
				return domain;
			// Every branch follows one pattern: a key-only setting returns the current value as
			// text; otherwise the value is applied and the method falls through to the empty
			// return at the end.
			domain = setting.getRawValue();
		}
		else if(setting.matchesKey("ShareLocalPort"))
		{	if(setting.isKeyOnly())
				return socketConnection.isShareLocalPort() + "";
			// Socket options such as this one are stored on the transport, not in this class.
			socketConnection.setShareLocalPort(setting.getBoolean());
		}
		else if(setting.matchesKey("LocalHost"))
		{	if(setting.isKeyOnly())
				return getLocalHost();
			setLocalHost(setting.getValue());
		}
		else if(setting.matchesKey("LocalPort"))
		{	if(setting.isKeyOnly())
				return getLocalPort() + "";
			setLocalPort(setting.getInt());
		}
		else if(setting.matchesKey("FirewallData"))
		{	if(setting.isKeyOnly())
				return StringUtil3.getString(getFirewallData());
			// Both the read and the write go through StringUtil3's byte conversion.
			setFirewallData(StringUtil3.getBytes(setting.getRawValue()));
		}
		else if(setting.matchesKey("FirewallListener"))
		{	if(setting.isKeyOnly())
				return isFirewallListener() + "";
			setFirewallListener(setting.getBoolean());
		}
		else if(setting.matchesKey("SingleLineMode"))
		{	if(setting.isKeyOnly())
				return isSingleLineMode() + "";
			setSingleLineMode(setting.getBoolean());
		}
		else if(setting.matchesKey("TcpNoDelay"))
		{	if(setting.isKeyOnly())
				return isTcpNoDelay() + "";
			setTcpNoDelay(setting.getBoolean());
		}
		else if(setting.matchesKey("InBufferSize"))
		{	if(setting.isKeyOnly())
				return getInBufferSize() + "";
			setInBufferSize(setting.getInt());
		}
		else if(setting.matchesKey("OutBufferSize"))
		{	if(setting.isKeyOnly())
				return getOutBufferSize() + "";
			setOutBufferSize(setting.getInt());
		}
		else if(setting.matchesKey("MaxLineLength"))
		{	if(setting.isKeyOnly())
				return getMaxLineLength() + "";
			setMaxLineLength(setting.getInt());
		}
		else if(setting.matchesKey("UseHTTPPolicyFileMethod"))
		{	if(setting.isKeyOnly())
				return isUseHttpPolicyFileMethod() + "";
			setUseHttpPolicyFileMethod(setting.getBoolean());
		}
		else if(setting.matchesKey("hf13FireConnectionStatusFromMainThread"))
		{	if(setting.isKeyOnly())
				return fireStatusFromThread + "";
			// Read by logStatus only.
			fireStatusFromThread = setting.getBoolean();
		}
		else if(setting.matchesKey("HF12FireFromMasterThread"))
		{	if(setting.isKeyOnly())
				return getFireFromMasterThread() + "";
			setFireFromMasterThread(setting.getBoolean());
		}
		else if(setting.matchesKey("UseIPv6"))
		{	if(setting.isKeyOnly())
				return isUseIPv6() + "";
			// The literal value 2 selects a numeric IPv6 mode; any other value is read as a
			// boolean.
			if(setting.getValue().trim().equals("2"))
				setUseIPv6Mode(setting.getInt());
			else
				setUseIPv6(setting.getBoolean());
		}
		else if(setting.matchesKey("MaxTransferRate"))
		{	if(setting.isKeyOnly())
				return getMaxTransferRate() + "";
			setMaxTransferRate(setting.getLong());
		}
		else if(setting.matchesKey("RaiseProxyReadErrors"))
		{	if(setting.isKeyOnly())
				return raiseProxyReadErrors + "";
			raiseProxyReadErrors = setting.getBoolean();
		}
		else if(setting.matchesKey("TLS12SignatureAlgorithms"))
		{	if(setting.isKeyOnly())
				return tls12SignatureAlgs;
			// The value is validated before it is stored. An invalid pair throws ConfigException
			// 202 and leaves the old list in place.
			tls12SignatureAlgs = checkTls12SignatureAlgorithms(setting.getValue());
		}
		else if(setting.matchesKey("ALPNExtension"))
		{	if(setting.isKeyOnly())
				return alpnExtension;
			alpnExtension = setting.getValue();
		}
		else if(setting.matchesKey("AllowWeakDHKeys"))
		{	if(setting.isKeyOnly())
				return allowWeakDhKeys + "";
			allowWeakDhKeys = setting.getBoolean();
		}
		else if(setting.matchesKey("SSLIncludeCertChain"))
		{	if(setting.isKeyOnly())
				return isIncludeCertChain() + "";
			setIncludeCertChain(setting.getBoolean());
		}
		else if(setting.matchesKey("SSLProtocol") || setting.matchesKey("SSLContextProtocol"))
		{	if(setting.isKeyOnly())
				return getSslProtocol();
			// Either key reaches the same provider protocol. Setting it loads the external
			// provider if needed and can throw 13001.
			setSslProtocol(setting.getRawValue());
		}
		else if(setting.matchesKey("SSLPreferPFSCipherSuites"))
		{	if(setting.isKeyOnly())
				return isSslPreferPfsCipherSuites() + "";
			setSslPreferPfsCipherSuites(setting.getBoolean());
		}
		else if(setting.matchesKey("SSLPreferEnabledCipherSuites"))
		{	if(setting.isKeyOnly())
				return isSslPreferEnabledCipherSuites() + "";
			setSslPreferEnabledCipherSuites(setting.getBoolean());
		}
		else if(setting.matchesKey("SSLEnabledCipherSuites"))
		{	if(setting.isKeyOnly())
				return getSslEnabledCipherSuites();
			setSslEnabledCipherSuites(setting.getRawValue());
		}
		else if(setting.matchesKey("ReuseSSLSession"))
		{	if(setting.isKeyOnly())
				return isReuseSslSession() + "";
			setReuseSslSession(setting.getBoolean());
		}
		else if(setting.matchesKey("SSLProvider"))
		{	if(setting.isKeyOnly())
				return getSslProvider() + "";
			setSslProvider(setting.getValue());
		}
		else if(setting.matchesKey("SSLCipherStrength"))
		{	if(setting.isKeyOnly())
				return getSslCipherStrength() + "";
			setSslCipherStrength(setting.getInt());
		}
		else if(setting.matchesKey("SSLEnabledProtocols"))
		{	if(setting.isKeyOnly())
				return getSslEnabledProtocols() + "";
			// Goes through setSslEnabledProtocols, which may also call setForceInternalSsl.
			setSslEnabledProtocols(setting.getInt());
		}
		else if(setting.matchesKey("SSLClientMode"))
		{	if(setting.isKeyOnly())
				return isClientMode() + "";
			setClientMode(setting.getBoolean());
		}
		else if(setting.matchesKey("UseDefaultCredentials"))
		{	if(setting.isKeyOnly())
				return isUseDefaultCredentials() + "";
			setUseDefaultCredentials(setting.getBoolean());
		}
		else if(setting.matchesKey("AcceptAnyServerCert"))
		{	if(setting.isKeyOnly())
				return isAcceptAnyServerCert() + "";
			setAcceptAnyServerCert(setting.getBoolean());
		}
		else if(setting.matchesKey("SSLEnableRenegotiation"))
		{	if(setting.isKeyOnly())
				return isSslRenegotiate() + "";
			setSslRenegotiate(setting.getBoolean());
		}
		else if(setting.matchesKey("ExtendedProtection"))
		{	if(setting.isKeyOnly())
				return extendedProtection + "";
			extendedProtection = setting.getBoolean();
		}
		else if(setting.matchesKey("FirewallAutoDetect"))
		{	if(firewall == null)
				firewall = new FirewallSettings();
			if(setting.isKeyOnly())
				return firewall.isAutoDetect() + "";
			firewall.setAutoDetect(setting.getBoolean());
		}
		else if(setting.matchesKey("FirewallType"))
		{	if(firewall == null)
				firewall = new FirewallSettings();
			if(setting.isKeyOnly())
				return firewall.getType() + "";
			// This is the proxy protocol that onSocketConnected and onDataReceived switch on, not
			// the firewallType field set by setFirewallType.
			firewall.setType(setting.getInt());
		}
		else if(setting.matchesKey("FirewallHost"))
		{	if(firewall == null)
				firewall = new FirewallSettings();
			if(setting.isKeyOnly())
				return firewall.getHost();
			firewall.setHost(setting.getValue());
		}
		else if(setting.matchesKey("FirewallPort"))
		{	if(firewall == null)
				firewall = new FirewallSettings();
			if(setting.isKeyOnly())
				return firewall.getPort() + "";
			firewall.setPort(setting.getInt());
		}
		else if(setting.matchesKey("FirewallUser"))
		{	if(firewall == null)
				firewall = new FirewallSettings();
			if(setting.isKeyOnly())
				return firewall.getUser();
			firewall.setUser(setting.getValue());
		}
		else if(setting.matchesKey("FirewallPassword"))
		{	if(firewall == null)
				firewall = new FirewallSettings();
			if(setting.isKeyOnly())
				return firewall.getPassword();
			firewall.setPassword(setting.getValue());
		}
		else if(setting.matchesKey("FirewallAuthorization"))
		{	if(firewall == null)
				firewall = new FirewallSettings();
			if(setting.isKeyOnly())
				return firewall.getAuthorization();
			firewall.setAuthorization(setting.getValue());
		}
		else if(setting.matchesKey("CloseStreamAfterTransfer"))
		{	if(setting.isKeyOnly())
				return closeStreamAfterTransfer + "";
			closeStreamAfterTransfer = setting.getBoolean();
		}
		else if(setting.matchesKey("UseSystemSSPI"))
		{	if(setting.isKeyOnly())
				return useSystemSspi + "";
			useSystemSspi = setting.getBoolean();
		}
		else if(setting.matchesKey("KerberosSPN"))
		{	if(setting.isKeyOnly())
				return kerberosSpn;
			kerberosSpn = setting.getValue();
		}
		else if(setting.matchesKey("TCPKeepAlive"))
		{	if(setting.isKeyOnly())
				return isTcpKeepAlive() + "";
			setTcpKeepAlive(setting.getBoolean());
		}
		else if(setting.matchesKey("KeepAliveTime"))
		{	if(setting.isKeyOnly())
				return getKeepAliveTime() + "";
			setKeepAliveTime(setting.getInt());
		}
		else if(setting.matchesKey("KeepAliveInterval"))
		{	if(setting.isKeyOnly())
				return getKeepAliveInterval() + "";
			setKeepAliveInterval(setting.getInt());
		}
		else if(setting.matchesKey("LingerTime"))
		{	if(setting.isKeyOnly())
				return getLingerTime() + "";
			setLingerTime(setting.getInt());
		}
		else if(setting.matchesKey("Linger"))
		{	if(setting.isKeyOnly())
				return isLinger() + "";
			setLinger(setting.getBoolean());
		}
		else if(setting.matchesKey("NoLMResponseNTLMv1"))
		{	if(setting.isKeyOnly())
				return noLmResponseNtlmV1 + "";
			noLmResponseNtlmV1 = setting.getBoolean();
		}
		else if(setting.matchesKey("UseNTLMV2"))
		{	if(setting.isKeyOnly())
				return isUseNtlmV2() + "";
			setUseNtlmV2(setting.getBoolean());
		}
		else if(setting.matchesKey("KerberosModuleOptions"))
		{	if(setting.isKeyOnly())
				return kerberosModuleOptions;
			kerberosModuleOptions = setting.getValue();
		}
		else if(setting.matchesKey("KerberosRealm"))
		{	if(setting.isKeyOnly())
				return kerberosRealm;
			kerberosRealm = setting.getValue();
		}
		else if(setting.matchesKey("KerberosKDC"))
		{	if(setting.isKeyOnly())
				return kerberosKdc;
			kerberosKdc = setting.getValue();
		}
		else if(setting.matchesKey("AutoSetKerberosProps"))
		{	if(setting.isKeyOnly())
				return autoSetKerberosProps + "";
			autoSetKerberosProps = setting.getBoolean();
		}
		else if((setting.matchesKey("KerberosLog") || setting.matchesKey("NegotiateLog")) &&
			setting.isKeyOnly())
		{	if(ntlmAuth != null)
				return ntlmAuth.getLog();
		}
		else if(setting.matchesKey("HTTPErrorEncoding"))
		{	if(setting.isKeyOnly())
				return httpErrorEncoding;
			httpErrorEncoding = setting.getValue();
		}
		else if(setting.matchesKey("ConnectionTimeout"))
		{	if(setting.isKeyOnly())
				return connectionTimeout + "";
			connectionTimeout = setting.getInt();
		}
		else if(setting.matchesKey("CACertFilePaths"))
		{	if(setting.isKeyOnly())
				return caCertFilePaths + "";
			caCertFilePaths = setting.getRawValue();
		}
		else if(setting.matchesKey("TLS13SignatureAlgorithms"))
		{	if(setting.isKeyOnly())
				return tls13SignatureAlgs;
			tls13SignatureAlgs = checkTls13SignatureAlgorithms(setting.getValue());
		}
		else if(setting.matchesKey("TLS13KeyShareGroups"))
		{	if(setting.isKeyOnly())
				return tls13KeyShareGroups;
			// Key-share and TLS 1.3 groups are checked against the longer list that includes the
			// finite-field groups.
			tls13KeyShareGroups = checkSupportedGroups(setting.getValue(), true);
		}
		else if(setting.matchesKey("TLS13SupportedGroups"))
		{	if(setting.isKeyOnly())
				return tls13SupportedGroups;
			tls13SupportedGroups = checkSupportedGroups(setting.getValue(), true);
		}
		else if(setting.matchesKey("TLS12SupportedGroups"))
		{	if(setting.isKeyOnly())
				return tls12SupportedGroups;
			// TLS 1.2 groups are checked against the three elliptic-curve names only.
			tls12SupportedGroups = checkSupportedGroups(setting.getValue(), false);
		}
		else if(setting.matchesKey("ProxyExceptionsList"))
		{	if(setting.isKeyOnly())
				return getProxyExceptionsList();
			setProxyExceptionsList(setting.getRawValue());
		}
		else
			return super.handleConfig(setting);
		return "";
	}

	/**
	 * Sets the TCP connection timeout in seconds. 0 means no timeout.
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{	this.connectionTimeout = connectionTimeout;
	}

	/**
	 * @see #setConnectionTimeout(int)
	 */
	public int getConnectionTimeout()
	{	return connectionTimeout;
	}

	/**
	 * @return Comma separated list of supported TLS 1.2 groups.
	 */
	public String getTls12SupportedGroups()
	{	return tls12SupportedGroups;
	}

	/**
	 * @see #getTls12SupportedGroups()
	 */
	public void setTls12SupportedGroups(String groups)
	{	tls12SupportedGroups = groups;
	}

	/**
	 * @return Comma separated list of TLS 1.3 signature algorithms.
	 */
	public String getTls13SignatureAlgorithms()
	{	return tls13SignatureAlgs;
	}

	/**
	 * @see #getTls13SignatureAlgorithms()
	 */
	public void setTls13SignatureAlgorithms(String signatureAlgs)
	{	tls13SignatureAlgs = signatureAlgs;
	}

	/**
	 * @return Comma separated list of TLS 1.3 key share groups.
	 */
	public String getTls13KeyShareGroups()
	{	return tls13KeyShareGroups;
	}

	/**
	 * @see #getTls13KeyShareGroups()
	 */
	public void setTls13KeyShareGroups(String keyShareGroups)
	{	tls13KeyShareGroups = keyShareGroups;
	}

	/**
	 * @return Comma separated list of supported TLS 1.3 groups.
	 */
	public String getTls13SupportedGroups()
	{	return tls13SupportedGroups;
	}

	/**
	 * @see #getTls13SupportedGroups()
	 */
	public void setTls13SupportedGroups(String supportedGroups)
	{	tls13SupportedGroups = supportedGroups;
	}

	/**
	 * Read only when the authenticator is first created, so a change after the first token has no
	 * effect until reset clears ntlmAuth.
	 */
	public void setUseNtlmV2(boolean value)
	{	useNtlmV2 = value;
	}

	public boolean isUseNtlmV2()
	{	return useNtlmV2;
	}

	/**
	 * Specifies whether the connection uses IPv6.
	 */
	public void setUseIPv6(boolean value)
	{	socketConnection.setUseIPv6(value);
	}

	/**
	 * @see #setUseIPv6(boolean)
	 */
	public boolean isUseIPv6()
	{	return socketConnection.isUseIPv6();
	}

	/**
	 * Sets the IPv6 mode as a number.
	 */
	public void setUseIPv6Mode(int value)
	{	socketConnection.setIPv6Mode(value);
	}

	/**
	 * @return Character set used to decode HTTP proxy errors.
	 */
	public String getHttpErrorEncoding()
	{	return httpErrorEncoding;
	}

	/**
	 * Without an event thread, queued events run here, after the base class has dispatched its
	 * own.
	 */
	@Override
	void dispatchEvents()
	{	super.dispatchEvents();
		if(eventThread == null)
			asyncQueue.dispatch();
	}

	/**
	 * Runs the base event loop and enforces the idle timeout: the connection drops once
	 * lastActivity plus idleTimeout scaled by timeoutMultiplier has passed. On the event thread,
	 * the finally block drains the queue even when the base loop throws.
	 */
	@Override
	void doEvents(int timeout) throws ConfigException
	{	try
		{	super.doEvents(timeout);

			// Disconnect when the idle limit has passed.
			if(idleTimeout > 0 && lastActivity > 0L && isConnected() &&
				lastActivity + idleTimeout * timeoutMultiplier - System.currentTimeMillis() <= 0L)
				changeConnection(false, false);
		}
		// Events queued from other threads fire here on the event thread.
		finally
		{	if(ArrayUtil.currentThread() == eventThread)
			{	asyncQueue.dispatch();
				// Runs only on the event thread, after the queue has been drained.
				afterEvents();
			}
		}
	}

	/**
	 * If set, the output stream is closed after the transfer is complete.
	 */
	public boolean isCloseStreamAfterTransfer()
	{	return closeStreamAfterTransfer;
	}

	/**
	 * @see #isCloseStreamAfterTransfer()
	 */
	public void setCloseStreamAfterTransfer(boolean value)
	{	closeStreamAfterTransfer = value;
	}

	public boolean isSingleLineMode()
	{	return singleLineMode;
	}

	/**
	 * The value is always stored, but pushed to the transport only while connected; before that,
	 * completeConnection applies it through applyConnectionSettings.
	 */
	public void setSingleLineMode(boolean value)
	{	synchronized(lock)
		{	singleLineMode = value;
			// With resetOnConnect set, turning single-line mode on also stops reading, until
			// setReadEnabled(true) or readResponseEncoded turns it back on.
			if(value && resetOnConnect)
				setReadEnabled(false);
			if(connectionState == connectedState)
				socketConnection.setSingleLineMode(value);
		}
	}

	/**
	 * Makes the SOCKS5 firewall bind and listen instead of connecting.
	 * Can only be changed while no connection is in progress.
	 */
	public void setFirewallListener(boolean value) throws ConfigException
	{	synchronized(lock)
		{	if(connectionState != 0 && connectionState != disconnectingState)
				throw new ConfigException(211, "Action impossible in control's present state.");
			// Only the stored flag changes; sendSocks5Command reads it when the SOCKS5 handshake
			// reaches the command step.
			socksResolveRemote = value;
		}
	}

	/**
	 * @see #setFirewallListener(boolean)
	 */
	public boolean isFirewallListener()
	{	return socksResolveRemote;
	}

	/**
	 * Hosts that are reached without the firewall.
	 */
	public void setProxyExceptionsList(String list)
	{	proxyExceptions = list;
	}

	/**
	 * @see #setProxyExceptionsList(String)
	 */
	public String getProxyExceptionsList()
	{	return proxyExceptions;
	}

	public String getKerberosSpn()
	{	return kerberosSpn;
	}

	/**
	 * Whether the certificate chain is sent during the handshake.
	 */
	public boolean isIncludeCertChain()
	{	return isNativeSsl() ? certChainActive : certChainInactive;
	}

	/**
	 * @see #isIncludeCertChain()
	 */
	public void setIncludeCertChain(boolean value)
	{	if(isNativeSsl())
			certChainActive = value;
		else
			certChainInactive = value;
	}

	/**
	 * Copies the certificate chain settings from another connection.
	 */
	public void copySslSettings(SslFirewallClient connection)
	{	certChainInactive = connection.certChainInactive;
		// Both flags are copied, whichever engine either object uses.
		certChainActive = connection.certChainActive;
	}

	public boolean isReuseSslSession()
	{	return reuseSslSession;
	}

	public void setReuseSslSession(boolean value)
	{	reuseSslSession = value;
	}

	/**
	 * Cannot be changed while connecting or connected.
	 */
	public void setFirewallType(int whatType) throws ConfigException
	{	synchronized(lock)
		{	if(connectionState == connectingState ||
				connectionState == connectedState)
				throw new ConfigException(212, "Action impossible while connected.");
			// Only a real change calls onFirewallTypeChanged, which does nothing in this class.
			if(whatType != firewallType)
			{	firewallType = whatType;
				onFirewallTypeChanged();
			}
		}
	}

	/**
	 * @see #setFirewallType(int)
	 */
	public int getFirewallType()
	{	return firewallType;
	}

	/**
	 * @return true unless the type is 3.
	 */
	public boolean isUsingFirewall()
	{	return firewallType != 3;
	}

	/**
	 * Switching on restores firewallEnabledType and switching off sets 3; nothing happens when the
	 * state already matches. Both paths go through setFirewallType, so both throw while connecting
	 * or connected.
	 */
	public void setUsingFirewall(boolean useFirewall)
	{	if(isUsingFirewall() != useFirewall)
			setFirewallType(useFirewall ? firewallEnabledType : 3);
	}

	/**
	 * Type 0 is treated as 1.
	 */
	void updateEffectiveFirewallType()
	{	effectiveFirewallType = firewallType == 0 ? 1 : firewallType;
	}

	public boolean isClientMode()
	{	return clientMode;
	}

	public void setClientMode(boolean value)
	{	clientMode = value;
	}

	public boolean isSslRenegotiate()
	{	return sslRenegotiate;
	}

	public void setSslRenegotiate(boolean value)
	{	sslRenegotiate = value;
	}

	public boolean isUseDefaultCredentials()
	{	return useDefaultCredentials;
	}

	public void setUseDefaultCredentials(boolean value)
	{	useDefaultCredentials = value;
	}

	/**
	 * @return true if the SSL stage is 3 (and, with an external provider,
	 *         its SSL socket exists).
	 */
	boolean isSslActive()
	{	if(isNativeSsl())
			return sslStage == 3;
		// An external provider counts as active only once its SSL socket also exists, so a
		// provider that is created but not yet handshaken reports false.
		return sslStage == 3 && securityProvider != null &&
			securityProvider.sslSocket != null;
	}

	/**
	 * Prefers the provider's plain socket over the one passed in. The timeout flag is passed on as
	 * the testing flag of closeSockets.
	 */
	void closeSslSockets(boolean timeout, Socket socket) throws IOException
	{	SSLSocket sslSocket = securityProvider != null ? securityProvider.sslSocket : null;
		Socket tcpSocket = securityProvider != null ? securityProvider.socket : null;
		if(tcpSocket == null)
			tcpSocket = socket;
		closeSockets(timeout, sslSocket, tcpSocket);
	}

	/**
	 * The SSL socket is closed only while TLS is active. With testing set, the TCP socket stays
	 * open; otherwise closing it also clears the provider's reference when it is that same socket.
	 */
	void closeSockets(boolean testing, Socket sslSocket, Socket tcpSocket) throws IOException
	{	if(sslSocket != null && isSslActive())
			sslSocket.close();
		if(tcpSocket != null && !testing)
		{	tcpSocket.close();
			if(securityProvider != null && tcpSocket == securityProvider.socket)
				securityProvider.socket = null;
		}
	}

	/**
	 * Shuts the secure layer down and returns to the plain socket.
	 */
	void stopSsl() throws ConfigException
	{	if(!isNativeSsl())
		{	if(!isSslActive())
				return;

			// The current, secured socket is kept aside while the transport is suspended and
			// pointed back at the provider's plain socket.
			Socket socket = socketConnection.getSocket();

			socketConnection.setSuspended(true);
			socketConnection.setSocket(securityProvider.socket);

			// Called with testing set, closeSockets closes only the SSL layer and leaves the TCP
			// connection up for plain use.
			if(securityProvider.isSslSocket(socket))
			{	try
				{	closeSockets(true, socket, securityProvider.socket);
					socketConnection.setSocket(securityProvider.socket);
				}
				catch(IOException ignored)
				{
				}
			}

			socketConnection.setSuspended(false);

			// Sets a 100 ms read timeout on the plain socket, ignoring any failure.
			try
			{	securityProvider.socket.setSoTimeout(100);
			}
			catch(Exception e)
			{
			}
		}
		else
		{	socketConnection.setSuspended(true);
			// The built-in engine only needs the transport's TLS layer switched off around
			// re-setting the same socket.
			socketConnection.setTlsActive(false);
			socketConnection.setSocket(socketConnection.getSocket());
			socketConnection.setSuspended(false);
		}

		// Both branches end with stage 0, so isSslActive reports false afterwards; the early
		// return above leaves the stage untouched.
		sslStage = 0;
	}

	/**
	 * Starts the SSL handshake on the connected socket.
	 */
	void startSsl() throws ConfigException
	{	int handshakeTimeout = lastTouched != 0L ? this.timeout : 20;
		// Uses the configured timeout only while a timer is running (lastTouched non-zero);
		// otherwise the handshake waits 20 seconds.
		startSsl(handshakeTimeout);
	}

	/**
	 * Requires an established connection. A failed handshake disconnects, ignoring any disconnect
	 * error, and then rethrows the handshake error.
	 */
	void startSsl(int handshakeTimeout) throws ConfigException
	{	synchronized(lock)
		{	if(!isConnected())
				throw new ConfigException(211, "StartSSL can only be " +
					"invoked while the control is connected.");
			try
			{	startSslHandshake(handshakeTimeout);
			}
			catch(ConfigException exception)
			{	try
				{	changeConnection(false, false);
				}
				catch(ConfigException ignored)
				{
				}
				throw exception;
			}
		}
	}

	/**
	 * Passes a received certificate on while connecting or connected.
	 */
	public void handleCertificate(byte[] certDistinguishNames, String issuerAlias,
		String keyAlias, String keyType, boolean[] accept)
	{	synchronized(lock)
		{	if(connectionState == connectingState || connectionState == connectedState)
				dispatchCertificate(certDistinguishNames, issuerAlias, keyAlias, keyType, accept);
		}
	}

	/**
	 * Holds the lock while log runs.
	 */
	public void writeLog(String message)
	{	synchronized(lock)
		{	log(message);
		}
	}

	/**
	 * Called by the SSL provider when the handshake finishes or the
	 * secure connection breaks.
	 */
	public void sslCallback(ConfigException exception, Object streamReader, Object streamWriter)
	{	if(!isNativeSsl() && securityProvider != null)
		{	peerCertificates = securityProvider.getSessionHolder();
			// Session data is captured before the lock is taken, so a later startSslHandshake with
			// reuseSslSession can resume the session.
			serverCertificates = securityProvider.getSession();
		}

		synchronized(lock)
		{	handleSslEvent(exception, streamReader, streamWriter);
		}
	}

	/**
	 * Loads the external security provider if needed.
	 *
	 * @return false if the object is disposed.
	 */
	protected boolean ensureSecurityProvider() throws ConfigException
	{	if(disposed)
			return false;

		// Created once and kept; a factory that returns null raises error 13001.
		if(securityProvider == null)
		{	securityProvider = CallbackFactory.create(this, lock);
			if(securityProvider == null)
				throw new ConfigException(13001, "Cannot find SSL security provider.");
		}

		return true;
	}

	/**
	 * Like the other SSL setters here, this loads the external provider on demand and may throw
	 * 13001; on a disposed object it does nothing.
	 */
	public void setSslCipherStrength(int strength) throws ConfigException
	{	if(ensureSecurityProvider())
			securityProvider.setMinStrength(strength);
	}

	/**
	 * The getters report defaults without creating a provider.
	 */
	public int getSslCipherStrength()
	{	return securityProvider != null ? securityProvider.getMinStrength() : 0;
	}

	public void setSslProtocol(String message) throws ConfigException
	{	if(ensureSecurityProvider())
			securityProvider.setProtocol(message);
	}

	public String getSslProtocol()
	{	return securityProvider != null ? securityProvider.getProtocol() : "TLS";
	}

	public void setSslPreferPfsCipherSuites(boolean value) throws ConfigException
	{	if(ensureSecurityProvider())
			securityProvider.setDhePreferred(value);
	}

	public boolean isSslPreferPfsCipherSuites()
	{	return securityProvider != null ? securityProvider.isDhePreferred() : false;
	}

	public void setSslPreferEnabledCipherSuites(boolean value) throws ConfigException
	{	if(ensureSecurityProvider())
			securityProvider.setUseEnabledCiphers(value);
	}

	public boolean isSslPreferEnabledCipherSuites()
	{	return securityProvider != null ? securityProvider.isUseEnabledCiphers() : false;
	}

	/**
	 * With the built-in engine the list is only stored, and checked when the handshake starts; an
	 * external provider receives it at once.
	 */
	public void setSslEnabledCipherSuites(String cipherSuites) throws ConfigException
	{	if(!isNativeSsl())
		{	if(ensureSecurityProvider())
				securityProvider.setCipherSuites(cipherSuites);
		}
		else
			enabledCipherSuites = cipherSuites;
	}

	public String getSslEnabledCipherSuites()
	{	if(!isNativeSsl())
			return securityProvider != null ? securityProvider.getCipherSuitesString() : "*";
		else
			return enabledCipherSuites;
	}

	/**
	 * Sets the enabled protocols as a bit mask.
	 */
	public void setSslEnabledProtocols(int value) throws ConfigException
	{	if((value & 12288) == 12288)
			setForceInternalSsl(true);
		// A mask containing all bits of 12288 first calls setForceInternalSsl(true). isNativeSsl
		// then decides whether the mask is stored here or handed to the provider.
		if(!isNativeSsl())
		{	if(ensureSecurityProvider())
				securityProvider.setCipherMask(value);
		}
		else
			enabledProtocols = value;
	}

	/**
	 * @see #setSslEnabledProtocols(int)
	 */
	public int getSslEnabledProtocols()
	{	if(!isNativeSsl())
			return securityProvider != null ? securityProvider.getCipherMask() : 4032;
		else
			return enabledProtocols;
	}

	/**
	 * Ignored; getSslOptions always reports 0, and startSslHandshake passes that value to the
	 * built-in engine.
	 */
	public void setSslOptions(int value)
	{}

	public int getSslOptions()
	{	return 0;
	}

	public Object getServerCertificates()
	{	return serverCertificates;
	}

	/**
	 * @return The certificate received from the remote host.
	 */
	public CertificateInfo3 getServerCert()
	{	if(isNativeSsl())
			return lastCertificate;
		// With an external provider, the certificate comes from the provider's trust-manager
		// accessor.
		return securityProvider != null ? securityProvider.getTrustManager() : null;
	}

	public void setClientCertificate(CertificateInfo3 cert) throws ConfigException
	{	clientCertificate = cert;
	}

	/**
	 * @see #setClientCertificate(CertificateInfo3)
	 */
	public CertificateInfo3 getClientCertificate()
	{	return clientCertificate;
	}

	/**
	 * @see #setSslCertificate(CertificateInfo3)
	 */
	public CertificateInfo3 getSslCertificate()
	{	return sslCertificate;
	}

	/**
	 * Sets the certificate used for the SSL connection. It must have a
	 * private key and an X509 certificate.
	 */
	public void setSslCertificate(CertificateInfo3 cert)
	{	if(cert != null)
		{	if(!cert.hasPrivateKey())
				throw new ConfigException(223, "SSLCert must have a private key.");

			if(cert.getX509Certificate() == null)
				throw new ConfigException(281, "SSLCert must have an X509 certificate.");
		}

		// Only a certificate that passed both checks, or null to clear it, reaches this line; a
		// failed check leaves the old certificate.
		sslCertificate = cert;
	}

	/**
	 * Selects the SSL provider; "Internal" selects the built-in implementation.
	 */
	public void setSslProvider(String provider) throws ConfigException
	{	synchronized(lock)
		{	if(provider.equalsIgnoreCase("Internal"))
			{	externalSslProvider = false;
				// "Internal", in any letter case, only switches engines; the stored provider name
				// is kept for a later switch back.
				return;
			}

			externalSslProvider = true;
			// An empty name keeps external mode but leaves the previous name and the provider's
			// identification unchanged.
			if(provider.length() > 0)
				sslProviderName = StringUtil3.nonNull(provider);

			// A non-empty name loads the provider if needed and passes the name to it.
			if(provider.length() > 0 && ensureSecurityProvider())
				securityProvider.setIdentification(provider);
		}
	}

	/**
	 * @see #setSslProvider(String)
	 */
	public String getSslProvider()
	{	if(isNativeSsl())
			return "Internal";

		// The identification of a live provider takes precedence over the stored name.
		if(securityProvider != null)
			return securityProvider.getIdentification();

		return sslProviderName;
	}

	/**
	 * When set, every server certificate is accepted.
	 */
	public void setAcceptAnyServerCert(boolean value)
	{	acceptAnyServerCert = value;
	}

	/**
	 * @see #setAcceptAnyServerCert(boolean)
	 */
	public boolean isAcceptAnyServerCert()
	{	return acceptAnyServerCert;
	}

	/**
	 * Ignored; isSslFlag always reports false, and both handshakes pass that value as their
	 * client-auth flag.
	 */
	public void setSslFlag(boolean value)
	{}

	public boolean isSslFlag()
	{	return false;
	}

	public void setCertValidator(ByteKeyCache value)
	{	certValidator = value;
	}

	/**
	 * The timeout argument is passed as readUntil, so a positive value is a byte count that
	 * completes the response, and 0 waits for a complete line.
	 */
	String readResponse(int timeout) throws ConfigException
	{	return readResponseEncoded(timeout, null);
	}

	/**
	 * Waits for the response to the last command.
	 *
	 * @param readUntil Number of bytes that completes the response, or 0 for a line.
	 * @param encodingType Encoding of the response, or null for the default.
	 * @return The response from the server.
	 */
	String readResponseEncoded(int readUntil, String encodingType) throws ConfigException
	{	if(connectionState != connectedState)
			throw new ConfigException(1117, "Action impossible while not connected.");

		// onDataReceived compares the collected length with this value; 0 leaves only the end of a
		// line to complete the response.
		expectedResponseLength = readUntil;

		responseEncoding = encodingType;
		// A null response is the signal onDataReceived waits for before filling it from
		// responseBuffer.
		response = null;
		responseBuffer.clear();
		responseBuffer.setEncoding(formatter.getCharset());
		// Reading is turned on for the wait; onDataReceived turns it off again once the response
		// is complete.
		setReadEnabled(true);

		// Each pass runs the event loop, where the transport delivers data. A dropped connection
		// ends the wait with lastError, or with error 32000 when there is none.
		while(response == null)
		{	if(!isConnected())
				throw lastError == null ? new ConfigException(32000, "Connection closed.") : lastError;
			doEvents();
		}

		// Cleared so that later incoming data is not cut to this call's length or charset.
		expectedResponseLength = 0;
		responseEncoding = null;

		return response;
	}

	/**
	 * Sends the text followed by CRLF.
	 */
	public void sendLine(String line)
		throws ConfigException
	{	send(StringUtil4.getBytesInCharset(line + "\r\n", formatter.getCharset()));
	}

	public FirewallSettings getFirewall()
	{	return firewall;
	}

	/**
	 * Stores a copy of the firewall settings.
	 */
	public void setFirewall(FirewallSettings value) throws ConfigException
	{	synchronized(lock)
		{	if(connectionState != 0 && connectionState != 3)
				throw new ConfigException(211,
					"Action impossible in control's present state.");
			// The settings are cloned, so later changes by the caller do not affect this
			// connection; if cloning fails, the caller's object is used as is.
			if(value != null)
			{	try
				{	firewall = (FirewallSettings)(value.clone());
				}
				catch(Exception E)
				{	firewall = value;
				}
				// The copy starts out as not connected; handleConnected sets the flag.
				firewall.setConnected(false);
			}
			else
				firewall = null;
		}
	}

	/**
	 * Data sent after the CONNECT request to a tunneling firewall.
	 */
	public byte[] getFirewallData()
	{	return firewallData;
	}

	/**
	 * @see #getFirewallData()
	 */
	public void setFirewallData(byte[] value, int offset, int count)
		throws ConfigException
	{	synchronized(lock)
		{	if(connectionState != 0 && connectionState != 3)
				throw new ConfigException(211,
					"Action impossible in control's present state.");
			// null clears the data; otherwise count bytes from offset are copied. Example: a
			// 10-byte array with offset 2 and count 3 keeps bytes 2 to 4. A range beyond the array
			// makes System.arraycopy throw IndexOutOfBoundsException.
			if(value == null)
				firewallData = EMPTY_BYTES;
			else
			{	byte[] newData = new byte[count];
				System.arraycopy(value, offset, newData, 0, count);
				firewallData = newData;
			}
		}
	}

	/**
	 * A null array becomes a clear with count 0.
	 */
	public void setFirewallData(byte[] value) throws ConfigException
	{	setFirewallData(value, 0, value == null ? 0 : value.length);
	}

	public void setLocalHost(String value) throws ConfigException
	{	synchronized(lock)
		{	if(connectionState != 0 && connectionState != 3)
			{	throw new ConfigException(107, "Cannot change the LocalHost at this time. " +
					"A connection is in progress.");
			}
			localHost = value;
			socketConnection.setLocalHost(StringUtil3.nonNull(value));
		}
	}

	/**
	 * While connected, a non-empty localHost (from a SOCKS5 bind reply or setLocalHost) takes
	 * precedence over the transport's own local address.
	 */
	public String getLocalHost()
	{	synchronized(lock)
		{	return (connectionState == connectedState && localHost.length() > 0 ?
				localHost : socketConnection.getLocalHost());
		}
	}

	public void setLocalPort(int localPort) throws ConfigException
	{	synchronized(lock)
		{	if(connectionState != 0 && connectionState != 3)
			{	throw new ConfigException(106, "Cannot change the LocalPort at this time. " +
					"A connection is in progress.");
			}
			// Only the transport receives the port; the localPort field is written by the SOCKS5
			// bind reply instead.
			socketConnection.setLocalPort(localPort);
		}
	}

	/**
	 * @see #setLocalPort(int)
	 */
	public int getLocalPort()
	{	synchronized(lock)
		{
			// Same rule as getLocalHost: a non-zero localPort takes precedence only while
			// connected.
			return (connectionState == connectedState && localPort != 0 ? localPort : socketConnection.getLocalPort());
		}
	}

	public void setRemoteHost(String value) throws ConfigException
	{	synchronized(lock)
		{	if(connectionState != 0 && connectionState != 3)
			{	throw new ConfigException(101, "Cannot change the RemoteHost at this time. " +
					"A connection is in progress.");
			}
			remoteHost = StringUtil3.nonNull(value);
		}
	}

	/**
	 * @see #setRemoteHost(String)
	 */
	public String getRemoteHost()
	{	return remoteHost;
	}

	/**
	 * Gets the remote address as a string.
	 */
	public String getRemoteAddress()
	{	try
		{	if(socketConnection == null)
				return "";
			// A missing transport, or any failure of its lookup, yields an empty string.
			return socketConnection.getRemoteAddress();
		}
		catch(Exception ce)
		{	return "";
		}
	}

	public void setRemotePort(int value) throws ConfigException
	{	synchronized(lock)
		{	if(connectionState != 0 && connectionState != 3)
			{	throw new ConfigException(100, "Cannot change the RemotePort at this time. " +
					"A connection is in progress.");
			}
			remotePort = value;
		}
	}

	/**
	 * @see #setRemotePort(int)
	 */
	public int getRemotePort()
	{	return remotePort;
	}

	/**
	 * Restarting the timer also resets the handshake stage; setConnected relies on this when it
	 * starts a timed connect.
	 */
	@Override
	void resetTimer()
	{	super.resetTimer();
		sslStage = 0;
	}

	/**
	 * Connects to or disconnects from the host given by RemoteHost and
	 * RemotePort (or the firewall, if one is set).
	 */
	public void setConnected(boolean connect)
		throws ConfigException
	{	synchronized(lock)
		{	boolean useTimeout = (this.timeout > 0 ||
				(connect && connectionTimeout > 0));
			// This call owns the timer only if a timeout applies and none is running yet; only
			// then does it reset the timer now and clear lastTouched afterwards. Example: timeout
			// 0 and connectionTimeout 30 on a connect give useTimeout true, so a fresh timer
			// starts.
			boolean bAlife = useTimeout && lastTouched == 0L;
			if(connect)
			{	if(connectionState == connectingState)
					throw new ConfigException(1105, "Already connecting. If you want to reconnect, close the current connection first.");
				else if(connectionState == connectedState)
					throw new ConfigException(104, "Already connected. If you want to reconnect, close the current connection first.");
				// Without owning the timer, the handshake stage is still cleared, so a stage 3
				// left from a previous connection does not end the next handshake wait early.
				if(bAlife)
					resetTimer();
				else
					sslStage = 0;
			}
			try
			{	changeConnection(connect, useTimeout);
			}
			finally
			{	if(bAlife)
				{	lastTouched = 0L;
					// With synchronousConnect, events queued during the call are delivered before
					// returning.
					if(synchronousConnect)
						dispatchEvents();
				}
			}
		}
	}

	/**
	 * Does the work of setConnected without taking the lock.
	 */
	void changeConnection(boolean connect, boolean useTimeout) throws ConfigException
	{	int savedTimeout = this.timeout;
		long savedStartTime = this.lastTouched;
		boolean restoreTimeout = false;
		// connectionTimeout temporarily replaces the general timeout for a timed connect; the
		// finally block restores the old timeout and, if one was running, the old start time.
		if(connect && useTimeout && connectionTimeout > 0)
		{	this.timeout = connectionTimeout;
			restoreTimeout = true;
			resetTimer();
		}
		try
		{	if(connect)
			{	updateEffectiveFirewallType();

				// Auto-detect runs only when not already connected. A host that the system
				// settings bypass sets proxy type 0 (no firewall); otherwise detectSystemProxy may
				// fill in a SOCKS proxy.
				if(!isConnected() && firewall != null && firewall.isAutoDetect())
				{	if(!ProxyConfig.isBypassedByRegistry(remoteHost, remotePort, null))
						detectSystemProxy();
					else
						firewall.setType(0);
				}

				// A match against the exceptions list disables the firewall for this connection
				// without changing its type.
				boolean badFirewallHost = ProxyConfig.matchesProxyOverride(getProxyExceptionsList(), remoteHost, remotePort, null);

				if(firewall != null)
					firewall.setEnabled(!badFirewallHost);

				// The socket targets the firewall only when one is configured and not bypassed;
				// the real host and port then travel inside the proxy request.
				if(firewall != null && firewall.getType() != 0 && !badFirewallHost)
				{	socketConnection.setRemoteHost(firewall.getHost());
					socketConnection.setRemotePort(firewall.getPort());
				}
				else
				{	socketConnection.setRemoteHost(remoteHost);
					socketConnection.setRemotePort(remotePort);
				}

				if(traceListener != null)
					traceListener.reset();

				// Per-connection state is cleared before the socket starts, so earlier errors,
				// server info and buffered data do not carry into this attempt.
				serverInfo = "";
				connectionState = connectingState;
				protocolStep = 0;
				responseBuffer.clear();
				setLastError((Exception)null);
				socketConnection.setReadEnabled(true);
			}
			else
			{	if(connectionState == disconnectedState)
				{	socketConnection.changeConnection(false, false);
					return;
				}
				connectionState = disconnectingState;
			}

			connectKind = useTimeout ? 1 : 2;
			// The blocking wait below loops for as long as the state still equals this value.
			int saveState = connectionState;
			try
			{	socketConnection.changeConnection(connect, useTimeout);
			}
			catch(ConfigException ce)
			{	connectionState = disconnectedState;
				throw ce;
			}

			// Blocking mode: wait until the state changes.
			if(connectKind == 1)
			{	while(saveState == connectionState)
				{	try
					{	doEvents();
					}
					catch(ConfigException ce)
					{	connectionState = disconnectedState;
						// An error inside the wait also forces the transport to disconnect.
						socketConnection.changeConnection(false, false);
						throw ce;
					}
				}
			}
		}
		finally
		{	if(restoreTimeout)
			{	this.timeout = savedTimeout;
				// The previous start time is restored only if a timer was already running;
				// otherwise lastTouched keeps the value from resetTimer, and setConnected clears
				// it.
				if(savedStartTime != 0L)
					this.lastTouched = savedStartTime;
			}
		}
	}

	private String checkTls12SignatureAlgorithms(String config)
	{	if(config == null)
			return "";
		config = config.trim();
		if(config.length() == 0)
			return "";

		// Example: "sha256-rsa,sha1-ecdsa" passes, while "sha256" (one part) or "sha3-rsa"
		// (unknown hash) throws 202. The trimmed input is returned as a whole, not rebuilt from
		// its parts.
		String[] algs = StringUtil3.split(config, ",", true, false);
		for(int i = 0; i < algs.length; i++)
		{	String[] breakdown = StringUtil3.split(algs[i], "-", true, false);
			if(breakdown.length != 2)
				throw new ConfigException(202, "Invalid TLS12SignatureAlgorithms value '" + algs[i] + "'.");
			// Both halves are compared in lower case, so "SHA256-RSA" passes too; "all" is
			// accepted on either side.
			breakdown[0] = breakdown[0].trim().toLowerCase();
			breakdown[1] = breakdown[1].trim().toLowerCase();
			if((!breakdown[0].equals("none") && !breakdown[0].equals("md5") &&
				!breakdown[0].equals("sha1") && !breakdown[0].equals("sha224") &&
				!breakdown[0].equals("sha256") && !breakdown[0].equals("sha384") &&
				!breakdown[0].equals("sha512") && !breakdown[0].equals("all")) ||
				(!breakdown[1].equals("anonymous") && !breakdown[1].equals("rsa") &&
				!breakdown[1].equals("dsa") && !breakdown[1].equals("ecdsa") &&
				!breakdown[1].equals("all")))
				throw new ConfigException(202, "Invalid TLS12SignatureAlgorithms value '" + algs[i] + "'.");
		}
		return config;
	}

	private String checkTls13SignatureAlgorithms(String config)
	{	if(config == null)
			return "";
		config = config.trim();
		if(config.length() == 0)
			return "";
		// Each entry is tested with contains against the default list, so it must occur within
		// that text; the first entry that does not throws 202.
		String[] algs = StringUtil3.split(config, ",", true, false);
		for(int i = 0; i < algs.length; i++)
			if(!"rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512"
				.contains(algs[i]))
				throw new ConfigException(202, "Invalid TLS13SignatureAlgorithms value '" + algs[i] + "'.");
		return config;
	}

	private String checkSupportedGroups(String config, boolean bInclude13Grps)
	{	if(config == null)
			return "";
		config = config.trim();
		if(config.length() == 0)
			return "";
		String[] grps = StringUtil3.split(config, ",", true, false);
		// Example: "ffdhe_2048" passes for the TLS 1.3 lists but throws 202 for TLS 1.2, whose
		// list holds only the three ecdhe names.
		String supportedGroups = bInclude13Grps ? "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192" :
			"ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		for(int i = 0; i < grps.length; i++)
			if(!supportedGroups.contains(grps[i]))
				throw new ConfigException(202, "Invalid TLSSupportedGroups value '" + grps[i] + "'.");
		return config;
	}

	/**
	 * Takes a SOCKS proxy from the system proxy settings, if there is one.
	 */
	private void detectSystemProxy()
	throws ConfigException
	{	if(!ProxyConfig.isProxyEnabledInRegistry(raiseProxyReadErrors))
			return;

		// The system proxy string is split at semicolons; only tokens starting with "socks=" are
		// used, and the last such token wins. Example: "http=h1:80;socks=h2:1080" gives host h2
		// and port 1080.
		StringTokenizer st = new StringTokenizer(ProxyConfig.readProxyServerFromRegistry(raiseProxyReadErrors), ";");
		String host = "";
		int port = -1;
		String token;
		int firstIndex, proxyTypeColon;
		while(st.hasMoreTokens())
		{	token = st.nextToken();
			firstIndex = token.indexOf("=");
			proxyTypeColon = token.indexOf(":");
			// The host is taken between '=' and the first ':' of the token. A port that is not a
			// number makes Integer.parseInt throw NumberFormatException.
			if((firstIndex > -1) && (proxyTypeColon > -1))
			{	if(token.startsWith("socks="))
				{	host = StringUtil3.substring(token, firstIndex+1, proxyTypeColon);
					port = Integer.parseInt(StringUtil3.substring(token ,proxyTypeColon+1).trim());
				}
			}
		}
		// Nothing changes unless both a host and a port were found; the type is then set to 3,
		// which onSocketConnected handles with the SOCKS5 greeting.
		if((host.length() > 0) && (port > -1))
		{	firewall.setHost(host);
			firewall.setPort(port);
			firewall.setType(3);
		}
	}

	public boolean isAuthenticated()
	{	return authenticated;
	}

	public void setAuthenticated(boolean value)
	{	authenticated = value;
	}

	/**
	 * @return True if the state is disconnectedState.
	 */
	public boolean isDisconnected()
	{	return connectionState == disconnectedState;
	}

	/**
	 * @return True if the state is connectedState.
	 */
	public boolean isConnected()
	{	return connectionState == connectedState;
	}

	/**
	 * The value is always stored but applied to the transport only while connected;
	 * completeConnection applies the stored value when the connection is made.
	 */
	public void setReadEnabled(boolean readEnabled)
	{	synchronized(lock)
		{	this.readEnabled = readEnabled;
			if(connectionState == connectedState)
				socketConnection.setReadEnabled(readEnabled);
		}
	}

	public boolean isReadEnabled()
	{	return readEnabled;
	}

	/**
	 * Applied to the transport only while connected; otherwise applyConnectionSettings installs it
	 * when the connection completes.
	 */
	public void setLineDelimiter(byte[] delimiter)
	{	synchronized(lock)
		{	lineDelimiter = StringUtil3.copyOf(delimiter);
			if(connectionState == connectedState)
				socketConnection.setLineDelimiter(lineDelimiter);
		}
	}

	public byte[] getLineDelimiter()
	{	return lineDelimiter;
	}

	/**
	 * Disconnects, ignoring an error in doing so.
	 */
	void closeConnection()
	{	try
		{	changeConnection(false, false);
		}
		catch(ConfigException e)
		{
		}
	}

	/**
	 * Sends the data; null or empty data is ignored.
	 */
	public void send(byte[] data) throws ConfigException
	{	if(data == null || data.length == 0)
			return;

		send(data, 0,  data.length);
	}

	/**
	 * Sends part of the data to the connected host.
	 */
	public void send(byte[] data, int offset, int count)
		throws ConfigException
	{	pendingSend = false;
		// Null data or a zero count returns before the connected check, so such a call never
		// throws.
		if(data == null || count == 0)
			return;

		synchronized(lock)
		{	if(connectionState != connectedState)
				throw new ConfigException(1117, "Action impossible while not connected.");

			// Time the send when a timeout is set.
			boolean restoreTimeout = (this.timeout > 0 && lastTouched == 0L);
			// Like setConnected, this times the send only if no timer runs yet, and clears that
			// timer afterwards.
			if(restoreTimeout)
				resetTimer();

			try
			{	socketConnection.send(data, offset, count);
			}
			finally
			{	if(restoreTimeout)
				{	lastTouched = 0L;
					if(synchronousConnect)
						dispatchEvents();
				}
			}
		}
	}

	/**
	 * Sends the data in blocks of at most maxChunk bytes.
	 */
	void sendChunked(byte[] data, int offset, int count, int byteDimension, int maxChunk)
		throws ConfigException
	{	synchronized(lock)
		{	int chunk;
			// The connected check repeats before every block, so a drop midway throws after the
			// earlier blocks have gone out. Example: 150000 bytes with the 65536 default go out as
			// 65536, 65536 and 18928.
			while(count > 0)
			{	if(connectionState != connectedState)
					throw new ConfigException(1117, "Action impossible while not connected.");
				chunk = count > maxChunk ? maxChunk : count;
				socketConnection.sendChunk(data, offset, chunk, byteDimension);
				offset += chunk;
				count -= chunk;
			}
		}
	}

	void sendChunked(byte[] data, int byteDimension) throws ConfigException
	{	sendChunked(data, 0, data.length, byteDimension, 65536);
	}

	void sendChunked(byte[] file, int offset, int count, int byteDimension) throws ConfigException
	{	sendChunked(file, offset, count, byteDimension, 65536);
	}

	/**
	 * Unlike the other read settings, this reaches the transport at once, even before connecting;
	 * the SOCKS handshakes change the transport's value, and applyConnectionSettings restores this
	 * one.
	 */
	public void setMaxLineLength(int size)
	{	synchronized(lock)
		{	maxLineLength = size;
			socketConnection.setMaxLineLength(size);
		}
	}

	/**
	 * @see #setMaxLineLength(int)
	 */
	public int getMaxLineLength()
	{	return maxLineLength;
	}

	/**
	 * Always false; the matching setter takes the lock but stores nothing.
	 */
	public boolean isUseHttpPolicyFileMethod()
	{	return false;
	}

	public void setUseHttpPolicyFileMethod(boolean value)
	{	synchronized(lock)
		{

		}
	}

	/**
	 * Socket options here are stored on the transport under the lock; their getters read the
	 * transport without it.
	 */
	public void setLinger(boolean value) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setLinger(value);
		}
	}

	/**
	 * @see #setLinger(boolean)
	 */
	public boolean isLinger()
	{	return socketConnection.isLinger();
	}

	public void setLingerTime(int value) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setLingerTime(value);
		}
	}

	/**
	 * @see #setLingerTime(int)
	 */
	public int getLingerTime()
	{	return socketConnection.getLingerTime();
	}

	public void setTcpNoDelay(boolean enabled) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setTcpNoDelay(enabled);
		}
	}

	/**
	 * @see #setTcpNoDelay(boolean)
	 */
	public boolean isTcpNoDelay()
	{	return socketConnection.isTcpNoDelay();
	}

	public void setTcpKeepAlive(boolean keepAlive) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setTcpKeepAlive(keepAlive);
		}
	}

	public boolean isTcpKeepAlive()
	{	return socketConnection.isTcpKeepAlive();
	}

	public void setKeepAliveTime(int value) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setKeepAliveTime(value);
		}
	}

	public int getKeepAliveTime()
	{	return socketConnection.getKeepAliveTime();
	}

	public void setKeepAliveInterval(int value) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setKeepAliveInterval(value);
		}
	}

	public int getKeepAliveInterval()
	{	return socketConnection.getKeepAliveInterval();
	}

	public void setInBufferSize(int size)
	throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setInBufferSize(size);
		}
	}

	/**
	 * @see #setInBufferSize(int)
	 */
	public int getInBufferSize()
	{	return socketConnection.getInBufferSize();
	}

	public void setOutBufferSize(int size) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setOutBufferSize(size);
		}
	}

	/**
	 * @see #setOutBufferSize(int)
	 */
	public int getOutBufferSize()
	{	return socketConnection.getOutBufferSize();
	}

	/**
	 * @param maxTransferRate
	 *          Maximum bytes per second.
	 */
	void setMaxTransferRate(long maxTransferRate) throws ConfigException
	{	synchronized(lock)
		{	socketConnection.setMaxTransferRate(maxTransferRate);
		}
	}

	/**
	 * @see #setMaxTransferRate(long)
	 */
	long getMaxTransferRate()
	{	return socketConnection.getMaxTransferRate();
	}

	/**
	 * Only delegates to the base class; setTimeout is an alias for it.
	 */
	@Override
	public void setLevel(int timeout)
	{	super.setLevel(timeout);
	}

	public void setTimeout(int timeout) { setLevel(timeout); }

	/**
	 * @return User-Agent header line for CONNECT requests, or empty.
	 */
	private String userAgentHeader()
	{	String str = firewall.getUserAgent();
		// Example: a user agent "Tool" yields "User-Agent: Tool\r\n"; an empty value adds no
		// header.
		if(!StringUtil3.isEmpty(str))
			return "User-Agent: " + str + "\r\n";
		return "";
	}

	/**
	 * Sends the CONNECT request to an HTTP tunneling firewall.
	 */
	private void sendHttpTunnelRequest() throws ConfigException
	{	String s = "CONNECT " + remoteHost + ":" + remotePort + " " +
			"HTTP/1.0" + "\r\n";
		// The stored authorization text follows "Basic" exactly as given; nothing here encodes it.
		String auth = firewall.getAuthorization();
		if(auth.length() > 0)
			s += "Proxy-Authorization: Basic " + auth + "\r\n";
		String modifiedUserAgent = s + userAgentHeader();
		sendRaw(StringUtil3.getBytes(modifiedUserAgent.toString()));
		// Firewall data is written after the headers but before the CRLF that ends them. Example
		// for host h and port 443: "CONNECT h:443 HTTP/1.0\r\n", optional Proxy-Authorization and
		// User-Agent lines, the data, then "\r\n".
		if(firewallData.length > 0)
			sendRaw(firewallData);
		sendRaw(CRLF_BYTES);
	}

	/**
	 * Handles the response of an HTTP tunneling firewall.
	 */
	private void handleHttpTunnelResponse(byte[] data, boolean atEnd) throws ConfigException
	{	int cutoff = data.length;
		// responseHeader stays null until the first complete line arrives; partial pieces of that
		// line gather in lineBuffer.
		if(responseHeader == null)
		{	// Keep the status line.
			if(atEnd)
			{	lineBuffer.appendBytes(data, 0, data.length);
				int length = lineBuffer.length();
				// A trailing carriage return is dropped both from the stored status line and from
				// the bytes passed to onFirewallData.
				if(lineBuffer.byteAt(length - 1) == '\r')
				{	--length;
					--cutoff;
				}
				responseHeader = lineBuffer.copyRange(0, length);
			}
			else
				lineBuffer.append(data);
		}
		else if(atEnd && (data.length == 0 || data[0] == '\r'))
		{	// End of the header: check the status code.
			// Index 9 is the first status digit after "HTTP/1.x ", so "HTTP/1.0 200 OK" connects
			// while a 407 line throws 118. A status line shorter than ten bytes also throws 118.
			try
			{	if(responseHeader[9] == '2')
					onRemoteConnected();
				else
				{	throw new ConfigException(118, "Firewall error. " +
						StringUtil3.decode(responseHeader, httpErrorEncoding) + ".");
				}
			}
			catch(IndexOutOfBoundsException ioobe)
			{	throw new ConfigException(118, "Firewall error. " +
					StringUtil3.decode(responseHeader, httpErrorEncoding) + ".");
			}
		}
		// Every line, status line and headers alike, is handed to onFirewallData, which does
		// nothing in this class.
		if(cutoff == data.length)
			onFirewallData(data);
		else
			onFirewallData(StringUtil3.copyOfRange(data, 0, cutoff));
	}

	/**
	 * @return The authentication scheme for the NTLM firewall types.
	 */
	private String authScheme()
	{	return (firewall.getType() == 4) ? "NTLM" : "Negotiate";
	}

	/**
	 * Always null, so createToken receives no channel bindings.
	 */
	private Object getChannelBindings()
	{	return null;
	}

	/**
	 * Computes the NTLM/Negotiate token for the proxy.
	 * @param scheme Authentication scheme
	 * @param user User name
	 * @param password Password
	 * @param host Target host
	 * @param challenge Base64 challenge from the proxy, or empty
	 * @return The base64 token
	 */
	String computeAuthToken(String scheme, String user, String password, String host, String challenge)
	{	if(ntlmAuth == null)
		{	ntlmAuth = new HttpAuthenticator(false, useSystemSspi, extendedProtection);
			// Created on the first call only; the NTLM version and the server certificate are
			// fixed at that point.
			ntlmAuth.setUseNtlmV2(isUseNtlmV2());
			ntlmAuth.setServerCertificate(getServerCert());
		}
		// Kerberos settings are reapplied on every call, so a change takes effect with the next
		// token.
		ntlmAuth.setKerberosModuleOptions(kerberosModuleOptions);
		ntlmAuth.setKerberosRealm(kerberosRealm);
		ntlmAuth.setKerberosKdc(kerberosKdc);
		ntlmAuth.setAutoSetKerberosProps(autoSetKerberosProps);
		try
		{	ntlmAuth.setNoLmResponse(noLmResponseNtlmV1);
			// The first request passes an empty challenge; later calls pass the text collected
			// from Proxy-Authenticate.
			byte[] bytes = StringUtil3.base64Decode(StringUtil3.getAsciiBytes(challenge));
			byte[] ntlmResponse = ntlmAuth.createToken(
				scheme, user, domain, password, host, bytes, getChannelBindings());
			if(ntlmResponse == null)
				return "";
			// CRLF sequences in the encoded text are removed so the token fits on one header line,
			// and a null token becomes empty. Any failure is rethrown as ConfigException with code
			// 0.
			return StringUtil3.getAsciiString(StringUtil3.base64Encode(ntlmResponse)).replaceAll("\r\n", "");
		}
		catch(Exception e)
		{	throw new ConfigException(0, ConfigException.describe(e));
		}
	}

	/**
	 * Writes straight to the transport, bypassing send's connected check and timer; the handshakes
	 * need this because the state is still connecting while they run.
	 */
	protected void sendRaw(byte[] data)
	{	socketConnection.send(data);
	}

	/**
	 * Sends the first CONNECT request to an NTLM/Negotiate firewall.
	 */
	private void sendNtlmRequest() throws ConfigException
	{	String userName = firewall.getUser();
		// The first CONNECT carries a token computed from an empty challenge; handleNtlmResponse
		// sends the second CONNECT, answering the proxy's challenge.
		String hostName = getRemoteHost();

		String token = computeAuthToken(authScheme(),
			userName, firewall.getPassword(), hostName,
			"");

		String algorithm = authScheme();
		String connectString =
			"CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n" +
			"Proxy-Authorization: " + algorithm + " " + token + "\r\n" +
			"Proxy-Connection: Keep-Alive" + "\r\n" +
			userAgentHeader() + "\r\n";

		// The header block already ends with its blank line, so any firewall data follows the
		// complete request.
		sendRaw(StringUtil3.getBytes(connectString.toString()));
		if(firewallData.length > 0)
			sendRaw(firewallData);

		// Step 1 makes handleNtlmResponse expect the status line next.
		protocolStep = 1;
	}

	/**
	 * Sends the first CONNECT request to a digest firewall.
	 */
	private void sendDigestRequest() throws ConfigException
	{	String s = "CONNECT " + remoteHost + ":" + remotePort + " " +
			"HTTP/1.0" + "\r\n";
		// This first request carries no credentials; it only draws the proxy's digest challenge,
		// which step 4 of handleDigestResponse answers.
		s += "Host: " + remoteHost + ":" + remotePort + "\r\n";
		s += "Content-Length: 0" + "\r\n";
		s += "Proxy-Connection: Keep-Alive" + "\r\n";
		s += "Pragma: no-cache" + "\r\n";
		s += userAgentHeader() + "\r\n";

		sendRaw(StringUtil3.getBytes(s.toString()));
		if(firewallData.length > 0)
			sendRaw(firewallData);

		protocolStep = 1;
	}

	/**
	 * Handles the responses of a digest firewall.
	 */
	private void handleDigestResponse(byte[] data, boolean atEnd)
	{	responseBuffer.append(data);
		// In single-line mode a partial line is only buffered. Once the body is read raw, with
		// single-line mode off, every piece is processed.
		if(!atEnd && socketConnection.isSingleLineMode())
			return;

		// Steps: 1 status line, 2 headers, 3 body, 4 send the digest answer, 5 check its status, 6
		// connected, 7 chunk length line.
		switch(protocolStep)
		{	// Status line of the first response
			case 1:
			{	String str = responseBuffer.asString();
				int secondSpace = str.indexOf(" ");
				int thirdSpace = str.indexOf(" ", secondSpace + 1);
				// The status code is the text between the first two spaces: "HTTP/1.1 407 Proxy
				// Authentication Required" gives 407.
				String statusCodeString = str.substring(secondSpace + 1, thirdSpace);
				String statusMessage = str.substring(thirdSpace + 1);
				int statusCode = Integer.parseInt(statusCodeString.trim());
				// 401, 407 or any 2xx continues; anything else disconnects, reports a firewall
				// error and throws 118.
				if(statusCode != 401 && statusCode != 407 && statusCodeString.charAt(0) != '2')
				{	changeConnection(false, false);
					fireFirewallError(118, str);
					String s = "Firewall error while attempting digest authentication. Expected " +
						"401 or 407 but got: " + statusCode + " " + statusMessage;
					throw new ConfigException(118, s);
				}
				responseBuffer.clear();
				if(statusCodeString.charAt(0) == '2')
				{	// No authentication needed.
					// A 2xx answer means the proxy opened the tunnel at once: the saved line
					// settings come back and the connection completes without credentials.
					protocolStep = 6;
					socketConnection.setSingleLineMode(savedReadEnabled);
					socketConnection.setLineDelimiter(savedWriteEnabled);
					onRemoteConnected();
					break;
				}
				protocolStep = 2;
				break;
			}
			// Headers of the first response
			case 2:
			{	String str = responseBuffer.asString();
				// An empty line ends the headers. A chunked body is read line by line at step 7;
				// any other body switches the transport to raw data for step 3, and an empty body
				// jumps to step 4 through a recursive call with no data.
				if(str.length() == 0)
				{	if(chunkedEncoding)
					{	protocolStep = 7;
						break;
					}
					protocolStep = 3;
					socketConnection.setSingleLineMode(false);
					socketConnection.setLineDelimiter(EMPTY_BYTES);
					if(contentLength == 0)
					{	protocolStep = 4;
						handleDigestResponse(EMPTY_BYTES, true);
						break;
					}
				}

				String headerName = HeaderParser.getName(str);
				String headerValue = HeaderParser.getValue(str);

				// Content-Length resets the count and turns chunked mode off; a value that is not
				// a number throws NumberFormatException.
				if(headerName.equalsIgnoreCase("Content-Length"))
				{	contentLength = Integer.parseInt(headerValue.trim());
					bytesRead = 0;
					chunkedEncoding = false;
					break;
				}
				// Only a digest challenge is parsed; other schemes in Proxy-Authenticate are
				// ignored.
				if(headerName.equalsIgnoreCase("Proxy-Authenticate"))
				{	if(headerValue.toLowerCase().trim().startsWith("digest"))
						digestAuth.parseChallenge(headerValue);
					break;
				}
				if(headerName.equalsIgnoreCase("Transfer-Encoding") &&
					headerValue.length() > 0 && headerValue.equalsIgnoreCase("Chunked"))
					chunkedEncoding = true;
				break;
			}
			// Skip the body of the first response
			case 3:
				// Counts body bytes. Example: Content-Length 120 delivered as 100 and then 20
				// bytes moves on with the second piece.
				bytesRead += data.length;
				if(!chunkedEncoding && bytesRead < contentLength)
					break;
				// In chunked mode, two bytes are added per piece while the chunk is unfinished; a
				// full chunk returns to step 7 for the next length line.
				if(chunkedEncoding)
				{	if(bytesRead < contentLength)
					{	bytesRead += 2;
						break;
					}
					protocolStep = 7;
					break;
				}
				// A non-chunked body that has been fully read falls through to step 4 in the same
				// call.
				protocolStep = 4;
				// falls through
			// Send the digest response
			case 4:
			{	digestAuth.setCredentials(firewall.getUser(), firewall.getPassword());
				// The second CONNECT repeats the request with an Authorization value computed from
				// the stored challenge and the firewall credentials.
				digestAuth.setRequest("CONNECT", firewall.getRequestUri(), EMPTY_BYTES);
				String dat = digestAuth.getAuthorization();
				sendRaw(StringUtil3.getBytes("CONNECT " + getRemoteHost() + ":" + getRemotePort() + " " +
					"HTTP/1.0" + "\r\n" +
					"Content-Length: 0" + "\r\n" +
					"Proxy-Connection: Keep-Alive" + "\r\n" +
					"Pragma: no-cache" + "\r\n" +
					"Proxy-Authorization: " + dat + "\r\n" +
					userAgentHeader() + "\r\n"));
				protocolStep = 5;
				break;
			}
			// Check whether access was granted
			case 5:
			{	String str = responseBuffer.asString();
				int secondSpace = str.indexOf(" ");
				int thirdSpace = str.indexOf(" ", secondSpace + 1);
				String statusCodeString = str.substring(secondSpace + 1, thirdSpace);
				String statusMessage = str.substring(thirdSpace + 1);
				// Any non-2xx answer to the authenticated request disconnects, reports through
				// fireFirewallError and throws 118.
				if(statusCodeString.charAt(0) != '2')
				{	changeConnection(false, false);
					fireFirewallError(118, lineBuffer.asString());
					String s = "Firewall error after digest authentication. Expected a " +
						"status code beginning with 2 but got: " + statusCodeString + " " + statusMessage;
					throw new ConfigException(118, s);
				}
				responseBuffer.clear();

				protocolStep = 6;
				// Restores the single-line mode and delimiter saved before the handshake, then
				// completes the connection.
				socketConnection.setSingleLineMode(savedReadEnabled);
				socketConnection.setLineDelimiter(savedWriteEnabled);
				onRemoteConnected();
				break;
			}
			// Length line of a chunk
			case 7:
				// The chunk length line is hex, so "1a" gives 26. A zero chunk ends the body: raw
				// mode returns and step 4 runs on the next call. A value that does not parse
				// throws 118.
				try
				{	contentLength = Integer.parseInt(responseBuffer.asString().trim(), 16);
					bytesRead = 0;
					if(contentLength == 0) // last chunk
					{	socketConnection.setSingleLineMode(false);
						socketConnection.setLineDelimiter(EMPTY_BYTES);
						protocolStep = 4;
						break;
					}
					protocolStep = 3;
					break;
				}
				catch(Exception ce)
				{	throw new ConfigException(118,
						"Failed to parse trunked length: " + ConfigException.describe(ce));
				}
			default:
				break;
		}
		// The buffer is cleared after every step, so each call sees only its own line or piece.
		responseBuffer.clear();
	}

	/**
	 * Handles the responses of an NTLM/Negotiate firewall.
	 */
	private void handleNtlmResponse(byte[] data, boolean atEnd)
	{	responseBuffer.append(data);
		// Only complete lines are processed, with partial data waiting in responseBuffer; an empty
		// complete line marks the end of a header block.
		if(!atEnd)
			return;

		// Steps: 1 status line, 2 headers, 3 body, 4 status of the authenticated request, 5 wait
		// for the end of the headers, 6 chunk length line.
		switch(protocolStep)
		{	// Status line of the first response
			case 1:
			{	String s = responseBuffer.asString();
				int secondSpace = s.indexOf(" ");
				int thirdSpace = s.indexOf(" ", secondSpace + 1);
				String statusCodeString = s.substring(secondSpace + 1, thirdSpace);
				String statusName = s.substring(thirdSpace + 1);
				int statusCode = Integer.parseInt(statusCodeString.trim());
				if(statusCode != 401 && statusCode != 407 && statusCodeString.charAt(0) != '2')
				{	changeConnection(false, false);
					fireFirewallError(118, s);
					s = "Firewall error while attempting NTLM authentication. Expected " +
						"401 or 407 but got: " + statusCode + " " + statusName;
					throw new ConfigException(118, s);
				}
				responseBuffer.clear();
				// A 2xx skips authentication and waits at step 5 for the blank line; 401 or 407
				// goes on to read the challenge headers.
				protocolStep = statusCodeString.charAt(0) == '2' ? 5 : 2;
				return;
			}
			// Headers of the first response; keep the challenge
			case 2:
			{	String s = responseBuffer.asString();
				String header = HeaderParser.getName(s);
				String headerValue = HeaderParser.getValue(s);

				if(header.equalsIgnoreCase("Content-Length"))
				{	contentLength = Integer.parseInt(headerValue.trim());
					bytesRead = 0;
				}
				else if(header.equalsIgnoreCase("Proxy-Authenticate"))
				{	String scheme = authScheme();
					// Only a value starting with the scheme name and a space, in any letter case,
					// is taken. For NTLM, "NTLM abc" stores "abc" in lineBuffer, while a bare
					// "NTLM" is too short and stores nothing.
					if(headerValue.length() > scheme.length() + 1 && headerValue.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1))
						lineBuffer.append(headerValue.substring(scheme.length() + 1));
				}
				else if(header.equalsIgnoreCase("Transfer-Encoding") && headerValue.length() > 0
					&& headerValue.equalsIgnoreCase("Chunked"))
					chunkedEncoding = true;

				// The blank line ends the headers: a chunked body goes to step 6 for its first
				// length line, any other body to step 3.
				if(atEnd && data.length == 0)
					protocolStep = chunkedEncoding ? 6 : 3;

				responseBuffer.clear();
				// With no body to read, execution leaves the switch and runs the skip-and-answer
				// code below at once; otherwise the method waits for body lines.
				if(protocolStep == 3 && contentLength == 0)
					break;
				return;
			}
			// Body of the first response
			case 3:
				// Body lines leave the switch and reach the counting code below.
				break;
			// Check whether access was granted
			case 4:
			{	String s = responseBuffer.asString();
				int secondSpace = s.indexOf(" ");
				int thirdSpace = s.indexOf(" ", secondSpace + 1);
				String statusCodeString = s.substring(secondSpace + 1, thirdSpace);
				String statusName = s.substring(thirdSpace + 1);

				// Any non-2xx answer to the authenticated CONNECT disconnects, reports a firewall
				// error and throws 118.
				if(statusCodeString.charAt(0) != '2')
				{	changeConnection(false, false);
					fireFirewallError(118, lineBuffer.asString());
					s = "Firewall error after NTLM authentication. Expected a " +
						"status code beginning with 2 but got: " + statusCodeString + " " + statusName;
					throw new ConfigException(118, s);
				}
				responseBuffer.clear();
				protocolStep = 5;
				return;
			}
			// Connected once the header has ended
			case 5:
				responseBuffer.clear();
				// Header lines after the 2xx are discarded; the blank line that ends them
				// completes the connection.
				if(atEnd && data.length == 0)
					onRemoteConnected();
				return;
			// Length line of a chunk
			case 6:
				// Chunk sizes are hex. An empty line is skipped, and a value that is not hex makes
				// parseInt throw.
				if(responseBuffer.length() > 0)
				{	contentLength = Integer.parseInt(responseBuffer.asString().trim(), 16);
					bytesRead = 0;
					protocolStep = 3;
				}
				responseBuffer.clear();
				return;
			default:
				return;
		}

		// Skip the body, then answer the challenge.
		bytesRead += responseBuffer.length() + 2;
		responseBuffer.clear();
		// Each line counts two extra bytes for its stripped line break. Example: Content-Length 10
		// with one 8-byte line gives 8 + 2 = 10, which is enough. A finished chunk of non-zero
		// size returns to step 6 for the next size line.
		if(bytesRead >= contentLength)
		{	if(chunkedEncoding && contentLength > 0)
				protocolStep = 6;
			else
			{	String token = computeAuthToken(authScheme(),
					firewall.getUser(), firewall.getPassword(),
					getRemoteHost(), lineBuffer.asString());
				// The second CONNECT answers the stored challenge; the counters are cleared for
				// the next response, and step 4 checks its status.
				sendRaw(StringUtil3.getBytes("CONNECT " + getRemoteHost() +
					":" + getRemotePort() + " " +
					"HTTP/1.0" + "\r\n" +
					"Proxy-Authorization: " + authScheme() + " " +
					token + "\r\n" +
					"Proxy-Connection: Keep-Alive" + "\r\n" +
					userAgentHeader() + "\r\n"));
				chunkedEncoding = false;
				contentLength = 0;
				bytesRead = 0;
				protocolStep = 4;
			}
		}
	}

	private void sendSocks4Request() throws ConfigException
	{	byte[] bytes = encodeAddress(remoteHost);
		// Type byte 1 marks a dotted IPv4 address. A host name is resolved first, and remoteHost
		// then keeps the resolved address; a failure throws 118, which sendSocks4aRequest catches
		// to send the name instead.
		if(bytes[0] != 1)
		{	try
			{	remoteHost = ArrayUtil.resolveHost(remoteHost, isUseIPv6());
				bytes = encodeAddress(remoteHost);
			}
			catch(Exception e)
			{	throw new ConfigException(118, "Firewall error. Only resolved ip addresses are accepted.");
			}
		}
		byte[] userNameAsBytes = StringUtil3.getBytes(firewall.getUser());
		// Layout: version 4, command 1, port high and low bytes, four address bytes, the user name
		// and a zero terminator. Example: user "bob" and port 8080 give 12 bytes starting 4, 1,
		// 0x1F, 0x90.
		byte[] connectData = new byte[9 + userNameAsBytes.length];
		connectData[0] = 4;
		connectData[1] = 1;
		connectData[2] = (byte)(remotePort >> 8);
		connectData[3] = (byte)(remotePort & 0xff);
		// Skips the type byte from encodeAddress and copies just the four octets.
		System.arraycopy(bytes, 1, connectData, 4, 4);
		System.arraycopy(userNameAsBytes, 0, connectData, 8, userNameAsBytes.length);

		// NULL TERMINATOR
		connectData[connectData.length - 1] = 0;

		sendRaw(connectData);
	}

	/**
	 * Reads the reply that onSocketConnected sized with a maximum line length of 8. Code 90 in
	 * byte 1 completes the connection; any other code throws 118 with the message from
	 * socks4ReplyMessages, or "<not known>" when the code falls outside the table.
	 */
	private void handleSocks4Response(byte[] data, boolean atEnd) throws ConfigException
	{	if(data[1] == 90)
		{	onRemoteConnected();
			return;
		}
		String err;
		try
		{	err = data[1] + ": " + socks4ReplyMessages[data[1] - 90];
		}
		catch(ArrayIndexOutOfBoundsException E)
		{	err = data[1] + ": <not known>";
		}
		throw new ConfigException(118, "Firewall error. " + err + ".");
	}

	/**
	 * SOCKS4 request, falling back to SOCKS4a with the host name when the
	 * address cannot be resolved.
	 */
	private void sendSocks4aRequest() throws ConfigException
	{	try
		{	sendSocks4Request();
		}
		catch(ConfigException ce)
		{	if(ce.getCode() != 118)
				throw ce;
			byte[] userNameAsBytes = StringUtil3.getBytes(firewall.getUser());
			byte[] bytes = encodeAddress(remoteHost);
			int n = bytes.length;
			// Example: user "bob" and host "mail.test" (encoded as 11 bytes) give 8 + 3 + 1 + 9 +
			// 1 = 22 bytes.
			byte[] connectData = new byte[8 + userNameAsBytes.length + 1 + (n - 2) + 1];
			connectData[0] = 4;
			connectData[1] = 1;
			connectData[2] = (byte)(remotePort >> 8);
			connectData[3] = (byte)(remotePort & 0xff);
			connectData[6] = 0;
			connectData[5] = 0;
			connectData[4] = 0;
			connectData[7] = 1;
			System.arraycopy(userNameAsBytes, 0, connectData, 8, userNameAsBytes.length);
			connectData[8 + userNameAsBytes.length] = 0;
			// bytes carries the type and length prefix from encodeAddress, so copying from index 2
			// takes only the name.
			System.arraycopy(bytes, 2, connectData, 9 + userNameAsBytes.length, n - 2);
			connectData[connectData.length - 1] = 0;
			sendRaw(connectData);
		}
	}

	private void sendSocks5Greeting() throws ConfigException
	{	byte[] greeting = new byte[4];
		greeting[0] = 5;
		// Offers two methods; the proxy's choice arrives in the 2-byte reply that step 1 reads.
		greeting[1] = 2;
		greeting[2] = 0; // METHOD == NO AUTHENTICATION
		greeting[3] = 2; // METHOD == USERNAME/PW
		sendRaw(greeting);
	}

	private void sendSocks5Auth() throws ConfigException
	{	byte[] user = StringUtil3.getBytes(firewall.getUser());
		byte[] pass = StringUtil3.getBytes(firewall.getPassword());
		// Username/password request: version 1, then the length-prefixed user, then the
		// length-prefixed password. Example: "bob" and "pw" give 8 bytes: 1, 3, b, o, b, 2, p, w.
		// Each length byte holds only the low eight bits of its length.
		byte[] userConnectData = new byte[1 + 1 + user.length + 1 + pass.length];
		userConnectData[0] = 1;
		userConnectData[1] = (byte)user.length;
		System.arraycopy(user, 0, userConnectData, 2, user.length);
		userConnectData[2 + user.length] = (byte)pass.length;
		System.arraycopy(pass, 0, userConnectData, 2 + user.length + 1, pass.length);
		sendRaw(userConnectData);
	}

	/**
	 * Encodes a SOCKS address: type 1 with four bytes for a dotted IPv4
	 * address, otherwise type 3 with the length and the name.
	 */
	private byte[] encodeAddress(String address)
	{	StringTokenizer octets = new StringTokenizer(address, ".");
		int count;
		byte[] s = new byte[5];
		s[0] = 1;
		// Parses up to four numeric dot-separated parts into bytes 1 to 4. count ends at 6 when a
		// part is not a number or a fifth part appears, and stays 1 for input with no parts.
		for(count = 1; octets.hasMoreTokens(); )
		{	try
			{	if(count <= 4)
					s[count++] = (byte)Integer.parseInt(octets.nextToken().trim());
				else
				{	count = 6;
					break;
				}
			}
			catch(NumberFormatException ex)
			{	count = 6;
				break;
			}
		}
		if(count == 1 || count == 6)
		{	int length = (byte)address.length();
			s = new byte[length + 2];
			s[0] = 0x3;
			s[1] = (byte)length;
			System.arraycopy(StringUtil3.getBytes(address), 0, s, 2, length);
		}
		return s;
	}

	private void sendSocks5Command() throws ConfigException
	{	socksAddressBuffer = null;
		// A null buffer tells handleSocks5Address that no address needs collecting. The reply
		// header is read in 5-byte pieces: version, reply code, reserved, address type and the
		// first address byte.
		socketConnection.setMaxLineLength(5);
		// A bind clears the local and remote address, so handleSocks5Address can tell the first
		// reply (stored as local while localHost is empty) from the second.
		if(socksResolveRemote)
		{	localHost = "";
			localPort = 0;
			remoteHost = "";
			remotePort = 0;
			sendSocks5Bind();
		}
		else
			sendSocks5Connect();
	}

	private void sendSocks5Connect() throws ConfigException
	{	byte[] arrRemote = encodeAddress(remoteHost);
		int nLen = arrRemote.length;
		byte[] finalArr = new byte[5 + nLen];
		finalArr[0] = 5;
		finalArr[1] = 1;
		finalArr[2] = 0;
		System.arraycopy(arrRemote, 0, finalArr, 3, nLen);
		finalArr[3 + nLen] = (byte)(remotePort >> 8);
		finalArr[4 + nLen] = (byte)(remotePort & 0xff);
		sendRaw(finalArr);
	}

	private void sendSocks5Bind() throws ConfigException
	{	byte[] arrRemote = encodeAddress("0.0.0.0");
		int nLen = arrRemote.length;
		byte[] finalArr = new byte[5 + nLen];
		finalArr[0] = 5;
		finalArr[1] = 2; // COMMAND == BIND
		finalArr[2] = 0; // RESERVED
		System.arraycopy(arrRemote, 0, finalArr, 3, nLen);
		finalArr[3 + nLen] = 0;
		finalArr[4 + nLen] = 0;
		sendRaw(finalArr);
	}

	/**
	 * Prepares to read the rest of the address in a SOCKS5 reply.
	 */
	private void handleSocks5AddressType(byte addressType, byte addressLength) throws ConfigException
	{	String addr;
		byte nAdd;
		// addressLength is the first address byte, already read. IPv4: it is the first octet, so 3
		// octets and 2 port bytes remain (5). Name: it is the length, so the name plus the port
		// remain. IPv6: it is the first of 16 bytes, so 15 plus 2 remain (17). Any other type
		// throws 118.
		switch(addressType)
		{	case 1:
				addr = (addressLength & 0xff) + ".";
				nAdd = 5;
				break;
			case 3:
				addr = "";
				nAdd = (byte)(addressLength + 2);
				break;
			case 4:
				addr = StringUtil3.toHex(addressLength) + ":";
				nAdd = 17;
				break;
			default:
				throw new ConfigException(118, "Firewall error. " +
					StringUtil3.bytesToText(responseHeader) + ".");
		}
		// Only a bind keeps the prefix, for example "10." for first octet 10; for a connect the
		// buffer stays null.
		if(socksResolveRemote)
			socksAddressBuffer = addr;
		protocolStep = 4;
		// The next read is sized to the rest of the reply, which step 4 handles.
		socketConnection.setMaxLineLength(nAdd);
	}

	/**
	 * Reads the address and port of a SOCKS5 reply. The first reply holds the
	 * local address; a later one the remote address.
	 */
	private void handleSocks5Address(byte[] data) throws ConfigException
	{	if(socksAddressBuffer == null)
		{	onRemoteConnected();
			return;
		}
		int port;
		try
		{	int i;
			if(socksAddressBuffer.endsWith("."))
			{	i = 3;
				socksAddressBuffer += (data[0] & 0xff) + "." +
					(data[1] & 0xff) + "." + (data[2] & 0xff);
			}
			else if(socksAddressBuffer.length() == 0)
			{	i = data.length - 2;
				socksAddressBuffer = StringUtil3.rangeToString(data, 0, i);
			}
			else
			{	for(i = 0; i < 15; ++i)
				{	socksAddressBuffer += StringUtil3.toHex(data[i]);
					if(i < 14)
						socksAddressBuffer += ":";
				}
			}
			port = ((data[i] & 0xff) << 8) | (data[i + 1] & 0xff);
		}
		catch(Exception ce)
		{	throw new ConfigException(118, "Firewall error. " +
				StringUtil3.bytesToText(responseHeader) + ".");
		}

		// The first bind reply fills the local address and goes back to step 3 for the second
		// reply; that one fills the remote address and completes the connection.
		if(localHost.length() == 0)
		{	localHost = socksAddressBuffer;
			localPort = port;
			protocolStep = 3;
		}
		else
		{	remoteHost = socksAddressBuffer;
			remotePort = port;
			onRemoteConnected();
		}
		// Cleared so the next reply starts from the prefix that handleSocks5AddressType sets.
		socksAddressBuffer = null;
	}

	/**
	 * Steps: 1 method choice, 2 login result, 3 reply header, 4 rest of the address. Each step
	 * reads byte 1 of the piece the transport delivers.
	 */
	private void handleSocks5Response(byte[] data, boolean atEnd) throws ConfigException
	{	switch(protocolStep)
		{	case 1:
				// Check auth method
				if(data[1] == 2)
				{	protocolStep = 2;
					sendSocks5Auth();
				}
				else if(data[1] == (byte)0)
				{	protocolStep = 3;
					sendSocks5Command();
				}
				else if(data[1] == (byte)-1)
				{	protocolStep = 0;
					throw new ConfigException(118, "Firewall error. " +
						"Authentication method not accepted by server.");
				}
				else
					throw new ConfigException(118, "Firewall error. " +
						"Authentication method not accepted by server.");
				break;
			// Login status 0 accepts the credentials; any other value rejects the user with error
			// 118.
			case 2:
				// Check UN/PW
				if(data[1] == (byte)0)
				{	protocolStep = 3;
					sendSocks5Command();
				}
				else
					throw new ConfigException(118, "Firewall error. User " +
						firewall.getUser() + " not accepted.");
				break;
			case 3:
				// Reply code 0 moves on to the address. Any other code maps through
				// socks5ReplyMessages: 5 gives "Connection refused.", and a code outside the table
				// gives "Unassigned".
				if(data[1] == (byte)0)
				{	handleSocks5AddressType(data[3], data[4]);
					break;
				}
				String err;
				try
				{	err = data[1] + ": " + socks5ReplyMessages[data[1]];
				}
				catch(ArrayIndexOutOfBoundsException E)
				{	err = data[1] + ": Unassigned";
				}
				throw new ConfigException(118, "Firewall error." + err + ".");
			// Step 4 also serves a connect, where the null buffer makes handleSocks5Address
			// complete the connection at once.
			case 4:
				handleSocks5Address(data);
				break;
			default:
				break;
		}
	}

	/**
	 * Applies the saved read settings to the socket connection.
	 */
	private void applyConnectionSettings()
	{	socketConnection.setLineDelimiter(lineDelimiter);
		socketConnection.setMaxLineLength(maxLineLength);
		socketConnection.setSingleLineMode(singleLineMode);
	}

	/**
	 * Called when the socket has connected, or failed to. Starts the
	 * firewall negotiation when a firewall is used.
	 */
	void onSocketConnected(ConfigException validatorStream)
	{	if(validatorStream != null)
		{	logStatus("Remote host disconnected.", validatorStream);
			// A failed socket connect is reported as a failed connection attempt.
			setLastError((Exception)validatorStream);
			handleConnected(validatorStream);
			return;
		}
		// The connect timer stops once the socket is up.
		stopTimer();
		onConnectedInternal();

		try
		{   if(firewall != null
				&& firewall.getType() != 0 && firewall.isEnabled())
			{   savedReadEnabled = socketConnection.isSingleLineMode();
				// The transport's current line settings are saved before the handshake changes
				// them. Only the digest handshake restores them; the others end with
				// applyConnectionSettings.
				savedWriteEnabled = socketConnection.getLineDelimiter();
				socketConnection.setSingleLineMode(false);
				switch(firewall.getType())
				{	case 1:
					// HTTP
					socketConnection.setLineDelimiter(LF_BYTES);
					// HTTP tunnel: lines end at LF, and a null responseHeader makes the first line
					// the status line.
					lineBuffer.clear();
					responseHeader = null;
					sendHttpTunnelRequest();
					break;
				case 2:
					// The binary proxies read fixed-size replies with no delimiter: 8 bytes for
					// the SOCKS4 reply, 2 for the SOCKS5 method choice.
					socketConnection.setLineDelimiter(EMPTY_BYTES);
					socketConnection.setMaxLineLength(8);
					sendSocks4Request();
					break;
				case 3:
					// Step 1 makes the first reply the method choice.
					protocolStep = 1;
					socketConnection.setLineDelimiter(EMPTY_BYTES);
					socketConnection.setMaxLineLength(2);
					sendSocks5Greeting();
					break;
				// NTLM/Negotiate and digest read the proxy's reply line by line in single-line
				// mode.
				case 4:
				case 5:
					// NTLM
					socketConnection.setSingleLineMode(true);
					lineBuffer.clear();
					responseHeader = null;
					sendNtlmRequest();
					break;
				case 6:
					socketConnection.setLineDelimiter(EMPTY_BYTES);
					socketConnection.setMaxLineLength(8);
					sendSocks4aRequest();
					break;
				case 8:
					// HTTP DIGEST
					socketConnection.setSingleLineMode(true);
					lineBuffer.clear();
					responseHeader = null;
					// Clears any challenge left from an earlier connection.
					digestAuth.reset();
					sendDigestRequest();
					break;
				default:
					break;
				}
			}
			else
				onRemoteConnected();
		}
		catch (ConfigException connectException)
		{   setLastError((Exception)connectException);
			if (connectKind == 1)
				connectionState = disconnectedState;
			try
			{   socketConnection.changeConnection(false,false);
			}
			catch (ConfigException disconE)
			{
			}
		}
	}

	/**
	 * Called upon data received from the socket.
	 *
	 * @param tail
	 *          Incoming data.
	 * @param newLine
	 *          Set when a complete line was received.
	 */
	void onDataReceived(byte[] tail, boolean newLine)
	{	if(lastError != null)
			return;

		// Once connected, data either completes a pending response or goes to outputStream, and is
		// then passed on to the listeners; before that, it feeds the firewall handshake.
		boolean drop = (connectionState == connectedState);

		if(drop)
		{	if(response == null)
			{	responseBuffer.append(tail);
				// Example: expectedResponseLength 4 with pieces of 3 and 2 bytes completes at the
				// second piece, with 5 bytes; with 0, only a complete line completes the response.
				if(newLine || expectedResponseLength > 0 && responseBuffer.length() >= expectedResponseLength)
				{	if(responseEncoding == null)
						response = responseBuffer.toString();
					else
						response = StringUtil3.decode(responseBuffer.toByteArray(), responseEncoding);
					responseBuffer.clear();
					// Reading stops after each response; readResponseEncoded enables it again for
					// the next one.
					setReadEnabled(false);
				}
			}
			else
			{	try
				{	if(outputStream != null)
						outputStream.write(tail);
				}
				catch(Exception E)
				{	setLastError(E);
				}
			}

			// With a block size set, data goes out through processPendingData instead of directly.
			if(minReadBytes > 0)
			{	processPendingData(tail, newLine);
				return;
			}
			fireDataIn(tail, newLine);
			return;
		}

		try
		{	// Without a firewall, wait until the connection is complete.
			// Without an active firewall, data that arrives before the connection is reported
			// waits on the lock in 100 ms steps and then takes the connected path; it is dropped
			// if the socket changes or a disconnect starts.
			if(firewall == null
				|| firewall.getType() == 0 || !firewall.isEnabled())
			{	Socket ConnectingSocket = socketConnection.getSocket();
				do
				{	if(ConnectingSocket != socketConnection.getSocket() ||
						connectionState == disconnectingState)
						return;
					ArrayUtil.waitOn(lock, 100);
				}
				while(connectionState != connectedState);
				onDataReceived(tail, newLine);
				return;
			}

			// Every proxy type except the HTTP tunnel reports raw data here; the tunnel handler
			// reports lines itself, minus their carriage return.
			if(firewall.getType() != 1)
				onFirewallData(tail);
			switch(firewall.getType())
			{	case 1:
					handleHttpTunnelResponse(tail, newLine);
					break;
				case 2:
				case 6:
					handleSocks4Response(tail, newLine);
					break;
				case 3:
					handleSocks5Response(tail, newLine);
					break;
				case 4:
				case 5:
					handleNtlmResponse(tail, newLine);
					break;
				case 8:
					handleDigestResponse(tail, newLine);
					break;
				default:
					break;
			}
		}
		catch(ConfigException connectException)
		{   setLastError((Exception)connectException);
			if(connectKind == 1)
				connectionState = disconnectedState;
			try
			{	socketConnection.changeConnection(false,false);
			}
			catch(ConfigException disconE)
			{
			}
		}
	}

	/**
	 * Receives each piece of proxy handshake data; empty in this class.
	 */
	protected void onFirewallData(byte[] tail)
	{
	}

	/**
	 * Called upon a disconnection from the server.
	 */
	void onSocketDisconnected(ConfigException validatorStream)
	{   if(validatorStream != null)
			setLastError((Exception)validatorStream);
		// Resets the handshake stage. A drop while connecting fails the attempt with lastError, or
		// error 32000 when there is none; a drop later fires the disconnected event, and nothing
		// fires if the object is already disconnected.
		onDisconnectedInternal();
		sslStage = 0;
		if(connectionState == connectingState)
			handleConnected(lastError == null ?
				new ConfigException(32000, "Could not establish connection.") : lastError);
		else if(connectionState != disconnectedState)
			handleDisconnected(lastError);
		if(firewall != null)
			firewall.setConnected(false);
	}

	/**
	 * Called upon an error of the socket connection.
	 */
	void onSocketError(ConfigException validatorStream)
	{	if(connectionState == connectedState)
			setLastError(validatorStream);
	}

	/**
	 * Fires ready-to-send only while connected, except with firewallType 1, where the handshake
	 * must have reached stage 3.
	 */
	void onReadyToSend()
	{	int firedValue = connectionState == connectedState ? 1 : 0;
		if(firewallType == 1)
			firedValue = sslStage == 3 ? 1 : 0;
		if(firedValue != 0)
			setReadyToSend();
	}

	/**
	 * Clears the flag that setReadyToSend sets.
	 */
	void onSendBlocked()
	{	fireFromMasterThread = false;
	}

	/**
	 * Runs the SSL handshake with the external provider or the internal
	 * implementation.
	 *
	 * @param handshakeTimeout
	 *            Seconds to wait for the handshake, or 0 to return at once.
	 * @return true if the secure connection is in place.
	 * @throws ConfigException
	 *             The handshake failed.
	 */
	private boolean startSslHandshake(int handshakeTimeout) throws ConfigException
	{	synchronized(lock)
		{	if(!isNativeSsl())
			{	if(securityProvider == null)
					setSslProvider(sslProviderName);

				// The local certificate and the client certificate are handed over on every
				// handshake.
				securityProvider.setKeyStore(sslCertificate);
				securityProvider.setKeyManager(clientCertificate);

				Socket s = socketConnection.getSocket();
				// A socket that is already secured counts as done.
				if(securityProvider.isSslSocket(s))
					return true;

				// Resumption uses the session data from the last sslCallback, and only when
				// reuseSslSession is set.
				Object sessionBytes = reuseSslSession ? serverCertificates : null;

				// The transport is suspended while the provider takes over the socket;
				// completeSslEvent or stopSsl resumes it.
				socketConnection.setSslSocket(s, true);
				socketConnection.setSuspended(true);

				if(sessionBytes != null)
					securityProvider.setSession(peerCertificates);

				Socket sslSocket = securityProvider.connect(s, getRemoteHost(), clientMode, false, isSslFlag(), sessionBytes, verifyServerCert);

				// An error raised synchronously by the provider is thrown before any waiting.
				if(securityProvider.getPendingError() != null)
					throw securityProvider.getPendingError();

				// Wait for the handshake to finish or the connection to drop.
				if(handshakeTimeout > 0)
				{	long then = System.currentTimeMillis() + (handshakeTimeout * 1000);
					// Loops until a handshake callback sets sslStage to 3 or the state changes,
					// for example to disconnected; each doEvents call gets the remaining
					// milliseconds.
					int connState = connectionState;
					while(sslStage != 3 && connState == connectionState)
						doEvents((int)(then - System.currentTimeMillis()));

					if(connectionState == disconnectedState)
					{	if(securityProvider.getPendingError() != null)
							throw securityProvider.getPendingError();
						throw new ConfigException(32000, "Remote host disconnected during SSL negotiation.");
					}
				}

				// True only if the transport already uses the socket the provider returned.
				return sslSocket == socketConnection.getSocket();
			}

			// Built-in engine: the cipher list is checked first, so an unknown name throws 202
			// before the engine is set up.
			checkCipherSuites(true, enabledCipherSuites);

			// The TLS options collected in this object are copied into the engine configuration;
			// in server mode the host name is the local host.
			TlsEngineConfig providerBuddy = new TlsEngineConfig(clientMode, getSslOptions());
			providerBuddy.setTls12SignatureAlgorithms(tls12SignatureAlgs);
			providerBuddy.setTls12SupportedGroups(tls12SupportedGroups);
			providerBuddy.setTls13SignatureAlgorithms(tls13SignatureAlgs);
			providerBuddy.setTls13SupportedGroups(tls13SupportedGroups);
			providerBuddy.setTls13KeyShareGroups(tls13KeyShareGroups);
			providerBuddy.setAlpnProtocols(alpnExtension);
			providerBuddy.setAllowWeakDhKeys(allowWeakDhKeys);
			providerBuddy.setDhKeySize(recvBufferSize);
			providerBuddy.setClient(this);
			providerBuddy.setClientCertificate(sslCertificate);
			providerBuddy.setRequireClientAuth(isSslFlag());
			providerBuddy.setSession(sessionObject);
			providerBuddy.setSessionCache(certValidator);
			providerBuddy.setEnabledProtocols(enabledProtocols);
			providerBuddy.setHostName(clientMode ? getRemoteHost() : getLocalHost());
			providerBuddy.setReuseSession(reuseSslSession);
			providerBuddy.setIncludeCertChain(isNativeSsl() ? certChainActive : certChainInactive);
			providerBuddy.setCipherSuites(enabledCipherSuites);
			providerBuddy.setRenegotiation(sslRenegotiate);

			// The configuration goes to the transport, whose tlsHandshakeDone callback reaches
			// onSslStatus.
			socketConnection.setTlsProtocol(providerBuddy);

			// Wait for the handshake to finish or the connection to drop.
			if(handshakeTimeout > 0)
			{	long then = System.currentTimeMillis() + (handshakeTimeout * 1000);
				int connState = connectionState;
				while(sslStage != 3 && connState == connectionState)
					doEvents((int)(then - System.currentTimeMillis()));

				if(connectionState == disconnectedState)
				{	if(providerBuddy.lastException != null)
						throw providerBuddy.lastException;
					throw new ConfigException(32000, "Remote host disconnected during SSL negotiation.");
				}
			}

			// serverInfo receives the protocol the engine reports as negotiated.
			serverInfo = providerBuddy.getNegotiatedProtocol();

			return true;
		}
	}

	/**
	 * Checks a semicolon separated list of cipher suites. "*" accepts all.
	 *
	 * @param comparisonApply If true, every entry must be a known cipher suite.
	 * @param list The list to check
	 * @throws ConfigException if an entry is not valid
	 */
	public void checkCipherSuites(boolean comparisonApply, String list)
	{	String[] parts;
		// A list that is just "*", ignoring surrounding spaces, skips the check.
		if(StringUtil3.sameText(list.trim(), "*")) return;
		// Example: "A;B" with comparisonApply checks A and B against the known suite IDs and
		// throws 202 at the first unknown one; without comparisonApply every entry passes.
		parts = StringUtil3.split(list, ";", true);

		int compareBit;
		for(int i = 0; i < parts.length; i++)
		{	compareBit = 1;
			if(comparisonApply)
				compareBit = TlsCipherSuite.getIdByName(parts[i]) > 0 ? 1 : 0;
			if(compareBit == 0)
				throw new ConfigException(202, "Invalid SSLEnabledCipherSuites Value: " + parts[i] + ".");
		}
	}

	/**
	 * Called when the remote host is reached, directly or through the firewall.
	 */
	private void onRemoteConnected()
	{	stopTimer();

		// The firewall message is logged only when a proxy handshake was actually done.
		if(firewall != null
			&& firewall.getType() != 0 && firewall.isEnabled())
			logStatus("Firewall connection complete.", null);

		logStatus("Remote host connection complete.", null);

		completeConnection();
	}

	/**
	 * Starts SSL when required and reports the connection.
	 */
	private void completeConnection()
	{	try
		{	socketConnection.setReadEnabled(false);
			// Reading was turned off just above and is set back to the stored readEnabled once the
			// connection is reported.
			boolean no_errors = true;

			// Handshake wait: the running timeout if a timer runs, else 20 seconds, with a
			// positive connectionTimeout overriding both. Example: timeout 60, no timer and
			// connectionTimeout 0 give 20.
			int timeout = (lastTouched != 0L ? this.timeout : 20);
			if(getConnectionTimeout() > 0) timeout = getConnectionTimeout();

			// Value 1 runs the handshake now. Value 2 runs it only at stage 2; stage 1 moves to 2
			// and returns with CRLF lines and reading on. Other values report the connection
			// without TLS.
			switch(effectiveFirewallType)
			{   case 1:
					no_errors = startSslHandshake(timeout);
					break;
				case 2:
					switch(sslStage)
					{   case 1:
							sslStage = 2;
							socketConnection.setLineDelimiter(CRLF_BYTES);
							socketConnection.setReadEnabled(true);
							return;
						case 2:
							no_errors = startSslHandshake(timeout);
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}

			// The connection is reported only when the TLS step returned true; otherwise nothing
			// is reported here.
			if(no_errors)
			{	applyConnectionSettings();
				handleConnected((ConfigException)null);
				socketConnection.setReadEnabled(readEnabled);
				// Wakes threads waiting on the lock, such as onDataReceived holding early data.
				ArrayUtil.wakeUp(lock);
			}
		}
		catch(Exception drop)
		{	setLastError(drop);
			// Any failure, including a handshake error, fails the attempt and closes the
			// transport.
			handleConnected(getLastError());
			try
			{   socketConnection.changeConnection(false,false);
			}
			catch (ConfigException disconException)
			{
			}
		}
	}

	/**
	 * Waits until the queued events have been processed.
	 */
	void waitForQueue()
	{	ArrayUtil.wakeUp(lock);
		// Polls in 20 ms steps; an error ends the wait even if the queued event has not run.
		while(lastError == null && !asyncQueue.isDone())
			ArrayUtil.waitOn(lock, 20);
	}

	/**
	 * Passes buffered data on in blocks of minReadBytes.
	 */
	private void processPendingData(byte[] bytesRead, boolean isEOL)
	{	inReadLoop = true;
		try
		{	if(bytesRead != null && bytesRead.length > 0)
				pendingBuffer.appendBytes(bytesRead);
			// Example: minReadBytes 4 and 10 buffered bytes fire two 4-byte blocks and keep 2 for
			// the next call; such blocks are never marked as line ends.
			while(pendingBuffer.length() >= minReadBytes && pendingBuffer.length() > 0)
			{	if(minReadBytes > 0)
				{	byte[] validatorStream = pendingBuffer.copyRange(0, minReadBytes);
					pendingBuffer = pendingBuffer.removeRange(0, minReadBytes);
					fireDataIn(validatorStream, false);
				}
				else
				{	byte[] validatorStream = pendingBuffer.toByteArray();
					pendingBuffer.clear();
					fireDataIn(validatorStream, isEOL);
				}
			}
		}
		finally
		{	inReadLoop = false;
		}
	}

	/**
	 * Disconnects and releases all resources.
	 */
	@Override
	public void interrupt() throws ConfigException
	{	synchronized(lock)
		{	try
			{	changeConnection(false, false);
			}
			catch(ConfigException ce)
			{
			}
			// Disconnect errors are ignored; wakeUp then releases any waiters.
			wakeUp();
		}
	}

	void log(String traceOutit)
	{	onLog(traceOutit);
	}

	public void onFirewallTypeChanged()
	{
	}

	/**
	 * Passes a log message to the listeners, on the event thread.
	 */
	public void onLog(String message)
	{	if(eventThread != null && ArrayUtil.currentThread() != eventThread)
		{	asyncQueue.queueLog(message);
			// Called off the event thread, the message is queued and this thread blocks until the
			// queue has run it; the other event methods below use the same hand-off.
			waitForQueue();
			return;
		}
		if(traceListener != null)
			traceListener.onLog(message);
		if(eventListener != null)
			eventListener.onLog(message);
	}

	void dispatchCertificate(byte[] certificate, String remoteHost, String alias, String description, boolean[] accept)
	{	onCertificate(certificate, remoteHost, alias, description, accept);
	}

	/**
	 * Decides whether a received certificate is accepted and passes it to
	 * the listeners.
	 *
	 * @param cert
	 *          Certificate bytes.
	 * @param fromTrustedRoot
	 *          Element 0 holds the acceptance flag.
	 */
	public void onCertificate(byte[] cert, String hostName, String aliasKeyStore, String kind, boolean[] fromTrustedRoot)
	{	if(eventThread != null && ArrayUtil.currentThread() != eventThread)
		{	asyncQueue.queueCertificate(cert, hostName, aliasKeyStore, kind, fromTrustedRoot);
			waitForQueue();
			return;
		}

		// Acceptance, held in fromTrustedRoot[0], is decided in order: accept-any, then the client
		// certificate's thumbprint, then the pinned certificate's. Each later check runs only
		// while the flag is still false.
		CertificateInfo3 cInfo = getClientCertificate();
		CertificateInfo3 backupValidator = new CertificateInfo3(cert);
		if(acceptAnyServerCert)
			fromTrustedRoot[0] = true;
		else if(cInfo != null)
		{	byte[] ClientCertDistNames = cInfo.getThumbprint();

			// "*" accepts any certificate; otherwise the data must match.
			if(!fromTrustedRoot[0] && ClientCertDistNames.length > 0)
			{	if(StringUtil3.bytesEqual(ClientCertDistNames, anyHostBytes))
					fromTrustedRoot[0] = true;
				else
					fromTrustedRoot[0] = ByteUtil.thumbprintsMatch(ClientCertDistNames,
						backupValidator.getThumbprint());
			}
		}

		// A thumbprint equal to "*" accepts any certificate; otherwise it must match the received
		// one. An empty thumbprint leaves the flag unchanged.
		if(!fromTrustedRoot[0] && pinnedCertificate != null)
		{	byte[] dN = pinnedCertificate.getThumbprint();
			if(dN.length > 0)
			{	if(StringUtil3.bytesEqual(dN, anyHostBytes))
					fromTrustedRoot[0] = true;
				else
					fromTrustedRoot[0] = ByteUtil.thumbprintsMatch(dN, backupValidator.getThumbprint());
			}
		}

		// Stored for getServerCert whatever the decision.
		lastCertificate = backupValidator;

		// The listener receives the same array, so it sees the decision and can change it.
		if (traceListener != null)
			traceListener.onCertificate(cert, hostName, aliasKeyStore, kind, fromTrustedRoot);
		else if (eventListener != null)
			eventListener.onCertificate(cert, hostName, aliasKeyStore, kind, fromTrustedRoot);
	}

	/**
	 * Called when the internal SSL handshake finishes or fails.
	 */
	void onSslStatus(ConfigException validatorStream)
	{	if(eventThread != null && ArrayUtil.currentThread() != eventThread)
		{	asyncQueue.queueSslStatus(validatorStream);
			waitForQueue();
			return;
		}
		if(validatorStream == null)
		{	logStatus("SSL handshake complete.", lastError);
			// A successful handshake keeps the engine's session for the next connection and lets
			// the transport run again.
			if(socketConnection.getTlsProtocol() != null)
			{	Object newSessionBytes = socketConnection.getTlsProtocol().getSession();

				if(newSessionBytes != null
					&& !newSessionBytes.equals(sessionObject))
				{
				}
				sessionObject = newSessionBytes;
			}
			socketConnection.setSuspended(false);
		}
		else
		{	setLastError((Exception)validatorStream);
			logStatus("SSL connection broken.", lastError);

			try
			{	changeConnection(false, false);
			}
			catch(ConfigException noop)
			{
			}
		}
		// The connected event fires on failure, or on success only if the state is already
		// connected; a handshake still inside completeConnection's wait is reported there instead.
		if(connectionState == connectedState || validatorStream != null)
			handleConnected(validatorStream);
		// Stage 3 ends the wait loops in startSslHandshake, whether the handshake succeeded or
		// not.
		sslStage = 3;
	}

	/**
	 * Handles the result of the external SSL handshake, on the event thread.
	 */
	void handleSslEvent(ConfigException validatorStream, Object drain, Object skip)
	{	if(eventThread != null && ArrayUtil.currentThread() != eventThread)
		{	asyncQueue.queueSslEvent(validatorStream, drain, skip);
			// After the queued event has run, completeSslEvent is also called from this thread;
			// its handle check returns at once if the handle no longer matches.
			waitForQueue();
			completeSslEvent(validatorStream, drain, skip, false);
			return;
		}

		// Ignore events of another connection.
		if(socketConnection.getTlsHandle() != drain)
			return;

		if(validatorStream != null)
		{	setLastError((Exception)validatorStream);
			logStatus("SSL connection broken.", lastError);
		}
		else
			logStatus("SSL handshake complete.", lastError);

		completeSslEvent(validatorStream, drain, skip, false);
	}

	/**
	 * Same reporting as handleSslEvent, but on the calling thread and with useDrain set, so
	 * completeSslEvent does nothing further.
	 */
	void handleSslEventDirect(ConfigException validatorStream, Object drain, Object skip)
	{	if(socketConnection.getTlsHandle() != drain)
			return;

		if(validatorStream != null)
		{	setLastError((Exception)validatorStream);
			logStatus("SSL connection broken.", lastError);
		}
		else
			logStatus("SSL handshake complete.", lastError);

		completeSslEvent(validatorStream, drain, skip, true);
	}

	/**
	 * Switches the connection to the secured socket and reports the result.
	 * Does nothing when useDrain is set.
	 */
	void completeSslEvent(ConfigException validatorStream, Object drain, Object skip, boolean useDrain)
	{	if(socketConnection.getTlsHandle() != drain)
			return;

		// On an error the connection is closed first. The socket passed in skip then replaces the
		// transport's socket.
		if(!useDrain)
		{	if(lastError != null)
			{	try
				{	changeConnection(false, false);
				}
				catch(ConfigException ce)
				{
				}
			}

			Socket s = (Socket)skip;

			if(s != null)
			{	socketConnection.setSocket(s);
			}

			// Without an error, the new socket is marked as secured, the transport resumes and a
			// 2-second read timeout is set; failures in these steps are ignored.
			if (lastError == null)
			{	if(s != null)
				{	socketConnection.setSslSocket(s, false);

					try
					{	socketConnection.setSuspended(false);
						s.setSoTimeout(2000);
					}
					catch(Exception ignored)
					{
					}
				}
			}
			else
			{	try
				{	changeConnection(false, false);
				}
				catch(ConfigException ce)
				{
				}
			}

			// As in onSslStatus, the connected event fires on failure or when already connected,
			// and stage 3 ends any handshake wait.
			if(connectionState == connectedState || validatorStream != null)
				handleConnected(validatorStream);
			sslStage = 3;
		}
	}

	private void setReadyToSend()
	{	fireFromMasterThread = true;
		fireReadyToSend();
	}

	/**
	 * Reports a connection status message, with the error if there is one.
	 */
	public void logStatus(String message, ConfigException validatorStream)
	{	if(fireStatusFromThread && eventThread != null && ArrayUtil.currentThread() != eventThread)
		{	asyncQueue.queueStatus(message, validatorStream);
			waitForQueue();
			return;
		}

		// A null error reports code 0 and "OK"; an error reports its own code and message.
		if(validatorStream == null)
			fireConnectionStatus(message, 0, "OK", "");
		else
			fireConnectionStatus(message, validatorStream.getCode(), validatorStream.getMessage(), "");
	}

	/**
	 * Sets the state after a connection attempt and fires the connected event.
	 */
	public void handleConnected(ConfigException validatorStream)
	{	if(eventThread != null && ArrayUtil.currentThread() != eventThread)
		{	asyncQueue.queueConnected(validatorStream);
			waitForQueue();
			return;
		}

		// A null error means success; any error leaves the object disconnected.
		connectionState = validatorStream == null ? connectedState : disconnectedState;

		if(firewall != null)
			firewall.setConnected(connectionState == connectedState);

		if(validatorStream != null)
			fireConnected(validatorStream.getCode(), validatorStream.getMessage());
		else
		{	fireConnected(0, "OK");
			// After a successful proxy handshake, ready-to-send is also fired at once.
			if(firewall != null
				&& firewall.getType() != 0 && firewall.isEnabled())
				setReadyToSend();
		}
	}

	/**
	 * Sets the state after a disconnection and fires the disconnected event.
	 */
	public void handleDisconnected(ConfigException validatorStream)
	{	if(eventThread != null && ArrayUtil.currentThread() != eventThread)
		{	asyncQueue.queueDisconnected(validatorStream);
			waitForQueue();
			return;
		}

		// The handshake stage and state are reset before firing, so listeners see a disconnected
		// object.
		sslStage = 0;

		connectionState = disconnectedState;

		if(firewall != null)
			firewall.setConnected(false);
		logStatus("Remote host disconnected.", validatorStream);

		if(validatorStream != null)
			fireDisconnected(validatorStream.getCode(), validatorStream.getMessage());
		else
			fireDisconnected(0, "OK");
	}

	/**
	 * The fire methods below forward to statusListener and do nothing without one.
	 */
	public void fireConnected(int statusCode, String statusMessage)
	{	if (statusListener != null)
			statusListener.connected(statusCode, statusMessage);
	}

	/**
	 * statusInfo is not passed on.
	 */
	public void fireConnectionStatus(String statusMessage, int statusCode, String statusDescription, String statusInfo)
	{	if (statusListener != null)
			statusListener.connectionStatus(statusMessage, statusCode, statusDescription);
	}

	public void fireDataIn(byte[] msgStream, boolean newLine)
	{	if (statusListener != null)
			statusListener.dataIn(msgStream, newLine);
	}

	/**
	 * Receives the transport's data-out callback; empty in this class.
	 */
	public void onRawData(int eventType, byte[] data)
	{
	}

	/**
	 * Reports handshake failures from the NTLM and digest steps.
	 */
	@Override
	public void fireFirewallError(int code, String msg)
	{	if (statusListener != null)
			statusListener.error(code, msg);
	}

	public void fireReadyToSend()
	{	if (statusListener != null)
			statusListener.readyToSend();
	}

	public void fireDisconnected(int msgCode, String msgMime)
	{	if (statusListener != null)
			statusListener.disconnected(msgCode, msgMime);
	}
}
