/*
 * Implements an HTTP client on top of NetworkClient. runAction turns an action number into a GET,
 * POST, HEAD, PUT or DELETE, applies credentials and calls sendRequest. sendRequest then takes one
 * of three routes: it streams an HTTP/1.x request and parses the reply through the a(byte[],
 * boolean) state machine, or it sends an HTTP/2 header list and body through http2Connection with
 * replies arriving in onEvent, or it hands the exchange to HttpURLConnection when
 * usePlatformClient is set. Shared fields carry progress between these routes: requestState marks
 * the running action, responseState and contentLengthMode track where parsing stands, and bodyMode
 * decides where body bytes go. After each attempt runAction inspects q to follow a redirect or
 * answer an authentication challenge and loops back. A URL must be set through setUrl, get2 or
 * post before an action, because prepareRequest rejects an empty host.
 */
package LanneTro;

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

public class HttpClient3 extends NetworkClient {

    /**
     * 0 while idle. runAction stores the action number here (1 GET, 2 POST, 3 HEAD, 4 disconnect,
     * 5 PUT, 6 DELETE) and its finally block puts 0 back, so a second runAction during an action
     * fails with error 143. checkResponseStatus lowers it to 1 after a 303, or after a 302 when
     * getOn302Redirect is set.
     */
    private int requestState = 0;
    /**
     * Progress of the current response: 0 before a status line, 1 while header lines arrive, 2
     * while body data arrives, 3 once the body is complete, and 4 once the HTTP/2 end-of-response
     * event has been seen. finishResponse and sendHttp2Request loop on these values.
     */
    protected int responseState = 0;
    /**
     * How the body length is known: 0 not yet, 1 from Content-Length, 2 chunked and waiting for a
     * chunk-size line, 3 inside a chunk, 4 reading trailer lines after the zero-size chunk.
     */
    private int contentLengthMode = 0;
    /**
     * Destination of body bytes: 1 appends them to responseBody, 2 hands them to a(byte[], int,
     * int, d). 0 is set after a failed write in mode 2 and makes later data skip both branches.
     */
    protected int bodyMode = 0;
    /**
     * Declared length, taken from Content-Length or from the current chunk size. While a body is
     * read it is decremented, so it holds the bytes still expected, and 0 marks the end in
     * checkBodyComplete.
     */
    private long contentLength = 0;
    /**
     * Raw body bytes received in this attempt, counted before decompression. n_ resets it, and the
     * BytesTransferred option and the progress events report it.
     */
    private long bytesTransferred = 0;
    private boolean keepAlive = false;
    /**
     * Set by parseAuthHeader, and reset to true by resetRequestFields and setAuthScheme when B is
     * 4 or 5. While it is true, buildRequestText does not add Connection: close.
     */
    private boolean authPending = false;
    private boolean allowCompression = true;
    private boolean chunkedUpload = false;
    private String fullUrl = "";
    private String urlScheme = "";
    private String urlHost = "";
    private String path = "";
    /**
     * Percent-encoder used by encodeUrlPart. resetFields rebuilds it with method 3 and keeps '&'
     * unescaped, so the separators between query parameters survive encoding.
     */
    private HmacEngine urlEncoder = null;
    /**
     * encodeUrl applies to URLs given to setUrl and encodeRedirectLocation applies to Location
     * targets. When either applies, encodeQueryString decides whether the part after '?' is
     * encoded too.
     */
    private boolean encodeUrl = false;
    private boolean encodeQueryString = true;
    private boolean encodeRedirectLocation = false;
    /**
     * When true, checkResponseStatus treats a 302 like a 303: the action becomes GET and postData
     * and the stream w are dropped.
     */
    private boolean getOn302Redirect = false;
    /**
     * Redirect policy read by handleRedirect: 0 does not follow, 1 follows any Location, 2 follows
     * only when the target keeps the current scheme. Any non-zero value also lets
     * HttpURLConnection follow redirects on the platform path.
     */
    private int followRedirects = 0;
    /**
     * Location value to follow next. handleResponseHeader sets it only for a 3xx status and only
     * when followRedirects is non-zero. While it is non-empty, body bytes are counted but not
     * stored, and the b(...)/c(...) transfer calls around the body are skipped.
     */
    private String redirectLocation = "";
    private String authUser = "";
    private String authPassword = "";
    /**
     * Value sent as the Authorization header. applyAuth rebuilds it for schemes 0, 1, 4 and 5 and
     * leaves it untouched for other values of B; setAuthorization relies on that.
     */
    private String authorizationHeader = "";
    private String acceptHeader = "";
    private String acceptEncoding = "gzip, deflate";
    private String fromHeader = "";
    private String ifModifiedSince = "";
    private String referer = "";
    private String pragma = "";
    /**
     * Raw header text appended after every generated header in buildRequestText. When its first
     * five characters are "host:" (in any case), the generated Host header is left out.
     */
    private String otherHeaders = "";
    private String statusLine = "";
    private String httpVersion = "1.1";
    private String userAgent = "IPWorks HTTP Component - www.nsoftware.com";
    /**
     * Copied from httpVersion at the start of each sendRequest and lowered to "1.1" when ALPN did
     * not select h2. The request line prefers it, and a(byte[], boolean) routes data to the HTTP/2
     * session only while both values are "2.0".
     */
    private String negotiatedVersion = "";
    /**
     * When true, HTTP/1.x requests go through HttpURLConnection in sendViaUrlConnection instead of
     * the built-in parser.
     */
    private boolean usePlatformClient = false;
    /**
     * Set by aL before the base action runs. It makes shouldSendBody return true whatever the
     * authentication state, and sendHttp1Request clears it when it takes the platform path.
     */
    private boolean internalRequest = false;
    /**
     * True while the current response has status 401 or 407. Body progress events are suppressed
     * for such responses.
     */
    private boolean authChallengeFlag = false;
    private boolean appendData = false;
    /**
     * Caches the SSL socket factory for the platform client together with the aj() and ag() values
     * it was built for. A new factory is made only when sslHolder.a(aj(), ag()) reports a
     * mismatch.
     */
    private SslSocketHolder sslHolder = new SslSocketHolder();
    /**
     * Authentication retries inside the current execute call. runAction adds one for each answered
     * challenge and zeroes it after a redirect, and execute's finally block zeroes it too. Digest
     * answers only while it is 0, and shouldSendBody reads it for Digest.
     */
    private int retryCount = 0;
    private String wwwAuthenticate = "";
    private String proxyAuthenticate = "";
    /**
     * Scheme word and token taken from the latest NTLM or Negotiate challenge by parseAuthHeader.
     * Both feed the next handshake message built by applyAuth or applyProxyAuth.
     */
    private String ntlmScheme = "NTLM";
    private String ntlmToken = "";
    /**
     * When true, NTLM and Negotiate credentials are generated only after a WWW-Authenticate
     * challenge. When false, the first request already carries them. Setting AllowNTLMFallback
     * overwrites this flag with the same value.
     */
    private boolean authenticateAfterHeader = true;
    /**
     * When false, shouldSendBody holds the body back until the authentication exchange reaches the
     * leg that carries credentials.
     */
    private boolean postDataAfterNegotiate = true;
    /**
     * Stops removeExpiredCookies from pruning the cookie list when navigateTo moves to another
     * host or port.
     */
    private boolean dontClearCookiesOnUrlChange = false;
    private boolean proxyAuthenticateAfterHeader = true;
    /**
     * Digest state for the server, with proxyDigestAuth for the proxy. handleResponseHeader loads
     * the challenge, and b() clears it whenever the URL changes or request fields are reset.
     */
    private DigestAuth digestAuth = new DigestAuth();
    private DigestAuth proxyDigestAuth = new DigestAuth();
    /**
     * HTTP/2 session used when httpVersion is "2.0" and ALPN selected h2; response data comes back
     * through onEvent. resetFields recreates it after the null assignment below.
     */
    private Http2Session2 http2Connection = null;
    /**
     * port is the target port of the current URL. defaultPort becomes 80 or 443 from the last
     * absolute URL's scheme and is restored by resetRequestFields.
     */
    private int port = 80;
    private int defaultPort = 80;
    protected String defaultScheme = "http";
    private byte[] postData = d;
    private String rangeHeader = "";
    private String contentType = "";
    private String returnedContentType = "";
    private String proxyScheme = "";
    /**
     * When non-empty, replaces the verb chosen by runAction after prepareRequest and before the
     * request is built.
     */
    private String forcedMethod = "";
    /**
     * Verb recorded by the latest buildRequestText call. The Digest responses in applyAuth and
     * applyProxyAuth are computed from it.
     */
    private String requestTarget = "";
    /**
     * When greater than 0, caps how many body bytes are stored in responseBody. bytesTransferred
     * and the progress events still count everything.
     */
    private long maxTransferred = 0;
    /**
     * Last request header block as bytes; the SentHeaders option reports it after masking.
     */
    protected byte[] requestBytes = null;
    /**
     * Non-null only while TransferredRequest recording is on. It collects every block passed to
     * a(int, byte[]) and, on the platform path, the uploaded body bytes.
     */
    protected ByteArrayBuffer2 requestCopy = null;
    private Vector cookies = new Vector();
    /**
     * Raw Cookie header value set through the HttpCookies option. It takes precedence over the
     * cookies list and is cleared after one use in buildRequestText.
     */
    private String httpCookies = "";
    /**
     * responseHeaderBuffer collects every received header line for TransferredHeaders;
     * responseBody holds the body when bodyMode is 1. runAction clears both before each attempt.
     */
    private ByteArrayBuffer2 responseHeaderBuffer = new ByteArrayBuffer2();
    private ByteArrayBuffer2 responseBody = new ByteArrayBuffer2();
    protected ProxySettings proxy = new ProxySettings();
    private HttpListener listener = null;
    /**
     * Limits on stored cookies and on stored response headers; -1 means no limit. Items beyond a
     * limit are not stored but still raise their events.
     */
    private int maxCookies = -1;
    private int maxHeaders = -1;
    /**
     * Parsed response headers as NameValue pairs. runAction reads the Connection and
     * Proxy-Connection entries here to decide whether to close the connection.
     */
    protected Vector headers = new Vector();
    /**
     * Decoding state for a gzip or deflate body. handleResponseHeader creates the inflater and a
     * 64 KiB buffer when Content-Encoding names one; gzipHeaderBuffer holds bytes until the whole
     * gzip header has arrived; resetInflater clears all of it between attempts.
     */
    private Inflater inflater = null;
    private int contentEncodingType = -1;
    private ByteArrayOutputStream inflateOutput = null;
    private byte[] inflateBuffer = d;
    private boolean gzipHeaderDone = false;
    private ByteArrayBuffer2 gzipHeaderBuffer = new ByteArrayBuffer2();
    /**
     * When true, the request line and the HTTP/2 :path carry fullUrl instead of the path, and no
     * Host header is generated.
     */
    private boolean absoluteUri = false;
    /**
     * Redirects allowed per action. With 20, twenty Location hops are followed and the next one
     * fails with error 310.
     */
    private int maxRedirects = 20;
    /**
     * Buffer size for chunked uploads, so each chunk is at most this many bytes. The ChunkSize
     * option also passes it to http2Connection.e.
     */
    private int chunkSize = 16384;
    /**
     * Scheme words compared case-insensitively with URL schemes. They are protected, so subclasses
     * can replace them.
     */
    protected String httpSchemeName = "HTTP";
    protected String httpsSchemeName = "HTTPS";
    private boolean allowIdenticalRedirect = false;
    /**
     * Set by applyAuth from NtlmAuth.e on the raw Negotiate token. shouldSendBody then lets a
     * Negotiate request carry its body before any server token has arrived.
     */
    private boolean negotiateFlag = false;
    /**
     * Comma-separated header names whose values maskCredentials replaces when SentHeaders is read.
     */
    private String secureHeaderFields = "";
    /**
     * Lets the Negotiate scheme answer an NTLM challenge, and enables the fallback block in
     * runAction.
     */
    private boolean allowNtlmFallback = false;
    /**
     * When false, a server that does not offer h2 through ALPN causes error 161 instead of an
     * HTTP/1.1 request.
     */
    private boolean allowHttpFallback = true;
    /**
     * Highest level that writeLog passes on: 1 basic, 2 detail, 3 verbose. Level 3 also logs
     * header and body bytes.
     */
    private int logLevel = 1;
    /**
     * Read only by the platform path; when false, HttpsURLConnection gets a verifier that accepts
     * every host name.
     */
    private boolean verifyHostname = true;


    /**
     * A creator that implements HttpListener becomes the event target. Without one, every callback
     * in the event section returns at once. resetFields then builds all defaults.
     */
    public HttpClient3(Object creator, Object impl) {   
        super(creator, impl);
        if (creator instanceof HttpListener) {
            listener = (HttpListener) creator;
        }
        resetFields();
    } 

    /**
     * Restores every setting and buffer to its default and builds fresh helper objects. j() calls
     * it so the base class can reset this client.
     */
    public void resetFields() {
        requestState = 0;
        responseState = 0;
        contentLengthMode = 0;
        bodyMode = 0;
        contentLength = 0;
        bytesTransferred = 0;
        keepAlive = false;
        authPending = false;
        allowCompression = true;
        chunkedUpload = false;
        fullUrl = "";
        urlScheme = "";
        urlHost = "";
        path = "";
        urlEncoder = null;
        encodeUrl = false;
        encodeQueryString = true;
        encodeRedirectLocation = false;
        getOn302Redirect = false;
        followRedirects = 0;
        redirectLocation = "";
        authUser = "";
        authPassword = "";
        authorizationHeader = "";
        acceptHeader = "";
        acceptEncoding = "gzip, deflate";
        fromHeader = "";
        ifModifiedSince = "";
        referer = "";
        pragma = "";
        otherHeaders = "";
        statusLine = "";
        httpVersion = "1.1";
        userAgent = "IPWorks HTTP Component - www.nsoftware.com";
        internalRequest = false;
        authChallengeFlag = false;
        appendData = false;
        usePlatformClient = false;
        sslHolder = new SslSocketHolder();
        retryCount = 0;
        wwwAuthenticate = "";
        proxyAuthenticate = "";
        ntlmScheme = "NTLM";
        ntlmToken = "";
        authenticateAfterHeader = true;
        postDataAfterNegotiate = true;
        dontClearCookiesOnUrlChange = false;
        proxyAuthenticateAfterHeader = true;
        digestAuth = new DigestAuth();
        proxyDigestAuth = new DigestAuth();
        http2Connection = null;
        port = 80;
        defaultPort = 80;
        defaultScheme = "http";
        postData = d;
        rangeHeader = "";
        contentType = "";
        returnedContentType = "";
        requestTarget = "";
        maxTransferred = 0;
        requestBytes = null;    
        requestCopy = null;    
        cookies = new Vector();
        httpCookies = "";
        proxyScheme = "";
        forcedMethod = "";
        responseHeaderBuffer = new ByteArrayBuffer2();
        responseBody = new ByteArrayBuffer2();
        proxy = new ProxySettings();
        headers = new Vector();
        maxCookies = -1;
        maxHeaders = -1;
        inflater = null;
        contentEncodingType = -1;
        inflateOutput = null;
        inflateBuffer = d;
        gzipHeaderDone = false;
        gzipHeaderBuffer = new ByteArrayBuffer2();
        absoluteUri = false;
        maxRedirects = 20;
        chunkSize = 16384;
        httpSchemeName = "HTTP";
        httpsSchemeName = "HTTPS";
        allowIdenticalRedirect = false;
        negotiateFlag = false;
        secureHeaderFields = "";
        // The encoder is rebuilt here because it was set to null a few lines above.
        urlEncoder = new HmacEngine(null, t);
        urlEncoder.setMethod(3);
        urlEncoder.setSafeChar('&', true);
        // Must run before resetRequestFields below, which calls http2Connection.j(); with the null
        // assigned earlier in this method still in place, that call would throw
        // NullPointerException.
        http2Connection = new Http2Session2(this);
        x(false);
        E = 80;

        // Runs last so the per-request defaults (port, scheme, empty body and headers) are derived
        // from the values set above.
        resetRequestFields();
        logLevel = 1;
    }

    @Override
    public void j() {
        resetFields();
    }

    @Override
    public void f(boolean dispose) {
        // The encoder can be null here only if resetFields has not finished. It is reset before
        // the base class disposes its own state.
        if (urlEncoder != null) {
            urlEncoder.reset();
        }
        super.f(dispose);
    }

    // Turning keep-alive off closes an open connection.
    @Override
    public void B(boolean keepAlive) {
        // The flag is also read by buildRequestText for the Connection header and by runAction
        // when it decides whether to close after a response.
        this.keepAlive = keepAlive;
        if (!keepAlive && au()) {
            n();
        }
    }

    @Override
    public boolean aC() {
        return this.keepAlive;
    }

    public void setAuthenticateAfterHeader(boolean value) { 
        this.authenticateAfterHeader = value;
    }

    /**
     * Sets the URL and runs action 1 (GET) through execute, which zeroes retryCount when the
     * action ends.
     */
    public void get2(String url) throws ConfigException {
        setUrl(url);
        execute(1);
    }  

    @Override
    public void aL() throws ConfigException {
        // Marks the request as internal so shouldSendBody sends the body whatever the
        // authentication state.
        internalRequest = true;
        super.aL();
    }

    /**
     * Sets the URL and runs action 2 (POST). The body comes from postData, then from w or x.
     */
    public void post(String url) throws ConfigException {      
        setUrl(url);
        execute(2);
    }

    /**
     * Action 4 sends nothing: runAction only resets the request fields.
     */
    public void disconnect() throws ConfigException {
        execute(4);
    }


