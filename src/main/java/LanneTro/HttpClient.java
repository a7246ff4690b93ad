/*
 * Sends HTTP requests and collects their responses for a caller that receives results through a
 * ResultWriter event target. A request is built from the parsed URL fields, header properties,
 * cookies and authorization state. It is sent over HTTP/1.x on the inherited socket, over HTTP/2
 * through Http2Connection, or through the platform HttpURLConnection. doAction drives each action:
 * it refuses to start while another runs, then repeats rounds of build, send and read while a
 * followed redirect or an authentication challenge calls for another round. Response bytes arrive
 * through onDataIn (HTTP/1.x) or onHttp2Event (HTTP/2), which feed processHeader and the body path
 * and advance responseState, while readResponse or sendHttp2Request pump doEvents until the
 * expected state is reached. Per-action state such as the action code, redirect target, challenges
 * and content decoder is cleared in doAction's finally block.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Builds on NetworkClient, whose inherited members (firewall, localFile, attachedFile,
 * uploadStream, transferProgress, lastError and the connection calls) this class reads and writes
 * directly.
 */
public class HttpClient extends NetworkClient {
	/**
	 * Default User-Agent value; reset restores it.
	 */
	public static final String PRODUCT_NAME = "IPWorks HTTP Component - www.nsoftware.com";
	/**
	 * Error codes carried by ServiceException; doAction treats HTTP_PROTOCOL_ERROR and PROXY_ERROR
	 * as signals to try a redirect or authentication round, while the other codes end the action.
	 */
	public static final int HTTP_PROTOCOL_ERROR = 151;
	public static final int NO_SERVER_ERROR = 152;
	public static final int INVALID_SCHEME_ERROR = 153;
	public static final int BUSY_ERROR = 143;
	public static final int ERROR_155 = 155;
	public static final int INVALID_COOKIE_INDEX_ERROR = 156;
	public static final int PROXY_ERROR = 157;
	public static final int AUTHENTICATION_ERROR = 160;
	public static final int HTTP2_ERROR = 161;
	public static final int ERROR_162 = 162;
	/**
	 * Set by handleRedirect when the redirect budget reaches zero before another redirect can be
	 * followed.
	 */
	public static final int TOO_MANY_REDIRECTS_ERROR = 310;
	protected static final int DEFAULT_HTTP_PORT = 80;
	protected static final int DEFAULT_HTTPS_PORT = 443;
	/**
	 * Values of bodyMode, which the code assigns as literals: 1 keeps the body in
	 * responseBodyBuffer, 2 writes it to the output target, and 0 drops it after an output write
	 * fails.
	 */
	protected static final int OUTPUT_NONE = 0;
	protected static final int OUTPUT_BUFFER = 1;
	protected static final int OUTPUT_FILE = 2;
	protected static final int OUTPUT_STREAM = 3;
	/**
	 * Values of transferMode, assigned as literals: 1 counts down Content-Length, 2 waits for a
	 * chunk size line, 3 reads chunk data, and 4 reads trailer lines after the zero-size chunk.
	 */
	protected static final int TRANSFER_NONE = 0;
	protected static final int TRANSFER_CONTENT_LENGTH = 1;
	protected static final int TRANSFER_CHUNK_SIZE = 2;
	protected static final int TRANSFER_CHUNK_DATA = 3;
	protected static final int TRANSFER_TRAILER = 4;
	/**
	 * Values of followRedirects as handleRedirect reads them: 1 follows any Location, 2 only one
	 * with the same scheme, and any other value follows none.
	 */
	public static final int REDIRECT_NEVER = 0;
	public static final int REDIRECT_ALWAYS = 1;
	public static final int REDIRECT_SAME_SCHEME = 2;
	/**
	 * Values of requestAction; get, post, head, put, delete and resetHeaders pass these numbers as
	 * literals to performAction, and 0 means idle.
	 */
	static final int ACTION_NONE = 0;
	static final int ACTION_GET = 1;
	static final int ACTION_POST = 2;
	static final int ACTION_HEAD = 3;
	static final int ACTION_RESET = 4;
	static final int ACTION_PUT = 5;
	static final int ACTION_DELETE = 6;
	/**
	 * Values of responseState: 0 awaiting a status line, 1 reading headers, 2 reading the body, 3
	 * complete; 4 is set only by the HTTP/2 end-of-stream event.
	 */
	static final int STATE_STATUS_LINE = 0;
	static final int STATE_HEADERS = 1;
	static final int STATE_BODY = 2;
	static final int STATE_COMPLETE = 3;
	static final int STATE_STREAM_CLOSED = 4;
	static final int STATE_ERROR = 5;
	static final int STATE_ABORTED = 6;
	/**
	 * Values of authScheme; processHeader accepts any server challenge type when the scheme is 7,
	 * and buildAuthorization builds headers only for 0, 1, 4 and 5.
	 */
	public static final int AUTH_BASIC = 0;
	public static final int AUTH_DIGEST = 1;
	public static final int AUTH_PROPRIETARY = 2;
	public static final int AUTH_NONE = 3;
	public static final int AUTH_NTLM = 4;
	public static final int AUTH_NEGOTIATE = 5;
	public static final int AUTH_OAUTH = 6;
	public static final int AUTH_AUTO = 7;
	/**
	 * Results of proxySettings.resolveProxyType as prepareConnection reads them: 1 forces TLS to
	 * the proxy, 2 plain text, and 3 tunnels the connection through the firewall.
	 */
	public static final int PROXY_SSL_AUTOMATIC = 0;
	public static final int PROXY_SSL_ALWAYS = 1;
	public static final int PROXY_SSL_NEVER = 2;
	public static final int PROXY_SSL_TUNNEL = 3;
	/**
	 * Matches the initial logLevel; logAtLevel drops any message whose level is above the current
	 * logLevel.
	 */
	public static final int DEFAULT_LOG_LEVEL = 1;
	//for logging messages
	public static final String LOG_INFO = "Info";
	/**
	 * Channel names passed as the type of each fireLog call so listeners can tell request,
	 * response and firewall traffic apart.
	 */
	public static final String LOG_REQUEST_HEADERS = "RequestHeaders";
	public static final String LOG_RESPONSE_HEADERS = "ResponseHeaders";
	public static final String LOG_REQUEST_BODY = "RequestBody";
	public static final String LOG_RESPONSE_BODY = "ResponseBody";
	public static final String LOG_PROXY_REQUEST = "ProxyRequest";
	public static final String LOG_PROXY_RESPONSE = "ProxyResponse";
	public static final String LOG_FIREWALL_REQUEST = "FirewallRequest";
	public static final String LOG_FIREWALL_RESPONSE = "FirewallResponse";
	//for internal usage
	static final int DIRECTION_UPLOAD = 0;
	static final int DIRECTION_DOWNLOAD = 1;
	static final int DIRECTION_BOTH = 2;
	static final String HTTP_VERSION_1_0 = "1.0";
	static final String HTTP_VERSION_1_1 = "1.1";
	static final String HTTP_VERSION_2_0 = "2.0";
	/**
	 * Event types passed to onHttp2Event: 0 one header pair, 1 end of headers, 2 body data, 3 end
	 * of stream.
	 */
	static final int EVENT_HEADER = 0;
	static final int EVENT_HEADERS_END = 1;
	static final int EVENT_DATA = 2;
	static final int EVENT_END = 3;
	static final String PROXY_HEADER_PREFIX = "x-nsproxy-";
	/**
	 * Level numbers for logLevel; logBasic, logVerbose and logDebug emit at levels 1, 2 and 3.
	 */
	public static final int LOG_LEVEL_NONE = 0;
	public static final int LOG_LEVEL_INFO = 1;
	public static final int LOG_LEVEL_VERBOSE = 2;
	public static final int LOG_LEVEL_DEBUG = 3;
	/**
	 * Nonzero while doAction runs; doAction rejects a new action with BUSY_ERROR until its finally
	 * block sets this back to 0.
	 */
	private int requestAction = 0;
	/**
	 * Advanced by readResponse, onDataIn, onHttp2Event and updateTransferState; the read loops
	 * stop on the value they wait for.
	 */
	protected int responseState = 0;
	/**
	 * Chosen from Content-Length or Transfer-Encoding headers and reset to 0 per round and after
	 * each interim 1xx response.
	 */
	private int transferMode = 0;
	protected int bodyMode = 0;
	/**
	 * Bytes still expected for the current Content-Length body or chunk; each body block is capped
	 * to it and subtracts from it.
	 */
	private long remainingBytes = 0;
	/**
	 * Raw response body bytes counted this round, before content decoding; used for progress
	 * events and the transfer limit.
	 */
	private long bytesTransferred = 0;
	private boolean keepAlive = false;
	/**
	 * While true, formatRequestHeaders omits "Connection: close" so a challenge and response
	 * exchange can continue on one connection.
	 */
	private boolean authPending = false;
	private boolean allowCompression = true;
	private boolean useChunkedEncoding = false;
	/**
	 * The full URL last applied; sent as the request target when absoluteUri is on and compared
	 * against redirect targets.
	 */
	private String requestUrl = "";
	private String urlScheme = "";
	private String urlHost = "";
	private String urlPath = "";
	/**
	 * Shared URL encoder created by reset; encodeUrlPart changes its '/' and '=' settings before
	 * each use.
	 */
	private MessageBuilder urlEncoder = null;
	private boolean encodeUrl = false;
	private boolean encodeQueryString = true;
	private boolean encodeRedirectLocation = false;
	private boolean getOn302Redirect = false;
	private int followRedirects = 0;
	/**
	 * Location of a followed 3xx response; while non-empty the body is counted but neither stored
	 * nor reported.
	 */
	private String redirectLocation = "";
	private String userName = "";
	private String password = "";
	/**
	 * Value of the Authorization header; buildAuthorization rebuilds it for schemes 0, 1, 4 and 5
	 * before each round.
	 */
	private String authorization = "";
	private int authScheme = 0;
	private String acceptHeader = "";
	private String acceptEncoding = "gzip, deflate";
	private String fromHeader = "";
	private String ifModifiedSince = "";
	private String referer = "";
	private String pragma = "";
	private String otherHeaders = "";
	private String statusLine = "";
	private String httpVersion = HTTP_VERSION_1_1;
	private String userAgent = PRODUCT_NAME;
	/**
	 * Version actually used for the request line and for routing incoming bytes; sendRequest sets
	 * it to httpVersion and the HTTP/2 path drops it to 1.1 when ALPN does not offer h2.
	 */
	private String negotiatedVersion = "";
	private boolean usePlatformClient = false;
	private boolean sessionStarted = false;
	// Set when the response is a 401 or 407 challenge; body transfer events are then suppressed.
	private boolean authFailed = false;
	private boolean appendMode = false;
	/**
	 * Caches the TLS socket factory together with the accept-any and pinned-certificate settings
	 * it was built for, so sendPlatformRequest rebuilds it only when those change.
	 */
	private SslConfig sslConfig = new SslConfig();
	/**
	 * Authentication rounds within one action; the Digest body rule and the Digest retry both read
	 * it, and performAction zeroes it when the action ends.
	 */
	private int authAttempts = 0;
	/**
	 * Last server and proxy challenge values accepted by processHeader; doAction and
	 * handleAuthChallenge use them to decide whether another round is needed.
	 */
	private String wwwAuthenticate = "";
	private String proxyAuthenticate = "";
	/**
	 * Scheme word and token of the last NTLM or Negotiate challenge, fed back into createAuthToken
	 * for the next Authorization value.
	 */
	private String ntlmScheme = "NTLM";
	private String ntlmToken = "";
	/**
	 * When true, NTLM and Negotiate headers are built only after a challenge arrives; when false
	 * the first request already carries one.
	 */
	private boolean authenticateAfterHeader = true;
	/**
	 * When true, filterCookies keeps every cookie even when the host or port changes.
	 */
	private boolean dontClearCookies = false;
	private boolean proxyAuthenticateAfterHeader = true;
	private DigestAuthenticator digestAuth = new DigestAuthenticator();
	// DigestAuth for proxy related stuff.
	private DigestAuthenticator proxyDigestAuth = new DigestAuthenticator();
	private Http2Connection http2Connection = null;
	private int urlPort = DEFAULT_HTTP_PORT;
	private int defaultPort = DEFAULT_HTTP_PORT;
	protected String defaultScheme = "http";
	private byte[] postData = EMPTY_BYTES;
	private String rangeHeader = "";
	private String contentType = "";
	private String returnedContentType = "";
	private String proxyScheme = "";
	private String spnegoServiceName = "";
	private String requestPath = "";
	/**
	 * Cap on bytes kept in responseBodyBuffer; 0 means no cap.
	 */
	private long transferLimit = 0;
	/**
	 * Bytes of the last request headers; the SentHeaders config query returns them with
	 * secureHeaderFields masked.
	 */
	protected byte[] sentHeaders = null;
	/**
	 * Non-null only while TransferredRequest tracking is on; every sent byte and uploaded body
	 * block is appended.
	 */
	protected ByteBuffer3 requestBuffer = null;
	private Vector cookies = new Vector(); //Vector of cookie objects
	/**
	 * One-shot Cookie header text; when set it replaces the stored cookie list for exactly one
	 * header build and is then cleared.
	 */
	private String httpCookiesText = "";
	private ByteBuffer3 responseHeaderBuffer = new ByteBuffer3();
	private ByteBuffer3 responseBodyBuffer = new ByteBuffer3();
	protected ProxyConfig proxySettings = new ProxyConfig();
	/**
	 * Receives every event; when the event target given to the constructor is not a ResultWriter
	 * this stays null and all fire methods do nothing.
	 */
	private ResultWriter resultWriter = null;
	/**
	 * Upper limits for stored cookies and response headers; -1 means no limit.
	 */
	private int maxCookies = -1;
	private int maxHeaders = -1;
	protected Vector headers = new Vector();
	private DeflateDecoder gzipDecoder = null;
	/**
	 * -1 means no content decoding; MODE_ENCODED marks gzip, whose header decodeContent strips
	 * itself, and MODE_PLAIN marks deflate.
	 */
	private int contentEncodingMode = -1;
	private ByteArrayOutputStream decodedBuffer = null;
	private byte[] gzipBuffer = EMPTY_BYTES;
	/**
	 * A gzip header can be split across reads, so its bytes gather in gzipHeaderBuffer until
	 * gzipHeaderDone is set.
	 */
	private boolean gzipHeaderDone = false;
	private ByteBuffer3 gzipHeaderBuffer = new ByteBuffer3();
	private boolean absoluteUri = false;
	private int maxRedirects = 20;
	/**
	 * Buffer size for each chunk of a chunked upload; the ChunkSize option also applies it as the
	 * HTTP/2 maximum frame size.
	 */
	private int chunkSize = 16384;
	protected String httpSchemeName = "HTTP";
	protected String httpsSchemeName = "HTTPS";
	private boolean allowIdenticalRedirect = false;
	private boolean negotiateComplete = false;
	/**
	 * Comma-separated header names whose values maskHeaders replaces in the SentHeaders report.
	 */
	private String secureHeaderFields = "";
	private boolean allowNtlmFallback = false;
	private boolean allowHttpFallback = true;
	private int logLevel = 1;
	private boolean verifyHostname = true;

    /**
     * Events go to the superclass with both targets, but only an event target implementing
     * ResultWriter receives this class's events.
     */
    public HttpClient(Object eventTarget, Object machineTarget) {
        super(eventTarget, machineTarget);
        if (eventTarget instanceof ResultWriter)
            this.resultWriter = (ResultWriter) eventTarget;
        reset();
    }

	/**
	 * Returns the request, response, authentication and decoding fields to their starting values
	 * and builds a fresh encoder, HTTP/2 connection and property set.
	 */
	public void reset() {
		requestAction = 0;
		responseState = 0;
		transferMode = 0;
		bodyMode = 0;
		remainingBytes = 0;
		bytesTransferred = 0;
		keepAlive = false;
		authPending = false;
		allowCompression = true;
		useChunkedEncoding = false;
		requestUrl = "";
		urlScheme = "";
		urlHost = "";
		urlPath = "";
		urlEncoder = null;
		encodeUrl = false;
		encodeQueryString = true;
		encodeRedirectLocation = false;
		getOn302Redirect = false;
		followRedirects = 0;
		redirectLocation = "";
		userName = "";
		password = "";
		authorization = "";
		acceptHeader = "";
		acceptEncoding = "gzip, deflate";
		fromHeader = "";
		ifModifiedSince = "";
		referer = "";
		pragma = "";
		otherHeaders = "";
		statusLine = "";
		httpVersion = HTTP_VERSION_1_1;
		userAgent = PRODUCT_NAME;
		usePlatformClient = false;
		sessionStarted = false;
		authFailed = false;
		appendMode = false;
        sslConfig = new SslConfig();
		authAttempts = 0;
		wwwAuthenticate = "";
		proxyAuthenticate = "";
		ntlmScheme = "NTLM";
		ntlmToken = "";
		authenticateAfterHeader = true;
		postDataAfterNegotiate = true;
		dontClearCookies = false;
		proxyAuthenticateAfterHeader = true;
		digestAuth = new DigestAuthenticator();
		proxyDigestAuth = new DigestAuthenticator();
		http2Connection = null;
		urlPort = DEFAULT_HTTP_PORT;
		defaultPort = DEFAULT_HTTP_PORT;
		defaultScheme = "http";
		postData = EMPTY_BYTES;
		rangeHeader = "";
		contentType = "";
		returnedContentType = "";
		proxyScheme = "";
		spnegoServiceName = "";
		requestPath = "";
		transferLimit = 0;
		sentHeaders = null;
		requestBuffer = null;
		cookies = new Vector();
		httpCookiesText = "";
		responseHeaderBuffer = new ByteBuffer3();
		responseBodyBuffer = new ByteBuffer3();
		proxySettings = new ProxyConfig();
		maxCookies = -1;
		maxHeaders = -1;
		headers = new Vector();
		gzipDecoder = null;
		contentEncodingMode = -1;
		decodedBuffer = null;
		gzipBuffer = EMPTY_BYTES;
		gzipHeaderDone = false;
		gzipHeaderBuffer = new ByteBuffer3();
		absoluteUri = false;
		maxRedirects = 20;
		chunkSize = 16384;
		httpSchemeName = "HTTP";
		httpsSchemeName = "HTTPS";
		allowIdenticalRedirect = false;
		negotiateComplete = false;
		secureHeaderFields = "";
		// Recreated after the field was cleared above; mode 3 with '&' escaped is the base setup
		// that encodeUrlPart adjusts per call.
		urlEncoder = new MessageBuilder(null, syncObject);
		urlEncoder.setMode(3);
		urlEncoder.setEscaped('&', true);
        // Must exist before initProperties below, which calls http2Connection.reset().
        http2Connection = new Http2Connection(this);
		// No incoming data is handled until a request switches acceptance on.
		setAcceptData(false);
		defaultRemotePort = 80;
		// Relies on the digest authenticators, cookie and header vectors and the HTTP/2 connection
		// created above.
		initProperties();
		logLevel = 1;
	}

	@Override
	public void clear() {
		reset();
	}

	@Override
	public void dispose(boolean hard) {
		if (urlEncoder != null)
			urlEncoder.dispose();
		super.dispose(hard);
	}

	@Override
	public void setKeepAlive(boolean value) {
		keepAlive = value;
		if (!value && isConnected()) {
			disconnect();
		}
	}

