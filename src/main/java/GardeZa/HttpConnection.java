/*
 * Implements an HTTP client on top of the inherited socket and output-file layer. setUrl parses
 * the target, and performAction runs one GET, POST, HEAD, PUT or DELETE through executeAction,
 * which loops to follow redirects and to answer Basic, Digest, NTLM or Negotiate challenges. Each
 * attempt takes one of three paths: it writes HTTP/1.x text and parses the reply line by line in
 * onSocketData, hands the exchange to HttpURLConnection, or drives an HTTP/2 session whose events
 * arrive in onHttp2Event. The fields action, responseState, transferMode and bodyMode form the
 * state machine these paths share. Bodies may be gunzipped or inflated, then kept in memory or
 * written to the output, while progress, header, cookie and log events go to the listener.
 */
package GardeZa;

import java.io.BufferedInputStream;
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
import java.util.Set;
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
 * Builds on OutputFileWriter, whose connection handling, doEvents loop, line-mode reader and
 * output file support are used throughout. The overrides near the end feed socket data, raw bytes
 * and status callbacks back into this class's parsing and listener events.
 */
public class HttpConnection extends OutputFileWriter {

  /**
   * Code of the running operation, set by executeAction and reset to 0 (idle) in its finally
   * block: 1 GET, 2 POST, 3 HEAD, 4 cancel, 5 PUT, 6 DELETE. checkResponseStatus can switch it to
   * 1 so that a 303 redirect is followed as a GET, and buildRequest reads it to decide on content
   * headers.
   */
  private int action = 0;
  // 0 status line, 1 headers, 2 body, 3 done, 4 HTTP/2 response received
  protected int responseState = 0;
  // 0 not set, 1 Content-Length, 2 chunk size line, 3 chunk data, 4 chunk trailer
  private int transferMode = 0;
  // 1 body kept in memory, 2 body written to the output
  protected int bodyMode = 0;
  /**
   * Bytes still expected for the current body or chunk. It is set from Content-Length or from a
   * chunk-size line and counted down in onSocketData; advanceBodyState treats 0 as the end of the
   * body or chunk.
   */
  private long contentLength2 = 0L;
  /**
   * Count of body bytes received as they came off the wire, before decompression. It is compared
   * with transferredDataLimit, reported in progress events and logs, and reset by resetTimers at
   * the start of each attempt.
   */
  private long bytesTransferred = 0L;
  /**
   * When false, buildRequest adds "Connection: close" for HTTP/1.1 and 2.0, and executeAction
   * disconnects after each exchange. A server "Connection: close" header overrides a true value
   * for that attempt.
   */
  private boolean keepAlive = false;
  /**
   * Set once any authentication challenge has been parsed, and preset for NTLM and Negotiate.
   * While it is true buildRequest leaves out "Connection: close", so the challenge and the answer
   * to it can share one connection.
   */
  private boolean authHeaderSeen = false;
  /**
   * Selects how prepareAuth builds the Authorization header: 0 Basic, 1 Digest, 4 NTLM, 5
   * Negotiate. checkResponseStatus treats 3 as no authentication and fails when the server still
   * sends a challenge.
   */
  private int authScheme = 0;
  private boolean allowCompression = true;
  /**
   * When true, bodies are sent with "Transfer-Encoding: chunked" and hex size lines instead of a
   * Content-Length, and a body is sent even if its length is unknown.
   */
  private boolean useChunked = false;
  private String fullUrl = "";
  private String scheme = "";
  private String host = "";
  private String path = "";
  /**
   * Shared URL encoder. initState creates it and marks '&'; encodeUrlPart changes the settings for
   * '/' and '=' on each call, so both the path and the query go through this one instance.
   */
  private CipherDecoder urlEncoder = null;
  private boolean encodeUrl = false;
  private boolean encodeQueryString = true;
  private boolean encodeRedirectLocation = false;
  /**
   * When true, a 302 is treated like a 303: checkResponseStatus turns the next attempt into a GET
   * and drops the body.
   */
  private boolean getOn302Redirect = false;
  /**
   * 0 never follows Location, 1 always follows it, and 2 follows it only while the scheme stays
   * the same (see handleRedirect). processResponseHeader records a Location only when this is
   * non-zero.
   */
  private int followRedirects = 0;
  /**
   * Location taken from a 3xx response. While it is non-empty, body bytes are read and counted but
   * not delivered, and transfer start and end events are suppressed.
   */
  private String redirectLocation = "";
  private String username = "";
  private String password = "";
  private String authorizationHeader = "";
  private String acceptHeader = "";
  private String acceptEncoding = "gzip, deflate";
  private String fromHeader = "";
  private String ifModifiedSince = "";
  private String referer = "";
  private String pragma = "";
  private String otherHeaders = "";
  /**
   * Status line of the last response, e.g. "HTTP/1.1 200 OK". getStatusCode and getStatusText
   * parse it, and checkResponseStatus and the redirect logic depend on it.
   */
  private String statusLine2 = "";
  private String httpVersion = "1.1";
  private String userAgent = "NetKit HTTP Component - www.netkit.example";
  /**
   * Version actually written in the request line. It starts equal to httpVersion and drops to
   * "1.1" when an HTTP/2 request falls back because ALPN did not offer h2.
   */
  private String negotiatedVersion = "";
  /**
   * Routes HTTP/1.x requests through HttpURLConnection (sendPlatformRequest) instead of the
   * inherited socket.
   */
  private boolean usePlatformClient = false;
  private boolean finishing = false;
  /**
   * True after a 401 or 407 status. Body bytes of such a challenge response are still stored but
   * produce no transfer events.
   */
  private boolean authChallenged = false;
  private boolean appendToFile = false;
  /**
   * Holds the SSL socket factory for the platform client; it is rebuilt only when the accept-any
   * flag or the client certificate changes.
   */
  private SslFactoryHolder sslHelper = new SslFactoryHolder();

  /**
   * Retries made in the current performAction call to answer a challenge. performAction resets it
   * in its finally block and redirects reset it; Digest and NTLM fallback decisions read it.
   */
  private int authAttempts = 0;
  /**
   * Last WWW-Authenticate value accepted by processResponseHeader; the proxy field below holds the
   * Proxy-Authenticate one. Both are cleared before each HTTP/1.x attempt and after each action.
   */
  private String serverAuthHeader = "";
  private String proxyAuthHeader = "";
  /**
   * Scheme word and token taken from the last NTLM or Negotiate challenge, e.g. "NTLM abc" gives
   * scheme NTLM and token abc. An empty token marks the first leg of the handshake.
   */
  private String ntlmScheme = "NTLM";
  private String ntlmToken = "";

  //Specific Flags for Auth
  private boolean authenticateAfterHeader = true;
  /**
   * When true, shouldSendBody holds back the request body until the authentication handshake can
   * accept it.
   */
  private boolean postDataAfterNegotiate = true;
  /**
   * When true, purgeExpiredCookies leaves the cookie list alone when the host or port changes.
   */
  private boolean keepCookiesOnUrlChange = false;
  /**
   * Proxy counterpart of authenticateAfterHeader: NTLM and Negotiate proxy tokens are built only
   * after a Proxy-Authenticate challenge.
   */
  private boolean proxyAuthenticateAfterHeader = true;

  /**
   * Digest state for the server and for the proxy. Each parses its own challenge and builds its
   * own header, and both are reset whenever the URL changes.
   */
  private DigestAuth2 digestAuth2 = new DigestAuth2();
  private DigestAuth2 proxyDigestAuth = new DigestAuth2();

  /**
   * HTTP/2 session. It receives socket data when 2.0 was negotiated and reports back through
   * onHttp2Event.
   */
  private Http2ClientSession http2Client = null;

  /**
   * port is the port of the current URL. defaultPort is used for URLs without a port and becomes
   * 80 or 443 when setUrl sees an HTTP or HTTPS prefix.
   */
  private int port = 80;
  private int defaultPort = 80;
  protected String defaultScheme = "http";
  /**
   * Bytes sent as the request body ahead of any upload stream or attached file. Never null here;
   * emptyBytes means no post data.
   */
  private byte[] postData = emptyBytes;
  private String range = "";
  private String contentType = "";
  private String returnedContentType = "";
  private String lastProxyScheme = "";
  /**
   * When non-empty, it replaces the method word in the request line: both execute paths assign it
   * to currentAction, which buildRequest writes first.
   */
  private String requestUriOverride = "";
  /**
   * Method of the request being built, assigned by buildRequest and passed to the Digest
   * calculators as the request method.
   */
  private String requestUri = "";
  /**
   * Cap on body bytes kept in memory; 0 means no cap. Bytes over the cap are counted but not
   * stored, and bodies written to the output are not capped.
   */
  private long transferredDataLimit = 0L;
  /**
   * Header bytes of the last request. The HTTP/2 path replaces them with the rendered
   * pseudo-header list; the SentHeaders setting returns them with the secure fields masked.
   */
  protected byte[] requestBytes = null;
  /**
   * When not null, it collects the raw bytes sent and received (see onRawBytes and
   * sendPlatformRequest) for the TransferredRequest setting.
   */
  protected ByteArrayBuilder transferTrace = null;
  /**
   * Stored cookies, sent in list order as one Cookie header. setCookie replaces an equal entry in
   * place; otherwise it appends while below maxCookies.
   */
  private Vector cookies = new Vector();
  /**
   * Cookie string set through the HttpCookies setting. buildRequest sends it once instead of the
   * stored cookies and then clears it.
   */
  private String cookieHeader = "";
  /**
   * Raw header lines and in-memory body of the last response, returned by getTransferredHeaders
   * and getTransferredData. Both are cleared at the start of each attempt.
   */
  private ByteArrayBuilder responseHeaderBuffer = new ByteArrayBuilder();
  private ByteArrayBuilder responseBodyBuffer = new ByteArrayBuilder();
  protected ProxySettings2 proxySettings = new ProxySettings2();
  private HttpListener listener = null;
  /**
   * Caps on stored cookies and response headers; -1 means no cap.
   */
  private int maxCookies = -1;
  private int maxHeaders = -1;
  /**
   * Parsed headers of the current response, cleared at the start of each attempt. executeAction
   * reads Connection from it and handleAuthChallenge reads Proxy-Connection.
   */
  protected Vector responseHeaders = new Vector();
  /**
   * Decompression state created by processResponseHeader when Content-Encoding names gzip or
   * deflate, and cleared by resetTransferState. encodingType stays -1 when the body is not
   * compressed.
   */
  private StreamInflater gzipDecoder = null;
  private int encodingType = -1;
  private ByteArrayOutputStream decodedBuffer = null;
  private byte[] decodeBlock = emptyBytes;

  /**
   * gzip header parsing state. Input is buffered until the whole header has arrived, then the flag
   * is set and later data goes straight to the inflater.
   */
  private boolean gzipHeaderParsed = false;
  private ByteArrayBuilder gzipInputBuffer = new ByteArrayBuilder();

  /**
   * Size of the block each inflate call writes into; decompress loops until the inflater reports
   * no more pending output.
   */
  private final static int gzipBufferSize = 65536;

  /**
   * When true, the request line and the HTTP/2 :path carry fullUrl instead of path, and no Host
   * header is generated.
   */
  private boolean absoluteUri = false;
  /**
   * Number of redirects one action may follow before error 310 is raised.
   */
  private int maxRedirects = 20;
  /**
   * Buffer size for chunked uploads; the ChunkSize setting also copies it into the HTTP/2 maximum
   * frame size.
   */
  private int chunkSize = 16384;

  //HTTP and HTTPS
  protected String schemeHttp = "HTTP";
  /**
   * Scheme names compared case-insensitively against the URL scheme; any other scheme is rejected
   * by sendRequest.
   */
  protected String schemeHttps = "HTTPS";
  /**
   * When false, a redirect to exactly the current fullUrl drops the connection and raises error
   * 151.
   */
  private boolean allowIdenticalRedirect = false;
  /**
   * Set by prepareAuth when the Negotiate token it built is an NTLM message; shouldSendBody then
   * lets the body go out.
   */
  private boolean negotiateDone = false;
  /**
   * Comma-separated header names whose values maskHeaders replaces with asterisks in the
   * SentHeaders output.
   */
  private String secureHeaderFields = "";
  /**
   * allowNtlmFallback lets Negotiate switch to NTLM. allowHttpFallback lets an HTTP/2 request over
   * HTTPS continue as HTTP/1.1 when ALPN does not offer h2.
   */
  private boolean allowNtlmFallback = false;
  private boolean allowHttpFallback = true;
  /**
   * Log threshold used by logAt: 1 general info, 2 request details, 3 header and body dumps.
   * Messages above it are dropped.
   */
  private int logLevel = 1;
  /**
   * When false, the platform HTTPS client accepts any host name in the server certificate.
   */
  private boolean verifyHostname = true;

  /**
  * Creates an instance of HttpConnection
  */
  public HttpConnection(Object listener2Param, Object socketParam) {
    // The first argument doubles as the listener. When it does not implement HttpListener,
    // listener stays null and every fire method below does nothing.
    super(listener2Param, socketParam);

    if (listener2Param instanceof HttpListener) {
      listener = (HttpListener) listener2Param;
    }
    // Sets all request and response state to its defaults; reset calls the same method again.
    initState();
  }

  /**
   * Puts the object back to a freshly built state: every field gets its default and new helper
   * objects are created. The order matters at the end, because resetRequestState calls
   * http2Client.reset(), so the HTTP/2 session has to exist before that call.
   */
  public void initState() {
    // This variable indicates the action being performed by this
    // component currently (e.g. postUrl, getUrl, etc.)
    action = 0;

    // This variable indicates the portion of the HTTP response which this
    // component is parsing.
    responseState = 0;

    transferMode = 0;
    bodyMode = 0;

    contentLength2 = 0L;
    bytesTransferred = 0L;

    keepAlive = false;

    // Tracks if a WWW-Authenticate header was seen at any point during a request.
    authHeaderSeen = false;

    allowCompression = true;
    useChunked = false;
    fullUrl = "";
    scheme = "";
    host = "";
    path = "";
    urlEncoder = null;
    encodeUrl = false;
    encodeQueryString = true;
    encodeRedirectLocation = false;
    getOn302Redirect = false;
    followRedirects = 0;
    redirectLocation = "";
    username = "";
    password = "";
    authorizationHeader = "";
    acceptHeader = "";
    acceptEncoding = "gzip, deflate";
    fromHeader = "";
    ifModifiedSince = "";
    referer = "";
    pragma = "";
    otherHeaders = "";
    statusLine2 = "";
    httpVersion = "1.1";
    userAgent = "NetKit HTTP Component - www.netkit.example";
    usePlatformClient = false;
    finishing = false;
    authChallenged = false;
    appendToFile = false;
    sslHelper = new SslFactoryHolder();

    // Auth Flags
    authAttempts = 0;
    serverAuthHeader = "";
    proxyAuthHeader = "";
    ntlmScheme = "NTLM";
    ntlmToken = "";

    //Specific Flags for Auth
    authenticateAfterHeader = true;
    postDataAfterNegotiate = true;
    keepCookiesOnUrlChange = false;
    proxyAuthenticateAfterHeader = true;

    digestAuth2 = new DigestAuth2();
    proxyDigestAuth = new DigestAuth2();

    http2Client = null;

    port = 80;
    defaultPort = 80;
    defaultScheme = "http";
    postData = emptyBytes;
    range = "";
    contentType = "";
    returnedContentType = "";
    lastProxyScheme = "";
    requestUriOverride = "";
    requestUri = "";
    transferredDataLimit = 0L;
    requestBytes = null;
    transferTrace = null;
    cookies = new Vector();
    cookieHeader = "";

    responseHeaderBuffer = new ByteArrayBuilder();
    responseBodyBuffer = new ByteArrayBuilder();

    proxySettings = new ProxySettings2();

    maxCookies = -1;
    maxHeaders = -1;
    responseHeaders = new Vector();

    gzipDecoder = null;
    encodingType = -1;
    decodedBuffer = null;
    decodeBlock = emptyBytes;

    gzipHeaderParsed = false;
    gzipInputBuffer = new ByteArrayBuilder();

    absoluteUri = false;
    maxRedirects = 20;
    chunkSize = 16384;

    schemeHttp = "HTTP";
    schemeHttps = "HTTPS";

    allowIdenticalRedirect = false;
    negotiateDone = false;
    secureHeaderFields = "";

    // Replaces the null assigned above with a live encoder, so that encodeUrlPart can run after
    // any reset.
    urlEncoder = new CipherDecoder(null, syncObject);
    urlEncoder.setMode(3);
    urlEncoder.setEncodeChar('&', true);

    // Created before resetRequestState below, which resets this session.
    http2Client = new Http2ClientSession(this);
    setAutoFlush(false);
    defaultResult = 80;
    resetRequestState();
    logLevel = 1;
  }

  @Override
  public void reset() {
    initState();
  }

  /**
   * Releases the shared URL encoder before the inherited close runs.
   */
  @Override
  public void close(boolean forceClose) {
    if (urlEncoder != null) {
      urlEncoder.release();
    }
    super.close(forceClose);
  }

  /**
  * KeepAlive causes a connection to stay open after a response has been
  * fully received. Turning it off while connected disconnects.
  */
  public void setKeepAlive(boolean newKeepAlive) {

    // connect(false) is called only when the flag turns false on an open connection; turning the
    // flag on never opens one.
    keepAlive = newKeepAlive;

    if (!newKeepAlive && isConnected()) {
      connect(false);
    }

  }

  /**
  * This method gets the KeepAlive fields value
  */
  public boolean isKeepAlive() {
    return keepAlive;
  }

  /**
  * This method sets the Range fields value
  */
  public void setRange(String range) {
    // A non-empty range adds "Range: bytes=..." for HTTP/1.1 and 2.0 requests, and
    // checkResponseStatus then accepts only 206.
    this.range = (range == null) ? "" : range;
  }

  /**
  * This method gets the Range fields value
  */
  public String getRange() {
    return range;
  }

  /**
  * This method sets the AuthorizationHeader property value
  */
  public void setAuthorizationHeader(String authorizationHeader) {
    // Stores the header value as given without touching authScheme, unlike setAuthorization, so
    // the next prepareAuth call may rebuild or clear it.
    this.authorizationHeader = authorizationHeader;
  }

  /**
  * This method sets the AuthenticateAfterHeader property value
  */
  public void setAuthenticateAfterHeader(boolean authenticateAfterHeader) {
    this.authenticateAfterHeader = authenticateAfterHeader;
  }

  /**
  * This method sets the Append property value
  */
  public void setAppend(boolean append) {
    appendToFile = append;
  }