    /**
     * Linear search that uses Cookie4.equals. It returns -1 when there is no match, and setCookie
     * and storeCookie then append instead of replacing.
     */
    public int indexOfCookie(Cookie4 icookie) throws ConfigException {
        for(int i = 0; i < cookies.size(); i++) {
            if (icookie.equals(cookies.elementAt(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Rebuilds the list from the cookies whose g() returns true. Nothing changes when
     * dontClearCookiesOnUrlChange is set or the list is empty. navigateTo calls it when the host
     * or port changes.
     */
    public void removeExpiredCookies() {
        if (!dontClearCookiesOnUrlChange && cookies.size() != 0) {
            Vector notExpired = new Vector();
            for(int i = 0; i < cookies.size(); i++) {
                Cookie4 cook = (Cookie4) cookies.get(i);
                if (cook.g()) {
                    notExpired.addElement(cook);
                }
            }
            cookies = notExpired;
        }        
    }

    /**
     * The new cookie replaces an equal one in place or is appended. Unlike storeCookie, this
     * ignores maxCookies and raises no cookie event.
     */
    public void setCookie(String name, String value) throws ConfigException {
        Cookie4 icookie = new Cookie4(name, value, "", "", "", false, true);
        int index = indexOfCookie(icookie);
        if (index == -1) {
            cookies.addElement(icookie);
        }
        else {
            cookies.setElementAt(icookie, index);
        }
    }

    private void setProxyScheme(String value) {

        // Moving from a non-empty proxy scheme to an empty one resets the request fields first.
        if (proxyScheme.length() != 0 && value.length() == 0) 
            resetForNextRequest();
        
        proxyScheme = value;

        // N is created on first use, so callers such as useProxyScheme can read it afterwards.
        if (N == null) {
            N = new FirewallSettings4();
        }

        N.b(findProxyHost(value));
        N.a(findProxyPort(value));

        String proxyhost = N.b();
        int proxyport = N.d();

        // Without both a host and a port, N.b(int) gets 0. Otherwise the scheme word picks the
        // value: "http" 7, "https" 1, "socks" 3, anything else 0.
        if (0 == proxyhost.length() || 0 == proxyport) 
            N.b(0);            
        else {
            if (value.equals("http"))
                N.b(7);            
            else if (value.equals("https"))
                N.b(1);            
            else if (value.equals("socks"))
                N.b(3);            
            else
                N.b(0);            
        }
    }


    private String findProxyHost(String value) {
        if (!ProxySettings.d(Z))
            return "";
        StringTokenizer st = new StringTokenizer(ProxySettings.e(Z), ";");
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int i = s.indexOf("=");
            if (i < 0) {
                i = s.indexOf("://");
                if (i >= 0)
                    i += 2;
            }
            int j = s.lastIndexOf(":");
            if (i < 0 && j > -1 && !value.equals("socks"))
                return StringUtil3.substring(s, 0, j);
            if (j > -1 && s.startsWith(value + "="))
                return StringUtil3.substring(s, i + 1, j);
            if (j > 0 && s.startsWith(value + "://"))
                return StringUtil3.substring(s, i + 1, j);
        }
        return "";
    }

    /**
     * Returns the trimmed text after the last ':' of the first matching entry as a number, or 0
     * when nothing matches. A bare entry matches any scheme but socks, and prefixed entries must
     * use '='. Example: "socks=s1:1080" for "socks" gives 1080. A non-numeric port makes
     * Integer.valueOf throw NumberFormatException.
     */
    private int findProxyPort(String value) {
        if (!ProxySettings.d(Z))
            return 0;
        StringTokenizer st = new StringTokenizer(ProxySettings.e(Z), ";");
        int i = 0;
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            int j = s.indexOf("=");
            int k = s.lastIndexOf(":");
            if (k > -1 && ((j < 0 && !value.equals("socks")) || s.startsWith(value + "="))) {
                Integer Myinteger = Integer.valueOf(StringUtil3.substring(s, k + 1).trim());
                return Myinteger.intValue();
            }
        }
        return i;
    }

    /**
     * When setProxyScheme leaves N.e() at 0, the lookup is repeated for "socks". For http and
     * https, the host and port found are moved into proxy (the ProxyServer and ProxyPort values)
     * and N.b(int) is set to 0.
     */
    public void useProxyScheme(String scheme) {
        setProxyScheme(scheme);

        if (N.e() == 0) {
            setProxyScheme("socks");
        } else if (scheme.equals("http") || scheme.equals("https")) {
            proxy.c(N.b());
            proxy.b(N.d());
            N.b(0);           
        }
    }

    /**
     * Checks the URL, decides between a direct and a proxied connection, and gives z and p the
     * proxy server and port or the URL host and port. It also sets the protocol value g(...) and
     * the N settings the connection needs, and logs the route with passwords masked.
     */
    private void prepareRequest(String verb) throws ConfigException {

        String logMessage = "";
        boolean disableProxy; 

        if (urlHost.length() == 0)
            throw new ConfigException(152, "No server specified in URL.");

        // Only the two scheme words in httpSchemeName and httpsSchemeName are accepted, compared
        // case-insensitively.
        if (!urlScheme.equalsIgnoreCase(httpSchemeName) && !urlScheme.equalsIgnoreCase(httpsSchemeName))
            throw new ConfigException(153, "Specified URLScheme (" + urlScheme + ") is invalid.");

        logMessage = "Sending Request: " + verb + " (HTTP " + httpVersion + ") to " + getUrl();

        // With proxy.i() set, the proxy comes from the proxy list when ProxySettings.a(host, port,
        // scheme) is false. Otherwise any configured proxy server is cleared for this request.
        if (proxy.i()) {
            if (!ProxySettings.a(urlHost, port, urlScheme))
                useProxyScheme(urlScheme);
            else {

                if (N != null) {
                    N.b(0);
                }
                
                if (proxy.f().length() > 0) { 
                    proxy.c(""); 
                }
            }
        }
        
        // disableProxy is computed once, and both N and proxy receive its negation, so later
        // checks in this method agree on whether a proxy applies.
        disableProxy = ProxySettings.a(K(), urlHost, port, urlScheme);

        if (N != null)  { N.b(!disableProxy); }
        if (proxy != null) { proxy.b(!disableProxy); }

        // A proxy server whose type proxy.a(isHttps) is not 3 becomes the connect target itself.
        // buildRequestText then writes an absolute URL in the request line for it.
        if (proxy.f().length() > 0 && proxy.a(urlScheme.equalsIgnoreCase(httpsSchemeName)) != 3 && !disableProxy) {
            N.b(0);
            z(proxy.f());
            p(proxy.e());
            logMessage += " via proxy server '" + proxy.f() + ":" + proxy.e() +
                                    "' with credentials '" + proxy.h() + "\\" + maskPassword( proxy.d()) + "' (" + proxy.a() + ")";
        }
        else {
            z(urlHost);
            p(port);
        }
        
        if (!StringUtil3.isNullOrEmpty(userAgent)) {
            N.f(userAgent);
        }
        
        // The plain scheme gives g(3) and the secure scheme g(1). A proxy of type 1 or 2 below
        // overrides this choice.
        if((urlScheme.equalsIgnoreCase(httpSchemeName))) {
            g(3);
        }
        else if((urlScheme.equalsIgnoreCase(httpsSchemeName))) {        
            g(1);
        }
        else {
            throw new ConfigException(153, "Specified URLScheme is invalid.");
        }
               
        if ((proxy.f().length() > 0) && !disableProxy) {
            switch(proxy.a(urlScheme.equalsIgnoreCase(httpsSchemeName))) {
                case 1:
                    g(1);
                    break;
                case 2:
                    g(3);
                    break;
                case 3:
                    // Maps the proxy auth scheme (the ProxyAuthScheme value) to N.b(int): 1 gives
                    // 8 and hands the path to N.e, 0 and 3 give 1, 4 gives 4, 5 gives 5. Other
                    // values leave N.b unchanged.
                    switch (proxy.b()) {
                        case 1:
                            N.b(8);
                            N.e(getPath());
                            break;
                        case 0:
                        case 3:
                            N.b(1);
                            break;
                        case 4:
                            N.b(4);
                            break;
                        case 5:
                            N.b(5);
                            break;                           
                    }    
                    N.b(proxy.f());
                    N.a(proxy.e());
                    N.d(proxy.h());
                    N.c(proxy.d());
                    break;
            }
        }

        // The log line names N's host and port only when N.e() is non-zero and the proxy is not
        // bypassed.
        if ((N.e() != 0) && !disableProxy) {
            logMessage += " via proxy server '" + N.b() + ":" + N.d() 
                    +  "' with credentials '" + N.f() + "\\" + maskPassword(N.c()) + "' ("  + proxy.a() + ")" ;
        }
        logInfo(logMessage); 
                    
    }

    /**
     * Returns the complete request text: the request line, the headers and the terminating blank
     * line.
     */
    public String buildRequest(String verb) throws ConfigException {
        return buildRequestText(verb, true);
    }

    /**
     * Builds the header block from the current fields. With includeHeaders false, the request line
     * is left out; buildHttp2Headers uses that form. The verb is stored in requestTarget first, so
     * Digest computations made later see it.
     */
    public String buildRequestText(String verb, boolean includeHeaders) throws ConfigException {
        String s2;
        String retStr;
        this.requestTarget = verb;

        // portIncluded is true when the port equals 80, or 443 when O() is not 3, and then the
        // port is left out of Host and of the proxy-form URL. Example: http on 8080 gives "Host:
        // h:8080"; https on 443 with O() other than 3 gives "Host: h".
        boolean portIncluded = (this.port == 80);
        if (O() != 3) { 
            portIncluded =  (this.port == 443); 
        }
     
        StringBuffer req = new StringBuffer();

        if (includeHeaders) {

            req.append(verb + " ");
            
            if (proxy.f().length() > 0 && (proxy.a(urlScheme.equalsIgnoreCase(httpsSchemeName)) != 3)) {
                req.append(urlScheme + "://" + urlHost);
                if (!portIncluded) {
                    req.append(":" + port);
                }
            }
            if(absoluteUri)
                req.append(fullUrl);
            else
                req.append(path);

            // The version in the request line is negotiatedVersion when set, so an HTTP/2 fallback
            // writes "HTTP/1.1".
            req.append(" HTTP/" + (StringUtil3.isNullOrEmpty(negotiatedVersion) ? httpVersion : negotiatedVersion) + "\r\n");
        }

        // Example: otherHeaders "Host: alt\r\n" suppresses the generated Host line, so the
        // caller's own Host header is the only one sent.
        s2 = otherHeaders.length() > 4 ? otherHeaders.substring(0, 5) : "";
        if (!s2.equalsIgnoreCase("host:") && !absoluteUri) { 
            req.append("Host: " + urlHost);

            if (!portIncluded) {
                req.append(":" + port);
            }

            req.append("\r\n");
        }

        if (authorizationHeader.length() > 0)
            req.append("Authorization: " + authorizationHeader + "\r\n");

        if (proxy.c().length() > 0)
            req.append("Proxy-Authorization: " + proxy.c() + "\r\n");

        if (acceptHeader.length() > 0)
            req.append("Accept: " + acceptHeader + "\r\n");

        if (allowCompression && acceptEncoding.length() > 0) 
            req.append("Accept-Encoding: " + acceptEncoding + "\r\n");

        if (fromHeader.length() > 0)
            req.append("From: " + fromHeader + "\r\n");

        if (userAgent.length() > 0)
            req.append("User-Agent: " + userAgent + "\r\n");

        if (ifModifiedSince.length() > 0)
            req.append("If-Modified-Since: " + ifModifiedSince + "\r\n");

        if (referer.length() > 0)
            req.append("Referer: " + referer + "\r\n");

        if (pragma.length() > 0)
            req.append("Pragma: " + pragma + "\r\n");

        // For 1.1 and 2.0, Range is written as "bytes=" plus rangeHeader. Connection: close is
        // added only when keep-alive is off, no authentication is pending and no proxy server is
        // set. For 1.0, the header is Keep-Alive and only when keepAlive is true.
        if (httpVersion.equals("1.1") || httpVersion.equals("2.0")) {
            if (rangeHeader.length() > 0)
                req.append("Range: bytes=" + rangeHeader + "\r\n");
            
            if (!keepAlive && !authPending && proxy.f().length() == 0) {
                req.append("Connection: close\r\n");            
            }
        }
        else if (httpVersion.equals("1.0")) {           
            if (keepAlive)
                req.append("Connection: Keep-Alive\r\n");                      
        }
        

        // httpCookies wins and is consumed by this call. Otherwise every stored cookie is joined
        // with "; ". getCookie fills a null slot with an empty Cookie4 before it is written.
        if (httpCookies.length() > 0) {
            req.append("Cookie: ").append(httpCookies).append("\r\n");
            httpCookies = "";            
        } else if (cookies.size() > 0) {
            req.append("Cookie: ").append(getCookie(0).toString());
            int j2 = cookies.size();
            for (int cookieIndex = 1; cookieIndex < j2; cookieIndex++) {
                req.append("; ").append(getCookie(cookieIndex).toString());
            }
            req.append("\r\n");            

        }

        // Subclass headers come after the cookies and before the body headers and otherHeaders.
        appendExtraHeaders(req);

        // Handle the Request Body
        if (((postData != null && postData.length > 0) ||  w != null ||
            (x != null && x.length() > 0) ||  requestState == 2 || requestState == 5) && 
            requestState != 1 && requestState != 3 && requestState != 6)
        { 
            // Body headers are written when postData is non-empty, w is set, x is non-empty or the
            // action is POST or PUT (requestState 2 or 5), but not for GET, HEAD or DELETE. When
            // shouldSendBody says to hold the body back, Content-Length: 0 announces an empty body
            // for this leg.
            if (!shouldSendBody()) {
                req.append("Content-Length: 0\r\n");
            }
            else {
                if (contentType.length() > 0){
                    req.append("Content-Type: " + contentType + "\r\n");
                }

                if (this.chunkedUpload) {
                    req.append("Transfer-Encoding: chunked\r\n");
                }
                else {
                    // The length covers postData plus the g() value that follows it. Example: 10
                    // bytes of postData and g() of 90 give Content-Length: 100.
                    long postDataLength = postData.length;
                    postDataLength += g();
                    req.append("Content-Length: " + postDataLength + "\r\n");
                }
            }
        }

        if (otherHeaders.length() > 0)
            req.append(otherHeaders);

        // The blank line ends the header block; nothing in this method adds body bytes.
        req.append("\r\n");
        
        retStr = req.toString();
        
        return retStr;
    }

    /**
     * Decides whether the request body is sent, depending on the authentication state
     * when PostDataAfterNegotiate is disabled.
     */
    private boolean shouldSendBody() {
        // Applies only when postDataAfterNegotiate is off. Digest (1) sends once a retry is under
        // way. NTLM and Negotiate (4, 5) send once a server token has been received, and Negotiate
        // also sends when negotiateFlag is set. Internal requests and other schemes send at once.
        if (!postDataAfterNegotiate) {
            if (internalRequest) { return true; }                            
            switch (B) {
            case 1:
                return retryCount > 0;
            case 4: case 5:
                if (B == 5 && negotiateFlag) { return true; }
                return ntlmToken != null && ntlmToken.length() > 0;
            }
        }       
        return true;
    }

    /**
     * Replaces the value of every header named in the comma-separated securedata with "******".
     * When the first CRLF comes before the first ':', the leading line is kept as it is and only
     * the rest is parsed. The text is rebuilt from the parsed pairs only if some header matched;
     * otherwise, and on any exception, the input is returned unchanged.
     */
    private String maskCredentials(String request, String securedata) {
        if (StringUtil3.isNullOrEmpty(securedata))
          return request;
        try {
          String[] headers = StringUtil3.split(securedata, ",", true);
          if (headers.length == 0) { 
            return request; 
          }
          int startSegmentEncoded = request.indexOf("\r\n");
          int endSegmentEncoded = request.indexOf(":");
          String encodedSegment = "";
          String remainingSegment = request;
          if (startSegmentEncoded < endSegmentEncoded) {
            encodedSegment = request.substring(0, startSegmentEncoded + "\r\n".length());
            remainingSegment = request.substring(startSegmentEncoded + "\r\n".length());
          }
          Vector headerVector = new Vector();
          HeaderParser.a(headerVector, remainingSegment);
                  
          boolean headerfound = false;
          for (int i = 0; i < headerVector.size(); i++) {
            NameValue cur = (NameValue)headerVector.get(i);
            for (int h = 0; h < headers.length; h++) {
              if (cur.c(headers[h])) {
                cur.a("******");
                headerfound = true;
                break;
              }
            }
          }
          if (!headerfound) { return request; }
          
          StringBuffer buff = new StringBuffer();
          buff.append(encodedSegment);
          for (int i = 0; i < headerVector.size(); i++) {
            NameValue cur = (NameValue)headerVector.get(i);
            buff.append(cur.a());
            buff.append(": ");
            buff.append(cur.b());
            buff.append("\r\n");
          }
          buff.append("\r\n");
          return buff.toString();
        } catch (Exception e) {
            return request;
        }
    }



    /**
     * Builds the HTTP/2 header list as a flat Vector of alternating names and values. It starts
     * with :method, :scheme, :path and :authority, then adds every "name: value" line that
     * buildRequestText produces without a request line, except Host. :authority carries the port
     * unless it is 80.
     */
    private Vector buildHttp2Headers(String type) {
        Vector headers = new Vector();

        Object method = ":method";
        headers.add(method);
        headers.add(type.toUpperCase());

        Object scheme = ":scheme";
        headers.add(scheme);
        headers.add(urlScheme);

        Object pth = ":path";
        headers.add(pth);
        if(absoluteUri)
            headers.add(fullUrl);
        else
            headers.add(path);

        Object authority = ":authority";
        headers.add(authority);

        if (port == 80)
            headers.add(urlHost);
        else
            headers.add(urlHost + ":" + port);
        // encodeRequestBytes consumes httpCookies through buildRequestText. Saving and restoring
        // it lets the second build below still emit the Cookie header.
        String savedCookies = httpCookies;

        requestBytes = encodeRequestBytes(type);        
        httpCookies = savedCookies;
        String logmsg = buildRequestText(type, false);
        String[] parts = StringUtil3.split(logmsg, "\r\n");

        for (int i = 0; i < parts.length; i++) {
            String h = parts[i];
            int colonIndex = h.indexOf(":");
            if (colonIndex >= 0) {
                String name = h.substring(0,colonIndex).trim();
                String value = h.substring(colonIndex + 1).trim();
                if (!name.equalsIgnoreCase("Host")) {
                    headers.add(name);
                    headers.add(value);
                }
            }
        }

        // requestBytes ends up holding the HTTP/2 list as "name: value" lines, so SentHeaders
        // reports the pseudo headers too.
        logmsg = "";
        for (int k = 0; k < headers.size(); k = k + 2) {
            logmsg += (String) headers.get(k) + ": " + (String) headers.get(k + 1) + "\r\n";
        }
      
        requestBytes = TextCodec.encode(logmsg);
        return headers;
    }  

    /**
     * Overridable hook: the full request text of buildRequest, encoded by TextCodec.
     */
    protected byte[] encodeRequestBytes(String verb) {
      return TextCodec.encode(buildRequest(verb));
    }

    /**
     *  Extending classes override this to add their own headers to the request.
     */
    protected void appendExtraHeaders(StringBuffer req) {

    }

    /**
     * Uses the platform's default TrustManagerFactory initialised with a null KeyStore and returns
     * its first X509TrustManager. It returns null when none exists or the factory fails.
     */
    private X509TrustManager getDefaultTrustManager() { 
        X509TrustManager x509Tm = null;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore)null);
            TrustManager[] tManagers = factory.getTrustManagers();
            for(int i = 0; tManagers != null && i < tManagers.length; i++) {
                if(tManagers[i] instanceof X509TrustManager) {
                    x509Tm = (X509TrustManager)tManagers[i];
                    break;
                }
            }
        }
        catch (Exception e) {
            // could not use default trust manager
        }
        return x509Tm;
    }
       