	@Override
	public boolean isKeepAlive() {
		return keepAlive;
	}

	public void setRange(String value) {
		// Sent as "Range: bytes=<value>" for HTTP 1.1 and 2.0 only; while set, checkResponse fails
		// any status other than 206.
		rangeHeader = (value != null) ? value : "";
	}

	public String getRange() {
		return rangeHeader;
	}

	public String getRawAuthorization() {
		return authorization;
	}

	/**
	 * Unlike setAuthorization this leaves authScheme alone, so for schemes 0, 1, 4 and 5 the next
	 * buildAuthorization replaces the value.
	 */
	public void setRawAuthorization(String value) {
		authorization = value;
	}

	public void setAuthenticateAfterHeader(boolean value) {
		authenticateAfterHeader = value;
	}

	public boolean isAuthenticateAfterHeader() {
		return authenticateAfterHeader;
	}

	/**
	 * When true, shouldSendBody holds the request body back (sending Content-Length: 0) until the
	 * Digest, NTLM or Negotiate exchange has progressed.
	 */
	private boolean postDataAfterNegotiate = true;

	public void setPostDataAfterNegotiate(boolean value) {
		postDataAfterNegotiate = value;
	}

	public boolean isPostDataAfterNegotiate() {
		return postDataAfterNegotiate;
	}

	public void setAppend(boolean value) {
		// When on, getAppendOffset opens the local file at its current length so the download is
		// added after existing content.
		appendMode = value;
	}

	public boolean isAppend() {
		return appendMode;
	}

	public void delete(String url) throws ServiceException {
		// Each verb method loads the URL first so the request uses the new URL fields, then runs
		// the matching action code through performAction.
		loadUrl(url);
		performAction(6);
	}

	public void get(String url) throws ServiceException {
		loadUrl(url);
		performAction(1);
	}

	public void head(String url) throws ServiceException {
		loadUrl(url);
		performAction(3);
	}

	@Override
	public void interrupt() throws ServiceException {
		sessionStarted = true;
		super.interrupt();
	}

	public void post(String url) throws ServiceException {
		loadUrl(url);
		performAction(2);
	}

	public void put(String url) throws ServiceException {
		loadUrl(url);
		performAction(5);
	}

	public void resetHeaders() throws ServiceException {
		// Action 4 sends nothing; doAction handles it by calling resetProperties.
		performAction(4);
	}

	public int indexOfCookie(Cookie3 cookie) throws ServiceException {
        // Linear search with Cookie3.equals; returns -1 when no stored cookie matches, and a null
        // cookie throws NullPointerException from the equals call.
        for (int i = 0; i < this.cookies.size(); i++) {
            if (cookie.equals(cookies.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

	public void filterCookies() {
        // Runs when the host or port changes; an empty list or the DontClearCookiesOnUrlChange
        // option leaves the list as is.
        if (dontClearCookies || (cookies.size() == 0)) {
            return;
        }

		Vector newCookies = new Vector();

		for (int i = 0; i < this.cookies.size(); i++) {
            Cookie3 c = (Cookie3) cookies.get(i);

            // Only cookies that report isNewStyle survive; every other cookie is dropped.
            if (c.isNewStyle()) {
                newCookies.addElement(c);
            }
        }

		cookies = newCookies;
    }

	public void addCookie(String name, String value) throws ServiceException {
		// Replaces an equal cookie in place or appends; unlike storeCookie it ignores maxCookies
		// and fires no SetCookie event.
		Cookie3 cookie = new Cookie3(name, value, "", "", "", false, true);
		int index = this.indexOfCookie(cookie);
		if (index == -1) {
			cookies.addElement(cookie);
		} else {
			cookies.setElementAt(cookie, index);
		}
	}

	public void setUploadStream(InputStream in) throws ServiceException {
		// Clearing attachedFile makes the stream the only upload source after the post data.
		attachUploadStream(in);
		if (in != null) {
			attachedFile = "";
		}
	}

	public void setDownloadStream(OutputStream out) throws ServiceException {
		// Clearing localFile makes the stream the download target instead of a file.
		attachDownloadStream(out);
		if (out != null) {
			localFile = "";
		}
	}

	private void setProxyScheme(String value) {
		// Clearing a previously set proxy scheme first resets the request properties.
		if ((proxyScheme.length() != 0) && (value.length() == 0)) {
            resetProperties();
        }

        proxyScheme = value;

        if (firewall == null) {
            firewall = new FirewallSettings();
        }

        // Host and port come from the system proxy list; if either is missing the firewall type is
        // 0, meaning no firewall.
        firewall.setHost(findProxyHost(value));
        firewall.setPort(findProxyPort(value));
        String firewallServer = firewall.getHost();
        int firewallPort = firewall.getPort();

        if ((firewallServer.length() == 0) || (firewallPort == 0)) {
            firewall.setType(0);
            return;
        }

        // Firewall type 7 for an http entry, 1 for https, 3 for socks, 0 for anything else.
        if (value.equals("http")) {
            firewall.setType(7);
        } else if (value.equals("https")) {
            firewall.setType(1);
        } else if (value.equals("socks")) {
            firewall.setType(3);
        } else {
            firewall.setType(0);
        }
    }

	private String findProxyHost(String value) {
		if (!ProxyConfig.isProxyEnabledInRegistry(raiseProxyReadErrors)) {
			return "";
		}

		StringTokenizer addresses = new StringTokenizer(ProxyConfig.readProxyServerFromRegistry(raiseProxyReadErrors), ";");

		while (addresses.hasMoreTokens()) {
            String currAddr = addresses.nextToken();

            int start = currAddr.indexOf("=");
            if (start < 0) {
				start = (currAddr.indexOf("://"));
				if (start >= 0) {
					start += 2;
				}
			}

            int end = currAddr.lastIndexOf(":");
            // A bare "host:port" entry applies to every scheme except socks.
            if ((start < 0) && (end > -1) && !value.equals("socks")) {
                return StringUtil4.sliceRange(currAddr, 0, end);
            }

			if ((end > -1) && currAddr.startsWith(value + "=")) {
                return StringUtil4.sliceRange(currAddr, start + 1, end);
            }

            if ((end > 0) && currAddr.startsWith(value + "://")) {
                return StringUtil4.sliceRange(currAddr, start + 1, end);
            }
		}

		return "";
	}

	/**
	 * Reads the port from the same list: entries that name another scheme, and for socks also bare
	 * entries, are skipped, and the trimmed text after the last colon is parsed, so a non-numeric
	 * port throws NumberFormatException. Returns 0 when nothing matches.
	 */
	private int findProxyPort(String value) {
		if (!ProxyConfig.isProxyEnabledInRegistry(raiseProxyReadErrors)) {
			return 0;
		}
		StringTokenizer addresses = new StringTokenizer(ProxyConfig.readProxyServerFromRegistry(raiseProxyReadErrors), ";");
		int retValue = 0;
		while (addresses.hasMoreTokens()) {
			String currAddr = addresses.nextToken();
			int start = currAddr.indexOf("=");
			int end = currAddr.lastIndexOf(":");
			if ((end > -1) && (((start >= 0) || value.equals("socks")) && !currAddr.startsWith(value + "="))) {
				continue;
			}
			if (end > -1) {
				return Integer.parseInt(StringUtil4.sliceFrom(currAddr, end + 1).trim());
			}
		}
		return retValue;
	}

	/**
	 * Looks for a system proxy for the URL scheme and falls back to the socks entry when none is
	 * found; an http or https proxy is moved into proxySettings and the firewall switched off, so
	 * it is used as a request-line proxy rather than a tunnel.
	 */
	public void configureSystemProxy(String value) {
		setProxyScheme(value);
		if (firewall.getType() == 0) {
			setProxyScheme("socks");
		} else if (value.equals("http") || value.equals("https")) {
			//if it's not a socks type, it's an http/https proxy
			proxySettings.setHost(firewall.getHost());
			proxySettings.setPort(firewall.getPort());
			firewall.setType(0);
		}
	}

	/**
	 * Validates the URL fields, then chooses the socket target (origin or proxy), the TLS start
	 * mode and any firewall tunnel for the next connection, and logs the request summary.
	 * sendHttp1Request and sendHttp2Request call it only when no connection is open.
	 */
	private void prepareConnection(String method) throws ServiceException {
		if (urlHost.length() == 0) {
			throw new ServiceException(NO_SERVER_ERROR, "No server specified in URL.");
		}
		if (!(urlScheme.equalsIgnoreCase(httpSchemeName) || urlScheme.equalsIgnoreCase(httpsSchemeName))) {
			throw new ServiceException(INVALID_SCHEME_ERROR, "Specified URLScheme (" + urlScheme + ") is invalid.");
		}

		String msg = "Sending Request: " + method + " (HTTP " + httpVersion + ") to " + getUrl();

		String proxyInfo = "";

        // With auto-detect on, the system proxy is used unless the system bypass list covers this
        // host, in which case both the firewall and any proxy host are cleared.
        if (proxySettings.getAutoDetect()) {
            if (!ProxyConfig.isBypassedByRegistry(urlHost, urlPort, urlScheme)) {
                configureSystemProxy(urlScheme);
            } else {
                if (firewall != null) {
                    firewall.setType(0);
                }

                if (proxySettings.getHost().length() > 0) {
                    proxySettings.setHost("");
                }
            }
        }

		// A host matching the proxy exception list disables both the firewall and the proxy for
		// this connection.
		boolean useDirectConnect = ProxyConfig.matchesProxyOverride(getProxyExceptionsList(), urlHost, urlPort, urlScheme);

		if (firewall != null) {
			firewall.setEnabled(!useDirectConnect);
		}

		if (proxySettings != null) {
			proxySettings.setEnabled(!useDirectConnect);
		}

		if ((proxySettings.getHost().length() > 0) && (proxySettings.resolveProxyType(urlScheme.equalsIgnoreCase(httpsSchemeName)) != 3)
				&& !useDirectConnect) {
			firewall.setType(0);
			setRemoteHost(proxySettings.getHost());
			setRemotePort(proxySettings.getPort());
			// The proxy password is logged as a run of 'x' characters of the same length.
			proxyInfo = " via proxy server '" + proxySettings.getHost() + ":" + proxySettings.getPort() + "' with credentials '"
					+ proxySettings.getUser() + "\\" + maskPassword(proxySettings.getPassword()) + "' (" + proxySettings.getSchemeName() + ")";
		} else {
			setRemoteHost(urlHost);
			setRemotePort(urlPort);
		}

		if (!StringUtil4.isNullOrEmpty(userAgent)) {
			firewall.setUserAgent(userAgent);
		}

		// Start mode 3 is plain text and 1 starts TLS at connect; formatRequestHeaders uses the
		// same distinction to pick the default port.
		if (urlScheme.equalsIgnoreCase(httpSchemeName)) {
			setSslStartMode(3);
		} else if (urlScheme.equalsIgnoreCase(httpsSchemeName)) {
			setSslStartMode(1);
		} else {
			throw new ServiceException(INVALID_SCHEME_ERROR, "Specified URLScheme is invalid.");
		}

		// Proxy type overrides the TLS mode: 1 forces TLS, 2 plain text, 3 tunnels through the
		// firewall with the firewall type chosen from the proxy auth scheme (Basic or none 1,
		// Digest 8 with the request path, NTLM 4, SPNEGO 5; other schemes leave the type as it
		// was).
		if ((proxySettings.getHost().length() > 0) && !useDirectConnect) {
			int sslProxyType = proxySettings.resolveProxyType(urlScheme.equalsIgnoreCase(httpsSchemeName));
			switch (sslProxyType) {
			case 1:
				setSslStartMode(1);
				break;

			case 2:
				setSslStartMode(3);
				break;

			case 3:
				{
					int p = proxySettings.getScheme();
					switch (p) {
					case 0: // Basic.
					case 3: // None.
						firewall.setType(1);
						break;

					case 1: // Digest uses auth.
						firewall.setType(8);
						firewall.setRequestPath(getUrlPath());
						break;

					case 4: // NTLM auth.
						firewall.setType(4);
						break;

					case 5: // SPNEGO.
						firewall.setType(5);
						break;

					default:
						break;
					}

					firewall.setHost(proxySettings.getHost());
					firewall.setPort(proxySettings.getPort());
					firewall.setUser(proxySettings.getUser());
					firewall.setPassword(proxySettings.getPassword());
				}

				break;

			default:
				break;
			}
		}

		// An active firewall replaces any earlier proxy text in the log line.
		if ((firewall.getType() != 0) && !useDirectConnect) {
			proxyInfo = " via proxy server '" + firewall.getHost() + ":" + firewall.getPort() + "'";
		}

		logMessage(msg + proxyInfo);
	}

	public String buildRequestHeaders(String requestTarget) throws ServiceException {
		// Includes the request line; the HTTP/2 path calls formatRequestHeaders without it.
		return formatRequestHeaders(requestTarget, true);
	}

	/**
	 * Assembles the request text in a fixed order: request line, Host, credentials, the optional
	 * headers, Range and Connection rules, cookies, subclass headers, body headers, otherHeaders,
	 * then the blank line. requestTarget is the method name in every call shown and is kept in
	 * requestPath, which the Digest authenticators read.
	 */
	public String formatRequestHeaders(String requestTarget, boolean sendRequestLine) throws ServiceException {
        this.requestPath = requestTarget;

		// The port is left out of Host and the proxy URL when it is the default for the connection
		// type; for example TLS on 8443 gives "Host: h:8443" while TLS on 443 gives "Host: h".
		boolean useDefaultPort = (urlPort == DEFAULT_HTTP_PORT);
		if (getSslStartMode() != 3) {
			useDefaultPort = (urlPort == DEFAULT_HTTPS_PORT);
		}

		StringBuffer buffer = new StringBuffer();

		if (sendRequestLine) {
			buffer.append(requestTarget + " ");

			if (proxySettings.getHost().length() > 0
					&& proxySettings.resolveProxyType(urlScheme.equalsIgnoreCase(httpsSchemeName)) != 3) {
				buffer.append(urlScheme + "://" + urlHost);

				if (!useDefaultPort) {
					buffer.append(":" + urlPort);
				}
			}

			if (absoluteUri) {
				buffer.append(requestUrl);
			} else {
				buffer.append(urlPath);
			}

			// After an ALPN fallback negotiatedVersion is "1.1", so the request line names 1.1
			// even when 2.0 was requested.
			buffer.append(" HTTP/" + (StringUtil4.isNullOrEmpty(negotiatedVersion) ? httpVersion : negotiatedVersion) + "\r\n");
		}

		// Host is left out when otherHeaders begins with "host:" (checked case-insensitively on
		// its first five characters only) or when absoluteUri is on.
		String hostPrefix = (otherHeaders.length() > 4) ? otherHeaders.substring(0, 5) : "";

		if (!hostPrefix.equalsIgnoreCase("host:") && !absoluteUri) {
			buffer.append("Host: " + urlHost);
			if (!useDefaultPort) {
				buffer.append(":" + urlPort);
			}
			buffer.append("\r\n");
		}

		if (authorization.length() > 0) {
			buffer.append("Authorization: " + authorization + "\r\n");
		}

		if (proxySettings.getAuthorization().length() > 0) {
			buffer.append("Proxy-Authorization: " + proxySettings.getAuthorization() + "\r\n");
		}

		if (acceptHeader.length() > 0) {
			buffer.append("Accept: " + acceptHeader + "\r\n");
		}

		if (allowCompression && (acceptEncoding.length() > 0)) {
			buffer.append("Accept-Encoding: " + acceptEncoding + "\r\n");
		}

		if (fromHeader.length() > 0) {
			buffer.append("From: " + fromHeader + "\r\n");
		}

		if (userAgent.length() > 0) {
			buffer.append("User-Agent: " + userAgent + "\r\n");
		}

		if (ifModifiedSince.length() > 0) {
			buffer.append("If-Modified-Since: " + ifModifiedSince + "\r\n");
		}

		if (referer.length() > 0) {
			buffer.append("Referer: " + referer + "\r\n");
		}

		if (pragma.length() > 0) {
			buffer.append("Pragma: " + pragma + "\r\n");
		}

		// HTTP 1.1
		if (httpVersion.equals(HTTP_VERSION_1_1) || httpVersion.equals(HTTP_VERSION_2_0)) {
			if (rangeHeader.length() > 0) {
				buffer.append("Range: bytes=" + rangeHeader + "\r\n");
			}

			// "Connection: close" is skipped for keep-alive, for a pending authentication
			// exchange, and whenever a proxy host is configured.
			if (!keepAlive && //
					!authPending && //
					proxySettings.getHost().length() == 0) {
				buffer.append("Connection: close\r\n");
			}
		}
		// HTTP 1.0
		else if (httpVersion.equals(HTTP_VERSION_1_0)) {
			if (keepAlive) {
				buffer.append("Connection: Keep-Alive\r\n");
			}
		}

		// The one-shot HttpCookies text is consumed here; otherwise every stored cookie is joined
		// with "; " into one Cookie header.
		if (httpCookiesText.length() > 0) {
			buffer.append("Cookie: ").append(httpCookiesText).append("\r\n");
			httpCookiesText = "";
		} else if (cookies.size() > 0) {
			//cookie string seperator
			buffer.append("Cookie: ").append(getCookie(0).toString());
            int cookieCount = this.cookies.size();
			for (int i = 1; i < cookieCount; i++) {
				buffer.append("; ").append(getCookie(i).toString());
			}

			buffer.append("\r\n");
		}

		appendExtraHeaders(buffer);

		// Body headers are written when there is post data, an upload source, or a POST or PUT
		// action, but never for GET, HEAD or DELETE.
		if (((postData != null && postData.length > 0) || (uploadStream != null) || ((attachedFile != null) && (attachedFile.length() > 0)) || (requestAction == 2) || (requestAction == 5)) //
				&& (requestAction != 1) && (requestAction != 3)
				&& requestAction != 6) {

			// During the first leg of an authentication exchange the body is announced as empty
			// and sent on a later round.
			if (!shouldSendBody()) {
				buffer.append("Content-Length: 0\r\n");
			} else {
				if (contentType.length() > 0) {
					buffer.append("Content-Type: " + contentType + "\r\n");
				}

				if (useChunkedEncoding) {
					buffer.append("Transfer-Encoding: chunked\r\n");
				} else {
					// For example 10 bytes of post data plus a getUploadSize() of 100 gives
					// "Content-Length: 110".
					long length = (postData.length + getUploadSize());
					buffer.append("Content-Length: " + length + "\r\n");
				}
			}
		}

		// otherHeaders goes out as stored after setOtherHeaders normalized it, followed by the
		// blank line that ends the header block.
		if (otherHeaders.length() > 0) {
			buffer.append(otherHeaders);
		}

		buffer.append("\r\n");

		return buffer.toString();
	}

	/**
	 * Decides whether this round carries the body: always when PostDataAfterNegotiate is off or
	 * the platform client is used; for Digest only after the first challenge (authAttempts > 0);
	 * for NTLM and Negotiate once a server token is held or Negotiate has completed. For example a
	 * Digest POST first sends Content-Length: 0, receives 401, and sends the body on the second
	 * round.
	 */
	private boolean shouldSendBody() {
		if (!postDataAfterNegotiate) {
			return true;
		}

		if (usePlatformClient) {
			return true;
		}

		switch (authScheme) {
		case 1: // Digest
			{
				return authAttempts > 0;
			}
		case 4: // NTLM
		case 5: // Negotiate
			{
				if ((authScheme == 5) && (negotiateComplete)) {
					return true;
				}

				return ((ntlmToken != null) && (ntlmToken.length() > 0));
			}
		default:
			return true;
		}
	}

	/**
	 * Replaces the values of the listed header names (compared case-insensitively) with "******"
	 * for reporting. The first line is kept apart only when its CRLF comes before the first colon;
	 * the rest is parsed and rebuilt. Any exception, or no match, returns the text unchanged.
	 */
	private String maskHeaders(String header, String sensitive) {
		if (StringUtil4.isNullOrEmpty(sensitive)) {
			return header;
		}

		try {
			String[] fields = StringUtil4.splitTrimmed(sensitive, ",", true);
			if (fields.length == 0) {
				return header;
			}

			int line0EndIndex = header.indexOf("\r\n");
			int firstColon = header.indexOf(":");
			String line0 = "";
			String rest = header;
			if (line0EndIndex < firstColon) {
				line0 = header.substring(0, line0EndIndex + "\r\n".length());
				rest = header.substring(line0EndIndex + "\r\n".length());
			}

			Vector vec = new Vector();
			HeaderBlock.parse(vec, rest);
			boolean modified = false;
			for (int i = 0; i < vec.size(); i++) {
				NamedValue nv = (NamedValue) vec.get(i);
				for (int j = 0; j < fields.length; j++) {
					if (nv.equalsNameIgnoreCase(fields[j])) {
						nv.setValue("******");
						modified = true;
						break;
					}
				}
			}

			if (!modified) {
				return header;
			}

			StringBuffer buf = new StringBuffer();
			buf.append(line0);
			for (int i = 0; i < vec.size(); i++) {
				NamedValue nv = (NamedValue) vec.get(i);
				buf.append(nv.getName());
				buf.append(": ");
				buf.append(nv.getValue());
				buf.append("\r\n");
			}

			buf.append("\r\n");
			return buf.toString();
		} catch (Exception ex) {
			return header;
		}
	}

	/**
	 * Builds the HTTP/2 field list as alternating name and value entries: the four pseudo-headers
	 * first, then the regular headers from formatRequestHeaders without a request line and without
	 * Host, which :authority replaces.
	 */
	private Vector buildHttp2Headers(String method) {
		Vector nv = new Vector();
		nv.add(":method");
		nv.add(method.toUpperCase());
		nv.add(":scheme");
		nv.add(urlScheme);
		nv.add(":path");
		if (absoluteUri) {
			nv.add(requestUrl);
		} else {
			nv.add(urlPath);
		}
		nv.add(":authority");

        // The port is left out of :authority only when urlPort is 80.
        if (urlPort == DEFAULT_HTTP_PORT) {
            nv.add(urlHost);
        } else {
            nv.add(urlHost + ":" + urlPort);
        }

        // Building header bytes consumes the one-shot cookie text, so it is restored to let the
        // following formatRequestHeaders call include it too.
        String savedCookiesText = httpCookiesText;
        sentHeaders = getRequestHeaderBytes(method);
        httpCookiesText = savedCookiesText;
        String[] headers = StringUtil4.split(this.formatRequestHeaders(method, false), "\r\n");

        for (int i = 0; i < headers.length; i++) {
            String line = headers[i];
            int colonIndex = line.indexOf(":");

            if (colonIndex < 0) {
                continue;
            }

            String header = line.substring(0, colonIndex).trim();
            String value = line.substring(colonIndex + 1).trim();
            if (header.equalsIgnoreCase("Host")) {
                continue;
            }

            nv.add(header);
            nv.add(value);
        }

        // Make sure sentHeaders matches what is eventually sent.
        String strHeaders = "";
        for (int i = 0; i < nv.size(); i += 2) {
            strHeaders += (String) nv.get(i) + ": " + (String) nv.get(i + 1) + "\r\n";
        }

        sentHeaders = formatter.toBytesInCharset(strHeaders);
        return nv;
	}

    protected byte[] getRequestHeaderBytes(String method) {
        // Uses the formatter's charset to turn the request text into the bytes put on the wire.
        return formatter.toBytesInCharset(buildRequestHeaders(method));
    }

	// Hook for subclasses to add their own request headers.
	protected void appendExtraHeaders(StringBuffer buffer) {
	}

	/**
	 * Returns the first X509TrustManager of the platform default trust store, or null when none
	 * exists or setup fails.
	 */
	private X509TrustManager getDefaultTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            TrustManager[] trustManagers = tmf.getTrustManagers();

            for (int i = 0; ((trustManagers != null) && (i < trustManagers.length)); i++) {
                if (trustManagers[i] instanceof X509TrustManager) {
                    return (X509TrustManager) trustManagers[i];
                }
            }
        } catch (Exception ex) {}
        return null;
    }

    /**
     * A proxySettings host is used as an HTTP proxy first; otherwise the firewall type picks HTTP
     * (1) or SOCKS (2, 3, 6). Any error while building the proxy leaves null, which means a direct
     * connection.
     */
    private Proxy getPlatformProxy() {
        Proxy proxy = null;

        try {
            if (!StringUtil4.isNullOrEmpty(proxySettings.getHost())) {
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getHost(), proxySettings.getPort()));
            } else if (!StringUtil4.isNullOrEmpty(firewall.getHost())) {
                switch (firewall.getType()) {
                    case 1:
                        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(firewall.getHost(), firewall.getPort()));
                        break;
                    case 2:
                    case 3:
                    case 6:
                        proxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(firewall.getHost(), firewall.getPort()));
                        break;
                    case 7:
                        proxy = new Proxy(Proxy.Type.DIRECT, new InetSocketAddress(firewall.getHost(), firewall.getPort()));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
        }

        return proxy;
    }

