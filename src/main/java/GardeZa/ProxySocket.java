/*
 * Drives one TCP connection through an optional proxy and optional TLS, and reports progress to
 * listener objects. A SocketTransport created in the constructor owns the socket and calls back
 * into onConnected, onDataReceived, onDisconnected and the TLS hooks, while the state field moves
 * from 0 (idle) to 1 (connecting) to 2 (connected), and to 3 while closing. When FirewallSettings
 * name an active proxy type, onConnected sends that protocol's opening request and onDataReceived
 * passes each reply to a per-protocol handler that advances proxyStep until onProxyConnected.
 * finishConnect then runs a TLS handshake through an external provider or the internal
 * HandshakeEngine2 when proxyMode asks for one, puts the caller's buffer settings back and reports
 * success. Events arriving off the master thread are queued on the PendingOperation2 dispatcher,
 * and the reporting thread waits for them in waitForUi.
 */
package GardeZa;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * Implements ArchiveSink so it can act as an event sink itself; setAlias and readBlock pass their
 * events on to the registered listeners after any hand-off to the master thread.
 */
public class ProxySocket extends ComponentBase implements ArchiveSink {

	/**
	 * Indexed by the SOCKS5 reply code in handleSocks5Response, so code 5 gives "Connection
	 * refused.". Index 0 is never read because code 0 means success, and codes past the end, or
	 * negative as signed bytes, fall back to "Unassigned".
	 */
	private static final String[] socksErrors = new String[] { "", "General SOCKS server failure.",
		 "Connection not allowed by ruleset.", "Network unreachable.", "Host unreachable.", "Connection refused.",
		 "TTL expired.", "Command not supported.", "Address type not supported." };

	/**
	 * Indexed by the SOCKS4 reply code minus 90 in handleSocks4Reply, so 91 maps to index 1 and 93
	 * to index 3. Code 90 itself means success and never looks here.
	 */
	private static final String[] identdErrors = { "", "Request rejected or failed.",
		 "Request rejected because SOCKS server cannot connect to identd on the client.",
		 "Request rejected because the client program and identd report different user-ids." };

	/**
	 * A thumbprint equal to these bytes on clientCertificate or trustedCertificate makes readBlock
	 * accept any server certificate.
	 */
	private static final byte[] wildcardBytes = ByteUtils.getBytes("*");

	/**
	 * Connection state: 0 idle, 1 connecting, 2 connected, 3 closing. The setters for host, port,
	 * firewall and local endpoint are refused unless it is 0 or 3.
	 */
	private int state = 0;
	/**
	 * Sub-step of the current proxy negotiation. Each protocol handler gives the numbers its own
	 * meaning, and connectInternal sets it back to 0 for every new open.
	 */
	private int proxyStep = 0;
	/**
	 * Set to 1 when connectInternal waits for the state change itself (retry set) and to 2
	 * otherwise. On a proxy failure, only phase 1 forces state back to 0 directly.
	 */
	private int connectPhase = 0;
	private boolean autoFlush = true;
	/**
	 * Value for transport.setSendBuffer. It is kept here and applied by applyBufferSettings once
	 * connected, because proxy negotiation overwrites the transport's value.
	 */
	private byte[] sendBuffer = emptyBytes;
	private int maxLineLength = 2048;
	private boolean singleLineMode = false;
	private int remotePort = 0;
	private String remoteHost = "";
	/**
	 * localHost and localPort are filled from a SOCKS5 BIND reply in handleSocks5Bound.
	 * getLocalHost and getLocalPort prefer them over the transport's values only while connected
	 * and when they are non-empty or non-zero.
	 */
	protected int localPort = 0;
	protected String localHost = "";
	protected boolean localHostSet = false;
	private String pendingHost = "";
	protected SocketTransport transport = null;
	protected String domain = "";
	private NtlmAuthenticator authenticator = null;
	private boolean noLmResponse = true;
	protected boolean useSystemSspi = false;
	protected boolean extendedProtection = false;
	protected int reservedCount = 0;
	private String kerberosSpn = "";
	/**
	 * Proxy settings, where type 0 means a direct connection. This can be null after
	 * setFirewall(null), which is why the Firewall* property entries recreate it before use.
	 */
	protected FirewallSettings firewall = new FirewallSettings();
	private byte[] firewallData = emptyBytes;
	/**
	 * The transport's line mode and setSendBuffer value, saved in onConnected before proxy
	 * negotiation changes them. Only the Digest handler restores them on success; the other paths
	 * rely on applyBufferSettings.
	 */
	private boolean savedFlag = false;
	private byte[] savedState = emptyBytes;
	private DigestAuth2 digestAuth = new DigestAuth2();
	private String proxyExceptions = "";
	/**
	 * Holds the reply line being parsed during negotiation, and once connected the reply collected
	 * for sendRawRequest.
	 */
	private ByteBuilder inboundBuffer = new ByteBuilder();
	/**
	 * Collects the status line of a type-1 proxy reply, and the NTLM or Negotiate challenge text
	 * for types 4 and 5.
	 */
	private ByteBuilder responseBuffer = new ByteBuilder();
	/**
	 * Body bookkeeping for 401 and 407 proxy replies: contentLength is the declared or current
	 * chunk length, bytesRead counts what has been consumed and chunked marks a chunked transfer.
	 */
	private int contentLength = 0;
	private int bytesRead = 0;
	private boolean chunked = false;
	/**
	 * First line of a type-1 proxy reply with its trailing CR removed. It is null while that line
	 * is still being collected.
	 */
	private byte[] statusLine = emptyBytes;
	/**
	 * When true, SOCKS5 negotiation sends BIND instead of CONNECT, and the two replies fill first
	 * localHost/localPort and then remoteHost/remotePort.
	 */
	private boolean firewallListener = false;
	private PendingOperation2 dispatcher = null;
	private boolean fireConnectionStatusFromMainThread = false;
	/**
	 * Receives each piece of connected data in onDataReceived while no raw request is waiting. A
	 * write failure becomes lastError.
	 */
	private OutputStream tunnelOutput = null;
	protected boolean closeStreamAfterTransfer = true;
	private boolean localPortShared = true;
	private boolean writePending = false;
	private boolean proxyOnly = false;
	private int ackCount = 0;
	private int connectionTimeout = 0;
	/**
	 * previousSslKey and sslKeyObject are captured from the external provider in onSslError, and
	 * checkJdk hands them back to the provider when reuseSslSession is set.
	 */
	private SslContextHolder sslProvider = null;
	private Object sslKeyObject = null;
	private Object previousSslKey = null;
	public String sslCipherSuites = "*";
	/**
	 * Used only by the internal engine; an external provider keeps its own value, as
	 * getSslEnabledProtocols shows.
	 */
	public int sslEnabledProtocols = 4032;
	public int bufferSize = 1024;
	private CertificateWrapper sslSession = null;
	private SessionEntry sslCallback = null;
	/**
	 * Session key of the last internal TLS session, taken in onSslHandshakeComplete and given to
	 * the next HandshakeEngine2.
	 */
	private Object sslPrincipal = null;
	private String tls12SignatureAlgorithms = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
	private String tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
	private String alpnExtension = "";
	private String sslSessionId = "";
	private boolean allowWeakDhKeys = false;
	private String tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512";
	private String tls13SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
	private String tls13KeyShareGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
	public String sslProviderName = "*";
	private CertificateWrapper clientCertificate = null;
	protected CertificateWrapper trustedCertificate = null;
	protected CertificateWrapper localCertificate = null;
	/**
	 * The value 3 marks a finished handshake, set even when it failed, and ends the wait loops in
	 * checkJdk. finishConnect also steps this value from 1 to 2 when proxyMode is 2.
	 */
	protected int sslHandshakeState = 0;
	/**
	 * authType is the configured mode, and proxyMode the value copied from it for one connection
	 * by updateProxyMode. In finishConnect, 1 runs TLS straight away, 2 uses the sslHandshakeState
	 * steps, and any other value skips TLS.
	 */
	private int authType = 3;
	protected int proxyMode = 3;
	private boolean sslClientMode = true;
	private boolean useDefaultCredentials = false;
	private boolean reuseSslSession = false;
	private boolean sslIncludeCertChainAlt = false;
	private boolean sslIncludeCertChain = true;
	private boolean acceptAnyServerCert = false;
	private boolean sslEnableRenegotiation = true;
	private ArchiveSink eventListener = null;
	private MessageBuilder connectionListener = null;
	/**
	 * Null only while sendRawRequest is waiting. onDataReceived then fills it; otherwise incoming
	 * data goes to tunnelOutput.
	 */
	protected String httpResponse = "";
	/**
	 * Charset used to decode the raw reply. When it is null, the ByteBuilder's toString is used
	 * instead.
	 */
	private String decodeKey = null;
	private ConnectionStatusListener statusListener = null;
	protected boolean readErrorsPending = true;
	protected boolean raiseProxyReadErrors = true;
	private boolean useNtlmV2 = false;
	protected String kerberosModuleOptions = "";
	protected String kerberosRealm = "";
	protected String kerberosKdc = "";
	protected boolean autoSetKerberosProps = false;
	/**
	 * Byte count after which a sendRawRequest reply counts as complete; 0 means wait for a piece
	 * flagged complete.
	 */
	private int digestRemaining = 0;
	/**
	 * When pendingLimit is above 0, onDataReceived routes connected data through drainPending,
	 * which cuts pendingBuffer into pieces of exactly that size.
	 */
	private int pendingLimit = 0;
	private ByteBuilder pendingBuffer = new ByteBuilder();
	private boolean draining = false;
	private String httpErrorEncoding = "UTF8";
	private String caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
	private boolean secureConnection = false;

	/**
	 * Same as the three-argument form, without an existing socket, for outgoing connections.
	 */
	public ProxySocket(Object listeners, Object owner) {
		this(listeners, null, owner);
	}

	public ProxySocket(Object listeners, Socket socket, Object owner) {
		super(owner);
		setListeners(listeners);
		authType = 3;
		dispatcher = new PendingOperation2(this);
		// Each transport callback is routed to the matching handler here, so all socket events
		// enter this class in one place. readyToSend goes to onTlsTimeout and notReadyToSend goes
		// to clearLocalHostFlag.
		transport = new SocketTransport(this, socket, owner) {
			@Override
			public void connected(ApiException err) {
				onConnected(err);
			}

			@Override
			public void disconnected(ApiException err) {
				onDisconnected(err);
			}

			@Override
			public void dataIn(byte[] data, boolean flag) {
				onDataReceived(data, flag);
			}

			@Override
			public void error(ApiException err) {
				onError(err);
			}

			@Override
			public void readyToSend() {
				onTlsTimeout();
			}

			@Override
			public void notReadyToSend() {
				clearLocalHostFlag();
			}

			@Override
			public void rawData(int code, byte[] data) {
				onRawBytes(code, data);
			}

			@Override
			public void tlsHandshakeDone(ApiException err) {
				onSslHandshakeComplete(err);
			}
		};
		// An already accepted socket supplies the remote endpoint at once. Otherwise setRemoteHost
		// and setRemotePort must be called before connect.
		if (socket != null) {
			remoteHost = ThreadUtil.getRemoteAddress(socket);
			remotePort = ThreadUtil.getRemotePort(socket);
		}
	}

	/**
	 * Puts every configurable field back to its declared initial value, including the base-class
	 * suspendCount and lastSync. transport, dispatcher, statusListener and eventListener are kept,
	 * so the object stays wired to the same socket wrapper and callbacks, while connectionListener
	 * is cleared. It does not close a connection that is open.
	 */
	public void reset() {
		state = 0;
		proxyStep = 0;
		connectPhase = 0;
		autoFlush = true;
		sendBuffer = emptyBytes;
		maxLineLength = 2048;
		singleLineMode = false;
		remotePort = 0;
		remoteHost = "";
		localPort = 0;
		localHost = "";
		localHostSet = false;
		pendingHost = "";
		domain = "";
		authenticator = null;
		noLmResponse = true;
		useSystemSspi = false;
		extendedProtection = false;
		reservedCount = 0;
		kerberosSpn = "";
		firewall = new FirewallSettings();
		firewallData = emptyBytes;
		savedFlag = false;
		savedState = emptyBytes;
		digestAuth = new DigestAuth2();
		proxyExceptions = "";
		inboundBuffer = new ByteBuilder();
		responseBuffer = new ByteBuilder();
		contentLength = 0;
		bytesRead = 0;
		chunked = false;
		statusLine = emptyBytes;
		firewallListener = false;
		fireConnectionStatusFromMainThread = false;
		tunnelOutput = null;
		closeStreamAfterTransfer = true;
		localPortShared = true;
		writePending = false;
		proxyOnly = false;
		ackCount = 0;
		connectionTimeout = 0;
		suspendCount = 0;
		lastSync = 0L;
		sslProvider = null;
		sslKeyObject = null;
		previousSslKey = null;
		sslCipherSuites = "*";
		sslEnabledProtocols = 4032;
		bufferSize = 1024;
		sslSession = null;
		sslCallback = null;
		sslPrincipal = null;
		tls12SignatureAlgorithms = "sha1-rsa,sha1-dsa,sha1-ecdsa,sha224-rsa,sha224-dsa,sha224-ecdsa,sha256-rsa,sha256-dsa,sha256-ecdsa,sha384-rsa,sha384-dsa,sha384-ecdsa,sha512-rsa,sha512-dsa,sha512-ecdsa";
		tls12SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		alpnExtension = "";
		sslSessionId = "";
		allowWeakDhKeys = false;
		tls13SignatureAlgorithms = "rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512";
		tls13SupportedGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192";
		tls13KeyShareGroups = "ecdhe_secp256r1,ecdhe_secp384r1,ffdhe_2048,ffdhe_3072";
		sslProviderName = "*";
		clientCertificate = null;
		trustedCertificate = null;
		localCertificate = null;
		sslHandshakeState = 0;
		authType = 3;
		proxyMode = 3;
		sslClientMode = true;
		useDefaultCredentials = false;
		reuseSslSession = false;
		sslIncludeCertChainAlt = false;
		sslIncludeCertChain = true;
		acceptAnyServerCert = false;
		sslEnableRenegotiation = true;
		connectionListener = null;
		httpResponse = "";
		decodeKey = null;
		readErrorsPending = true;
		raiseProxyReadErrors = true;
		useNtlmV2 = false;
		kerberosModuleOptions = "";
		kerberosRealm = "";
		kerberosKdc = "";
		autoSetKerberosProps = false;
		digestRemaining = 0;
		pendingLimit = 0;
		pendingBuffer = new ByteBuilder();
		httpErrorEncoding = "UTF8";
		caCertFilePaths = "/etc/ssl/ca-bundle.pem;/etc/pki/tls/certs/ca-bundle.crt;/etc/ssl/certs/ca-certificates.crt;/etc/pki/tls/cacert.pem";
		secureConnection = false;
	}