    /**
     * Converts the proxy settings into a java.net.Proxy for HttpURLConnection. A set ProxyServer
     * becomes an HTTP proxy. Otherwise N.e() decides: 1 HTTP, 2, 3 and 6 SOCKS, 7 DIRECT. The
     * result is null when no proxy host is set, N.e() has another value, or construction throws.
     */
    private Proxy createProxy() {
        Proxy wrapProxy = null;
        try {
            if (!StringUtil3.isNullOrEmpty(proxy.f()))
                wrapProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.f(), proxy.e()));
            else if (!StringUtil3.isNullOrEmpty(N.b())) {
                switch (N.e()) {
                    case 1:
                        wrapProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(N.b(), N.d())); 
                        break;
                    case 2:
                    case 3:
                    case 6:
                        wrapProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(N.b(), N.d()));                        
                        break;
                    case 7:
                        wrapProxy = new Proxy(Proxy.Type.DIRECT, new InetSocketAddress(N.b(), N.d()));
                        break;
                }
            }            
        } catch (Exception e) {
            // proxy settings that cannot be expressed as a java.net.Proxy are ignored
        }    
        return wrapProxy;    
    }


    /**
     * Sends the request through HttpURLConnection. Headers come from buildRequest and are copied
     * one by one onto the connection, the body is streamed in 4096-byte blocks, and the status,
     * headers and body are read back. Headers pass through handleResponseHeader so cookies,
     * challenges and content type are recorded as on the built-in path. The connect and read
     * timeout is bX() multiplied by aT.
     */
    private void sendViaUrlConnection(String verb, boolean hasData) throws ConfigException {        
        HttpURLConnection connect;
        URL u;
        boolean upBoolean;
        OutputStream outStream;
        int tailIndex = 0;
        long sentBytes = 0;
        byte[] buffer = new byte[4096];
        Proxy wrapProxy;
        int timeout = bX() * aT;

        try {
            // The URL is rebuilt with an explicit port and the encoded path, so defaults such as
            // 80 appear in it.
            u = new URL(urlScheme + "://" + urlHost + ":" + port + path);

            wrapProxy = createProxy();
            if (wrapProxy == null) {                
                connect = (HttpURLConnection) u.openConnection();
            } else {
                connect = (HttpURLConnection) u.openConnection(wrapProxy);
            }

            connect.setUseCaches(false);
            connect.setConnectTimeout(timeout);
            connect.setReadTimeout(timeout);

            // For a secure connection the socket factory is taken from sslHolder. A new one is
            // created only when the cached one was built for other aj() or ag() values. A failure
            // is passed to a(...) as error 700.
            if (P()) {               
               
                try {                    
                    HttpsURLConnection httpsCon = (HttpsURLConnection) connect;

                    if (!verifyHostname && httpsCon != null) {
                        // hostname verification is turned off by the VerifyHostname setting
                        httpsCon.setHostnameVerifier(new HostnameVerifier() {
                            public boolean verify(String hostname, SSLSession sslSession) {
                                return true;
                            }
                        });
                    }
                    
                    if (!sslHolder.a(aj(), ag())) {
                        TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }

                            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            }

                            // The server chain is accepted when aj() is true, when the platform
                            // default trust manager's check passes, or when any certificate in the
                            // chain has the same public key as ag(). The event a(...) then gets
                            // the final say through accept[0].
                            public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

                                boolean[] accept = new boolean[]{HttpClient3.this.aj()};
                                CertificateInfo3 myCert = new CertificateInfo3();
                                myCert.a(certs[0]);

                                if (!accept[0]) {
                                    X509TrustManager defaultTrustManager = getDefaultTrustManager();
                                    if (defaultTrustManager != null) {
                                        try {
                                            defaultTrustManager.checkServerTrusted(certs, authType);
                                            accept[0] = true;
                                        } catch (Exception e) {/*did not use default trust manager*/}
                                    }
                                }
                                if (!accept[0]) {
                                    CertificateInfo3 serverCert = HttpClient3.this.ag();
                                    if (serverCert != null) {
                                        PublicKey key = serverCert.U();
                                        for (int i = 0; i < certs.length; i++) {
                                            myCert.a(certs[i]);
                                            if (key.equals(myCert.U())) {
                                                accept[0] = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                                // The loop above may leave myCert holding a later certificate in
                                // the chain, so it is pointed back at the leaf certificate before
                                // the event reports it.
                                if (!accept[0])
                                    myCert.a(certs[0]);
                                HttpClient3.this.a(myCert.k(), myCert.w(), myCert.x(), "", accept);                                
                                if (!accept[0]) {                                    
                                    throw new CertificateException("SSL server certificate rejected.");
                                }
                            }
                        }};
                        SSLContext tSslc = SSLContext.getInstance("SSL");
                        tSslc.init(null, trustAllCerts, new SecureRandom());
                        sslHolder.a(tSslc.getSocketFactory(), aj(), ag());
                    }
                    
                    httpsCon.setSSLSocketFactory(sslHolder.a());
                }
                catch(Throwable t) {
                    a(new ConfigException(t, 700, "Could not create SSL trust manager: " + ConfigException.getErrorMessage(t)));
                }
            }     

            
            connect.setRequestMethod(verb);

            
            String requestStr = buildRequest(verb);
            requestBytes = TextCodec.encode(requestStr);

            // Parsed request headers are copied onto the connection. With a proxy, the first
            // parsed entry is not copied.
            Vector headers = new Vector();
            HeaderParser.a(headers, requestStr);                        
            for(int i = 0; i < headers.size(); i++) {
                if (wrapProxy != null && i == 0)
                    continue;
                
                NameValue headerPair = (NameValue)headers.get(i);
                connect.setRequestProperty(headerPair.a(), headerPair.b());
            }
                        

            // Output is enabled only when the caller passes hasData and shouldSendBody allows a
            // body, so GET, HEAD and DELETE send none.
            upBoolean = hasData && shouldSendBody();

            if (followRedirects != 0) {
                connect.setInstanceFollowRedirects(true);
            }
            else {
                connect.setInstanceFollowRedirects(false);
            }

            connect.setDoOutput(upBoolean);
            connect.setDoInput(true);

        } catch(Exception e) {
            throw new ConfigException(e, 151, "HTTP protocol error: " + ConfigException.getErrorMessage(e));
        }

        // f(...) gets null once the output stream opens, or the exception before it is rethrown as
        // error 151.
        if (upBoolean) {            
            try {
                outStream = connect.getOutputStream();
                f((ConfigException)null);
            } catch (IOException e) {
                ConfigException ex = new ConfigException(e, 151, "Cannot upload data: " + ConfigException.getErrorMessage(e));
                f(ex);
                throw ex;
            }

            // b(0) is called only when there is something to upload. c(0) closes the upload phase
            // after all sources are written.
            if (postData.length > 0 || w != null || (x != null && x.length() > 0)) {                            
                b(0);
            }
            
            try {
                outStream.write(postData, 0, postData.length);
                sentBytes += postData.length;
                a(0, sentBytes, postData);
                if (requestCopy != null) {
                    requestCopy.appendBytes(postData, 0, postData.length);
                }
                
            } catch(IOException ex) {
                throw new ConfigException(ex, 151,"Cannot upload PostData: " + ConfigException.getErrorMessage(ex));
            }            
                        
            // The stream w is closed afterwards only when O is set. A file opened here from x is
            // closed in every case, since this method owns it.
            boolean closeResource = O;
            InputStream assignedInputStream = w;
            String resourceName = "UploadStream";
            if (w == null && x != null && x.length() > 0) {
                try {
                    assignedInputStream = new BufferedInputStream(new FileInputStream(x));
                    resourceName = "AttachedFile";
                    closeResource = true;
                    
                } catch(IOException ex) {
                    throw new ConfigException(ex, 151, "Cannot open AttachedFile: " + ConfigException.getErrorMessage(ex));
                }
            }

            if (assignedInputStream != null) {

                try {
                    tailIndex = assignedInputStream.read(buffer, 0, buffer.length);
                    while (tailIndex > 0) {
                                                             
                        outStream.write(buffer, 0, tailIndex);
                        sentBytes += tailIndex;

                        a(0, sentBytes, StringUtil3.copyRange(buffer, 0, tailIndex));
                        if (requestCopy != null) {
                            requestCopy.appendBytes(buffer, 0, tailIndex);
                        }    
                        tailIndex = assignedInputStream.read(buffer, 0, buffer.length);
                    }                   
                } catch (IOException e) {
                    String msg = "Cannot upload " + resourceName + ": " + ConfigException.getErrorMessage(e);
                    throw new ConfigException(e, 151, msg);
                }
                finally {
                    if (closeResource) {
                        try {
                            assignedInputStream.close();
                        }
                        catch (IOException e) {
                            // ignore
                        }
                    }
                }
            }    
            c(0);        
        }

        // Start of receive phase
        int responseCode = 0;
        ConfigException firstException = null;
        String responseLine = "";
        try {
            // getResponseCode waits for the status line. When there was no upload, f(null) is
            // called here because the upload branch did not call it.
            responseCode = connect.getResponseCode();
            responseLine = connect.getResponseMessage();
            if (!upBoolean) {
                f((ConfigException)null);
            }
            
            notifyStringEvent(getHttpVersion(),responseCode, responseLine);
        } catch (SocketTimeoutException e) {            
            // A socket timeout becomes error 201, which runAction answers by closing the
            // connection.
            firstException = new ConfigException(201, "Timeout.");
        } catch (Exception eSP) {
            firstException = new ConfigException(eSP, 151, "HTTP protocol error. Cannot parse HTTP status line: " + ConfigException.getErrorMessage(eSP));
        }        
        if (firstException != null) {
            if (!upBoolean && responseCode == 0 ) {         
                f(firstException);
            }           
            throw (firstException);
        }


        try {
            // HttpURLConnection returns the status line for the null header key. An empty result
            // is replaced below by "HTTP/<version> <code> <message>", e.g. "HTTP/1.1 404 Not
            // Found".
            statusLine = connect.getHeaderField(null);
        } catch (Exception e) {
            a(new ConfigException(e, 151, "HTTP protocol error. Cannot fetch HTTP status line: " + ConfigException.getErrorMessage(e)));
        }

        if (statusLine.length() == 0) {
            String vr = getHttpVersion();            
            statusLine = "HTTP/" + vr + " " + responseCode + " " + responseLine;
        } 

        // Read additional Headers
        
        try {
            headers.clear();
            responseHeaderBuffer.clear();

            Map headersMap =  connect.getHeaderFields();
            for (String key : (Set<String>) headersMap.keySet()) {

                // The null key in the header map is the status line, which was handled above.
                if (key == null) {
                    continue;
                }

                List valuesList =  (List) headersMap.get(key);
                Iterator iValues = valuesList.iterator();

                // With Digest as the scheme, a digest challenge that the connection split into
                // several values is joined with commas, each followed by a comma. Example: "Digest
                // realm=\"a\"" and "qop=auth" become "Digest realm=\"a\",qop=auth,".
                if (B == 1 
                    && key.equalsIgnoreCase("www-authenticate") 
                    && valuesList.size() > 1 
                    && ((String) valuesList.get(0)).toLowerCase().indexOf("digest") == 0) {
                    // A digest challenge split into several values is joined into one header.
                    StringBuffer values_str = new StringBuffer();
                    while (iValues.hasNext()) {
                        values_str.append(iValues.next() + ",");
                    }
                    responseHeaderBuffer.appendBytes(StringUtil3.b(key + ": " + values_str.toString() + "\r\n", TextCodec.getCharsetName()));
                    handleResponseHeader(key, values_str.toString());
                }
                else {
                    while (iValues.hasNext()) {
                        String val = (String) iValues.next();
                        responseHeaderBuffer.appendBytes(StringUtil3.b(key + ": " + val + "\r\n", TextCodec.getCharsetName()));
                        handleResponseHeader(key, val);
                
                    }
                }
            }
        }
        catch (Exception e2) {
            throw new ConfigException(e2, 151, "HTTP protocol error. Cannot parse headers: " + ConfigException.getErrorMessage(e2));
        }

        // Start of body receive phase
        try {
            InputStream inStream = connect.getInputStream();                
            String encodingHeader = connect.getContentEncoding();
            // Only gzip is decoded here, by GZIPInputStream. The inflater that
            // handleResponseHeader sets up is not used on this path.
            if (encodingHeader != null && encodingHeader.equalsIgnoreCase("gzip")) {
                inStream = new GZIPInputStream(inStream);
            }

            h();
            responseBody.clear();
                
            // The destination follows f(): mode 2 with a(getLocalFileSize()) when y is non-empty,
            // otherwise responseBody.
            if (f()) {
                bodyMode = 2;

                if (y.length() != 0) {
                    a(getLocalFileSize());
                }
            }
            else {
                bodyMode = 1;
            }
                
            b(1);

            tailIndex = inStream.read(buffer, 0, buffer.length);
            while(tailIndex > 0) {
                    bytesTransferred += tailIndex;

                if (bodyMode == 1) {                        
                    int adjustSend = tailIndex;
                    // Storage is capped at maxTransferred. Example: a cap of 5000, 4096 bytes read
                    // and a running total of 6000 leave 5000-(6000-4096)=3096 bytes to store. The
                    // next block computes a negative figure and stores nothing.
                    if (maxTransferred > 0) {
                        adjustSend = Math.min(tailIndex, (int) (maxTransferred - (bytesTransferred - tailIndex)));
                    }

                    if (adjustSend > 0) {
                        responseBody.appendBytes(buffer, 0, adjustSend);
                    }
                    // The progress event gets the full block read, not the capped part.
                    a(1, bytesTransferred, StringUtil3.copyRange(buffer, 0, tailIndex));                        
                }
                else if (bodyMode == 2) {
                    try {
                        a(buffer, 0, tailIndex, d);
                        a(1, bytesTransferred, d);
                    } catch(ConfigException e) {
                        // After a failed write, bodyMode 0 makes the remaining blocks skip both
                        // branches while the read loop continues.
                        bodyMode = 0;
                        a((Exception)e);
                        a(e);                                
                    }
                }
                tailIndex = inStream.read(buffer, 0, buffer.length);
            }              
            c(1);
        } catch (Exception e) {
            ConfigException ex = new ConfigException(e, 151, "HTTP prtocol error. Cannot read reply: " + ConfigException.getErrorMessage(e));
            g(ex);
            throw ex; 
        } finally {
            // checkResponseStatus runs even when reading failed, and an exception it throws
            // replaces the read error.
            checkResponseStatus();           
        }      
        // g(null) is reached only when reading and the status check both succeeded.
        g((ConfigException) null);

    }

    protected void sendRequest(String verb, boolean hasData) throws ConfigException {

        // Throws 202 for any version other than 1.0, 1.1 or 2.0 before anything is sent.
        validateHttpVersion(httpVersion);
        logDetail("HTTP Method: " + verb, "Info");
        logDetail("HTTP Version: " + httpVersion, "Info");

        // negotiatedVersion starts equal to httpVersion on every send; the HTTP/2 path lowers it
        // when ALPN does not offer h2.
        negotiatedVersion = httpVersion;

        if (!au()) {
            n("");
        }

        logVerbose("UsePlatformHTTPClient: " + usePlatformClient,"Info");
        logVerbose("UseInternalSecurityAPI: " + q(),"Info");     
      
        // Only the exact string "2.0" selects the HTTP/2 path.
        if (httpVersion.equals("2.0")){     
           sendHttp2Request(verb, hasData);
        }
        else {            
           sendHttp1Request(verb, hasData);
        }
        
    }
   
    /**
     * Sends one HTTP/1.x request and reads its reply through finishResponse. The status line,
     * challenges and header lists are cleared first, so this reply's values cannot mix with the
     * last one's.
     */
    protected void sendHttp1Request(String verb, boolean hasData) throws ConfigException {
        D[1].a = 0;
        statusLine = "";
        wwwAuthenticate = "";
        proxyAuthenticate = "";
        headers.clear();
        responseHeaderBuffer.clear();

        // prepareRequest runs only when au() is false; otherwise the existing connection settings
        // are reused.
        if (!au()) {
            prepareRequest(verb);
        }

        if (forcedMethod.length() > 0) {
            verb = forcedMethod;
        }

        // The platform path returns here, so none of the state-machine steps below run for it.
        if (usePlatformClient) {
            internalRequest = false;
            sendViaUrlConnection(verb, hasData); 
            return;
        }

        if (!au()) {
            e();
        }
        
        // The request is rebuilt on every send, so a retry carries the Authorization header that
        // applyAuth just produced.
        requestBytes = encodeRequestBytes(verb);
                
        Exception finalError = null;

        logVerbose("Sending Headers", "Info");

        if (logLevel >= 3) {
            logVerbose(StringUtil3.fromRawBytes(requestBytes), "RequestHeaders");
        }

        try {
            // Written through a(int, byte[]), which also copies the headers into requestCopy when
            // recording is on.
            a(requestBytes, 1);

            if (chunkedUpload){
                w(true);
            }
            // lSize is g() plus the postData length when a body is allowed. A chunked upload from
            // w goes ahead even when lSize is 0, because the stream length is not counted.
            long lSize = 0;
            if (hasData && shouldSendBody()) {
                lSize = g();
                lSize += postData.length;
            }          

            if (lSize > 0 || (chunkedUpload && w != null)) {               
                
                logDetail("Upload Size: " + lSize,"Info");
                D[0].a = lSize;
                C = 0;
        
                // While a redirect is pending, the b(0)/c(0) pair around the upload is skipped.
                if (redirectLocation.length() == 0) {
                    b(0);
                }

                if (postData.length != 0) {
                    logDetail("Preparing PostData", "Info");
                    // postData goes first, then the stream w, or the file x only when w is null.
                    uploadStream(new ByteArrayInputStream(postData), "PostData", true);
                }
                if (w != null) {
                    uploadStream(w, "UploadStream", O);
                    // With O set, uploadStream closes w, so the field is cleared and a later pass
                    // of the runAction loop does not upload it again.
                    if (O) {
                        w = null;
                    }
                }
                else if (x != null && x.length() > 0) {
                    try {
                        uploadStream(new BufferedInputStream(new FileInputStream(x)), "AttachedFile", true);
                    } catch(IOException e) {
                        throw new ConfigException(e, 151, "Cannot open AttachedFile: " + ConfigException.getErrorMessage(e));
                    }
                }              
                                         
                // A chunked body ends with the zero-size chunk and its blank line.
                if(chunkedUpload) {
                    a("0\r\n\r\n", 1);
                    logDetail("Sending Chunk: 0\r\n\r\n", "Info");
                }
                if (redirectLocation.length() == 0) {
                    c(0);
                }
            }
            logDetail("Request Sent","Info");         
        } catch(Exception e) {
            // The error is kept rather than thrown, so finishResponse still reads whatever reply
            // arrived. It is rethrown, wrapped, after w(false) runs.
            finalError = e;
        } finally {
            finishResponse(finalError);            
            w(false);
        }

        if (finalError != null) {
            throw new ConfigException(finalError);
        }
    }

    /**
     * Sends one request over HTTP/2 once ALPN shows that the server selected h2, then repeats cd()
     * until onEvent reports the end of the response. Without h2 it either fails with error 161 or
     * falls back to sendHttp1Request.
     */
    protected void sendHttp2Request(String verb, boolean hasData) throws ConfigException {       
        headers.clear();
        
        responseHeaderBuffer.clear();

        if (!au()) {
            prepareRequest(verb);
        }

        if (forcedMethod.length() > 0) {
            verb = forcedMethod;
        }              

        if (!au()) {     
            // u is saved and restored around the e() call, so this connect step does not change it
            // for the caller.
            boolean origConnected = u;
            e(true); 
            try {
                e();
                if (keepAlive) {
                    this.http2Connection.m();
                }
            }
            finally {
                e(origConnected);
            }           
        }

        boolean negotiated = false;
        
        // l() is a comma list of ALPN protocols; h2 must match one entry exactly. Example:
        // "http/1.1,h2" passes.
        if (l().length() > 0)  {            
            logDetail("Received ALPN: " + l(), "Info");
            String[] protocols = StringUtil3.split(l(), ",");
            for(int i = 0; i < protocols.length; i++) {
                if(protocols[i].equals("h2")){
                    negotiated = true;
                    break;
                }
            }
        }
      
        if(!negotiated){            
            if (!allowHttpFallback) {
                throw new ConfigException(161,"Server does not support HTTP/2 and AllowHTTPFallback is False.");
            }
                
            // Fallback needs P() to be true; otherwise the error reports that plaintext URLs are
            // not supported over HTTP/2.
            if (!P()) {                
                throw new ConfigException(161,"Plaintext URLs are not supported over HTTP/2.");
            }

            i_("Server does not support ALPN protocol h2. Falling back to HTTP/1.1");
            negotiatedVersion = "1.1";
            sendHttp1Request(verb, hasData);
            return;
        }

        try {

            if(!http2Connection.i()){
                this.http2Connection.k();  
            }  
            if (chunkedUpload) {
                w(true);
            }

            long dataSize = 0;
            if (hasData && shouldSendBody()) {
                dataSize = g();
                dataSize += postData.length;
            }
        
            Vector hvec = buildHttp2Headers(verb);
            // hasdata is true exactly when there is no body, and it is passed with the header list
            // to http2Connection.a.
            boolean hasdata = dataSize == 0 ? true : false;
            http2Connection.a(hvec, hasdata);       
      
            if (dataSize > 0 || (chunkedUpload && w != null)) {            
                logDetail("Upload Size: " + dataSize, "Info");
                // D[0].a gets the upload size and C is zeroed before the body goes out. b(0) is
                // skipped while a redirect is pending.
                D[0].a = dataSize;
                C = 0;              

                if (redirectLocation.length() == 0) {
                    b(0);
                }
              
                if (postData.length != 0) {
                    logDetail("Preparing PostData", "Info");                 
                    uploadStreamHttp2(new ByteArrayInputStream(postData), "PostData", true);                  
                }

                if (w != null) {                
                    uploadStreamHttp2(w, "UploadStream", O);      
                    if (O) {
                        w = null;
                    }
                }
                else if (x != null && x.length() > 0) {
                    try {                  
                        uploadStreamHttp2(new BufferedInputStream(new FileInputStream(x)), "AttachedFile", true);                 
                    } catch(IOException e) {
                        throw new ConfigException(e, 151, "Cannot open AttachedFile: " + ConfigException.getErrorMessage(e));
                    }
                }

                // After the body sources, one call with a null buffer and the flag true follows
                // the data.
                http2Connection.a(null, 0, 0, true);
            }             

            logDetail("Request Sent", "Info");
            x(true);
            // responseState 4 comes from onEvent type 3; the loop also stops when au() turns
            // false.
            while(au() && responseState != 4){
                cd();
            }     
        } catch(Exception e) {       
            throw new ConfigException(e);
        } 

        try {             
            http2Connection.l();
            
            if(!keepAlive){
                http2Connection.m();
            }                 
            // Non-2xx statuses raise errors here, after the session calls, so runAction can act on
            // them. c(0) runs in every case.
            checkResponseStatus();
            
        } finally {
            c(0);            
        }

    }

    /**
     * Sends a body source over HTTP/1.x. Blocks are chunkSize bytes when chunked uploading is on
     * and chunkSize is positive, otherwise 8192. In chunked mode each block is framed by its size
     * in hexadecimal plus CRLF, then the bytes, then h; e.g. a 300-byte read is preceded by the
     * hex digits for 300. Failures become error 151 that names the source, and the stream is
     * closed when closeFlag is set.
     */
    private void uploadStream(InputStream inputStream, String name, boolean closeFlag) {
        try {
            byte[] buffer = null;
            int dataSize = 0;
            if (chunkedUpload && chunkSize > 0) {
                buffer = new byte[chunkSize];
            } else {
                buffer = new byte[8192];
            }

            logDetail("Sending Body: ", "Info");
            dataSize = inputStream.read(buffer, 0, buffer.length);
            while (dataSize > 0) { 
                
                if (this.chunkedUpload) {
                    if (logLevel >= 3) {
                        logVerbose(StringUtil3.toHexString(dataSize) + "\r\n", "RequestBody");
                    }                    
                    a(StringUtil3.toHexString(dataSize) + "\r\n", 1);
                }        

                if (logLevel >= 3) {
                   logVerbose(StringUtil3.fromBytes(buffer, 0, dataSize), "RequestBody");      
                }
                a(buffer, 0, dataSize, 2);

                if (this.chunkedUpload) {
                    if (logLevel >= 3) {
                      logVerbose("\r\n", "RequestBody");
                    }
                    a(h, 1);
                }
                dataSize = inputStream.read(buffer, 0, buffer.length);
            }   
        } catch(Exception e) {
            String msg = "Cannot upload " + name + ": " + ConfigException.getErrorMessage(e);
            throw new ConfigException(e, 151, msg);
        } finally {
            if (closeFlag) {             
                try {
                    inputStream.close();
                } catch (IOException e2) {
                    //ignore
                }
            }      
        }
    }

    /**
     * Sends a body source as HTTP/2 data in blocks of http2Connection.g() bytes, each with the
     * flag false. The final call with true is left to sendHttp2Request. Errors and closing follow
     * uploadStream.
     */
    private void uploadStreamHttp2(InputStream inputStream, String name, boolean closeFlag) {
        try { 
            logDetail("Sending Body: ", "Info");

            byte[] buffer = null;
            int dataSize = 0;
            buffer = new byte[http2Connection.g()];            
            dataSize = inputStream.read(buffer, 0, buffer.length);            
            while (dataSize > 0) {
                if (logLevel >= 3) {                
                    logVerbose(StringUtil3.fromRawBytes(StringUtil3.convert(8, buffer, 0, dataSize, true)), "RequestBody");
                }
                http2Connection.a(buffer, 0, dataSize, false);
                dataSize = inputStream.read(buffer, 0, buffer.length);            
            }            
        } catch(Exception e) {
            String msg = "Cannot upload " + name + ": " + ConfigException.getErrorMessage(e);
            throw new ConfigException(e, 151, msg);
        } finally {
            if (closeFlag) {             
                try {
                  inputStream.close();
                } catch (IOException e2) {
                  // ignore
                }
            }
        }
    }

    /**
     * Returns the second whitespace-separated token of the status line: "HTTP/1.1 404 Not Found"
     * gives "404". A null line or a single token throws error 151 that quotes the line when it is
     * not null.
     */
    protected String getStatusCode(String st) throws ConfigException {
        String retv ="";
        try {
            StringTokenizer parser = new StringTokenizer(st);
            parser.nextToken();
            retv = parser.nextToken();
        }
        catch (Exception e) {
            String errMessage = "Http protocol error. Cannot parse status line";
            if (st != null)
            {
              errMessage += " \"" + st + "\"";
            }
            errMessage += ".";
            throw new ConfigException(151,errMessage);
        }
        return retv;

    }

    /**
     * Returns the text after the status code: "HTTP/1.1 404 Not Found" gives "Not Found". Example:
     * "HTTP/1.1 204" has no text after the code, so substring(13) fails and "" is returned.
     */
    protected String getStatusText(String st) throws ConfigException {
        try{
            StringTokenizer parser = new StringTokenizer(st);
            parser.nextToken();
            String statusCode = parser.nextToken();
            int offset = st.indexOf(statusCode) + statusCode.length();
            return st.substring(offset+1);
        }
        catch (Exception e) {
            return "";
        }
    }


    /**
     * Reads the reply after the request is sent. It reads a status line, notifies it, then repeats
     * cd() while headers arrive. The a(byte[], boolean) callback sets responseState back to 0 for
     * 1xx interim replies, which makes the outer loop read the next status line. It then waits for
     * the body, logs the size and applies checkResponseStatus.
     */
    private void finishResponse(Exception originalError) throws ConfigException   {

        String zz;

        try {
            responseState = 0;   // response not started yet
            finishHeaders(true, 0);

            while(au() && (responseState == 0)) { // no response start yet

                logDetail("Response Received", "Info");

                statusLine = b(0, F());

                try {
                    String statusCode = getStatusCode(statusLine);
                    String statusText = getStatusText(statusLine);
                    // A non-numeric code surfaces as NumberFormatException and is turned into
                    // error 151 below.
                    notifyStringEvent(getHttpVersion(), Integer.parseInt(statusCode.trim()), statusText);
                    logDetail("Status Line: " + statusLine, "Info");
                }
                catch(NumberFormatException NE) {
                    String errMessage2 = "Http protocol error. Cannot parse response code in \"" + X + "\".";
                    throw new ConfigException(151, errMessage2);
                }                
                statusLine = X;
                responseHeaderBuffer.clear();
                headers.clear();

                responseState = 1;    // response started

                x(true);
                while(au() && responseState == 1) {   // reading headers
                    cd();
                }
            }                       
           
            // A pending q is thrown only when the send itself succeeded. Otherwise the caller
            // rethrows the send error.
            if (originalError == null && q != null)
            {
                throw (q);
            }
           
            // For HEAD (requestState 3) no body follows, so reaching responseState 2 already ends
            // the wait.
            while(au() && 
                    (responseState != 3) &&
                    (requestState != 3 || responseState != 2)) {
                cd();
            }                            
           
            logDetail("Transfer Complete", "Info");
           
            zz = "Response: " + statusLine + ", " + bytesTransferred + " Bytes Transferred";            
            logInfo(zz);       

            // When sending failed and no status line was read, the original error is what the
            // caller sees.
            if ((originalError != null) && StringUtil3.isNullOrEmpty(statusLine)) {
              throw new ConfigException(originalError);
            }

            checkResponseStatus();
                        
        } finally {
            x(false);
           
        }
        // c(1) is skipped while a redirect is pending, matching the skipped b(1).
        if(redirectLocation.length() == 0) { 
            c(1);            
        }        

    }

    /**
     * Checks, in this order: a challenge met with scheme 3 (160), a proxy challenge met with proxy
     * scheme 3 (160), a Range request without 206 (151), then any status outside 2xx and 101.
     * Example: "HTTP/1.1 404 Not Found" becomes "HTTP protocol error. 404 Not Found.". 407 gives
     * error 157 and other statuses 151, the codes runAction inspects for redirects and retries.
     */
    private void checkResponseStatus() throws ConfigException {

        //Status code should be level 2xx.
        String statusCode = getStatusCode(statusLine);

        if((wwwAuthenticate.length() > 0) && (B == 3)) {
            throw new ConfigException(160,"Server requires authentication and AuthScheme was set to authNone.");
        }

        if((proxyAuthenticate.length() > 0) && (proxy.b() == 3)) {
            throw new ConfigException(160,"Server requires proxy authentication and proxy AuthScheme was set to authNone.");
        }

        if(rangeHeader.length() > 0 && !statusCode.equals("206")) {            
            String err = "HTTP protocol error. " + statusCode + " " + getStatusText(statusLine);
            throw new ConfigException(151, err);
        }

        // For GET and HEAD, 304 and 305 clear redirectLocation, so they are not followed.
        if(!statusCode.startsWith("2") && !statusCode.equals("101")) {
            if((requestState == 1 || requestState == 3) 
                && (statusCode.equals("304") 
                    || statusCode.equals("305"))) {
                redirectLocation = "";
            }
            // A 303, or a 302 with getOn302Redirect, turns the next pass into a GET without a
            // body. w is closed when O is set and dropped in every case.
            if(statusCode.equals("303") || (statusCode.equals("302") && getOn302Redirect)) {
                requestState = 1;
                postData = d;
                if (O && w != null) { 
                    try {
                        w.close();
                    }
                    catch (IOException e2) {
                        // ignore
                    }
                }
                w = null;
            }

            String err = "HTTP protocol error. " + statusLine.substring(statusLine.indexOf(' ')+1) + ".";
            if(statusCode.equals("407")){                
                throw new ConfigException(157, "Proxy error: " + err);
            }
            throw new ConfigException(151, err);
        }
    }

    /**
     * Parses a non-negative number in the given radix: "1a" with radix 16 gives 26. Negative or
     * unparsable text becomes error 151 that quotes the value.
     */
    private long parseLongValue(String val, int radix) throws ConfigException {
        try {            
            long l2 = Long.parseLong(val, radix);
            if (l2 >= 0) {
              return l2;
            }
        } catch(Exception e) {
            // invalid long value
        }      
        String e2 = "HTTP protocol error. Value " + val + " not valid.";
        throw new ConfigException(151, e2);
    }

    
    /**
     * An empty value is ignored; any other value sets authPending. For NTLM and Negotiate, the
     * first token becomes ntlmScheme and the second ntlmToken: "Negotiate abc" gives "Negotiate"
     * and "abc", and a bare "NTLM" gives an empty token.
     */
    private void parseAuthHeader(String value) {
        if (value.length() == 0) {
            return;
        }
        
        authPending = true;

        String auth = value.toLowerCase();
        if (auth.startsWith("ntlm") || auth.startsWith("negotiate")) {
            StringTokenizer tokens = new StringTokenizer(value);
            ntlmScheme = tokens.nextToken();
            if (tokens.hasMoreTokens()) {
                ntlmToken = tokens.nextToken();
            } else {
                ntlmToken = "";
            }
        }
    }

    /**
     * Stores the header with addHeader, then reacts to it by a case-insensitive prefix of the
     * name. Both the HTTP/1.x parser and the HTTP/2 and platform paths call it, so cookies,
     * challenges, lengths and content type are recorded the same way on each.
     */
    private void handleResponseHeader(String name, String value) {
            
        addHeader(name, value);
        
        String lowerCase = name.toLowerCase();
        // The HTTP/2 :status pseudo header rebuilds statusLine, with text from
        // CryptoContext.b(code), and raises the status event.
        if(lowerCase.equals(":status")) {            
            int statusCode = Integer.parseInt(value.trim());
            String statusText = CryptoContext.b(statusCode);
            statusLine = "HTTP/" + getHttpVersion() + " " + value + " " + statusText;
            notifyStringEvent(getHttpVersion(), statusCode, statusText);
        }       
        else if(lowerCase.startsWith("location")) {
            
            // The status line must already be known: the Location is kept only for a 3xx code, and
            // a parse failure is ignored.
            if (followRedirects != 0) {
                try {
                  String code = getStatusCode(statusLine);
                  if (code.startsWith("3")) {
                    // only save redirect location headers in a 3xx code
                    redirectLocation = value;
                  }
                }
                catch(ConfigException e) {
                    // ignore - no status code
                } 
            }
        }     
        else if(lowerCase.startsWith("www-authenticate")) {
            
            // Within one header the first match wins, in the order basic, digest, ntlm, negotiate,
            // and it counts only when B equals that scheme or 7. Each header is a separate call,
            // so a later matching challenge in the same reply overwrites wwwAuthenticate.
            boolean negCheck = false;
            String lowerc = value.toLowerCase();
            if (!negCheck && (B == 7 || B == 0) && lowerc.indexOf("basic") > -1) {
                wwwAuthenticate = value;
                parseAuthHeader(wwwAuthenticate);
                negCheck = true;
            }
            if (!negCheck && (B == 7 || B == 1) && lowerc.indexOf("digest") > -1) {
                wwwAuthenticate = value;
                digestAuth.a(wwwAuthenticate);
                negCheck = true;
            }
            if (!negCheck && (B == 7 || B == 4) && lowerc.indexOf("ntlm") > -1) {
                wwwAuthenticate = value;
                parseAuthHeader(wwwAuthenticate);
                negCheck = true;

            }
            if (!negCheck && (B == 7 || B == 5) && lowerc.indexOf("negotiate") > -1) {
                wwwAuthenticate = value;
                parseAuthHeader(wwwAuthenticate);
                negCheck = true;
            } 
            // With NTLM fallback and the Negotiate scheme, an NTLM challenge is taken only when no
            // challenge has been stored yet.
            if (!negCheck && allowNtlmFallback && B == 5
                && StringUtil3.isNullOrEmpty(wwwAuthenticate) && lowerc.indexOf("ntlm") > -1 )
            {
                wwwAuthenticate = value;
                parseAuthHeader(wwwAuthenticate);
            }
        }    
        else if(lowerCase.startsWith("proxy-authenticate")) {
            boolean negCheck = false;   

            int pAuthScheme = this.proxy.b();
            String lowerc = value.toLowerCase();
            // Same selection for the proxy, using the ProxyAuthScheme value; 6 accepts any of
            // them, and NTLM and Negotiate challenges share value 4.
            if (!negCheck && (pAuthScheme == 6 || pAuthScheme == 0) && lowerc.indexOf("basic") > -1) {
                proxyAuthenticate = value;
                parseAuthHeader(proxyAuthenticate);
                negCheck = true;
            }
            if (!negCheck && (pAuthScheme == 6 || pAuthScheme == 1) && lowerc.indexOf("digest") > -1) {
                proxyAuthenticate = value;
                proxyDigestAuth.a(proxyAuthenticate);
                negCheck = true;
            }
            if (!negCheck && (pAuthScheme == 6 || pAuthScheme == 4) && (lowerc.indexOf("ntlm") > -1 || lowerc.indexOf("negotiate") > -1)) {
                proxyAuthenticate = value;
                parseAuthHeader(proxyAuthenticate);
                negCheck = true;
            }
        }    
        else if (allowCompression && lowerCase.startsWith("content-encoding")) {
            
            // gzip is checked before deflate by substring. A fresh inflater and 64 KiB buffer are
            // made for each encoded reply, and gzipHeaderDone is reset so decompress parses the
            // gzip header again.
            if (value.indexOf("gzip") > -1) {
                contentEncodingType = CompressionType.c;
            } else if (value.indexOf("deflate") > -1) {
                contentEncodingType = CompressionType.a;
            }

            if (contentEncodingType != -1) {
                inflater = new Inflater();
                inflateOutput = new ByteArrayOutputStream();
                inflateBuffer = new byte[65536];
                 
                gzipHeaderDone = false;
            }
        }       
        else if(lowerCase.startsWith("content-length") && (contentLengthMode == 0)) {            
            try {
                // D[1].a receives the declared length.
                contentLength = parseLongValue(value.trim(), 10);
                D[1].a = contentLength;
                contentLengthMode = 1;
            } catch(ConfigException e) {
                a(e);
                try { 
                    v(false); 
                }
                catch(ConfigException e2) {
                    // ignore
                 }
                a((Exception)e);
            }
        }       
        else if(lowerCase.startsWith("transfer-encoding")) {
            
            if (StringUtil3.equalsIgnoreCase(value.trim(), "chunked")) {
                contentLengthMode = 2;
            }   
        }     
        else if(lowerCase.startsWith("content-type")) {
            // Parameters after ';' are dropped: "text/html; charset=utf-8" gives "text/html".
            int paramIdx = value.indexOf(";");
            if (paramIdx == -1) {
                paramIdx = value.length();                
            }            
            returnedContentType = value.substring(0, paramIdx);            
        }
        else if(lowerCase.startsWith("set-cookie")) {
            
            // Cookie4.a parses the header; null means an unparsable cookie, which is skipped.
            Cookie4 icookie = Cookie4.a(value);
            if (icookie != null) {
                storeCookie(icookie);
            }
        }
    }
   
    /**
     * HTTP/1.x receive state machine, called with one unit of data at a time. While headers
     * arrive, each buf is one line and an empty buf ends the header block; in the body, is2 marks
     * a chunk-size or trailer line in chunked mode. When httpVersion and negotiatedVersion are
     * both "2.0", the data goes to the HTTP/2 session instead.
     */
    @Override
    public void a(byte[] buf, boolean is2) {
                
        if (httpVersion.equals("2.0") && negotiatedVersion.equals("2.0")) {
            http2Connection.a(buf, is2);    
        }
        else {
            switch (responseState) {
                case 1: // Headers
                    if (buf.length > 0) {
                        // Each header line is stored with h appended and then handled like any
                        // other response header.
                        responseHeaderBuffer.appendBytes(buf).appendBytes(h);
                        String headerStr = StringUtil3.fromRawBytes(buf);
                        String headerName = HeaderParser.a(headerStr);
                        String headerVal = HeaderParser.b(headerStr);

                        logVerbose(headerStr, "ResponseHeaders");

                        handleResponseHeader(headerName, headerVal);
                      } 
                      else { // end of headers; start of body
                        try {
                            // An empty status line or a 1xx other than 101 resets to state 0, so
                            // finishResponse reads the next status line. Example: "HTTP/1.1 100
                            // Continue" is skipped and the real status that follows is parsed.
                            if(statusLine.length() == 0 || getStatusCode(statusLine).startsWith("1") && !getStatusCode(statusLine).startsWith("101")) {                                        
                                contentLengthMode = 0;
                                responseState = 0;
                                x(false);
                                return;
                            }
                        }
                        catch (ConfigException invalidStatusCode) {
                            a(invalidStatusCode);
                        }
                        int status = Integer.parseInt(getStatusCode(statusLine).trim());
                        authChallengeFlag = status == 401 || status == 407;
                        
                        // A zero Content-Length, 204, 304 or 101 means no body, so the reply
                        // completes at once with responseState 3.
                        if (contentLengthMode == 1 && contentLength == 0
                            || status == 204
                            || status == 304
                            || status == 101) {

                             responseState = 3;
                             finishHeaders(true, 0);                        
                             return; // no content to read
                        }       

                        responseState = 2;
                        if(redirectLocation.length() == 0) {
                            boolean append = f();
                            // Only 200, 201 and 206, or any status when a Range was requested, may
                            // keep mode 2; other replies go to responseBody.
                            if ((status != 200)
                                && (status != 201)
                                && (status != 206)
                                && (rangeHeader.length() == 0))
                                  append = false;
                            if(append) {
                                bodyMode = 2;
                                if (y.length() != 0) { // only when appending to a local file
                                    try {
                                        a(getLocalFileSize());
                                    } 
                                    catch (ConfigException eLD) {
                                        a((Exception)eLD);
                                        a(eLD);
                                    }
                                }                        
                            }
                            else {
                                bodyMode = 1;
                            }                                                  
                            b(1);
                        }
                        // For a known length, the next read is sized to the smaller of
                        // contentLength and ax(). Chunked bodies wait for the first size line
                        // instead.
                        if (contentLengthMode != 2) {  
                            if (contentLengthMode == 1 && (contentLength < ax())) {
                                finishHeaders(false, contentLength);
                            } else {                            
                                finishHeaders(false, ax());                            
                            }
                        }                                     
                    }
                    break;
                case 2: // Body
                    // A chunk-size line is trimmed, any extension after ';' is dropped and the
                    // rest is read as hex. Example: "1a;x=1" gives 26, mode 3 and a 26-byte read.
                    // A size of 0 switches to trailer lines (mode 4).
                    if (contentLengthMode == 2 && is2) { // Chunked Transfer
                        if (buf.length > 0) {
                            try {

                                String zString = StringUtil3.fromRawBytes(buf);
                                zString = zString.trim();
                               
                                if (logLevel >= 3) {
                                  logVerbose(zString, "ResponseBody");
                                }

                                int index = zString.indexOf(";");
                                if (index > 0) {
                                    zString = zString.substring(0, index);
                                }
                                contentLength = parseLongValue(zString, 16);

                                if(contentLength == 0) {
                                    contentLengthMode = 4;                                
                                    break;
                                }

                                contentLengthMode = 3;
                                
                                finishHeaders(false, contentLength);
                            } catch(ConfigException eLA)  {
                                // A bad size line makes a(false, false) run and the error go to
                                // a(...).
                                try { a(false, false); } catch(ConfigException eLB) { /*ignore*/}
                                a((Exception)eLA);
                            }                   
                        }
                        break;
                    }
                    // Trailer lines are stored like headers unless a redirect is pending; the
                    // empty line after them completes the reply.
                    if(contentLengthMode == 4) { // Footers
                        if(buf.length > 0) {
                            responseHeaderBuffer.appendBytes(buf).appendBytes(h);
                            String headerStr = StringUtil3.fromRawBytes(buf);
                            String headerName = HeaderParser.a(headerStr);
                            String headerVal = HeaderParser.b(headerStr);

                            logVerbose("Header: " + headerStr, "ResponseHeaders");
                            
                            if(redirectLocation.length() == 0)
                                addHeader(headerName, headerVal);
                        }
                        else {
                            responseState = 3;                           
                        }     
                        break;
                    }                

                    if (redirectLocation.length() == 0) { // Body processing
                        int retval = buf.length;

                        // With a known length, only up to contentLength bytes of buf count and the
                        // remainder goes down. Example: 100 bytes left and a 150-byte buf give
                        // retval 100 and contentLength 0.
                        if(contentLengthMode == 3 || contentLengthMode ==1) {
                            retval = (int) Math.min(retval, contentLength);
                            contentLength = contentLength - retval;
                        }

                        boolean[] accept = new boolean[]{true};
                        // accept[0] false means the gzip header is still incomplete. The bytes
                        // stay in gzipHeaderBuffer and nothing is stored until more arrive.
                        byte[] redBuff = decompress(buf, accept);
                        
                        if (!accept[0]) {
                            // Buffer incomplete; wait for more data
                            checkBodyComplete();
                            break;
                        }
                        
                        int adjustSend = redBuff.length;

                        // The cap is computed before bytesTransferred grows, with maxTransferred
                        // minus the bytes already counted. Counts are raw bytes while the stored
                        // data is decompressed.
                        if(bodyMode == 1 && maxTransferred > 0) {
                            adjustSend = Math.min(adjustSend, (int) (maxTransferred - bytesTransferred));
                        }                        
                        
                        bytesTransferred += retval;

                        if (logLevel >= 3) {              
                           logVerbose(StringUtil3.fromRawBytes(redBuff), "ResponseBody");           
                        }
                        
                        if(bodyMode == 1) {
                            if(adjustSend > 0) {
                                responseBody.appendBytes(redBuff, 0, adjustSend);
                            }

                            // Progress events are not raised for 401 and 407 replies.
                            if (!authChallengeFlag)
                                a(1, bytesTransferred, redBuff);
                        } 
                        else if (bodyMode == 2) {
                            try {                        
                                a(redBuff, 0, adjustSend, d);
                                if (!authChallengeFlag)
                                    a(1, bytesTransferred, d);                           
                            } catch(ConfigException e) {   
                                // After a failed write, mode 0 discards the rest of this body
                                // while it is still counted.
                                bodyMode = 0;
                                a((Exception)e);
                                a(e);                                    
                            }
                        }                           
                    }
                    else { // redirect pending: only count the bytes
                        // While a redirect is pending, the body is read only to empty the
                        // connection.
                        bytesTransferred += buf.length;                       
                        if (logLevel >= 3) { 
                            logVerbose(StringUtil3.fromRawBytes(buf), "ResponseBody");
                        }
                    }
                    checkBodyComplete();
                    break;
                    
            }
        }
    }


    /**
     * Decompresses data received with a Content-Encoding of gzip or deflate.
     * Returns the decompressed data, or the data unchanged when no encoding is in use.
     */
    private byte[] decompress(byte[] buf, boolean[] accept) {                
        // Without an inflater the data is returned unchanged. For gzip, all bytes are collected in
        // gzipHeaderBuffer and the header is parsed again from the start on every call until it is
        // complete. Each incomplete step sets accept[0] to false, when the array exists, and
        // returns.
        boolean acceptSet = accept != null && accept.length > 0;
        if (inflater != null) {
            if (contentEncodingType == CompressionType.c && !gzipHeaderDone) {
                gzipHeaderBuffer.appendBytes(buf);
                int idx = 0;
                byte[] gzipHdr = gzipHeaderBuffer.toByteArray();

                // The fixed header is 10 bytes: the 3 checked here (1F 8B and method 8) and 7 more
                // checked next (flags, 4 time bytes, XFL and OS).
                if (idx + 3 > gzipHdr.length) { // header may not be complete
                    if (acceptSet) { accept[0] = false; }
                    return buf;
                }
                if (gzipHdr[idx++] != 0x1F
                        || gzipHdr[idx++] != (byte) 0x8B
                        || gzipHdr[idx++] != 8) {
                    throw new ConfigException(102, "The GZIP header is invalid.");
                }

                if (idx + 7 > gzipHdr.length) { // header may not be complete
                    if (acceptSet) { accept[0] = false; }
                    return buf;
                }
                byte flags = gzipHdr[idx++];
                if ((flags & 0xd0) != 0) {
                    // Any of these 3 bits indicates a corrupt header
                    throw new ConfigException(102, "The GZIP header is invalid.");
                }
                idx += 4; // Modification time
                idx++;    // XFL
                idx++;    // Host OS ID

                // Flag 4 adds an extra field whose two length bytes are little-endian. Example:
                // low 0x10 and high 0x01 give 16 + 256 = 272 bytes to skip.
                if ((flags & 4) != 0)
                {
                    if (idx + 2 > gzipHdr.length) { // header may not be complete
                        if (acceptSet) { accept[0] = false; }
                        return buf;
                    }
                    byte xlenLow = gzipHdr[idx++]; if (xlenLow == -1) throw new ConfigException(102, "The GZIP header is invalid.");
                    byte xlenHigh = gzipHdr[idx++]; if (xlenHigh == -1) throw new ConfigException(102, "The GZIP header is invalid.");
                    int xtraValue = (xlenLow & 0xff) + ((xlenHigh & 0xff) << 8);
                    // Read the extra bytes.
                    if (idx + xtraValue > gzipHdr.length) { // header may not be complete
                        if (acceptSet) { accept[0] = false; }
                        return buf;
                    }
                    // The loop moves idx past the extra field without reading it.
                    for (int i = 0; i < xtraValue; i++) {
                        idx++;
                    }
                }
                // Flag 8 adds a zero-terminated file name. If the buffer ends before the
                // terminator, the header is treated as incomplete.
                if ((flags & 8) != 0)
                {
                    //read file name
                    while (idx < gzipHdr.length && gzipHdr[idx++] != 0) {
                        // skip
                    }
                    if (idx >= gzipHdr.length) { // header may not be complete
                        if (acceptSet) { accept[0] = false; }
                        return buf;
                    }
                }
                // Flag 16 adds a zero-terminated comment, skipped the same way as the name.
                if ((flags & 16) != 0)
                {
                    // read file comments
                    while (idx < gzipHdr.length && gzipHdr[idx++] != 0) {
                        // skip
                    }
                    if (idx >= gzipHdr.length) { // header may not be complete
                        if (acceptSet) { accept[0] = false; }
                        return buf;
                    }
                }
                // Flag 2 adds a 2-byte header checksum, which is skipped.
                if ((flags & 2) != 0) {
                    // hcrc
                    if (idx + 2 > gzipHdr.length) { // header may not be complete
                        if (acceptSet) { accept[0] = false; }
                        return buf;
                    }
                    idx++;
                    idx++;
                }
                // The remainder of the array is compressed data
                gzipHeaderDone = true;
                // The bytes after the header are the compressed stream. The buffer is emptied
                // because gzipHeaderDone now sends later data straight to the inflater.
                buf = StringUtil3.copyRange(gzipHdr, idx, gzipHdr.length - idx);
                gzipHeaderBuffer.clear();
            }

            // The input goes to inflater.a, and b fills inflateBuffer repeatedly while c() is
            // positive. The pieces are gathered in inflateOutput and returned as one array, and
            // reset() readies the stream for the next call.
            inflater.a(buf, 0, buf.length);
            int decodedSize = 0;
            do
            {
                decodedSize = inflater.b(inflateBuffer, 0, inflateBuffer.length);
                inflateOutput.write(inflateBuffer, 0, decodedSize);
            }
            while(inflater.c() > 0);
            buf = inflateOutput.toByteArray();
            inflateOutput.reset(); // clear the output for next use
        }
        return buf;
        
    }
    /**********************************************
     * DATA CALLBACKS - http2
     *********************************************/

    public void onEvent(int eventType, Object obj) {
            
        // Type 0 carries a header as a two-element Vector (name, value). It is stored with h
        // appended and handled like an HTTP/1.x header, so :status fills statusLine.
        if (eventType == 0) { // header
            
                String hname = (String) ((Vector) obj).get(0);
                String hval = (String) ((Vector) obj).get(1);
                byte[] hbyte = (StringUtil3.toBytes(hname + ":" + hval));

                responseHeaderBuffer.appendBytes(hbyte).appendBytes(h);
                if (logLevel >= 3) {
                    logVerbose(StringUtil3.fromRawBytes(hbyte), "ResponseHeaders");
                }

                handleResponseHeader(hname,hval);
               
            }
            // After the headers, statuses 204, 304 and 101 or a zero Content-Length set
            // responseState 3. 200 and 206, or any status with a Range set, allow mode 2 when no
            // redirect is pending.
            if (eventType == 1 ) { // end of headers
                    
                logDetail("Response: " + statusLine, "Info");

                int status = Integer.parseInt(getStatusCode(statusLine).trim());
                authChallengeFlag = status == 401 || status == 407;
                if (contentLengthMode == 1 && contentLength == 0
                    || status == 204
                    || status == 304
                    || status == 101) { 
                        responseState = 3;
                                    
                }
                if (redirectLocation.length() == 0) {
                    boolean append = f();
                    if ((status != 200)
                        && (status != 206)
                        && (rangeHeader.length() == 0)) append = false;
                    if (append) {
                        bodyMode = 2;
                        if (y.length() != 0) {
                            try {
                                a(getLocalFileSize());
                            } 
                            catch (ConfigException eLD) {
                                a((Exception)eLD);
                                a(eLD);
                            }
                        }
                    }
                    else {
                        bodyMode = 1;
                    }
                    b(1);                      
                }               
               
            }
            // Type 2 carries body bytes. They are decompressed, stored under the maxTransferred
            // cap and counted by their received size. While a redirect is pending, they are only
            // counted.
            if (eventType == 2) { // body
                byte[] buf = (byte[]) obj;
                if (redirectLocation.length() == 0) {
                    int retval = buf.length;

                    buf = decompress(buf, null);
                   
                    int adjustSend = buf.length;                   

                    if (bodyMode == 1 && maxTransferred > 0) {
                        adjustSend = Math.min(adjustSend, (int) (maxTransferred - bytesTransferred));
                    }               
                   

                    if (logLevel >= 3){
                        logVerbose(StringUtil3.fromRawBytes(buf), "ResponseBody");
                    }
                   
                    bytesTransferred += retval;

                    if (bodyMode == 1) {
                        if (adjustSend > 0) {
                            responseBody.appendBytes(buf,0, adjustSend);
                        }  
                        if (!authChallengeFlag) {
                            a(1,bytesTransferred,buf);
                        }
                    }
                    else if (bodyMode == 2) {
                        try {
                            a(buf, 0, adjustSend, d);
                            if (!authChallengeFlag) {
                                a(1,bytesTransferred,d);
                            }
                        }
                        catch (ConfigException eLD) {
                            bodyMode = 0;
                            a((Exception)eLD);
                            a(eLD);
                        }
                    }  
                }
                else {
                    bytesTransferred += buf.length;
                }
                
            }
            // Type 3 ends the response. responseState 4 releases the wait loop in
            // sendHttp2Request.
            if (eventType == 3) { // end of response
                responseState = 4;
                logDetail("Response Received", "Info");
                logInfo("Response:" + statusLine + ", " + getResponseBytes().length + " Bytes Transferred");
            }
                        
    }

    /**
     * Called after each body block. For Content-Length bodies, a remaining length of 0 completes
     * the reply and a smaller remainder shortens the next read. For chunks, a finished chunk
     * returns to mode 2 so the next size line is read.
     */
    private void checkBodyComplete() {
        switch(contentLengthMode){
            case 1: // content length
                if(contentLength == 0) { // the transfer is done
                    responseState = 3;                                        
                    finishHeaders(true, 0);
                }
                else if(contentLength < ax()){
                    finishHeaders(false, contentLength);
                }                
                // While a redirect is pending, the reply is also complete once the counted bytes
                // reach contentLength.
                if (redirectLocation.length() > 0 && bytesTransferred >= contentLength) {
                    responseState = 3;
                }
                break;
            case 3:  // chunked transfer
                if(contentLength == 0){
                    contentLengthMode = 2;
                    finishHeaders(true, 0);
                    break;
                }
                if (contentLength < ax()){                    
                    finishHeaders(false, contentLength);
                }                
               break;
        }
    }

    /**
     * Runs j, c and I.a with x(false) in effect, then restores the value av() had before, so the
     * caller's setting survives. idle picks h or d for c and is the flag passed to j; responseLen
     * is the next read size given to I.a.
     */
    protected void finishHeaders(boolean idle, long responseLen) {
        boolean origBlocking = av(); 

        x(false);
        j(idle);
        c(idle ? h : d);
        this.I.a((int)responseLen);

        x(origBlocking);

    }

    /**
     * Overridable hook that runAction uses for the disconnect action.
     */
    protected void resetForNextRequest(){
        this.resetRequestFields();
    }  

    /**
     * Offset passed to a(long) before file output: the current length of the file named by y when
     * appendData is set and the file exists, otherwise 0. Any error while checking counts as 0.
     */
    private long getLocalFileSize() {
        long l;
        if (appendData) {
            try {
                File f = new File(y);
                
                if (f.exists()) {
                    l = f.length();
                }
                else {
                    l = 0;
                }
            } 
            catch (Exception e) {
                l = 0;
            }
        }
        else {
            l = 0;
        }                
        return l;
    }  

    // setting request specific data fields to default
    private void resetRequestFields(){
        // Clears everything tied to one request: target, body sources, headers, credentials,
        // challenges, proxy credentials and stored cookies. Connection settings such as keepAlive,
        // the proxy server and the HTTP version stay as they are.
        port = defaultPort;
        urlScheme = defaultScheme;
        postData = d;  
        requestTarget = "";  
        rangeHeader = ""; 
        redirectLocation = "";
        forcedMethod = "";
        y = "";        
        x = "";
        statusLine = "";
        otherHeaders = "";
        pragma = "";
        referer = "";
        ifModifiedSince = "";
        fromHeader = "";
        acceptHeader = "";
        returnedContentType = "";
        contentType = "";
        path = "";
        urlHost = "";
        fullUrl = "";

        digestAuth.b();
        proxyDigestAuth.b();
        // NTLM and Negotiate (4 and 5) start with authentication pending, so the first request
        // does not ask to close the connection.
        authPending = B == 4 || B == 5;
        proxyAuthenticate = "";
        wwwAuthenticate = "";
        ntlmToken = "";
        retryCount = 0;

        proxy.d("");
        proxy.b("");
        proxy.m = "";

        authorizationHeader = "";        
        authPassword = "";
        authUser = "";

        cookies.clear();
        headers.clear();
        
        // The HTTP/2 session is reset and the decoding state cleared along with the request
        // fields.
        http2Connection.j();
        resetInflater();
    }

    private void resetInflater(){
        inflater = null;
        contentEncodingType = -1;
        inflateOutput = null;
        inflateBuffer = d;
        gzipHeaderDone = false;
        gzipHeaderBuffer.clear();
    }

    /**
     * Per-attempt reset, called at the top of each pass of the runAction loop after the base
     * reset. The length, count and body-mode state start from zero for each attempt.
     */
    @Override
    void n_() {
        super.n_();
        contentLength = 0;
        bytesTransferred = 0;
        contentLengthMode = 0;
        bodyMode = 0;
        if (ae != null)
            ae.a();
    }

    /**
     * True when no action is running.
     */
    public boolean isIdle() {
        return (requestState == 0);
    }

    /**
     * Decides whether to follow redirectLocation and, if so, points the client at it. Policy 2
     * compares schemes, 1 follows any target, anything else follows none. The listener can veto
     * through notifyBits; when it accepts, navigateTo moves to the target and true is returned so
     * runAction loops.
     */
    private boolean handleRedirect(int maxRedirects) throws ConfigException {
        if (redirectLocation.length() != 0) {       
            boolean followNext = false;
            switch (followRedirects) {
                
                case 2: //confineToSameProtocol
                    String[] scheme = {urlScheme};
                    String[] host = {urlHost};
                    int[] rPort = {port};
                    String[] rPath = {path};
                    String[] rUser = {authUser};
                    String[] rPass = {authPassword};
                    splitUrl(redirectLocation, scheme, host, rPath, rUser, rPass, rPort, true);
                    String checkScheme = urlScheme;
                    followNext = checkScheme.equalsIgnoreCase(scheme[0]);                   
                break;
                case 1: //always follow redirect
                    followNext = true;
                    break;
                default: //never follow redirect
                    followNext = false;
                break;

            }    

            if (followNext) {
                if (maxRedirects > 0) {
                    boolean[] accept = {true};
                    notifyBits(redirectLocation, accept);

                    if (accept[0]) {                        
                        a((Exception)null);
                        navigateTo(redirectLocation, true);
                    }
                    return accept[0];
                }
                else {
                    // When the budget is spent, q is replaced by error 310.
                    a((Exception)null);
                    a((Exception)new ConfigException(310, "There were too many redirects."));
                }
            }               
        }
        else {
            String statusCode ="";
            try{
                statusCode = getStatusCode(statusLine);
            }
            catch(Exception ignore){}
            // A 3xx other than 304 and 305 without a usable Location, while following is on,
            // becomes error 151.
            if (followRedirects != 0
                && (requestState == 1 || requestState == 3 || requestState == 2)
                && statusCode.startsWith("3")
                && !statusCode.equals("304") && !statusCode.equals("305")) {
                a((Exception)null);
                a((Exception)new ConfigException(151, "HTTP protocol error. Expected header 'redirectlocation' was not found."));
            }
        }

        return false;
    }
    
    /**
     * Decides whether the challenge just received can be answered by another attempt. A server
     * challenge is preferred over a proxy challenge when both were stored. Digest answers only on
     * the first retry; NTLM and Negotiate answer while the handshake is still moving. Returns true
     * when q is null afterwards, which runAction treats as a retry.
     */
    private boolean handleAuthChallenge(boolean[] closeConnect) throws ConfigException {

        if (wwwAuthenticate.length() != 0 || proxyAuthenticate.length() != 0) {
            boolean isProxy = wwwAuthenticate.length() == 0;
            String auth = (isProxy ? proxyAuthenticate.toLowerCase() : wwwAuthenticate.toLowerCase());

            int scheme = isProxy ? this.proxy.b() : B;

            switch (scheme) {
                case 1: { // Digest
                    if (auth.startsWith("digest") && (retryCount == 0)) {                        
                        a((Exception)null);
                    }
                    break;
                }
                case 4: case 5: { // NTLM or Negotiate
                    if (auth.startsWith("ntlm") || auth.startsWith("negotiate")) {

                        if (isProxy) {
                            // For the proxy, the connection is closed when Proxy-Connection says
                            // close; runAction reads closeConnect.
                            if ((proxy.m.length() == 0) || (ntlmToken.length() != 0)) {
                                a((Exception)null);
                            }
                           
                            NameValue connHeader = HeaderParser.b(headers, "Proxy-Connection");
                            closeConnect[0] = (connHeader != null && StringUtil3.equalsIgnoreCase(connHeader.b(), "close"));
                        }
                        else if (authorizationHeader.length() == 0 || ntlmToken.length() != 0) {                           
                            // For the server, the connection is kept open for the next leg of the
                            // handshake.
                            a((Exception)null);
                            closeConnect[0] = false;
                        }
                    }
                    break;
                }
            }
        }

        // Scheme 0 has no case here, so a Basic challenge leaves q as it was.
        return q == null;
    }

    /**
     * Runs the action and zeroes retryCount afterwards even when the action throws.
     */
    public void execute(int action) throws ConfigException { 
        
        try {   
            runAction(action);
        }
        finally {
            retryCount = 0;           
        }
        
    }    

    /**
     * Runs one action, looping over redirects and authentication retries. Each pass resets the
     * response state, applies credentials, sends, then reads q to choose between a redirect, an
     * authentication retry or stopping. Action 0 only calls n() and returns, and action 4 resets
     * the request fields.
     */
    public void runAction(int nextAction) throws ConfigException {

        if (nextAction == 0) {            
            n();            
            return;
        }

        if (requestState != 0) {
            throw new ConfigException(143, "Busy performing other action.");
        }

        logDetail("URL: " + getUrl(), "Info");
        requestState = nextAction;        
        // The redirect budget is per action; each followed redirect takes one.
        int maxRedirectsLeft = maxRedirects;
        boolean drainConnection = false;
        try {  
                // single execution used unless redirects or auth retries are needed
                boolean redirected;
                do {
                    redirected = false;                    
                    n_();                    

                    headers.clear(); 
                    resetInflater();
                    statusLine = "";
                    redirectLocation = "";
                    returnedContentType = "";
                    responseState = 0;
                    
                    responseHeaderBuffer.clear();
                    responseBody.clear();
                    
                    boolean finishResponse = true;
                    try {
                        if (requestState != 4) {
                            applyAuth(true);
                            applyProxyAuth();
                        }

                        // A challenge that applyAuth could not answer ends the attempt with error
                        // 160 instead of resending the same request.
                        if (requestState != 4 && wwwAuthenticate.length() > 0 && authorizationHeader.length() == 0) {
                            finishResponse = false;
                            a((Exception)new ConfigException(160, "Server requires authentication but valid authorization credentials could not be found."));
                        } 
                        else if (requestState != 4 && proxyAuthenticate.length() > 0 && proxy.m.length() == 0 ) {
                            finishResponse = false;
                            a((Exception)new ConfigException(160, "Server requires proxy authentication but valid proxy authorization credentials could not be found."));
                        }                          

                        if (finishResponse) {
                            // HEAD, GET and DELETE pass hasData false; POST and PUT pass true.
                            switch (requestState) {
                                case 4:
                                    resetForNextRequest();
                                    return;
                                
                                case 3:
                                    sendRequest("HEAD", false);
                                    break;
                                
                                case 1:
                                    sendRequest("GET", false);
                                    break;
                                
                                case 2:
                                    sendRequest("POST", true);
                                    break;
                                
                                case 5:
                                    sendRequest("PUT", true);
                                    break;
                                
                                case 6:
                                    sendRequest("DELETE", false);
                                    break;
                            }
                        }
                    } catch(ConfigException e) {
                        a((Exception)new ConfigException(e));
                    }      

                    // handle ntlm fallback
                    if (allowNtlmFallback && getAuthScheme() == 5) {
                        // With NTLM fallback on Negotiate: when nothing failed but no
                        // Authorization was produced, a 157 error is raised and a "negotiate"
                        // challenge is recorded, so the retry logic below answers it. After more
                        // than one failed Negotiate retry, the state is rewritten as an NTLM
                        // challenge; applyAuth then maps that to scheme 4 on the next pass.
                        boolean userProvided = q == null;
                        boolean pending = StringUtil3.isNullOrEmpty(authorizationHeader);
                        if (userProvided) {                            
                            if (pending) { 
                                // mock pending exception
                                a((Exception)new ConfigException(157, "Mocked pending exception for negotiate"));
                                if (StringUtil3.isNullOrEmpty(wwwAuthenticate)) {
                                    wwwAuthenticate = "negotiate";
                                } 
                            }
                        }
                        else {
                            if (StringUtil3.isNullOrEmpty(authorizationHeader) && retryCount == 0) {
                                if (StringUtil3.isNullOrEmpty(wwwAuthenticate)) {
                                    wwwAuthenticate = "negotiate";
                                }
                            }     
                            else if (wwwAuthenticate.toLowerCase().contains("negotiate")) {                      
                                if (retryCount > 1) {
                                    // retry with fallback
                                    retryCount = 0;
                                    authorizationHeader = "";
                                    wwwAuthenticate = "ntlm"; //simulates 401 ntlm header
                                    ntlmScheme = "NTLM"; 
                                    ntlmToken = "";
                                }
                            }
                            else if (wwwAuthenticate.toLowerCase().contains("ntlm")) { 
                            }
                        }
                    }

                    // The local keepAlive shadows the field and turns false when the reply carried
                    // Connection: close.
                    boolean keepAlive = this.keepAlive;
                    boolean skipDisconnect = false;
                    if (keepAlive) {
                        NameValue connectionHeader = HeaderParser.b(headers, "Connection");
                        keepAlive = connectionHeader == null
                            || !StringUtil3.equalsIgnoreCase(connectionHeader.b(), "close");
                    }

                    boolean[] closeConnect = {!keepAlive};                   
                    // A timeout (201) always closes the connection. Errors 151, 157 and 32000 try
                    // a redirect first and an authentication retry second; a retry keeps the
                    // connection open.
                    if (q != null) { 
    
                        switch(q.a()) {
                            case 201: //Timeout
                                closeConnect[0] = true;
                                break; 
                            case 151:
                            case 157:                               
                            case 32000:
                                if (handleRedirect(maxRedirectsLeft)) {
                                    maxRedirectsLeft -= 1;
                                    redirected = true;
                                    retryCount = 0;
                                    break;
                                }
                                    
                                if (handleAuthChallenge(closeConnect))
                                {
                                    retryCount += 1;                                    
                                    redirected = true;
                                    skipDisconnect = true;  
                                }
                                break;
                        }
                    }
                    // Example: with keep-alive off, closeConnect starts true, so the connection is
                    // closed and drained. An NTLM retry can clear it to stay on the same
                    // connection.
                    drainConnection = !keepAlive && !closeConnect[0] && !skipDisconnect;
                    if (closeConnect[0]) {
                        a(false, false);
                        drainConnection = true;
                    }

                    // Still waiting for end of response?
                    if (drainConnection) {                        
                        while(au() || (N != null && N.g())) {                                               
                            cd();
                        }      
                    }
                } while (redirected);

        } finally {            
            
            // The finally block drains again, so a connection flagged for closing is emptied even
            // when the loop threw.
            if (drainConnection) { 
                while(au() || (N != null && N.g())) {                             
                    cd(); 
                }
            }
            // State that must not leak into the next action is cleared here whether the loop ended
            // normally or threw.
            requestState = 0;
            
            G();
            redirectLocation = "";
            wwwAuthenticate = "";

            proxyAuthenticate = "";
            resetInflater();
            h();
        }
        // y() runs only after normal completion; the disconnect return and exceptions skip it.
        y();
    }

    public String getUrl() {
        return fullUrl;
    }

    /**
     * Applies a new URL as a fresh navigation, which does not use the redirect rules.
     */
    public void setUrl(String value) {       
        navigateTo(value, false);
    }

    /**
     * Splits the address into scheme, host, port, path and credentials and stores them. The
     * connection is closed when scheme, host or port changes. Digest state is reset and the
     * Authorization header rebuilt. An empty address clears the URL fields and restores the
     * default scheme and port.
     */
    private void navigateTo(String address, boolean followRedirect) {       
        int[] rPort = {0};
        String[] rHost = {""};
        String[] rPath = {""};
        String[] rUser = {""};
        String[] rPass = {""};
        String[] rScheme = {""};
        String prevHost = urlHost;
        int prevPort = port;
        if (address.length() == 0) {
            fullUrl = "";
            urlScheme = defaultScheme;
            urlHost = "";
            port = defaultPort;
            path = "";
            authUser = "";
            authPassword = ""; 
            return;
        }

        if (followRedirect) {
            // verify that the redirect target is not the same URL
            if (!allowIdenticalRedirect && address.equals(fullUrl)) {
                // A redirect to the exact current URL closes the connection and fails with 151
                // unless allowIdenticalRedirect is set.
                a(false, false);
                throw new ConfigException(151, "Attempting to redirect to identical URL.  Aborting connection.");
            }
            // For redirects the current values seed the split, so a relative Location keeps
            // scheme, host and port and is resolved against the current path.
            rScheme[0] = urlScheme;
            rHost[0] = urlHost;
            rPort[0] = port;
            rPath[0] = path;
        }
        else {
            // For a new URL, defaultPort follows the scheme prefix and stays for later URLs
            // without a scheme. Scheme-less URLs start from defaultScheme and that port.
            String URLUP = address.toUpperCase();
            if(URLUP.startsWith(httpSchemeName + ":")) 
                defaultPort = 80;
            else if(URLUP.startsWith(httpsSchemeName + ":")) 
                defaultPort = 443;

            rPort[0] = defaultPort;
            rScheme[0] = defaultScheme;
            
        }

        fullUrl = address;
        splitUrl(address, rScheme, rHost, rPath, rUser, rPass, rPort, followRedirect);
        path = rPath[0];
        // if the scheme, host or port changed, close the connection
        if (!(urlScheme.equalsIgnoreCase(rScheme[0]) 
            && urlHost.equalsIgnoreCase(rHost[0]) 
            && port == rPort[0])) {
            // Closing here keeps a kept-alive connection from being reused for another host, port
            // or scheme.
            a(false, false);
        }   
                                   
        if (rScheme[0].length() > 0) {
            this.urlScheme = rScheme[0];
        }

        if (rHost[0].length() > 0) {
            this.urlHost = rHost[0];
        }

        if (rPort[0] != 0) {
            this.port = rPort[0];
        }
          
        digestAuth.b();
        proxyDigestAuth.b();

        // These assignments take the split result even when it is empty. The seeding above is what
        // keeps host and port for relative redirects.
        this.urlScheme = rScheme[0];
        this.urlHost = rHost[0];
        this.port = rPort[0];

        // Credentials come from the URL when it has some. On a redirect under a policy other than
        // 1, they are replaced by those in the Location, which may be empty.
        if ((followRedirect && followRedirects != 1) || rUser[0].length() > 0 || rPass[0].length() > 0) {
            authUser = rUser[0];
            authPassword = rPass[0];
        }

        // Cookies are pruned only for a new URL on another host or port, not for redirects.
        if (!followRedirect && (port != prevPort || !urlHost.equalsIgnoreCase(prevHost))) {           
            removeExpiredCookies();            
        }
        // Rebuilding the Authorization header here makes getAuthorization reflect the new URL at
        // once.
        applyAuth(false);
        retryCount = 0;
    }

    private void splitUrl(String address, String[] scheme, String[] host, String[] newPath, String[] user, String[] pass, int[] usePort, boolean followRedirect) {
        int idx, wsIdx;
        String newAddress;

        /* address can be one of:
               scheme://[user[:password]@]host[:port][path]
               [host] path
        */

        newAddress = address;

        String querystring = "";
        String httprl_host = null;

        wsIdx = newAddress.indexOf("[");
        if (wsIdx > -1) {
            String schemeCandidate = newAddress.substring(0, wsIdx).trim();
            if (schemeCandidate.endsWith("://") || schemeCandidate.length() == 0) {
                int wsEndIdx = newAddress.indexOf("]", wsIdx);
                httprl_host = newAddress.substring(wsIdx, wsEndIdx + 1);
                newAddress = newAddress.substring(0, wsIdx) + newAddress.substring(wsEndIdx + 1);
            }
        }

        // The query is split at the first '?' before anything else, so '/', ':' or '@' inside it
        // cannot disturb host parsing.
        wsIdx = newAddress.indexOf("?");
        if (wsIdx > -1) {
            querystring = newAddress.substring(wsIdx+1);
            newAddress = newAddress.substring(0, wsIdx);
        }

        // The http and https words set ports 80 and 443; another scheme keeps the seeded port. The
        // path is cleared because an absolute URL replaces it.
        idx = newAddress.indexOf("://");
        if (idx > -1) {
            String hostScheme = scheme[0] = newAddress.substring(0, idx);
            if (hostScheme.equalsIgnoreCase(httpSchemeName)) {
              usePort[0] = 80;
            } 
            else if (hostScheme.equalsIgnoreCase(httpsSchemeName)) {
              usePort[0] = 443;
            }

            newAddress = newAddress.substring(idx + 3);

            newPath[0] = "";
        }

        // If followRedirect, newAddress may only be the path (forwards or backwards)
        if (idx < 0 && followRedirect) {
            // Resolves a relative redirect against the current path. Example: path "/a/b/c.html"
            // with Location "d.html" or "./d.html" gives "/a/b/d.html"; a Location starting with
            // '/' replaces the path.
            String chLocation = newAddress;

            if (chLocation.charAt(0) == '/') // abs path
                newPath[0] = chLocation;
            else {
                // rel back or fwd
                if (chLocation.charAt(0) == '.' && chLocation.charAt(1) == '/')
                    chLocation = chLocation.substring(2); // rel fwd

                int backSlashIndex = newPath[0].length();
                while (backSlashIndex > 0 && newPath[0].charAt(backSlashIndex-1) != '/')
                    backSlashIndex--;

                if (backSlashIndex == 0) // Prepend a slash
                    newPath[0] = '/' + chLocation;
                else
                    newPath[0] = newPath[0].substring(0, backSlashIndex) + chLocation;
            }
        }
        else {
            // tokenize newAddress
            idx = newAddress.indexOf("/");
            // The path starts at the first '/' after the authority.
            if (idx > -1) {
                newPath[0] = newAddress.substring(idx);
                newAddress = newAddress.substring(0, idx);
            }

            // A ':' followed later by '@' belongs to the password, so the port colon is searched
            // after it. A non-numeric port makes Integer.parseInt throw NumberFormatException out
            // of this method.
            idx = newAddress.indexOf(":");
            if (idx > -1)
                if (newAddress.indexOf("@", idx) > -1)
                    idx = newAddress.indexOf(":", idx+1);

            if (idx > -1) {
                usePort[0] = Integer.parseInt(newAddress.substring(idx+1).trim());
                newAddress = newAddress.substring(0, idx);
            }

            host[0] = newAddress;

            // Text before '@' is user or user:password; without ':' only the user is set.
            idx = newAddress.indexOf("@");
            if(idx > -1) {
                host[0] = newAddress.substring(idx+1);

                String userPass = newAddress.substring(0, idx);
                idx = userPass.indexOf(":");

                if(idx > -1) {
                    pass[0] = userPass.substring(idx+1);
                    userPass = userPass.substring(0, idx);
                }
                user[0] = userPass;
            }
        }

        if(httprl_host != null) {
            host[0] = httprl_host;
            h(true);
        }

        boolean encodeLocal = followRedirect ? encodeRedirectLocation : encodeUrl;

        // An empty path becomes "/".
        if(newPath[0].length() == 0)
            newPath[0] = "/";

        // Encode URL if specified
        if (encodeLocal) {
            // The path and the query use different safe characters, as set by encodeUrlPart. The
            // query is encoded only when encodeQueryString is also set.
            if (newPath[0].length() > 0) {
                newPath[0] = encodeUrlPart(newPath[0], false);
            }

            if (querystring.length() > 0 && encodeQueryString) {
                querystring = encodeUrlPart(querystring, true);
            }
        }

        if (querystring.length() > 0) {
            newPath[0] += ("?" + querystring);
        }
    }

    /**
     * With includeEquals false (path), '/' stays and '=' is escaped; with true (query), '=' stays
     * and '/' is escaped. '&' stays unescaped in both, as set in resetFields.
     */
    protected String encodeUrlPart(String url, boolean includeEquals) {        
        urlEncoder.setSafeChar('/', !includeEquals);
        urlEncoder.setSafeChar('=', includeEquals);
        
        urlEncoder.setInput(StringUtil3.toBytes(url));
        urlEncoder.encode();
        
        return StringUtil3.fromRawBytes(urlEncoder.getOutput());
    }

    public String getPath() {
        return path;
    }

    public ProxySettings getProxy() {
        return this.proxy;
    }

    public void setProxy(ProxySettings value) {
        this.proxy = value;
    }
        
    public byte[] getPostData() {
        return postData;
    }
    
    public void setPostData(byte[] b) {
        // A copy is kept, so changes to the caller's array after this call do not alter the body.
        postData = StringUtil3.copyOf(b);
    }

    public void setContentType(String value){        
        // null is stored as "", and the Content-Type header is left out when empty.
        contentType = value != null ? value : "";
    }
    public String getReturnedContentType() {
        return returnedContentType;
    }

    public void setTransferRecording(boolean value) {
        // Turning recording on starts an empty buffer and drops anything recorded before.
        if (value) {
            requestCopy = new ByteArrayBuffer2();
        } else {
            requestCopy = null;
        }
    }
    
    public String getTransferredRequest() {
        if(requestCopy == null) {            
            return "";
        }
        else
            return StringUtil3.fromRawBytes(requestCopy.toByteArray());
    }

    public boolean getAllowCompression() {        
        return allowCompression;
    }

    public void setAllowCompression(boolean value) {
        this.allowCompression = value;
    }
   
    public boolean isChunked(){
        return this.chunkedUpload;
    }
    
    public void setChunked(boolean value) {        
        this.chunkedUpload = value;
    }

    public String getAuthorization() {
        // The header is recomputed first, so the value matches the current credentials and
        // challenge.
        applyAuth(false);
        return authorizationHeader;
    }

    private String maskPassword(String value) {
      // Example: "secret" is logged as "xxxxxx".
      TextBuilder buff = new TextBuilder();
      buff.appendRepeated(value.length(), 'x');
      return buff.getText();
    }

    /**
     * Builds proxy.m, the proxy authorization value, for the ProxyAuthScheme in use. Basic uses
     * the user and password. Digest waits for a proxy challenge. NTLM and Negotiate run as soon as
     * proxyAuthenticateAfterHeader is false or a challenge exists. Other schemes leave proxy.m
     * unchanged.
     */
    private void applyProxyAuth() {
        String log = "";
          
        switch (proxy.b()) {

        // Basic is built only when a user or password is set, from "user:password" encoded by
        // StringUtil3.encode(1, ...).
        case 0: //Basic
            proxy.m = "";
            if ((proxy.h().length() != 0) || (proxy.d().length() != 0)) {
                log = proxy.a();
                logDetail("Proxy AuthScheme: " + log, "Info");
                proxy.m = "Basic " + StringUtil3.encode(1, proxy.h() + ":" + proxy.d());
            }
            break;
        case 1: //Digest
            proxy.m = "";
            if ((proxy.h().length() != 0) || (proxy.d().length() != 0))
            {
                if (proxyAuthenticate.length() > 0) {
                    log = proxy.a();
                    logDetail("Proxy AuthScheme: " + log, "Info");
                    proxyDigestAuth.a(proxy.h(), proxy.d());

                    // The digest covers requestTarget, the verb recorded by the last
                    // buildRequestText, plus the path and postData.
                    proxyDigestAuth.a(requestTarget, getPath(), getPostData());

                    proxy.m = proxyDigestAuth.d();
                }
            }
            break;
        case 4: // NTLM
            proxy.m = "";
           
            if (!proxyAuthenticateAfterHeader || (proxyAuthenticate.length() > 0)) {

                    log = proxy.a();
                    logDetail("Proxy AuthScheme: " + log, "Info");

                    // The NTLM message is addressed to urlHost and continues from ntlmToken, so
                    // each leg answers the server's last token.
                    proxy.m = ntlmScheme + " " + a(ntlmScheme, proxy.h(), proxy.d(), urlHost, ntlmToken);

                    logDetail(m(), "ProxyRequest");
                }
            break;
            case 5: //Negotiate
                proxy.m = "";
                if (!proxyAuthenticateAfterHeader || (proxyAuthenticate.length() > 0)) {
                    log = proxy.a();
                    logDetail("Proxy AuthScheme: " + log, "Info");  

                    // The SPN comes from ProxyKerberosSPN or defaults to "HTTP/" plus urlHost.
                    String spn = proxy.j();
                      if (StringUtil3.isNullOrEmpty(spn)) {
                        spn = "HTTP/" + urlHost;
                      }
                                     
                    proxy.m = "Negotiate " + a("Negotiate", proxy.h(), proxy.d(), spn, ntlmToken);
                    logDetail(m(), "ProxyRequest");   
                }        
                break;  
        }      
        // A non-empty log value means a header was produced; only masked values reach the log.
        if(!StringUtil3.isNullOrEmpty(log)) { //implies auth was made
            logDetail("Proxy Authorization: " + maskPassword(proxy.m), "Info");
            logDetail("Authenticating to Proxy: Server '" + proxy.f() + "' on port " + proxy.e() + " with AuthScheme " + log + ". User:'" + proxy.h() + "', Password:'" + maskPassword( proxy.d()) + "'", "Info");
        }
    }

    /**
     * Builds authorizationHeader for the scheme B, logging when asked. Basic needs a user or
     * password. Digest also needs a server challenge. NTLM and Negotiate run when
     * authenticateAfterHeader is false or a challenge exists. Other values of B leave the header
     * alone, which preserves one set through setAuthorization.
     */
    private void applyAuth(boolean log) {
        negotiateFlag = false;
        int scheme = B;   
        
        // With NTLM fallback, a Negotiate scheme facing a challenge that mentions ntlm is handled
        // as NTLM (4).
        if (allowNtlmFallback && scheme == 5 && wwwAuthenticate.toLowerCase().indexOf("ntlm") > -1) {
            scheme = 4;            
        }
        
        switch (scheme) {

            case 0: //Basic
                authorizationHeader = "";
                if ((authUser.length() != 0) || (authPassword.length() != 0)) {                    
                    if (log) {
                        logDetail("AuthScheme: Basic", "Info"); 
                    } 
                    
                    authorizationHeader =  "Basic " + StringUtil3.encode(1, authUser + ":" + authPassword);
                }
                break;
            case 1: //Digest

                authorizationHeader = "";
                if ((authUser.length() != 0) || (authPassword.length() != 0)) {
                    if (wwwAuthenticate.length() > 0) {
                        if (log) {
                            logDetail("AuthScheme: Digest","Info");
                        }

                        digestAuth.a(authUser, authPassword);                        
                        // Example: after a GET draws a Digest challenge, the retry computes the
                        // response for GET, because requestTarget still holds that verb.
                        digestAuth.a(this.requestTarget, getPath(), getPostData());

                        authorizationHeader = digestAuth.d();
                    }
                }
                break;
            case 4: // NTLM
                authorizationHeader = "";

                if (!authenticateAfterHeader || (wwwAuthenticate.length() > 0)){
                
                    if(log)
                        logDetail("AuthScheme: NTLM", "Info");

                    authorizationHeader = ntlmScheme + " " + a(ntlmScheme, authUser, authPassword, urlHost, ntlmToken);

                    if (log)
                        logDetail(m(), "Info");
                }
                break;
            case 5: //Negotiate           
               
                authorizationHeader = "";
                if (!authenticateAfterHeader || (wwwAuthenticate.length() > 0)) {                
                    if (log) {
                        logDetail("AuthScheme: Negotiate", "Info");
                    }

                    // The SPN comes from L() or defaults to "HTTP/" plus the host: for urlHost
                    // srv1 it is "HTTP/srv1".
                    String spn = L();
                    if (spn == null || spn.length() == 0) {
                        spn = "HTTP/" + urlHost;
                    }
                    authorizationHeader = a("Negotiate", authUser, authPassword, spn, ntlmToken);
                    
                        
                    if (log) {
                        logDetail(m(), "Info");
                    }

                    // negotiateFlag is taken from the bare token before the "Negotiate " prefix is
                    // added.
                    negotiateFlag = NtlmAuth.e(authorizationHeader);
                    authorizationHeader = "Negotiate " + authorizationHeader;
                }
                break;

        }
        
        if (log) {
            logDetail("Authorization: " + maskPassword(authorizationHeader), "Info");
        }

    }

    public String getAuthUser() {
        return authUser;
    }

    public void setAuthUser(String value) {
        // null is stored as "", so the length checks in applyAuth stay valid.
        authUser = StringUtil3.emptyIfNull(value);
        
    }

    public String getAuthPassword() {
        return authPassword;
    }

    public void setAuthPassword(String value) {
        authPassword = StringUtil3.emptyIfNull(value);
        
    }
    
    /**
     * Stores a ready-made header and switches B to 2 unless it is 2 or 6. applyAuth has no case
     * for those values and therefore keeps this header.
     */
    public void setAuthorization(String value) {
        authorizationHeader = StringUtil3.emptyIfNull(value);
        if (B != 2 && B != 6) {
           B = 2;
        }
    }

    public int getAuthScheme() {
        return B;
    }

    /**
     * Changing the scheme clears the user, password and header, so credentials meant for one
     * scheme are not sent under another.
     */
    public void setAuthScheme(int scheme) throws ConfigException {
        if (B != scheme) {
            B = scheme;            
            authorizationHeader = "";
            authPassword = "";
            authUser = "";           
        }
        // NTLM and Negotiate start with authentication pending even when the scheme did not
        // change.
        authPending = B == 4 || B == 5;
        
    }
    
    public String getUserAgent() {
        return userAgent;
    }
    
    public void setUserAgent(String value)
    {
        userAgent = value != null ? value : "";
    }

    public String getIfModifiedSince() {
        return ifModifiedSince;
    }

    public void setIfModifiedSince(String value)
    {
        ifModifiedSince = value != null ? value : "";
    }

    public String getOtherHeaders() {
        return otherHeaders;
    }

    public void setOtherHeaders(String value) {        
        // The value is stored after passing through m(...).
        otherHeaders = m(value);        
    }  

    public String getStatusLine() {
        return statusLine;
    }

    public boolean getUsePlatformClient(){
        
        return usePlatformClient;
    }

    public void setUsePlatformClient(boolean value) {        
        this.usePlatformClient = value;
        
    }

    public String getHttpVersion() {        
        return httpVersion;
    }

    public void validateHttpVersion(String value) {
      // Accepts exactly "1.0", "1.1" or "2.0"; anything else, empty or null, throws 202.
      if (StringUtil3.isNullOrEmpty(value) || !("1.0".equals(value) || "1.1".equals(value) || "2.0".equals(value))) {
        throw new ConfigException(202, "Invalid HTTP version. Please use a supported HTTP version (1.0, 1.1, 2.0).");      
      }
    }

    public void setHttpVersion(String value) {
        // The value is stored before validation; null becomes "".
        httpVersion = value != null ? value : "";

        validateHttpVersion(value);
        if (this.httpVersion.equals("2.0")) {
            // Version 2.0 also gives the base configuration "ALPNExtension=h2" through h(...).
            super.h("ALPNExtension=h2");
        }      
    }    

    public int getFollowRedirects() {
        return followRedirects;
    }

    public void setFollowRedirects(int followRedirects) {        
        this.followRedirects = followRedirects;
    }

    public Vector getCookies() {
        // The live list is returned, so callers see and can change the cookies sent with the next
        // request.
        return cookies;
    }

    public int getCookieCount() {
        return cookies.size();
    }
    
    /**
     * The index is checked first, and a null slot gets an empty Cookie4 so callers do not receive
     * null.
     */
    public Cookie4 getCookie(int cookieIndex) throws ConfigException {
        ensureCookieSlot(cookieIndex);
        return (Cookie4) cookies.elementAt(cookieIndex);
    }
      
    void ensureCookieSlot(int cookieIndex) throws ConfigException {
        // Valid indexes run from 0 to size-1; others throw 156.
        if(!(cookieIndex >= 0 && cookieIndex < cookies.size())) {
            throw new ConfigException(156,"Invalid cookie index.");
        }
        if(cookies.elementAt(cookieIndex) == null) {            
            cookies.setElementAt(new Cookie4(), cookieIndex);            
        }
    }    

    // Returns the response from the server as a byte array
    public byte[] getResponseBytes(){
        return responseBody.toByteArray();
    }

    // Returns the headers returned by the server
    public String getTransferredHeaders(){
        return responseHeaderBuffer.toString();
    }

    public int getLogLevel(){
        return logLevel;
    }

    public void setLogLevel(int value){
        this.logLevel = value;       
    }

    /**
     * Runs a two-step SOAP token exchange against the current URL and returns its results. Each
     * step posts an envelope through execute(2), overwriting postData and the response buffers.
     * The first envelope carries the first NTLM message, and the server's BinaryExchange reply is
     * fed into the same authenticator to make the second. The final response's fields are joined
     * with ';' in this order: the value derived from CipherValue, the token's attribute, its
     * Identifier, Lifetime Expires and the response element's attribute.
     */
    private String buildSpnegoToken() {
        NtlmAuth authenticator = new NtlmAuth(false, false, false);
        authenticator.e(D());
        authenticator.f(true);

        //Retrieve NTLM message and pack in XML.
        XmlNode3 OfAClass = new XmlNode3(null, t);
        OfAClass.n(true);
        String ntlmMessage = StringUtil3.f(authenticator.a("NTLM", authUser, "", authPassword, "", d, null));
        // Each envelope gets its own MessageID, while binaryContext is shared so both carry the
        // same Context value.
        String messageId1 = StringUtil3.randomUuid();
        String binaryContext = StringUtil3.randomUuid();

        String ntlmRequest = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">" +
                        "  <s:Header>" +
                        "    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RST/Issue</a:Action>" +
                        "    <a:MessageID>urn:uuid:"+ messageId1 + "</a:MessageID>" +
                        "    <a:ReplyTo>" +
                        "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
                        "    </a:ReplyTo>" +
                        "    <a:To s:mustUnderstand=\"1\">" + getUrl() + "</a:To>" +
                        "  </s:Header>" +
                        "  <s:Body>" +
                        "    <t:RequestSecurityToken Context=\"uuid-" + binaryContext + "-1\" xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\">" +
                        "      <t:TokenType>http://schemas.xmlsoap.org/ws/2005/02/sc/sct</t:TokenType>" +
                        "      <t:RequestType>http://schemas.xmlsoap.org/ws/2005/02/trust/Issue</t:RequestType>" +
                        "      <t:KeySize>256</t:KeySize>" +
                        "      <t:BinaryExchange ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/trust/spnego\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" + ntlmMessage + "</t:BinaryExchange>" +
                        "    </t:RequestSecurityToken>" +
                        "  </s:Body>" +
                        "</s:Envelope>";


        this.setPostData(TextCodec.encode(ntlmRequest));

        this.execute(2);

        //Process Server Response
        OfAClass.o(TextCodec.decode(this.getResponseBytes()));
        // r(...) selects the element by path and T() returns its text, which is base64-decoded
        // into the server message.
        OfAClass.r("/Envelope/Body/RequestSecurityTokenResponse/BinaryExchange");

        String newNTLMMessage = OfAClass.T();
        byte[] ntlmAuthData = StringUtil3.decodeBase64(newNTLMMessage);

        newNTLMMessage = StringUtil3.f(authenticator.a("NTLM", authUser, "", authPassword, "", ntlmAuthData, null));

        // Send Secure Token Response.
        String messageId2 = StringUtil3.randomUuid();
        String secureTokenEnv = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:a=\"http://www.w3.org/2005/08/addressing\">" +
                                "  <s:Header>" +
                                "    <a:Action s:mustUnderstand=\"1\">http://schemas.xmlsoap.org/ws/2005/02/trust/RSTR/Issue</a:Action>" +
                                "    <a:MessageID>urn:uuid:"+ messageId2 + "</a:MessageID>" +
                                "    <a:ReplyTo>" +
                                "      <a:Address>http://www.w3.org/2005/08/addressing/anonymous</a:Address>" +
                                "    </a:ReplyTo>" +
                                "    <a:To s:mustUnderstand=\"1\">" + getUrl() + "</a:To>" +
                                "  </s:Header>" +
                                "  <s:Body>" +
                                "    <t:RequestSecurityTokenResponse Context=\"uuid-" + binaryContext + "-1\" xmlns:t=\"http://schemas.xmlsoap.org/ws/2005/02/trust\"  xmlns:u=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd\">" +
                                "      <t:BinaryExchange ValueType=\"http://schemas.xmlsoap.org/ws/2005/02/trust/spnego\" EncodingType=\"http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary\">" + newNTLMMessage + "</t:BinaryExchange>" +
                                "    </t:RequestSecurityTokenResponse>" +
                                "  </s:Body>" +
                                "</s:Envelope>";

        setPostData(TextCodec.encode(secureTokenEnv));
        execute(2);
        String responseXml = TextCodec.decode(getResponseBytes());
        OfAClass.L();

        //Parse values from response.
        OfAClass.o(responseXml);
        // The flag is true for the secure scheme and goes, with the CipherValue bytes, to
        // authenticator.a.
        boolean[] standaloneConfig = new boolean[]{urlScheme.equalsIgnoreCase(httpsSchemeName)};
        
        OfAClass.r("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedProofToken/EncryptedKey/CipherData/CipherValue");
        String secretKey = StringUtil3.f(authenticator.a(StringUtil3.decodeBase64(OfAClass.T()), 0, standaloneConfig));

        //Actual SecurityToken
        OfAClass.r("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/SecurityContextToken");

        // The first attribute of the selected element is taken, whatever its name.
        String contextValue = ((PrefixedAttribute) OfAClass.I().get(0)).getValue();

        //Context Value
        secretKey += (";" + contextValue);
        // Each later field is selected by path and appended after a ';' separator.
        OfAClass.r("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/RequestedSecurityToken/SecurityContextToken/Identifier");
        
        secretKey += (";" + OfAClass.T());
       
        //Expires
        OfAClass.r("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse/Lifetime/Expires");
       
        secretKey += (";" + OfAClass.T());
       
        OfAClass.r("/Envelope/Body/RequestSecurityTokenResponseCollection/RequestSecurityTokenResponse");
       
        contextValue = ((PrefixedAttribute) OfAClass.I().get(0)).getValue();
        secretKey += (";" + contextValue);
       
        return secretKey;
    }

    public void logInfo(String value) {
        logBasic(value, "Info");
    }


    /**
     * Basic messages use level 1, logDetail level 2 and logVerbose level 3.
     */
    public void logBasic(String text, String category) {
        writeLog(1, text, category);
    }

    private void logVerbose(String text, String category) {
        writeLog(3, text, category);        
    }

    public void logDetail(String text, String category) {
        writeLog(2, text, category);        
    }

    private void writeLog(int value, String text, String category){
        // Example: with logLevel 2, detail messages are passed on and verbose ones, such as body
        // dumps, are dropped.
        if(value > logLevel) {
            return;
        }
        notifyRangeEvent(value, text, category);
    }            

    /**
     * Data passed to the base f(byte[]) is also logged as FirewallResponse at basic level; a
     * logging error is swallowed.
     */
    @Override
    protected void f(byte[] data) {
        super.f(data);
        try {            
            this.logBasic(bytesToDisplay(data), "FirewallResponse");
        }
        catch(Exception e) {
            
        }
    }

    /**
     * Data passed to the base e(byte[]) is also logged as FirewallRequest at basic level.
     */
    @Override
    protected void e(byte[] data) {
        super.e(data);
        try {           
            this.logBasic(bytesToDisplay(data), "FirewallRequest");
        }
        catch(Exception  e) {
            
        }
    }

    /**
     * Renders bytes as text for the log. Bytes below 32 other than CR and LF appear as "0x" plus
     * StringUtil3.formatHex. Bytes from 0x80 up are negative in Java, so they also get the hex
     * form.
     */
    private String bytesToDisplay(byte[] data){
        StringBuilder logIt = new StringBuilder();
        for(int i = 0; i < data.length; i++){
            byte b = data[i];
            if(b < 32 && b != 13 && b != 10){
                String hConvert = StringUtil3.formatHex((long) b, 1);
                logIt.append("0x" + hConvert);               
            }
            else {
                logIt.append((char) b);
            }
        }        
        return logIt.toString();        
    }

    /**
     * Gets or sets a named option. A key alone returns the current value as text; a key with a
     * value applies it and returns "". Read-only keys match only without a value, so a value given
     * to one of them falls through to super.a, like an unknown key. Reading SpnegoSecurityData
     * performs two POST requests.
     */
    @Override
    protected String a(ConnectionOption option) throws ConfigException {
        if (option.matchesKey("UsePlatformHTTPClient")) {
            if (option.isKeyOnly()) {
                return "" + this.getUsePlatformClient();
            }
            else
                this.setUsePlatformClient(option.getBoolean());
        }
        else if (option.matchesKey("HttpVersion")) {
            if (option.isKeyOnly()) {
                return  this.getHttpVersion();
            }
            else
                this.setHttpVersion(option.getValue());
        }        
        else if (option.matchesKey("UseChunkedEncoding")) {
            if (option.isKeyOnly()) {
                return "" + this.isChunked();
            } else
                this.setChunked(option.getBoolean());                
        }
        else if (option.matchesKey("IgnoreInvalidChunkHeaders")) {
            // accepted, no effect
        }
        else if (option.matchesKey("AllowHTTPCompression")) {
            if (option.isKeyOnly()) {
                return "" + this.getAllowCompression();
            }
            else
                this.setAllowCompression(option.getBoolean());
        }
        else if (option.matchesKey("UserAgent")){
            if (option.isKeyOnly()) {
                return this.getUserAgent();
            }
            else
                this.setUserAgent(option.getValue());
        }
        else if (option.matchesKey("Authorization")){
            if (option.isKeyOnly()) {
                return this.getAuthorization();
            }
            else
                this.setAuthorization(option.getValue());
        }       
        else if (option.matchesKey("TransferredDataLimit") || option.matchesKey("MaxTransferredData")) {            
            if (option.isKeyOnly()) {
                return "" + this.maxTransferred;
            }
            else
                maxTransferred = option.getLong();
        }        
        else if (option.matchesKey("TransferredData") && option.isKeyOnly()) {
            // Text of the stored body; empty when the body went to a(byte[], int, int, d) instead.
            return StringUtil3.fromRawBytes(this.getResponseBytes());            
        }
        else if (option.matchesKey("TransferredHeaders") && option.isKeyOnly()) {
            return this.getTransferredHeaders();                
        }
        else if (option.matchesKey("StatusLine") && option.isKeyOnly()) {
            return this.getStatusLine();                
        }
        else if (option.matchesKey("TransferredRequest")) {            
            // Recording turns on only for the value "On" in any case; any other value turns it
            // off.
            if (option.isKeyOnly()) {
               return ""+ this.getTransferredRequest();                                            
            }
            else
                this.setTransferRecording(StringUtil3.equalsIgnoreCase(option.getRawValue(), "On"));
        }
        else if (option.matchesKey("SentHeaders") && option.isKeyOnly()) {
            // Reports the last header block with the SecureHeaderFields values masked, or ""
            // before the first request.
            return requestBytes == null ? "" :  maskCredentials(StringUtil3.fromRawBytes(requestBytes), secureHeaderFields);                            
        }
        else if (option.matchesKey("SecureHeaderFields")) {
            
            if (option.isKeyOnly()) {
                return this.secureHeaderFields;
            }
            // The field list is stored as given and split on each SentHeaders read.
            this.secureHeaderFields = option.getRawValue();
            
        }
        else if (option.matchesKey("ReturnedContentType") && option.isKeyOnly()) {
            return this.getReturnedContentType();
        }
        else if (option.matchesKey("KeepAlive")){
            if (option.isKeyOnly()) {
                // Setting KeepAlive to false goes through B(boolean), which also closes an open
                // connection.
                return "" + this.aC();
            } else
                this.B(option.getBoolean());
        }
        else if(option.matchesKey("ProxyAuthScheme")) {            
            if (option.isKeyOnly()) {
                return "" + this.proxy.b();
            }
            else
                this.proxy.a(option.getInt());
        }
        else if(option.matchesKey("ProxyAuthorization")) {            
            if (option.isKeyOnly()) {
                return this.proxy.c();
            }
            else
                this.proxy.a(option.getValue());
        }
        else if(option.matchesKey("ProxyPassword")) {            
            if (option.isKeyOnly()) {
                return this.proxy.d();
            }
            else
                this.proxy.b(option.getValue());
        }
        else if(option.matchesKey("ProxyUser")) {            
            if (option.isKeyOnly()) {
                return this.proxy.h();
            }
            else
                this.proxy.d(option.getValue());
        }
        else if(option.matchesKey("ProxyServer")) {            
            if (option.isKeyOnly()) {
                return this.proxy.f();
            }
            else
                this.proxy.c(option.getValue());
        }
        else if(option.matchesKey("ProxyPort")) {            
            if (option.isKeyOnly()) {
                return "" + this.proxy.e();
            }
            else
                this.proxy.b(option.getInt());
        }
        else if(option.matchesKey("ProxySSL")) {            
            if (option.isKeyOnly()) {
                return "" + this.proxy.g();
            }
            else
                this.proxy.c(option.getInt());
        }
        else if(option.matchesKey("ProxyKerberosSPN")) {            
            if (option.isKeyOnly()) {
                return this.proxy.j();
            } else {
                this.proxy.e(option.getValue());
            }
        }
        else if (option.matchesKey("IfModifiedSince")) {
            if (option.isKeyOnly()) {
                return this.getIfModifiedSince();
            }
            else {
                this.setIfModifiedSince(option.getRawValue());
            }
        }
        else if(option.matchesKey("LocalFile")) {
            
            if (option.isKeyOnly()) {
                return c();
            }
            else {
                k(option.getRawValue());
            }
        }
        else if (option.matchesKey("MaxHTTPCookies")) {
            
            if (option.isKeyOnly()) {
                return "" + this.maxCookies;
            }
            else
                this.maxCookies = option.getInt();
        }
        else if (option.matchesKey("MaxHeaders")) {
            
            if (option.isKeyOnly()) {
                return "" + this.maxHeaders;
            }
            else
                this.maxHeaders = option.getInt();
        }
        else if (option.matchesKey("AcceptEncoding")) {
            
            if (option.isKeyOnly()) {
                return "" + this.acceptEncoding;
            }
            else
                this.acceptEncoding = option.getValue();
        }
        else if (option.matchesKey("EncodeURL")){            
            if (option.isKeyOnly()) {
                return "" + this.encodeUrl;
            }
            else
                this.encodeUrl = option.getBoolean();
        }
        else if (option.matchesKey("EncodeQueryString")) {           
            if (option.isKeyOnly()) {
                return "" + this.encodeQueryString;
            }
            else
                this.encodeQueryString = option.getBoolean();
        }
        else if (option.matchesKey("EncodeRedirectLocation")) {           
            if (option.isKeyOnly()) {
                return "" + this.encodeRedirectLocation;
            }
            else
                this.encodeRedirectLocation = option.getBoolean();
        }
        else if (option.matchesKey("GetOn302Redirect")) {
            
            if (option.isKeyOnly()) {
                return "" + this.getOn302Redirect;
            }
            else
                this.getOn302Redirect = option.getBoolean();
        }
        else if (option.matchesKey("AbsoluteURI")) {
            if (option.isKeyOnly()) {
                return "" + this.absoluteUri;
            }
            else
                this.absoluteUri = option.getBoolean();
        }
        else if (option.matchesKey("AuthenticateAfterHeader")) {
            if (option.isKeyOnly()) {
                return ""+ this.authenticateAfterHeader;
            }
            else
                this.authenticateAfterHeader = option.getBoolean();
        }
        else if (option.matchesKey("Append")) {
            if (option.isKeyOnly()) {
                return "" + this.appendData;
            } else
                this.appendData = option.getBoolean();
        }     
        else if (option.matchesKey("PostDataAfterNegotiate")) {
            if (option.isKeyOnly()) {
                return "" + this.postDataAfterNegotiate;
            } else
                this.postDataAfterNegotiate = option.getBoolean();
        }
        else if (option.matchesKey("DontClearCookiesOnUrlChange")) {
            if (option.isKeyOnly()) {
                return "" + this.dontClearCookiesOnUrlChange;
            }
            else
              this.dontClearCookiesOnUrlChange = option.getBoolean();
        }
        else if (option.matchesKey("FollowRedirects")){            
            if (option.isKeyOnly()) {
                return "" + this.getFollowRedirects();
            }
            else
                this.setFollowRedirects(option.getInt());
        }
        else if (option.matchesKey("MaxRedirectAttempts")){
            
            
            if (option.isKeyOnly()) {
                return "" + this.maxRedirects;
            }
            else {
                this.maxRedirects = option.getInt();
            }            
        }
        else if(option.matchesKey("HttpCookies")) {
                        
            if (option.isKeyOnly()) {
                return "" + this.httpCookies;
            }
            else
                this.httpCookies = option.getValue();
        }
       
        else if (option.matchesKey("BytesTransferred") && option.isKeyOnly()) {
            return "" + this.bytesTransferred;
        }
        else if (option.matchesKey("ChunkSize")) {
            if (option.isKeyOnly()) {
               return "" + this.chunkSize;
            }
            else {
                
                // ChunkSize also goes to http2Connection.e.
                this.chunkSize = option.getInt();
                http2Connection.e(this.chunkSize);
            }
        }   
        else if (option.matchesKey("AllowIdenticalRedirectURL")) {
            if (option.isKeyOnly()) {
               return "" + this.allowIdenticalRedirect;
            }
            else
                this.allowIdenticalRedirect = option.getBoolean();
        }
        else if (option.matchesKey("ProxyAuthenticateAfterHeader")) {
            if (option.isKeyOnly()) {
                return "" + this.proxyAuthenticateAfterHeader;
            }
            else
                this.proxyAuthenticateAfterHeader = option.getBoolean();
        }
        else if (option.matchesKey("SpnegoSecurityData") && option.isKeyOnly()) {
            // Reading this key runs the whole exchange in buildSpnegoToken and returns its joined
            // result.
            return buildSpnegoToken();           
        }        
        else if (option.matchesKey("OtherHeaders")){
            if (option.isKeyOnly()) {
                return "" + this.getOtherHeaders();
            }
            else
                this.setOtherHeaders(option.getValue());
        }
        else if (option.matchesKey("VerifyHostname")) {
            if (option.isKeyOnly()) {
                return "" + this.verifyHostname;
            }
            else
                this.verifyHostname = option.getBoolean();
        }
        else if (option.matchesKey("KerberosToken") && !option.isKeyOnly()){
            // The scheme is switched to 2 first, because setAuthScheme clears the header on a
            // change; the token is then stored with a "Negotiate " prefix.
            this.setAuthScheme(2);
            this.setAuthorization("Negotiate " + option.getRawValue());              
        }
        else if(option.matchesKey("NegotiatedHTTPVersion") && option.isKeyOnly()) {
            return negotiatedVersion;
        }
        else if(option.matchesKey("LogLevel")) {
            if (option.isKeyOnly()) {
                return ""+getLogLevel();
            }
            else 
              this.setLogLevel(option.getInt());
        }
        else if(option.matchesKey("AllowNTLMFallback")) {
            if (option.isKeyOnly()) {
                return ""+this.allowNtlmFallback;
            }
            else {
                // AllowNTLMFallback also sets authenticateAfterHeader to the same value.
                this.allowNtlmFallback = option.getBoolean();
                this.setAuthenticateAfterHeader(this.allowNtlmFallback);
            }
        }        
        else if(option.matchesKey("AllowHTTPFallback")) {
            if (option.isKeyOnly()) {
                return ""+this.allowHttpFallback;
            }
            else {
                this.allowHttpFallback = option.getBoolean();                
            }
        }
        else if(option.matchesKey("HTTP2HeadersWithoutIndexing")) {
            if (option.isKeyOnly()) {
                return this.http2Connection.h();
            }
            else {
                this.http2Connection.a(option.getValue());
            }
        }
        else {
            // Keys not handled here go to the base class, which returns its own result.
            return super.a(option);
        }
        return "";

    }


    /**********************************************
     * EVENT CALLBACKS
     *********************************************/
    @Override
    public void c(int logLevel, String message) {
       
        // The listener callbacks in this section return at once when the constructor received no
        // HttpListener.
        if(listener == null) {            
            return;
        }
        listener.a(logLevel, message);        
    }

    @Override
    public void a(String host, int port, String msg, String socketType) {
        
        if(listener == null) {            
            return;
        }
        listener.a(host, port, msg);        
    }

    @Override
    public void d(int connectionId, String address) {        
        if(listener == null) {            
            return;
        }
        listener.b(connectionId, address);        
    }

    @Override
    public void b(int connectionId) {        
        if(listener == null) {
            return;
        }        
        listener.b(connectionId);        
    }

    /**
     * In this class, requestId 0 is used for uploads and 1 for downloads. The expected total
     * passed on comes from D[requestId].a(bytes).
     */
    @Override
    public void a(int requestId, long bytes, byte[] passedBytes) {
        notifyTransfer(requestId, bytes, D[requestId].a(bytes),
          passedBytes);
    }

    public void notifyTransfer(int requestId, long bytes, int expected, 
                                   byte[] passedBytes) {
        if(listener == null) {
            return;
        }        
        listener.a(requestId, bytes, expected, passedBytes);
    }

    /**
     * Outgoing blocks are copied into requestCopy before they go to the base class, which is how
     * TransferredRequest records headers and body.
     */
    @Override
    public void a(int requestId,  byte[] data) {

        if (requestCopy != null) {
            requestCopy.appendBytes(data, 0, data.length);
        }
        super.a(requestId, data);
    }

    @Override
    public void c(int connectionId) {
        if(listener == null){
            return;
        }        
        listener.a(connectionId);        
    }

    @Override
    public void a_(int connectionId, String message) {
        
        if(listener == null) {
            return;
        }
        listener.c(connectionId, message);        
    }

    public void addHeader(String field, String value) {

        // With maxHeaders set, a new header is stored only while fewer than maxHeaders are held;
        // the header event fires either way.
        if (field.length() == 0 && (maxHeaders == -1 || (headers.size() <= maxHeaders))) {
            // no field passed in; multi-line header, append to previous value
            NameValue head = (NameValue) headers.lastElement();
            head.b(value);
        } else if (maxHeaders == -1 || (headers.size() < maxHeaders)) {
            NameValue newHead = new NameValue(field, value);
            headers.addElement(newHead);
        }
        notifyHeaderEvent(field, value);
    }

    public void notifyHeaderEvent(String field, String value) {
        
        // Header events are suppressed while q is set.
        if(listener == null || q != null) {
            return;
        }
        listener.a(field, value);
    }

    public void notifyStringEvent(String data, int responseState, String statusText) {
        
        if(listener == null) {
            return;
        }
        listener.b(data, responseState, statusText);      
    }

    public void notifyRangeEvent(int rangeState, String range, String body) {
        if (listener == null) {
            return;
        }
        listener.a(rangeState, range, body);
    }

    public void storeCookie(Cookie4 icookie)
    {
        // An equal cookie is replaced in place even at the limit; a new one is added only below
        // maxCookies. The cookie event fires either way.
        int index = indexOfCookie(icookie);
        if (index != -1) {            
            cookies.setElementAt(icookie, index);
        } else {
            if (maxCookies == -1 || (cookies.size() < maxCookies)) {
                cookies.addElement(icookie);
            }
        }         
        notifyCookie(icookie.a(), icookie.b(), icookie.c(), icookie.d(), icookie.e(), icookie.f());
    }

    public void notifyCookie(String ocookie, String cvalue, String domain, String path, String expiration, boolean secure) {
        
        // Cookie events are also suppressed while q is set.
        if(listener == null || q != null) {
            return;
        }        
        listener.a(ocookie, cvalue, domain, path, expiration, secure);
    }

    public void notifyBits(String orgBits, boolean[] accept) {
        
        // The listener can set accept[0] to false to veto a redirect; handleRedirect returns that
        // value to runAction.
        if(listener == null) {
            return;
        }        
        listener.a(orgBits, accept);
    }

}