	/**
	 * Runs the whole exchange synchronously through HttpURLConnection instead of the inherited
	 * socket: configures TLS and headers, uploads the body, then reads status, headers and body
	 * while firing the same events as the socket path. The connection, not this class, handles
	 * chunking and redirects.
	 */
	private void sendPlatformRequest(String method, boolean sendBody) throws ServiceException {
		// Used for both the connect and the read timeout.
		int SOCKET_TIMEOUT = (getTimeout() * timeoutMultiplier);

		HttpURLConnection connection;
		boolean requestHasBody;

		try {
			// The port is always written into the URL, even when it is the default.
			URL url = new URL(urlScheme + "://" + urlHost + ":" + urlPort + urlPath);

			Proxy proxy = getPlatformProxy();

			connection = (proxy == null ? (HttpURLConnection) url.openConnection() : (HttpURLConnection) url
					.openConnection(proxy));

			connection.setUseCaches(false);
			connection.setConnectTimeout(SOCKET_TIMEOUT);
			connection.setReadTimeout(SOCKET_TIMEOUT);
			//Secure Connection options
			if (isSslEnabled()) {
				try {
					HttpsURLConnection scon = (HttpsURLConnection) connection;

					// With VerifyHostname off, the installed verifier accepts every host name.
					if (!verifyHostname && (scon != null)) {
						scon.setHostnameVerifier(
								new HostnameVerifier() {
									@Override
									public boolean verify(String s, SSLSession sslSession) {
										return true;
									}
								});
					}

					// The trust manager and socket factory are rebuilt only when the accept-any
					// flag or the pinned certificate differ from those cached in sslConfig.
					if (!sslConfig.matches(getAcceptAnyServerCert(), getSslAcceptServerCert())) {
						TrustManager[] tm = {
								new X509TrustManager() {
									@Override
									public X509Certificate[] getAcceptedIssuers() {
										return null;
									}

									@Override
									public void checkClientTrusted(X509Certificate[] certs, String s) {
									}

									// Accepts the server chain when any of these holds, checked in
									// order: accept-any is on, the platform default trust manager
									// accepts it, or a certificate in the chain has the public key
									// of the pinned certificate. The SSLServerAuthentication event
									// then sees the result and can change it; a final rejection
									// fails the handshake with CertificateException.
									@Override
									public void checkServerTrusted(X509Certificate[] certs, String s) throws CertificateException {
										// One-element array so the event handler can change the
										// verdict.
										final boolean[] accept = new boolean[]{HttpClient.this.getAcceptAnyServerCert()};
                                        KeyCertificate2 cert = new KeyCertificate2();
										cert.setX509Certificate(certs[0]);

                                        if (!accept[0]) {
                                            X509TrustManager defaultTm = HttpClient.this.getDefaultTrustManager();

                                            if (defaultTm != null) {
                                                try {
                                                    defaultTm.checkServerTrusted(certs, s);
                                                    // no exception means accepted.
                                                    accept[0] = true;
                                                } catch (Exception startupCheckException) {
                                                }
                                            }
                                        }

                                        if (!accept[0]) {
                                            CertificateInfo3 tlsPin = HttpClient.this.getSslAcceptServerCert();

                                            if (tlsPin != null) {
                                                PublicKey tlsPinPublicKey = tlsPin.getPublicKey();

                                                for (int i = 0; i < certs.length; i++) {
                                                    cert.setX509Certificate(certs[i]);
                                                    if (tlsPinPublicKey.equals(cert.getPublicKey())) {
                                                        accept[0] = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        // Without a match the event is given the leaf certificate;
                                        // after a pin match it is given the matching certificate.
                                        if (!accept[0]) {
                                            cert.setX509Certificate(certs[0]);
                                        }

                                        HttpClient.this.sslServerAuthentication(cert.getEncoded(), cert.getSubjectDn(), cert.getIssuer(), "", accept);

                                        if (!accept[0]) {
                                            throw new CertificateException("SSL server certificate rejected.");
                                        }
									}
								}
								};
						SSLContext sslContext = SSLContext.getInstance("SSL");
						sslContext.init(null, tm, new SecureRandom());
						sslConfig.set(sslContext.getSocketFactory(), getAcceptAnyServerCert(), getSslAcceptServerCert());
					}
					scon.setSSLSocketFactory(sslConfig.getSocketFactory());
				} catch (Throwable t) {
					// Trust setup failures are reported rather than thrown, and the request goes
					// on.
					reportError(new ServiceException(t, 700, "Could not create SSL trust manager: " + ServiceException.messageOf(t)));
				}
			}

			connection.setRequestMethod(method);

			// Headers are built as for the socket path, kept in sentHeaders, then parsed and
			// applied one by one as request properties.
			String headers = buildRequestHeaders(method);

			sentHeaders = formatter.toBytesInCharset(headers);

			Vector headerList = new Vector();
			HeaderBlock.parse(headerList, headers);

			for (int i = 0; i < headerList.size(); i++) {
				// The request line is not passed on when going through a proxy.
				if (proxy != null && i == 0) {
					continue;
				}
				NamedValue nv = (NamedValue) headerList.get(i);
				connection.setRequestProperty(nv.getName(), nv.getValue());
			}

			// The body goes out only when the verb carries one and shouldSendBody allows it on
			// this round.
			requestHasBody = (sendBody && shouldSendBody());

			// With any redirect mode on, HttpURLConnection follows redirects itself, so
			// handleRedirect sees no Location here.
			connection.setInstanceFollowRedirects(followRedirects != 0);
			connection.setDoOutput(requestHasBody);
			connection.setDoInput(true);
		} catch (Exception e) {
			throw new ServiceException(e, HTTP_PROTOCOL_ERROR, "HTTP protocol error: " + ServiceException.messageOf(e));
		}

		long uploadCount = 0;
		byte[] b = new byte[4096];

		if (requestHasBody) {
			OutputStream out;

			try {
				// Opening the output stream connects, so the Connected event fires here; a failure
				// fires it with the error and then throws.
				out = connection.getOutputStream();
				fireConnected((ServiceException) null);
			} catch (IOException ex) {
				ServiceException exc = new ServiceException(ex, HTTP_PROTOCOL_ERROR, "Cannot upload data: " + ServiceException.messageOf(ex));
				fireConnected(exc);
				throw exc;
			}

            // StartTransfer for the upload fires only when there is something to send.
            if (postData.length > 0 || this.uploadStream != null || (attachedFile != null && attachedFile.length() > 0)) {
                fireStartTransfer(0);
            }

			// Post data goes first, then the upload stream, or the attached file when no stream is
			// set; each block is also copied into requestBuffer when tracking is on.
			try {
                out.write(postData, 0, postData.length);
                uploadCount += postData.length;
                fireTransfer(0, uploadCount, postData);
                if (requestBuffer != null) {
                    requestBuffer.write(postData, 0, postData.length);
                }
            } catch (IOException ex) {
                throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, "Cannot upload PostData: " + ServiceException.messageOf(ex));
            }

            InputStream in = this.uploadStream;
            // An attached file is always closed after upload; a caller's stream only when
            // closeStreamAfterTransfer is set.
            boolean closeStream = this.closeStreamAfterTransfer;
            String requestType = "UploadStream";

            if (in == null && attachedFile != null && attachedFile.length() > 0) {
                try {
                    in = new FileInputStream(attachedFile);
                    requestType = "AttachedFile";
                    closeStream = true;
                } catch (IOException ex) {
                    throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, "Cannot open AttachedFile: " + ServiceException.messageOf(ex));
                }
            }

            if (in != null) {
                try {
                    int bytesRead;
                    while ((bytesRead = in.read(b, 0, b.length)) > 0) {
                        out.write(b, 0, bytesRead);
                        uploadCount += bytesRead;
                        fireTransfer(0, uploadCount, StringUtil4.copyRange(b, 0, bytesRead));
                        if (requestBuffer != null) {
                            requestBuffer.write(b, 0, bytesRead);
                        }
                    }
                } catch (IOException ex) {
                    String errMessage = "Cannot upload " + requestType + ": " + ServiceException.messageOf(ex);
                    throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, errMessage);
                } finally {
                    if (closeStream) {
                        try {
                            in.close();
                        } catch (IOException ex) {
                        }
                    }
                }
            }

            fireEndTransfer(0);
        }

		int responseCode = 0;
		String responseMessage = "";
		ServiceException stde = null;

		try {
			// Reading the response code completes the request; for requests without a body the
			// Connected event is fired here instead.
			responseCode = connection.getResponseCode();
			responseMessage = connection.getResponseMessage();

			if (!requestHasBody) {
				fireConnected((ServiceException) null);
			}

			fireStatusLine(getHttpVersion(), responseCode, responseMessage);
		} catch (SocketTimeoutException sex) {
			// A socket timeout becomes code 201, which doAction treats as a reason to close the
			// connection.
			stde = new ServiceException(201, "Timeout.");
		} catch (Exception e) {
			stde = new ServiceException(e, HTTP_PROTOCOL_ERROR, "HTTP protocol error. Cannot parse HTTP status line: " + ServiceException.messageOf(e));
		}

		if (stde != null) {
			// When no Connected event fired yet and no status arrived, the failure is reported
			// through Connected before being thrown.
			if (!requestHasBody && responseCode == 0) {
				fireConnected(stde);
			}
			throw stde;
		}

		try {
			// HttpURLConnection returns the status line as the header field with a null key.
			statusLine = connection.getHeaderField(null);
		} catch (Exception ex) {
			reportError(new ServiceException(ex, HTTP_PROTOCOL_ERROR, "HTTP protocol error. Cannot fetch HTTP status line: " + ServiceException.messageOf(ex)));
		}

		if (statusLine.length() == 0) {
			// For example version "1.1", code 200 and message "OK" give "HTTP/1.1 200 OK".
			statusLine = "HTTP/" + getHttpVersion() + " " + responseCode + " " + responseMessage;
		}

		try {
			headers.clear();
			responseHeaderBuffer.clear();
			Map headerFields = connection.getHeaderFields();
			Iterator keySet = headerFields.keySet().iterator();
			while (keySet.hasNext()) {
				String headerName = (String) keySet.next();
				// The null key holds the status line, which was handled above.
				if (headerName == null) {
					continue;
				}
				List values = (List) headerFields.get(headerName);
				Iterator valueSet = values.iterator();
				// Several digest challenges are passed on as one header.
				if ((authScheme == 1) && headerName.equalsIgnoreCase("www-authenticate")
						&& (values.size() > 1) && ((String) values.get(0)).toLowerCase().indexOf("digest") == 0) {

					// Each value is followed by a comma, so challenges a and b become "a,b,".
					StringBuffer sb = new StringBuffer();
					while (valueSet.hasNext()) {
						sb.append(valueSet.next() + ",");
					}
					responseHeaderBuffer.add(formatter.toBytesInCharset(headerName + ": " + sb.toString() + "\r\n"));
					processHeader(headerName, sb.toString());
					continue;
				}

				while (valueSet.hasNext()) {
					String headerValue = (String) valueSet.next();
					responseHeaderBuffer.add(formatter.toBytesInCharset(headerName + ": " + headerValue + "\r\n"));
					processHeader(headerName, headerValue);
				}
			}
		} catch (Exception ex) {
			throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, "HTTP protocol error. Cannot parse headers: " + ServiceException.messageOf(ex));
		}

		try {
			InputStream in = connection.getInputStream();
			String contentEncoding = connection.getContentEncoding();
			// Only gzip is unwrapped on this path; the decoder fields set by processHeader are not
			// used here.
			if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
				in = new GZIPInputStream(in);
			}

			resetOutput();
			responseBodyBuffer.clear();

			// With an output target the body is written there, otherwise kept in
			// responseBodyBuffer; the status code does not change the choice on this path.
			if (hasOutputTarget()) {
				bodyMode = 2;
                if (localFile.length() != 0) {
                    openOutput(getAppendOffset());
                }
            } else {
                bodyMode = 1;
            }

			fireStartTransfer(1);
			int bytesRead;
            while ((bytesRead = in.read(b, 0, b.length)) > 0) {
                bytesTransferred += (long) bytesRead;

                if (bodyMode == 1) {
                    if (transferLimit > 0) {
                        // Keeps only what still fits under the limit; for example a limit of
                        // 10000, 8192 bytes already counted and a 4096-byte read give
                        // bytesTransferred 12288 and keep min(4096, 10000 - 12288 + 4096) = 1808
                        // bytes.
                        bytesRead = Math.max(0, Math.min(bytesRead, (int) (transferLimit - bytesTransferred + bytesRead)));
                    }

                    if (bytesRead > 0) {
                        responseBodyBuffer.write(b, 0, bytesRead);
                    }

                    fireTransfer(1, bytesTransferred, StringUtil4.copyRange(b, 0, bytesRead));
                    continue;
                }

                if (bodyMode == 2) {
                    try {
                        writeOutput(b, 0, bytesRead, EMPTY_BYTES);
                        fireTransfer(1, bytesTransferred, EMPTY_BYTES);
                    } catch (ServiceException cex) {
                        // After an output write fails, bodyMode 0 stops further writes for this
                        // body; the error is recorded and reading goes on.
                        bodyMode = 0;
                        setLastError((Exception) cex);
                        reportError(cex);
                    }
                }
            }

            fireEndTransfer(1);
        } catch (Exception e) {
            ServiceException ex = new ServiceException(e, HTTP_PROTOCOL_ERROR, "HTTP prtocol error. Cannot read reply: " + ServiceException.messageOf(e));
            fireDisconnected(ex);
            throw ex;
        } finally {
            checkResponse();
        }