  /**
  * Deletes the resource specified by the URL.
  */
  public void deleteUrl(String url) throws ApiException {
    // Each request method sets the URL first, then runs the matching action code through
    // performAction (6 DELETE, 1 GET, 3 HEAD, 2 POST, 5 PUT).
    setUrl(url);
    performAction(6);
  }

  /**
  * Retrieves the resource identified by the URL.
  */
  public void getUrl(String url) throws ApiException {
    setUrl(url);
    performAction(1);
  }

  /**
  * Performs a HEAD request.  This is useful for determining some
  * information about a URL without having to download the entire file.
  */
  public void headUrl(String url) throws ApiException {
    setUrl(url);
    performAction(3);
  }

  @Override
  public void finish() throws ApiException {
    // The flag is set before the inherited finish runs; executeHttp1Request clears it before using
    // the platform client.
    finishing = true;
    super.finish();
  }

  /**
  * Posts the contents of PostData to the server identified by the URL.
  */
  public void postUrl(String url) throws ApiException {
    setUrl(url);
    performAction(2);
  }

  /**
  * Puts the contents of PostData up to the server identified by the URL.
  */
  public void putUrl(String url) throws ApiException {
    setUrl(url);
    performAction(5);
  }

  /**
  * Cancels a method in progress.
  */
  public void cancel() throws ApiException {
    // Action 4 skips authentication; executeAction then calls resetConnection and returns without
    // sending.
    performAction(4);
  }

  /**
   * Linear search using HttpCookie.equals; returns -1 when no stored cookie matches.
   */
  public int indexOfCookie(HttpCookie cookie) throws ApiException {
    for (int i = 0; i < cookies.size(); i++) {
      if (cookie.equals(cookies.elementAt(i))) {
        return i;
      }
    }
    return -1;
  }

  /**
  * Keeps only the valid cookies.  Called when the URL's host or port changes.
  */
  public void purgeExpiredCookies() {

    if (!keepCookiesOnUrlChange && cookies.size() != 0) {

      Vector tempCookies = new Vector();

      for (int i = 0; i < cookies.size(); i++) {
        HttpCookie cookie = (HttpCookie) cookies.get(i);
        if (cookie.isDiscard()) {
          tempCookies.addElement(cookie);
        }
      }

      cookies = tempCookies;
    }

  }

  /**
  * Adds the specified cookie to the internal cookie store.
  */
  public void addCookie(String cookieName, String cookieValue) throws ApiException {

    // Builds a cookie with empty expires, domain and path. Unlike setCookie it ignores maxCookies
    // and fires no event; an equal cookie already stored is replaced at the same index.
    HttpCookie cookie = new HttpCookie(cookieName, cookieValue, "", "", "", false, true);

    int idx = indexOfCookie(cookie);

    // if this value doesn't already exist, add it to the vector
    if (idx == -1) {
      cookies.addElement(cookie);
    } else {
      cookies.setElementAt(cookie, idx);
    }

  }

  /**
  * The stream to use for uploading data.  If empty the file specified in
  * AttachedFile will be uploaded.
  */
  public void setUploadStream(InputStream uploadStream) throws ApiException {

    // A non-null stream clears inputPath so that the stream is the upload source; a null stream
    // leaves any attached file path in place.
    setInputStream(uploadStream);
    if (uploadStream != null) {
      inputPath = "";
    }

  }

  /**
  * The stream data is downloaded into.
  */
  public void setDownloadStream(OutputStream downloadStream) throws ApiException {

    // A non-null stream clears outputPath, so bodies go to the stream and no file is opened.
    setOutputStream(downloadStream);
    if (downloadStream != null) {
      outputPath = "";
    }

  }

  /**
   * Fills the firewall settings from the system proxy entry for one scheme. Switching from a proxy
   * to none resets the request state first. The firewall type depends on the scheme and is set
   * back to 0 when no host or port was found.
   */
  private void configureProxy(String currentProxy) {

    if (lastProxyScheme.length() != 0 && currentProxy.length() == 0) {
      resetConnection();
    }

    lastProxyScheme = currentProxy;

    if (firewall == null) {
      firewall = new FirewallSettings();
    }

    firewall.setHost(findProxyServer(currentProxy));

    firewall.setPort(findProxyPort(currentProxy));

    String fwHost = firewall.getHost();
    int fwPort = firewall.getPort();

    // A proxy counts as found only when both host and port came from the system settings;
    // otherwise type 0 leaves the firewall unused.
    if (fwHost.length() != 0 && fwPort != 0) {

      if (currentProxy.equals("http")) {
        firewall.setType(7);
      } else if (currentProxy.equals("https")) {
        firewall.setType(1);
      } else if (currentProxy.equals("socks")) {
        firewall.setType(3);
      } else {
        firewall.setType(0);
      }
      return;
    }

    firewall.setType(0);

  }

  /**
   * Reads the system proxy list (entries separated by ';') and returns the host for the scheme.
   * Example for "https" with "http=p:8080;https=s:8443": the first entry does not start with
   * "https=", and the second gives substring(6, 12) = "s". A bare "p:8080" is taken for any scheme
   * except socks.
   */
  private String findProxyServer(String currentScheme) {

    if (!ProxySettings2.readWindowsProxyEnabled(raiseProxyReadErrors)) {
      return "";
    }

    StringTokenizer str = new StringTokenizer(ProxySettings2.readWindowsProxyServer(raiseProxyReadErrors), ";");

    while (str.hasMoreTokens()) {
      String part = str.nextToken();
      int pos = part.indexOf("=");

      if (pos < 0) {
        pos = part.indexOf("://");
        if (pos >= 0) {
          pos += 2;
        }
      }

      int positionPort = part.lastIndexOf(":");
      // An entry without a scheme is the default server, except for socks
      if (pos < 0 && positionPort > -1 && !currentScheme.equals("socks")) {
        return ByteUtils.substring(part, 0, positionPort);
      }

      if (positionPort > -1 && part.startsWith(currentScheme + "=")) {
        return ByteUtils.substring(part, pos + 1, positionPort);
      }

      if (positionPort > 0 && part.startsWith(currentScheme + "://")) {
        return ByteUtils.substring(part, pos + 1, positionPort);
      }
    }

    return "";
  }

  /**
   * Same scan as findProxyServer, returning the number after the last ':' of the first bare entry
   * (except for socks) or "scheme=" entry. Returns 0 when nothing matches; a non-numeric port
   * makes Integer.parseInt throw NumberFormatException.
   */
  private int findProxyPort(String currentScheme) {

    if (!ProxySettings2.readWindowsProxyEnabled(raiseProxyReadErrors)) {
      return 0;
    }

    StringTokenizer str = new StringTokenizer(ProxySettings2.readWindowsProxyServer(raiseProxyReadErrors), ";");
    int pindex = 0;

    while (str.hasMoreTokens()) {

      String part = str.nextToken();
      int positionProt = part.indexOf("=");
      int positionPort = part.lastIndexOf(":");

      if (positionPort > -1 && (positionProt < 0 && !currentScheme.equals("socks") || part.startsWith(currentScheme + "="))) {
        return Integer.parseInt(ByteUtils.substringFrom(part, positionPort + 1).trim());
      }

    }

    return pindex;
  }

  /**
   * Looks up the scheme's system proxy and, when none is found, tries the socks entry. An http or
   * https proxy is moved into proxySettings and the firewall type is set back to 0, so sendRequest
   * takes its proxy-server branch.
   */
  public void configureProxyScheme(String scheme) {

    configureProxy(scheme);

    // If no special proxy settings are found, try the socks settings.
    if (firewall.getType() == 0) {
      configureProxy("socks");
    } else if (scheme.equals("http") || scheme.equals("https")) {
      proxySettings.setHost(firewall.getHost());
      proxySettings.setPort(firewall.getPort());

      firewall.setType(0);
    }

  }

  /**
   * Runs only before a new connection is opened. It validates host and scheme, applies
   * auto-detected and bypassed proxies, and picks the remote host and port: the proxy when one is
   * set and its auth type for this scheme is not 3, otherwise the URL's host. It then sets the
   * connection auth type (3 for HTTP, 1 for HTTPS), adjusts it for the proxy, and logs where the
   * request goes.
   */
  private void sendRequest(String currentAction) throws ApiException {

    // Validate the host and scheme properties
    if (host.length() == 0) {
      throw new ApiException(152, "No server specified in URL.");
    }

    if (!scheme.equalsIgnoreCase(schemeHttp) && !scheme.equalsIgnoreCase(schemeHttps)) {
      throw new ApiException(153, "Specified URLScheme (" + scheme + ") is invalid.");
    }

    String initialLogInfo = "Sending Request: " + currentAction + " (HTTP " + httpVersion + ") to " + getFullUrl();
    String proxyUsed = "";

    // With auto-detect on, hosts not on the system bypass list use the system proxy, and bypassed
    // hosts clear both firewall and proxy host.
    if (proxySettings.isAutoDetect()) {

      if (!ProxySettings2.isBypassedWindows(host, port, scheme)) {

        configureProxyScheme(scheme);

      } else {

        if (firewall != null) {
          firewall.setType(0);
        }

        if (proxySettings.getHost().length() > 0) {
          proxySettings.setHost("");
        }

      }
    }

    // The configured exception list disables both firewall and proxy for matching hosts.
    boolean bypass = ProxySettings2.matchesBypass(getProxyExceptions(), host, port, scheme);

    if (firewall != null) {
      firewall.setEnabled(!bypass);
    }
    if (proxySettings != null) {
      proxySettings.setEnabled(!bypass);
    }

    if (proxySettings.getHost().length() > 0
        && proxySettings.getAuthTypeOrDefault(scheme.equalsIgnoreCase(schemeHttps)) != 3 && !bypass) {

      firewall.setType(0);
      setRemoteHost(proxySettings.getHost());
      setRemotePort(proxySettings.getPort());

      proxyUsed = " via proxy server '" + proxySettings.getHost() + ":" + proxySettings.getPort()
          + "' with credentials '" + proxySettings.getUsername() + "\\" + maskPassword(proxySettings.getPassword())
          + "' (" + proxySettings.getTypeName() + ")";

    } else {

      setRemoteHost(host);
      setRemotePort(port);
    }

    if (!ByteUtils.isEmpty(userAgent)) {
      firewall.setUserAgent(userAgent);
    }

    if (scheme.equalsIgnoreCase(schemeHttp)) {

      setAuthType(3);

    } else {

      if (!scheme.equalsIgnoreCase(schemeHttps)) {
        throw new ApiException(153, "Specified URLScheme is invalid.");
      }

      setAuthType(1);

    }

    // The proxy's auth type may override the connection auth type; type 3 instead sets up the
    // firewall with the proxy host and credentials, its type depending on the proxy type.
    if (proxySettings.getHost().length() > 0 && !bypass) {

      switch (proxySettings.getAuthTypeOrDefault(scheme.equalsIgnoreCase(schemeHttps))) {

        case 1:
          setAuthType(1);
          break;

        case 2:
          setAuthType(3);
          break;

        case 3:
          switch (proxySettings.getProxyType()) {
            case 0:
            case 3:
              firewall.setType(1);
              break;
            case 1:
              firewall.setType(8);
              firewall.setTargetPath(getPath());
              break;
            case 4:
              firewall.setType(4);
              break;
            case 5:
              firewall.setType(5);
              break;
            default:
              break;
          }

          firewall.setHost(proxySettings.getHost());
          firewall.setPort(proxySettings.getPort());
          firewall.setUser(proxySettings.getUsername());
          firewall.setPassword(proxySettings.getPassword());
          break;

        default:
          break;
      }
    }

    // Passwords in the log line are masked with maskPassword.
    if (firewall.getType() != 0 && !bypass) {

      proxyUsed = " via proxy server '" + firewall.getHost() + ":" + firewall.getPort()
          + "' with credentials '" + firewall.getUser() + "\\" + maskPassword(firewall.getPassword())
          + "' (" + proxySettings.getTypeName() + ")";
    }

    logInfo(initialLogInfo + proxyUsed);

  }

  /**
   * Builds the full request header including the request line.
   */
  public String buildRequestText(String currentAction) throws ApiException {
    return buildRequest(currentAction, true);
  }

  /*
  * Build the request to send to the server.
  */
  public String buildRequest(String currentAction, boolean needMethod) throws ApiException {

    requestUri = currentAction;

    // The default port depends on the connection auth type that sendRequest chose: 80 when it is 3
    // (plain HTTP), otherwise 443. A default port is left out of the Host header and the absolute
    // URI.
    boolean isDefaultPort = (port == 80);
    if (getAuthType() != 3) {
      isDefaultPort = (port == 443);
    }

    // Construct Request
    StringBuffer request = new StringBuffer();

    if (needMethod) {
      request.append(currentAction + " ");

      if (proxySettings.getHost().length() > 0
          && proxySettings.getAuthTypeOrDefault(scheme.equalsIgnoreCase(schemeHttps)) != 3) {
        request.append(scheme + "://" + host);
        if (!isDefaultPort) {
          request.append(":" + port);
        }
      }

      if (absoluteUri) {
        request.append(fullUrl);
      } else {
        request.append(path);
      }

      // negotiatedVersion wins when set, so an HTTP/2 request that fell back writes "HTTP/1.1".
      request.append(" HTTP/" + (ByteUtils.isEmpty(negotiatedVersion) ? httpVersion : negotiatedVersion) + "\r\n");
    }

    // A Host header passed in otherHeaders replaces the generated one
    String hostDetected = otherHeaders.length() > 4 ? otherHeaders.substring(0, 5) : "";
    // The check looks only at the first five characters of otherHeaders, so only a Host header
    // placed first there suppresses the generated one. absoluteUri also suppresses it.
    if (!hostDetected.equalsIgnoreCase("host:") && !absoluteUri) {
      request.append("Host: " + host);
      if (!isDefaultPort) {
        request.append(":" + port);
      }
      request.append("\r\n");
    }

    if (authorizationHeader.length() > 0) {
      request.append("Authorization: " + authorizationHeader + "\r\n");
    }

    if (proxySettings.getAuthHeader().length() > 0) {
      request.append("Proxy-Authorization: " + proxySettings.getAuthHeader() + "\r\n");
    }

    if (acceptHeader.length() > 0) {
      request.append("Accept: " + acceptHeader + "\r\n");
    }

    if (allowCompression && acceptEncoding.length() > 0) {
      request.append("Accept-Encoding: " + acceptEncoding + "\r\n");
    }

    if (fromHeader.length() > 0) {
      request.append("From: " + fromHeader + "\r\n");
    }

    if (userAgent.length() > 0) {
      request.append("User-Agent: " + userAgent + "\r\n");
    }

    if (ifModifiedSince.length() > 0) {
      request.append("If-Modified-Since: " + ifModifiedSince + "\r\n");
    }

    if (referer.length() > 0) {
      request.append("Referer: " + referer + "\r\n");
    }

    if (pragma.length() > 0) {
      request.append("Pragma: " + pragma + "\r\n");
    }

    // Range and "Connection: close" are written only for 1.1 and 2.0; for 1.0 only "Connection:
    // Keep-Alive" may be added.
    if (!httpVersion.equals("1.1") && !httpVersion.equals("2.0")) {

      if (httpVersion.equals("1.0") && keepAlive) {
        request.append("Connection: Keep-Alive\r\n");
      }

    } else {

      if (range.length() > 0) {
        request.append("Range: bytes=" + range + "\r\n");
      }

      // "Connection: close" is left out while keep-alive is on, after an auth challenge, and
      // whenever a proxy host is set.
      if (!keepAlive && !authHeaderSeen && proxySettings.getHost().length() == 0) {
        request.append("Connection: close\r\n");
      }

    }

    if (cookieHeader.length() > 0) {
      // A manually set cookie string is sent once and then cleared.
      request.append("Cookie: ").append(cookieHeader).append("\r\n");
      cookieHeader = "";
    } else if (cookies.size() > 0) {
      request.append("Cookie: ").append(getCookie(0).toString());

      int sz = cookies.size();
      for (int i = 1; i < sz; i++) {
        request.append("; ").append(getCookie(i).toString());
      }

      request.append("\r\n");
    }

    // Append extra headers before content headers.
    appendExtraHeaders(request);

    // Content headers
    if ((postData != null && postData.length > 0 || inputStream != null || inputPath != null && inputPath.length() > 0
        || action == 2 || action == 5) && action != 1 && action != 3 && action != 6) {

      // While shouldSendBody holds the body back during an auth handshake, the header announces an
      // empty body.
      if (!shouldSendBody()) {
        request.append("Content-Length: 0\r\n");
      } else {

        if (contentType.length() > 0) {
          request.append("Content-Type: " + contentType + "\r\n");
        }

        if (useChunked) {
          request.append("Transfer-Encoding: chunked\r\n");
        } else {
          // The length adds postData to the stream or file bytes reported by availableBytes: 10
          // bytes of post data and 90 available give "Content-Length: 100".
          long length = postData.length + availableBytes();
          request.append("Content-Length: " + length + "\r\n");
        }
      }
    }

    // Additional headers in otherHeaders property
    if (otherHeaders.length() > 0) {
      // Appended as given after every generated header and before the closing blank line.
      request.append(otherHeaders);
    }

    //End of HTTP header section
    request.append("\r\n");
    return request.toString();

  }

  // Whether the request body is sent now or held back until the authentication handshake is done.
  private boolean shouldSendBody() {

    if (!postDataAfterNegotiate) {
      return true;
    }

    if (usePlatformClient) {
      return true;
    }

    switch (authScheme) {

      case 1:
        return authAttempts > 0;

      case 4:
      case 5:
        if (authScheme == 5 && negotiateDone) {
          return true;
        }
        return ntlmToken != null && ntlmToken.length() > 0;

      default:
        return true;
    }
  }