	/**
	 * Keeps the transport's owner in step with this object's owner.
	 */
	@Override
	public void setOwner(Object owner) {
		super.setOwner(owner);
		if (transport != null)
			transport.setOwner(owner);
	}

	/**
	 * One object may implement both interfaces and then fills both slots. An object that
	 * implements neither, including null, leaves the current listeners as they are.
	 */
	public void setListeners(Object listeners) {
		if (listeners instanceof ConnectionStatusListener)
			statusListener = (ConnectionStatusListener) listeners;
		if (listeners instanceof ArchiveSink)
			eventListener = (ArchiveSink) listeners;
	}

	/**
	 * With immediate set and the object not yet disposed, the connection is dropped first and any
	 * error is swallowed so disposal continues. The transport is then disposed before the base
	 * class closes.
	 */
	@Override
	public void close(boolean immediate) {
		if (immediate) {
			if (!disposed) {
				try {
					connectInternal(false, false);
				} catch (Exception e) {
				}
			}
		}
		if (transport != null)
			transport.dispose();
		super.close(immediate);
	}

	public boolean isSecure() {
		return secureConnection;
	}

	public void setLocalPortShared(boolean shared) {
		localPortShared = shared;
	}

	public void setSslSessionId(String sessionId) {
		sslSessionId = sessionId;
	}

	public String getSslSessionId() {
		return sslSessionId;
	}

	/**
	 * The ALPN protocol the server chose in the TLS handshake, as in "h2"; empty when none was chosen.
	 */
	public String getAlpnProtocols() {
		if ((sslProvider != null) && (sslProvider.sslSocket != null)) {
			String protocol = sslProvider.sslSocket.getApplicationProtocol();
			return (protocol == null) ? "" : protocol;
		}
		if (transport.getTlsSession() != null) {
			return transport.getTlsSession().getNegotiatedProtocol();
		}
		return "";
	}

	/**
	 * Empty before any NTLM or Negotiate token has been computed, because authenticator is only
	 * created in computeNtlmResponse.
	 */
	public String getNtlmDomain() {
		return (authenticator != null) ? authenticator.getLog() : "";
	}

	/**
	 * Handles a named configuration entry. A bare entry (a name with no value) returns the current
	 * value as text; an entry with a value sets it and returns an empty string. Names not matched
	 * here go to the base class, and several setters below throw while a connection is in
	 * progress.
	 */
	@Override
	protected String getOrSetProperty(ConfigEntry option) throws ApiException {
		if (option.matchesKey("Domain")) {
			if (option.isBare()) {
				return domain;
			}
			domain = option.getValueText();
		} else if (option.matchesKey("ShareLocalPort")) {
			if (option.isBare()) {
				return "" + transport.isShareLocalPort();
			}
			transport.setShareLocalPort(option.getBoolean());
		} else if (option.matchesKey("LocalHost")) {
			if (option.isBare()) {
				return getLocalHost();
			}
			setLocalHost(option.getValue());
		} else if (option.matchesKey("LocalPort")) {
			if (option.isBare()) {
				return "" + getLocalPort();
			}
			setLocalPort(option.getInt());
		} else if (option.matchesKey("FirewallData")) {
			if (option.isBare()) {
				return ByteUtils.bytesToText(getFirewallData());
			}
			setFirewallData(ByteUtils.getBytes(option.getValueText()));
		} else if (option.matchesKey("FirewallListener")) {
			if (option.isBare()) {
				return "" + isFirewallListener();
			}
			setFirewallListener(option.getBoolean());
		} else if (option.matchesKey("SingleLineMode")) {
			if (option.isBare()) {
				return "" + isSingleLineMode();
			}
			setSingleLineMode(option.getBoolean());
		} else if (option.matchesKey("TcpNoDelay")) {
			if (option.isBare()) {
				return "" + isTcpNoDelay();
			}
			setTcpNoDelay(option.getBoolean());
		} else if (option.matchesKey("InBufferSize")) {
			if (option.isBare()) {
				return "" + getInBufferSize();
			}
			setInBufferSize(option.getInt());
		} else if (option.matchesKey("OutBufferSize")) {
			if (option.isBare()) {
				return "" + getOutBufferSize();
			}
			setOutBufferSize(option.getInt());
		} else if (option.matchesKey("MaxLineLength")) {
			if (option.isBare()) {
				return "" + getMaxLineLength();
			}
			setMaxLineLength(option.getInt());
		} else if (option.matchesKey("UseHTTPPolicyFileMethod")) {
			if (option.isBare()) {
				return "" + isUseHttpPolicyFileMethod();
			}
			setUseHttpPolicyFileMethod(option.getBoolean());
		} else if (option.matchesKey("hf13FireConnectionStatusFromMainThread")) {
			if (option.isBare()) {
				return "" + fireConnectionStatusFromMainThread;
			}
			fireConnectionStatusFromMainThread = option.getBoolean();
		} else if (option.matchesKey("HF12FireFromMasterThread")) {
			if (option.isBare()) {
				return "" + getUseMasterThread();
			}
			setUseMasterThread(option.getBoolean());
		} else if (option.matchesKey("UseIPv6")) {
			if (option.isBare()) {
				return "" + isUseIpv6();
			}
			// A value of exactly "2" selects IPv6 mode 2 through setIpv6Mode; any other value is
			// read as a boolean.
			if (option.getValue().trim().equals("2")) {
				setIpv6Mode(option.getInt());
			} else {
				setUseIpv6(option.getBoolean());
			}
		} else if (option.matchesKey("MaxTransferRate")) {
			if (option.isBare()) {
				return "" + getMaxTransferRate();
			}
			setMaxTransferRate(option.getLong());
		} else if (option.matchesKey("RaiseProxyReadErrors")) {
			if (option.isBare()) {
				return "" + raiseProxyReadErrors;
			}
			raiseProxyReadErrors = option.getBoolean();
		} else if (option.matchesKey("TLS12SignatureAlgorithms")) {
			if (option.isBare()) {
				return tls12SignatureAlgorithms;
			}
			tls12SignatureAlgorithms = parseTls12SignatureAlgorithms(option.getValue());
		} else if (option.matchesKey("ALPNExtension")) {
			if (option.isBare()) {
				return alpnExtension;
			}
			alpnExtension = option.getValue();
		} else if (option.matchesKey("AllowWeakDHKeys")) {
			if (option.isBare()) {
				return "" + allowWeakDhKeys;
			}
			allowWeakDhKeys = option.getBoolean();
		} else if (option.matchesKey("SSLIncludeCertChain")) {
			if (option.isBare()) {
				return "" + isIncludeCertChain();
			}
			setIncludeCertChain(option.getBoolean());
		} else if (option.matchesKey("SSLProtocol") || option.matchesKey("SSLContextProtocol")) {
			if (option.isBare()) {
				return getSslProtocol();
			}
			setSslProtocol(option.getValueText());
		} else if (option.matchesKey("SSLPreferPFSCipherSuites")) {
			if (option.isBare()) {
				return "" + isSslPreferPfsCipherSuites();
			}
			setSslPreferPfsCipherSuites(option.getBoolean());
		} else if (option.matchesKey("SSLPreferEnabledCipherSuites")) {
			if (option.isBare()) {
				return "" + isSslPreferEnabledCipherSuites();
			}
			setSslPreferEnabledCipherSuites(option.getBoolean());
		} else if (option.matchesKey("SSLEnabledCipherSuites")) {
			if (option.isBare()) {
				return getSslEnabledCipherSuites();
			}
			setSslEnabledCipherSuites(option.getValueText());
		} else if (option.matchesKey("ReuseSSLSession")) {
			if (option.isBare()) {
				return "" + isReuseSslSession();
			}
			setReuseSslSession(option.getBoolean());
		} else if (option.matchesKey("SSLProvider")) {
			if (option.isBare()) {
				return "" + getSslProviderName();
			}
			setSslProviderName(option.getValue());
		} else if (option.matchesKey("SSLCipherStrength")) {
			if (option.isBare()) {
				return "" + getSslCipherStrength();
			}
			setSslCipherStrength(option.getInt());
		} else if (option.matchesKey("SSLEnabledProtocols")) {
			if (option.isBare()) {
				return "" + getSslEnabledProtocols();
			}
			setSslEnabledProtocols(option.getInt());
		} else if (option.matchesKey("SSLClientMode")) {
			if (option.isBare()) {
				return "" + isSslClientMode();
			}
			setSslClientMode(option.getBoolean());
		} else if (option.matchesKey("UseDefaultCredentials")) {
			if (option.isBare()) {
				return "" + isUseDefaultCredentials();
			}
			setUseDefaultCredentials(option.getBoolean());
		} else if (option.matchesKey("AcceptAnyServerCert")) {
			if (option.isBare()) {
				return "" + isAcceptAnyServerCert();
			}
			setAcceptAnyServerCert(option.getBoolean());
		} else if (option.matchesKey("SSLEnableRenegotiation")) {
			if (option.isBare()) {
				return "" + isSslEnableRenegotiation();
			}
			setSslEnableRenegotiation(option.getBoolean());
		} else if (option.matchesKey("ExtendedProtection")) {
			if (option.isBare()) {
				return "" + extendedProtection;
			}
			extendedProtection = option.getBoolean();
		} else if (option.matchesKey("FirewallAutoDetect")) {
			// setFirewall(null) can leave firewall null, so each Firewall* entry creates default
			// settings before reading or writing them.
			if (firewall == null) {
				firewall = new FirewallSettings();
			}
			if (option.isBare()) {
				return "" + firewall.isAutoDetect();
			}
			firewall.setAutoDetect(option.getBoolean());
		} else if (option.matchesKey("FirewallType")) {
			if (firewall == null) {
				firewall = new FirewallSettings();
			}
			if (option.isBare()) {
				return "" + firewall.getType();
			}
			firewall.setType(option.getInt());
		} else if (option.matchesKey("FirewallHost")) {
			if (firewall == null) {
				firewall = new FirewallSettings();
			}
			if (option.isBare()) {
				return firewall.getHost();
			}
			firewall.setHost(option.getValue());
		} else if (option.matchesKey("FirewallPort")) {
			if (firewall == null) {
				firewall = new FirewallSettings();
			}
			if (option.isBare()) {
				return "" + firewall.getPort();
			}
			firewall.setPort(option.getInt());
		} else if (option.matchesKey("FirewallUser")) {
			if (firewall == null) {
				firewall = new FirewallSettings();
			}
			if (option.isBare()) {
				return firewall.getUser();
			}
			firewall.setUser(option.getValue());
		} else if (option.matchesKey("FirewallPassword")) {
			if (firewall == null) {
				firewall = new FirewallSettings();
			}
			if (option.isBare()) {
				return firewall.getPassword();
			}
			firewall.setPassword(option.getValue());
		} else if (option.matchesKey("FirewallAuthorization")) {
			if (firewall == null) {
				firewall = new FirewallSettings();
			}
			if (option.isBare()) {
				return firewall.getAuthorization();
			}
			firewall.setAuthorization(option.getValue());
		} else if (option.matchesKey("CloseStreamAfterTransfer")) {
			if (option.isBare()) {
				return "" + closeStreamAfterTransfer;
			}
			closeStreamAfterTransfer = option.getBoolean();
		} else if (option.matchesKey("UseSystemSSPI")) {
			if (option.isBare()) {
				return "" + useSystemSspi;
			}
			useSystemSspi = option.getBoolean();
		} else if (option.matchesKey("KerberosSPN")) {
			if (option.isBare()) {
				return kerberosSpn;
			}
			kerberosSpn = option.getValue();
		} else if (option.matchesKey("TCPKeepAlive")) {
			if (option.isBare()) {
				return "" + isTcpKeepAlive();
			}
			setTcpKeepAlive(option.getBoolean());
		} else if (option.matchesKey("KeepAliveTime")) {
			if (option.isBare()) {
				return "" + getKeepAliveTime();
			}
			setKeepAliveTime(option.getInt());
		} else if (option.matchesKey("KeepAliveInterval")) {
			if (option.isBare()) {
				return "" + getKeepAliveInterval();
			}
			setKeepAliveInterval(option.getInt());
		} else if (option.matchesKey("LingerTime")) {
			if (option.isBare()) {
				return "" + getLingerTime();
			}
			setLingerTime(option.getInt());
		} else if (option.matchesKey("Linger")) {
			if (option.isBare()) {
				return "" + isLinger();
			}
			setLinger(option.getBoolean());
		} else if (option.matchesKey("NoLMResponseNTLMv1")) {
			if (option.isBare()) {
				return "" + noLmResponse;
			}
			noLmResponse = option.getBoolean();
		} else if (option.matchesKey("UseNTLMV2")) {
			if (option.isBare()) {
				return "" + isUseNtlmV2();
			}
			setUseNtlmV2(option.getBoolean());
		} else if (option.matchesKey("KerberosModuleOptions")) {
			if (option.isBare()) {
				return kerberosModuleOptions;
			}
			kerberosModuleOptions = option.getValue();
		} else if (option.matchesKey("KerberosRealm")) {
			if (option.isBare()) {
				return kerberosRealm;
			}
			kerberosRealm = option.getValue();
		} else if (option.matchesKey("KerberosKDC")) {
			if (option.isBare()) {
				return kerberosKdc;
			}
			kerberosKdc = option.getValue();
		} else if (option.matchesKey("AutoSetKerberosProps")) {
			if (option.isBare()) {
				return "" + autoSetKerberosProps;
			}
			autoSetKerberosProps = option.getBoolean();
		} else if ((option.matchesKey("KerberosLog") || option.matchesKey("NegotiateLog")) && option.isBare()) {
			if (authenticator != null)
				return authenticator.getLog();
		} else if (option.matchesKey("HTTPErrorEncoding")) {
			if (option.isBare()) {
				return httpErrorEncoding;
			}
			httpErrorEncoding = option.getValue();
		} else if (option.matchesKey("ConnectionTimeout")) {
			if (option.isBare()) {
				return "" + connectionTimeout;
			}
			connectionTimeout = option.getInt();
		} else if (option.matchesKey("CACertFilePaths")) {
			if (option.isBare()) {
				return "" + caCertFilePaths;
			}
			caCertFilePaths = option.getValueText();
		} else if (option.matchesKey("TLS13SignatureAlgorithms")) {
			if (option.isBare()) {
				return tls13SignatureAlgorithms;
			}
			tls13SignatureAlgorithms = validateTls13SignatureAlgorithms(option.getValue());
		} else if (option.matchesKey("TLS13KeyShareGroups")) {
			if (option.isBare()) {
				return tls13KeyShareGroups;
			}
			tls13KeyShareGroups = validateTlsSupportedGroups(option.getValue(), true);
		} else if (option.matchesKey("TLS13SupportedGroups")) {
			if (option.isBare()) {
				return tls13SupportedGroups;
			}
			tls13SupportedGroups = validateTlsSupportedGroups(option.getValue(), true);
		} else if (option.matchesKey("TLS12SupportedGroups")) {
			if (option.isBare()) {
				return tls12SupportedGroups;
			}
			tls12SupportedGroups = validateTlsSupportedGroups(option.getValue(), false);
		} else if (option.matchesKey("ProxyExceptionsList")) {
			if (option.isBare()) {
				return getProxyExceptions();
			}
			setProxyExceptions(option.getValueText());
		} else {
			return super.getOrSetProperty(option);
		}
		return "";
	}