        fireDisconnected((ServiceException) null);
    }

	/**
	 * Validates the version, starts each request at the requested version with no ALPN result, and
	 * routes to the HTTP/2 or HTTP/1.x sender.
	 */
	protected void sendRequest(String method, boolean sendBody) throws ServiceException {
		this.validateHttpVersion(httpVersion);
		logVerbose("HTTP Method: " + method, LOG_INFO);
		logVerbose("HTTP Version: " + httpVersion, LOG_INFO);

        negotiatedVersion = httpVersion;

		setReceivedAlpn("");

		logDebug("UsePlatformHTTPClient: " + usePlatformClient, LOG_INFO);
		logDebug("UseInternalSecurityAPI: " + isInternalSecurityApi(), LOG_INFO);

		if (httpVersion.equals(HTTP_VERSION_2_0)) {
			sendHttp2Request(method, sendBody);
		} else {
			sendHttp1Request(method, sendBody);
		}
	}

	/**
	 * Sends one HTTP/1.x request and reads its response. Per-response fields are cleared first,
	 * and connection setup runs only when no connection is open, so a kept-alive connection reuses
	 * the earlier target. The upload happens inside try so that readResponse always runs in
	 * finally and a response that arrives after a failed upload is still read.
	 */
	protected void sendHttp1Request(String method, boolean sendBody) throws ServiceException {
		transferProgress[1].total = 0;
		statusLine = "";
		wwwAuthenticate = "";
		proxyAuthenticate = "";
		headers.clear();
		responseHeaderBuffer.clear();

		if (!isConnected()) {
			prepareConnection(method);
		}

		if (spnegoServiceName.length() > 0) {
			// When set, spnegoServiceName is used in place of the method name.
			method = spnegoServiceName;
		}

		if (usePlatformClient) {
			sessionStarted = false;
			sendPlatformRequest(method, sendBody);
			return;
		}

		if (!isConnected()) {
			// Connects with the target and TLS mode chosen by prepareConnection.
			setConnected(true);
		}

		sentHeaders = getRequestHeaderBytes(method);
		logDebug("Sending Headers", LOG_INFO);

        if (logLevel >= 3) {
            logDebug(StringUtil4.bytesToString(sentHeaders), LOG_REQUEST_HEADERS);
        }

		Exception uploadException = null;
		try {
			sendBytes(sentHeaders, 1);
			if (useChunkedEncoding) {
				// Incoming data is accepted during a chunked upload so response bytes can be
				// handled while the body is still being sent.
				this.setAcceptData(true);
			}

			long uploadSize = 0;
			if (sendBody && shouldSendBody()) {
				uploadSize = (getUploadSize() + postData.length);
			}

			// A chunked upload from a stream goes ahead even though its size is unknown and
			// uploadSize stays 0.
			if ((uploadSize > 0) || (useChunkedEncoding && (this.uploadStream != null))) {
				logVerbose("Upload Size: " + uploadSize, LOG_INFO);
				transferProgress[0].total = uploadSize;
				uploadedBytes = 0;

                // Upload start and end events fire only while no redirect location is pending.
                if (redirectLocation.length() == 0) {
                    fireStartTransfer(0);
                }

                if (postData.length != 0) {
                    logVerbose("Preparing PostData", LOG_INFO);
                    uploadBody(new ByteArrayInputStream(postData), "PostData", true);
                }

                if (this.uploadStream != null) {
                    uploadBody(this.uploadStream, "UploadStream", this.closeStreamAfterTransfer);
                    // The stream reference is dropped once closed so a later round does not read a
                    // closed stream.
                    if (this.closeStreamAfterTransfer)
                        this.uploadStream = null;
                } else if ((attachedFile != null) && (attachedFile.length() > 0)) {
                    try {
                        uploadBody(new FileInputStream(attachedFile), "AttachedFile", true);
                    } catch (IOException ex) {
                        throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, "Cannot open AttachedFile: " + ServiceException.messageOf(ex));
                    }
                }

				// The zero-size chunk ends a chunked body.
				if (useChunkedEncoding) {
                    sendText("0\r\n\r\n", 1);
                    logVerbose("Sending Chunk: 0\r\n\r\n", LOG_INFO);
                }

				if (redirectLocation.length() == 0) {
                    fireEndTransfer(0);
                }
			}

			logVerbose("Request Sent", LOG_INFO);
		} catch (Exception xuploadException) {
			// The upload error is held so the response can still be read; it is thrown after
			// readResponse unless readResponse throws first.
			uploadException = xuploadException;
		} finally {
			readResponse(uploadException);

			setAcceptData(false);
		}

		if (uploadException != null) {
			throw new ServiceException(uploadException);
		}
	}

	/**
	 * Sends one request over HTTP/2. A new connection is opened synchronously so the ALPN result
	 * is known before anything is sent; without h2 in that result the request falls back to
	 * HTTP/1.1 over TLS when allowed or fails. The response is then processed by onHttp2Event
	 * while doEvents runs until the end-of-stream event sets state 4.
	 */
	protected void sendHttp2Request(String method, boolean sendBody) throws ServiceException {
		headers.clear();
		responseHeaderBuffer.clear();

		if (!isConnected()) {
			prepareConnection(method);
		}

		if (spnegoServiceName.length() > 0) {
			method = spnegoServiceName;
		}

		if (!isConnected()) {
			// Holds the earlier synchronous-connect setting, which is restored after connecting.
			boolean lastIsConnected = synchronousConnect;
			setSynchronousConnect(true);
			try {
				setConnected(true);
				// A new connection starts HTTP/2 anew: preface, settings, header tables.
				http2Connection.reset();
			} finally {
				setSynchronousConnect(lastIsConnected);
			}
		}

		boolean goodAlpn = false;

		// The received ALPN value is a comma-separated list; for example "http/1.1" alone has no
		// "h2", so the fallback rules below apply.
		if (getReceivedAlpn().length() > 0) {
			logVerbose("Received ALPN: " + getReceivedAlpn(), LOG_INFO);
			String[] alpnProtocols = StringUtil4.split(getReceivedAlpn(), ",");
			for (int i = 0; i < alpnProtocols.length; i++) {
				if (alpnProtocols[i].equals("h2")) {
					goodAlpn = true;
					break;
				}
			}
		}

		if (!goodAlpn) {
			if (!allowHttpFallback) {
				throw new ServiceException(HTTP2_ERROR, "Server does not support HTTP/2 and AllowHTTPFallback is False.");
			}

			// Fallback is possible only over TLS; negotiatedVersion "1.1" then routes onDataIn to
			// the HTTP/1.x parser.
			if (isSslEnabled()) {
				fireWarning("Server does not support ALPN protocol h2. Falling back to HTTP/1.1");
				negotiatedVersion = HTTP_VERSION_1_1;
				sendHttp1Request(method, sendBody);
				return;
			}

			throw new ServiceException(HTTP2_ERROR, "Plaintext URLs are not supported over HTTP/2.");
		}

        try {
            http2Connection.begin();
            if (useChunkedEncoding) {
                setAcceptData(true);
            }

            long uploadSize = 0;

            if (sendBody && shouldSendBody()) {
                uploadSize = (getUploadSize() + postData.length);
            }

            Vector requestHTTP2Headers = buildHttp2Headers(method);
            // The headers frame also ends the stream when no body is going to be sent.
            http2Connection.sendHeaders(requestHTTP2Headers, uploadSize == 0);

            if ((uploadSize > 0) || (useChunkedEncoding && (uploadStream != null))) {
                logVerbose("Upload Size: " + uploadSize, LOG_INFO);
                transferProgress[0].total = uploadSize;
                uploadedBytes = 0;

                if (redirectLocation.length() == 0) {
                    fireStartTransfer(0);
                }

                if (postData.length != 0) {
                    logVerbose("Preparing PostData", LOG_INFO);
                    uploadHttp2Body(new ByteArrayInputStream(postData), "PostData", true);
                }

                if (uploadStream != null) {
                    uploadHttp2Body(uploadStream, "UploadStream", closeStreamAfterTransfer);
                    if (closeStreamAfterTransfer)
                        uploadStream = null;
                } else if ((attachedFile != null) && (attachedFile.length() > 0)) {
                    try {
                        uploadHttp2Body(new FileInputStream(attachedFile), "AttachedFile", true);
                    } catch (IOException ex) {
                        throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, "Cannot open AttachedFile: " + ServiceException.messageOf(ex));
                    }
                }

                // An empty data frame with the end flag closes the request stream after the body.
                http2Connection.sendData(null, 0, 0, true);
            }

            logVerbose("Request Sent", LOG_INFO);

            // Incoming frames are accepted only now, after the whole request has gone out.
            setAcceptData(true);
            // Loop back to process events

            while (isConnected() && (responseState != 4)) {
                doEvents();
            }
        } catch (Exception ex) {
            throw new ServiceException(ex);
        }

        try {
            // finish runs before checkResponse so the stream is wound down even when the status
            // turns out to be an error; EndTransfer for the upload fires in finally either way.
            http2Connection.finish();
            checkResponse();
        } finally {
            fireEndTransfer(0);
        }
    }

	/**
	 * Copies a body source to the socket. With chunked encoding each read becomes one chunk framed
	 * as hex length, CRLF, data, CRLF; for example a 300-byte read is preceded by the hex form of
	 * 300. Read or send failures become HTTP_PROTOCOL_ERROR naming requestType, and the source is
	 * closed in finally when closeStream is set.
	 */
	private void uploadBody(InputStream inputStream, String requestType, boolean closeStream) {
		InputStream in = inputStream;
		boolean closeInput = closeStream;

		try {
			byte[] b;
			if (useChunkedEncoding && chunkSize > 0) {
				b = new byte[chunkSize];
			} else {
				b = new byte[8192];
			}

			logVerbose("Sending Body: ", LOG_INFO);
			int bytesRead;
			while ((bytesRead = in.read(b, 0, b.length)) > 0) {
				if (useChunkedEncoding) {
					//Write chunk length
					if (logLevel >= 3) {
						logDebug(StringUtil4.toHexString(bytesRead) + "\r\n", LOG_REQUEST_BODY);
					}
					sendText(StringUtil4.toHexString(bytesRead) + "\r\n", 1);
				}
				if (logLevel >= 3) {
					logDebug(StringUtil4.rangeToString(b, 0, bytesRead), LOG_REQUEST_BODY);
				}
				sendChunked(b, 0, bytesRead, 2);
				if (useChunkedEncoding) {
					//Write chunk ending
					if (logLevel >= 3) {
						logDebug("\r\n", LOG_REQUEST_BODY);
					}
					sendBytes(CRLF_BYTES, 1);
				}
			}
		} catch (Exception ex) {
            String errMessage = "Cannot upload " + requestType + ": " + ServiceException.messageOf(ex);
            throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, errMessage);
        } finally {
            if (closeInput) {
                try {
                    in.close();
                } catch (IOException ex1) {
                }
            }
        }
    }

	/**
	 * Copies a body source into HTTP/2 data frames, one frame per read of up to the maximum frame
	 * size, never with the end flag; sendHttp2Request sends the closing empty frame. Errors and
	 * closing follow uploadBody.
	 */
	private void uploadHttp2Body(InputStream inputStream, String requestType, boolean closeStream) {
        InputStream in = inputStream;

        boolean closeInput = closeStream;
        try {
            logVerbose("Sending Body: ", LOG_INFO);
            int bytesRead;
            byte[] b = new byte[http2Connection.getSettings().getMaxFrameSize()];
            while ((bytesRead = in.read(b, 0, b.length)) > 0) {
                if (logLevel >= 3) {
                    logDebug(StringUtil4.bytesToText(StringUtil4.formatBytes(8, b, 0, bytesRead, true)), LOG_REQUEST_BODY);
                }

                http2Connection.sendData(b, 0, bytesRead, false);
            }

        } catch (Exception ex) {
            String errMessage = "Cannot upload " + requestType + ": " + ServiceException.messageOf(ex);
            throw new ServiceException(ex, HTTP_PROTOCOL_ERROR, errMessage);
        } finally {
            if (closeInput) {
                try {
                    in.close();
                } catch (IOException ex1) {
                }
            }
        }
    }

	/**
	 * Returns the second whitespace-separated token; for example "HTTP/1.1 404 Not Found" gives
	 * "404". A line with fewer than two tokens throws HTTP_PROTOCOL_ERROR quoting the line.
	 */
	protected String getStatusCode(String statusLine) throws ServiceException {
		try {
			StringTokenizer statusTokenizer = new StringTokenizer(statusLine);
			statusTokenizer.nextToken();
			return statusTokenizer.nextToken();
		} catch (Exception ex) {
			String message = "Http protocol error. Cannot parse status line";

			if (statusLine != null) {
				message = message + " \"" + statusLine + "\"";
			}

			message += ".";
			throw new ServiceException(HTTP_PROTOCOL_ERROR, message);
		}
	}

	/**
	 * Returns the text after the status code and one space; for example "HTTP/1.1 404 Not Found"
	 * gives "Not Found". Any parse failure gives "".
	 */
	protected String getStatusText(String statusLine) throws ServiceException {
		try {
			StringTokenizer statusTokenizer = new StringTokenizer(statusLine);
			statusTokenizer.nextToken();
			String firstWord = statusTokenizer.nextToken();
			return statusLine.substring(statusLine.indexOf(firstWord) + firstWord.length() + 1);
		} catch (Exception ex) {
			return "";
		}
	}

	/**
	 * True only for 2xx; an unparsable status line counts as failure.
	 */
	protected boolean isSuccess() {
		try {
			return getStatusCode(statusLine).startsWith("2");
		} catch (ServiceException ex) {
			return false;
		}
	}

	protected boolean isTransferComplete() {
		return (remainingBytes == 0);
	}

	private void readResponse(Exception uploadException) throws ServiceException {
		try {
			responseState = 0;
            // Line mode with CRLF terminators for reading the status line and headers.
            this.setReadMode(true, 0);

			// onDataIn returns the state to 0 after an interim 1xx response, so this loop reads
			// the next status line until a final response arrives.
			while (isConnected() && (responseState == 0)) {
				logVerbose("Response Received", LOG_INFO);
				statusLine = readString(0);

				try {
					String responseCode = getStatusCode(statusLine);
					String responseMessage = getStatusText(statusLine);
					fireStatusLine(getHttpVersion(), Integer.parseInt(responseCode.trim()), responseMessage);
					logVerbose("Status Line: " + statusLine, LOG_INFO);
				} catch (NumberFormatException ex) {
					String message = "Http protocol error. Cannot parse response code in \"" + kerberosTls + "\".";
					throw new ServiceException(HTTP_PROTOCOL_ERROR, message);
				}

				statusLine = kerberosTls;
				responseHeaderBuffer.clear();
				headers.clear();

				responseState = 1;
				// Headers are now processed by onDataIn while doEvents runs.
				setAcceptData(true);

				while (isConnected() && (responseState == 1)) {
					doEvents();
				}
			}
			// An error recorded while headers were processed is thrown unless an upload error is
			// pending. After that the loop waits for state 3, or for state 2 on a HEAD request.
			if ((uploadException == null) && (lastError != null)) {
				throw lastError;
			}

			// A HEAD response has no body, so the loop stops once the headers are in.
			while (isConnected() && (responseState != 3) && ((requestAction != 3) || (responseState != 2))) {
				doEvents();
			}

			logVerbose("Transfer Complete", LOG_INFO);
            this.logMessage("Response: " + statusLine + ", " + bytesTransferred + " Bytes Transferred");

			// An upload that failed before any status line arrived is reported as the upload
			// error.
			if ((uploadException != null) && StringUtil4.isNullOrEmpty(statusLine)) {
				throw new ServiceException(uploadException);
			}

			checkResponse();
		} finally {
			setAcceptData(false);
		}

	    // Not reached when checkResponse throws, so a failing status fires no download EndTransfer
	    // here.
	    if (redirectLocation.length() == 0) {
			fireEndTransfer(1);
		}
	}

	/**
	 * Turns the final status into exceptions that doAction's retry logic reads:
	 * HTTP_PROTOCOL_ERROR or PROXY_ERROR lead to redirect and authentication handling, while
	 * AUTHENTICATION_ERROR ends the action.
	 */
	private void checkResponse() throws ServiceException {
		String responseCode = getStatusCode(statusLine);
		// A challenge while the scheme is 3 (none) fails at once with AUTHENTICATION_ERROR, so no
		// authentication round is tried.
		if (wwwAuthenticate.length() > 0 && authScheme == 3) {
			throw new ServiceException(AUTHENTICATION_ERROR, "Server requires authentication and AuthScheme was set to authNone.");
		}

		if (proxyAuthenticate.length() > 0 && proxySettings.getScheme() == 3) {
			throw new ServiceException(AUTHENTICATION_ERROR, "Server requires proxy authentication and proxy AuthScheme was set to authNone.");
		}

		// With a Range set only 206 is accepted; for example a full 200 reply raises an error.
		if ((rangeHeader.length() > 0) && !responseCode.equals("206")) {
			String message = "HTTP protocol error. " + responseCode + " " + getStatusText(statusLine);
			throw new ServiceException(HTTP_PROTOCOL_ERROR, message);
		}

		// Every status outside 2xx except 101 throws, including 3xx responses that handleRedirect
		// then follows.
		if (!(responseCode.startsWith("2")) && !responseCode.equals("101")) {
			if (((requestAction == 1) || (requestAction == 3))
					&& (responseCode.equals("304") || responseCode.equals("305"))) {
				// A 304 or 305 to GET or HEAD clears the redirect target, so it ends the action
				// instead of redirecting.
				redirectLocation = "";
			}

			if (responseCode.equals("303") || ((responseCode.equals("302")) && getOn302Redirect)) {
				// The redirected request is sent as a GET without a body.
				requestAction = 1;
				// The caller's stream is closed only when closeStreamAfterTransfer is set, but the
				// reference is dropped either way so the redirected request sends no body.
				postData = EMPTY_BYTES;

                if (this.closeStreamAfterTransfer && this.uploadStream != null) {
                    try {
                        this.uploadStream.close();
                    } catch (IOException ex) {
                    }
                }
                this.uploadStream = null;
			}

			// The message keeps the status line after its first space; for example "HTTP/1.1 401
			// Unauthorized" gives "HTTP protocol error. 401 Unauthorized.".
			String message = "HTTP protocol error. " + statusLine.substring(statusLine.indexOf(' ') + 1) + ".";

			if (responseCode.equals("407")) {
				throw new ServiceException(PROXY_ERROR, "Proxy error: " + message);
			} else {
				throw new ServiceException(HTTP_PROTOCOL_ERROR, message);
			}
		}
	}

	/**
	 * Parses a non-negative length in the given base: 10 for Content-Length and 16 for chunk
	 * sizes, so "1a" in base 16 is 26. A negative or unparsable value throws HTTP_PROTOCOL_ERROR.
	 */
	private long parseLength(String str, int base) throws ServiceException {
		try {
			long value = Long.parseLong(str, base);
			if (value >= 0) {
                return value;
            }
		} catch (Exception ex) {
		}

		String message = "HTTP protocol error. Value " + str + " not valid.";
		throw new ServiceException(HTTP_PROTOCOL_ERROR, message);
	}

	/**
	 * Any non-empty challenge marks authentication as pending; NTLM and Negotiate challenges also
	 * store their scheme word and optional token, so "Negotiate abc=" gives scheme "Negotiate" and
	 * token "abc=", and a bare "NTLM" gives an empty token.
	 */
	private void parseAuthenticate(String authInfo) {
		if (authInfo.length() == 0) {
			return;
		}

		authPending = true;
		String lowerCaseValue = authInfo.toLowerCase();

		// Handle incoming WWW-Authenticate for IntegratedWinAuth or Negotiate
		if (lowerCaseValue.startsWith("ntlm") || lowerCaseValue.startsWith("negotiate")) {
			StringTokenizer tokenizer = new StringTokenizer(authInfo);
			ntlmScheme = tokenizer.nextToken();

			if (tokenizer.hasMoreTokens()) {
                ntlmToken = tokenizer.nextToken();
            } else {
                ntlmToken = "";
            }
		}
	}

	//Called with "Header: Value" from response headers.
	private void processHeader(String header, String value) {
		// Records the header, then acts on it by lowercased name prefix: status, redirect,
		// challenges, content encoding, body length, content type and cookies. Matching uses
		// startsWith, so the name only has to begin with the expected text.
		addResponseHeader(header, value);

		String lowerCaseHeader = header.toLowerCase();

		// HTTP/2 status pseudo-header: an HTTP/1-style status line is built from the code and its
		// reason phrase so later status checks work the same for both versions.
		if (lowerCaseHeader.equals(":status")) {
			int statusCode = Integer.parseInt(value.trim());
			String statusDesc = Http2Connection.getReasonPhrase(statusCode);
			statusLine = "HTTP/" + getHttpVersion() + " " + value + " " + statusDesc;
			fireStatusLine(getHttpVersion(), statusCode, statusDesc);
		} else if (lowerCaseHeader.startsWith("location") && (followRedirects != 0)) {
			try {
				if (getStatusCode(statusLine).startsWith("3")) {
					this.redirectLocation = value;
				}
			} catch (ServiceException sex) {
			}
		} else if (lowerCaseHeader.startsWith("www-authenticate")) {
			// The first branch whose scheme matches the configured one (or any scheme when it is
			// 7) keeps the challenge; each later matching header replaces it. Matching looks for
			// the scheme word anywhere in the lowercased value.
			String authSchemeStr = value.toLowerCase();

			if ((authScheme == 7 || authScheme == 0) && //
					(authSchemeStr.indexOf("basic") > -1)) {
				wwwAuthenticate = value;
				parseAuthenticate(wwwAuthenticate);
			} else if ((authScheme == 7 || authScheme == 1) && //
					(authSchemeStr.indexOf("digest") > -1)) {
				wwwAuthenticate = value;
				digestAuth.setChallenge(wwwAuthenticate);
			} else if ((authScheme == 7 || authScheme == 4) && //
					(authSchemeStr.indexOf("ntlm") > -1)) {
				wwwAuthenticate = value;
				parseAuthenticate(wwwAuthenticate);
			} else if ((authScheme == 7 || authScheme == 5) && //
					(authSchemeStr.indexOf("negotiate") > -1)) {
				wwwAuthenticate = value;
				parseAuthenticate(wwwAuthenticate);
			} else if (allowNtlmFallback && //
					(authScheme == 5) && //
					StringUtil4.isNullOrEmpty(wwwAuthenticate) && //
					(authSchemeStr.indexOf("ntlm") > -1)) {
				wwwAuthenticate = value;
				parseAuthenticate(wwwAuthenticate);
			}
		} else if (lowerCaseHeader.startsWith("proxy-authenticate")) {
			// For proxies 6 accepts any challenge type, and NTLM (4) accepts Negotiate challenges
			// as well.
			int proxyAuthType = proxySettings.getScheme();
			String authSchemeStr = value.toLowerCase();
			if (((proxyAuthType == 6) || (proxyAuthType == 0)) && //
					(authSchemeStr.indexOf("basic") > -1)) {
				proxyAuthenticate = value;
				parseAuthenticate(proxyAuthenticate);
			} else if (((proxyAuthType == 6) || (proxyAuthType == 1)) && //
					(authSchemeStr.indexOf("digest") > -1)) {
				proxyAuthenticate = value;
				proxyDigestAuth.setChallenge(proxyAuthenticate);
			} else if (((proxyAuthType == 6) || (proxyAuthType == 4)) && //
					((authSchemeStr.indexOf("ntlm") > -1) || //
							(authSchemeStr.indexOf("negotiate") > -1))) {
				proxyAuthenticate = value;
				parseAuthenticate(proxyAuthenticate);
			}
		} else if (allowCompression && lowerCaseHeader.startsWith("content-encoding")) {
			// gzip is checked first, so "gzip, deflate" selects gzip; the decoder gets a fresh
			// state and a 64 KiB output buffer.
			if (value.indexOf("gzip") > -1) {
				contentEncodingMode = StreamTransformer.MODE_ENCODED;
			} else if (value.indexOf("deflate") > -1) {
				contentEncodingMode = StreamTransformer.MODE_PLAIN;
			}

			if (contentEncodingMode != -1) {
				gzipDecoder = new DeflateDecoder();
				decodedBuffer = new ByteArrayOutputStream();
				gzipBuffer = new byte[65536];
				gzipHeaderDone = false;
			}
		} else if (lowerCaseHeader.startsWith("content-length") && (transferMode == 0)) {
			try {
				remainingBytes = parseLength(value.trim(), 10);
				transferProgress[1].total = remainingBytes;
				transferMode = 1;
			} catch (ServiceException ex) {
				reportError(ex);
				try {
					setAcceptData(false);
				} catch (ServiceException ex1) {
				}

				setLastError((Exception) ex);
			}
		} else if (lowerCaseHeader.startsWith("transfer-encoding")) {
			// Chunked encoding wins over Content-Length whatever their order, since a length is
			// ignored once transferMode is set and chunked overwrites it.
			if (StringUtil4.equalsNoCase(value.trim(), "chunked")) {
				transferMode = 2;
			}
		} else if (lowerCaseHeader.startsWith("content-type")) {
			// Parameters are cut off; for example "text/html; charset=utf-8" gives "text/html".
			int trimPos = value.indexOf(";");
			if (trimPos == -1) {
                trimPos = value.length();
            }

            returnedContentType = value.substring(0, trimPos);
        } else if (lowerCaseHeader.startsWith("set-cookie")) {
            //if there is a cookie in the response headers add to the proper data structure
            Cookie3 cookie = Cookie3.parseCookie(value);
            // A header that does not parse as a cookie is ignored.
            if (cookie != null) {
                storeCookie(cookie);
            }
        }
	}

    /**
     * Handles incoming HTTP/1.x data by responseState: header lines in state 1, body data and
     * chunk framing in state 2. Once HTTP/2 is both requested and negotiated, raw bytes go to the
     * HTTP/2 connection instead. An empty b in state 1 is taken as the blank line that ends the
     * headers.
     */
    @Override
    public void onDataIn(byte[] b, boolean end) {

        if (httpVersion.equals(HTTP_VERSION_2_0) && negotiatedVersion.equals(HTTP_VERSION_2_0)) {
            http2Connection.processData(b, end);
            return;
        }

        switch (responseState) {
        case 1:
            {
                if (b.length > 0) {
                    // The raw line is kept with its CRLF restored for the transferred headers
                    // report.
                    responseHeaderBuffer.add(b).append(CRLF_BYTES);
                    String header = StringUtil4.lineToString(b);
                    String name = HeaderBlock.getHeaderName(header);
                    String value = HeaderBlock.getHeaderValue(header);
                    logDebug(header, LOG_RESPONSE_HEADERS);
                    processHeader(name, value);
                    break;
                }

                // An empty line ends the headers; interim 1xx responses start over with a new status line.
                try {
                    // A missing status line is treated like a 1xx: parsing returns to state 0 for
                    // the next status line.
                    if ((statusLine.length() == 0) || getStatusCode(statusLine).startsWith("1") && !getStatusCode(statusLine).startsWith("101")) {
                        transferMode = 0;
                        responseState = 0;
                        setAcceptData(false);
                        break;
                    }
                } catch (ServiceException ex) {
                    reportError(ex);
                }
                int statusCode = Integer.parseInt(getStatusCode(statusLine).trim());
                // 401 and 407 bodies are still stored, but transfer events for them are
                // suppressed.
                authFailed = (statusCode == 401) || (statusCode == 407);
                // These responses have no body, so the response completes here and line mode is
                // restored for the next response.
                if (((transferMode == 1) && (remainingBytes == 0)) || (statusCode == 204) || (statusCode == 304) || (statusCode == 101)) {
                    responseState = 3;
                    setReadMode(true, 0);
                    return;
                }
                responseState = 2;
                // The output target gets the body only for status 200, 201 or 206, or whenever a
                // Range is set; for example a 404 with LocalFile set is kept in the buffer and the
                // file is not opened.
                if (redirectLocation.length() == 0) {
                    boolean right = hasOutputTarget();
                    if ((statusCode != 200) && (statusCode != 201) && (statusCode != 206) && (rangeHeader.length() == 0)) {
                        right = false;
                    }

                    if (right) {
                        bodyMode = 2;
                        if (localFile.length() != 0) {
                            try {
                                openOutput(getAppendOffset());
                            } catch (ServiceException ex) {
                                setLastError((Exception) ex);
                                reportError(ex);
                            }
                        }
                    } else {
                        bodyMode = 1;
                    }

                    fireStartTransfer(1);
                }
                // Chunked bodies stay in line mode to read the size line; a Content-Length body
                // below the maximum line length is read as exactly the remaining bytes, otherwise
                // in blocks of the maximum line length.
                if (transferMode != 2) {
                    if ((transferMode == 1) && (remainingBytes < getMaxLineLength())) {
                        setReadMode(false, remainingBytes);
                        break;
                    }
                    setReadMode(false, getMaxLineLength());
                }
                break;
            }

        case 2:

            // A complete chunk size line: extensions after ';' are dropped, so "1a;x=1" gives 26.
            // Size 0 switches to trailer mode, still in line mode; any other size reads exactly
            // that many bytes.
            if (transferMode == 2 && end) {
                // The empty line after each chunk's data lands here and is skipped.
                if (b.length > 0) {
                    try {
                        String cRET = StringUtil4.lineToString(b).trim();
                        if (logLevel >= 3) {
                            logDebug(cRET, LOG_RESPONSE_BODY);
                        }

                        int semicolon = cRET.indexOf(";");
                        if (semicolon > 0) {
                            cRET = cRET.substring(0, semicolon);
                        }

                        remainingBytes = parseLength(cRET, 16);

                        if (remainingBytes == 0) {
                            transferMode = 4;
                            break;
                        }

                        transferMode = 3;
                        setReadMode(false, remainingBytes);
                    } catch (ServiceException ex) {
                        // An invalid chunk size drops the connection and records the error.
                        try {
                            changeConnection(false, false);
                        } catch (ServiceException ex1) {
                        }

                        setLastError((Exception) ex);
                    }
                }

                break;
            }

            // Trailer lines are recorded as headers without processHeader's handling; the empty
            // line completes the response.
            if (transferMode == 4) {
                if (b.length > 0) {
                    responseHeaderBuffer.add(b).append(CRLF_BYTES);
                    String header = StringUtil4.lineToString(b);
                    String name = HeaderBlock.getHeaderName(header);
                    String value = HeaderBlock.getHeaderValue(header);
                    logDebug("Header: " + header, LOG_RESPONSE_HEADERS);

                    if (redirectLocation.length() == 0) {
                        addResponseHeader(name, value);
                    }
                    break;
                }

                responseState = 3;
                break;
            }

            if (redirectLocation.length() == 0) {
                int bytesRead = b.length;

                if ((transferMode == 3) || (transferMode == 1)) {
                    // Length-based modes never consume more than remainingBytes.
                    bytesRead = (int) Math.min(bytesRead, remainingBytes);
                    remainingBytes -= bytesRead;
                }

                boolean[] brk = {
                    true
                };

                int consumed = bytesRead;
                byte[] decoded = decodeContent(b, brk);

                // The compressed header is not complete yet.
                if (!brk[0]) {
                    // The gzip header is still incomplete, so nothing is delivered for this block
                    // yet.
                    updateTransferState();
                    break;
                }

                int decodedLength = decoded.length;
                // The cap uses the count before this block; for example a limit of 1000 with 900
                // counted keeps 100 of 300 decoded bytes, and a count already past the limit
                // leaves a negative length, so nothing is written.
                if (bodyMode == 1 && transferLimit > 0) {
                    decodedLength = Math.min(decodedLength, (int) (transferLimit - bytesTransferred));
                }

                bytesTransferred += (long) consumed;

                if (logLevel >= 3) {
                    logDebug(StringUtil4.bytesToText(decoded), LOG_RESPONSE_BODY);
                }

                if (bodyMode == 1) {
                    if (decodedLength > 0) {
                        responseBodyBuffer.write(decoded, 0, decodedLength);
                    }

                    if (!authFailed) {
                        fireTransfer(1, bytesTransferred, decoded);
                    }
                } else if (bodyMode == 2) {
                    try {
                        writeOutput(decoded, 0, decodedLength, EMPTY_BYTES);
                        if (!authFailed) {
                            fireTransfer(1, bytesTransferred, EMPTY_BYTES);
                        }
                    } catch (ServiceException sex) {
                        bodyMode = 0;
                        setLastError((Exception) sex);
                        reportError(sex);
                    }
                }
            } else {
                // The body of a redirect response is counted and discarded.
                bytesTransferred += (long) b.length;
                if (logLevel >= 3) {
                    logDebug(StringUtil4.bytesToText(b), LOG_RESPONSE_BODY);
                }
            }

            // Decides after every block whether the body or chunk is done and resizes the next
            // read.
            updateTransferState();

            break;

        default:
            break;
        }
    }

	/**
	 * Returns b unchanged when no decoder is set; otherwise strips the gzip header (gzip mode
	 * only), inflates the bytes and returns the decoded output. While the gzip header is
	 * incomplete, brk[0] is set to false and b is returned as given; a null brk (as from
	 * onHttp2Event) gives no such signal.
	 */
	private byte[] decodeContent(byte[] b, boolean[] brk) {
		boolean setBroke = false;

		if (brk != null) {
			setBroke = (brk.length > 0);
		}

		if (gzipDecoder != null) {
			if (contentEncodingMode == StreamTransformer.MODE_ENCODED && !gzipHeaderDone) {
				gzipHeaderBuffer.append(b);
				int bytesRead = 0;
				byte[] buffer = gzipHeaderBuffer.toByteArray();

				// The GZIP header is skipped here; the decoder only gets the deflate data.
				if ((bytesRead + 3) > buffer.length) {
					if (setBroke) {
						brk[0] = false;
					}

					return b;
				}

				if ((buffer[bytesRead++] != 31) || (buffer[bytesRead++] != -117) || (buffer[bytesRead++] != 8)) {
					throw new ServiceException(102, "The GZIP header is invalid.");
				}

				// The fixed header part is ten bytes: the three checked above, flags, four bytes
				// of modification time, extra flags and OS.
				if ((bytesRead + 7) > buffer.length) {
					if (setBroke) {
						brk[0] = false;
					}

					return b;
				}

				byte flags = buffer[bytesRead++];
				if ((flags & 0xD0) != 0) {
					throw new ServiceException(102, "The GZIP header is invalid.");
				}

				// Modification time.
				bytesRead += 4;

				// Extra Flags
				bytesRead++;

				// OS.
				bytesRead++;

				// The extra field flag adds a two-byte little-endian length followed by that many
				// bytes.
				if ((flags & 0x04) != 0) {
					if ((bytesRead + 2) > buffer.length) {
						if (setBroke) {
							brk[0] = false;
						}

						return b;
					}

					byte part1 = buffer[bytesRead++];
					if (part1 == -1) {
						throw new ServiceException(102, "The GZIP header is invalid.");
					}

					int xLen = (part1 & 0xFF);
					byte part2 = buffer[bytesRead++];
					if (part2 == -1) {
						throw new ServiceException(102, "The GZIP header is invalid.");
					}

					xLen += ((part2 & 0xFF) << 8);

					if ((bytesRead + xLen) > buffer.length) {
						if (setBroke) {
							brk[0] = false;
						}

						return b;
					}

					while (xLen > 0) {
						bytesRead++;
						xLen--;
					}
				}

				// File name and comment flags each add a zero-terminated string; running out of
				// buffered bytes means more data is needed.
				if ((flags & 0x08) != 0) {
					while ((bytesRead < buffer.length) && (buffer[bytesRead++] != 0x00)) {
					}
					if (bytesRead >= buffer.length) {
						if (setBroke) {
							brk[0] = false;
						}

						return b;
					}
				}

				if ((flags & 0x10) != 0) {
					while ((bytesRead < buffer.length) && (buffer[bytesRead++] != 0x00)) {
					}
					if (bytesRead >= buffer.length) {
						if (setBroke) {
							brk[0] = false;
						}

						return b;
					}
				}

				// The header CRC flag adds two bytes.
				if ((flags & 0x02) != 0) {
					// Skip the CRC value for the GZIP header.
					if ((bytesRead + 2) > buffer.length) {
						if (setBroke) {
							brk[0] = false;
						}

						return b;
					}

					bytesRead++;
					bytesRead++;
				}

				gzipHeaderDone = true;

				// Bytes after the header become the first deflate input, and the header buffer is
				// emptied.
				b = StringUtil4.copyRange(buffer, bytesRead, buffer.length - bytesRead);
				gzipHeaderBuffer.clear();
			}

			gzipDecoder.setInput(b, 0, b.length);

			int decompressedCount;

			// Inflates repeatedly while the decoder reports more output waiting, then hands back
			// everything collected and empties the buffer for the next call.
			do {
				decompressedCount = gzipDecoder.inflate(gzipBuffer, 0, gzipBuffer.length);
				decodedBuffer.write(gzipBuffer, 0, decompressedCount);
			} while (gzipDecoder.availableOutput() > 0);

			b = decodedBuffer.toByteArray();
			decodedBuffer.reset();
		}

		return b;
	}

	/**
	 * Receives parsed HTTP/2 events in the EVENT_ numbering and feeds them into the same header,
	 * body and state handling as the HTTP/1.x path.
	 */
	public void onHttp2Event(int eventType, Object eventObject) {
		if (eventType == 0) {
			String header = (String) ((Vector) eventObject).get(0);
			String value = (String) ((Vector) eventObject).get(1);
			// Stored and logged as "name:value" with no space after the colon.
			byte[] b = StringUtil4.textToBytes(header + ":" + value);

			responseHeaderBuffer.add(b).append(CRLF_BYTES);

			if (logLevel >= 3) {
				logDebug(StringUtil4.bytesToText(b), LOG_RESPONSE_HEADERS);
			}

			processHeader(header, value);
		} else if (eventType == 1) {
			logVerbose("Response: " + statusLine, LOG_INFO);
			// End of headers: the same no-body rule and choice of body destination as onDataIn's
			// blank-line handling, where the output target is used only for 200 or 206 or with a
			// Range set.
			int statusCode = Integer.parseInt(getStatusCode(statusLine).trim());
			authFailed = (statusCode == 401) || (statusCode == 407);
			if (((transferMode == 1) && (remainingBytes == 0)) || (statusCode == 204) || (statusCode == 304) || (statusCode == 101)) {
				responseState = 3;
			}

			if (redirectLocation.length() == 0) {
				boolean temp = hasOutputTarget();
				if ((statusCode != 200) && (statusCode != 206) && (rangeHeader.length() == 0)) {
					temp = false;
				}

				if (temp) {
					bodyMode = 2;

					if (localFile.length() != 0) {
						try {
							openOutput(getAppendOffset());
						} catch (ServiceException sex) {
							setLastError((Exception) sex);
							reportError(sex);
						}
					}
				} else {
					bodyMode = 1;
				}

				fireStartTransfer(1);
			}
		} else if (eventType == 2) {
			// Body data: decoded, capped to the transfer limit in buffer mode, and counted by the
			// raw frame length.
			byte[] b = (byte[]) eventObject;
			if (redirectLocation.length() == 0) {
				int bytesRead = b.length;

                b = decodeContent(b, (boolean[]) null);

                int decodedLength = b.length;

                if (bodyMode == 1 && transferLimit > 0) {
                    decodedLength = Math.min(decodedLength, (int) (transferLimit - bytesTransferred));
                }

                if (logLevel >= 3) {
                    logDebug(StringUtil4.bytesToText(b), LOG_RESPONSE_BODY);
                }

                bytesTransferred += (long) bytesRead;
                if (bodyMode == 1) {
                    if (decodedLength > 0) {
                        responseBodyBuffer.write(b, 0, decodedLength);
                    }

                    if (!authFailed) {
                        fireTransfer(1, bytesTransferred, b);
                    }
                } else if (bodyMode == 2) {
                    try {
                        writeOutput(b, 0, decodedLength, EMPTY_BYTES);
                        if (!authFailed) {
                            fireTransfer(1, bytesTransferred, EMPTY_BYTES);
                        }
                    } catch (ServiceException sex) {
                        bodyMode = 0;
                        setLastError((Exception) sex);
                        reportError(sex);
                    }
                }
            } else {
                bytesTransferred += (long) b.length;
            }
        } else if (eventType == 3) {
            // State 4 ends the doEvents loop in sendHttp2Request.
            responseState = 4;
            logVerbose("Response Received", LOG_INFO);
            this.logMessage("Response:" + statusLine + ", " + this.getTransferredData().length + " Bytes Transferred");
        }
    }

	/**
	 * Runs after each body block. In Content-Length mode 0 remaining completes the response and
	 * restores line mode, and a small remainder shrinks the next read to it. In chunk data mode 0
	 * remaining returns to line mode to read the next size line.
	 */
	private void updateTransferState() {
		switch (transferMode) {
		case 1:

			if (remainingBytes == 0) {
				responseState = 3;
				setReadMode(true, 0);
			} else if (remainingBytes < getMaxLineLength()) {
				setReadMode(false, remainingBytes);
			}

			if ((redirectLocation.length() > 0) && (bytesTransferred >= remainingBytes)) {
				responseState = 3;
			}

			break;

		case 3:

			if (remainingBytes == 0) {
				transferMode = 2;
				setReadMode(true, 0);
				break;
			}

			if (remainingBytes < getMaxLineLength()) {
				setReadMode(false, remainingBytes);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * true selects line mode (single line, CRLF terminator, no length); false selects block mode,
	 * where the second argument becomes the read size. Callers pass remainingBytes only when it is
	 * below getMaxLineLength(), so the int cast keeps its value. Data acceptance is paused during
	 * the switch and restored afterwards.
	 */
	protected void setReadMode(boolean fastClose, long oldUploadCount) {
		boolean lastDoEvents = getAcceptData();
		setAcceptData(false);
		setSingleLineMode(fastClose);
		setEol(fastClose ? CRLF_BYTES : EMPTY_BYTES);
		setMaxLineLength((int) oldUploadCount);
		setAcceptData(lastDoEvents);
	}

	protected void resetProperties() {
		initProperties();
	}

	/**
	 * Uses the existing file length when append mode is on; 0 when it is off, the file is missing,
	 * or its size cannot be read.
	 */
	private long getAppendOffset() {
		if (appendMode) {
			try {
				File destFile = new File(localFile);
				return (destFile.exists() ? destFile.length() : 0);
			} catch (Exception ex) {
				return 0;
			}
		}
		return 0;
	}

	/**
	 * Clears the request properties, credentials, cookies, headers, challenges and decoder state,
	 * and takes scheme and port from the defaults. authPending starts true for NTLM and Negotiate
	 * so their first request keeps the connection open.
	 */
	private void initProperties() {
		urlPort = defaultPort;
		urlScheme = defaultScheme;
		postData = EMPTY_BYTES;
		requestPath = "";
		rangeHeader = "";
		redirectLocation = "";
		spnegoServiceName = "";
		localFile = "";
		attachedFile = "";
		statusLine = "";
		otherHeaders = "";
		pragma = "";
		referer = "";
		ifModifiedSince = "";
		fromHeader = "";
		acceptHeader = "";
		returnedContentType = "";
		contentType = "";
		urlPath = "";
		urlHost = "";
		requestUrl = "";
		digestAuth.reset();
		proxyDigestAuth.reset();
		authPending = (authScheme == 4) || (authScheme == 5);
		proxyAuthenticate = "";
		wwwAuthenticate = "";
		ntlmToken = "";
		authAttempts = 0;
		proxySettings.setUser("");
		proxySettings.setPassword("");
		proxySettings.authorization = "";
		authorization = "";
		password = "";
		userName = "";
		cookies.clear();
		headers.clear();
		http2Connection.reset();
		resetDecoder();
	}

	private void resetDecoder() {
		gzipDecoder = null;
		contentEncodingMode = -1;
		decodedBuffer = null;
		gzipBuffer = EMPTY_BYTES;
		gzipHeaderDone = false;
		gzipHeaderBuffer.clear();
	}

	public int getAction() {
		return requestAction;
	}

	@Override
	void resetTransfer() {
		super.resetTransfer();
		remainingBytes = 0;
		bytesTransferred = 0;
		transferMode = 0;
		bodyMode = 0;
		if (requestBuffer != null) {
			requestBuffer.clear();
		}
	}

	void clearAction() {
		requestAction = 0;
	}

	public boolean isIdle() {
		return (requestAction == 0);
	}

	/**
	 * Returns true when a redirect was applied and another round should run. Mode 1 follows any
	 * Location and mode 2 only one with the same scheme, parsed with the current URL values as
	 * defaults so relative targets keep the scheme. The listener may cancel through fireRedirect;
	 * with the default budget of 20 the 21st redirect records TOO_MANY_REDIRECTS_ERROR.
	 */
	private boolean handleRedirect(int maxRedirects) throws ServiceException {
		if (redirectLocation.length() != 0) {
			boolean ok;
			switch (followRedirects) {
			case 1:
				ok = true;
				break;

			case 2:
				{
					String[] newScheme = {urlScheme};
					String[] newServer = {urlHost};
					int[] newPort = {urlPort};
					String[] newPath = {urlPath};
					String[] newUser = {userName};
					String[] newPwd = {password};
					splitUrl(redirectLocation, newScheme, newServer, newPath, newUser, newPwd, newPort, true);
					// Only redirects that keep the scheme are followed.
					ok = (urlScheme.equalsIgnoreCase(newScheme[0]));
					break;
				}

            default:
                ok = false;
                break;
            }

			if (ok) {
                if (maxRedirects > 0) {
					boolean[] doAbort = {true};
					fireRedirect(redirectLocation, doAbort);
					// The flag starts true and means follow; applyUrl can still throw for an
					// identical URL.
					if (doAbort[0]) {
                        setLastError((Exception) null);
                        applyUrl(redirectLocation, true);
                    }
					return doAbort[0];
				}

                setLastError((Exception) null);
                setLastError((Exception) new ServiceException(TOO_MANY_REDIRECTS_ERROR, "There were too many redirects."));
                return false;
			}
		} else {
			String responseCode = "";
			try {
				responseCode = getStatusCode(statusLine);
			} catch (Exception ex) {
			}

			// A 3xx other than 304 and 305 to GET, HEAD or POST without any Location, while
			// following, becomes a missing-header error.
			if ((followRedirects != 0) && (requestAction == 1 || requestAction == 3 || requestAction == 2)
					&& responseCode.startsWith("3")
					&& !(responseCode.equals("304")) && !(responseCode.equals("305"))) {
				setLastError((Exception) null);
				setLastError((Exception) new ServiceException(HTTP_PROTOCOL_ERROR, "HTTP protocol error. Expected header 'redirectlocation' was not found."));
			}
		}
		return false;
	}

	/**
	 * Decides whether a challenge warrants another round: returns true when it clears lastError.
	 * The server challenge is used when both are present. brk[0] set to true tells doAction to
	 * drop the connection.
	 */
	private boolean handleAuthChallenge(boolean[] brk) throws ServiceException {
		if ((wwwAuthenticate.length() != 0) || (proxyAuthenticate.length() != 0)) {
			String authHeader;

			boolean isProxy = (wwwAuthenticate.length() == 0);

			if (isProxy) {
				authHeader = proxyAuthenticate.toLowerCase();
			} else {
				authHeader = wwwAuthenticate.toLowerCase();
			}

			switch (isProxy ? proxySettings.getScheme() : authScheme) {
			case 1: // Digest
				// Digest retries only once per action: the first challenge clears the error, and a
				// second 401 after authAttempts rose stays an error.
				if (authHeader.startsWith("digest")) {
					if (authAttempts == 0) {
						setLastError((Exception) null);
					}
				}
				break;

			case 4: // NTLM
			case 5: // Negotiate
				if (!(authHeader.startsWith("ntlm") || authHeader.startsWith("negotiate"))) {
					break;
				}

				// For a proxy, retry when no proxy header was sent yet or a new token arrived; the
				// connection is dropped only if the proxy said "Proxy-Connection: close".
				if (isProxy) {
					if ((proxySettings.authorization.length() == 0) || (ntlmToken.length() != 0)) {
						setLastError((Exception) null);
					}

					NamedValue proxyConn = HeaderBlock.findHeader(headers, "Proxy-Connection");
					brk[0] = proxyConn != null && StringUtil4.equalsNoCase(proxyConn.getValue(), "close");
				} else {
					// For the server, a sent Authorization with no new token ends the exchange as
					// a failure; otherwise retry and keep the connection for the handshake.
					if (!(authorization.length() == 0) && ntlmToken.length() == 0) {
						break;
					}
					setLastError((Exception) null);
					brk[0] = false;
				}

				break;
            default:
                break;
            }
		}
		return (lastError == null);
	}

	/**
	 * authAttempts is zeroed whether the action succeeds or fails.
	 */
	public void performAction(int nAction) throws ServiceException {
		try {
			doAction(nAction);
		} finally {
			authAttempts = 0;
		}
	}

	/**
	 * Runs one action as repeated rounds. Each round clears the previous response, builds
	 * credentials, sends the request and reads the response; errors are collected in lastError
	 * instead of thrown. A followed redirect or an accepted challenge starts another round. The
	 * finally block returns to idle and clears the per-action fields, and throwPendingErrors
	 * raises what remains. Action 0 disconnects, and action 4 resets properties and returns before
	 * throwPendingErrors. For example a GET answered with 302 and followRedirects 1 fails the
	 * first round with HTTP_PROTOCOL_ERROR, handleRedirect applies the Location, and the second
	 * round fetches it.
	 */
	public void doAction(int nAction) throws ServiceException {

        if (nAction == 0) {
            disconnect();
            return;
        }

        if (this.requestAction != 0) {
            throw new ServiceException(BUSY_ERROR, "Busy performing other action.");
        }

        logVerbose("URL: " + getUrl(), LOG_INFO);

        this.requestAction = nAction;
        int currentRedirects = maxRedirects;

        try {
            boolean doGet;

            do {
                resetTransfer();

                headers.clear();
                resetDecoder();

                statusLine = "";
                redirectLocation = "";

                returnedContentType = "";

                responseState = 0;

                responseHeaderBuffer.clear();
                responseBodyBuffer.clear();

                try {
                    if (requestAction != 4) {
                        // Builds both headers before sending; this also logs the schemes in use.
                        buildAuthorization(true);
                        buildProxyAuthorization();
                    }

                    // A stored challenge for which no Authorization could be built fails with
                    // AUTHENTICATION_ERROR, which is not among the retry codes below.
                    if (requestAction != 4 && //
                            (wwwAuthenticate.length() > 0 && (authorization.length() == 0))) {
                        setLastError((Exception) new ServiceException(AUTHENTICATION_ERROR, "Server requires authentication but valid authorization credentials could not be found."));
                    } else if (requestAction != 4 && //
                            (proxyAuthenticate.length() > 0) &&
                            (proxySettings.authorization.length() == 0)) {
                        setLastError((Exception) new ServiceException(AUTHENTICATION_ERROR, "Server requires proxy authentication but valid proxy authorization credentials could not be found."));
                    } else {
                        switch (requestAction) {
                        case 1:
                            sendRequest("GET", false);
                            break;

                        case 2:
                            sendRequest("POST", true);
                            break;

                        case 3:
                            sendRequest("HEAD", false);
                            break;

                        case 4:
                            resetProperties();
                            return;

                        case 5:
                            sendRequest("PUT", true);
                            break;

                        case 6:
                            sendRequest("DELETE", false);
                            break;

                        default:
                            break;
                        }
                    }
                } catch (ServiceException ex) {
                    setLastError((Exception) new ServiceException(ex));
                }

                // True only when keep-alive is on and the server did not answer "Connection:
                // close"; brk starts as its opposite, so true in brk means drop the connection.
                boolean abortConnection = keepAlive;
                if (abortConnection) {
                    NamedValue connection = HeaderBlock.findHeader(headers, "Connection");
                    abortConnection = (connection == null) ||//
                                        (!StringUtil4.equalsNoCase(connection.getValue(), "close"));
                }

                boolean[] brk = {!abortConnection};
                doGet = false;
                boolean doEventLoop = false;

                if (lastError != null) {
                    // Code 201 is the timeout raised by the platform path and forces the
                    // connection closed.
                    switch (lastError.getCode()) {
					case HTTP_PROTOCOL_ERROR:
                    case PROXY_ERROR:
                    case 32000:
                        if (handleRedirect(currentRedirects)) {
                            currentRedirects--;
                            authAttempts = 0;
                            doGet = true;
                            break;
                        }

                        if (handleAuthChallenge(brk)) {
                            authAttempts++;
                            doGet = true;
                            doEventLoop = true;
                        }

                        break;

                    case 201:
                        brk[0] = true;
                        break;

                    default:
                        break;
                    }
                }

                // A connection that cannot be reused is drained with doEvents until both it and
                // any firewall connection are closed; an authentication round keeps it open for
                // the handshake.
                boolean drainConnection = !abortConnection && !brk[0] && !doEventLoop;
                if (brk[0]) {
                    changeConnection(false, false);
                    drainConnection = true;
                }

                if (drainConnection) {
                    while (isConnected() || (firewall != null && firewall.isConnected())) {
                        doEvents();
                    }
                }
            } while (doGet);
        } finally {
            this.requestAction = 0;
            finishAction();
            this.redirectLocation = "";
            wwwAuthenticate = "";
            proxyAuthenticate = "";
            resetDecoder();
            resetOutput();
        }
		throwPendingErrors();
	}

    public String getUrl() {
        return this.requestUrl;
    }

    public void loadUrl(String url) {
        applyUrl(url, false);
    }

	/**
	 * Applies a new URL to the scheme, host, port, path and credential fields. An empty URL
	 * returns to the defaults. A redirect is resolved against the current URL and refused when
	 * identical unless allowed. A change of scheme, host or port drops the connection so the next
	 * request reconnects.
	 */
	private void applyUrl(String url, boolean redirect) {
		int[] newPort = {0};
		String[] newScheme = {""};
		String[] newServer = {""};
		String[] newPath = {""};
		String[] newUser = {""};
		String[] newPwd = {""};

        String oldServer = urlHost;
        int oldPort = urlPort;

		if (url.length() == 0) {
            this.requestUrl = "";
			urlScheme = defaultScheme;
			urlHost = "";
			urlPort = defaultPort;
			urlPath = "";
			userName = "";
			password = "";
			return;
		}

		if (redirect) {
			if (!allowIdenticalRedirect && url.equals(this.requestUrl)) {
				changeConnection(false, false);
				throw new ServiceException(HTTP_PROTOCOL_ERROR, "Attempting to redirect to identical URL.  Aborting connection.");
			}

			newScheme[0] = urlScheme;
			newServer[0] = urlHost;
			newPort[0] = urlPort;
			newPath[0] = urlPath;
		} else {
			String upperUrl = url.toUpperCase();
			if (upperUrl.startsWith(httpSchemeName + ":")) {
				defaultPort = DEFAULT_HTTP_PORT;
			} else if (upperUrl.startsWith(httpsSchemeName + ":")) {
				defaultPort = DEFAULT_HTTPS_PORT;
			}

			newPort[0] = defaultPort;
			newScheme[0] = defaultScheme;
		}

		this.requestUrl = url;

		splitUrl(url, newScheme, newServer, newPath, newUser, newPwd, newPort, redirect);

		urlPath = newPath[0];

		if ((!urlScheme.equalsIgnoreCase(newScheme[0])) ||
			(!urlHost.equalsIgnoreCase(newServer[0])) || (urlPort != newPort[0])) {
            changeConnection(false, false);
        }

		if (newScheme[0].length() > 0) {
            urlScheme = newScheme[0];
        }

		if (newServer[0].length() > 0) {
            urlHost = newServer[0];
        }

		if (newPort[0] != 0) {
            urlPort = newPort[0];
        }

		digestAuth.reset();
		proxyDigestAuth.reset();

		urlScheme = newScheme[0];
		urlHost = newServer[0];
		urlPort = newPort[0];

		// Credentials come from the URL when it has any; on a redirect outside mode 1 they are
		// replaced even when the new URL has none.
		if ((redirect && (followRedirects != 1)) || (newUser[0].length() > 0) || (newPwd[0].length() > 0)) {
			userName = newUser[0];
			password = newPwd[0];
		}

		// Remove all the cookies we have stored if we have moved to a new server/port combo
		// that is not explicitly specified as a redirect.  This should help prevent abuse
		// of the server by sending cookies from one server to another.
		if (!redirect && ((urlPort != oldPort) || !urlHost.equalsIgnoreCase(oldServer))) {
            // Cookies are filtered only for direct URL changes, not for followed redirects.
            filterCookies();
        }

        // Rebuilds the Authorization value for the new URL without logging.
        buildAuthorization(false);
        authAttempts = 0;
	}

	private void splitUrl(String urlString, String[] scheme, String[] host, String[] path, String[] user, String[] pwd, int[] port, boolean isRedirect) {

		String query = "";

		// hostname literal IPv6.
		String urlV6Host = null;
		// An IPv6 literal such as "[::1]" is removed before port parsing so its colons are not
		// read as a port, and restored as the host at the end.
		int bracketStart = urlString.indexOf("[");

		if (bracketStart > -1) {
			String prefix = urlString.substring(0, bracketStart).trim();
			if (prefix.endsWith("://") || (prefix.length() == 0)) {
				int bracketEnd = urlString.indexOf("]", bracketStart);
				urlV6Host = urlString.substring(bracketStart, bracketEnd + 1);
				urlString = urlString.substring(0, bracketStart) + urlString.substring(bracketEnd + 1);
			}
		}

		// The query is split off first so its characters do not affect parsing, then appended
		// after the path is encoded.
		int qm_index = urlString.indexOf("?");
		if (qm_index > -1) {
			query = urlString.substring(qm_index + 1);
			urlString = urlString.substring(0, qm_index);
		}

		int pos = urlString.indexOf("://");
		if (pos > -1) {
			// contains a scheme component
			String schemePart = scheme[0] = urlString.substring(0, pos);
			// A scheme sets the default port of 80 or 443 and clears the inherited path.
			if (schemePart.equalsIgnoreCase(httpSchemeName)) {
				port[0] = DEFAULT_HTTP_PORT;
			} else if (schemePart.equalsIgnoreCase(httpsSchemeName)) {
				port[0] = DEFAULT_HTTPS_PORT;
			}

			urlString = urlString.substring(pos + 3);
			path[0] = "";
		}

		// Relative redirect: a location starting with '/' replaces the path; otherwise "./" is
		// dropped and the location joins the current directory, so "/a/b.html" with "c.html" gives
		// "/a/c.html", and a current path without '/' gives "/c.html".
		if (pos < 0 && isRedirect) {
			// Relative redirect location.
			if (urlString.charAt(0) == '/') {
				path[0] = urlString;
			} else {
				if ((urlString.charAt(0) == '.') && (urlString.charAt(1) == '/')) {
					urlString = urlString.substring(2);
				}

				int slashPos = path[0].length();
				while (slashPos > 0 && path[0].charAt(slashPos - 1) != '/') {
					slashPos--;
				}

				if (slashPos == 0) {
					path[0] = "/" + urlString;
				} else {
					path[0] = path[0].substring(0, slashPos) + urlString;
				}
			}
		} else {
			int slashPos = urlString.indexOf("/");
			if (slashPos > -1) {
				path[0] = urlString.substring(slashPos);
				urlString = urlString.substring(0, slashPos);
			}

			// The first colon belongs to user info when an '@' follows it, so the next colon marks
			// the port; a non-numeric port throws NumberFormatException.
			int colPos = urlString.indexOf(":");
			// Skip a colon that belongs to the user info.
			if ((colPos > -1) && (urlString.indexOf("@", colPos) > -1)) {
				colPos = urlString.indexOf(":", colPos + 1);
			}

			if (colPos > -1) {
				port[0] = Integer.parseInt(urlString.substring(colPos + 1).trim());
				urlString = urlString.substring(0, colPos);
			}

			host[0] = urlString;
			int idPos = urlString.indexOf("@");
			if (idPos > -1) {
				host[0] = urlString.substring(idPos + 1);
				String id = urlString.substring(0, idPos);
				int pwdPos = id.indexOf(":");
				if (pwdPos > -1) {
					pwd[0] = id.substring(pwdPos + 1);
					id = id.substring(0, pwdPos);
				}

				user[0] = id;
			}
		}

		if (urlV6Host != null) {
			host[0] = urlV6Host;
			setUseIPv6(true);
		}

		boolean enc = (isRedirect ? encodeRedirectLocation : encodeUrl);
		// An empty path becomes "/" so the request line always has a target.
		if (path[0].length() == 0) {
            path[0] = "/";
        }

		// Encoding uses the redirect or the URL setting; the path and query are encoded with
		// opposite '/' and '=' settings.
		if (enc) {
			if (path[0].length() > 0) {
                path[0] = encodeUrlPart(path[0], false);
            }
            if (query.length() > 0 && encodeQueryString) {
                query = encodeUrlPart(query, true);
            }
		}

		if (query.length() > 0) {
            path[0] += "?" + query;
		}
	}

    /**
     * Sets the shared encoder's '/' and '=' handling for the part being encoded, runs it, and
     * returns the output as text.
     */
    protected String encodeUrlPart(String value, boolean isFormEncoded) {
        urlEncoder.setEscaped('/', !isFormEncoded);
        urlEncoder.setEscaped('=', isFormEncoded);
        urlEncoder.setInput(StringUtil4.stringToBytes(value));
        urlEncoder.process();
        return StringUtil4.bytesToString(urlEncoder.getOutput());
    }

    public String getUrlScheme() {
        return urlScheme;
    }

    public void setUrlScheme(String scheme) {
        urlScheme = StringUtil4.nullToEmpty(scheme);
    }

    public String getUrlServer() {
        return urlHost;
    }

	public void setUrlServer(String host) {
        // Cookies are filtered only when the host really changes, compared case-insensitively.
        String oldHost = urlHost;
        urlHost = (host != null) ? host : "";

        if (oldHost.equalsIgnoreCase(urlHost)) {
            return;
        }

        filterCookies();
    }

    public int getUrlPort() {
        return urlPort;
    }

    public void setUrlPort(int port) {
        if (urlPort != port) {
			urlPort = port;
            filterCookies();
		}
    }

    public String getUrlPath() {
        return urlPath;
    }

    public void setUrlPath(String path) {
        urlPath = StringUtil4.nullToEmpty(path);
    }

    public ProxyConfig getProxy() {
        return proxySettings;
    }

    public void setProxy(ProxyConfig value) {
        proxySettings = value;
    }

    public byte[] getPostData() {
        return postData;
    }

    public void setPostData(byte[] data) {
        // Keeps a copy, so later changes to the caller's array do not alter the body.
        postData = StringUtil4.copyBytes(data);
    }

    public void setPostData(byte[] b, int start, int length) {
        postData = StringUtil4.copyRange(b, start, length);
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String value) {
        contentType = (value != null) ? value : "";
    }

    public String getReturnedContentType() {
        return returnedContentType;
    }

    public boolean isTransferredRequestEnabled() {
        return (requestBuffer != null);
    }

    public void setTransferredRequestEnabled(boolean track) {
        // Enabling replaces any existing buffer, discarding bytes already collected.
        if (track) {
            requestBuffer = new ByteBuffer3();
        } else {
            requestBuffer = null;
        }
    }

    public String getTransferredRequest() {
        if (requestBuffer == null) {
            return "";
        }
        return StringUtil4.bytesToString(requestBuffer.toByteArray());
    }

    public boolean isAllowHttpCompression() {
        return allowCompression;
    }

    public void setAllowHttpCompression(boolean value) {
        allowCompression = value;
    }

    public boolean isUseChunkedEncoding() {
        return useChunkedEncoding;
    }

    public void setUseChunkedEncoding(boolean value) {
        useChunkedEncoding = value;
    }

    public String getAuthorization() {
        // Rebuilt from the current credentials first, so for schemes 0, 1, 4 and 5 a value set
        // earlier can be replaced.
        buildAuthorization(false);
        return authorization;
    }

	/**
	 * Returns one 'x' per character; for example "abc" gives "xxx".
	 */
	private String maskPassword(String value) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < value.length(); i++) {
			sb.append('x');
		}

		return sb.toString();
	}

	/**
	 * Builds proxySettings.authorization for the proxy scheme: Basic from any user or password,
	 * Digest only after a proxy challenge, NTLM after a challenge or at once when
	 * ProxyAuthenticateAfterHeader is off. Other schemes keep the value already set, for example
	 * through the ProxyAuthorization option. Logging happens only when a header was built.
	 */
	private void buildProxyAuthorization() {
		String proxyAuthorizationMessage = "";
		switch (proxySettings.getScheme()) {
		case 0: // basic
			proxySettings.authorization = "";
			if ((proxySettings.getUser().length() != 0)
					|| (proxySettings.getPassword().length() != 0)) {
				proxyAuthorizationMessage = proxySettings.getSchemeName();
				logVerbose("Proxy AuthScheme: " + proxyAuthorizationMessage, LOG_INFO);
				proxySettings.authorization = "Basic "
						+ StringUtil4.encodeText(1, proxySettings.getUser()
								+ ":" + proxySettings.getPassword());
			}
			break;

		case 1: // Digest
			proxySettings.authorization = "";
			if (((proxySettings.getUser().length() != 0) || (proxySettings
					.getPassword().length() != 0)) && (proxyAuthenticate.length() > 0)) {
				proxyAuthorizationMessage = proxySettings.getSchemeName();

				logVerbose("Proxy AuthScheme: " + proxyAuthorizationMessage, LOG_INFO);

				proxyDigestAuth.setCredentials(proxySettings.getUser(), proxySettings
						.getPassword());
				proxyDigestAuth.setRequest(requestPath, getUrlPath(), getPostData());

				proxySettings.authorization = proxyDigestAuth.getAuthorization();
			}
			break;

		case 4: // NTLM
			proxySettings.authorization = "";
			if (!proxyAuthenticateAfterHeader || (proxyAuthenticate.length() > 0)) {
				proxyAuthorizationMessage = proxySettings.getSchemeName();
				logVerbose("Proxy AuthScheme: " + proxyAuthorizationMessage, LOG_INFO);
				proxySettings.authorization = ntlmScheme + " " + createAuthToken(
						ntlmScheme, proxySettings.getUser(), proxySettings
								.getPassword(), urlHost, ntlmToken);
				logVerbose(getAuthLog(), LOG_PROXY_REQUEST);
			}
			break;

		default:
			break;
		}
		if (!StringUtil4.isNullOrEmpty(proxyAuthorizationMessage)) {
			logVerbose("Proxy Authorization: " + maskPassword(proxySettings.authorization), LOG_INFO);
            logVerbose("Authenticating to Proxy: Server '" + proxySettings.getHost()
                    + "' on port " + proxySettings.getPort() + " with AuthScheme "
                    + proxyAuthorizationMessage + ". User:'" + proxySettings.getUser()
                    + "', Password:'" + maskPassword(proxySettings.getPassword()) + "'", LOG_INFO);
		}
    }

	/**
	 * Builds authorization for the server scheme: Basic from any user or password, Digest only
	 * after a challenge, NTLM and Negotiate after a challenge or at once when
	 * AuthenticateAfterHeader is off, using the stored challenge token. Any other scheme value
	 * leaves authorization as it is. Logging happens only when sendAuthorizeMessage is true.
	 */
	private void buildAuthorization(boolean sendAuthorizeMessage) {
		negotiateComplete = false;
		String authorizationMessage;
		int authType = authScheme;

		// A Negotiate challenge answered with NTLM is handled as NTLM.
		if (allowNtlmFallback && (authType == 5) && //
				(wwwAuthenticate.toLowerCase().indexOf("ntlm") > -1)) {
			authType = 4;
		}

		switch (authType) {
		case 0: // Basic
			authorization = "";
			if ((userName.length() != 0) || (password.length() != 0)) {
				authorizationMessage = "AuthScheme: Basic";
				if (sendAuthorizeMessage) {
					logVerbose(authorizationMessage, LOG_INFO);
				}
				authorization = "Basic " + StringUtil4.encodeText(1, userName + ":" + password);
			}
			break;

		case 1: // Digest
			authorization = "";

			if (((userName.length() != 0) || (password.length() != 0)) && (wwwAuthenticate.length() > 0)) {
				authorizationMessage = "AuthScheme: Digest";
				if (sendAuthorizeMessage) {
					logVerbose(authorizationMessage, LOG_INFO);
				}

				digestAuth.setCredentials(userName, password);
				digestAuth.setRequest(requestPath, getUrlPath(), getPostData());
				authorization = digestAuth.getAuthorization();
			}
			break;

		case 4: // NTLM
			authorization = "";

			if (!authenticateAfterHeader || (wwwAuthenticate.length() > 0)) {
				authorizationMessage = "AuthScheme: NTLM";
				if (sendAuthorizeMessage) {
					logVerbose(authorizationMessage, LOG_INFO);
				}
				authorization = ntlmScheme + " " + createAuthToken(
						ntlmScheme, userName, password, urlHost, ntlmToken);
				if (sendAuthorizeMessage) {
					logVerbose(getAuthLog(), LOG_INFO);
				}
			}

			break;
		case 5: // Negotiate
			authorization = "";

			if (!authenticateAfterHeader || (wwwAuthenticate.length() > 0)) {
				authorizationMessage = "AuthScheme: Negotiate";
				if (sendAuthorizeMessage) {
					logVerbose(authorizationMessage, LOG_INFO);
				}

				// Without a configured service name it defaults to "HTTP/" plus the host, for
				// example "HTTP/h".
				String serviceName = getKerberosSpn();
				if ((serviceName == null) || (serviceName.length() == 0)) {
					serviceName = "HTTP/" + urlHost;
				}
				String authHdrToken = createAuthToken(
						"Negotiate", userName, password, serviceName,
						ntlmToken);
				if (sendAuthorizeMessage) {
					logVerbose(getAuthLog(), LOG_INFO);
				}

				// Records whether the Negotiate exchange finished so shouldSendBody can release
				// the body.
				negotiateComplete = HttpAuthenticator.isComplete(authHdrToken);
				authHdrToken = "Negotiate " + authHdrToken;
				authorization = authHdrToken;
			}
			break;

		default:
			break;
		}

		if (sendAuthorizeMessage) {
            logVerbose("Authorization: " + (authorization == null ? "" : maskPassword(authorization)), LOG_INFO);
        }
	}

    public String getUser() {
        return userName;
    }

    public void setUser(String value) {
        userName = StringUtil4.nullToEmpty(value);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String value) {
        password = StringUtil4.nullToEmpty(value);
    }

    public void setAuthorization(String value) {
        // Moves to scheme 2 unless the scheme is already 2 or 6, so buildAuthorization does not
        // overwrite the value.
        authorization = StringUtil4.nullToEmpty(value);
        if ((authScheme != 2) &&
                (authScheme != 6)) {
            authScheme = 2;
        }
    }

    public int getAuthScheme() {
        return authScheme;
    }

    public void setAuthScheme(int value) throws ServiceException {
        // Changing the scheme clears the credentials and the built header; authPending is set
        // again for NTLM and Negotiate.
        if (authScheme != value) {
            authScheme = value;
            authorization = "";
            password = "";
            userName = "";
        }

        authPending = (authScheme == 4 || authScheme == 5);
    }

    public String getAccept() {
        return acceptHeader;
    }

    public void setAccept(String value) {
        acceptHeader = (value != null) ? value : "";
    }

    public String getFrom() {
        return fromHeader;
    }

    public void setFrom(String value) {
        fromHeader = (value != null) ? value : "";
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String value) {
        userAgent = (value != null) ? value : "";
    }

    public String getIfModifiedSince() {
        return ifModifiedSince;
    }

    public void setIfModifiedSince(String value) {
        ifModifiedSince = (value != null) ? value : "";
    }

    public String getReferer() {
        return referer;
    }

    public void setReferer(String value) {
        referer = (value != null) ? value : "";
    }

    public String getPragma() {
        return pragma;
    }

    public void setPragma(String value) {
        pragma = (value != null) ? value : "";
    }

    public String getOtherHeaders() {
        return otherHeaders;
    }

    public void setOtherHeaders(String value) {
        // Stored in normalized form because formatRequestHeaders appends it as given right before
        // the blank line.
        otherHeaders = normalizeHeaders(value);
    }

    public String getStatusLine() {
        return statusLine;
    }

    public boolean isUsePlatformHttpClient() {
        return usePlatformClient;
    }

    public void setUsePlatformHttpClient(boolean value) {
        usePlatformClient = value;
    }

    public String getHttpVersion() {
        return httpVersion;
    }

    /**
     * Accepts only the exact strings "1.0", "1.1" and "2.0"; anything else throws code 202.
     */
    public void validateHttpVersion(String value) {
        if ((!StringUtil4.isNullOrEmpty(value)) &&
                (HTTP_VERSION_1_0.equals(value) || HTTP_VERSION_1_1.equals(value) || HTTP_VERSION_2_0.equals(value))) {
            return;
        }

        throw new ServiceException(202, "Invalid HTTP version. Please use a supported HTTP version (1.0, 1.1, 2.0).");
    }

    public void setHttpVersion(String value) {
        // The value is stored before it is validated.
        httpVersion = (value != null) ? value : "";
        validateHttpVersion(value);
        if (httpVersion.equals(HTTP_VERSION_2_0)) {
            // For 2.0 the ALPNExtension=h2 setting is passed to the superclass configuration.
            super.getConfigValue("ALPNExtension=h2");
        }
    }

    public int getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(int value) {
        followRedirects = value;
    }

    public long getTransferredDataLimit() {
        return transferLimit;
    }

    public void setTransferredDataLimit(long value) {
        // Negative limits become 0, which means no limit.
        transferLimit = (value >= 0 ? value : 0);
    }

    public Vector getCookies() {
        // Returns the live vector, so changes by the caller affect later requests.
        return cookies;
    }

    public int getCookieCount() {
        return cookies.size();
    }

    public Cookie3 getCookie(int index) throws ServiceException {
        checkCookieIndex(index);
        return (Cookie3) cookies.elementAt(index);
    }

    /**
     * Throws INVALID_COOKIE_INDEX_ERROR outside 0 to size - 1, and fills a null slot with an empty
     * cookie so callers never get null.
     */
    void checkCookieIndex(int index) throws ServiceException {
        if ((index < 0) || (index >= this.cookies.size())) {
            throw new ServiceException(INVALID_COOKIE_INDEX_ERROR, "Invalid cookie index.");
        }

        if (this.cookies.elementAt(index) == null) {
            cookies.setElementAt(new Cookie3(), index);
        }
    }

    public void appendCookie(Cookie3 cookie) {
        // Appends without a duplicate check or the maxCookies limit.
        cookies.add(cookie);
    }

    public void removeCookie(int index) {
        // Vector throws ArrayIndexOutOfBoundsException for an index outside the list.
        cookies.removeElementAt(index);
    }

    public Vector getHeaders() {
        return headers;
    }

    public int getHeaderCount() {
        return headers.size();
    }

    public String getSpnegoServiceName() {
        return spnegoServiceName;
    }

    public void setSpnegoServiceName(String value) {
        spnegoServiceName = StringUtil4.nullToEmpty(value);
    }

    public byte[] getTransferredData() {
        return responseBodyBuffer.toByteArray();
    }

    public void setTransferredData(byte[] value) {
        responseBodyBuffer.set(value);
    }

    public String getTransferredHeaders() {
		return responseHeaderBuffer.toString();
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int value) {
		logLevel = value;
	}

	protected void clearTransferredData() {
		responseBodyBuffer.clear();
	}

	/**
	 * Gets security context data through two POSTs of WS-Trust SOAP messages carrying NTLM tokens
	 * in BinaryExchange, using this client's own postData, performAction and response buffer, so
	 * both are overwritten. It returns the decrypted proof key, the security context token XML,
	 * its identifier, its expiry and the whole token response, joined with ';'.
	 */
	private String getSpnegoSecurityData() {
		HttpAuthenticator ntlm = new HttpAuthenticator(false, false, false);
		ntlm.setDomain(domain);
		ntlm.setUnicode(true);
		ntlm.setNegotiate(true);
        Document2 doc = new Document2(null, syncObject);
        doc.setRelaxed(true);
		// The first token is built with no server challenge.
		String token = StringUtil4.base64Encode(ntlm.createMessage("NTLM", userName, "", password, "", EMPTY_BYTES, null));
		String messageID1 = StringUtil4.newUuid();
		String context1 = StringUtil4.newUuid();
		String requestString = "" +
			"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
			"xmlns:a=\"http://www.w3.org/2005/08/addressing\">" +
			"  <s:Header>" +
			"    <a:Action s:mustUnderstand=\"1\">" +
			"http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue" +
			"</a:Action>" +
			"    <a:MessageID>urn:uuid:" + messageID1 + "</a:MessageID>" +
			"    <a:ReplyTo>" +
			"      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
			"    </a:ReplyTo>" +
			"    <a:To s:mustUnderstand=\"1\">" + getUrl() + "</a:To>" +
			"  </s:Header>" +
			"  <s:Body>" +
			"    <t:RequestSecurityToken Context=\"uuid-" + context1 +
			"-1\" xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">" +
			"      <t:TokenType>http://schemas.xmlsoap.org/ws/2005/02/sc/sct</t:TokenType>" +
			"      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>" +
			"      <t:KeySize>256</t:KeySize>" +
			"      <t:BinaryExchange " +
			"ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/trust/spnego\" " +
			"EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" +
			token +
			"</t:BinaryExchange>" +
			"    </t:RequestSecurityToken>" +
			"  </s:Body>" +
			"</s:Envelope>";
		setPostData(formatter.toBytesInCharset(requestString));
		performAction(2);
		// The server's BinaryExchange holds the challenge for the second NTLM message.
		doc.parse(formatter.toTextInCharset(getTransferredData()));

		doc.setXPath("/Envelope/Body/RequestSecurityTokenResponse/BinaryExchange");
		byte[] response = StringUtil4.base64Decode(doc.getXText());
		token = StringUtil4.base64Encode(ntlm.createMessage("NTLM", userName, "", password, "", response, null));
		String messageID2 = StringUtil4.newUuid();
		// The second message reuses the first context id so the server can link the two steps.
		requestString = "" +
			"<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" " +
			"xmlns:a=\"http://www.w3.org/2005/08/addressing\">" +
			"  <s:Header>" +
			"    <a:Action s:mustUnderstand=\"1\">" +
				"http://schemas.xmlsoap.org/ws/2005/02/trust/RSTR/Issue" +
			"</a:Action>" +
			"    <a:MessageID>urn:uuid:" + messageID2 + "</a:MessageID>" +
			"    <a:ReplyTo>" +
			"      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
			"    </a:ReplyTo>" +
			"    <a:To s:mustUnderstand=\"1\">" + getUrl() + "</a:To>" +
			"  </s:Header>" +
			"  <s:Body>" +
			"    <t:RequestSecurityTokenResponse Context=\"uuid-" + context1 + "-1\" " +
			"xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"  " +
			"xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
			"      <t:BinaryExchange " +
			"ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/trust/spnego\" " +
			"EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" +
			token +
			"</t:BinaryExchange>" +
			"    </t:RequestSecurityTokenResponse>" +
			"  </s:Body>" +
			"</s:Envelope>";
		setPostData(formatter.toBytesInCharset(requestString));
		performAction(2);
		String returnBody = formatter.toTextInCharset(getTransferredData());
		doc.reset();
		doc.parse(returnBody);
		// True for HTTPS URLs; passed to decryptKey with the encrypted key.
		boolean[] withinStartTokenBlock = {urlScheme.equalsIgnoreCase(httpsSchemeName)};
		doc.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedProofToken/EncryptedKey/CipherData/CipherValue");
		//decrypt
		String retXml = StringUtil4.base64Encode(ntlm.decryptKey(StringUtil4.base64Decode(doc.getXText()), 0, withinStartTokenBlock));

		doc.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/SecurityContextToken");
		retXml += ";" + ((XmlNode) doc.getElements().get(0)).getXml();
		doc.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/SecurityContextToken/Identifier");
		retXml += ";" + doc.getXText();
		doc.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/Lifetime/Expires");
		retXml += ";" + doc.getXText();
		doc.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse");
		retXml += ";" + ((XmlNode) doc.getElements().get(0)).getXml();
		return retXml;
	}

	public void logMessage(String msg) {
		logBasic(msg, LOG_INFO);
	}

	public void logBasic(String msg, String ch) {
		logAtLevel(1, msg, ch);
	}

	private void logDebug(String msg, String ch) {
		logAtLevel(3, msg, ch);
	}

	public void logVerbose(String msg, String ch) {
		logAtLevel(2, msg, ch);
	}

	public void fireWarning(String msg) { logBasic(msg, LOG_INFO); }

	/**
	 * For example with logLevel 2, basic and verbose messages pass and debug messages are dropped.
	 */
	private void logAtLevel(int level, String msg, String ch) {
		if (level > logLevel) {
			return;
		}
		fireLog(level, msg, ch);
	}

	@Override
	protected void onFirewallResponse(byte[] b) {
		// Firewall traffic is logged at basic level, and formatting errors are ignored so logging
		// never breaks the connection.
		super.onFirewallResponse(b);
		try {
			logBasic(formatFirewallData(b), LOG_FIREWALL_RESPONSE);
		} catch (Exception ex) {
		}
	}

	@Override
	protected void onFirewallRequest(byte[] b) {
		super.onFirewallRequest(b);
		try {
			logBasic(formatFirewallData(b), LOG_FIREWALL_REQUEST);
		} catch (Exception ex) {
		}
	}

	// Control characters other than CR and LF are written as hex.
	private String formatFirewallData(byte[] rcv) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < rcv.length; i++) {
			byte b = rcv[i];
			// Java bytes are signed, so bytes from 0x80 upward are negative and are also written
			// as hex.
			if ((b < 32) && (b != 13) && (b != 10)) {
				sb.append("0x" + StringUtil4.toHexPadded((long) b, 1));
			} else {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	/**
	 * Handles the options named here: a query returns the current value as text, a set stores it
	 * and returns "". Query-only names given as a set, and unknown names, fall through to the
	 * superclass.
	 */
	@Override
	protected String handleConfig(ConfigOption option) throws ServiceException {
		if (option.is("UsePlatformHTTPClient")) {
			if (option.isQuery()) {
                return "" + isUsePlatformHttpClient();
            }
			setUsePlatformHttpClient(option.getBoolean());
		} else if (option.is("HttpVersion")) {
			if (option.isQuery()) {
                return getHttpVersion();
            }
			setHttpVersion(option.getString());
		} else if (option.is("UseChunkedEncoding")) {
			if (option.isQuery()) {
                return "" + isUseChunkedEncoding();
            }
			setUseChunkedEncoding(option.getBoolean());
		} else if (option.is("IgnoreInvalidChunkHeaders")) {
			// Accepted but has no effect.
		} else if (option.is("AllowHTTPCompression")) {
			if (option.isQuery()) {
                return "" + isAllowHttpCompression();
            }
			setAllowHttpCompression(option.getBoolean());
		} else if (option.is("UserAgent")) {
			if (option.isQuery()) {
                return getUserAgent();
            }
			setUserAgent(option.getString());
		} else if (option.is("Authorization")) {
			if (option.isQuery()) {
                return getAuthorization();
            }
			setAuthorization(option.getString());
		} else if (option.is("TransferredDataLimit") ||
				option.is("MaxTransferredData")) {
			if (option.isQuery()) {
                return "" + transferLimit;
            }

            // This path stores the value as given, without the clamp in setTransferredDataLimit.
            transferLimit = option.getLong();
        } else if (option.is("TransferredData") && option.isQuery()) {
			return StringUtil4.bytesToString(getTransferredData());
		} else if (option.is("TransferredHeaders") && option.isQuery()) {
            return getTransferredHeaders();
		} else if (option.is("StatusLine") && option.isQuery()) {
            return getStatusLine();
		} else if (option.is("TransferredRequest")) {
			if (option.isQuery()) {
                return "" + getTransferredRequest();
            }
			// Only the value "On", in any case, enables tracking; any other value turns it off.
			setTransferredRequestEnabled(StringUtil4.equalsNoCase(option.getRawValue(), "On"));
		} else if (option.is("SentHeaders") && option.isQuery()) {
			// Reported with the SecureHeaderFields values masked.
			return (sentHeaders == null ? "" : maskHeaders(StringUtil4.bytesToString(sentHeaders), secureHeaderFields));
		} else if (option.is("SecureHeaderFields")) {
			if (option.isQuery()) {
                return secureHeaderFields;
            }
			secureHeaderFields = option.getRawValue();
		} else if (option.is("ReturnedContentType") && option.isQuery()) {
            return getReturnedContentType();
		} else if (option.is("KeepAlive")) {
			if (option.isQuery()) {
                return "" + isKeepAlive();
            }
			setKeepAlive(option.getBoolean());
		} else if (option.is("ProxyAuthScheme")) {
			if (option.isQuery()) {
                return "" + proxySettings.getScheme();
            }
			proxySettings.setScheme(option.getInt());
		} else if (option.is("ProxyAuthorization")) {
			if (option.isQuery()) {
                return proxySettings.getAuthorization();
            }
			proxySettings.setAuthorization(option.getString());
		} else if (option.is("ProxyPassword")) {
			if (option.isQuery()) {
                return proxySettings.getPassword();
            }
			proxySettings.setPassword(option.getString());
		} else if (option.is("ProxyUser")) {
			if (option.isQuery()) {
                return proxySettings.getUser();
            }
			proxySettings.setUser(option.getString());
		} else if (option.is("ProxyServer")) {
			if (option.isQuery()) {
                return proxySettings.getHost();
            }
            proxySettings.setHost(option.getString());
        } else if (option.is("ProxyPort")) {
            if (option.isQuery()) {
                return "" + proxySettings.getPort();
            }
			proxySettings.setPort(option.getInt());
		} else if (option.is("ProxySSL")) {
			if (option.isQuery()) {
                return "" + proxySettings.getProxyType();
            }
			proxySettings.setProxyType(option.getInt());
		} else if (option.is("IfModifiedSince")) {
			if (option.isQuery()) {
                return getIfModifiedSince();
            }
			setIfModifiedSince(option.getRawValue());
		} else if (option.is("LocalFile")) {
            if (option.isQuery()) {
                return getLocalFile();
            }
			setLocalFile(option.getRawValue());
		} else if (option.is("MaxHTTPCookies")) {
			if (option.isQuery()) {
                return "" + maxCookies;
            }
			maxCookies = option.getInt();
        } else if (option.is("MaxHeaders")) {
            if (option.isQuery()) {
                return "" + maxHeaders;
            }
            maxHeaders = option.getInt();
        } else if (option.is("AcceptEncoding")) {
			if (option.isQuery()) {
                return "" + acceptEncoding;
            }
			acceptEncoding = option.getString();
		} else if (option.is("EncodeURL")) {
            if (option.isQuery()) {
                return "" + encodeUrl;
            }
			encodeUrl = option.getBoolean();
		} else if (option.is("EncodeQueryString")) {
			if (option.isQuery()) {
                return "" + encodeQueryString;
            }
            encodeQueryString = option.getBoolean();
        } else if (option.is("EncodeRedirectLocation")) {
			if (option.isQuery()) {
                return "" + encodeRedirectLocation;
            }
			encodeRedirectLocation = option.getBoolean();
		} else if (option.is("GetOn302Redirect")) {
			if (option.isQuery()) {
                return "" + getOn302Redirect;
            }
			getOn302Redirect = option.getBoolean();
		} else if (option.is("AbsoluteURI")) {
			if (option.isQuery()) {
                return "" + absoluteUri;
            }
			absoluteUri = option.getBoolean();
		} else if (option.is("AuthenticateAfterHeader")) {
			if (option.isQuery()) {
                return "" + authenticateAfterHeader;
            }
			authenticateAfterHeader = option.getBoolean();
		} else if (option.is("Append")) {
			if (option.isQuery()) {
                return "" + appendMode;
            }

            appendMode = option.getBoolean();
        } else if (option.is("PostDataAfterNegotiate")) {
            if (option.isQuery()) {
                return "" + postDataAfterNegotiate;
            }

            postDataAfterNegotiate = option.getBoolean();
        } else if (option.is("DontClearCookiesOnUrlChange")) {
            if (option.isQuery()) {
                return "" + dontClearCookies;
            }

            dontClearCookies = option.getBoolean();
        } else if (option.is("FollowRedirects")) {
			if (option.isQuery()) {
                return "" + getFollowRedirects();
            }

            setFollowRedirects(option.getInt());
        } else if (option.is("MaxRedirectAttempts")) {
            if (option.isQuery()) {
                return "" + maxRedirects;
            }

            maxRedirects = option.getInt();
		} else if (option.is("HttpCookies")) {
			if (option.isQuery()) {
                return "" + httpCookiesText;
            }
			httpCookiesText = option.getString();
        } else if (option.is("BytesTransferred") && option.isQuery()) {
            return "" + bytesTransferred;
        } else if (option.is("ChunkSize")) {
            if (option.isQuery()) {
                return "" + chunkSize;
            }
            chunkSize = option.getInt();
            // The same value also becomes the HTTP/2 maximum frame size, which sizes
            // uploadHttp2Body's buffer.
            http2Connection.getSettings().setMaxFrameSize(chunkSize);
        } else if (option.is("AllowIdenticalRedirectURL")) {
            if (option.isQuery()) {
                return "" + allowIdenticalRedirect;
            }
            allowIdenticalRedirect = option.getBoolean();
		} else if (option.is("ProxyAuthenticateAfterHeader")) {
			if (option.isQuery()) {
                return "" + proxyAuthenticateAfterHeader;
            }
			proxyAuthenticateAfterHeader = option.getBoolean();
		} else if (option.is("SpnegoSecurityData") && option.isQuery()) {
            return getSpnegoSecurityData();
		} else if (option.is("OtherHeaders")) {
			if (option.isQuery()) {
                return "" + getOtherHeaders();
            }
			setOtherHeaders(option.getString());
		} else if (option.is("VerifyHostname")) {
			if (option.isQuery()) {
                return "" + verifyHostname;
            }
			verifyHostname = option.getBoolean();
		} else if (option.is("KerberosToken") && !option.isQuery()) {
			// Set-only: switches to scheme 2 so the given Negotiate token is sent as it is.
			setAuthScheme(2);
			setAuthorization("Negotiate " + option.getRawValue());
		} else if (option.is("NegotiatedHTTPVersion") && option.isQuery()) {
            return negotiatedVersion;
		} else if (option.is("LogLevel")) {
			if (option.isQuery()) {
                return "" + getLogLevel();
            }
			setLogLevel(option.getInt());
		} else if (option.is("AllowNTLMFallback")) {
			if (option.isQuery()) {
				return "" + allowNtlmFallback;
			}
			allowNtlmFallback = option.getBoolean();
			// Turning NTLM fallback on also delays authentication headers until a challenge;
			// turning it off sends them at once.
			setAuthenticateAfterHeader(allowNtlmFallback);
		} else if (option.is("AllowHTTPFallback")) {
			if (option.isQuery()) {
				return "" + allowHttpFallback;
			}
			allowHttpFallback = option.getBoolean();
        } else {
			return super.handleConfig(option);
		}

		return "";
	}

	/**
	 * The fire methods forward events to resultWriter and do nothing without one.
	 */
	@Override
	public void fireError(int index, String value) {
		if (resultWriter != null) {
			resultWriter.setLabelAt(index, value);
		}
	}

	@Override
	public void fireSslStatus(String securityEventType, int status, String errorLog, String identString) {
		if (resultWriter != null) {
			resultWriter.setNamedValue(securityEventType, status, errorLog);
		}
	}

	@Override
	public void fireStatus(int status, String message) {
		if (resultWriter != null) {
			resultWriter.setNameAt(status, message);
		}
	}

	@Override
	public void fireStartTransfer(int outbound) {
		if (resultWriter != null) {
			resultWriter.setKind(outbound);
		}
	}

	@Override
	public void fireTransfer(int status, long currTransferred, byte[] fullData) {
		// transferProgress[status] gives the percentage, where status 0 is upload and 1 download.
		fireTransferProgress(status, currTransferred, transferProgress[status].percent(currTransferred), fullData);
	}

	public void fireTransferProgress(int status, long currTransferred, int length, byte[] fullData) {
		if (resultWriter != null) {
			resultWriter.setBlob(status, currTransferred, length, fullData);
		}
	}

	@Override
	public void onDataSent(int status, byte[] data) {
		if (requestBuffer != null) {
			requestBuffer.write(data, 0, data.length);
		}
		super.onDataSent(status, data);
	}

	@Override
	public void fireEndTransfer(int status) {
		if (resultWriter != null) {
			resultWriter.setCount(status);
		}
	}

	@Override
	public void fireConnectionStatus(int status, String code) {
		if (resultWriter != null) {
			resultWriter.setValueAt(status, code);
		}
	}

	/**
	 * Adds a response header within maxHeaders; a continuation is allowed while the count is at
	 * most the limit, a new header only while below it. The Header event fires even when the
	 * header was not stored.
	 */
	public void addResponseHeader(String header, String value) {
		// An empty name means a continuation of the previous header.
		if ((header.length() == 0) && ((maxHeaders == -1) ||
										  (headers.size() <= maxHeaders))) {
            ((NamedValue) this.headers.lastElement()).appendWord(value);
        } else if ((maxHeaders == -1) ||
                (headers.size() < maxHeaders)) {
            headers.addElement(new NamedValue(header, value));
        }

		fireHeader(header, value);
    }

	public void fireHeader(String header, String value) {
		// Header events stop once an error is recorded for the round.
		if ((resultWriter != null) && (lastError == null)) {
            resultWriter.setPair(header, value);
        }
    }

	public void fireStatusLine(String httpVersion, int statusCode, String description) {
		if (resultWriter != null) {
			resultWriter.setTyped(httpVersion, statusCode, description);
		}
	}

	public void fireLog(int level, String message, String type) {
		if (resultWriter != null) {
			resultWriter.setTriple(level, message, type);
		}
	}

	/**
	 * Replaces an equal stored cookie or adds a new one while under maxCookies; the SetCookie
	 * event fires even when the cookie was not stored.
	 */
	public void storeCookie(Cookie3 cookie) {
		int index = indexOfCookie(cookie);
		if (index != -1) {
			cookies.setElementAt(cookie, index);
		} else if ((maxCookies == -1) || (cookies.size() < maxCookies)) {
			cookies.addElement(cookie);
		}
		fireSetCookie(
				cookie.getName(),
				cookie.getValue(), cookie.getDomain(),
				cookie.getPath(), cookie.getExpires(), cookie.isSecure());
	}

	public void fireSetCookie(String savedCookieName, String savedCookieValue, String savedCookieDomain,
							 String savedCookiePath, String savedCookieExpires,
							 boolean savedCookieSecure) {
		if ((resultWriter != null) && (lastError == null)) {
            resultWriter.setDetails(savedCookieName,
                    savedCookieValue,
                    savedCookieDomain,
                    savedCookiePath,
                    savedCookieExpires,
                    savedCookieSecure);
        }
    }

	public void fireRedirect(String firstLine, boolean[] abortAll) {
		// The listener's abortAll element is the follow flag handleRedirect reads: true follows
		// the redirect.
		if (resultWriter != null) {
			resultWriter.setFlags(firstLine, abortAll);
		}
	}

	// Names the request components use for members above.
	public void setUrl(String url) { loadUrl(url); }

	public String getAuthUser() { return getUser(); }

	public String getAuthPassword() { return getPassword(); }

	public void get2(String url) throws ServiceException { get(url); }

	public byte[] getResponseBytes() { return getTransferredData(); }

	/**
	 * The file whose content is sent in the request body (after the post data) when no upload
	 * stream is set.
	 */
	public String getAttachedFile() {
		return attachedFile;
	}

	public void setAttachedFile(String path) {
		// Null becomes "" so the length checks in the send paths never see null.
		attachedFile = (path == null) ? "" : path;
	}

}