  /**
   * Returns the request text with the values of the named headers replaced by "******". The
   * original string comes back unchanged when the list is empty, nothing matches, or parsing
   * throws. Example: "Authorization, Cookie" masks both headers and keeps the request line.
   */
  private String maskHeaders(String requestStr, String headers2Mask) {

    if (ByteUtils.isEmpty(headers2Mask)) {
      return requestStr;
    }

    try {

      String[] schema = ByteUtils.splitTrimmed(headers2Mask, ",", true);

      if (schema.length == 0) {
        return requestStr;
      }

      int posOfCRLF = requestStr.indexOf("\r\n");
      int posOfColon = requestStr.indexOf(":");

      String status = "";
      String headerStr = requestStr;

      // If there is no colon in the first line then it is the request/status line.
      if (posOfCRLF < posOfColon) {
        status = requestStr.substring(0, posOfCRLF + "\r\n".length());
        headerStr = requestStr.substring(posOfCRLF + "\r\n".length());
      }

      Vector headerRecords = new Vector();
      HttpHeaders.parse(headerRecords, headerStr);

      boolean replaced = false;
      for (int i = 0; i < headerRecords.size(); i++) {

        HeaderField header = (HeaderField) headerRecords.get(i);

        for (int j = 0; j < schema.length; j++) {
          if (header.hasName(schema[j])) {
            header.setValue("******");
            replaced = true;
            break;
          }
        }

      }

      // The rebuilt text is returned only when a header was masked, so untouched requests keep
      // their original spacing.
      if (!replaced) {
        return requestStr;
      }

      StringBuffer newDataStr = new StringBuffer();

      newDataStr.append(status);

      for (int i = 0; i < headerRecords.size(); i++) {

        HeaderField header = (HeaderField) headerRecords.get(i);

        newDataStr.append(header.getName());
        newDataStr.append(": ");
        newDataStr.append(header.getValue());
        newDataStr.append("\r\n");

      }

      newDataStr.append("\r\n");

      return newDataStr.toString();

    } catch (Exception e) {
      return requestStr;
    }

  }

  /**
   * Produces the HTTP/2 header list as alternating name and value entries: :method, :scheme, :path
   * and :authority first, then every line of the HTTP/1.x header built without a request line,
   * minus Host, which :authority replaces.
   */
  private Vector buildHttp2Headers(String currentAction) {

    Vector result = new Vector();
    result.add(":method");
    result.add(currentAction.toUpperCase());

    result.add(":scheme");
    result.add(scheme);
    result.add(":path");

    if (absoluteUri) {
      result.add(fullUrl);
    } else {
      result.add(path);
    }
    result.add(":authority");

    // :authority is the bare host only for port 80; any other port is appended after a colon.
    if (port == 80) {
      result.add(host);
    } else {
      result.add(host + ":" + port);
    }

    // encodeRequestBytes builds a full request, which clears the one-shot cookie string; restoring
    // it lets the second buildRequest call below send that Cookie header too.
    String savedCookieHeader = cookieHeader;
    requestBytes = encodeRequestBytes(currentAction);
    cookieHeader = savedCookieHeader;

    String[] headerLines = ByteUtils.split(buildRequest(currentAction, false), "\r\n");

    //Transform the headers to name/value pairs, skipping Host
    for (int i = 0; i < headerLines.length; i++) {

      String line = headerLines[i];
      int colon = line.indexOf(":");
      // Lines without a colon, such as the closing blank line, are skipped.
      if (colon >= 0) {
        String name = line.substring(0, colon).trim();
        String value = line.substring(colon + 1).trim();
        if (!name.equalsIgnoreCase("Host")) {
          result.add(name);
          result.add(value);
        }
      }

    }

    String requestLine = "";
    for (int i = 0; i < result.size(); i += 2) {
      requestLine = requestLine + result.get(i) + ": " + result.get(i + 1) + "\r\n";
    }

    // requestBytes now holds the pair list rendered as "name: value" lines, which is what the
    // SentHeaders setting shows for HTTP/2.
    requestBytes = settings.encode(requestLine);

    return result;
  }

  /**
   * Hook producing the bytes written as the HTTP/1.x request header; subclasses may override it.
   */
  protected byte[] encodeRequestBytes(String currentAction) {
    return settings.encode(buildRequestText(currentAction));
  }

  /**
   * Empty hook; text appended here goes after cookies and before the content headers.
   */
  protected void appendExtraHeaders(StringBuffer request) {
  }

  /**
   * Initialising the factory with a null KeyStore loads the platform's default trust store.
   * Returns the first X509TrustManager found, or null when none exists or initialisation throws.
   */
  private X509TrustManager getSystemTrustManager() {

    try {

      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

      tmf.init((KeyStore) null);

      TrustManager[] trustManagers = tmf.getTrustManagers();

      for (int i = 0; trustManagers != null && i < trustManagers.length; i++) {
        if (trustManagers[i] instanceof X509TrustManager) {
          return (X509TrustManager) trustManagers[i];
        }
      }

      return null;

    } catch (Exception e) {
      return null;
    }

  }

  /**
   * Maps the configured proxy to java.net.Proxy for HttpURLConnection. proxySettings wins as an
   * HTTP proxy, otherwise the firewall type picks the kind. Any exception, or a type with no
   * mapping, returns null, which means a direct connection.
   */
  private Proxy getPlatformProxy() {

    Proxy proxy = null;

    try {

      if (!ByteUtils.isEmpty(proxySettings.getHost())) {

        proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.getHost(), proxySettings.getPort()));

      } else if (!ByteUtils.isEmpty(firewall.getHost())) {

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

    } catch (Exception e) { }