	public void setConnectionTimeout(int timeout) {
		connectionTimeout = timeout;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public String getTls12SupportedGroups() {
		return tls12SupportedGroups;
	}

	public void setTls12SupportedGroups(String groups) {
		tls12SupportedGroups = groups;
	}

	public String getTls13SignatureAlgorithms() {
		return tls13SignatureAlgorithms;
	}

	public void setTls13SignatureAlgorithms(String algorithms) {
		tls13SignatureAlgorithms = algorithms;
	}

	public String getTls13KeyShareGroups() {
		return tls13KeyShareGroups;
	}

	public void setTls13KeyShareGroups(String groups) {
		tls13KeyShareGroups = groups;
	}

	public String getTls13SupportedGroups() {
		return tls13SupportedGroups;
	}

	public void setTls13SupportedGroups(String groups) {
		tls13SupportedGroups = groups;
	}

	public void setUseNtlmV2(boolean useNtlmV2) {
		this.useNtlmV2 = useNtlmV2;
	}

	public boolean isUseNtlmV2() {
		return this.useNtlmV2;
	}

	public void setUseIpv6(boolean useIpv6) {
		transport.setUseIpv6(useIpv6);
	}

	public boolean isUseIpv6() {
		return transport.isUseIpv6();
	}

	public void setIpv6Mode(int value) {
		transport.setIpv6Mode(value);
	}

	public String getHttpErrorEncoding() {
		return httpErrorEncoding;
	}

	/**
	 * Once no master thread is held, queued cross-thread events are dispatched here, so work
	 * handed to the dispatcher does not sit waiting.
	 */
	@Override
	void popThread() {
		super.popThread();
		if (masterThread == null) {
			dispatcher.dispatch();
		}
	}

	/**
	 * Ends a timed action begun with resetTimers: the timer stops and the master thread taken for
	 * synchronized events is given back, as at the end of a timed connect or write.
	 */
	void releaseResources() {
		waitStart = 0L;
		if (synchronizeEvents) {
			popThread();
		}
	}

	/**
	 * After the base wait, an idle limit is enforced: if timeoutScale were 1000, a suspendCount of
	 * 30 would close a connection whose lastSync is 30000 ms or more in the past. On the master
	 * thread the dispatcher queue and pending events then run, even when the wait threw.
	 */
	@Override
	void sleep(int timeout) throws ApiException {
		try {
			super.sleep(timeout);

			if (suspendCount > 0 && (lastSync > 0L)) {
				if (this.isConnected()) {
					if (((lastSync + (suspendCount * timeoutScale) - System.currentTimeMillis()) <= 0L)) {
						connectInternal(false, false);
					}
				}
			}

		} finally {
			if (ThreadUtil.currentThread() == masterThread) {
				dispatcher.dispatch();
				processPendingEvents();
			}
		}
	}

	public boolean isCloseStreamAfterTransfer() {
		return closeStreamAfterTransfer;
	}

	public void setCloseStreamAfterTransfer(boolean closeStreamAfterTransfer) {
		this.closeStreamAfterTransfer = closeStreamAfterTransfer;
	}

	public boolean isSingleLineMode() {
		return singleLineMode;
	}

	/**
	 * Turning line mode on also turns autoFlush off when the local port is shared. The transport
	 * is updated only while connected; before that, the value waits for applyBufferSettings.
	 */
	public void setSingleLineMode(boolean singleLineMode) {
		synchronized (lock) {
			this.singleLineMode = singleLineMode;
			if (singleLineMode) {
				if (localPortShared) {
					setAutoFlush(false);
				}
			}
			if (this.state == 2) {
				this.transport.setSingleLineMode(singleLineMode);
			}
		}
	}

	public void setFirewallListener(boolean flag) throws ApiException {
		synchronized (lock) {
			if ((state != 0) && (state != 3)) {
				throw new ApiException(211, "Action impossible in control's present state.");
			}
			this.firewallListener = flag;
		}
	}

	public boolean isFirewallListener() {
		return firewallListener;
	}

	public void setProxyExceptions(String proxyExceptions) {
		this.proxyExceptions = proxyExceptions;
	}

	public String getProxyExceptions() {
		return proxyExceptions;
	}

	public String getKerberosSpn() {
		return kerberosSpn;
	}

	/**
	 * The internal engine and an external provider each keep their own flag. isInternalSsl at the
	 * moment of the call decides which one is read or written.
	 */
	public boolean isIncludeCertChain() {
		return isInternalSsl() ? sslIncludeCertChain : sslIncludeCertChainAlt;
	}

	public void setIncludeCertChain(boolean includeCertChain) {
		if (isInternalSsl()) {
			sslIncludeCertChain = includeCertChain;
		} else {
			sslIncludeCertChainAlt = includeCertChain;
		}
	}

	public void copyConfigFrom(ProxySocket other) {
		sslIncludeCertChainAlt = other.sslIncludeCertChainAlt;
		sslIncludeCertChain = other.sslIncludeCertChain;
	}

	public boolean isReuseSslSession() {
		return reuseSslSession;
	}

	public void setReuseSslSession(boolean reuseSslSession) {
		this.reuseSslSession = reuseSslSession;
	}

	/**
	 * Refused while connecting or connected. refreshMode runs only when the value actually
	 * changes.
	 */
	public void setAuthType(int authType) throws ApiException {
		synchronized (lock) {
			if ((state == 1) || (state == 2))
				throw new ApiException(212, "Action impossible while connected.");
			if (authType != this.authType) {
				this.authType = authType;
				refreshMode();
			}
		}
	}

	public int getAuthType() {
		return this.authType;
	}

	public boolean hasAuthType() {
		return this.authType != 3;
	}

	/**
	 * authType 0 gives proxyMode 1, authType 2 gives 2, and the default 3 stays 3, which
	 * finishConnect treats as no TLS.
	 */
	void updateProxyMode() {
		this.proxyMode = authType == 0 ? 1 : authType;
	}

	public boolean isSslClientMode() {
		return sslClientMode;
	}

	public void setSslClientMode(boolean sslClientMode) {
		this.sslClientMode = sslClientMode;
	}

	public boolean isSslEnableRenegotiation() {
		return sslEnableRenegotiation;
	}

	public void setSslEnableRenegotiation(boolean sslEnableRenegotiation) {
		this.sslEnableRenegotiation = sslEnableRenegotiation;
	}

	public boolean isUseDefaultCredentials() {
		return useDefaultCredentials;
	}

	public void setUseDefaultCredentials(boolean useDefaultCredentials) {
		this.useDefaultCredentials = useDefaultCredentials;
	}

	/**
	 * The internal engine only needs a finished handshake. An external provider also needs to hold
	 * an SSL socket.
	 */
	boolean hasSslSocket() {
		if (isInternalSsl()) {
			return (sslHandshakeState == 3);
		}
		return (sslHandshakeState == 3) && (sslProvider != null) && (sslProvider.sslSocket != null);
	}

	/**
	 * Falls back to the given socket when the provider holds no plain socket.
	 */
	void closeSockets(boolean flag, Socket socket) throws IOException {
		SSLSocket socket1 = (sslProvider != null) ? sslProvider.sslSocket : null;
		Socket socket2 = (sslProvider != null) ? sslProvider.plainSocket : null;
		if (socket2 == null)
			socket2 = socket;
		closeSocketPair(flag, socket1, socket2);
	}

	/**
	 * The SSL layer is closed only after a finished handshake. The plain socket is closed unless
	 * flag asks to keep it, and the provider's reference to it is then cleared.
	 */
	void closeSocketPair(boolean flag, Socket socket, Socket socket1) throws IOException {
		if ((socket != null) && hasSslSocket()) {
			socket.close();
		}
		if ((socket1 != null) && !flag) {
			socket1.close();
			if ((sslProvider != null) && (socket1 == sslProvider.plainSocket)) {
				sslProvider.plainSocket = null;
			}
		}
	}

	/**
	 * Drops TLS and returns the transport to the plain socket, with reading suspended around the
	 * swap. The external path does nothing unless hasSslSocket is true. It closes the SSL layer
	 * with flag true to keep the plain socket open, then gives that socket a 100 ms read timeout.
	 */
	void resetSslSocket() throws ApiException {
		Socket socket;
		if (isInternalSsl()) {
			transport.suspendReading(true);
			transport.setTlsActive(false);
			transport.setSocket(transport.getSocket());
			transport.suspendReading(false);
		} else {
			if (!hasSslSocket())
				return;
			socket = transport.getSocket();
			transport.suspendReading(true);
			transport.setSocket(sslProvider.plainSocket);
			if (sslProvider.isSecured(socket)) {
				try {
					closeSocketPair(true, socket, sslProvider.plainSocket);
					transport.setSocket(sslProvider.plainSocket);
				} catch (IOException e) {
				}
			}
			transport.suspendReading(false);
			try {
				sslProvider.plainSocket.setSoTimeout(100);
			} catch (Exception e) {
			}
		}
		sslHandshakeState = 0;
	}


	/**
	 * Forwarded only while connecting or connected. A certificate check that arrives after close
	 * is dropped, and flags stay unchanged.
	 */
	public void onAuthenticationChallenge(byte[] data, String subject, String issuer, String status, boolean[] flags) {
		synchronized (lock) {
			if ((state == 1) || (state == 2)) {
				forwardAuth(data, subject, issuer, status, flags);
			}
		}
	}

	public void sendToListener(String message) {
		synchronized (lock) {
			sendMessage(message);
		}
	}

	/**
	 * For an external provider, the session context and session are copied first so that checkJdk
	 * can offer them again when reuseSslSession is set. The result is then handled under the lock.
	 */
	public void onSslError(ApiException err, Object o, Object o1) {
		if (!isInternalSsl()) {
			if (sslProvider != null) {
				previousSslKey = sslProvider.getSessionContext();
				sslKeyObject = sslProvider.getSession();
			}
		}
		synchronized (lock) {
			onSslConnected(err, o, o1);
		}
	}

	/**
	 * Returns false without creating anything when SSL is unavailable, which makes the SSL setters
	 * do nothing. Otherwise the provider is created once and reused, and a null from the factory
	 * throws 13001.
	 */
	protected boolean ensureSslProvider() throws ApiException {
		if (sslUnavailable) {
			return false;
		}
		if (sslProvider == null) {
			sslProvider = CallbackFactory.create(this, lock);
			if (sslProvider == null)
				throw new ApiException(13001, "Cannot find SSL security provider.");
		}
		return true;
	}

	public void setSslCipherStrength(int strength) throws ApiException {
		if (ensureSslProvider()) {
			sslProvider.setCipherStrength(strength);
		}
	}

	/**
	 * Without a provider, the getters in this group report defaults: 0, "TLS", false, "*" or 4032.
	 */
	public int getSslCipherStrength() {
		return (sslProvider != null) ? sslProvider.getCipherStrength() : 0;
	}

	public void setSslProtocol(String protocol) throws ApiException {
		if (ensureSslProvider()) {
			sslProvider.setProtocol(protocol);
		}
	}

	public String getSslProtocol() {
		return (sslProvider != null) ? sslProvider.getProtocol() : "TLS";
	}

	public void setSslPreferPfsCipherSuites(boolean flag) throws ApiException {
		if (ensureSslProvider()) {
			sslProvider.setPreferPfsCipherSuites(flag);
		}
	}

	public boolean isSslPreferPfsCipherSuites() {
		return (sslProvider != null) ? sslProvider.isPreferPfsCipherSuites() : false;
	}

	public void setSslPreferEnabledCipherSuites(boolean flag) throws ApiException {
		if (ensureSslProvider()) {
			sslProvider.setPreferEnabledCipherSuites(flag);
		}
	}

	public boolean isSslPreferEnabledCipherSuites() {
		return (sslProvider != null) ? sslProvider.isPreferEnabledCipherSuites() : false;
	}

	public void setSslEnabledCipherSuites(String suites) throws ApiException {
		if (!isInternalSsl()) {
			if (ensureSslProvider()) {
				sslProvider.setEnabledCipherSuites(suites);
			}
		} else {
			sslCipherSuites = suites;
		}
	}

	public String getSslEnabledCipherSuites() {
		if (!isInternalSsl()) {
			return (sslProvider != null) ? sslProvider.getEnabledCipherSuites() : "*";
		}
		return sslCipherSuites;
	}

	/**
	 * TLS 1.3 is switched on only when both bits of mask 0x3000 (12288) are set; the default 4032,
	 * hex FC0, has neither. The value goes to the external provider or is stored for the internal
	 * engine, never to both.
	 */
	public void setSslEnabledProtocols(int protocols) throws ApiException {
		if ((protocols & 0x3000) == 12288) {
			setUseTls13(true);
		}
		if (!isInternalSsl()) {
			if (ensureSslProvider()) {
				sslProvider.setEnabledProtocols(protocols);
			}
		} else {
			sslEnabledProtocols = protocols;
		}
	}

	public int getSslEnabledProtocols() {
		if (!isInternalSsl()) {
			return (sslProvider != null) ? sslProvider.getEnabledProtocols() : 4032;
		}
		return sslEnabledProtocols;
	}

	public void setSslReserved(int value) {}

	public int getSslReserved() {
		return 0;
	}

	public Object getSslKeyObject() {
		return sslKeyObject;
	}

	/**
	 * Internal TLS returns the certificate that readBlock recorded; an external provider reports
	 * its own server certificate.
	 */
	public CertificateWrapper getSslSession() {
		if (isInternalSsl()) {
			return sslSession;
		}
		return (sslProvider != null) ? sslProvider.getServerCertificate() : null;
	}

	public void setClientCertificate(CertificateWrapper clientCertificate) throws ApiException {
		this.clientCertificate = clientCertificate;
	}

	public CertificateWrapper getClientCertificate() {
		return clientCertificate;
	}

	public CertificateWrapper getLocalCertificate() {
		return localCertificate;
	}

	/**
	 * null clears the certificate. A certificate without a private key (223) or without an X509
	 * certificate (281) is refused, and the previous one is kept.
	 */
	public void setLocalCertificate(CertificateWrapper localCertificate) {
		if (localCertificate != null) {
			if (!localCertificate.hasPrivateKey())
				throw new ApiException(223, "SSLCert must have a private key.");
			if (localCertificate.getX509Certificate() == null)
				throw new ApiException(281, "SSLCert must have an X509 certificate.");
		}
		this.localCertificate = localCertificate;
	}

	/**
	 * "Internal" in any case selects the built-in engine. Any other non-empty name is normalized,
	 * stored and passed to the provider. An empty name switches to the external provider but keeps
	 * the current name and does not create the provider.
	 */
	public void setSslProviderName(String name) throws ApiException {
		synchronized (lock) {
			if (name.equalsIgnoreCase("Internal")) {
				externalSslProvider = false;
			} else {
				externalSslProvider = true;
				if (name.length() > 0) {
					sslProviderName = ByteUtils.normalize(name);
					if (ensureSslProvider()) {
						sslProvider.setProviderName(name);
					}
				}
			}

		}
	}

	public String getSslProviderName() {
		if (isInternalSsl()) {
			return "Internal";
		}
		if (sslProvider != null) {
			return sslProvider.getProviderName();
		}
		return sslProviderName;
	}

	public void setAcceptAnyServerCert(boolean acceptAnyServerCert) {
		this.acceptAnyServerCert = acceptAnyServerCert;
	}

	public boolean isAcceptAnyServerCert() {
		return acceptAnyServerCert;
	}

	public void onSslFlag(boolean flag) {}

	public boolean usesSystemTrust() {
		return false;
	}

	public void setSslCallback(SessionEntry sslCallback) {
		this.sslCallback = sslCallback;
	}

	/**
	 * Blocks until onDataReceived has collected a reply. code is the number of bytes to wait for
	 * (0 waits for a piece flagged complete), and text is the charset to decode with, or null.
	 * Setting httpResponse to null is what routes incoming data into inboundBuffer instead of the
	 * tunnel. If the connection drops meanwhile, lastError is thrown, or a 32000 error when there
	 * is none.
	 */
	String sendRawRequest(int code, String text) throws ApiException {
		if (state != 2) {
			throw new ApiException(1117, "Action impossible while not connected.");
		}
		digestRemaining = code;
		decodeKey = text;
		httpResponse = null;
		inboundBuffer.clear();
		inboundBuffer.setCharset(settings.getCharset());
		setAutoFlush(true);
		while (httpResponse == null) {
			if (!isConnected()) {
				throw (lastError == null) ? new ApiException(32000, "Connection closed.") : lastError;
			}
			doEvents();
		}
		digestRemaining = 0;
		decodeKey = null;
		return httpResponse;
	}
	public FirewallSettings getFirewall() {
		return firewall;
	}

	/**
	 * A clone is stored so the caller's object is not shared; if cloning throws, the caller's
	 * object itself is kept. The stored settings start out marked as not connected.
	 */
	public void setFirewall(FirewallSettings firewall) throws ApiException {
		synchronized (lock) {
			if ((state != 0) && (state != 3))
				throw new ApiException(211, "Action impossible in control's present state.");
			if (firewall != null) {
				try {
					this.firewall = (FirewallSettings) firewall.clone();
				} catch (Exception e) {
					this.firewall = firewall;
				}
				this.firewall.setConnected(false);
			} else {
				this.firewall = null;
			}
		}
	}

	public byte[] getFirewallData() {
		return firewallData;
	}

	/**
	 * Copies length bytes starting at offset; null data stores the shared empty array. Refused
	 * while connecting or connected.
	 */
	public void setFirewallData(byte[] data, int offset, int length) throws ApiException {
		synchronized (lock) {
			if ((state != 0) && (state != 3)) {
				throw new ApiException(211, "Action impossible in control's present state.");
			}
			if (data == null) {
				firewallData = emptyBytes;
			} else {
				firewallData = new byte[length];
				System.arraycopy(data, offset, firewallData, 0, length);
			}
		}
	}

	public void setFirewallData(byte[] data) throws ApiException {
		setFirewallData(data, 0, data == null ? 0 : data.length);
	}

	public void setLocalHost(String localHost) throws ApiException {
		synchronized (lock) {
			if ((state != 0) && (state != 3))
				throw new ApiException(107, "Cannot change the LocalHost at this time. A connection is in progress.");
			this.localHost = localHost;
			transport.setLocalHost(ByteUtils.normalize(localHost));
		}
	}

	/**
	 * While connected, a localHost set by a SOCKS5 BIND reply is returned; otherwise the
	 * transport's local address is reported.
	 */
	public String getLocalHost() {
		synchronized (lock) {
			return ((state == 2) && (localHost.length() > 0)) ? localHost : transport.getLocalHost();
		}
	}

	public void setLocalPort(int port) throws ApiException {
		synchronized (lock) {
			if ((state != 0) && (state != 3))
				throw new ApiException(106, "Cannot change the LocalPort at this time. A connection is in progress.");
			transport.setLocalPort(port);
		}
	}

	public int getLocalPort() {
		synchronized (lock) {
			return ((state == 2) && (localPort != 0)) ? localPort : transport.getLocalPort();
		}
	}

	public void setRemoteHost(String host) throws ApiException {
		synchronized (lock) {
			if ((state != 0) && (state != 3)) {
				throw new ApiException(101, "Cannot change the RemoteHost at this time. A connection is in progress.");
			}
			remoteHost = ByteUtils.normalize(host);
		}
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public void setRemotePort(int port) throws ApiException {
		synchronized (lock) {
			if ((state != 0) && (state != 3)) {
				throw new ApiException(100, "Cannot change the RemotePort at this time. A connection is in progress.");
			}
			remotePort = port;
		}
	}

	public int getRemotePort() {
		return remotePort;
	}

	/**
	 * Starting a new timed action also clears any previous handshake result.
	 */
	@Override
	void resetTimers() {
		super.resetTimers();
		sslHandshakeState = 0;
	}

	/**
	 * flag true opens the connection and false closes it. retry means this call waits for the
	 * outcome, either because retryCount is set or because an open has a connection timeout. When
	 * retry is set and no timer is running, this call starts the timer, and in finally it stops
	 * the timer and gives back the master thread.
	 */
	public void connect(boolean flag) throws ApiException {
		synchronized (lock) {
			boolean retry = (retryCount > 0) || (flag && connectionTimeout > 0);
			int clearWait = retry && (waitStart == 0L) ? 1 : 0;
			if (flag) {
				if (state == 1) {
					throw new ApiException(1105,
																 "Already connecting. If you want to reconnect, close the current connection first.");
				}
				if (state == 2) {
					throw new ApiException(104,
																 "Already connected. If you want to reconnect, close the current connection first.");
				}
				if (clearWait != 0) {
					resetTimers();
				} else {
					sslHandshakeState = 0;
				}
			}
			try {
				connectInternal(flag, retry);
			} finally {
				if (clearWait != 0) {
					waitStart = 0L;
					if (synchronizeEvents) {
						popThread();
					}
				}
			}
		}
	}

	/**
	 * With flag true it chooses the real target, resets per-connection state, sets state 1 and
	 * asks the transport to connect. With flag false it sets state 3 and asks the transport to
	 * disconnect, or only makes sure the transport is down when already idle. For a retry open
	 * with connectionTimeout set, that timeout temporarily replaces retryCount and the timer
	 * restarts. finally restores retryCount, and restores waitStart only in absolute-timeout mode.
	 */
	void connectInternal(boolean flag, boolean retry) throws ApiException {
		int savedRetryCount = retryCount;
		long savedWaitStart = waitStart;
		boolean restore = false;
		if (flag && retry && (connectionTimeout > 0)) {
			retryCount = connectionTimeout;
			restore = true;
			resetTimers();
		}
		try {
			if (flag) {
				updateProxyMode();
				// Auto-detect reads the system SOCKS setting unless the system bypass list covers
				// the target; in that case the proxy type is set to 0.
				if (!isConnected() && (firewall != null) && firewall.isAutoDetect()) {
					if (!ProxySettings2.isBypassedWindows(remoteHost, remotePort, null)) {
						applySocksFromProperties();
					} else {
						firewall.setType(0);
					}
				}
				// ProxyExceptionsList is checked on every open. A match keeps the settings but
				// marks them inactive, which sends the socket straight to remoteHost.
				boolean bypassed = ProxySettings2.matchesBypass(getProxyExceptions(), remoteHost, remotePort, null);
				if (firewall != null) {
					firewall.setActive(!bypassed);
				}
				if ((firewall != null) && (firewall.getType() != 0) && !bypassed) {
					transport.setRemoteHost(firewall.getHost());
					transport.setRemotePort(firewall.getPort());
				} else {
					transport.setRemoteHost(remoteHost);
					transport.setRemotePort(remotePort);
				}
				if (connectionListener != null) {
					connectionListener.beginConnect();
				}
				sslSessionId = "";
				state = 1;
				proxyStep = 0;
				inboundBuffer.clear();
				setLastError((Exception) null);
				transport.setAutoFlush(true);
			} else if (state == 0) {
				transport.setConnected(false, false);
				return;
			} else {
				state = 3;
			}
			connectPhase = retry ? 1 : 2;
			// This local copy shadows the field. The loop below runs until the callbacks move
			// this.state away from it, for example from 1 to 2 on success or from 1 to 0 on
			// failure.
			int state = this.state;
			try {
				// If the transport fails to start synchronously, the object is left idle.
				transport.setConnected(flag, retry);
			} catch (ApiException err) {
				this.state = 0;
				throw err;
			}
			// Only the waiting mode pumps events here; otherwise the outcome arrives later through
			// the transport callbacks. An error from doEvents forces the object idle and the
			// transport down before it is rethrown.
			if (connectPhase == 1) {

				while (state == this.state) {
					try {
						doEvents();
					} catch (ApiException err) {
						this.state = 0;
						transport.setConnected(false, false);
						throw err;
					}

				}
			}
		} finally {
			if (restore) {
				retryCount = savedRetryCount;
				if (absoluteTimeout) {
					waitStart = savedWaitStart;
				}
			}
		}
	}

	/**
	 * Each comma-separated item must be hash-signature. The hash is one of none, md5, sha1,
	 * sha224, sha256, sha384, sha512 or all, and the signature one of anonymous, rsa, dsa, ecdsa
	 * or all, compared in any case. "sha256-rsa, sha384-ecdsa" passes and is returned trimmed but
	 * otherwise unchanged, while "sha256" alone has one part and throws 202. Null or blank input
	 * gives an empty string.
	 */
	private String parseTls12SignatureAlgorithms(String config) {
		if (config == null)
			return "";
		config = config.trim();
		if (config.length() == 0)
			return "";
		String[] pairs = ByteUtils.split(config, ",", true, false);
		for (int i = 0; i < pairs.length; ++i) {
			String[] parts = ByteUtils.split(pairs[i], "-", true, false);
			if (parts.length != 2)
				throw new ApiException(202, "Invalid TLS12SignatureAlgorithms value '" + pairs[i] + "'.");
			String hash = parts[0].trim().toLowerCase();
			String sig = parts[1].trim().toLowerCase();
			if ((!hash.equals("none") && !hash.equals("md5") && !hash.equals("sha1") && !hash.equals("sha224")
					 && !hash.equals("sha256") && !hash.equals("sha384") && !hash.equals("sha512")
					 && !hash.equals("all"))
					|| (!sig.equals("anonymous") && !sig.equals("rsa") && !sig.equals("dsa") && !sig.equals("ecdsa")
							 && !sig.equals("all"))) {
				throw new ApiException(202,
															 "Invalid TLS12SignatureAlgorithms value '" + pairs[i] + "'.");
			}
		}
		return config;
	}

	/**
	 * Null or blank input gives an empty string. Each comma-separated part must occur in the
	 * built-in list text, so "rsa_pss_sha256" passes and "md5_rsa" throws 202. The input is
	 * returned trimmed, not rebuilt.
	 */
	private String validateTls13SignatureAlgorithms(String config) {
		if (config == null)
			return "";
		config = config.trim();
		if (config.length() == 0)
			return "";
		String[] parts = ByteUtils.split(config, ",", true, false);
		for (int i = 0; i < parts.length; ++i) {
			if (!"rsa_pss_sha256,rsa_pss_sha384,rsa_pss_sha512,rsa_pkcs1_sha256,rsa_pkcs1_sha384,rsa_pkcs1_sha512,ecdsa_secp256r1_sha256,ecdsa_secp384r1_sha384,ecdsa_secp521r1_sha512"
					.contains(parts[i])) {
				throw new ApiException(202,
															 "Invalid TLS13SignatureAlgorithms value '" + parts[i] + "'.");
			}
		}
		return config;
	}

	/**
	 * tls13 selects the longer list, which adds the ffdhe groups, so "ffdhe_2048" passes for TLS
	 * 1.3 and throws 202 for TLS 1.2. Null or blank input gives an empty string.
	 */
	private String validateTlsSupportedGroups(String config, boolean tls13) {
		if (config == null)
			return "";
		config = config.trim();
		if (config.length() == 0)
			return "";
		String[] parts = ByteUtils.split(config, ",", true, false);
		String allowed = tls13
				? "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1,ffdhe_2048,ffdhe_3072,ffdhe_4096,ffdhe_6144,ffdhe_8192"
				: "ecdhe_secp256r1,ecdhe_secp384r1,ecdhe_secp521r1";
		for (int i = 0; i < parts.length; ++i) {
			if (!allowed.contains(parts[i])) {
				throw new ApiException(202, "Invalid TLSSupportedGroups value '" + parts[i] + "'.");
			}
		}
		return config;
	}

	/**
	 * Reads the system proxy server string as ';'-separated entries and uses any entry starting
	 * with "socks=". For example, "http=proxyhost:80;socks=sockshost:1080" gives host "sockshost",
	 * port 1080 and firewall type 3. The last matching entry wins, and a non-numeric port makes
	 * Integer.parseInt throw. Nothing changes when the system proxy is disabled or no entry
	 * matches.
	 */
	private void applySocksFromProperties() throws ApiException {
		if (!ProxySettings2.readWindowsProxyEnabled(raiseProxyReadErrors)) {
			return;
		}
		StringTokenizer tokenizer = new StringTokenizer(ProxySettings2.readWindowsProxyServer(raiseProxyReadErrors), ";");
		String socksHost = "";
		int socksPort = -1;
		while (tokenizer.hasMoreTokens()) {
			String entry = tokenizer.nextToken();
			int indexOf = entry.indexOf("=");
			int colon = entry.indexOf(":");
			if ((indexOf > -1) && (colon > -1) && entry.startsWith("socks=")) {
				socksHost = ByteUtils.substring(entry, indexOf + 1, colon);
				socksPort = Integer.parseInt(ByteUtils.substringFrom(entry, colon + 1).trim());
			}
		}
		if ((socksHost.length() > 0) && (socksPort > -1)) {
			firewall.setHost(socksHost);
			firewall.setPort(socksPort);
			firewall.setType(3);
		}
	}

	public boolean isProxyOnly() {
		return proxyOnly;
	}

	public void setProxyOnly(boolean proxyOnly) {
		this.proxyOnly = proxyOnly;
	}

	public boolean isDisconnected() {
		return state == 0;
	}

	public boolean isConnected() {
		return state == 2;
	}

	/**
	 * Applied to the transport at once only while connected; otherwise finishConnect applies it
	 * after negotiation.
	 */
	public void setAutoFlush(boolean autoFlush) {
		synchronized (lock) {
			this.autoFlush = autoFlush;
			if (state == 2) {
				transport.setAutoFlush(autoFlush);
			}
		}
	}

	public boolean isAutoFlush() {
		return autoFlush;
	}

	/**
	 * Passed to the transport at once only while connected; otherwise applyBufferSettings passes
	 * it once the connection completes.
	 */
	public void setSendBuffer(byte[] data) {
		synchronized (lock) {
			sendBuffer = ByteUtils.copyOf(data);
			if (state == 2) {
				transport.setSendBuffer(sendBuffer);
			}
		}
	}

	public byte[] getSendBuffer() {
		return sendBuffer;
	}

	/**
	 * Drops the connection and discards any error from doing so.
	 */
	protected void closeQuietly() {
		try {
			connectInternal(false, false);
		} catch (ApiException err) {
		}
	}

	public void write(byte[] data) throws ApiException {
		if ((data == null) || (data.length == 0))
			return;
		writeBytes(data, 0, data.length);
	}

	/**
	 * writePending is cleared even for an empty write. A zero length returns before the state
	 * check, so it never throws. When retryCount is set and no timer is running, the write gets
	 * its own timer, which finally stops again.
	 */
	public void writeBytes(byte[] data, int offset, int length) throws ApiException {
		writePending = false;
		if ((data == null) || (length == 0)) {
			return;
		}

		synchronized (lock) {
			if (state != 2) {
				throw new ApiException(1117, "Action impossible while not connected.");
			}
			boolean flag2 = (retryCount > 0) && (waitStart == 0L);
			if (flag2) {
				resetTimers();
			}
			try {
				transport.write(data, offset, length);
			} finally {
				if (flag2) {
					waitStart = 0L;
					if (synchronizeEvents)
						popThread();
				}
			}
		}
	}

	/**
	 * Splits the data into pieces of at most chunkSize bytes. For example, 150000 bytes with chunkSize 65536
	 * go out as 65536, 65536 and 18928. The connection is checked before each piece, so a drop
	 * mid-write throws 1117 after part was sent.
	 */
	void writeChunked(byte[] data, int offset, int length, int code, int chunkSize) throws ApiException {
		synchronized (lock) {
			while (length > 0) {
				if (state != 2) {
					throw new ApiException(1117, "Action impossible while not connected.");
				}
				int l3 = (length > chunkSize) ? chunkSize : length;
				transport.writeChunk(data, offset, l3, code);
				offset += l3;
				length -= l3;
			}
		}
	}

	/**
	 * Sends the whole array through writeChunked in pieces of at most 65536 bytes.
	 */
	void writeChunks(byte[] data, int code) throws ApiException {
		writeChunked(data, 0, data.length, code, 65536);
	}

	void writeChunksSized(byte[] data, int offset, int length, int code) throws ApiException {
		writeChunked(data, offset, length, code, 65536);
	}

	/**
	 * Unlike the send buffer, this reaches the transport immediately. Proxy negotiation changes
	 * the transport's value, and applyBufferSettings puts this stored value back once connected.
	 */
	public void setMaxLineLength(int maxLineLength) {
		synchronized (lock) {
			this.maxLineLength = maxLineLength;
			transport.setMaxLineLength(maxLineLength);
		}
	}

	public int getMaxLineLength() {
		return maxLineLength;
	}

	public boolean isUseHttpPolicyFileMethod() {
		return false;
	}

	public void setUseHttpPolicyFileMethod(boolean flag) {
		synchronized (lock) {}
	}

	public void setLinger(boolean flag) throws ApiException {
		synchronized (lock) {
			transport.setLinger(flag);
		}
	}

	public boolean isLinger() {
		return transport.isLinger();
	}

	public void setLingerTime(int time) throws ApiException {
		synchronized (lock) {
			transport.setLingerTime(time);
		}
	}

	public int getLingerTime() {
		return transport.getLingerTime();
	}

	public void setTcpNoDelay(boolean flag) throws ApiException {
		synchronized (lock) {
			transport.setTcpNoDelay(flag);
		}
	}

	public boolean isTcpNoDelay() {
		return transport.isTcpNoDelay();
	}

	public void setTcpKeepAlive(boolean flag) throws ApiException {
		synchronized (lock) {
			transport.setKeepAlive(flag);
		}
	}

	public boolean isTcpKeepAlive() {
		return transport.isKeepAlive();
	}

	public void setKeepAliveTime(int time) throws ApiException {
		synchronized (lock) {
			transport.setKeepAliveTime(time);
		}
	}

	public int getKeepAliveTime() {
		return transport.getKeepAliveTime();
	}

	public void setKeepAliveInterval(int interval) throws ApiException {
		synchronized (lock) {
			transport.setKeepAliveInterval(interval);
		}
	}

	public int getKeepAliveInterval() {
		return transport.getKeepAliveInterval();
	}

	public void setInBufferSize(int size) throws ApiException {
		synchronized (lock) {
			transport.setInBufferSize(size);
		}
	}

	public int getInBufferSize() {
		return transport.getInBufferSize();
	}

	public void setOutBufferSize(int size) throws ApiException {
		synchronized (lock) {
			transport.setOutBufferSize(size);
		}
	}

	public int getOutBufferSize() {
		return transport.getOutBufferSize();
	}

	void setMaxTransferRate(long rate) throws ApiException {
		synchronized (lock) {
			transport.setMaxTransferRate(rate);
		}
	}

	long getMaxTransferRate() {
		return transport.getMaxTransferRate();
	}

	@Override
	public void setRetryCount(int count) {
		super.setRetryCount(count);
	}

	/**
	 * Yields a complete header line ending in CRLF, or an empty string, so callers can append it
	 * before the blank line without a check.
	 */
	private String buildUserAgentHeader() {
		String agent = firewall.getUserAgent();
		return ByteUtils.isNullOrEmpty(agent) ? "" : "User-Agent: " + agent + "\r\n";
	}

	/**
	 * Sends the type-1 request in this order: the request line; Proxy-Authorization Basic when an
	 * authorization string is set, used as given and not encoded here; User-Agent; firewallData;
	 * and finally lineEnd. firewallData therefore goes out before the closing lineEnd.
	 */
	private void sendConnectRequest() throws ApiException {
		String request = "CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n";
		String auth = firewall.getAuthorization();
		if (auth.length() > 0) {
			request = request + "Proxy-Authorization: Basic " + auth + "\r\n";
		}
		sendBytes(ByteUtils.getBytes((request + buildUserAgentHeader()).toString()));
		if (firewallData.length > 0) {
			sendBytes(firewallData);
		}
		sendBytes(lineEnd);
	}

	/**
	 * The first complete line is kept as the status line with a trailing CR removed. The reply is
	 * judged at the first empty line. Byte 9 is the first status digit in "HTTP/1.x NNN", so '2'
	 * means connected and any other digit is an error. A status line shorter than 10 bytes is reported as a
	 * firewall error.
	 */
	private void handleFirstLine(byte[] data, boolean flag) throws ApiException {
		int length = data.length;
		// statusLine stays null until the first complete line arrives; partial pieces collect in
		// responseBuffer.
		if (statusLine == null) {
			if (flag) {
				responseBuffer.appendRange(data, 0, data.length);
				int c = responseBuffer.length();
				// The stored line loses its CR, and length drops by one so that the copy passed to
				// onRawData below omits it too.
				if (responseBuffer.byteAt(c - 1) == 13) {
					--c;
					--length;
				}
				statusLine = responseBuffer.getRange(0, c);
			} else {
				responseBuffer.append(data);
			}
		} else if (flag && ((data.length == 0) || (data[0] == 13))) {
			try {
				// For "HTTP/1.1 407 Proxy Authentication Required", byte 9 is '4', which leads to
				// a 118 error carrying the decoded status line.
				if (statusLine[9] == 50) {
					onProxyConnected();
				} else {
					throw new ApiException(118, "Firewall error. " + ByteUtils.decode(statusLine, httpErrorEncoding) + ".");
				}
			} catch (IndexOutOfBoundsException e) {
				throw new ApiException(118, "Firewall error. " + ByteUtils.decode(statusLine, httpErrorEncoding) + ".");
			}
		}
		// This handler forwards raw data itself, which is why onDataReceived skips onRawData for
		// type 1.
		if (length == data.length) {
			onRawData(data);
		} else {
			byte[] range = ByteUtils.copyRange(data, 0, length);
			onRawData(range);
		}
	}

	/**
	 * Type 4 uses the NTLM scheme; type 5, the other type routed through these NTLM handlers, uses
	 * Negotiate.
	 */
	private String getAuthScheme() {
		return (firewall.getType() == 4) ? "NTLM" : "Negotiate";
	}

	private Object getNullChallenge() {
		return null;
	}

	/**
	 * The authenticator is created on first use and then kept, so its state carries over from the
	 * opening token to the answer to the challenge. It is called with an empty challenge for the
	 * opening token and with the server's base64 challenge for the answer. The token is
	 * base64-encoded with its CRLFs removed so it fits on one header line; a null token becomes an
	 * empty string, and any failure becomes ApiException code 0.
	 */
	String computeNtlmResponse(String scheme, String user, String password, String host,
														 String challenge) {
		if (authenticator == null) {
			authenticator = new NtlmAuthenticator(false, useSystemSspi, extendedProtection);
			authenticator.setUseNtlmV2(isUseNtlmV2());
			authenticator.setServerCertificate(getSslSession());
		}

		// The Kerberos settings are applied again on every call, so changes made between the two
		// tokens take effect.
		authenticator.setKerberosModuleOptions(kerberosModuleOptions);
		authenticator.setKerberosRealm(kerberosRealm);
		authenticator.setKerberosKdc(kerberosKdc);
		authenticator.setAutoSetKerberosProps(autoSetKerberosProps);
		try {
			authenticator.setNoLmResponse(noLmResponse);
			byte[] challengeBytes = ByteUtils.decodeBase64(ByteUtils.getAsciiBytes(challenge));
			byte[] response = authenticator.createToken(scheme, user, domain, password, host, challengeBytes,
																				getNullChallenge());
			if (response == null) {
				return "";
			}
			return ByteUtils.getAsciiString(ByteUtils.encodeBase64(response)).replaceAll("\r\n", "");
		} catch (Exception e) {
			throw new ApiException(0, ApiException.describe(e));
		}
	}

	protected void sendBytes(byte[] data) {
		transport.sendRaw(data);
	}

	/**
	 * Opens the type 4 or 5 exchange with the first token. The header block ends with its blank
	 * line before firewallData is sent, and proxyStep 1 waits for the status line.
	 */
	private void sendNtlmConnect() throws ApiException {
		String token = computeNtlmResponse(getAuthScheme(), firewall.getUser(), firewall.getPassword(),
																			 getRemoteHost(), "");
		sendBytes(ByteUtils.getBytes("CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0"
																	 + "\r\n" + "Proxy-Authorization: " + getAuthScheme() + " " + token
																	 + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n"
																	 + buildUserAgentHeader() + "\r\n"));
		if (firewallData.length > 0) {
			sendBytes(firewallData);
		}
		proxyStep = 1;
	}

	/**
	 * First, unauthenticated request of the type-8 Digest exchange. A 401 or 407 reply carries the
	 * challenge that step 4 of handleHttpResponse answers on the same connection.
	 */
	private void sendHttpConnect() throws ApiException {
		sendBytes(ByteUtils.getBytes("CONNECT " + remoteHost + ":" + remotePort + " " + "HTTP/1.0" + "\r\n"
																	 + "Host: " + remoteHost + ":" + remotePort + "\r\n" + "Content-Length: 0"
																	 + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n" + "Pragma: no-cache"
																	 + "\r\n" + buildUserAgentHeader() + "\r\n"));
		if (firewallData.length > 0) {
			sendBytes(firewallData);
		}
		proxyStep = 1;
	}

	/**
	 * Steps for type 8: 1 status line, 2 headers, 3 body, 7 chunk-size line, 4 send the Digest
	 * answer, 5 final status, 6 connected. In line mode, partial lines only accumulate.
	 * inboundBuffer is cleared at the end of every pass.
	 */
	private void handleHttpResponse(byte[] data, boolean flag) {
		inboundBuffer.append(data);
		if (!flag && transport.isSingleLineMode()) {
			return;
		}
		String s = "";
		int i = 0;
		int i1 = 0;
		String s1 = "";
		String s2 = "";
		switch (proxyStep) {
		case 1: {
			String line = inboundBuffer.getText();
			int i2 = line.indexOf(" ");
			int i3 = line.indexOf(" ", i2 + 1);
			String code = line.substring(i2 + 1, i3);
			String reason = line.substring(i3 + 1);
			int parseInt = Integer.parseInt(code.trim());
			// A 401 or 407 leads to reading the challenge headers. Any 2xx means the proxy needed
			// no authentication, and the connection completes with the caller's line settings
			// restored.
			if ((parseInt == 401) || (parseInt == 407) || (code.charAt(0) == '2')) {
				inboundBuffer.clear();
				if (code.charAt(0) == '2') {
					proxyStep = 6;
					transport.setSingleLineMode(savedFlag);
					transport.setSendBuffer(savedState);
					onProxyConnected();
				} else {
					proxyStep = 2;
				}
			} else {
				connectInternal(false, false);
				writeCode(118, line);
				String message = "Firewall error while attempting digest authentication. Expected 401 or 407 but got: "
												 + parseInt + " " + reason;
				throw new ApiException(118, message);
			}
			break;
		}
		case 2: {
			String line = inboundBuffer.getText();
			// The blank line ends the headers. A plain body is then read raw with line mode off.
			// With Content-Length 0, the recursive call with an empty piece goes straight to step
			// 4 and sends the answer.
			if (line.length() == 0) {
				if (chunked) {
					proxyStep = 7;
					break;
				}
				proxyStep = 3;
				transport.setSingleLineMode(false);
				transport.setSendBuffer(emptyBytes);
				if (contentLength == 0) {
					proxyStep = 4;
					handleHttpResponse(emptyBytes, true);
					break;
				}
			}
			String s5 = HttpHeaders.headerName(line);
			String s6 = HttpHeaders.headerValue(line);
			if (s5.equalsIgnoreCase("Content-Length")) {
				contentLength = Integer.parseInt(s6.trim());
				bytesRead = 0;
				chunked = false;
			} else if (s5.equalsIgnoreCase("Proxy-Authenticate")) {
				// Only a Digest challenge is parsed; other schemes named in Proxy-Authenticate are
				// ignored.
				if (s6.toLowerCase().trim().startsWith("digest")) {
					digestAuth.parseChallenge(s6);
				}
			} else if (s5.equalsIgnoreCase("Transfer-Encoding")) {
				if ((s6.length() > 0) && s6.equalsIgnoreCase("Chunked")) {
					chunked = true;
				}
			}
			break;
		}
		// For a plain body, pieces are counted until contentLength is reached, and then the code
		// falls through to case 4 in the same pass. For a chunked body, reaching the chunk length
		// returns to step 7 for the next size line.
		case 3:
			bytesRead += data.length;
			if (!chunked && (bytesRead < contentLength)) {
				break;
			}
			if (chunked) {
				if (bytesRead < contentLength) {
					bytesRead += 2;
					break;
				}
				proxyStep = 7;
				break;
			}
			proxyStep = 4;
		// Reached by fall-through from case 3 or by the recursive call from case 2. It builds the
		// Digest Proxy-Authorization for CONNECT to the firewall's connect target and sends the
		// request again.
		case 4: {
			digestAuth.setCredentials(firewall.getUser(), firewall.getPassword());
			digestAuth.setRequest("CONNECT", firewall.getConnectTarget(), emptyBytes);
			String auth = digestAuth.buildAuthorizationHeader();
			sendBytes(ByteUtils
																.getBytes("CONNECT " + getRemoteHost() + ":" + getRemotePort() + " " + "HTTP/1.0" + "\r\n"
																	 + "Content-Length: 0" + "\r\n" + "Proxy-Connection: Keep-Alive" + "\r\n"
																	 + "Pragma: no-cache" + "\r\n" + "Proxy-Authorization: " + auth + "\r\n"
																	 + buildUserAgentHeader() + "\r\n"));
			proxyStep = 5;
			break;
		}
		case 5: {
			String line = inboundBuffer.getText();
			int i2 = line.indexOf(" ");
			int i3 = line.indexOf(" ", i2 + 1);
			String code = line.substring(i2 + 1, i3);
			String reason = line.substring(i3 + 1);
			if (code.charAt(0) == '2') {
				inboundBuffer.clear();
				proxyStep = 6;
				transport.setSingleLineMode(savedFlag);
				transport.setSendBuffer(savedState);
				onProxyConnected();
			} else {
				connectInternal(false, false);
				writeCode(118, responseBuffer.getText());
				String message = "Firewall error after digest authentication. Expected a status code beginning with 2 but got: "
												 + code + " " + reason;
				throw new ApiException(118, message);
			}
			break;
		}
		case 7:
			try {
				// The size line is hexadecimal, so "1a" gives 26 bytes. Size 0 marks the last
				// chunk: line mode is turned off, and the answer goes out on the next piece
				// through step 4.
				contentLength = Integer.parseInt(inboundBuffer.getText().trim(), 16);
				bytesRead = 0;
				if (contentLength == 0) {
					transport.setSingleLineMode(false);
					transport.setSendBuffer(emptyBytes);
					proxyStep = 4;
					break;
				}
				proxyStep = 3;
			} catch (Exception err) {
				throw new ApiException(118, "Failed to parse trunked length: " + ApiException.describe(err));
			}
			break;
		default:
			break;
		}
		inboundBuffer.clear();
	}

	/**
	 * Steps for types 4 and 5, all on complete lines: 1 first status line, 2 headers of the 401 or
	 * 407 reply, 3 body lines, 6 chunk-size line, 4 status after the answer, 5 remaining headers
	 * up to the blank line, then connected. Cases 2 and 3 break to the code at the end of the
	 * method, which counts the challenge body and sends the answer token.
	 */
	private void handleNtlmResponse(byte[] data, boolean flag) {
		inboundBuffer.append(data);
		if (!flag) {
			return;
		}
		String s = "";
		int i = 0;
		int i1 = 0;
		String s1 = "";
		String s2 = "";
		switch (proxyStep) {
		case 1: {
			String line = inboundBuffer.getText();
			int i2 = line.indexOf(" ");
			int i3 = line.indexOf(" ", i2 + 1);
			String code = line.substring(i2 + 1, i3);
			String reason = line.substring(i3 + 1);
			int parseInt = Integer.parseInt(code.trim());
			if ((parseInt == 401) || (parseInt == 407) || (code.charAt(0) == '2')) {
				inboundBuffer.clear();
				// A 2xx without authentication skips straight to waiting for the end of the
				// headers.
				proxyStep = (code.charAt(0) == '2') ? 5 : 2;
			} else {
				connectInternal(false, false);
				writeCode(118, line);
				String message = "Firewall error while attempting NTLM authentication. Expected 401 or 407 but got: "
												 + parseInt + " " + reason;
				throw new ApiException(118, message);
			}
			return;
		}
		case 2: {
			String line = inboundBuffer.getText();
			String s5 = HttpHeaders.headerName(line);
			String s6 = HttpHeaders.headerValue(line);
			if (s5.equalsIgnoreCase("Content-Length")) {
				contentLength = Integer.parseInt(s6.trim());
				bytesRead = 0;
			} else if (s5.equalsIgnoreCase("Proxy-Authenticate")) {
				String scheme = getAuthScheme();
				// Only a header naming this scheme followed by a space counts. With scheme NTLM,
				// "NTLM abc" adds "abc" to responseBuffer, while a bare "NTLM" is ignored.
				if ((s6.length() > scheme.length() + 1) && s6.regionMatches(true, 0, scheme + " ", 0, scheme.length() + 1)) {
					responseBuffer.appendText(s6.substring(scheme.length() + 1));
				}
			} else if (s5.equalsIgnoreCase("Transfer-Encoding")) {
				if ((s6.length() > 0) && s6.equalsIgnoreCase("Chunked")) {
					chunked = true;
				}
			}
			// An empty complete line ends the headers: a chunked body goes to step 6 for its size,
			// and any other body to step 3. With no body at all, the break below answers the
			// challenge at once.
			if (flag && (data.length == 0)) {
				proxyStep = chunked ? 6 : 3;
			}
			inboundBuffer.clear();
			if ((proxyStep == 3) && (contentLength == 0)) {
				break;
			}
			return;
		}
		case 3:
			break;
		case 6:
			// Empty lines between chunks are skipped. A hexadecimal size such as "a" (10) starts
			// reading that chunk in step 3.
			if (inboundBuffer.length() > 0) {
				contentLength = Integer.parseInt(inboundBuffer.getText().trim(), 16);
				bytesRead = 0;
				proxyStep = 3;
			}
			inboundBuffer.clear();
			return;
		case 4: {
			String line = inboundBuffer.getText();
			int i2 = line.indexOf(" ");
			int i3 = line.indexOf(" ", i2 + 1);
			String code = line.substring(i2 + 1, i3);
			String reason = line.substring(i3 + 1);
			if (code.charAt(0) == '2') {
				inboundBuffer.clear();
				proxyStep = 5;
				return;
			}
			connectInternal(false, false);
			writeCode(118, responseBuffer.getText());
			String message = "Firewall error after NTLM authentication. Expected a status code beginning with 2 but got: "
											 + code + " " + reason;
			throw new ApiException(118, message);
		}
		// After a 2xx, header lines are discarded until the blank one, and only then is the
		// connection reported, so proxy headers never reach the caller's data.
		case 5:
			inboundBuffer.clear();
			if (flag && (data.length == 0)) {
				onProxyConnected();
			}
			return;
		default:
			return;
		}
		// the challenge body has been read: count it and answer the challenge once complete
		bytesRead += inboundBuffer.length() + 2;
		inboundBuffer.clear();
		// Each line counts its length plus 2 for the line ending, so Content-Length 10 with one
		// 10-byte line gives 12, which is enough to answer. A chunked body returns to step 6 for
		// the next size instead. The answer goes out once a zero-size chunk has left contentLength
		// at 0.
		if (bytesRead >= contentLength) {
			if (chunked && (contentLength > 0)) {
				proxyStep = 6;
			} else {
				String token = computeNtlmResponse(getAuthScheme(), firewall.getUser(), firewall.getPassword(),
																					 getRemoteHost(), responseBuffer.getText());
				sendBytes(ByteUtils
																	.getBytes("CONNECT " + getRemoteHost() + ":" + getRemotePort() + " " + "HTTP/1.0" + "\r\n"
																		 + "Proxy-Authorization: " + getAuthScheme() + " " + token + "\r\n"
																		 + "Proxy-Connection: Keep-Alive" + "\r\n" + buildUserAgentHeader() + "\r\n"));

				// Body bookkeeping is cleared so that the reply to the answer starts fresh;
				// proxyStep 4 waits for the proxy's verdict.
				chunked = false;
				contentLength = 0;
				bytesRead = 0;
				proxyStep = 4;
			}
		}
	}

	/**
	 * SOCKS4 carries only an IPv4 address, so a host name is resolved here first and remoteHost is
	 * replaced by the address. A resolution failure throws 118, which sendSocks4aConnect takes as
	 * its signal. The request is version 4, command 1, the port high byte first (8080 gives 0x1F,
	 * 0x90), four address bytes, the user id and a closing zero byte.
	 */
	private void sendSocks4Connect() throws ApiException {
		byte[] address = buildSocksAddress(remoteHost);
		if (address[0] != 1) {
			try {
				remoteHost = ThreadUtil.resolveHostAddress(remoteHost, isUseIpv6());
				address = buildSocksAddress(remoteHost);
			} catch (Exception e) {
				throw new ApiException(118, "Firewall error. Only resolved ip addresses are accepted.");
			}
		}
		byte[] userBytes = ByteUtils.getBytes(firewall.getUser());
		byte[] request = new byte[userBytes.length + 9];
		request[0] = 4;
		request[1] = 1;
		request[2] = (byte) (remotePort >> 8);
		request[3] = (byte) (remotePort & 0xFF);
		System.arraycopy(address, 1, request, 4, 4);
		System.arraycopy(userBytes, 0, request, 8, userBytes.length);
		request[request.length - 1] = 0;
		sendBytes(request);
	}

	/**
	 * The reply's status is in byte 1, and 90 completes the proxy step. Other codes are reported
	 * with the identd text; for example, 92 names the identd connection failure. A code out of
	 * range, including any that is negative as a signed byte, is reported as "<not known>".
	 */
	private void handleSocks4Reply(byte[] data, boolean flag) throws ApiException {
		if (data[1] == 90) {
			onProxyConnected();
			return;
		}
		String s;
		try {
			s = data[1] + ": " + identdErrors[data[1] - 90];
		} catch (ArrayIndexOutOfBoundsException e) {
			s = data[1] + ": <not known>";
		}
		throw new ApiException(118, "Firewall error. " + s + ".");
	}

	private void sendSocks4aConnect() throws ApiException {
		try {
			sendSocks4Connect();
		} catch (ApiException err) {
			if (err.getCode() != 118) {
				throw err;
			}
			byte[] userBytes = ByteUtils.getBytes(firewall.getUser());
			byte[] address = buildSocksAddress(remoteHost);
			int length = address.length;
			byte[] request = new byte[8 + userBytes.length + 1 + (length - 2) + 1];
			request[0] = 4;
			request[1] = 1;
			request[2] = (byte) (remotePort >> 8);
			request[3] = (byte) (remotePort & 0xFF);
			request[6] = 0;
			request[5] = 0;
			request[4] = 0;
			request[7] = 1;
			System.arraycopy(userBytes, 0, request, 8, userBytes.length);
			request[8 + userBytes.length] = 0;
			System.arraycopy(address, 2, request, 9 + userBytes.length, length - 2);
			request[request.length - 1] = 0;
			sendBytes(request);
		}
	}

	/**
	 * Offers two methods, 0 (none) and 2 (user name and password). Step 1 of handleSocks5Response
	 * judges the 2-byte reply.
	 */
	private void sendSocks5Greeting() throws ApiException {
		byte[] greeting = new byte[4];
		greeting[0] = 5;
		greeting[1] = 2;
		greeting[2] = 0;
		greeting[3] = 2;
		sendBytes(greeting);
	}

	/**
	 * Version-1 subnegotiation, in which each length travels in one byte ahead of its bytes. User
	 * "bob" with password "pw" gives 1, 3, b, o, b, 2, p, w.
	 */
	private void sendSocks5Auth() throws ApiException {
		byte[] user = ByteUtils.getBytes(firewall.getUser());
		byte[] password = ByteUtils.getBytes(firewall.getPassword());
		byte[] request = new byte[3 + user.length + password.length];
		request[0] = 1;
		request[1] = (byte) user.length;
		System.arraycopy(user, 0, request, 2, user.length);
		request[2 + user.length] = (byte) password.length;
		System.arraycopy(password, 0, request, 3 + user.length, password.length);
		sendBytes(request);
	}

	private byte[] buildSocksAddress(String host) {
		StringTokenizer tokenizer = new StringTokenizer(host, ".");
		byte[] address = new byte[5];
		address[0] = 1;
		int i = 1;
		while (tokenizer.hasMoreTokens()) {
			try {
				if (i <= 4) {
					address[i++] = (byte) Integer.parseInt(tokenizer.nextToken().trim());
				} else {
					i = 6;
					break;
				}
			} catch (NumberFormatException e) {
				i = 6;
				break;
			}
		}
		if ((i == 1) || (i == 6)) {
			byte b = (byte) host.length();
			address = new byte[b + 2];
			address[0] = 3;
			address[1] = b;
			System.arraycopy(ByteUtils.getBytes(host), 0, address, 2, b);
		}
		return address;
	}

	/**
	 * Sets a 5-byte piece for the reply header (version, status, reserved, address type and first
	 * address byte), which step 3 reads. A null pendingHost marks a plain CONNECT. For BIND the
	 * endpoints are cleared so handleSocks5Bound can tell the first reply, with empty localHost,
	 * from the second.
	 */
	private void sendSocks5Begin() throws ApiException {
		pendingHost = null;
		transport.setMaxLineLength(5);
		if (firewallListener) {
			localHost = "";
			localPort = 0;
			remoteHost = "";
			remotePort = 0;
			sendSocks5BindHost();
		} else {
			sendSocks5Connect();
		}
	}

	private void sendSocks5Connect() throws ApiException {
		byte[] address = buildSocksAddress(remoteHost);
		int length = address.length;
		byte[] request = new byte[length + 5];
		request[0] = 5;
		request[1] = 1;
		request[2] = 0;
		System.arraycopy(address, 0, request, 3, length);
		request[3 + length] = (byte) (remotePort >> 8);
		request[4 + length] = (byte) (remotePort & 0xFF);
		sendBytes(request);
	}

	/**
	 * BIND (command 2) with the IPv4 any address and port 0, leaving the choice of listening
	 * endpoint to the proxy.
	 */
	private void sendSocks5BindHost() throws ApiException {
		byte[] address = buildSocksAddress("0.0.0.0");
		int length = address.length;
		byte[] request = new byte[length + 5];
		request[0] = 5;
		request[1] = 2;
		request[2] = 0;
		System.arraycopy(address, 0, request, 3, length);
		request[3 + length] = 0;
		request[4 + length] = 0;
		sendBytes(request);
	}

	/**
	 * Uses the address type and the first address byte from the header piece to size the rest of
	 * the reply. IPv4 needs 3 more address bytes plus 2 port bytes (5), an 11-byte name needs 11 +
	 * 2 = 13, and IPv6 needs 15 + 2 = 17. For BIND, the byte already read starts pendingHost.
	 * Unknown types throw 118.
	 */
	private void handleSocks5Address(byte type, byte addressByte) throws ApiException {
		String s;
		byte b2;
		switch (type) {
		case 1:
			s = (addressByte & 0xFF) + ".";
			b2 = 5;
			break;
		case 3:
			s = "";
			b2 = (byte) (addressByte + 2);
			break;
		case 4:
			s = ByteUtils.toHex(addressByte) + ":";
			b2 = 17;
			break;
		default:
			throw new ApiException(118, "Firewall error. " + ByteUtils.toDisplayString(statusLine) + ".");
		}
		if (firewallListener) {
			pendingHost = s;
		}
		proxyStep = 4;
		transport.setMaxLineLength(b2);
	}

	/**
	 * With pendingHost null (CONNECT), the address is not needed and the proxy step completes. For
	 * BIND, the rest of the address is appended ("10." plus "0.0.1" for IPv4), and the port is
	 * read high byte first from the two bytes after it. The first reply gives the proxy's
	 * listening endpoint and returns to step 3; the second names the connecting peer and completes
	 * the step.
	 */
	private void handleSocks5Bound(byte[] data) throws ApiException {
		if (pendingHost == null) {
			onProxyConnected();
			return;
		}
		int i;
		try {
			int i1;
			if (pendingHost.endsWith(".")) {
				i1 = 3;
				pendingHost = pendingHost + (data[0] & 0xFF) + "." + (data[1] & 0xFF) + "." + (data[2] & 0xFF);
			} else if (pendingHost.length() == 0) {
				i1 = data.length - 2;
				pendingHost = ByteUtils.decodeRange(data, 0, i1);
			} else {
				for (i1 = 0; i1 < 15; ++i1) {
					pendingHost = pendingHost + ByteUtils.toHex(data[i1]);
					if (i1 < 14) {
						pendingHost += ":";
					}
				}
			}
			i = ((data[i1] & 0xFF) << 8) | (data[i1 + 1] & 0xFF);
		} catch (Exception e) {
			throw new ApiException(118, "Firewall error. " + ByteUtils.toDisplayString(statusLine) + ".");
		}
		if (localHost.length() == 0) {
			localHost = pendingHost;
			localPort = i;
			proxyStep = 3;
		} else {
			remoteHost = pendingHost;
			remotePort = i;
			onProxyConnected();
		}
		pendingHost = null;
	}

	/**
	 * Step 1 handles the method choice, step 2 the user and password result, step 3 the reply
	 * header and step 4 the rest of the reply. Byte 1 is the status in every step, and 0xFF (-1 as
	 * a signed byte) means none of the offered methods was accepted.
	 */
	private void handleSocks5Response(byte[] data, boolean flag) throws ApiException {
		switch (proxyStep) {
		case 1:
			if (data[1] == 2) {
				proxyStep = 2;
				sendSocks5Auth();
			} else if (data[1] == 0) {
				proxyStep = 3;
				sendSocks5Begin();
			} else if (data[1] == -1) {
				proxyStep = 0;
				throw new ApiException(118, "Firewall error. Authentication method not accepted by server.");
			} else {
				throw new ApiException(118, "Firewall error. Authentication method not accepted by server.");
			}
			break;
		case 2:
			if (data[1] == 0) {
				proxyStep = 3;
				sendSocks5Begin();
			} else {
				throw new ApiException(118, "Firewall error. User " + firewall.getUser() + " not accepted.");
			}
			break;
		case 3: {
			if (data[1] == 0) {
				handleSocks5Address(data[3], data[4]);
			} else {
				String s;
				try {
					s = data[1] + ": " + socksErrors[data[1]];
				} catch (ArrayIndexOutOfBoundsException e) {
					s = data[1] + ": Unassigned";
				}
				throw new ApiException(118, "Firewall error." + s + ".");
			}
			break;
		}
		case 4:
			handleSocks5Bound(data);
			break;
		}
	}

	/**
	 * Puts the caller's send buffer, line length and line mode back on the transport after proxy
	 * negotiation replaced them. finishConnect calls it just before reporting success.
	 */
	private void applyBufferSettings() {
		transport.setSendBuffer(sendBuffer);
		transport.setMaxLineLength(maxLineLength);
		transport.setSingleLineMode(singleLineMode);
	}

	/**
	 * Transport callback for when the TCP connection, to the proxy or to the target, is up or has
	 * failed. For an active proxy it saves the caller's line settings, sets framing to suit the
	 * protocol and sends the opening request; without one it goes on to onProxyConnected. A type
	 * outside the cases below sends nothing. A send failure is recorded and the transport closed,
	 * and state is forced to 0 only in waiting mode.
	 */
	void onConnected(ApiException err) {
		if (err != null) {
			fireConnectionStatus("Remote host disconnected.", err);
			setLastError(err);
			onConnectionResult(err);
			return;
		}
		markSync();
		openRecord();
		try {
			if ((firewall != null) && (firewall.getType() != 0) && firewall.isActive()) {
				savedFlag = transport.isSingleLineMode();
				savedState = transport.getSendBuffer();
				transport.setSingleLineMode(false);
				switch (firewall.getType()) {
				case 1:
					// Type 1 reads the reply as lines ending in LF, and handleFirstLine strips the
					// CR.
					transport.setSendBuffer(lfBytes);
					responseBuffer.clear();
					statusLine = null;
					sendConnectRequest();
					break;
				case 2:
					transport.setSendBuffer(emptyBytes);
					// The 8-byte SOCKS4 reply is framed by length, with no line delimiter.
					transport.setMaxLineLength(8);
					sendSocks4Connect();
					break;
				case 3:
					proxyStep = 1;
					transport.setSendBuffer(emptyBytes);
					// The SOCKS5 method reply is 2 bytes long.
					transport.setMaxLineLength(2);
					sendSocks5Greeting();
					break;
				case 5:
				case 4:
					// NTLM and Negotiate replies are parsed line by line.
					transport.setSingleLineMode(true);
					responseBuffer.clear();
					statusLine = null;
					sendNtlmConnect();
					break;
				case 6:
					transport.setSendBuffer(emptyBytes);
					transport.setMaxLineLength(8);
					sendSocks4aConnect();
					break;
				case 8:
					transport.setSingleLineMode(true);
					responseBuffer.clear();
					statusLine = null;
					digestAuth.reset();
					sendHttpConnect();
					break;
				}
			} else {
				onProxyConnected();
			}
		} catch (ApiException err2) {
			setLastError(err2);
			if (connectPhase == 1) {
				state = 0;
			}
			try {
				transport.setConnected(false, false);
			} catch (ApiException ignore) {
			}
		}
	}

	/**
	 * Data is ignored once an error has been recorded. While connected, it either completes a
	 * pending sendRawRequest or goes to tunnelOutput, and in both cases also reaches the listener.
	 * Before that, the data belongs to proxy negotiation: each type has its own handler, and an
	 * ApiException there ends the connection in the same way as in onConnected.
	 */
	void onDataReceived(byte[] data, boolean flag) {
		if (lastError != null) {
			return;
		}
		if (state == 2) {
			if (httpResponse == null) {
				inboundBuffer.append(data);
				// The raw reply is complete at a piece flagged complete or once digestRemaining
				// bytes are buffered. With 16, two 10-byte pieces finish it at 20 bytes, and all
				// 20 bytes are kept.
				if (flag || ((digestRemaining > 0) && (inboundBuffer.length() >= digestRemaining))) {
					if (decodeKey == null) {
						httpResponse = inboundBuffer.toString();
					} else {
						httpResponse = ByteUtils.decode(inboundBuffer.toByteArray(), decodeKey);
					}
					inboundBuffer.clear();
					setAutoFlush(false);
				}
			} else {
				try {
					if (tunnelOutput != null) {
						tunnelOutput.write(data);
					}
				} catch (Exception e) {
					setLastError(e);
				}
			}
			if (pendingLimit > 0) {
				drainPending(data, flag);
			} else {
				onSocketData(data, flag);
			}
			return;
		}
		try {
			// Without an active proxy, data can arrive after the socket connects but before
			// finishConnect sets state 2. The code waits on the lock in 100 ms steps and delivers
			// the data again once state is 2. It drops the data if closing starts, and stops if
			// the transport's socket is replaced. finishConnect signals the lock, which ends the
			// wait early.
			if ((firewall == null) || (firewall.getType() == 0) || !firewall.isActive()) {
				Socket socket = transport.getSocket();
				while (socket == transport.getSocket()) {
					if (state == 3)
						return;
					ThreadUtil.waitOn(lock, 100);
					if (state == 2) {
						onDataReceived(data, flag);
						return;
					}
				}
				return;
			}
			// Type 1 forwards raw data inside handleFirstLine, without its trailing CR.
			if (firewall.getType() != 1) {
				onRawData(data);
			}
			switch (firewall.getType()) {
			case 1:
				handleFirstLine(data, flag);
				break;
			case 3:
				handleSocks5Response(data, flag);
				break;
			case 4:
			case 5:
				handleNtlmResponse(data, flag);
				break;
			case 8:
				handleHttpResponse(data, flag);
				break;
			case 2:
			case 6:
				handleSocks4Reply(data, flag);
				break;
			}
		} catch (ApiException err2) {
			setLastError(err2);
			if (connectPhase == 1) {
				state = 0;
			}
			try {
				transport.setConnected(false, false);
			} catch (ApiException ignore) {
			}
		}
	}

	protected void onRawData(byte[] data) {}

	/**
	 * A drop while connecting is reported as a failed connection, using lastError or a 32000
	 * error. A drop while connected or closing is reported as a disconnect, and a drop while idle
	 * is not reported.
	 */
	void onDisconnected(ApiException err) {
		if (err != null) {
			setLastError(err);
		}
		closeRecord();
		sslHandshakeState = 0;
		if (state == 1) {
			onConnectionResult((lastError == null) ? new ApiException(32000, "Could not establish connection.") : lastError);
		} else if (state != 0) {
			onDisconnectResult(lastError);
		}
		if (firewall != null) {
			firewall.setConnected(false);
		}
	}

	/**
	 * Errors are raised only while connected; during negotiation, failures travel through
	 * lastError instead.
	 */
	void onError(ApiException err) {
		if (state == 2) {
			raiseError(err);
		}
	}

	/**
	 * Reached from the transport's readyToSend callback. It normally needs state 2; with authType
	 * 1 it needs a finished handshake instead, whatever the state.
	 */
	void onTlsTimeout() {

		boolean flag = state == 2;
		if (authType == 1) {
			flag = sslHandshakeState == 3;
		}
		if (flag) {
			this.notifyConnected();
		}
	}

	void clearLocalHostFlag() {
		localHostSet = false;
	}

	/**
	 * Runs the TLS handshake and returns whether the connection may be reported as established
	 * now. timeout is in seconds: 20 gives a 20000 ms deadline for the wait loops, which end when
	 * the handshake is marked done or the connection state changes. A drop to idle during the wait
	 * throws the handshake error or a 32000 error. With timeout 0 it returns without waiting.
	 */
	private boolean checkJdk(int timeout) throws ApiException {
		synchronized (lock) {
			if (!isInternalSsl()) {
				if (sslProvider == null) {
					setSslProviderName(sslProviderName);
				}
				sslProvider.setLocalCertificate(localCertificate);
				// clientCertificate is handed over as the certificate to trust, matching how
				// readBlock uses it on the internal path.
				sslProvider.setTrustedCertificate(clientCertificate);
				Socket socket = transport.getSocket();
				// A socket that is already secured needs no second handshake.
				if (sslProvider.isSecured(socket)) {
					return true;
				}
				// Reading is held off during the handshake; finishSslState releases the socket and
				// resumes reading once the provider reports back.
				Object o = reuseSslSession ? sslKeyObject : null;
				transport.setSocketHeld(socket, true);
				transport.suspendReading(true);
				if (o != null) {
					sslProvider.setSessionContext(previousSslKey);
				}
				Socket socket1 = sslProvider.startHandshake(socket, getRemoteHost(), sslClientMode, false, usesSystemTrust(), o,
																			 readErrorsPending);
				if (sslProvider.getError() != null) {
					throw sslProvider.getError();
				}
				if (timeout > 0) {
					long deadline = System.currentTimeMillis() + timeout * 1000;
					int state = this.state;
					while (!(sslHandshakeState == 3)) {
						if (this.state != state) {
							break;
						}
						sleep((int) (deadline - System.currentTimeMillis()));
					}
					if (this.state == 0) {
						if (sslProvider.getError() != null) {
							throw sslProvider.getError();
						}
						throw new ApiException(32000, "Remote host disconnected during SSL negotiation.");
					}
				}
				// False when the provider returned a socket other than the one the transport holds
				// now. finishConnect then does not report success, and finishSslState does so
				// after installing the secured socket.
				return socket1 == transport.getSocket();
			}
			// The internal engine receives every TLS option from this object. The server name is
			// the remote host when acting as a client and the local host when acting as a server.
			validateCipherSuites(true, sslCipherSuites);
			HandshakeEngine2 engine = new HandshakeEngine2(sslClientMode, getSslReserved());
			engine.setTls12SignatureAlgorithms(tls12SignatureAlgorithms);
			engine.setTls12SupportedGroups(tls12SupportedGroups);
			engine.setTls13SignatureAlgorithms(tls13SignatureAlgorithms);
			engine.setTls13SupportedGroups(tls13SupportedGroups);
			engine.setTls13KeyShareGroups(tls13KeyShareGroups);
			engine.setAlpn(alpnExtension);
			engine.setAllowWeakDhKeys(allowWeakDhKeys);
			engine.setDhKeySize(bufferSize);
			engine.setConnection(this);
			engine.setLocalCertificate(localCertificate);
			engine.setUseSystemTrust(usesSystemTrust());
			engine.setSessionKey(sslPrincipal);
			engine.setSessionCache(sslCallback);
			engine.setEnabledProtocols(sslEnabledProtocols);
			engine.setServerName(sslClientMode ? getRemoteHost() : getLocalHost());
			engine.setReuseSession(reuseSslSession);
			engine.setIncludeCertChain(isInternalSsl() ? sslIncludeCertChain : sslIncludeCertChainAlt);
			engine.setCipherSuites(sslCipherSuites);
			engine.setEnableRenegotiation(sslEnableRenegotiation);
			transport.startTls(engine);
			if (timeout > 0) {
				long deadline = System.currentTimeMillis() + timeout * 1000;
				int state = this.state;
				while (!(sslHandshakeState == 3)) {
					if (this.state != state) {
						break;
					}
					sleep((int) (deadline - System.currentTimeMillis()));
				}
				if (this.state == 0) {
					if (engine.lastError != null) {
						throw engine.lastError;
					}
					throw new ApiException(32000, "Remote host disconnected during SSL negotiation.");
				}
			}
			sslSessionId = engine.getSessionId();
			return true;
		}
	}

	/**
	 * "*" in any case, after trimming, allows everything. Otherwise the ';'-separated names are
	 * checked only when flag is true, each needing a known CipherSuite id, and the first unknown
	 * name throws 202.
	 */
	public void validateCipherSuites(boolean flag, String suites) {
		if (ByteUtils.equalsIgnoreCase(suites.trim(), "*")) {
			return;
		}
		String[] parts = ByteUtils.tokenize(suites, ";", true);
		for (int i = 0; i < parts.length; ++i) {
			int ok = 1;
			if (flag) {
				ok = CipherSuite.idOf(parts[i]) > 0 ? 1 : 0;
			}
			if (ok == 0) {
				throw new ApiException(202, "Invalid SSLEnabledCipherSuites Value: " + parts[i] + ".");
			}
		}
	}

	/**
	 * Reached once the proxy has opened the tunnel, or at once for a direct connection. It reports
	 * status and hands over to finishConnect.
	 */
	private void onProxyConnected() {
		markSync();
		if ((firewall != null) && (firewall.getType() != 0) && firewall.isActive()) {
			fireConnectionStatus("Firewall connection complete.", null);
		}
		fireConnectionStatus("Remote host connection complete.", null);
		finishConnect();
	}

	/**
	 * The handshake timeout is retryCount while a timer runs and 20 otherwise, and
	 * connectionTimeout overrides both. proxyMode 2 takes two passes: with sslHandshakeState 1 it
	 * only moves to 2, sets lineEnd as the send buffer, turns autoFlush on and returns, and the
	 * next pass runs the handshake. On success the caller's settings are applied, state becomes 2,
	 * autoFlush is restored and waiters on the lock are woken.
	 */
	private void finishConnect() {
		try {
			transport.setAutoFlush(false);
			boolean connected = true;
			int i = (waitStart != 0L) ? retryCount : 20;
			if (getConnectionTimeout() > 0) {
				i = getConnectionTimeout();
			}
			switch (proxyMode) {
			case 1:
				connected = checkJdk(i);
				break;
			case 2:
				switch (sslHandshakeState) {
				case 1:
					sslHandshakeState = 2;
					transport.setSendBuffer(lineEnd);
					transport.setAutoFlush(true);
					return;
				case 2:
					connected = checkJdk(i);
					break;
				}
				break;
			}
			if (connected) {
				applyBufferSettings();
				onConnectionResult(null);
				transport.setAutoFlush(autoFlush);
				synchronized (lock) { ThreadUtil.signal(lock); }
			}
		} catch (Exception e) {
			setLastError(e);
			onConnectionResult(lastError);
			try {
				transport.setConnected(false, false);
			} catch (ApiException ignore) {
			}
		}
	}

	/**
	 * Used after queuing work on the dispatcher from another thread. It wakes waiters, then waits
	 * in 20 ms steps until the dispatcher is idle or an error is recorded, so the caller does not
	 * return before the queued event has run.
	 */
	void waitForUi() {
		synchronized (lock) {
		ThreadUtil.signal(lock);
		while ((lastError == null) && !dispatcher.isIdle()) {
			ThreadUtil.waitOn(lock, 20);
		}
		}
	}

	/**
	 * Cuts data into fixed pieces of pendingLimit bytes. With a limit of 100, 250 buffered bytes
	 * give two 100-byte pieces, each passed with flag false, and 50 bytes wait for more. The loop
	 * stops when less than a full piece remains.
	 */
	private void drainPending(byte[] data, boolean flag) {
		draining = true;
		try {
			if ((data != null) && (data.length > 0)) {
				pendingBuffer.appendBytes(data);
			}
			while ((pendingBuffer.length() >= pendingLimit) && (pendingBuffer.length() > 0)) {
				if (pendingLimit > 0) {
					byte[] chunk = pendingBuffer.getRange(0, pendingLimit);
					pendingBuffer = pendingBuffer.remove(0, pendingLimit);
					onSocketData(chunk, false);
				} else {
					byte[] chunk = pendingBuffer.toByteArray();
					pendingBuffer.clear();
					onSocketData(chunk, flag);
				}
			}
		} finally {
			draining = false;
		}
	}

	/**
	 * Drops the connection without raising its errors, then calls raiseInterrupt while still
	 * holding the lock.
	 */
	@Override
	public void close() throws ApiException {
		synchronized (lock) {
			try {
				connectInternal(false, false);
			} catch (ApiException err) {
			}
			raiseInterrupt();
		}
	}

	void sendMessage(String text) {
		setAlias(text);
	}

	public void refreshMode() {}

	/**
	 * The callbacks below share one rule. Off the master thread, the event is queued on the
	 * dispatcher and the caller waits in waitForUi; on the master thread, or with none set, the
	 * listeners are called directly.
	 */
	public void setAlias(String text) {
		if ((masterThread != null) && (ThreadUtil.currentThread() != masterThread)) {
			dispatcher.setText(text);
			waitForUi();
		} else {
			if (connectionListener != null) {
				connectionListener.setAlias(text);
			}
			if (eventListener != null) {
				eventListener.setAlias(text);
			}
		}
	}

	void forwardAuth(byte[] data, String subject, String issuer, String status, boolean[] flags) {
		readBlock(data, subject, issuer, status, flags);
	}

	/**
	 * Decides whether to accept the server certificate, with flags[0] as the verdict going in and
	 * coming out. acceptAnyServerCert accepts at once. Otherwise a non-empty thumbprint on
	 * clientCertificate, then on trustedCertificate, accepts on a "*" match or an exact match with
	 * the presented certificate. The presented certificate is kept as sslSession, and the listener
	 * is called last with the same flags array.
	 */
	public void readBlock(byte[] data, String subject, String issuer, String status, boolean[] flags) {
		if ((masterThread != null) && (ThreadUtil.currentThread() != masterThread)) {
			dispatcher.setResult(data, subject, issuer, status, flags);
			waitForUi();
			return;
		}
		CertificateWrapper cert1 = getClientCertificate();
		CertificateWrapper cert2 = new CertificateWrapper(data);
		if (acceptAnyServerCert) {
			flags[0] = true;
		} else if (cert1 != null) {
			byte[] thumbprint = cert1.getThumbprint();
			if (!flags[0] && (thumbprint.length > 0)) {
				if (ByteUtils.bytesEqual(thumbprint, wildcardBytes)) {
					flags[0] = true;
				} else {
					flags[0] = ByteUtils.contentEquals(thumbprint, cert2.getThumbprint());
				}
			}
		}
		if (!flags[0] && (trustedCertificate != null)) {
			byte[] thumbprint = trustedCertificate.getThumbprint();
			if (thumbprint.length > 0) {
				if (ByteUtils.bytesEqual(thumbprint, wildcardBytes)) {
					flags[0] = true;
				} else {
					flags[0] = ByteUtils.contentEquals(thumbprint, cert2.getThumbprint());
				}
			}
		}
		sslSession = cert2;
		if (connectionListener != null) {
			connectionListener.readBlock(data, subject, issuer, status, flags);
		} else if (eventListener != null) {
			eventListener.readBlock(data, subject, issuer, status, flags);
		}
	}

	/**
	 * Completion of the internal engine's handshake. On success the session key is kept for the
	 * next engine and reading resumes; on failure the connection is dropped. Either way the
	 * handshake is marked done (3), which ends the wait loops in checkJdk.
	 */
	void onSslHandshakeComplete(ApiException err) {
		if ((masterThread != null) && (ThreadUtil.currentThread() != masterThread)) {
			dispatcher.failAndClear(err);
			waitForUi();
			return;
		}
		if (err == null) {
			fireConnectionStatus("SSL handshake complete.", lastError);
			if (transport.getTlsSession() != null) {
				Object o = transport.getTlsSession().getSessionKey();
				if ((o != null) && !o.equals(sslPrincipal)) {
				}
				sslPrincipal = o;
			}
			transport.suspendReading(false);
		} else {
			setLastError(err);
			fireConnectionStatus("SSL connection broken.", lastError);
			try {
				connectInternal(false, false);
			} catch (ApiException err2) {
			}
		}
		if ((state == 2) || (err != null)) {
			onConnectionResult(err);
		}
		sslHandshakeState = 3;
	}

	/**
	 * Completion for an external provider. The handshake token guards against results from an
	 * earlier handshake, so only a result matching the transport's current token is handled.
	 */
	void onSslConnected(ApiException err, Object o, Object o1) {
		if ((masterThread != null) && (ThreadUtil.currentThread() != masterThread)) {
			dispatcher.failWithArgs(err, o, o1);
			waitForUi();
			finishSslState(err, o, o1, false);
			return;
		}
		if (transport.getHandshakeToken() != o)
			return;
		if (err != null) {
			setLastError(err);
			fireConnectionStatus("SSL connection broken.", lastError);
		} else {
			fireConnectionStatus("SSL handshake complete.", lastError);
		}
		finishSslState(err, o, o1, false);
	}

	/**
	 * Like onSslConnected, but always on the calling thread and only reporting status, because
	 * finishSslState does nothing more for an async result.
	 */
	void onSslConnectedAsync(ApiException err, Object o, Object o1) {
		if (transport.getHandshakeToken() != o)
			return;
		if (err != null) {
			setLastError(err);
			fireConnectionStatus("SSL connection broken.", lastError);
		} else {
			fireConnectionStatus("SSL handshake complete.", lastError);
		}
		finishSslState(err, o, o1, true);
	}

	/**
	 * Installs the secured socket returned by the provider, releases the hold set in checkJdk,
	 * resumes reading and sets a 2000 ms read timeout; an error drops the connection instead. It
	 * then reports success while connected, or reports the error, and marks the handshake done.
	 */
	void finishSslState(ApiException err, Object o, Object o1, boolean async) {
		if (transport.getHandshakeToken() != o)
			return;
		if (!async) {
			if (lastError != null) {
				try {
					connectInternal(false, false);
				} catch (ApiException err2) {
				}
			}
			Object o2 = null;
			Socket socket = (Socket) o1;
			if (socket != null)
				transport.setSocket(socket);
			if (lastError == null) {
				if (socket != null) {
					transport.setSocketHeld(socket, false);
					try {
						transport.suspendReading(false);
						socket.setSoTimeout(2000);
					} catch (Exception e) {
					}
				}
			} else {
				try {
					connectInternal(false, false);
				} catch (ApiException err2) {
				}
			}
			if ((state == 2) || (err != null)) {
				onConnectionResult(err);
			}
			sslHandshakeState = 3;
		}
	}

	private void notifyConnected() {
	  localHostSet = true;
	  notifyReady();
	}
	
	/**
	 * Hands off to the master thread only when hf13FireConnectionStatusFromMainThread is set;
	 * otherwise the status is raised on whichever thread reports it. A null error is reported as
	 * code 0 and "OK".
	 */
	public void fireConnectionStatus(String text, ApiException err) {
		if (fireConnectionStatusFromMainThread && (masterThread != null) && (ThreadUtil.currentThread() != masterThread)) {
			dispatcher.failWithOperand(text, err);
			waitForUi();
		} else {
			if (err == null) {
				onDetailedStatus(text, 0, "OK", "");
			} else {
				onDetailedStatus(text, err.getCode(), err.getMessage(), "");
			}
		}
	}

	/**
	 * Records the final outcome: state 2 on success and 0 on error, mirrored in the firewall's
	 * connected flag. For proxied connections the ready notification is raised here; direct
	 * connections rely on onTlsTimeout for it.
	 */
	public void onConnectionResult(ApiException err) {
		if ((masterThread != null) && (ThreadUtil.currentThread() != masterThread)) {
			dispatcher.failWith(err);
			waitForUi();
			return;
		}
		state = (err == null) ? 2 : 0;
		if (firewall != null) {
			firewall.setConnected(state == 2);
		}
		if (err != null) {
			onStatus(err.getCode(), err.getMessage());
		} else {
			onStatus(0, "OK");
			if ((firewall != null) && (firewall.getType() != 0) && firewall.isActive()) {
			  notifyConnected();
			}
		}
	}

	/**
	 * Moves to idle, clears the handshake state, reports the disconnect and passes its code to the
	 * warning channel, with 0 and "OK" when there is no error.
	 */
	public void onDisconnectResult(ApiException err) {
		if ((masterThread != null) && (ThreadUtil.currentThread() != masterThread)) {
			dispatcher.cancelWith(err);
			waitForUi();
		} else {
			sslHandshakeState = 0;
			state = 0;
			if (firewall != null) {
				firewall.setConnected(false);
			}
			fireConnectionStatus("Remote host disconnected.", err);
			if (err != null) {
				onProxyStatus(err.getCode(), err.getMessage());
			} else {
				onProxyStatus(0, "OK");
			}
		}
	}

	/**
	 * These adapters map events onto ConnectionStatusListener: connection results to reportFailure
	 * (code 0 included), status lines to reportEvent, data to onData, proxy error details to
	 * reportInfo, readiness to onComplete and disconnects to reportWarning. Each does nothing when
	 * no such listener was given.
	 */
	public void onStatus(int code, String text) {
		if (statusListener != null) {
		  statusListener.reportFailure(code, text);
		}
	}

	public void onDetailedStatus(String text, int code, String text1, String text2) {
		if (statusListener != null) {
		  statusListener.reportEvent(text, code, text1);
		}
	}

	public void onSocketData(byte[] data, boolean flag) {
		if (statusListener != null) {
		  statusListener.onData(data, flag);
		}
	}

	public void onRawBytes(int code, byte[] data) {}

	@Override
	public void writeCode(int code, String text) {
		if (statusListener != null) {
		  statusListener.reportInfo(code, text);
		}
	}

  public void notifyReady()
  {
    if (statusListener != null)
    {
    	statusListener.onComplete();
    }
  }

	public void onProxyStatus(int code, String text) {
		if (statusListener != null) {
		  statusListener.reportWarning(code, text);
		}
	}
}