    return proxy;

  }

  /**
   * Runs one exchange through HttpURLConnection: it configures SSL, copies the generated headers,
   * uploads post data and then the stream or file, reads status and headers into the shared
   * fields, and then stores or writes the body. The final checkResponseStatus turns non-success
   * codes into exceptions.
   */
  private void sendPlatformRequest(String currentAction, boolean withBody) throws ApiException {

    // The product is passed as milliseconds for both connect and read timeouts, e.g. 30 and 1000
    // give 30000 ms. In HttpURLConnection, 0 means no timeout.
    int effectiveTimeout = retryCount * timeoutScale;
    HttpURLConnection httpCon;
    boolean outputPopulated;

    try {

      // The port is always written out, so the URL names it even when it is the scheme's default.
      URL url = new URL(scheme + "://" + host + ":" + port + path);

      Proxy proxy = getPlatformProxy();

      httpCon = proxy == null ? (HttpURLConnection) url.openConnection()
          : (HttpURLConnection) url.openConnection(proxy);

      httpCon.setUseCaches(false);
      httpCon.setConnectTimeout(effectiveTimeout);
      httpCon.setReadTimeout(effectiveTimeout);

      if (scheme.equalsIgnoreCase(schemeHttps)) {

        try {

          HttpsURLConnection conn = (HttpsURLConnection) httpCon;

          if (!verifyHostname && conn != null) {

            conn.setHostnameVerifier(new HostnameVerifier() {

              public boolean verify(String hostName2, SSLSession session) {
                return true;
              }

            });

          }

          // The cached factory is reused while the accept-any flag and the client certificate are
          // unchanged; otherwise a new trust manager and context are built.
          if (!sslHelper.matches(isAcceptAnyServerCert(), getClientCertificate())) {

            TrustManager[] trustManagers = {new X509TrustManager() {

              public X509Certificate[] getAcceptedIssuers() {
                return null;
              }

              public void checkClientTrusted(X509Certificate[] certs, String authType) {}

              // Server chain check, in order: the accept-any flag, then the platform trust store,
              // then a match between the configured certificate's public key and any key in the
              // chain. readBlock then receives the leaf certificate details and the flag array and
              // may change the flag; a flag still false rejects the connection.
              public void checkServerTrusted(X509Certificate[] certs1, String authType1)
                  throws CertificateException {

                boolean[] validCerts = {HttpConnection.this.isAcceptAnyServerCert()};

                CertificateWrapper certRecord = new CertificateWrapper();

                certRecord.load(certs1[0]);

                if (!validCerts[0]) {

                  X509TrustManager trustManager = HttpConnection.this.getSystemTrustManager();

                  if (trustManager != null) {
                    try {
                      trustManager.checkServerTrusted(certs1, authType1);
                      validCerts[0] = true;
                    } catch (Exception e) { }
                  }

                }

                if (!validCerts[0]) {

                  CertificateWrapper acceptCert = HttpConnection.this.getClientCertificate();

                  if (acceptCert != null) {

                    PublicKey key = acceptCert.getPublicKey();

                    for (int i = 0; i < certs1.length; i++) {

                      certRecord.load(certs1[i]);

                      if (key.equals(certRecord.getPublicKey())) {
                        validCerts[0] = true;
                        break;
                      }

                    }

                  }

                }

                if (!validCerts[0]) {
                  certRecord.load(certs1[0]);
                }

                HttpConnection.this.readBlock(certRecord.getEncoded(), certRecord.getSubject(),
                    certRecord.getIssuer(), "", validCerts);

                if (!validCerts[0]) {
                  throw new CertificateException("SSL server certificate rejected.");
                }

              }
            }};

            SSLContext sc = SSLContext.getInstance("SSL");

            sc.init(null, trustManagers, new SecureRandom());

            sslHelper.setSocketFactory(sc.getSocketFactory(), isAcceptAnyServerCert(), getClientCertificate());

          }

          conn.setSSLSocketFactory(sslHelper.getSocketFactory());

        } catch (Throwable e) {

          // A failure here is reported without being thrown, so the request goes on with the
          // connection's existing SSL settings.
          reportError(new ApiException(e, 700, "Could not create SSL trust manager: " + ApiException.describe(e)));

        }

      }

      httpCon.setRequestMethod(currentAction);

      // The header text is built by buildRequestText and parsed back into name/value pairs;
      // requestBytes keeps the encoded text for SentHeaders.
      String request = buildRequestText(currentAction);
      requestBytes = settings.encode(request);

      Vector headerRecords = new Vector();
      HttpHeaders.parse(headerRecords, request);
      for (int i = 0; i < headerRecords.size(); i++) {

        // With a proxy the first record (the request line) is skipped
        if (proxy == null || i != 0) {
          HeaderField header = (HeaderField) headerRecords.get(i);
          httpCon.setRequestProperty(header.getName(), header.getValue());
        }
      }

      // The body is written only when the caller allows one and shouldSendBody does not hold it
      // back.
      outputPopulated = withBody && shouldSendBody();

      // HttpURLConnection follows redirects itself whenever followRedirects is non-zero.
      httpCon.setInstanceFollowRedirects(followRedirects != 0);
      httpCon.setDoOutput(outputPopulated);
      httpCon.setDoInput(true);

    } catch (Exception e) {
      throw new ApiException(e, 151, "HTTP protocol error: " + ApiException.describe(e));
    }

    long trackedUpload = 0L;
    byte[] buffer = new byte[4096];

    if (outputPopulated) {

      OutputStream wr;

      try {

        wr = httpCon.getOutputStream();
        setLastError(null);

      } catch (IOException e) {

        ApiException ex = new ApiException(e, 151, "Cannot upload data: " + ApiException.describe(e));

        setLastError(ex);
        throw ex;

      }

      // The upload start event fires only when there is post data, a stream or a file.
      if (postData.length > 0 || inputStream != null || inputPath != null && inputPath.length() > 0) {
        fireStartTransfer(0);
      }

      try {

        wr.write(postData, 0, postData.length);

        trackedUpload += postData.length;

        fireTransfer(0, trackedUpload, postData);

        if (transferTrace != null) {
          transferTrace.write(postData, 0, postData.length);
        }

      } catch (IOException e) {

        throw new ApiException(e, 151, "Cannot upload PostData: " + ApiException.describe(e));

      }

      // The upload stream wins over the attached file. A file opened here is always closed
      // afterwards; a caller's stream is closed only when closeStreamAfterTransfer is set.
      InputStream inputStream2 = inputStream;
      boolean closeInputStream = closeStreamAfterTransfer;
      String closeInputStreamMsg = "UploadStream";

      if (inputStream2 == null && inputPath != null && inputPath.length() > 0) {
        //Upload file if inputStream is empty

        try {

          inputStream2 = new BufferedInputStream(new FileInputStream(inputPath));
          closeInputStreamMsg = "AttachedFile";
          closeInputStream = true;

        } catch (IOException e) {

          throw new ApiException(e, 151, "Cannot open AttachedFile: " + ApiException.describe(e));

        }

      }

      if (inputStream2 != null) {

        try {

          int bytesRead;
          while ((bytesRead = inputStream2.read(buffer, 0, buffer.length)) > 0) {

            wr.write(buffer, 0, bytesRead);

            trackedUpload += bytesRead;

            fireTransfer(0, trackedUpload, ByteUtils.copyRange(buffer, 0, bytesRead));

            if (transferTrace != null) {
              transferTrace.write(buffer, 0, bytesRead);
            }

          }

        } catch (IOException e) {
          String uploadErrMessage = "Cannot upload " + closeInputStreamMsg + ": " + ApiException.describe(e);
          throw new ApiException(e, 151, uploadErrMessage);
        } finally {

          if (closeInputStream) {
            try {
              inputStream2.close();
            } catch (IOException e) { }
          }

        }

      }

      fireEndTransfer(0);

    }

    int responseCode = 0;
    String responseMessage = "";
    ApiException pendingEx = null;
    try {

      responseCode = httpCon.getResponseCode();

      responseMessage = httpCon.getResponseMessage();

      if (!outputPopulated) {
        setLastError(null);
      }

      fireStatus(getHttpVersion(), responseCode, responseMessage);

    } catch (SocketTimeoutException e) {

      pendingEx = new ApiException(201, "Timeout.");

    } catch (Exception e) {

      pendingEx = new ApiException(e, 151, "HTTP protocol error. Cannot parse HTTP status line: " + ApiException.describe(e));

    }

    if (pendingEx != null) {

      // The status error becomes lastError only when nothing was uploaded and no status code was
      // read.
      if (!outputPopulated && responseCode == 0) {
        setLastError(pendingEx);
      }

      throw pendingEx;

    }

    try {

      statusLine2 = httpCon.getHeaderField(null);

    } catch (Exception e) {

      reportError(new ApiException(e, 151, "HTTP protocol error. Cannot fetch HTTP status line: " + ApiException.describe(e)));

    }

    // When no status line is available one is rebuilt from the parts, e.g. "HTTP/1.1 200 OK".
    if (statusLine2.length() == 0) {
      statusLine2 = "HTTP/" + getHttpVersion() + " " + responseCode + " " + responseMessage;
    }

    try {

      responseHeaders.clear();
      responseHeaderBuffer.clear();

      Map hdrMap = httpCon.getHeaderFields();

      for (String name : (Set<String>) hdrMap.keySet()) {

        // HttpURLConnection keys the status line under null in the header map; it is skipped here.
        if (name == null) {
          continue;
        }

        List hdrVals = (List) hdrMap.get(name);
        Iterator it = hdrVals.iterator();

        // With Digest selected, several WWW-Authenticate values whose first starts with "digest"
        // are joined with commas into one header, so the digest parser sees the whole challenge.
        if (authScheme == 1 && name.equalsIgnoreCase("www-authenticate") && hdrVals.size() > 1
            && ((String) hdrVals.get(0)).toLowerCase().indexOf("digest") == 0) {

          // A digest challenge split into several values is merged back into one header.
          StringBuffer tie = new StringBuffer();

          while (it.hasNext()) {
            tie.append(it.next() + ",");
          }

          responseHeaderBuffer.append(settings.encode(name + ": " + tie.toString() + "\r\n"));

          processResponseHeader(name, tie.toString());
          continue;
        }

        while (it.hasNext()) {
          String value = (String) it.next();
          responseHeaderBuffer.append(settings.encode(name + ": " + value + "\r\n"));
          processResponseHeader(name, value);
        }

      }

    } catch (Exception e) {

      throw new ApiException(e, 151, "HTTP protocol error. Cannot parse headers: " + ApiException.describe(e));

    }

    try {

      InputStream in = httpCon.getInputStream();

      String contentEncoding = httpCon.getContentEncoding();

      // Only gzip is unwrapped on this path; any other encoding is passed on as received.
      if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
        in = new GZIPInputStream(in);
      }

      resetProgress();

      responseBodyBuffer.clear();

      // With a download target the body is written there (bodyMode 2), opening the file at its
      // current length when appending; otherwise it is kept in memory (bodyMode 1).
      if (hasOutput()) {

        bodyMode = 2;

        if (outputPath.length() != 0) {
          openFile(getOutputFileLength());
        }

      } else {

        bodyMode = 1;

      }

      fireStartTransfer(1);

      int bytesRead;
      while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {

        // With a cap of 1000 and 900 bytes already counted, a 4096-byte read stores only 100.
        // Later reads give a negative count and store nothing.
        int written = bytesRead;
        if (bodyMode == 1 && transferredDataLimit > 0L) {
          written = (int) Math.min(bytesRead, transferredDataLimit - bytesTransferred);
        }

        bytesTransferred += bytesRead;

        if (bodyMode == 1) {

          if (written > 0) {
            responseBodyBuffer.write(buffer, 0, written);
          }

          fireTransfer(1, bytesTransferred, ByteUtils.copyRange(buffer, 0, bytesRead));
          continue;

        }

        if (bodyMode == 2) {

          try {

            writeAndTerminate(buffer, 0, bytesRead, emptyBytes);
            fireTransfer(1, bytesTransferred, emptyBytes);

          } catch (ApiException e) {

            // After a write failure bodyMode 0 stops further writes, and the remaining body is
            // read and discarded.
            bodyMode = 0;
            setLastError(e);
            reportError(e);

          }

        }

      }

      fireEndTransfer(1);

    } catch (Exception e) {

      ApiException ex = new ApiException(e, 151, "HTTP prtocol error. Cannot read reply: " + ApiException.describe(e));

      setLastError(ex);

      throw ex;

    } finally {

      // Runs even after a read failure; a non-success status throws from here.
      checkResponseStatus();

    }

    setLastError(null);

  }

  /**
   * Validates the configured version and resets negotiatedVersion to it, then sends over HTTP/2
   * for "2.0" and over HTTP/1.x otherwise.
   */
  protected void executeRequest(String currentAction, boolean withBody) throws ApiException {

    validateHttpVersion(httpVersion);

    logRequestInfo("HTTP Method: " + currentAction, "Info");
    logRequestInfo("HTTP Version: " + httpVersion, "Info");

    negotiatedVersion = httpVersion;

    if (!isConnected()) {
      setInputPath("");
    }

    logHeader("UsePlatformHTTPClient: " + usePlatformClient, "Info");

    logHeader("UseInternalSecurityAPI: " + isInternalSsl(), "Info");

    if (httpVersion.equals("2.0")) {
      executeHttp2Request(currentAction, withBody);
    } else {
      executeHttp1Request(currentAction, withBody);
    }

  }

  /**
   * Resets the status and headers, runs sendRequest only before a new connection, and applies the
   * method override. It then uses the platform client or writes the header and body to the socket.
   * readResponse runs in the finally block, so a reply (such as an early 401) is read even when
   * the upload failed; the send error is rethrown afterwards.
   */
  protected void executeHttp1Request(String currentAction, boolean withBody) throws ApiException {

    // Index 1 of transferProgress is the download side; its total is set again when a
    // Content-Length arrives.
    transferProgress[1].total = 0L;
    statusLine2 = "";
    serverAuthHeader = "";
    proxyAuthHeader = "";
    responseHeaders.clear();
    responseHeaderBuffer.clear();

    if (!isConnected()) {
      sendRequest(currentAction);
    }

    if (requestUriOverride.length() > 0) {
      currentAction = requestUriOverride;
    }

    if (usePlatformClient) {

      finishing = false;

      sendPlatformRequest(currentAction, withBody);
      return;
    }

    if (!isConnected()) {
      connect(true);
    }

    requestBytes = encodeRequestBytes(currentAction);

    logHeader("Sending Headers", "Info");

    if (logLevel >= 3) {
      logHeader(ByteUtils.toText(requestBytes), "RequestHeaders");
    }

    Exception sendError = null;

    try {

      writeChunks(requestBytes, 1);

      if (useChunked) {
        setAutoFlush(true);
      }

      long postDataLength = 0L;
      // The length combines post data with the stream or file bytes. When the body is held back
      // for authentication it stays 0 and no body is sent.
      if (withBody && shouldSendBody()) {
        postDataLength = availableBytes() + postData.length;
      }

      // If we're sending raw body data, do it now.
      if (postDataLength > 0L || useChunked && inputStream != null) {

        logRequestInfo("Upload Size: " + postDataLength, "Info");

        transferProgress[0].total = postDataLength;
        byteCount = 0L;

        // Upload start and end events are left out while a redirect is being followed.
        if (redirectLocation.length() == 0) {
          fireStartTransfer(0);
        }

        if (postData.length != 0) {

          logRequestInfo("Preparing PostData", "Info");

          sendStream(new ByteArrayInputStream(postData), "PostData", true);

        }

        if (inputStream != null) {

          sendStream(inputStream, "UploadStream", closeStreamAfterTransfer);

          // sendStream has already closed the stream, so the field is cleared to keep it from
          // being used again.
          if (closeStreamAfterTransfer) {
            inputStream = null;
          }

        } else if (inputPath != null && inputPath.length() > 0) {

          try {
            sendStream(new BufferedInputStream(new FileInputStream(inputPath)), "AttachedFile", true);
          } catch (IOException ioe) {
            throw new ApiException(ioe, 151, "Cannot open AttachedFile: " + ApiException.describe(ioe));
          }

        }

        if (useChunked) {
          // Send the terminating chunk
          writeEncoded("0\r\n\r\n", 1);
          logRequestInfo("Sending Chunk: 0\r\n\r\n", "Info");
        }

        if (redirectLocation.length() == 0) {
          fireEndTransfer(0);
        }

      }

      logRequestInfo("Request Sent", "Info");

    } catch (Exception e) {

      sendError = e;

    } finally {

      // The send error is passed in so readResponse can prefer it when no status line arrived.
      readResponse(sendError);

      setAutoFlush(false);

    }

    if (sendError != null) {
      throw new ApiException(sendError);
    }

  }

  /**
   * Connects, then checks that ALPN offered h2 and falls back to HTTP/1.1 over HTTPS when allowed.
   * Otherwise it sends the preface once, the header frame, and the body as DATA frames, then runs
   * doEvents until onHttp2Event reports the end of the response (state 4) or the connection drops.
   */
  protected void executeHttp2Request(String currentAction, boolean withBody) throws ApiException {

    responseHeaders.clear();
    responseHeaderBuffer.clear();

    if (!isConnected()) {
      sendRequest(currentAction);
    }

    if (requestUriOverride.length() > 0) {
      currentAction = requestUriOverride;
    }

    if (!isConnected()) {

      // Events are synchronized only while connecting; the previous setting is restored even if
      // connect throws.
      boolean oldInSync = synchronizeEvents;

      setSynchronizeEvents(true);

      try {

        connect(true);

        if (keepAlive) {
          http2Client.flush();
        }

      } finally {

        setSynchronizeEvents(oldInSync);

      }

    }

    boolean h2Negotiated = false;

    // The ALPN list is split on commas, e.g. "h2,http/1.1" marks h2 as negotiated.
    if (getAlpnProtocols().length() > 0) {

      logRequestInfo("Received ALPN: " + getAlpnProtocols(), "Info");
      String[] protocols = ByteUtils.split(getAlpnProtocols(), ",");

      for (int i = 0; i < protocols.length; i++) {
        if (protocols[i].equals("h2")) {
          h2Negotiated = true;
          break;
        }
      }

    }

    if (!h2Negotiated) {

      if (!allowHttpFallback) {
        throw new ApiException(161, "Server does not support HTTP/2 and AllowHTTPFallback is False.");
      }

      if (scheme.equalsIgnoreCase(schemeHttps)) {
        logInfo("Server does not support ALPN protocol h2. Falling back to HTTP/1.1");

        negotiatedVersion = "1.1";
        executeHttp1Request(currentAction, withBody);
        return;
      }

      // Without h2, a plain-HTTP URL cannot fall back and fails with error 161.
      throw new ApiException(161, "Plaintext URLs are not supported over HTTP/2.");
    }

    try {

      if (!http2Client.isPrefaceSent()) {
        http2Client.sendPreface();
      }

      if (useChunked) {
        setAutoFlush(true);
      }

      long postDataLength = 0L;
      if (withBody && shouldSendBody()) {
        postDataLength = availableBytes() + postData.length;
      }

      // Construct Request data and send headers
      Vector http2Headers = buildHttp2Headers(currentAction);
      // When there is no body the header frame carries the end-of-stream flag and nothing else is
      // sent.
      http2Client.sendHeaders(http2Headers, postDataLength == 0L);

      // If we're sending raw body data, do it now.
      if (postDataLength > 0L || useChunked && inputStream != null) {

        logRequestInfo("Upload Size: " + postDataLength, "Info");
        transferProgress[0].total = postDataLength;
        byteCount = 0L;

        if (redirectLocation.length() == 0) {
          fireStartTransfer(0);
        }

        if (postData.length != 0) {

          logRequestInfo("Preparing PostData", "Info");

          sendStreamHttp2(new ByteArrayInputStream(postData), "PostData", true);

        }

        if (inputStream != null) {

          sendStreamHttp2(inputStream, "UploadStream", closeStreamAfterTransfer);

          if (closeStreamAfterTransfer) {
            inputStream = null;
          }

        } else if (inputPath != null && inputPath.length() > 0) {

          try {
            sendStreamHttp2(new BufferedInputStream(new FileInputStream(inputPath)), "AttachedFile", true);
          } catch (IOException ioe) {
            throw new ApiException(ioe, 151, "Cannot open AttachedFile: " + ApiException.describe(ioe));
          }

        }

        // Marks the end of the request body
        http2Client.sendData(null, 0, 0, true);

      }

      logRequestInfo("Request Sent", "Info");

      setAutoFlush(true);

      // The response is parsed by onHttp2Event while doEvents runs.
      while (isConnected() && responseState != 4) {
        doEvents();
      }

    } catch (Exception e) {
      throw new ApiException(e);
    }

    try {

      http2Client.flushFrames();

      // Without keep-alive, the session is flushed after the response.
      if (!keepAlive) {
        http2Client.flush();
      }

      checkResponseStatus();

    } finally {

      fireEndTransfer(0);

    }

  }

  /**
   * Copies a body source to the socket. In chunked mode it reads chunkSize bytes at a time and
   * frames each block as a hex size line, the data and CRLF: a 300-byte block goes out as
   * "12C\r\n", the data, then "\r\n". Otherwise it uses 8 KB blocks. Any failure becomes error 151
   * naming the source, and the stream is closed afterwards when asked.
   */
  private void sendStream(InputStream pdStream, String pdErrStr, boolean closeStream) {

    try {

      byte[] buffer;

      if (useChunked && chunkSize > 0) {
        buffer = new byte[chunkSize];
      } else {
        buffer = new byte[8192];
      }

      logRequestInfo("Sending Body: ", "Info");

      int bytesRead;
      while ((bytesRead = pdStream.read(buffer, 0, buffer.length)) > 0) {

        // In chunked mode each block is preceded by its size in hex.
        if (useChunked) {

          if (logLevel >= 3) {
            logHeader(ByteUtils.toHexString(bytesRead) + "\r\n", "RequestBody");
          }
          writeEncoded(ByteUtils.toHexString(bytesRead) + "\r\n", 1);

        }

        if (logLevel >= 3) {
          logHeader(ByteUtils.textOf(buffer, 0, bytesRead), "RequestBody");
        }

        writeChunksSized(buffer, 0, bytesRead, 2);

        if (useChunked) {

          if (logLevel >= 3) {
            logHeader("\r\n", "RequestBody");
          }
          writeChunks(crlfBytes, 1);

        }

      }

    } catch (Exception ioe) {

      String inputErrMessage = "Cannot upload " + pdErrStr + ": " + ApiException.describe(ioe);
      throw new ApiException(ioe, 151, inputErrMessage);

    } finally {

      if (closeStream) {
        try {
          pdStream.close();
        } catch (IOException ioe) { }
      }

    }

  }

  /**
   * Sends the body as DATA frames no larger than the session's maximum frame size, none of them
   * ending the stream; the caller sends the empty final frame.
   */
  private void sendStreamHttp2(InputStream pdStream, String pdErrStr, boolean closeStream) {

    try {

      logRequestInfo("Sending Body: ", "Info");

      byte[] buffer = new byte[http2Client.getMaxFrameSize()];

      int bytesRead;
      while ((bytesRead = pdStream.read(buffer, 0, buffer.length)) > 0) {

        if (logLevel >= 3) {
          logHeader(ByteUtils.toLogText(ByteUtils.formatHex(8, buffer, 0, bytesRead, true)), "RequestBody");
        }

        http2Client.sendData(buffer, 0, bytesRead, false);

      }

    } catch (Exception ioe) {

      String inputErrMessage = "Cannot upload " + pdErrStr + ": " + ApiException.describe(ioe);
      throw new ApiException(ioe, 151, inputErrMessage);

    } finally {

      if (closeStream) {
        try {
          pdStream.close();
        } catch (IOException ioe) { }
      }

    }

  }

  /**
   * Returns the second whitespace-separated token: "HTTP/1.1 404 Not Found" gives "404". A null
   * line or one with fewer than two tokens raises error 151.
   */
  protected String getStatusCode(String line) throws ApiException {

    try {

      StringTokenizer t = new StringTokenizer(line);
      t.nextToken();
      return t.nextToken();

    } catch (Exception e) {

      String errorMsg = "Http protocol error. Cannot parse status line";
      if (line != null) {
        errorMsg = errorMsg + " \"" + line + "\"";
      }
      errorMsg = errorMsg + ".";
      throw new ApiException(151, errorMsg);
    }

  }

  /*
  * This function parses the status message.
  */
  protected String getStatusText(String line) throws ApiException {

    try {

      StringTokenizer t = new StringTokenizer(line);
      t.nextToken();
      String x = t.nextToken();

      return line.substring(line.indexOf(x) + x.length() + 1);

    } catch (Exception e) {
      return "";
    }

  }

  /*
  * This routine takes the Http response from the server and parses it.
  */
  private void readResponse(Exception streamError) throws ApiException {

    try {

      // Read the response until the end of the header.
      responseState = 0;
      // Line mode with no length limit, so each status or header line arrives as one piece.
      setResponseFlag(true, 0L);

      while (isConnected() && responseState == 0) {

        logRequestInfo("Response Received", "Info");

        // Read the response line.
        statusLine2 = sendRawRequest(0, null);

        // Decode the response line and get the status code.
        try {

          String statusCode = getStatusCode(statusLine2);
          String statusTxt = getStatusText(statusLine2);

          fireStatus(getHttpVersion(), Integer.parseInt(statusCode.trim()), statusTxt);

          logRequestInfo("Status Line: " + statusLine2, "Info");

        } catch (NumberFormatException e) {

          String responseError = "Http protocol error. Cannot parse response code in \"" + httpResponse + "\".";
          throw new ApiException(151, responseError);

        }

        statusLine2 = httpResponse;
        responseHeaderBuffer.clear();

        // Parse the header.
        responseHeaders.clear();

        responseState = 1;

        setAutoFlush(true);

        while (isConnected() && responseState == 1) {
          doEvents();
        }

      }

      // An error stored while headers were parsed (for example a bad Content-Length) is thrown
      // here.
      if (streamError == null && lastError != null) {
        throw lastError;
      }

      // A HEAD request ends once the body would start.
      while (isConnected() && responseState != 3 && (action != 3 || responseState != 2)) {
        doEvents();
      }

      logRequestInfo("Transfer Complete", "Info");

      logInfo("Response: " + statusLine2 + ", " + bytesTransferred + " Bytes Transferred");

      // A send failure with no status line at all is rethrown as is; with a status line the status
      // check below decides.
      if (streamError != null && ByteUtils.isEmpty(statusLine2)) {
        throw new ApiException(streamError);
      }

      checkResponseStatus();

    } finally {

      setAutoFlush(false);

    }

    if (redirectLocation.length() == 0) {
      fireEndTransfer(1);
    }

  }

  /**
   * Turns the parsed status into errors. A challenge under scheme 3 or proxy type 3 fails with
   * 160, and a range request that did not get 206 fails. Any code not starting with 2 and other
   * than 101 ends with 151, or 157 for a 407. Before that, a 303 (or a 302 when getOn302Redirect
   * is set) switches the action to GET and drops the body.
   */
  private void checkResponseStatus() throws ApiException {

    String code = getStatusCode(statusLine2);

    if (serverAuthHeader.length() > 0 && authScheme == 3) {
      throw new ApiException(160, "Server requires authentication and AuthScheme was set to authNone.");
    }

    if (proxyAuthHeader.length() > 0 && proxySettings.getProxyType() == 3) {
      throw new ApiException(160, "Server requires proxy authentication and proxy AuthScheme was set to authNone.");
    }

    if (range.length() > 0 && !code.equals("206")) {

      String rangeerrMsg = "HTTP protocol error. " + code + " " + getStatusText(statusLine2);
      throw new ApiException(151, rangeerrMsg);

    }

    if (!code.startsWith("2") && !code.equals("101")) {

      // For GET and HEAD, a 304 or 305 location is dropped so no redirect follows.
      if ((action == 1 || action == 3) && (code.equals("304") || code.equals("305"))) {
        // Don't follow Location in these cases
        redirectLocation = "";
      }

      if (code.equals("303") || code.equals("302") && getOn302Redirect) {

        action = 1;
        postData = emptyBytes;

        if (closeStreamAfterTransfer && inputStream != null) {
          try {
            inputStream.close();
          } catch (IOException e) { }
        }

        inputStream = null;

      }

      // "HTTP/1.1 404 Not Found" becomes "HTTP protocol error. 404 Not Found.".
      String errMsg = "HTTP protocol error. " + statusLine2.substring(statusLine2.indexOf(' ') + 1) + ".";

      if (code.equals("407")) {
        throw new ApiException(157, "Proxy error: " + errMsg);
      }
      throw new ApiException(151, errMsg);
    }

  }

  /**
   * Parses in the given base and rejects negatives and unparsable text with error 151; "1A" in
   * base 16 gives 26.
   */
  private long parseLongValue(String value, int base) throws ApiException {

    try {

      long longVal = Long.parseLong(value, base);

      if (longVal >= 0L) {
        return longVal;
      }

    } catch (Exception e) { }

    String errorMsg = "HTTP protocol error. Value " + value + " not valid.";
    throw new ApiException(151, errorMsg);

  }

  /**
   * Marks that a challenge was seen. For NTLM or Negotiate challenges it splits out the scheme
   * word and the optional token: "Negotiate abc" gives scheme Negotiate and token abc, and a bare
   * "NTLM" gives an empty token, which means the handshake starts over.
   */
  private void parseNtlmChallenge(String challenge) {

    if (challenge.length() == 0) {
      return;
    }

    authHeaderSeen = true;

    String lowerChallenge = challenge.toLowerCase();

    if (lowerChallenge.startsWith("ntlm") || lowerChallenge.startsWith("negotiate")) {

      StringTokenizer tokenizer = new StringTokenizer(challenge);

      ntlmScheme = tokenizer.nextToken();

      if (tokenizer.hasMoreTokens()) {
        ntlmToken = tokenizer.nextToken();
      } else {
        ntlmToken = "";
      }

    }

  }

  /**
   * Stores the header, then acts on its lower-cased name: HTTP/2 status, redirect location,
   * authentication challenges, content encoding, body length or chunking, content type and
   * cookies. The prefix tests use startsWith, so a name only has to begin with the expected word.
   */
  private void processResponseHeader(String name, String value) {

    addResponseHeader(name, value);

    String lowerName = name.toLowerCase();

    if (lowerName.equals(":status")) {

      int statusCode = Integer.parseInt(value.trim());
      String statusMessage = CodecContext.statusText(statusCode);
      // The HTTP/2 :status value becomes a status line such as "HTTP/2.0 200 " followed by the
      // text for that code, so the HTTP/1.x status logic can be reused.
      statusLine2 = "HTTP/" + getHttpVersion() + " " + value + " " + statusMessage;
      fireStatus(getHttpVersion(), statusCode, statusMessage);

    } else if (lowerName.startsWith("location") && followRedirects != 0) {

      try {

        // Only a 3xx response is a redirect
        if (getStatusCode(statusLine2).startsWith("3")) {
          redirectLocation = value;
        }

      } catch (ApiException e) { }

    } else if (lowerName.startsWith("www-authenticate")) {

      String lowerValue = value.toLowerCase();

      // A challenge is taken when its text names the configured scheme, or when authScheme is 7.
      // The first match wins, and a later matching header replaces an earlier one.
      if ((authScheme == 7 || authScheme == 0) && lowerValue.indexOf("basic") > -1) {
        serverAuthHeader = value;
        parseNtlmChallenge(serverAuthHeader);
      } else if ((authScheme == 7 || authScheme == 1) && lowerValue.indexOf("digest") > -1) {
        serverAuthHeader = value;
        digestAuth2.parseChallenge(serverAuthHeader);
      } else if ((authScheme == 7 || authScheme == 4) && lowerValue.indexOf("ntlm") > -1) {
        serverAuthHeader = value;
        parseNtlmChallenge(serverAuthHeader);
      } else if ((authScheme == 7 || authScheme == 5) && lowerValue.indexOf("negotiate") > -1) {
        serverAuthHeader = value;
        parseNtlmChallenge(serverAuthHeader);
      } else if (allowNtlmFallback && authScheme == 5 && ByteUtils.isEmpty(serverAuthHeader) && lowerValue.indexOf("ntlm") > -1) {
        serverAuthHeader = value;
        parseNtlmChallenge(serverAuthHeader);
      }

    } else if (lowerName.startsWith("proxy-authenticate")) {

      int pScheme = proxySettings.getProxyType();
      String lowerValue = value.toLowerCase();

      if ((pScheme == 6 || pScheme == 0) && lowerValue.indexOf("basic") > -1) {
        proxyAuthHeader = value;
        parseNtlmChallenge(proxyAuthHeader);
      } else if ((pScheme == 6 || pScheme == 1) && lowerValue.indexOf("digest") > -1) {
        proxyAuthHeader = value;
        proxyDigestAuth.parseChallenge(proxyAuthHeader);
      } else if ((pScheme == 6 || pScheme == 4) && (lowerValue.indexOf("ntlm") > -1 || lowerValue.indexOf("negotiate") > -1)) {
        proxyAuthHeader = value;
        parseNtlmChallenge(proxyAuthHeader);
      }

    } else if (allowCompression && lowerName.startsWith("content-encoding")) {

      // gzip is checked before deflate. Each match creates a fresh inflater and output buffer and
      // resets the gzip header state.
      if (value.indexOf("gzip") > -1) {
        encodingType = ModeConstants.GZIP;
      } else if (value.indexOf("deflate") > -1) {
        encodingType = ModeConstants.DEFLATE;
      }

      if (encodingType != -1) {

        gzipDecoder = new StreamInflater();
        decodedBuffer = new ByteArrayOutputStream();
        decodeBlock = new byte[gzipBufferSize];
        gzipHeaderParsed = false;

      }

    } else if (lowerName.startsWith("content-length") && transferMode == 0) {

      try {

        contentLength2 = parseLongValue(value.trim(), 10);

        transferProgress[1].total = contentLength2;

        transferMode = 1;

      } catch (ApiException e) {

        reportError(e);

        try {
          setAutoFlush(false);
        } catch (ApiException ex) { }

        setLastError(e);

      }

    } else if (lowerName.startsWith("transfer-encoding")) {

      if (ByteUtils.equalsNoCase(value.trim(), "chunked")) {
        transferMode = 2;
      }

    } else if (lowerName.startsWith("content-type")) {

      int semicolonPos = value.indexOf(";");

      if (semicolonPos == -1) {
        semicolonPos = value.length();
      }

      // Parameters are dropped: "text/html; charset=utf-8" is stored as "text/html".
      returnedContentType = value.substring(0, semicolonPos);

    } else if (lowerName.startsWith("set-cookie")) {

      HttpCookie cookie = HttpCookie.parse(value);

      if (cookie != null) {
        setCookie(cookie);
      }

    }

  }

  /**
   * Socket data callback for HTTP/1.x parsing; once HTTP/2 has been negotiated everything goes to
   * the session instead. In state 1 each call is one header line, and an empty line ends the
   * headers. In state 2 the body is read by length, chunk by chunk (size line, data, trailers),
   * then decompressed and stored or written.
   */
  @Override
  public void onSocketData(byte[] data, boolean raw) {

    if (httpVersion.equals("2.0") && negotiatedVersion.equals("2.0")) {
      http2Client.onData(data, raw);
      return;
    }

    switch (responseState) {

      case 1: {

        // The header line is kept with its CRLF for getTransferredHeaders.
        if (data.length > 0) {
          responseHeaderBuffer.append(data).put(crlfBytes);

          String currentHeader = ByteUtils.decodeText(data);
          String name = HttpHeaders.headerName(currentHeader);
          String value = HttpHeaders.headerValue(currentHeader);

          logHeader(currentHeader, "ResponseHeaders");
          processResponseHeader(name, value);
          break;
        }

        // Empty line: end of the headers.  An interim 1xx response (except 101)
        // is followed by another status line.
        try {

          // An empty status line or a 1xx other than 101 returns to state 0 so the next status
          // line is read.
          if (statusLine2.length() == 0 || getStatusCode(statusLine2).startsWith("1") && !getStatusCode(statusLine2).startsWith("101")) {
            transferMode = 0;
            responseState = 0;
            setAutoFlush(false);
            break;
          }

        } catch (ApiException e) {
          reportError(e);
        }

        int statusCode = Integer.parseInt(getStatusCode(statusLine2).trim());

        authChallenged = statusCode == 401 || statusCode == 407;

        // These responses have no body: Content-Length 0, 204, 304 and 101 end at once in state 3.
        if (transferMode == 1 && contentLength2 == 0L || statusCode == 204 || statusCode == 304 || statusCode == 101) {
          responseState = 3;
          setResponseFlag(true, 0L);
          return;
        }

        responseState = 2;

        if (redirectLocation.length() == 0) {

          boolean hasOutput = hasOutput();

          // Statuses other than 200, 201 and 206 are kept in memory even when an output is set,
          // unless a range was requested; a 404 never overwrites the local file.
          if (statusCode != 200 && statusCode != 201 && statusCode != 206 && range.length() == 0) {
            hasOutput = false;
          }

          if (hasOutput) {
            bodyMode = 2;

            if (outputPath.length() != 0) {
              try {
                openFile(getOutputFileLength());
              } catch (ApiException e) {
                setLastError(e);
                reportError(e);
              }
            }
          } else {
            bodyMode = 1;
          }

          fireStartTransfer(1);
        }

        if (transferMode != 2) {

          // For a known length smaller than the reader's maximum, exactly that many bytes are
          // requested: 500 remaining asks for 500. Otherwise it reads blocks of the maximum size.
          // Chunked mode stays in line mode for the size line.
          if (transferMode == 1 && contentLength2 < getMaxLineLength()) {
            setResponseFlag(false, contentLength2);
            break;
          }

          setResponseFlag(false, getMaxLineLength());

        }

        break;
      }

      case 2:

        if (transferMode == 2 && raw) {

          if (data.length > 0) {

            try {

              String chunkSizeStr = ByteUtils.decodeText(data).trim();

              if (logLevel >= 3) {
                logHeader(chunkSizeStr, "ResponseBody");
              }

              // Chunk extensions are dropped, e.g. "1a;x=y" becomes "1a", which parses to 26
              // bytes.
              int extPos = chunkSizeStr.indexOf(";");

              if (extPos > 0) {
                chunkSizeStr = chunkSizeStr.substring(0, extPos);
              }

              contentLength2 = parseLongValue(chunkSizeStr, 16);

              if (contentLength2 == 0L) {
                // The last chunk; trailer headers follow.
                transferMode = 4;
                break;
              }

              transferMode = 3;
              // Switches the reader to fixed-length mode for exactly the chunk's bytes.
              setResponseFlag(false, contentLength2);

            } catch (ApiException e) {

              // An unparsable chunk size drops the connection and stores the error.
              try {
                connectInternal(false, false);
              } catch (ApiException ex) { }

              setLastError(e);

            }

          }

          break;

        }

        if (transferMode == 4) {
          // Parse trailer headers.

          if (data.length > 0) {

            responseHeaderBuffer.append(data).put(crlfBytes);

            String currentHeader = ByteUtils.decodeText(data);
            String name = HttpHeaders.headerName(currentHeader);
            String value = HttpHeaders.headerValue(currentHeader);

            logHeader("Header: " + currentHeader, "ResponseHeaders");

            if (redirectLocation.length() == 0) {
              addResponseHeader(name, value);
            }
            break;
          }

          // The empty line after the trailers ends the response.
          responseState = 3;
          break;

        }

        if (redirectLocation.length() == 0) {

          int read = data.length;

          // Bytes are counted against the remaining length: 150 received with 100 left consumes
          // 100 and leaves 0.
          if (transferMode == 3 || transferMode == 1) {
            read = (int) Math.min(read, contentLength2);
            contentLength2 -= read;
          }

          boolean[] successful = {true};
          int bodySize = read;

          byte[] raw2 = decompress(data, successful);

          // The gzip header is incomplete; its bytes are buffered inside decompress and nothing is
          // delivered yet.
          if (!successful[0]) {
            // Wait for the rest of the compressed header
            advanceBodyState();
            break;
          }

          int written = raw2.length;
          if (bodyMode == 1 && transferredDataLimit > 0L) {
            written = Math.min(written, (int) (transferredDataLimit - bytesTransferred));
          }

          bytesTransferred += bodySize;

          if (logLevel >= 3) {
            logHeader(ByteUtils.toLogText(raw2), "ResponseBody");
          }

          if (bodyMode == 1) {

            if (written > 0) {
              responseBodyBuffer.write(raw2, 0, written);
            }

            // The body of a 401 or 407 is stored but produces no transfer events.
            if (!authChallenged) {
              fireTransfer(1, bytesTransferred, raw2);
            }

          } else if (bodyMode == 2) {

            try {

              writeAndTerminate(raw2, 0, written, emptyBytes);

              if (!authChallenged) {
                fireTransfer(1, bytesTransferred, emptyBytes);
              }

            } catch (ApiException e) {

              bodyMode = 0;
              setLastError(e);
              reportError(e);

            }

          }

        } else {
          // The body of a redirect is read but not passed on.

          if (transferMode == 3 || transferMode == 1) {
            // A redirect's body is still consumed by length so the connection stays in step for
            // the next request.
            contentLength2 -= (int) Math.min(data.length, contentLength2);
          }

          bytesTransferred += data.length;

          if (logLevel >= 3) {
            logHeader(ByteUtils.toLogText(data), "ResponseBody");
          }

        }

        advanceBodyState();
        break;

      default:
        break;
    }

  }

  /**
   * Returns data unchanged when no decoder is set. For gzip it first buffers input until the whole
   * header (RFC 1952) is present; while it is incomplete it marks successful[0] false when an
   * array was passed and returns the input. After the header, the leftover bytes and all later
   * data go through the inflater until no output is pending.
   */
  private byte[] decompress(byte[] data, boolean[] successful) {

    boolean hasTag = successful != null && successful.length > 0;

    if (gzipDecoder != null) {

      if (encodingType == ModeConstants.GZIP && !gzipHeaderParsed) {
        // Collect data until the whole GZIP header is available.
        gzipInputBuffer.put(data);

        byte[] buffer = gzipInputBuffer.toByteArray();

        int idx = 0;

        // ID1, ID2 and CM
        if (idx + 3 > buffer.length) {
          if (hasTag) {
            successful[0] = false;
          }
          return data;
        }

        if (buffer[idx++] != 31 || buffer[idx++] != -117 || buffer[idx++] != 8) {
          throw new ApiException(102, "The GZIP header is invalid.");
        }

        // Seven more bytes are needed: FLG, four of MTIME, XFL and OS.
        if (idx + 7 > buffer.length) {
          if (hasTag) {
            successful[0] = false;
          }
          return data;
        }

        // FLG
        byte flg = buffer[idx++];

        if ((flg & 0xd0) != 0) {
          throw new ApiException(102, "The GZIP header is invalid.");
        }

        // MTIME
        idx += 4;

        // XFL
        idx++;

        // OS
        idx++;

        // FEXTRA
        if ((flg & 4) != 0) {

          if (idx + 2 > buffer.length) {
            if (hasTag) {
              successful[0] = false;
            }
            return data;
          }

          byte extra1 = buffer[idx++];

          if (extra1 == -1) {
            throw new ApiException(102, "The GZIP header is invalid.");
          }

          byte extraLow = (byte) (extra1 & 0xff);

          byte extra2 = buffer[idx++];

          if (extra2 == -1) {
            throw new ApiException(102, "The GZIP header is invalid.");
          }

          // XLEN is little-endian: bytes 5 and 1 give 5 + 256 = 261 extra bytes to skip.
          int extraLen = (extraLow & 0xff) + ((extra2 & 0xff) << 8);

          if (idx + extraLen > buffer.length) {
            if (hasTag) {
              successful[0] = false;
            }
            return data;
          }

          for (int i = 0; i < extraLen; i++) {
            idx++;
          }

        }

        // FNAME
        if ((flg & 8) != 0) {

          // The name is zero-terminated. When the terminator is the last byte buffered, idx
          // reaches the end and the code waits for more data.
          while (idx < buffer.length && buffer[idx++] != 0) {}

          if (idx >= buffer.length) {
            if (hasTag) {
              successful[0] = false;
            }
            return data;
          }

        }

        // FCOMMENT
        if ((flg & 0x10) != 0) {

          while (idx < buffer.length && buffer[idx++] != 0) {}

          if (idx >= buffer.length) {
            if (hasTag) {
              successful[0] = false;
            }
            return data;
          }

        }

        // FHCRC
        if ((flg & 2) != 0) {

          if (idx + 2 > buffer.length) {
            if (hasTag) {
              successful[0] = false;
            }
            return data;
          }

          // The header CRC is skipped without being checked.
          idx++;
          idx++;
        }

        gzipHeaderParsed = true;

        // Whatever follows the header in the buffered bytes is the start of the compressed stream.
        data = ByteUtils.copyRange(buffer, idx, buffer.length - idx);

        gzipInputBuffer.clear();

      }

      gzipDecoder.setInput(data, 0, data.length);

      do {

        int count = gzipDecoder.inflate(decodeBlock, 0, decodeBlock.length);
        decodedBuffer.write(decodeBlock, 0, count);

      } while (gzipDecoder.getAvailableOut() > 0);

      // Everything inflated from this input is returned, and the buffer is reset for the next
      // call.
      data = decodedBuffer.toByteArray();
      decodedBuffer.reset();

    }

    return data;

  }

  /**
  * Receives the HTTP/2 response events: 0 header, 1 end of headers, 2 body data, 3 end of response.
  */
  public void onHttp2Event(int type, Object value) {

    if (type == 0) {

      String name = (String) ((Vector) value).get(0);
      String headerValue = (String) ((Vector) value).get(1);

      // HTTP/2 header lines are kept as "name:value" with no space, plus CRLF.
      byte[] temp = ByteUtils.toBytes(name + ":" + headerValue);
      responseHeaderBuffer.append(temp).put(crlfBytes);

      if (logLevel >= 3) {
        logHeader(ByteUtils.toLogText(temp), "ResponseHeaders");
      }
      processResponseHeader(name, headerValue);

    } else if (type == 1) {

      logRequestInfo("Response: " + statusLine2, "Info");

      int statusCode = Integer.parseInt(getStatusCode(statusLine2).trim());

      authChallenged = statusCode == 401 || statusCode == 407;

      if (transferMode == 1 && contentLength2 == 0L || statusCode == 204 || statusCode == 304 || statusCode == 101) {
        responseState = 3;
      }

      if (redirectLocation.length() == 0) {

        boolean hasOutput = hasOutput();

        // Here only 200 and 206 go to the output; all other statuses are kept in memory unless a
        // range was requested.
        if (statusCode != 200 && statusCode != 206 && range.length() == 0) {
          hasOutput = false;
        }

        if (hasOutput) {

          bodyMode = 2;

          if (outputPath.length() != 0) {
            try {
              openFile(getOutputFileLength());
            } catch (ApiException ex) {
              setLastError(ex);
              reportError(ex);
            }
          }

        } else {

          bodyMode = 1;

        }

        fireStartTransfer(1);
      }

    } else if (type == 2) {

      byte[] rawTemp = (byte[]) value;

      if (redirectLocation.length() == 0) {

        int bodySize = rawTemp.length;

        byte[] raw2 = decompress(rawTemp, null);

        int written = raw2.length;

        if (bodyMode == 1 && transferredDataLimit > 0L) {
          written = Math.min(written, (int) (transferredDataLimit - bytesTransferred));
        }

        if (logLevel >= 3) {
          logHeader(ByteUtils.toLogText(raw2), "ResponseBody");
        }

        bytesTransferred += bodySize;

        if (bodyMode == 1) {

          if (written > 0) {
            responseBodyBuffer.write(raw2, 0, written);
          }

          if (!authChallenged) {
            fireTransfer(1, bytesTransferred, raw2);
          }

        } else if (bodyMode == 2) {

          try {

            writeAndTerminate(raw2, 0, written, emptyBytes);

            if (!authChallenged) {
              fireTransfer(1, bytesTransferred, emptyBytes);
            }

          } catch (ApiException e) {

            bodyMode = 0;
            setLastError(e);
            reportError(e);

          }

        }

      } else {

        // While a redirect is pending the data is only counted.
        bytesTransferred += rawTemp.length;

      }

    } else if (type == 3) {

      responseState = 4;
      logRequestInfo("Response Received", "Info");
      logInfo("Response:" + statusLine2 + ", " + getTransferredData().length + " Bytes Transferred");

    }

  }

  /**
   * Called after body data. For a fixed length it ends the body at 0 remaining (state 3, back to
   * line mode) or shrinks the next read to what is left. For a finished chunk it returns to line
   * mode for the next size line. A redirect body ends once the bytes counted reach the remaining
   * length.
   */
  private void advanceBodyState() {

    switch (transferMode) {

      case 1:
        if (contentLength2 == 0L) {
          responseState = 3;
          setResponseFlag(true, 0L);
        } else if (contentLength2 < getMaxLineLength()) {
          setResponseFlag(false, contentLength2);
        }

        if (redirectLocation.length() > 0 && bytesTransferred >= contentLength2) {
          responseState = 3;
        }
        break;

      case 3:
        if (contentLength2 == 0L) {
          transferMode = 2;
          setResponseFlag(true, 0L);
          break;
        }

        if (contentLength2 < getMaxLineLength()) {
          setResponseFlag(false, contentLength2);
        }
        break;

      default:
        break;
    }

  }

  /**
   * Reconfigures the inherited reader with auto-flush off, then restores the previous flag. Line
   * mode uses CRLF as the delimiter; otherwise the length sets the next read size and is narrowed
   * to int.
   */
  protected void setResponseFlag(boolean lineMode, long length) {

    boolean wasAwaiting = isAutoFlush();
    setAutoFlush(false);
    setSingleLineMode(lineMode);
    setSendBuffer(lineMode ? crlfBytes : emptyBytes);
    setMaxLineLength((int) length);
    setAutoFlush(wasAwaiting);

  }

  protected void resetConnection() {
    resetRequestState();
  }

  /**
   * Returns the current file size as the open offset only when appending to an existing file;
   * otherwise 0, so the file is written from the start.
   */
  private long getOutputFileLength() {

    if (appendToFile) {
      try {
        File of = new File(outputPath);
        return of.exists() ? of.length() : 0L;
      } catch (Exception e) {
        return 0L;
      }
    }

    return 0L;
  }

  /**
   * Clears the URL, request headers, body, credentials (proxy ones too), cookies, response
   * headers, digest state and HTTP/2 session. authHeaderSeen stays true for NTLM and Negotiate so
   * "Connection: close" is still left out.
   */
  private void resetRequestState() {

    port = defaultPort;
    scheme = defaultScheme;
    postData = emptyBytes;
    requestUri = "";
    range = "";
    redirectLocation = "";
    requestUriOverride = "";
    outputPath = "";
    inputPath = "";
    statusLine2 = "";
    otherHeaders = "";
    pragma = "";
    referer = "";
    ifModifiedSince = "";
    fromHeader = "";
    acceptHeader = "";
    returnedContentType = "";
    contentType = "";
    path = "";
    host = "";
    fullUrl = "";

    //Reset the digest calculators
    digestAuth2.reset();
    proxyDigestAuth.reset();

    // Auth Flags
    authHeaderSeen = authScheme == 4 || authScheme == 5;
    proxyAuthHeader = "";
    serverAuthHeader = "";
    ntlmToken = "";
    authAttempts = 0;
    proxySettings.setUsername("");
    proxySettings.setPassword("");
    proxySettings.authHeader = "";
    authorizationHeader = "";
    password = "";
    username = "";

    cookies.clear();
    responseHeaders.clear();
    http2Client.reset();
    resetTransferState();
  }

  private void resetTransferState() {

    gzipDecoder = null;
    encodingType = -1;
    decodedBuffer = null;
    decodeBlock = emptyBytes;
    gzipHeaderParsed = false;
    gzipInputBuffer.clear();

  }

  /**
   * Clears the per-attempt body counters and modes and any trace after the inherited timer reset.
   */
  @Override
  void resetTimers() {

    super.resetTimers();

    contentLength2 = 0L;
    bytesTransferred = 0L;
    transferMode = 0;
    bodyMode = 0;

    if (transferTrace != null) {
      transferTrace.clear();
    }

  }

  public boolean isIdle() {
    return action == 0;
  }

  private boolean handleRedirect(int redirectsLeft) throws ApiException {

    if (redirectLocation.length() != 0) {

      boolean isRedirect;

      switch (followRedirects) {

        case 1:
          isRedirect = true;
          break;

        case 2: {
          // Only follow when the scheme stays the same
          String[] newScheme = {scheme};
          String[] newHost = {host};
          int[] newPort = {port};
          String[] newPath = {path};
          String[] newUser = {username};
          String[] newPassword = {password};
          parseUrl(redirectLocation, newScheme, newHost, newPath, newUser, newPassword, newPort, true);

          isRedirect = scheme.equalsIgnoreCase(newScheme[0]);
          break;
        }

        default:
          isRedirect = false;
          break;
      }

      if (isRedirect) {

        if (redirectsLeft > 0) {

          boolean[] accept = {true};

          fireRedirect(redirectLocation, accept);

          if (accept[0]) {
            setLastError(null);
            // Switches to the new URL as a redirect, which resolves relative locations against the
            // current path.
            setUrlInternal(redirectLocation, true);
            doEvents();
          }

          return accept[0];

        }

        setLastError(null);
        setLastError(new ApiException(310, "There were too many redirects."));
        return false;
      }

    } else { // No Location header was found.

      String currentStatus = "";

      try {
        currentStatus = getStatusCode(statusLine2);
      } catch (Exception e) { }

      if (followRedirects != 0 && (action == 1 || action == 3 || action == 2) && currentStatus.startsWith("3")
          && !currentStatus.equals("304") && !currentStatus.equals("305")) {

        setLastError(null);
        setLastError(new ApiException(151, "HTTP protocol error. Expected header 'redirectlocation' was not found."));

      }

    }

    return false;
  }

  /**
   * Returns true when the stored challenge can be answered by another attempt, by clearing
   * lastError. A server challenge takes precedence over a proxy one. Digest retries only on the
   * first attempt. NTLM and Negotiate retry on the same connection for the server, and reconnect
   * for a proxy only when it sends Proxy-Connection: close.
   */
  private boolean handleAuthChallenge(boolean[] shouldReconnect2) throws ApiException {

    if (serverAuthHeader.length() != 0 || proxyAuthHeader.length() != 0) {

      boolean isProxy = serverAuthHeader.length() == 0;
      String currentAuth = isProxy ? proxyAuthHeader.toLowerCase() : serverAuthHeader.toLowerCase();

      switch (isProxy ? proxySettings.getProxyType() : authScheme) {

        case 1:
          if (currentAuth.startsWith("digest") && authAttempts == 0) {
            setLastError(null);
          }
          break;

        case 4:
        case 5:
          if (!currentAuth.startsWith("ntlm") && !currentAuth.startsWith("negotiate")) {
            break;
          }

          if (isProxy) {

            if (proxySettings.authHeader.length() == 0 || ntlmToken.length() != 0) {
              setLastError(null);
            }

            HeaderField connection = HttpHeaders.findHeader(responseHeaders, "Proxy-Connection");
            shouldReconnect2[0] = connection != null && ByteUtils.equalsNoCase(connection.getValue(), "close");
            break;
          }

          // A header was already sent and no new token arrived, so the handshake cannot continue
          // and the error stays.
          if (authorizationHeader.length() != 0 && ntlmToken.length() == 0) {
            break;
          }

          setLastError(null);
          shouldReconnect2[0] = false;
          break;

        default:
          break;
      }
    }

    return lastError == null;

  }

  /**
   * Clears authAttempts in the finally block, so every action starts its handshakes from scratch.
   */
  public void performAction(int actionType) throws ApiException {
    try {
      executeAction(actionType);
    } finally {
      authAttempts = 0;
    }
  }

  /**
   * Runs one action as a loop of attempts. Each attempt resets the response state, rebuilds auth
   * headers and sends the request, catching errors into lastError. After that it decides whether a
   * redirect or auth retry repeats the loop and whether the connection is dropped. The finally
   * block restores the idle state, and throwLastError raises whatever error remains.
   */
  public void executeAction(int actionType) throws ApiException {

    // Action 0 only calls connect(false) and is allowed while busy.
    if (actionType == 0) {
      connect(false);
      return;
    }

    if (action != 0) {  // Must be idle to process these actions.
      throw new ApiException(143, "Busy performing other action.");
    }

    logRequestInfo("URL: " + getFullUrl(), "Info");

    action = actionType;

    // Redirect budget for this action, decremented on each redirect that is followed.
    int mRedirects = maxRedirects;

    boolean useStream = false;

    try {

      boolean shouldReconnect;

      do {

        resetTimers();

        responseHeaders.clear();

        resetTransferState();

        statusLine2 = "";
        redirectLocation = "";
        returnedContentType = "";

        responseState = 0;

        responseHeaderBuffer.clear();
        responseBodyBuffer.clear();

        try {

          if (action != 4) {
            prepareAuth(true);
            setupProxyAuth();
          }

          // A challenge was recorded but no credentials produced a header, so error 160 is stored
          // without sending again.
          if (action != 4 && serverAuthHeader.length() > 0 && authorizationHeader.length() == 0) {

            setLastError(new ApiException(160,
                "Server requires authentication but valid authorization credentials could not be found."));

          } else if (action != 4 && proxyAuthHeader.length() > 0 && proxySettings.authHeader.length() == 0) {

            setLastError(new ApiException(160,
                "Server requires proxy authentication but valid proxy authorization credentials could not be found."));

          } else {

            switch (action) {

              case 1:
                executeRequest("GET", false);
                break;
              case 2:
                executeRequest("POST", true);
                break;
              case 3:
                executeRequest("HEAD", false);
                break;
              case 4:
                resetConnection();
                return;
              case 5:
                executeRequest("PUT", true);
                break;
              case 6:
                executeRequest("DELETE", false);
                break;
              default:
                break;
            }
          }

        } catch (ApiException e) {
          // Send errors are stored rather than thrown so the redirect and auth logic below can
          // inspect them.
          setLastError(new ApiException(e));
        }

        // Negotiate with NTLM fallback: seed or switch the challenge between attempts.
        if (allowNtlmFallback && getAuthScheme() == 5) {

          // With no error and no header yet, a 157 error and a "negotiate" challenge are stored so
          // the retry path below sends Negotiate. After more than one failed Negotiate attempt the
          // state is reset to a fresh NTLM handshake, which prepareAuth then builds as NTLM.
          boolean noError = lastError == null;
          boolean noAuthorization = ByteUtils.isEmpty(authorizationHeader);

          if (noError) {

            if (noAuthorization) {
              setLastError(new ApiException(157, "Mocked pending exception for negotiate"));
              if (ByteUtils.isEmpty(serverAuthHeader)) {
                serverAuthHeader = "negotiate";
              }
            }

          } else if (ByteUtils.isEmpty(authorizationHeader) && authAttempts == 0) {

            if (ByteUtils.isEmpty(serverAuthHeader)) {
              serverAuthHeader = "negotiate";
            }

          } else if (serverAuthHeader.toLowerCase().contains("negotiate")) {

            if (authAttempts > 1) {

              authAttempts = 0;
              authorizationHeader = "";
              serverAuthHeader = "ntlm";
              ntlmScheme = "NTLM";
              ntlmToken = "";

            }

          } else if (serverAuthHeader.toLowerCase().contains("ntlm")) {
          }

        }

        // Keep-alive is dropped for this attempt when the response says "Connection: close".
        boolean keepAlive2 = keepAlive;
        if (keepAlive2) {
          HeaderField connection = HttpHeaders.findHeader(responseHeaders, "Connection");
          keepAlive2 = connection == null || !ByteUtils.equalsNoCase(connection.getValue(), "close");
        }
        boolean[] shouldReconnect2 = {!keepAlive2};

        shouldReconnect = false;
        boolean authRetry = false;

        if (lastError != null) {
          // Errors 151, 157 and 32000 may be a redirect or a challenge and are checked in that
          // order; a timeout (201) always drops the connection.
          switch (lastError.getCode()) {

            case 151:
            case 157:
            case 32000:
              if (handleRedirect(mRedirects)) {
                mRedirects--;
                authAttempts = 0;
                shouldReconnect = true;
                break;
              }

              if (handleAuthChallenge(shouldReconnect2)) {
                authAttempts++;
                shouldReconnect = true;
                authRetry = true;
              }
              break;

            case 201:
              shouldReconnect2[0] = true;
              break;

            default:
              break;
          }
        }

        // useStream marks that the loop waits for the connection to close before continuing.
        useStream = !keepAlive2 && !shouldReconnect2[0] && !authRetry;

        if (shouldReconnect2[0]) {
          // The connection is dropped and waited for whenever it is not reused.
          connectInternal(false, false);
          useStream = true;
        }

        if (useStream) {
          // Wait until the connection is fully closed.
          while (isConnected() || firewall != null && firewall.isConnected()) {
            doEvents();
          }
        }

      } while (shouldReconnect);

    } finally {

      if (useStream) {
        while (isConnected() || firewall != null && firewall.isConnected()) {
          doEvents();
        }
      }

      // Runs even on exceptions: the object returns to idle and per-action challenge and redirect
      // state is cleared.
      action = 0;

      releaseResources();

      redirectLocation = "";
      serverAuthHeader = "";
      proxyAuthHeader = "";

      resetTransferState();

      resetProgress();

    }

    throwLastError();
  }

  /**
  * The full URL: includes scheme, host, port and path.
  */
  public String getFullUrl() {
    return fullUrl;
  }

  public void setUrl(String value) {
    setUrlInternal(value, false);
  }

  /**
   * Parses a URL or a redirect location into the connection fields. An empty value resets them to
   * defaults. Redirects start from the current scheme, host, port and path so relative locations
   * resolve; plain URLs start from the default port and scheme. A change of scheme, host or port
   * drops the connection, digest state is reset, and the auth header is rebuilt.
   */
  private void setUrlInternal(String value, boolean isRedirect) {

    int[] port2 = {0};
    String[] scheme2 = {""};
    String[] host2 = {""};
    String[] path2 = {""};
    String[] username2 = {""};
    String[] password2 = {""};

    String oldHost = host;
    int oldPort = port;

    if (value.length() == 0) {

      fullUrl = "";
      scheme = defaultScheme;
      host = "";
      port = defaultPort;
      path = "";
      username = "";
      password = "";
      return;

    }

    if (isRedirect) {

      // Redirecting to exactly the current URL drops the connection and fails unless
      // allowIdenticalRedirect is set.
      if (!allowIdenticalRedirect && value.equals(fullUrl)) {

        connectInternal(false, false);
        throw new ApiException(151, "Attempting to redirect to identical URL.  Aborting connection.");

      }

      // Defaults for a relative location
      scheme2[0] = scheme;
      host2[0] = host;
      port2[0] = port;
      path2[0] = path;

    } else {

      String oVal = value.toUpperCase();

      if (oVal.startsWith(schemeHttp + ":")) {
        defaultPort = 80;
      } else if (oVal.startsWith(schemeHttps + ":")) {
        defaultPort = 443;
      }

      port2[0] = defaultPort;
      scheme2[0] = defaultScheme;

    }

    fullUrl = value;

    parseUrl(value, scheme2, host2, path2, username2, password2, port2, isRedirect);

    path = path2[0];

    // A different scheme, host or port cannot reuse the open connection.
    if (!scheme.equalsIgnoreCase(scheme2[0]) || !host.equalsIgnoreCase(host2[0]) || port != port2[0]) {
      connectInternal(false, false);
    }

    if (scheme2[0].length() > 0) {
      scheme = scheme2[0];
    }

    if (host2[0].length() > 0) {
      host = host2[0];
    }

    if (port2[0] != 0) {
      port = port2[0];
    }

    digestAuth2.reset();
    proxyDigestAuth.reset();

    scheme = scheme2[0];
    host = host2[0];
    port = port2[0];

    // User info in the URL always wins. On redirects under mode 2 the credentials are replaced by
    // those in the location, usually empty; mode 1 keeps them.
    if (isRedirect && followRedirects != 1 || username2[0].length() > 0 || password2[0].length() > 0) {
      username = username2[0];
      password = password2[0];
    }

    // A new host or port, on a non-redirect URL, purges cookies.
    if (!isRedirect && (port != oldPort || !host.equalsIgnoreCase(oldHost))) {
      purgeExpiredCookies();
    }

    prepareAuth(false);

    authAttempts = 0;
  }

  private void parseUrl(String value, String[] scheme2, String[] host2, String[] path2, String[] username2, String[] password2, int[] port2, boolean isRedirect) {

    String query = "";
    String bracketBlock = null;

    // Handle a bracketed (IPv6) host
    int lbPos = value.indexOf("[");

    if (lbPos > -1) {

      String firstSegment = value.substring(0, lbPos).trim();

      if (firstSegment.endsWith("://") || firstSegment.length() == 0) {

        int rbPos = value.indexOf("]", lbPos);
        bracketBlock = value.substring(lbPos, rbPos + 1);
        value = value.substring(0, lbPos) + value.substring(rbPos + 1);

      }

    }

    // Handle Query String ( ? )
    int qPos = value.indexOf("?");

    if (qPos > -1) {
      query = value.substring(qPos + 1);
      value = value.substring(0, qPos);
    }

    // Handle scheme ://
    int spos = value.indexOf("://");

    if (spos > -1) {

      String detectedScheme = scheme2[0] = value.substring(0, spos);

      if (detectedScheme.equalsIgnoreCase(schemeHttp)) {
        port2[0] = 80;
      } else if (detectedScheme.equalsIgnoreCase(schemeHttps)) {
        port2[0] = 443;
      }

      // Cut out the scheme
      value = value.substring(spos + 3);

      path2[0] = "";

    }

    // A relative location resolves against the current path: "/x" replaces it, while "c" or "./c"
    // with path "/a/b" keeps "/a/" and gives "/a/c".
    if (spos < 0 && isRedirect) {
      // Relative redirect location

      if (value.charAt(0) == '/') {

        path2[0] = value;

      } else {

        if (value.charAt(0) == '.' && value.charAt(1) == '/') {
          value = value.substring(2);
        }

        int pIdx;
        for (pIdx = path2[0].length(); pIdx > 0 && path2[0].charAt(pIdx - 1) != '/'; pIdx--) {}

        if (pIdx == 0) {
          path2[0] = "/" + value;
        } else {
          path2[0] = path2[0].substring(0, pIdx) + value;
        }

      }

    } else {

      int ppos = value.indexOf("/");

      if (ppos > -1) {
        path2[0] = value.substring(ppos);
        value = value.substring(0, ppos);
      }

      // Handle port; skip a colon that belongs to the user info
      int portPos = value.indexOf(":");

      if (portPos > -1 && value.indexOf("@", portPos) > -1) {
        portPos = value.indexOf(":", portPos + 1);
      }

      if (portPos > -1) {
        port2[0] = Integer.parseInt(value.substring(portPos + 1).trim());
        value = value.substring(0, portPos);
      }

      // Handle USERNAME:PASSWORD
      host2[0] = value;

      int mailPos = value.indexOf("@");

      if (mailPos > -1) {

        host2[0] = value.substring(mailPos + 1);
        String userpassword = value.substring(0, mailPos);
        int userPos = userpassword.indexOf(":");

        if (userPos > -1) {
          password2[0] = userpassword.substring(userPos + 1);
          userpassword = userpassword.substring(0, userPos);
        }

        username2[0] = userpassword;

      }

    }

    if (bracketBlock != null) {
      host2[0] = bracketBlock;
      setUseIpv6(true);
    }

    boolean encode = isRedirect ? encodeRedirectLocation : encodeUrl;

    // An empty path becomes "/", so the request line always has a target.
    if (path2[0].length() == 0) {
      path2[0] = "/";
    }

    // Encoding uses encodeRedirectLocation for redirects and encodeUrl otherwise; the query is
    // encoded only when encodeQueryString is set.
    if (encode) {
      if (path2[0].length() > 0) {
        path2[0] = encodeUrlPart(path2[0], false);
      }

      if (query.length() > 0 && encodeQueryString) {
        query = encodeUrlPart(query, true);
      }
    }

    if (query.length() > 0) {
      path2[0] = path2[0] + "?" + query;
    }

  }

  /**
   * The shared encoder gets different '/' and '=' settings for a path than for a query before each
   * run.
   */
  protected String encodeUrlPart(String sp, boolean isQuery) {
    urlEncoder.setEncodeChar('/', !isQuery);
    urlEncoder.setEncodeChar('=', isQuery);

    urlEncoder.setInput(ByteUtils.toAsciiBytes(sp));
    urlEncoder.finish();

    return ByteUtils.toText(urlEncoder.getResult());
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getPath() {
    return path;
  }

  public ProxySettings2 getProxySettings() {
    return proxySettings;
  }

  public void setProxySettings(ProxySettings2 proxySettings) {
    this.proxySettings = proxySettings;
  }

  /**
   * One-line forwarders to inherited members; go by what they call, e.g. setEventHandler sets the
   * client certificate that the platform trust check compares keys against.
   */
  public void setFirewallSettings(FirewallSettings value) { setFirewall(value); }

  public void setProgressHandler(CertificateWrapper value) { setLocalCertificate(value); }

  public void setEventHandler(CertificateWrapper value) { setClientCertificate(value); }

  public CertificateWrapper getCurrentHandle() { return getSslSession(); }

  public void interrupt() throws ApiException { close(); }

  /**
  * The POST data.
  */
  public byte[] getPostData() {
    return postData;
  }

  public void setPostData(byte[] data) {
    postData = ByteUtils.copyBytes(data);
  }

  public void setPostDataRange(byte[] value, int offset, int length) {
    postData = ByteUtils.copyRange(value, offset, length);
  }

  /**
  * In a POST, this is the value of the Content-Type header.
  */
  public String getContentType() {
    return contentType;
  }

  public void setContentType(String value) {
    contentType = (value == null) ? "" : value;
  }

  /**
  * The actual content type of the data returned from the server.
  */
  public String getReturnedContentType() {
    return returnedContentType;
  }

  public boolean isTransferTraceEnabled() {
    return transferTrace != null;
  }

  /**
   * Turning the trace on starts an empty buffer and turning it off discards it.
   */
  public void setTransferTrace(boolean value) {
    if (value) {
      transferTrace = new ByteArrayBuilder();
    } else {
      transferTrace = null;
    }
  }

  public String getTransferTrace() {
    if (transferTrace == null) {
      return "";
    }
    return ByteUtils.toText(transferTrace.toByteArray());
  }

  public boolean isAllowCompression() {
    return allowCompression;
  }

  public void setAllowCompression(boolean value) {
    allowCompression = value;
  }

  public boolean isUseChunked() {
    return useChunked;
  }

  public void setUseChunked(boolean value) {
    useChunked = value;
  }

  /**
   * Rebuilds the header from the current scheme and credentials before returning it, e.g. Basic
   * from username and password.
   */
  public String getAuthorization() {
    prepareAuth(false);
    return authorizationHeader;
  }

  /**
   * Returns a run of 'x' as long as the input, e.g. six characters give "xxxxxx", so logs show
   * only the length.
   */
  private String maskPassword(String password) {
    FlexBuffer flexBuf = new FlexBuffer();
    flexBuf.fill(password.length(), 'x');
    return flexBuf.toText();
  }

  /**
   * Builds proxySettings.authHeader for the proxy type: 0 Basic whenever credentials exist, 1
   * Digest only after a Proxy-Authenticate challenge, 4 NTLM and 5 Negotiate after a challenge
   * unless proxyAuthenticateAfterHeader is off. Other types leave the header as it was.
   */
  private void setupProxyAuth() {

    String logInfo = "";

    switch (proxySettings.getProxyType()) {

      case 0:
        proxySettings.authHeader = "";
        if (proxySettings.getUsername().length() == 0 && proxySettings.getPassword().length() == 0) {
          break;
        }
        logInfo = proxySettings.getTypeName();
        logRequestInfo("Proxy AuthScheme: " + logInfo, "Info");
        // user "u" and password "p" give "Basic dTpw", the Base64 of "u:p".
        proxySettings.authHeader = "Basic " + ByteUtils.encodeBase64(1, proxySettings.getUsername() + ":" + proxySettings.getPassword());
        break;

      case 1:
        proxySettings.authHeader = "";
        if (proxySettings.getUsername().length() == 0 && proxySettings.getPassword().length() == 0 || proxyAuthHeader.length() <= 0) {
          break;
        }
        logInfo = proxySettings.getTypeName();
        logRequestInfo("Proxy AuthScheme: " + logInfo, "Info");
        proxyDigestAuth.setCredentials(proxySettings.getUsername(), proxySettings.getPassword());
        proxyDigestAuth.setRequest(requestUri, getPath(), getPostData());
        proxySettings.authHeader = proxyDigestAuth.buildAuthorizationHeader();
        break;

      case 4:
        proxySettings.authHeader = "";
        if (proxyAuthenticateAfterHeader && proxyAuthHeader.length() == 0) {
          break;
        }

        logInfo = proxySettings.getTypeName();
        logRequestInfo("Proxy AuthScheme: " + logInfo, "Info");
        proxySettings.authHeader = ntlmScheme + " " + computeNtlmResponse(ntlmScheme, proxySettings.getUsername(), proxySettings.getPassword(), host, ntlmToken);
        logRequestInfo(getNtlmDomain(), "ProxyRequest");
        break;

      case 5: {
        proxySettings.authHeader = "";
        if (proxyAuthenticateAfterHeader && proxyAuthHeader.length() == 0) {
          break;
        }

        logInfo = proxySettings.getTypeName();
        logRequestInfo("Proxy AuthScheme: " + logInfo, "Info");

        // Without a configured SPN the service name is "HTTP/" followed by the host.
        String hostInfo = proxySettings.getKerberosSpn();
        if (ByteUtils.isEmpty(hostInfo)) {
          hostInfo = "HTTP/" + host;
        }

        // The proxy's Kerberos settings apply only while building its token.
        String saveModuleOpts = this.kerberosModuleOptions;
        String saveRealm = this.kerberosRealm;
        String saveKdc = this.kerberosKdc;
        boolean saveAutoProps = this.autoSetKerberosProps;

        try {

          this.kerberosModuleOptions = proxySettings.getKerberosModuleOptions();
          this.kerberosRealm = proxySettings.getKerberosRealm();
          this.kerberosKdc = proxySettings.getKerberosKdc();
          this.autoSetKerberosProps = proxySettings.isAutoSetKerberosProps();

          proxySettings.authHeader = "Negotiate " + computeNtlmResponse("Negotiate", proxySettings.getUsername(), proxySettings.getPassword(), hostInfo, ntlmToken);

        } finally {

          // The connection's own Kerberos settings are restored even when building the token
          // throws.
          this.kerberosModuleOptions = saveModuleOpts;
          this.kerberosRealm = saveRealm;
          this.kerberosKdc = saveKdc;
          this.autoSetKerberosProps = saveAutoProps;

        }

        logRequestInfo(getNtlmDomain(), "ProxyRequest");
        break;
      }

      default:
        break;

    }

    if (!ByteUtils.isEmpty(logInfo)) {

      logRequestInfo("Proxy Authorization: " + maskPassword(proxySettings.authHeader), "Info");
      logRequestInfo("Authenticating to Proxy: Server '" + proxySettings.getHost() + "' on port " + proxySettings.getPort() + " with AuthScheme " + logInfo
          + ". User:'" + proxySettings.getUsername() + "', Password:'" + maskPassword(proxySettings.getPassword()) + "'", "Info");

    }

  }

  /**
   * Builds authorizationHeader for authScheme: Basic is sent up front whenever credentials exist,
   * Digest only after a challenge, and NTLM and Negotiate after a challenge unless
   * authenticateAfterHeader is off. Schemes without a case, such as 2, keep a header set through
   * setAuthorization.
   */
  private void prepareAuth(boolean logDetails) {

    negotiateDone = false;

    int effectiveFlag = authScheme;

    // Negotiate falls back to NTLM once the server offered NTLM
    if (allowNtlmFallback && effectiveFlag == 5 && serverAuthHeader.toLowerCase().indexOf("ntlm") > -1) {
      effectiveFlag = 4;
    }

    switch (effectiveFlag) {

      case 0:
        authorizationHeader = "";

        if (username.length() == 0 && password.length() == 0) {
          break;
        }

        if (logDetails) {
          logRequestInfo("AuthScheme: Basic", "Info");
        }

        authorizationHeader = "Basic " + ByteUtils.encodeBase64(1, username + ":" + password);
        break;

      case 1:
        authorizationHeader = "";
        if (username.length() == 0 && password.length() == 0 || serverAuthHeader.length() <= 0) {
          break;
        }

        if (logDetails) {
          logRequestInfo("AuthScheme: Digest", "Info");
        }

        digestAuth2.setCredentials(username, password);
        digestAuth2.setRequest(requestUri, getPath(), getPostData());
        authorizationHeader = digestAuth2.buildAuthorizationHeader();
        break;

      case 4:
        authorizationHeader = "";
        if (authenticateAfterHeader && serverAuthHeader.length() <= 0) {
          break;
        }

        if (logDetails) {
          logRequestInfo("AuthScheme: NTLM", "Info");
        }

        authorizationHeader = ntlmScheme + " " + computeNtlmResponse(ntlmScheme, username, password, host, ntlmToken);

        if (logDetails) {
          logRequestInfo(getNtlmDomain(), "Info");
        }
        break;

      case 5: {
        authorizationHeader = "";
        if (authenticateAfterHeader && serverAuthHeader.length() <= 0) {
          break;
        }

        if (logDetails) {
          logRequestInfo("AuthScheme: Negotiate", "Info");
        }

        String hostInfo = getKerberosSpn();
        if (hostInfo == null || hostInfo.length() == 0) {
          hostInfo = "HTTP/" + host;
        }

        authorizationHeader = computeNtlmResponse("Negotiate", username, password, hostInfo, ntlmToken);

        if (logDetails) {
          logRequestInfo(getNtlmDomain(), "Info");
        }

        // When the Negotiate token is an NTLM message, shouldSendBody lets the body go with this
        // request.
        negotiateDone = NtlmAuthenticator.isNtlmMessage(authorizationHeader);

        authorizationHeader = "Negotiate " + authorizationHeader;
        break;
      }

      default:
        break;
    }

    if (logDetails) {
      logRequestInfo("Authorization: " + maskPassword(authorizationHeader), "Info");
    }

  }

  /**
  * The username used in authentication.
  */
  public String getUsername() {
    return username;
  }

  public void setUsername(String value) {
    username = ByteUtils.copyText(value);
  }

  /**
  * The password used in authentication.
  */
  public String getPassword() {
    return password;
  }

  public void setPassword(String value) {
    password = ByteUtils.copyText(value);
  }

  /**
   * Forces authScheme to 2 unless it is already 2 or 6; prepareAuth has no case for these, so the
   * header survives later rebuilds.
   */
  public void setAuthorization(String value) {
    authorizationHeader = ByteUtils.copyText(value);

    if (authScheme != 2 && authScheme != 6) {
      authScheme = 2;
    }

  }

  public int getAuthScheme() {
    return authScheme;
  }

  /**
   * Changing the scheme clears the header and credentials; NTLM and Negotiate also set
   * authHeaderSeen.
   */
  public void setAuthScheme(int value) throws ApiException {

    if (authScheme != value) {

      authScheme = value;

      authorizationHeader = "";

      password = "";
      username = "";

    }
    authHeaderSeen = authScheme == 4 || authScheme == 5;

  }

  /**
  * The From header for e-mail address.
  */
  public String getFrom() {
    return fromHeader;
  }

  public void setFrom(String value) {
    fromHeader = (value == null) ? "" : value;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String value) {
    userAgent = (value == null) ? "" : value;
  }

  /**
  * If set, server will not return the requested resource if it is older
  * than this date
  */
  public String getIfModifiedSince() {
    return ifModifiedSince;
  }

  public void setIfModifiedSince(String value) {
    ifModifiedSince = (value == null) ? "" : value;
  }

  /**
  * The URL of the referring page.
  */
  public String getReferer() {
    return referer;
  }

  public void setReferer(String value) {
    referer = (value == null) ? "" : value;
  }

  /**
  * The media types sent in the Accept header.
  */
  public String getAccept() {
    return acceptHeader;
  }

  public void setAccept(String value) {
    acceptHeader = (value == null) ? "" : value;
  }

  /**
  * The value sent in the Pragma header.
  */
  public String getPragma() {
    return pragma;
  }

  public void setPragma(String value) {
    pragma = (value == null) ? "" : value;
  }

  /**
  * Any other headers needed.  Separate multiple headers via CrLf.
  */
  public String getOtherHeaders() {
    return otherHeaders;
  }

  public void setOtherHeaders(String value) {
    otherHeaders = headerOf(value);
  }

  /**
  * The status line returned from the server is available in this property.
  */
  public String getStatusLine() {
    return statusLine2;
  }

  /**
   * Parses the code of the last status line; an empty status line raises error 151.
   */
  public int getStatusCode() { return Integer.parseInt(getStatusCode(statusLine2).trim()); }

  public String getLocalFile() { return getOutputPath(); }

  public void setLocalFile(String path) { setOutputPath(path); }

  public boolean isUsePlatformClient() {
    return usePlatformClient;
  }

  public void setUsePlatformClient(boolean value) {
    usePlatformClient = value;
  }

  /**
  * The HTTP version to use on the first line of the request.
  */
  public String getHttpVersion() {
    return httpVersion;
  }

  /**
  * Validates the HTTP version; only 1.0, 1.1 and 2.0 are accepted.
  */
  public void validateHttpVersion(String httpVersion) {

    // Only "1.0", "1.1" and "2.0" pass; anything else, including an empty value, raises error 202.
    if (!ByteUtils.isEmpty(httpVersion) && ("1.0".equals(httpVersion) || "1.1".equals(httpVersion) || "2.0".equals(httpVersion))) {
      return;
    }
    throw new ApiException(202, "Invalid HTTP version. Please use a supported HTTP version (1.0, 1.1, 2.0).");

  }

  public void setHttpVersion(String value) {

    httpVersion = (value == null) ? "" : value;

    validateHttpVersion(value);
    // HTTP/2 needs ALPN, so "h2" is configured for the TLS handshake.
    if (httpVersion.equals("2.0")) {
      super.config("ALPNExtension=h2");
    }

  }

  public int getFollowRedirects() {
    return followRedirects;
  }

  public void setFollowRedirects(int value) {
    followRedirects = value;
  }

  /**
  * The limit to the amount of data to transfer.
  */
  public long getTransferredDataLimit() {
    return transferredDataLimit;
  }

  /**
   * Negative values become 0, which means no limit.
   */
  public void setTransferredDataLimit(long value) {
    transferredDataLimit = (value >= 0L) ? value : 0L;
  }

  /**
  * The collection of HTTP cookies.
  */
  public Vector getCookies() {
    return cookies;
  }

  public int getCookieCount() {
    return cookies.size();
  }

  public HttpCookie getCookie(int index) throws ApiException {

    ensureCookie(index);

    return (HttpCookie) cookies.elementAt(index);

  }

  /**
   * Valid indexes holding null get an empty cookie; an index out of range raises error 156.
   */
  void ensureCookie(int index) throws ApiException {

    if (index >= 0 && index < cookies.size()) {

      if (cookies.elementAt(index) == null) {
        cookies.setElementAt(new HttpCookie(), index);
      }
      return;

    }

    throw new ApiException(156, "Invalid cookie index.");

  }

  /**
  * The headers returned from the server.
  */
  public Vector getResponseHeaders() {
    return responseHeaders;
  }

  public String getRequestUriOverride() {
    return requestUriOverride;
  }

  public void setRequestUriOverride(String value) {
    requestUriOverride = ByteUtils.copyText(value);
  }

  /**
  * A byte array buffer which contains data that has been transferred.
  */
  public byte[] getTransferredData() {
    return responseBodyBuffer.toByteArray();
  }

  public String getResponseText() { return ByteUtils.toText(getTransferredData()); }

  /**
  * The headers from the last response returned from the server.
  */
  public String getTransferredHeaders() {
    return responseHeaderBuffer.toString();
  }

  public int getLogLevel() {
    return logLevel;
  }

  public void setLogLevel(int value) {
    logLevel = value;
  }

  protected void resetTransferredData() {
    responseBodyBuffer.clear();
  }

  /**
  * The length of the response body, as a Content-Length header sets it; -1 marks it unknown.
  */
  public void setContentLength(long value) {
    // Also sets the download total used for percentage events.
    contentLength2 = value;
    transferProgress[1].total = value;
  }

  /**
  * Flushes the download target: what was written to the output stream is pushed on.
  */
  public void flushOutput() {
    // A failed flush closes the output and raises error 304.
    if (outputStream != null) {
      try {
        outputStream.flush();
      } catch (IOException e) {
        closeOutput();
        throw new ApiException(304, "Cannot write to local stream.");
      }
    }
  }

  // Runs the WS-Trust SPNEGO exchange and returns the session key and token details separated by ';'.
  private String getNtlmToken() {

    NtlmAuthenticator nla = new NtlmAuthenticator(false, false, false);
    nla.setWorkstation(getLocalHost());
    nla.setNegotiate(true);

    XmlDocument2 internalXml = new XmlDocument2(null, syncObject);
    internalXml.setIgnoreNamespaces(true);

    String encodedXmlToken = ByteUtils.toBase64(nla.buildMessage("NTLM", username, "", password, "", emptyBytes, null));
    String uuidToken = ByteUtils.newUuid();
    String uuidResponse = ByteUtils.newUuid();

    String bEncXml = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">" +
        "  <s:Header>" +
        "    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>" +
        "    <a:MessageID>urn:uuid:" + uuidToken + "</a:MessageID>" +
        "    <a:ReplyTo>" +
        "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
        "    </a:ReplyTo>" +
        "    <a:To s:mustUnderstand=\"1\">" + getFullUrl() + "</a:To>" +
        "  </s:Header>" +
        "  <s:Body>" +
        "    <t:RequestSecurityToken Context=\"uuid-" + uuidResponse + "-1\" xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">" +
        "      <t:TokenType>http://schemas.xmlsoap.org/ws/2005/02/sc/sct</t:TokenType>" +
        "      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>" +
        "      <t:KeySize>256</t:KeySize>" +
        "      <t:BinaryExchange ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/trust/spnego\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" + encodedXmlToken + "</t:BinaryExchange>" +
        "    </t:RequestSecurityToken>" +
        "  </s:Body>" +
        "</s:Envelope>";

    setPostData(settings.encode(bEncXml));

    // Sends the first message and parses the reply body to extract the server's exchange token.
    performAction(2);

    internalXml.parse(settings.decode(getTransferredData()), true);

    internalXml.setXPath("/Envelope/Body/RequestSecurityTokenResponse/BinaryExchange");

    byte[] inboundToken = ByteUtils.decodeBase64(internalXml.getText());

    String encodedXmlAuthHeader = ByteUtils.toBase64(nla.buildMessage("NTLM", username, "", password, "", inboundToken, null));
    uuidToken = ByteUtils.newUuid();

    bEncXml = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">" +
        "  <s:Header>" +
        "    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RSTR/Issue</a:Action>" +
        "    <a:MessageID>urn:uuid:" + uuidToken + "</a:MessageID>" +
        "    <a:ReplyTo>" +
        "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
        "    </a:ReplyTo>" +
        "    <a:To s:mustUnderstand=\"1\">" + getFullUrl() + "</a:To>" +
        "  </s:Header>" +
        "  <s:Body>" +
        "    <t:RequestSecurityTokenResponse Context=\"uuid-" + uuidResponse + "-1\" xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"  xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
        "      <t:BinaryExchange ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/trust/spnego\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" + encodedXmlAuthHeader + "</t:BinaryExchange>" +
        "    </t:RequestSecurityTokenResponse>" +
        "  </s:Body>" +
        "</s:Envelope>";

    setPostData(settings.encode(bEncXml));

    // The second round trip returns the collection holding the proof key and security context
    // token.
    performAction(2);

    String serverInbound = settings.decode(getTransferredData());

    internalXml.resetParser();
    internalXml.parse(serverInbound, true);

    boolean[] shouldFault = {scheme.equalsIgnoreCase(schemeHttps)};

    internalXml.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedProofToken/EncryptedKey/CipherData/CipherValue");

    String result = ByteUtils.toBase64(nla.decryptSessionKey(ByteUtils.decodeBase64(internalXml.getText()), 0, shouldFault));

    internalXml.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/SecurityContextToken");

    result = result + ";" + ((XmlAttribute) internalXml.getAttributes().get(0)).getValue();

    internalXml.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/SecurityContextToken/Identifier");

    result = result + ";" + internalXml.getText();

    internalXml.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/Lifetime/Expires");

    result = result + ";" + internalXml.getText();

    internalXml.setXPath("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse");

    return result + ";" + ((XmlAttribute) internalXml.getAttributes().get(0)).getValue();

  }

  /**
   * Logging goes through logAt: info at level 1, request details at 2 and headers or bodies at 3.
   * With logLevel 2, level 3 dumps are dropped.
   */
  public void logInfo(String message) {
    logMessage(message, "Info");
  }

  public void logMessage(String message, String logLabel) {
    logAt(1, message, logLabel);
  }

  private void logHeader(String message, String logLabel) {
    logAt(3, message, logLabel);
  }

  public void logRequestInfo(String message, String logLabel) {
    logAt(2, message, logLabel);
  }

  private void logAt(int level, String message, String logLabel) {

    if (level > logLevel) {
      return;
    }

    fireLog(level, message, logLabel);

  }

  @Override
  protected void onRawData(byte[] byteData) {

    // Firewall traffic in both directions is logged at level 1, and logging errors are ignored.
    super.onRawData(byteData);

    try {
      logMessage(toDebugText(byteData), "FirewallResponse");
    } catch (Exception e) { }

  }

  @Override
  protected void sendBytes(byte[] byteData) {

    super.sendBytes(byteData);

    try {
      logMessage(toDebugText(byteData), "FirewallRequest");
    } catch (Exception e) { }

  }

  /**
   * Renders bytes for logs: control bytes other than CR and LF appear as "0x" and their hex value,
   * and all other bytes become characters.
   */
  private String toDebugText(byte[] data) {

    StringBuilder builder = new StringBuilder();

    for (int i = 0; i < data.length; i++) {

      byte ch = data[i];

      if (ch < 32 && ch != 13 && ch != 10) {
        builder.append("0x" + ByteUtils.toHex((long) ch, 1));
      } else {
        builder.append((char) ch);
      }

    }

    return builder.toString();

  }

  /**
   * Dispatches named settings. A get returns the value as text, a set applies it and returns "",
   * and unknown names go to the inherited handler. Some names only answer gets, such as
   * TransferredData, StatusLine and SentHeaders.
   */
  @Override
  protected String getOrSetProperty(ConfigEntry entry) throws ApiException {

    if (entry.matches("UsePlatformHTTPClient")) {

      if (entry.isGet()) {
        return "" + isUsePlatformClient();
      }
      setUsePlatformClient(entry.getBoolValue());

    } else if (entry.matches("HttpVersion")) {

      if (entry.isGet()) {
        return getHttpVersion();
      }
      setHttpVersion(entry.getValue());

    } else if (entry.matches("UseChunkedEncoding")) {

      if (entry.isGet()) {
        return "" + isUseChunked();
      }
      setUseChunked(entry.getBoolValue());

    } else if (entry.matches("IgnoreInvalidChunkHeaders")) {

      // accepted, no effect

    } else if (entry.matches("AllowHTTPCompression")) {

      if (entry.isGet()) {
        return "" + isAllowCompression();
      }
      setAllowCompression(entry.getBoolValue());

    } else if (entry.matches("UserAgent")) {

      if (entry.isGet()) {
        return getUserAgent();
      }
      setUserAgent(entry.getValue());

    } else if (entry.matches("Authorization")) {

      if (entry.isGet()) {
        return getAuthorization();
      }
      setAuthorization(entry.getValue());

    } else if (entry.matches("TransferredDataLimit") || entry.matches("MaxTransferredData")) {

      if (entry.isGet()) {
        return "" + transferredDataLimit;
      }
      transferredDataLimit = entry.getLongValue();

    } else if (entry.matches("TransferredData") && entry.isGet()) {

      return ByteUtils.toText(getTransferredData());

    } else if (entry.matches("TransferredHeaders") && entry.isGet()) {

      return getTransferredHeaders();

    } else if (entry.matches("StatusLine") && entry.isGet()) {

      return getStatusLine();

    } else if (entry.matches("TransferredRequest")) {

      if (entry.isGet()) {
        return "" + getTransferTrace();
      }
      // The trace is turned on only by the text "On", in any case; every other value turns it off.
      setTransferTrace(ByteUtils.equalsNoCase(entry.getRawValue(), "On"));

    } else if (entry.matches("SentHeaders") && entry.isGet()) {

      // Returns the last request header with the fields named in SecureHeaderFields masked.
      return requestBytes == null ? "" : maskHeaders(ByteUtils.toText(requestBytes), secureHeaderFields);

    } else if (entry.matches("SecureHeaderFields")) {

      if (entry.isGet()) {
        return secureHeaderFields;
      }
      secureHeaderFields = entry.getRawValue();

    } else if (entry.matches("ReturnedContentType") && entry.isGet()) {

      return getReturnedContentType();

    } else if (entry.matches("KeepAlive")) {

      if (entry.isGet()) {
        return "" + isKeepAlive();
      }
      setKeepAlive(entry.getBoolValue());

    } else if (entry.matches("ProxyAuthScheme")) {

      if (entry.isGet()) {
        return "" + proxySettings.getProxyType();
      }
      proxySettings.setProxyType(entry.getIntValue());

    } else if (entry.matches("ProxyAuthorization")) {

      if (entry.isGet()) {
        return proxySettings.getAuthHeader();
      }
      proxySettings.setAuthHeader(entry.getValue());

    } else if (entry.matches("ProxyPassword")) {

      if (entry.isGet()) {
        return proxySettings.getPassword();
      }
      proxySettings.setPassword(entry.getValue());

    } else if (entry.matches("ProxyUser")) {

      if (entry.isGet()) {
        return proxySettings.getUsername();
      }
      proxySettings.setUsername(entry.getValue());

    } else if (entry.matches("ProxyServer")) {

      if (entry.isGet()) {
        return proxySettings.getHost();
      }
      proxySettings.setHost(entry.getValue());

    } else if (entry.matches("ProxyPort")) {

      if (entry.isGet()) {
        return "" + proxySettings.getPort();
      }
      proxySettings.setPort(entry.getIntValue());

    } else if (entry.matches("ProxySSL")) {

      if (entry.isGet()) {
        return "" + proxySettings.getAuthType();
      }
      proxySettings.setAuthType(entry.getIntValue());

    } else if (entry.matches("ProxyKerberosSPN")) {

      if (entry.isGet()) {
        return proxySettings.getKerberosSpn();
      }
      proxySettings.setKerberosSpn(entry.getValue());

    } else if (entry.matches("ProxyKerberosModuleOptions")) {

      if (entry.isGet()) {
        return proxySettings.getKerberosModuleOptions();
      }
      proxySettings.setKerberosModuleOptions(entry.getRawValue());

    } else if (entry.matches("ProxyKerberosRealm")) {

      if (entry.isGet()) {
        return proxySettings.getKerberosRealm();
      }
      proxySettings.setKerberosRealm(entry.getRawValue());

    } else if (entry.matches("ProxyKerberosKDC")) {

      if (entry.isGet()) {
        return proxySettings.getKerberosKdc();
      }
      proxySettings.setKerberosKdc(entry.getRawValue());

    } else if (entry.matches("ProxyAutoSetKerberosProps")) {

      if (entry.isGet()) {
        return "" + proxySettings.isAutoSetKerberosProps();
      }
      proxySettings.setAutoSetKerberosProps(entry.getBoolValue());

    } else if (entry.matches("IfModifiedSince")) {

      if (entry.isGet()) {
        return getIfModifiedSince();
      }
      setIfModifiedSince(entry.getRawValue());

    } else if (entry.matches("LocalFile")) {

      if (entry.isGet()) {
        return getOutputPath();
      }
      setOutputPath(entry.getRawValue());

    } else if (entry.matches("MaxHTTPCookies")) {

      if (entry.isGet()) {
        return "" + maxCookies;
      }
      maxCookies = entry.getIntValue();

    } else if (entry.matches("MaxHeaders")) {

      if (entry.isGet()) {
        return "" + maxHeaders;
      }
      maxHeaders = entry.getIntValue();

    } else if (entry.matches("AcceptEncoding")) {

      if (entry.isGet()) {
        return "" + acceptEncoding;
      }
      acceptEncoding = entry.getValue();

    } else if (entry.matches("EncodeURL")) {

      if (entry.isGet()) {
        return "" + encodeUrl;
      }
      encodeUrl = entry.getBoolValue();

    } else if (entry.matches("EncodeQueryString")) {

      if (entry.isGet()) {
        return "" + encodeQueryString;
      }
      encodeQueryString = entry.getBoolValue();

    } else if (entry.matches("EncodeRedirectLocation")) {

      if (entry.isGet()) {
        return "" + encodeRedirectLocation;
      }
      encodeRedirectLocation = entry.getBoolValue();

    } else if (entry.matches("GetOn302Redirect")) {

      if (entry.isGet()) {
        return "" + getOn302Redirect;
      }
      getOn302Redirect = entry.getBoolValue();

    } else if (entry.matches("AbsoluteURI")) {

      if (entry.isGet()) {
        return "" + absoluteUri;
      }
      absoluteUri = entry.getBoolValue();

    } else if (entry.matches("AuthenticateAfterHeader")) {

      if (entry.isGet()) {
        return "" + authenticateAfterHeader;
      }
      authenticateAfterHeader = entry.getBoolValue();

    } else if (entry.matches("Append")) {

      if (entry.isGet()) {
        return "" + appendToFile;
      }
      appendToFile = entry.getBoolValue();

    } else if (entry.matches("PostDataAfterNegotiate")) {

      if (entry.isGet()) {
        return "" + postDataAfterNegotiate;
      }
      postDataAfterNegotiate = entry.getBoolValue();

    } else if (entry.matches("DontClearCookiesOnUrlChange")) {

      if (entry.isGet()) {
        return "" + keepCookiesOnUrlChange;
      }
      keepCookiesOnUrlChange = entry.getBoolValue();

    } else if (entry.matches("FollowRedirects")) {

      if (entry.isGet()) {
        return "" + getFollowRedirects();
      }
      setFollowRedirects(entry.getIntValue());

    } else if (entry.matches("MaxRedirectAttempts")) {

      if (entry.isGet()) {
        return "" + maxRedirects;
      }
      maxRedirects = entry.getIntValue();

    } else if (entry.matches("HttpCookies")) {

      if (entry.isGet()) {
        return "" + cookieHeader;
      }
      cookieHeader = entry.getValue();

    } else if (entry.matches("BytesTransferred") && entry.isGet()) {

      return "" + bytesTransferred;

    } else if (entry.matches("ChunkSize")) {

      if (entry.isGet()) {
        return "" + chunkSize;
      }
      chunkSize = entry.getIntValue();
      // The same size also caps HTTP/2 DATA frames, which sets the buffer size in sendStreamHttp2.
      http2Client.setMaxFrameSize(chunkSize);

    } else if (entry.matches("AllowIdenticalRedirectURL")) {

      if (entry.isGet()) {
        return "" + allowIdenticalRedirect;
      }
      allowIdenticalRedirect = entry.getBoolValue();

    } else if (entry.matches("ProxyAuthenticateAfterHeader")) {

      if (entry.isGet()) {
        return "" + proxyAuthenticateAfterHeader;
      }
      proxyAuthenticateAfterHeader = entry.getBoolValue();

    } else if (entry.matches("SpnegoSecurityData") && entry.isGet()) {

      // Reading this setting runs the full network exchange in getNtlmToken.
      return getNtlmToken();

    } else if (entry.matches("OtherHeaders")) {

      if (entry.isGet()) {
        return "" + getOtherHeaders();
      }
      setOtherHeaders(entry.getValue());

    } else if (entry.matches("VerifyHostname")) {

      if (entry.isGet()) {
        return "" + verifyHostname;
      }
      verifyHostname = entry.getBoolValue();

    } else if (entry.matches("KerberosToken") && !entry.isGet()) {

      // Installs a ready-made Negotiate header; setAuthorization keeps scheme 2, so prepareAuth
      // leaves it alone.
      setAuthScheme(2);
      setAuthorization("Negotiate " + entry.getRawValue());

    } else if (entry.matches("NegotiatedHTTPVersion") && entry.isGet()) {

      return negotiatedVersion;

    } else if (entry.matches("LogLevel")) {

      if (entry.isGet()) {
        return "" + getLogLevel();
      }
      setLogLevel(entry.getIntValue());

    } else if (entry.matches("AllowNTLMFallback")) {

      if (entry.isGet()) {
        return "" + allowNtlmFallback;
      }
      allowNtlmFallback = entry.getBoolValue();
      // The same flag also sets authenticateAfterHeader, so fallback waits for a challenge.
      setAuthenticateAfterHeader(allowNtlmFallback);

    } else if (entry.matches("AllowHTTPFallback")) {

      if (entry.isGet()) {
        return "" + allowHttpFallback;
      }
      allowHttpFallback = entry.getBoolValue();

    } else if (entry.matches("HTTP2HeadersWithoutIndexing")) {

      if (entry.isGet()) {
        return http2Client.getHeadersWithoutIndexing();
      }
      http2Client.setHeadersWithoutIndexing(entry.getValue());

    } else {

      return super.getOrSetProperty(entry);

    }

    return "";
  }

  /**
   * Inherited callbacks are forwarded to listener events; go by the target called, e.g.
   * onProxyStatus fires onDisconnected.
   */
  @Override
  public void onStatus(int code, String text) { fireConnected(code, text); }

  @Override
  public void onProxyStatus(int code, String text) { fireDisconnected(code, text); }

  @Override
  public void onDetailedStatus(String text, int code, String text1, String text2) { fireConnectionStatus(text, code, text1, text2); }

  @Override
  public void onBlockStart(int code) { fireStartTransfer(code); }

  @Override
  public void onChunk(int code, long processed, byte[] buf) { fireTransfer(code, processed, buf); }

  @Override
  public void onBlockEnd(int code) { fireEndTransfer(code); }

  @Override
  public void writeCode(int code, String message) { fireError(code, message); }

  public void fireConnected(int statusCode, String description) {
    if (listener != null) {
      listener.onConnected(statusCode, description);
    }
  }

  /**
   * The extra argument is not passed to the listener.
   */
  public void fireConnectionStatus(String connectionEvent, int statusCode, String description, String extra) {
    if (listener != null) {
      listener.onConnectionStatus(connectionEvent, statusCode, description);
    }
  }

  public void fireDisconnected(int statusCode, String description) {
    if (listener != null) {
      listener.onDisconnected(statusCode, description);
    }
  }

  public void fireStartTransfer(int direction) {
    if (listener != null) {
      listener.onStartTransfer(direction);
    }
  }

  /**
   * Direction 0 is the upload and 1 the download; the percentage comes from that direction's
   * progress total.
   */
  public void fireTransfer(int direction, long currentByteCount, byte[] data) {
    fireTransferProgress(direction, currentByteCount, transferProgress[direction].percentOf(currentByteCount), data);
  }

  public void fireTransferProgress(int direction, long currentByteCount, int percentDone, byte[] data) {
    if (listener != null) {
      listener.onTransfer(direction, currentByteCount, percentDone, data);
    }
  }

  @Override
  public void onRawBytes(int channel, byte[] data) {

    // Keep a copy for the TransferredRequest setting
    if (transferTrace != null) {
      transferTrace.write(data, 0, data.length);
    }

    super.onRawBytes(channel, data);

  }

  public void fireEndTransfer(int direction) {
    if (listener != null) {
      listener.onEndTransfer(direction);
    }
  }

  public void fireError(int errorCode, String description) {
    if (listener != null) {
      listener.onError(errorCode, description);
    }
  }

  /**
   * Stores a header and fires the header event even when the cap drops it. An empty name appends
   * the value to the previous header. With maxHeaders 2, a third header is fired but not stored.
   */
  public void addResponseHeader(String name, String value) {

    // An empty name continues the previous header
    if (name.length() == 0 && (maxHeaders == -1 || responseHeaders.size() <= maxHeaders)) {

      ((HeaderField) responseHeaders.lastElement()).appendValue(value);

    } else if (maxHeaders == -1 || responseHeaders.size() < maxHeaders) {

      responseHeaders.addElement(new HeaderField(name, value));

    }

    fireHeader(name, value);

  }

  public void fireHeader(String name, String value) {
    // Header and cookie events are suppressed while an error is pending.
    if (listener != null && lastError == null) {
      listener.onHeader(name, value);
    }
  }

  public void fireStatus(String httpVersion, int statusCode, String description) {
    if (listener != null) {
      listener.onStatus(httpVersion, statusCode, description);
    }
  }

  public void fireLog(int logLevel, String logMessage, String logLabel) {
    if (listener != null) {
      listener.onLog(logLevel, logMessage, logLabel);
    }
  }

  /**
   * An equal stored cookie is replaced in place; a new one is appended only below maxCookies. The
   * event fires in both cases, even when the cookie is dropped.
   */
  public void setCookie(HttpCookie cookie) {

    int idx = indexOfCookie(cookie);

    if (idx != -1) {
      cookies.setElementAt(cookie, idx);
    } else if (maxCookies == -1 || cookies.size() < maxCookies) {
      cookies.addElement(cookie);
    }

    fireSetCookie(cookie.getName(), cookie.getValue(), cookie.getExpires(), cookie.getDomain(), cookie.getPath(), cookie.isSecure());

  }

  public void fireSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (listener != null && lastError == null) {
      listener.onSetCookie(name, value, expires, domain, path, secure);
    }
  }

  public void fireRedirect(String location, boolean[] accept) {
    // Without a listener, accept[0] stays true and the redirect is followed.
    if (listener != null) {
      listener.onRedirect(location, accept);
    }
  }

}
