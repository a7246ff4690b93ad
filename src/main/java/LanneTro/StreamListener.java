/*
 * Sends HTTP requests through a RowValues connection configured from a SettingsStore2, and returns
 * the response as text or bytes. A constructor either builds a private connection or, when
 * keep-alive settings give a base URL, takes one from the static connectionCache keyed by base URL
 * and iterator id, so several instances can share one connection and lock on it while sending.
 * Callers set the URL, headers, form fields, files or a body, then call an executeX method, which
 * runs sendRequest and decodes the result with getResponseText. The inner ConnectionListener
 * receives the connection's events, records status, cookies and raw data on the owning instance
 * and forwards them to an optional outside listener. When a test file is configured, sendRequest
 * makes no network call and validateResponse checks the prepared request against the file and
 * replays its stored response; with a generated-test file set, each real request is appended to
 * such a file.
 */
package LanneTro;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Instances keep per-request state such as the URL, body, headers and the last response, while the
 * RowValues in connection may belong to connectionCache and serve other instances with the same
 * cache key; sendRequest locks on that connection, not on this object.
 */
public class StreamListener {
  /**
   * Scheme codes handed to setAuthScheme and setProxyAuthScheme by applyAuth and applyProxy;
   * mapAuthScheme also returns the values 0 to 3 of these constants as log levels.
   */
  private static final int AUTH_BASIC = 0;

  private static final int AUTH_DIGEST = 1;

  private static final int AUTH_PROPRIETARY = 2;

  private static final int AUTH_NONE = 3;

  /**
   * The logging in sendRequest compares connection.getAuthScheme() against 4, the value held here,
   * to add its note on cached credentials.
   */
  private static final int AUTH_NTLM = 4;

  /**
   * The value 5 is what sendRequest checks before appending the KerberosLog setting to the request
   * log.
   */
  private static final int AUTH_NEGOTIATE = 5;

  private static final int DEFAULT_PROXY_MODE = 0;

  private static final int DEFAULT_FIREWALL_MODE = 2;

  private static final int DEFAULT_PROTOCOL_MODE = 1;

  /**
   * Sent as the UserAgent setting by applyDefaults whenever the useragent setting is missing or
   * empty.
   */
  private static final String USER_AGENT =
      "Acme Data Provider Engine - www.acme.example - Accepts: gzip";

  /**
   * Substrings that handleError, while throwOnError is true, turns into a ComparisonError carrying
   * the current status code instead of parsing the response body.
   */
  private static final String[] connectionErrorMessages = {
      "System error: Connection timed out"
  };

  /*
   * Counts how many times the test file has been used, so serial requests can iterate through the
   * different responses of the test file.
   */
  private static int dataIndex = 0;
  /**
   * Static like dataIndex, so all instances share it; applyLogging compares the configured test
   * file with it and resets dataIndex to 0 when the file changes, so replay of a new file starts
   * at its first block.
   */
  private static String lastTestFile = "";

  /*
   * Cache of connections keyed by connection id and iterator key, so HTTP Keep-Alive connections
   * can be reused.
   */
  private static Hashtable<String, CachedConnection> connectionCache = new Hashtable<>();

  /**
   * When caching, this is the same object held by cachedEntry, so other instances built with the
   * same cache key send through it too; reset disposes it only when not caching.
   */
  private RowValues connection = null;

  /**
   * Created in every constructor and set as the connection's listener, also on a reused cached
   * connection, so events go to the instance that last took the connection.
   */
  private ConnectionListener connectionListener = null;

  /**
   * Optional outside listener: every ConnectionListener event is passed on to it first,
   * validateResponse feeds it the replayed body in chunks, and reset clears it.
   */
  private EncodingMarker eventListener = null;

  /**
   * Holds "base:iterator" or "base:" while caching and null otherwise; resetState clears it.
   */
  private String cacheKey = null;

  private CachedConnection cachedEntry = null;

  private String url = null;

  /**
   * Encodes the post text, multipart headers and boundary, and decodes responses whose
   * Content-Type names no charset or a charset that fails to decode.
   */
  private String charset = "utf-8";

  /**
   * In sendRequest postDataBytes wins when set; this text is encoded with charset only when no
   * bytes are given.
   */
  private String postDataText = null;

  private byte[] postDataBytes = null;

  /**
   * For post, sendRequest picks by this value: querystring sends the form fields in the URL as a
   * GET, multipartformdata builds a multipart body, and any other value sends the body or
   * URL-encoded form fields.
   */
  private String postDataFormat = "URL";

  /**
   * Decoded on demand from responseBytes by getResponseText; sendRequest clears it at the start of
   * each network request, while validateResponse sets it directly.
   */
  private String responseText = null;

  private byte[] responseBytes = null;

  /**
   * When true, request bodies written to the log go through redact(s, true), which asks
   * StringUtil.redactSensitive to check parameters as well.
   */
  private boolean redactLog = false;

  /* Multipart body parts of the files added for upload. */
  private byte[] multipartData = new byte[0];

  private byte[] fileData = new byte[0];

  /* Boundary string used to separate the parts of multipart form data. */
  private String boundary = null;

  /**
   * "--" followed by boundary, encoded with the charset in force when initBoundary ran;
   * sendRequest puts it before the first part, and buildMultipartBody and addFileParam put it
   * after each part.
   */
  private byte[] boundaryBytes = null;

  /**
   * Name to value; sendRequest joins the pairs into one block of lines, and a later setHeader or
   * applyHeaders call with the same name replaces the earlier value.
   */
  private Hashtable requestHeaders = new Hashtable();

  /* A list of form parameters to submit for posting data. */
  private Hashtable formParams = new Hashtable();

  /* Content type set by the user for GET requests. */
  private String contentTypeOverride = "";

  /**
   * Logging in sendRequest happens only while this is non-empty; applyLogging sets it only when a
   * verbosity setting is present.
   */
  private String logFile = null;

  /**
   * At 1 or more, sendRequest also logs the request and response bodies; applyLogging maps it
   * through mapAuthScheme to the connection's LogLevel.
   */
  private int logVerbosity = 1;

  /**
   * Parameter names passed to StringUtil.redactSensitive by redact; applyLogging leaves it as a
   * list, empty when no sensitiveurlparams setting is given.
   */
  private ArrayList sensitiveParams = null;

  /*
   * Whether to hide request/response from http log file
   */
  private boolean hideRequestInLog = false;

  /**
   * Keeps response bodies out of the log, and response headers and body out of generated test
   * files.
   */
  private boolean hideResponseInLog = false;

  /**
   * When set, each log entry of a request starts with "[Connection: id]".
   */
  private String connectionId = null;

  /**
   * A non-empty value makes sendRequest skip the network and call validateResponse against this
   * file.
   */
  private String testFile = null;

  /**
   * When non-empty, writeGeneratedTest adds a block describing each network request, successful or
   * not, to this file.
   */
  private String generatedTestFile = null;

  /**
   * Comma-separated options, lower-cased by writeGeneratedTest, that choose which entries the
   * generated block holds; unknown names make it throw.
   */
  private String generatedTestParams = null;

  /**
   * Handed to SslAwareOperation.matchCert from ConnectionListener.onCredentials.
   */
  private String sslCert = null;

  /* True if the connection is shared through the connection cache. */
  private boolean caching = false;

  /*
   * Whether to reset the connection after a failed request
   */
  private boolean retryOnError = false;

  private String statusMessage = "";

  private String httpVersion = "1.1";

  /**
   * statusCode, statusMessage and httpVersion are written by ConnectionListener events and, for
   * replayed tests, by validateResponse; getStatusLine and handleError read them.
   */
  private int statusCode = 0;

  /**
   * Cookie name to a String, or to a Vector of Strings once the same name arrives again;
   * sendRequest replaces the table at the start of each network request.
   */
  private Hashtable responseCookies = new Hashtable();

  /**
   * Lower-cased header name to value, filled by parseResponseHeaders only while empty, or directly
   * from the test file by validateResponse.
   */
  private Hashtable responseHeaders = new Hashtable();

  /**
   * rawResponse, lastHeaders and lastBody are copied from the arguments of
   * ConnectionListener.onCredentials; getRawHeaders and getRawBody return the last two.
   */
  private byte[] rawResponse = null;

  private String lastHeaders = "";

  private String lastBody = "";

  /**
   * The four error settings are filled by applyErrorConfig and handed to ErrorParser.parse in
   * handleError; each stays null until its setting appears.
   */
  private Vector<String> errorMessagePath = null;
  private Vector<String> errorCodePath = null;
  private Vector<ComparisonError> errorRetryRules = null;
  private String errorMessageEncoding = null;
  /**
   * When true, handleError turns status codes 504, 502 and 429 and known connection failures into
   * ComparisonError before looking at the body.
   */
  private boolean throwOnError = true;
  /**
   * A failure message containing any of these substrings becomes a ComparisonError whether or not
   * throwOnError is set.
   */
  private String[] ignoredErrorMessages = new String[0];
  /**
   * Handed to setRequestTimeout before each network request; stays 0 until setTimeout is called.
   */
  private long requestTimeout = 0;

  /**
   * With no settings the chain reaches the main constructor with a null base URL, getBaseUrl(null)
   * returns null, and a private connection is made with none of the defaults or settings applied.
   */
  public StreamListener() throws FunctionException {
    this(null);
  }

  public StreamListener(SettingsStore2 properties) throws FunctionException {
    this(properties, null, null);
  }

  /**
   * Reads iterator@key from properties, so properties must not be null here.
   */
  public StreamListener(SettingsStore2 properties, String keepAliveBaseUrl)
      throws FunctionException {
    this(properties, keepAliveBaseUrl, properties.getValue("iterator@key"));
  }

  /**
   * Builds or reuses the connection, then configures it from properties. A non-empty base URL
   * makes the instance share a cached connection keyed by that URL and the iterator id; otherwise
   * it gets a private connection.
   */
  public StreamListener(SettingsStore2 properties, String keepAliveBaseUrl, String iteratorId)
      throws FunctionException {
    // Without an explicit base URL, sharing is used only when usehttpkeepalive is true, with
    // connectionid as the base.
    if (keepAliveBaseUrl == null) {
      keepAliveBaseUrl = getBaseUrl(properties);
    }
    connectionListener = new ConnectionListener(this);
    // Example: base "c1" with iterator "7" gives "c1:7", and with no iterator "c1:";
    // closeCachedConnections relies on the colon when matching by prefix.
    String cacheKey = null;
    if (!StringUtil.isNullOrEmpty(keepAliveBaseUrl)) {
      if (iteratorId != null) {
        cacheKey = StringUtil.format("{0}:{1}", new String[] {keepAliveBaseUrl, iteratorId});
      } else {
        cacheKey = StringUtil.format("{0}:", new String[] {keepAliveBaseUrl});
      }
    }
    // No key, so the connection is private: the full initialize runs and reset will later dispose
    // it.
    if (StringUtil.isNullOrEmpty(cacheKey)) {
      this.caching = false;
      this.cacheKey = null;
      connection = new RowValues(connectionListener);
      if (properties != null) {
        this.initialize(properties);
      }
    } else {
      this.caching = true;
      this.cacheKey = cacheKey;
      // Lookup and insert happen under the table's lock, so two instances built at once with the
      // same key end up with one entry.
      synchronized (connectionCache) {
        // A reused connection gets only reinitialize, which reapplies URL, headers, error settings
        // and logging; defaults, auth, cookies, timeout, proxy, firewall and internal settings
        // keep the values set by whichever instance created the entry.
        if (connectionCache.containsKey(cacheKey)) {
          cachedEntry = connectionCache.get(cacheKey);
          cachedEntry.touch();
          connection = cachedEntry.connection;
          // The shared connection's events now go to this instance's listener, replacing the
          // previous owner's.
          connection.setListener(connectionListener);
          if (properties != null) {
            this.reinitialize(properties);
          }
        } else {
          connection = new RowValues(connectionListener);
          // KeepAlive is set before initialize runs, so an internalconfig entry applied by
          // initialize can still change it.
          connection.config("KeepAlive=True");
          cachedEntry = new CachedConnection(connection);
          if (properties != null) {
            this.initialize(properties);
          }
          // The entry is stored only after initialize returns; if it throws, nothing is cached for
          // this key.
          connectionCache.put(cacheKey, cachedEntry);
        }
      }
    }
    /* Enable NTLM fallback. */
    connection.config("AllowNTLMFallback=True");
  }

  public void disconnect() {
    connection.disconnect();
  }

  /**
   * Every executeX sends with the current url and returns getResponseText; the overloads that take
   * a URL replace url first, and the value stays for later calls.
   */
  public String executeGet() throws FunctionException {
    sendRequest("get");
    return this.getResponseText();
  }

  public String executeGet(String url) throws FunctionException {
    this.url = url;
    sendRequest("get");
    return this.getResponseText();
  }

  public String executePost() throws FunctionException {
    sendRequest("post");
    return this.getResponseText();
  }

  public String executePost(String url) throws FunctionException {
    this.url = url;
    sendRequest("post");
    return this.getResponseText();
  }

  public String executePut() throws FunctionException {
    sendRequest("put");
    return this.getResponseText();
  }

  public String executePut(String url) throws FunctionException {
    this.url = url;
    sendRequest("put");
    return this.getResponseText();
  }

  public String executePatch() throws FunctionException {
    sendRequest("patch");
    return this.getResponseText();
  }

  public String executePatch(String url) throws FunctionException {
    this.url = url;
    sendRequest("patch");
    return this.getResponseText();
  }

  public String executeDelete() throws FunctionException {
    sendRequest("delete");
    return this.getResponseText();
  }

  public String executeDelete(String url) throws FunctionException {
    this.url = url;
    sendRequest("delete");
    return this.getResponseText();
  }

  public String executeHead() throws FunctionException {
    sendRequest("head");
    return this.getResponseText();
  }

  public String executeHead(String url) throws FunctionException {
    this.url = url;
    sendRequest("head");
    return this.getResponseText();
  }

  public String executeUpload() throws FunctionException {
    sendRequest("upload");
    return this.getResponseText();
  }

  /**
   * Names other than get, post, put, patch, delete, head and upload set no HTTP method or body in
   * sendRequest and are sent with connection.post; names are matched ignoring case.
   */
  public String executeMethod(String method) throws FunctionException {
    sendRequest(method);
    return this.getResponseText();
  }

  public String executeUpload(String url) throws FunctionException {
    this.url = url;
    sendRequest("upload");
    return this.getResponseText();
  }

  /**
   * Reads the whole file and adds it as a multipart file part named by key. Any failure, while
   * opening or while reading, becomes WrappedException2 with a fixed message; closing the stream
   * is attempted in every case and its errors are ignored.
   */
  public void addFileParam(String key, String fileName) throws FunctionException {
    InputStream inStream = null;

    try {
      inStream = new FileInputStream(fileName);

      addFileParam(key, fileName, StringUtil.readAllBytes(inStream));
    } catch (Exception x) {
      throw new WrappedException2("Unable to open the file."); //$NON-NLS-1$
    } finally {
      try {
        if (inStream != null) {
          inStream.close();
        }
      } catch (Exception ex) {

      }
    }
  }

  /**
   * Appends one file part to multipartData: CRLF, the Content-Disposition and Content-Type lines,
   * the raw contents, then CRLF and the boundary line. Example: a header of 90 bytes, 10 content
   * bytes and a boundary line of 40 bytes grow the buffer by 2 + 90 + 10 + 2 + 40 = 144 bytes.
   * Only upload sends these parts, after the form fields.
   */
  public void addFileParam(String key, String fileName, byte[] fileContents)
      throws FunctionException {
    String fileHdr = "Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" //$NON-NLS-1$ //$NON-NLS-2$
        + fileName + "\"\r\n" //$NON-NLS-1$
        + "Content-Type: application/octet-stream\r\n\r\n"; //$NON-NLS-1$
    // Offset where the new part begins, taken before the buffer grows.
    int filePos = multipartData.length;
    // The boundary is created on first use, before boundaryBytes is read at the end of this
    // method.
    if (StringUtil.isNullOrEmpty(boundary)) {
      initBoundary();
    }
    byte[] fileHdrBytes = StringUtil.toBytes(fileHdr, charset);

    // copyBytes returns a larger array holding the old bytes, so each step appends by copying the
    // whole buffer.
    multipartData = copyBytes(multipartData, multipartData.length + fileHdrBytes.length + 2);
    multipartData[filePos] = '\r';
    multipartData[filePos + 1] = '\n';

    copyBytesInto(fileHdrBytes, multipartData, filePos + 2);

    /* Store bytes */
    byte[] fileBytes = fileContents;
    int fileBytePos = multipartData.length;
    multipartData = copyBytes(multipartData, multipartData.length + fileBytes.length);
    copyBytesInto(fileBytes, multipartData, fileBytePos);

    /* Add boundary line */
    int boundaryPos = multipartData.length;
    multipartData = copyBytes(multipartData, multipartData.length + boundaryBytes.length + 2);
    multipartData[boundaryPos] = '\r';
    multipartData[boundaryPos + 1] = '\n';

    copyBytesInto(boundaryBytes, multipartData, boundaryPos + 2);
  }

  /**
   * String values are URL-encoded in query strings and sent as they are in multipart parts; byte[]
   * values are Base64 encoded in both. A repeated key replaces the earlier value.
   */
  public void setFormParam(String key, String val) {
    formParams.put(key, val);
  }

  public void setFormParam(String key, byte[] val) {
    formParams.put(key, val);
  }

  public void setHeader(String key, String value) {
    requestHeaders.put(key, value);
  }

  public void setConnectionOption(String key, String value) {
    connection.addCookie(key, value);
  }

  public void clearCookies() {
    connection.clearCookies();
  }

  public int getResponseCode() {
    return connection.getResultCode();
  }

  /* Reads or sets a raw configuration setting of the connection. */
  public String getConnectionOption(String key) {
    return connection.config(key);
  }

  /**
   * Clears the response. A private connection is disposed and set to null, so this instance cannot
   * send again; a shared one stays open for the other instances in the cache.
   */
  public void reset() {
    this.responseText = null;
    this.responseBytes = null;
    if (!this.isCaching()) {
      this.resetState();
      this.releaseConnection();
    }
    this.eventListener = null;
  }

  private void releaseConnection() {
    connection.dispose();
    connection = null;
  }

  /*
   * Returns the response from the server as a String. By default get and post return the response
   * text, so this method need not be called.
   */
  public String getResponseText() throws FunctionException {
    // The text is decoded once and kept until the next request clears it. Example: Content-Type
    // "text/xml; charset=ISO-8859-1" decodes with ISO-8859-1; when no charset is named, or
    // decoding with it throws, charset is used. Returns null when there are neither text nor
    // bytes.
    if (responseText == null) {
      if (responseBytes != null) {
        String contentTypeCharset = getCharsetFromContentType(getContentType());

        if (!StringUtil.isNullOrEmpty(contentTypeCharset)) {
          try {
            this.responseText = StringUtil.decode(responseBytes, contentTypeCharset);
          } catch (Exception utfe) {
            this.responseText = StringUtil.decode(responseBytes, charset);
          }
        } else {
          this.responseText = StringUtil.decode(responseBytes, charset);
        }
      }
    }

    return this.responseText;
  }

  /*
   * Gets the response from the server as a byte array.
   */
  public byte[] getResponseBytes() {
    return responseBytes;
  }

  /*
   * Gets the response cookies in a dictionary object.
   */
  public Hashtable getResponseCookies() {
    return responseCookies;
  }

  /*
   * Gets the response headers in a dictionary object.
   */
  public Hashtable getResponseHeaders() {
    // Headers are parsed from the connection on first use after a request.
    parseResponseHeaders();
    return responseHeaders;
  }

  /*
   * Gets the raw headers of the response.
   */
  public String getRawHeaders() {
    return lastHeaders;
  }

  /*
   * Gets the raw body of the response.
   */
  public String getRawBody() {
    return lastBody;
  }

  /*
   * Get the raw HTTP Status line
   */
  public String getStatusLine() {
    int max = 999;
    // Built from the fields set by connection events: httpVersion "1.1", code 200 and message "OK"
    // give "HTTP/1.1 200 OK".
    StringBuffer sb = new StringBuffer();
    sb.append("HTTP/");
    sb.append(httpVersion);
    sb.append(" ");
    sb.append(statusCode);
    sb.append(" ");
    sb.append(statusMessage);

    return sb.toString();
  }

  /*
   * Get the content type
   */
  public String getContentType() {
    // parseResponseHeaders lower-cases names, so the lookup matches Content-Type written in any
    // case; null when the header is missing.
    parseResponseHeaders();
    Object contentType = responseHeaders.get("content-type");

    if (contentType instanceof String) {
      return (String) contentType;
    }

    return null;
  }

  /* Same as getStatusLine(). */
  public String getStatusLineCopy() {
    int max = 999;
    StringBuffer sb = new StringBuffer();
    sb.append("HTTP/");
    sb.append(httpVersion);
    sb.append(" ");
    sb.append(statusCode);
    sb.append(" ");
    sb.append(statusMessage);

    return sb.toString();
  }

  /*
   * The HTTP status code returned by the server.
   */
  public int getStatusCodeValue() {
    return statusCode;
  }

  /*
   * True if the component is using the response cached from the last request.
   */
  public boolean isUsingCache() {
    return connection.getCacheStatus() == 1;
  }

  /*
   * Gets the HTTP Request headers as a dictionary object.
   */
  public Hashtable getRequestHeaders() {
    return requestHeaders;
  }

  public String getUrl() {
    return url;
  }

  /**
   * Returns non-empty post text first, then the form fields as a query string, then the post text
   * as stored, which may be null or empty; postDataBytes is not considered.
   */
  public String getPostData() {
    if (this.postDataText != null && !this.postDataText.equals(""))
      return this.postDataText;
    return (formParams.size() > 0) ? buildQueryString(formParams) : this.postDataText;
  }

  /**
   * A ServiceException while reading the KeepAlive setting counts as false.
   */
  public boolean isKeepAlive() {
    try {
      return StringUtil.toBoolean(connection.config("KeepAlive"), false); //$NON-NLS-1$
    } catch (ServiceException ex) {
      return false;
    }
  }

  public String getCharset() {
    return this.contentTypeOverride;
  }

  /*
   * Load the HTTP request body from a file.
   */
  public void loadFromFile(String filename) throws FunctionException {

    // The opened stream goes to the connection as its post data stream and is not closed here; any
    // failure to open becomes WrappedException2.
    try {
      setInputStream(new FileInputStream(filename));
    } catch (Exception x) {
      throw new WrappedException2("Unable to open the file."); //$NON-NLS-1$
    }
  }

  /**
   * A null stream is ignored and no call reaches the connection.
   */
  public void setInputStream(InputStream value) throws FunctionException {
    if (value != null) {
      connection.setPostDataStream(value);
    }
  }

  /**
   * Stored and applied through setRequestTimeout at the start of the next network request;
   * separate from the timeout setting that initialize passes to connection.setTimeout.
   */
  public void setTimeout(long connectionTimeout) {
    this.requestTimeout = connectionTimeout;
  }

  public void setCharset(String value) {
    this.charset = value;
  }

  /**
   * sendRequest sets the connection URL again from url before each call, so this field is what
   * counts.
   */
  public void setUrl(String value) {
    this.url = value;
    connection.setUrl(this.url);
  }

  public void setPostDataFile(String value) throws FunctionException {
    this.postDataText = value;
    if (!StringUtil.isNullOrEmpty(value) && value.startsWith("file://")) {
      try {
        setPostData(StringUtil
            .readAllBytes(new FileInputStream(value.substring("file://".length())))); //$NON-NLS-1$
      } catch (Exception ex) {
        throw new WrappedException2(ex);
      } finally {
        this.postDataText = "";
      }
    }
  }

  public void setPostData(byte[] value) throws FunctionException {
    this.postDataBytes = value;
  }

  public void setCompression(boolean value) {
    if (value) {
      connection.setCompression(1);
    } else {
      connection.setCompression(0);
    }
  }

  public void setEventListener(EncodingMarker value) {
    this.eventListener = value;
  }

  /**
   * A non-empty value is sent in double quotes; an empty or null one sets the Authorization
   * setting to nothing.
   */
  public void setAuthorization(String value) {
    if (!StringUtil.isNullOrEmpty(value)) {
      connection.config("Authorization=" + "\"" + value + "\"");
    } else {
      connection.config("Authorization=");
    }
  }

  /**
   * Accepts null and "1.1" as 1.1, "1.0" and "1" as 1.0, and throws for anything else before
   * touching the connection; the httpVersion field is left to connection events.
   */
  public void setHttpVersion(String value) throws FunctionException {
    /* Verify a supported version */
    String version = "1.1";

    if (value == null) {
      version = "1.1";
    } else if (value.equals("1.0")
        || value.equals("1")) {
      version = "1.0";
    } else if (value.equals("1.1")) {
      version = "1.1";
    } else {
      throw new WrappedException2("Unknown HTTP Protocol version: " + value); //$NON-NLS-1$
    }
    connection.config("HTTPVersion=" + version);
  }

  public void setLocalHost(String value) {
    connection.setLocalHostName(value);
  }

  public void setKeepAlive(Boolean isKeepAlive) {
    if (isKeepAlive) {
      connection.config("KeepAlive=true");
    } else {
      connection.config("KeepAlive=false");
    }
  }

  /*
   * Content type sent with GET requests.
   */
  public void setContentType(String value) {
    contentTypeOverride = value;
  }

  /*
   * The format of the post body data sent by the component. Default: URL
   */
  public void setPostDataType(String value) {
    // A null or empty value falls back to URL, so the field is never empty after this setter.
    this.postDataFormat = value;
    if (StringUtil.isNullOrEmpty(this.postDataFormat)) {
      this.postDataFormat = "URL"; //$NON-NLS-1$
    }
  }

  public void setProxyAuth(String value) {
    connection.setProxyAuthorization(value);
  }

  public void setProxyPassword(String value) throws FunctionException {
    connection.setProxyAuthValue(value);
  }

  public void setProxyUser(String value) {
    connection.setContentType(value);
  }

  public void setMaxRedirects(int value) {
    connection.setRequestTimeout((long) value);
  }

  /* verbosity level for logging */
  public void setVerbosity(int value) {
    logVerbosity = value;
  }

  public void setHideRequestInLog(boolean value) {
    retryOnError = value;
  }

  public void setHideResponseInLog(boolean value) {
    hideRequestInLog = value;
  }

  public void setSensitiveMode(boolean value) {
    hideResponseInLog = value;
  }

  /*
   * True if the connection is shared through the connection cache.
   */
  public boolean isCaching() {
    return this.caching;
  }

  public void setThrowOnError(boolean throwOnError) {
    this.throwOnError = throwOnError;
  }

  public void setIgnoredErrors(String[] ignoredErrors) {
    this.ignoredErrorMessages = ignoredErrors;
  }

  /**
   * Reapplies only the error settings; paths and rules are replaced only for settings that have
   * values, so earlier ones otherwise remain.
   */
  public void configure(SettingsStore2 editor) throws FunctionException {
    applyErrorConfig(editor);
  }

  public boolean isRedactLog() {
    return redactLog;
  }

  public void setRedactLog(boolean redactLog) {
    this.redactLog = redactLog;
  }

  /**
   * Splits on semicolons and takes the first section starting with charset in any case that has
   * exactly one equals sign. Example: "text/html; Charset = UTF-8" yields "UTF-8". Returns an
   * empty string when none is found or the input is null.
   */
  public static String getCharsetFromContentType(String contentType) {
    String charset = ""; //$NON-NLS-1$

    if (contentType != null && contentType != "") //$NON-NLS-1$
    {
      String[] sections = contentType.split(";"); //$NON-NLS-1$

      for (int i = 0; i < sections.length; i++) {
        String section = sections[i].trim();

        if (section.toLowerCase().startsWith("charset")) //$NON-NLS-1$
        {
          String[] charArray = section.split("=");//$NON-NLS-1$

          if (charArray.length == 2) {
            charset = charArray[1].trim();
            break;
          }
        }
      }
    }
    return charset;
  }

  /**
   * Closes every cached connection whose key starts with baseURL plus a colon, and any entry idle
   * too long. Example: "c1" removes "c1:7" and "c1:" but not "c10:7". Keys are collected under the
   * lock and removed afterwards one by one through removeCachedConnection.
   */
  public static void closeCachedConnections(String baseURL) {
    Vector keys = new Vector();
    synchronized (connectionCache) {
      Enumeration ee = connectionCache.keys();
      String keyPrefix = baseURL + ":";
      while (ee.hasMoreElements()) {
        String key = (String) ee.nextElement();
        CachedConnection c = connectionCache.get(key);
        if (key.startsWith(keyPrefix) || c.isExpired()) {
          keys.add(key);
        }
      }
    }

    Enumeration ee = keys.elements();
    while (ee.hasMoreElements()) {
      String key = (String) ee.nextElement();
      removeCachedConnection(key);
    }
  }

  /**
   * Static, so it restarts replay for every instance, not just the caller.
   */
  public static void resetTestIndex() {
    dataIndex = 0;
  }

  /**
   * Returns connectionid only when usehttpkeepalive is true; null otherwise, including for null
   * settings.
   */
  protected static String getBaseUrl(SettingsStore2 properties) throws FunctionException {
    String keepAliveBaseUrl = null;
    if (properties != null && StringUtil.toBoolean(properties.getValue("usehttpkeepalive"), false)) {
      keepAliveBaseUrl = properties.getValue("connectionid");
    }
    return keepAliveBaseUrl;
  }

  private void applyUrl(SettingsStore2 properties) throws FunctionException {
    this.url = properties.getValue("url");
    if (this.url != null && !(this.url.toLowerCase().startsWith("http://") ||
        this.url.toLowerCase().startsWith("https://"))) {
      throw ErrorFactory.create("HttpException", "The url must begin with http:// or https://",
          new Object[0]);
    }
  }

  /**
   * Auth scheme names are matched ignoring case; an unknown or empty name leaves the scheme as it
   * was. KerberosKDC and KerberosRealm are applied only with negotiate, while SPN, token, user and
   * password are applied whenever non-empty.
   */
  private void applyAuth(SettingsStore2 properties) throws FunctionException {
    String user = properties.getValue("user");
    String pwd = properties.getValue("password");
    String authScheme = properties.getValue("authscheme");
    String kerberosSPN = properties.getValue("kerberosspn");
    String kerberosRealm = properties.getValue("kerberosrealm");
    String kerberosKDC = properties.getValue("kerberoskdc");
    String kerberosToken = properties.getValue("kerberostoken");
    if (!StringUtil.isNullOrEmpty(authScheme)) {
      if (authScheme.equalsIgnoreCase("basic")) {
        connection.setAuthScheme(AUTH_BASIC);
      } else if (authScheme.equalsIgnoreCase("digest")) {
        connection.setAuthScheme(AUTH_DIGEST);
      } else if (authScheme.equalsIgnoreCase("none")) {
        connection.setAuthScheme(AUTH_NONE);
      } else if (authScheme.equalsIgnoreCase("ntlm")) {
        connection.setAuthScheme(AUTH_NTLM);
      } else if (authScheme.equalsIgnoreCase("negotiate")) {
        connection.setAuthScheme(AUTH_NEGOTIATE);
        if (!StringUtil.isNullOrEmpty(kerberosKDC)) {
          connection.config("KerberosKDC=" + kerberosKDC);
        }
        if (!StringUtil.isNullOrEmpty(kerberosRealm)) {
          connection.config("KerberosRealm=" + kerberosRealm);
        }
      }
    }
    if (!StringUtil.isNullOrEmpty(kerberosSPN)) {
      connection.config("KerberosSPN=\"" + kerberosSPN + "\"");
    }
    if (!StringUtil.isNullOrEmpty(kerberosToken)) {
      connection.config("KerberosToken=\"" + kerberosToken + "\"");
    }
    if (!StringUtil.isNullOrEmpty(user)) {
      connection.setUser(user);
    }

    if (!StringUtil.isNullOrEmpty(pwd)) {
      connection.setPassword(pwd);
    }

  }

  /**
   * Raw internalconfig entries go to the connection first, so the named settings after them win on
   * conflicts. The internal security API takes precedence over the managed one, and
   * UsePlatformHTTP also turns KeepAlive on.
   */
  private void applyInternalConfig(SettingsStore2 properties) throws FunctionException {
    if (properties.getCount("internalconfig") > 0) {
      int c = properties.getCount("internalconfig");
      for (int i = 0; i < c; i += 1) {
        connection.config(properties.getValueAt("internalconfig", i));
      }
    }
    String recordToFile = properties.getValue("recordtofile");
    if (!StringUtil.isNullOrEmpty(recordToFile)) {
      connection.config("RecordToFile=\"" + recordToFile + "\"");
    }
    if (StringUtil.toBoolean(properties.getValue("UseInternalSecurityAPI"), false)) {
      connection.config("UseInternalSecurityAPI=true");
    } else if (StringUtil.toBoolean(properties.getValue("UseManagedSecurityAPI"), false)) {
      connection.config("UseManagedSecurityAPI=true");
    }
    if (StringUtil.toBoolean(properties.getValue("UsePlatformHTTP"), false)) {
      connection.config("UsePlatformHTTPClient=true");
      connection.config("KeepAlive=True");
    }
    if (!StringUtil.isNullOrEmpty(properties.getValue("SSLEnabledProtocols"))) {
      connection.config("SSLEnabledProtocols=" + properties.getValue("SSLEnabledProtocols"));
    }
  }

  /**
   * Does nothing for null settings. The message and code paths are rebuilt only when their
   * settings have entries. Retry rules need equal counts of errorretrypath and errorretryvalue;
   * otherwise none are built and earlier rules remain.
   */
  private void applyErrorConfig(SettingsStore2 properties) throws FunctionException {
    if (properties != null) {
      if (properties.getCount("errormessagepath") > 0) {
        this.errorMessagePath = new Vector<String>();
        for (int f = 0; f < properties.getCount("errormessagepath"); f++) {
          this.errorMessagePath.add(properties.getValueAt("errormessagepath", f));
        }
      }
      if (properties.getCount("errorcodepath") > 0) {
        this.errorCodePath = new Vector<String>();
        for (int f = 0; f < properties.getCount("errorcodepath"); f++) {
          this.errorCodePath.add(properties.getValueAt("errorcodepath", f));
        }
      }
      if (properties.getCount("errorretrypath") > 0 || properties.getCount("errorretryvalue") > 0) {
        // Matching mode is CONTAINS only when retrymatch says so in any case; anything else, or no
        // value, gives EQUALS.
        String mode = "EQUALS"; //$NON-NLS-1$
        if (!StringUtil.isNullOrEmpty(properties.getValue("retrymatch"))) {
          if (StringUtil.equalsIgnoreCase(properties.getValue("retrymatch"), "CONTAINS")) {
            mode = "CONTAINS";
          }
        }
        if (properties.getCount("errorretrypath") == properties.getCount("errorretryvalue")) {
          this.errorRetryRules = new Vector<ComparisonError>();
          for (int f = 0; f < properties.getCount("errorretrypath"); f++) {
            // Each rule pairs the path and value at the same index; max retries and wait time use
            // -1 as the default given to StringUtil.toInt.
            ComparisonError r = new ComparisonError("");
            r.setRight(properties.getValueAt("errorretrypath", f));
            r.setLeft(properties.getValueAt("errorretryvalue", f));
            if (properties.getCount("errormaxreqretries") > f) {
              r.setStart(StringUtil.toInt(properties.getValue("errormaxreqretries"), -1));
            }
            if (properties.getCount("errorretrywaittime") > f) {
              r.setEnd(StringUtil.toInt(properties.getValue("errorretrywaittime"), -1));
            }

            r.setOperator(mode);

            this.errorRetryRules.add(r);
          }
        }
      }

      if (!StringUtil.isNullOrEmpty(properties.getValue("errormessageencoding"))) {
        this.errorMessageEncoding = properties.getValue("errormessageencoding");
      }
    }

  }

  /**
   * Header names and values are paired by index; unequal counts throw before any header is added.
   */
  private void applyHeaders(SettingsStore2 properties) throws FunctionException {
    if (properties.getCount("header:name") > 0) {
      int c = properties.getCount("header:name");
      int vc = properties.getCount("header:value");
      if (c == vc) {
        for (int i = 0; i < c; i++) {
          String headerName = properties.getValueAt("header:name", i);
          String headerValue = properties.getValueAt("header:value", i);
          requestHeaders.put(headerName, headerValue);
        }
      } else {
        throw new WrappedException2(
            "Mismatch between header:name and header:value parameters");
      }
    }
  }

  /**
   * A proxy is set only when proxy_server is non-empty and proxy_auto is not "true" in any case;
   * otherwise nothing here touches the connection.
   */
  private void applyProxy(SettingsStore2 properties) throws FunctionException {
    String proxyServer = "";
    String proxyAuto = "false";
    int proxyPort = -1;
    String proxyUser = null;
    String proxyPassword = null;
    String proxyAuthScheme = null;
    String proxyAuthToken = null;
    String proxySSLType = "auto";
    String proxyExceptions = null;
    proxyServer = properties.getValue("proxy_server");
    proxyAuto = properties.getValue("proxy_auto");
    if (StringUtil.isNullOrEmpty(proxyAuto)) {
      proxyAuto = "false";
    } else {
      proxyAuto = proxyAuto.toLowerCase();
    }
    // The port uses 0 as the default given to toInt; proxy_ssltype keeps "auto" when absent.
    if (!StringUtil.isNullOrEmpty(proxyServer) && !proxyAuto.equals("true")) {
      proxyPort =
          StringUtil.toInt(properties.getValue("proxy_port"), 0);
      proxyUser = properties.getValue("proxy_user");
      proxyPassword = properties.getValue("proxy_password");
      proxyAuthToken = properties.getValue("proxy_authtoken");
      proxyAuthScheme = properties.getValue("proxy_authscheme");
      proxyExceptions = properties.getValue("proxy_exceptions");
      String val = properties.getValue("proxy_ssltype");
      if (val != null) {
        proxySSLType = val;
      }
    }
    if (!StringUtil.isNullOrEmpty(proxyServer) && !proxyAuto.equals("true")) {
      connection.setProxy(proxyServer, proxyPort);
      // Unlike applyAuth, proprietary is accepted here; unknown names leave the proxy scheme
      // unchanged.
      if (!StringUtil.isNullOrEmpty(proxyAuthScheme)) {
        if (proxyAuthScheme.equalsIgnoreCase("basic")) {
          connection.setProxyAuthScheme(AUTH_BASIC);
        } else if (proxyAuthScheme.equalsIgnoreCase("digest")) {
          connection.setProxyAuthScheme(AUTH_DIGEST);
        } else if (proxyAuthScheme.equalsIgnoreCase("proprietary")) {
          connection.setProxyAuthScheme(AUTH_PROPRIETARY);
        } else if (proxyAuthScheme.equalsIgnoreCase("none")) {
          connection.setProxyAuthScheme(AUTH_NONE);
        } else if (proxyAuthScheme.equalsIgnoreCase("ntlm")) {
          connection.setProxyAuthScheme(AUTH_NTLM);
        } else if (proxyAuthScheme.equalsIgnoreCase("negotiate")) {
          connection.setProxyAuthScheme(AUTH_NEGOTIATE);
        }
      }
      if (!StringUtil.isNullOrEmpty(proxyUser)) {
        connection.setProxyUser(proxyUser);
      }
      if (!StringUtil.isNullOrEmpty(proxyPassword)) {
        connection.setProxyPassword(proxyPassword);
      }
      if (!StringUtil.isNullOrEmpty(proxyAuthToken)) {
        connection.config("ProxyAuthorization=" + proxyAuthToken);
      }
      // auto, always, never and tunnel map to 0 to 3 in that order; any other value sets nothing.
      if (proxySSLType.equalsIgnoreCase("auto")) {
        connection.setProxySSL(0);
      } else if (proxySSLType.equalsIgnoreCase("always")) {
        connection.setProxySSL(1);
      } else if (proxySSLType.equalsIgnoreCase("never")) {
        connection.setProxySSL(2);
      } else if (proxySSLType.equalsIgnoreCase("tunnel")) {
        connection.setProxySSL(3);
      }
      if (!StringUtil.isNullOrEmpty(proxyExceptions)) {
        connection.config("ProxyExceptionsList=" + proxyExceptions);
      }
    }
  }

  private void applyFirewall(SettingsStore2 properties) throws FunctionException {
    String firewallHost = "";

    /* Firewall Settings. (Standard Settings) */
    firewallHost = properties.getValue("firewall_server");

    /* The firewall is only configured when a server is given */
    if (!StringUtil.isNullOrEmpty(firewallHost)) {
      int firewallPort =
          StringUtil.toInt(properties.getValue("firewall_port"), 0); //$NON-NLS-1$
      String firewallUser = properties.getValue("firewall_user"); //$NON-NLS-1$
      String firewallPassword = properties.getValue("firewall_password"); //$NON-NLS-1$
      String firewallType =
          StringUtil.defaultIfNull(properties.getValue("firewall_type"), ""); //$NON-NLS-1$

      connection.resetFirewall();
      connection.setFirewallHost(firewallHost);
      connection.setFirewallPort(firewallPort);

      // The password is set only together with a non-empty user.
      if (!StringUtil.isNullOrEmpty(firewallUser)) {
        connection.setFirewallUser(firewallUser);
        connection.setFirewallPassword(firewallPassword);
      }

      /* firewall type */
      if (firewallType.equalsIgnoreCase("none")) {
        connection.setFirewallType(0);
      } else if (firewallType.equalsIgnoreCase("tunnel")) {
        connection.setFirewallType(1);
      } else if (firewallType.equalsIgnoreCase("socks4")) {
        connection.setFirewallType(2);
      } else if (firewallType.equalsIgnoreCase("socks5")) {
        connection.setFirewallType(3);
      }
    }
  }

  /**
   * Besides logging, reads charset, test-file options, local host and client certificate settings.
   * logfile, verbosity, the hide flags, connectionid and sensitiveurlparams are read only when
   * verbosity is given, so without it nothing is logged.
   */
  private void applyLogging(SettingsStore2 properties) throws FunctionException {
    String charsetValue = properties.getValue("charset");//$NON-NLS-1$
    if (!StringUtil.isNullOrEmpty(charsetValue)) {
      this.charset = charsetValue;
    }

    if (!StringUtil.isNullOrEmpty(properties
        .getValue("verbosity"))) //$NON-NLS-1$
    {
      this.logFile = properties.getValue("logfile"); //$NON-NLS-1$
      this.logVerbosity =
          StringUtil.toInt(properties.getValue("verbosity"),
              1);
      this.hideRequestInLog =
          StringUtil.toBoolean(properties.getValue("hiderequestfromlogfile"),
              false);
      this.hideResponseInLog =
          StringUtil.toBoolean(properties.getValue("hideresponsefromlogfile"),
              false);
      this.connectionId =
          properties.getValue("connectionid"); //$NON-NLS-1$

      try {
        // Example: verbosity 1 gives log level 0, 2 gives 1, 3 gives 2 and 4 or more gives 3; a
        // failing setting is ignored.
        connection.config("LogLevel=" + mapAuthScheme(logVerbosity));
      } catch (Exception expifunsupported) {
      }

      // Store sensitive URL parameter prefixes/keys
      String sensitiveUrlParams =
          properties.getValue("sensitiveurlparams");
      if (!StringUtil.isNullOrEmpty(sensitiveUrlParams)) {
        sensitiveParams = new ArrayList<String>(Arrays.asList(StringUtil.splitList(sensitiveUrlParams, true)));
      }
    }
    // Leaves a list for redact to copy, empty when no names are configured.
    if (sensitiveParams == null) {
      sensitiveParams = new ArrayList();
    }

    // Switching to a different test file restarts replay at its first block for all instances.
    testFile = properties.getValue("__httptestfile");
    if (!StringUtil.isNullOrEmpty(testFile)) {
      if (!testFile.equals(lastTestFile)) {
        resetTestIndex();
      }
      lastTestFile = testFile;
    }

    this.generatedTestFile =
        properties.getValue("__genhttptestfile");
    this.generatedTestParams =
        properties.getValue("__genhttptestfileparams");

    sslCert = properties.getValue("sslcert");

    if (!StringUtil.isNullOrEmpty(properties.getValue("localhost"))) {
      connection.setLocalHost(properties.getValue("localhost"));
    }

    // A client certificate is set only when SSLClientCert is given; the password defaults to empty
    // and the subject to "*", and a type that StringUtil.parseCertStoreType turns into -1 throws.
    if (!StringUtil.isNullOrEmpty(properties.getValue("SSLClientCert"))) {
      int authType =
          StringUtil.parseCertStoreType(properties.getValue("SSLClientCertType"));
      String authLocation = properties.getValue("SSLClientCert");
      String sCertPassword = "";
      String sCertSubject = "*";

      if (!StringUtil.isNullOrEmpty(properties.getValue("SSLClientCertPassword"))) {
        sCertPassword = properties.getValue("SSLClientCertPassword");
      }

      if (!StringUtil.isNullOrEmpty(properties.getValue("SSLClientCertSubject"))) {
        sCertSubject = properties.getValue("SSLClientCertSubject");
      }

      if (authType == -1) {
        throw new WrappedException2("The OAuthJWTCertType value '" +
            properties.getValue("SSLClientCertType") + "' is invalid.");
      }

      connection.setSSLCert(authType, authLocation, sCertPassword, sCertSubject);
    }
  }

  /**
   * Runs first in initialize, so the settings applied after it override these values; for example
   * the timeout setting replaces the 60 set here.
   */
  private void applyDefaults(SettingsStore2 properties) throws FunctionException {
    connection.setRequestTimeout(0L);
    connection.config("SynchronizeEvents=false");
    connection.config("OutBufferSize=0x10100");
    connection.config("InBufferSize=0x10100");
    connection.config("SSLIncludeCertChain=True");
    if (StringUtil.isNullOrEmpty(properties.getValue("useragent"))) {
      connection.config("UserAgent=" + USER_AGENT);
    } else {
      connection.config("UserAgent=" + properties.getValue("useragent"));
    }
    connection.config("HTTPVersion=1.1");
    connection.setFollowRedirects(true);
    connection.setCompression(1);
    connection.setTimeout(60);
  }

  /**
   * Applies everything for a new connection, in an order where later steps override earlier ones;
   * an exception from any step propagates and, in the caching constructor, keeps the connection
   * out of the cache.
   */
  private void initialize(SettingsStore2 properties) throws FunctionException {
    applyDefaults(properties);
    applyUrl(properties);
    applyAuth(properties);

    /* Set any cookies. */
    int c = 0;
    // Loops to the larger of the cookiename and cookievalue counts, pairing entries by index.
    c = properties.getCount("cookiename");

    if (c < properties.getCount("cookievalue")) {
      c = properties.getCount("cookievalue");
    }

    for (int i = 0; i < c; i++) {
      connection.addCookie(properties.getValueAt("cookiename", i),
          properties.getValueAt("cookievalue", i));
    }

    applyHeaders(properties);
    // Uses 60 as the default given to toInt when the timeout setting is absent.
    connection.setTimeout(
        StringUtil.toInt(properties.getValue("timeout"), 60));
    applyProxy(properties);
    applyFirewall(properties);
    applyInternalConfig(properties);
    applyErrorConfig(properties);
    applyLogging(properties);
  }

  /**
   * For a reused cached connection only URL, headers, error settings and logging are read again;
   * applyLogging also sets the test-file fields for this instance.
   */
  private void reinitialize(SettingsStore2 properties) throws FunctionException {
    applyUrl(properties);
    applyHeaders(properties);
    applyErrorConfig(properties);
    applyLogging(properties);
  }

  /**
   * Sends one request on the connection, or replays it from the test file. The request is built in
   * a fixed order: URL, extra headers, body and HTTP method, then the call itself; afterwards the
   * exchange is logged and optionally written to a generated test, whether or not it failed.
   */
  private void sendRequest(String method) throws FunctionException {
    if (!StringUtil.isNullOrEmpty(testFile)) {
      validateResponse(method);
    } else {
      // Instances that share a cached connection send one at a time, since the URL, headers and
      // body are set on the connection before the call reads them.
      synchronized (connection) {
        // Response state is cleared before the call so headers and cookies from the last request
        // do not mix with the new events.
        this.responseText = null;
        responseCookies = new Hashtable();
        responseHeaders = new Hashtable();

        connection.setUrl(url);

        // A querystring post becomes a GET: method changes to get, so the get branch below runs
        // and the form fields go into the URL; url U with a=1 and b=2 becomes U?a=1&b=2, in the
        // table's enumeration order.
        if (method.equalsIgnoreCase("post")) {
          String type = this.postDataFormat;
          if (!StringUtil.isNullOrEmpty(type) && type.equalsIgnoreCase("querystring")) {
            method = "get";
            connection.setUrl(url + "?" + buildQueryString(formParams));
          }
        }
        // Headers are joined as Name: value lines with CRLF and the final CRLF is cut off.
        // Example: Accept=json and X-A with an empty value give the two lines Accept: json and
        // X-A: "" joined by CRLF. Order follows the table's enumeration.
        if ((requestHeaders != null) && (requestHeaders.size() > 0)) {
          Enumeration keys = null;
          StringBuffer headers = new StringBuffer();
          keys = requestHeaders.keys();
          String key = null;
          String val = null;
          while (keys.hasMoreElements()) {
            key = (String) keys.nextElement();
            val = (String) requestHeaders.get(key);
            headers.append((key));
            headers.append(": ");
            if (StringUtil.isNullOrEmpty(val)) {
              headers.append("\"\"");
            } else {
              headers.append(val);
            }
            headers.append("\r\n");
          }

          connection.setOtherHeaders(headers.toString().substring(0, headers.length() - 2));
        } else {
          connection.setOtherHeaders("");
        }

        // Explicit bytes win; otherwise the text is encoded with charset. This body is attached
        // for patch, put, get and delete as well.
        byte[] data = postDataBytes;

        if (data == null) {
          data = StringUtil.toBytes(postDataText, charset);
        }

        if (method.equalsIgnoreCase("patch")) {
          connection.setHttpMethod("PATCH");
          connection.setPostData(data);
        } else if (method.equalsIgnoreCase("put")) {
          connection.setHttpMethod("PUT");
          connection.setPostData(data);
        } else if (method.equalsIgnoreCase("post")) {
          String type = this.postDataFormat;

          if (type.equalsIgnoreCase("querystring")) {
            connection.setUrl(url + "?" + buildQueryString(formParams));
            connection.setHttpMethod("GET");
          } else if (type.equalsIgnoreCase("multipartformdata")) {
            /* If the boundary has not been initialized, do so now. */
            if (StringUtil.isNullOrEmpty(boundary)) {
              initBoundary();
            }
            // Multipart post: the boundary line, then each form field as its own part, then the
            // closing --. Example with one field k=v and boundary B: --B, CRLF, the
            // Content-Disposition line for k, a blank line, v, CRLF, --B--. File parts from
            // addFileParam are not included here; only upload adds them.
            connection.setHttpMethod("POST");
            connection
                .setContentType("multipart/form-data; boundary=\"" + boundary + "\"");
            /* Append boundary to the front of the byte array */
            byte[] body = copyBytes(new byte[0], boundaryBytes.length);
            copyBytesInto(boundaryBytes, body, 0);
            if ((formParams != null) && (formParams.size() > 0)) {
              byte[] formData = StringUtil.toBytes(
                  buildMultipartBody(formParams), charset);
              int prevLen = body.length;
              body = copyBytes(body, body.length + formData.length);
              copyBytesInto(formData, body, prevLen);
            }

            /* After the last part, append an ending marker(--). */
            int prevLen = body.length;
            body = copyBytes(body, prevLen + 2);
            copyBytesInto(new byte[] {45, 45}, body, prevLen);
            connection.setPostData(body);
          } else {
            // Plain post: with no body given, the form fields are sent URL-encoded; the form
            // content type is set only when the connection has none.
            connection.setHttpMethod("POST");
            if (data == null || data.length == 0) {
              data = StringUtil.toBytes(
                  buildQueryString(formParams), charset);
            }
            if (StringUtil.isNullOrEmpty(connection.getContentType())) {
              connection.setContentType("application/x-www-form-urlencoded");
            }
            connection.setPostData(data);
          }
        } else if (method.equalsIgnoreCase("get")) {
          // contentTypeOverride goes to setRequestContentType, and any body is attached as with
          // the other methods.
          connection.setRequestContentType(contentTypeOverride); //$NON-NLS-1$
          connection.setHttpMethod("GET");
          connection.setPostData(data);
        } else if (method.equalsIgnoreCase("delete")) {
          connection.setHttpMethod("DELETE");
          connection.setPostData(data);
        } else if (method.equalsIgnoreCase("upload")) {
          /* If the boundary has not been initialized, do so now. */
          if (StringUtil.isNullOrEmpty(boundary)) {
            initBoundary();
          }
          // Upload is a multipart POST laid out like the multipart post above, with the file parts
          // from multipartData placed after the form fields and before the closing --.
          connection.setHttpMethod("POST");
          connection.setContentType("multipart/form-data; boundary=\"" + boundary
              + "\"");
          /* Append boundary to the front of the byte array */
          byte[] body = copyBytes(new byte[0], boundaryBytes.length);
          copyBytesInto(boundaryBytes, body, 0);

          if ((formParams != null) && (formParams.size() > 0)) {
            byte[] formData = StringUtil.toBytes(
                buildMultipartBody(formParams), charset);
            int prevLen = body.length;
            body = copyBytes(body, body.length + formData.length);
            copyBytesInto(formData, body, prevLen);
          }

          if ((multipartData != null) && (multipartData.length > 0)) {
            int prevLen = body.length;
            body = copyBytes(body, body.length + multipartData.length);
            copyBytesInto(multipartData, body, prevLen);
          }

          /* After the last part, append an ending marker(--). */
          int prevLen = body.length;
          body = copyBytes(body, prevLen + 2);
          copyBytesInto(new byte[] {45, 45}, body, prevLen);
          connection.setPostData(body);
        }

        // Set only when the call throws; with retryOnError it makes the finally block reset the
        // connection.
        boolean retryConnection = false;

        connection.getUrl();
        try {
          connection.setRequestTimeout(requestTimeout);
          // The URL is redacted with the sensitive parameter names before it is logged.
          if (!StringUtil.isNullOrEmpty(logFile)) {
            String logMessage = redact(connection.getUrl());
            if (!StringUtil.isNullOrEmpty(connectionId)) {
              LoggerRegistry.getLogger(logFile)
                  .logFormat(2,
                      "[Connection: {0}]\t[Request] {1} {2}",
                      new String[] {connectionId, method.toUpperCase(),
                          logMessage});
            } else {
              LoggerRegistry.getLogger(logFile).logFormat(2,
                  "[Request] {0} {1}",
                  new String[] {method.toUpperCase(), logMessage});
            }
          }

          // Only get, head and put have their own calls; post, patch, delete, upload and any other
          // name go through post, carrying the HTTP method set above.
          if (method.equalsIgnoreCase("get")) {
            connection.get(connection.getUrl());
          } else if (method.equalsIgnoreCase("head")) {
            connection.head(connection.getUrl());
          } else if (method.equalsIgnoreCase("put")) {
            connection.put(connection.getUrl());
          } else {
            connection.post(connection.getUrl());
          }


          // Reached only when the call returned; parsing now fills responseHeaders, which
          // getResponseText reads through getContentType.
          responseBytes = connection.getResponseBody();
          parseResponseHeaders();
        } catch (Exception ex) {
          // handleError throws on every path, so the exception leaves this method after the
          // finally block runs.
          String errorMessage = StringUtil.getErrorMessage(ex);
          retryConnection = true;
          handleError(errorMessage, true);
        } finally {
          // Runs after success and failure alike, so failed requests are logged and recorded too.
          if (!StringUtil.isNullOrEmpty(logFile)) {
            if (!StringUtil.isNullOrEmpty(connectionId)) {
              LoggerRegistry.getLogger(logFile).logFormat(2,
                  "[Connection: {0}]\t[Response] {1}, {2} Bytes Transferred",
                  new String[] {connectionId, connection.getStatusLine(),
                      connection.config("BytesTransferred")});
            } else {
              LoggerRegistry.getLogger(logFile).logFormat(2,
                  "[Response] {0}, {1} Bytes Transferred",
                  new String[] {connection.getStatusLine(),
                      connection.config("BytesTransferred")});
            }
            // Request entry: auth scheme, user, masked password, sent headers and, at verbosity 1
            // or more, the body.
            StringBuilder sb = new StringBuilder();
            if (!StringUtil.isNullOrEmpty(connectionId)) {
              sb.append("[Connection: ").append(connectionId).append("]\t");
            }
            sb.append("[Request]\r\n[HTTP Headers]\r\n");
            sb.append("HTTP Auth Scheme: ").append(connection.getAuthScheme());
            sb.append("\r\nUser: ").append(connection.getUser());
            sb.append("\r\nPassword: ").append(StringUtil.replaceAll(connection.getPassword(), ".", "*")).append("\r\n");

            // With auth scheme 4 and no user or password, the log notes that cached credentials
            // are used, and a 401 adds that none were found.
            if (connection.getAuthScheme() == 4 && StringUtil.isNullOrEmpty(connection.getUser()) && StringUtil.isNullOrEmpty(connection.getPassword())) {
              sb.append("NTLM: User and password were not specified, using credentials from the credential cache.\r\n");
              if (statusCode == 401) {
                sb.append(
                    "NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.\r\n");
              }
            }
            if (connection.getAuthScheme() == 5) {
              sb.append("\r\nKerberos: ").append(connection.config("KerberosLog")).append("\r\n");
            }
            sb.append(redact(connection.config("SentHeaders")));
            // A hidden request is replaced by a notice; with redactLog the body is redacted with
            // parameter checking as well.
            if (logVerbosity >= 1) {
              byte[] rb = connection.getPostData();
              if (rb != null) {
                if (hideRequestInLog) {
                  sb.append("Request may contain sensitive data and has been redacted.");
                } else {
                  sb.append(redactLog ? redact(StringUtil.bytesToString(rb), true) : redact(StringUtil.bytesToString(rb)));
                }
              }
            }
            sb.append("\r\n");
            LoggerRegistry.getLogger(logFile)
                .log(3, sb.toString());
            sb.setLength(0);
            if (!StringUtil.isNullOrEmpty(connectionId)) {
              sb.append("[Connection: " + connectionId + "]\t");
            }

            sb.append("[Response]\r\n[HTTP Headers]\r\n");
            sb.append(
                connection.getStatusLine())
                .append("\r\n");
            String headers = connection.getResponseHeaders();
            sb.append(headers);

            // The response body is logged only at verbosity 1 or more and when responses are not
            // hidden; status line and headers are logged in any case.
            if (logVerbosity >= 1 && !hideResponseInLog) {
              byte[] bytes = connection.getResponseBody();
              if (bytes != null) {
                sb.append(redact(StringUtil.bytesToString(bytes)));
              }
            }

            LoggerRegistry.getLogger(logFile).log(
                3, sb.toString());
          }

          // The generated test is written even after a failure, from whatever the connection
          // holds.
          if (!StringUtil.isNullOrEmpty(generatedTestFile)) {
            writeGeneratedTest(connection, method);
          }

          // Only a failed request with retryOnError set resets the connection.
          if (retryConnection && retryOnError) {
            connection.resetConnection();
          }
        }
      }
    }
  }

  /**
   * Turns a failure into an exception and never returns. With throwOnError, 504, 502, 429, the
   * not-connected case with status 32000 and listed connection messages become ComparisonError;
   * messages matching ignoredErrorMessages become ComparisonError in any case. Otherwise
   * ErrorParser.parse builds the message from the body and it is thrown as WrappedException2.
   */
  private void handleError(String errorMessage, boolean findErrorInBody) throws FunctionException {

    if (throwOnError) {
      // Example: with throwOnError and statusCode 502, a ComparisonError with code 502 and Bad
      // Gateway is thrown whatever the message says.
      if (statusCode == 504) {
        throw new ComparisonError("504", "Gateway Timeout");
      }

      if (statusCode == 502) {
        throw new ComparisonError("502", "Bad Gateway");
      }

      if (statusCode == 429) {
        throw new ComparisonError("429", errorMessage);
      }

      if (errorMessage.equals("Action impossible while not connected.") &&
          statusMessage.equals("Could not establish connection.") &&
          statusCode == 32000) {
        throw new ComparisonError(statusCode + "", statusMessage);
      }

      for (String kv : connectionErrorMessages) {
        if (errorMessage.contains(kv)) {
          throw new ComparisonError(statusCode + "", errorMessage);
        }
      }
    }

    for (String s : ignoredErrorMessages) {
      if (errorMessage.contains(s)) {
        throw new ComparisonError(statusCode + "", errorMessage);
      }
    }

    // From sendRequest the body is decoded with charset here; from validateResponse the replayed
    // responseText is used as it is.
    if (findErrorInBody) {
      responseText = StringUtil.decode(connection.getResponseBody(), charset);
    }
    // The encoding hint is errormessageencoding when set, else the response content type; "500" is
    // the default code handed to the parser.
    errorMessage = ErrorParser.parse(responseText,
        (!StringUtil.isNullOrEmpty(errorMessageEncoding)) ? errorMessageEncoding : getContentType(), "500",
        errorMessage, errorMessagePath, errorCodePath, errorRetryRules);
    throw new WrappedException2(errorMessage);
  }

  /**
   * Fills responseHeaders from the connection's raw header block only while the table is empty, so
   * the first call after a request does the work. Lines are split on CRLF and at the first
   * colon-space; lines without one are skipped, names are lower-cased, a later duplicate
   * overwrites an earlier one and Set-Cookie is left out. Example: Content-Type: text/xml becomes
   * content-type mapped to text/xml.
   */
  private void parseResponseHeaders() {
    if (this.responseHeaders.size() == 0 && !StringUtil.isNullOrEmpty(connection.getResponseHeaders())) {
      String[] hdrs = StringUtil.split(connection.getResponseHeaders(), "\r\n"); //$NON-NLS-1$
      for (int i = 0; i < hdrs.length; i++) {
        String s = hdrs[i];
        if (s.indexOf(": ") > -1) {
          String value =
              s.substring(s.indexOf(": ") + 2); //$NON-NLS-1$
          String name = s.substring(0, s.indexOf(": "));
          if (!name.equalsIgnoreCase("Set-Cookie")) {
            this.responseHeaders.put(name.toLowerCase(), value);
          }
        }
      }
    }
  }

  /*
   * Note: SensitiveURLParam redaction is only supported in logs.
   */
  private String redact(String s) {
    return redact(s, false);
  }

  /**
   * Copies the names into a new list on every call and redacts using the connection's current
   * content type; checkParams is true only for request bodies when redactLog is on.
   */
  private String redact(String s, boolean checkParams) {
    ArrayList params = new ArrayList();
    params.addAll(sensitiveParams);

    return StringUtil.redactSensitive(params, s, connection.getContentType(), checkParams);
  }

  /**
   * The boundary text changes with the current time in milliseconds; boundaryBytes is encoded with
   * the charset at this moment, and both are reused for every later part of this instance.
   */
  private void initBoundary() throws WrappedException2 {
    boundary =
        "####RSSBus.IHttpService." + new Date().getTime() + ".RSSBus.IHttpService####";
    boundaryBytes = StringUtil.toBytes("--" + boundary,
        charset);
  }

  /**
   * Appends one block describing the request just made to the generated test file, in the format
   * validateResponse reads. A block is a header line of entries separated by |, optionally
   * followed by request, header and response text after blank lines; each block's NextData entry
   * gives the line where the next one starts. The existing lines are copied with the last block's
   * header pointed at the new block, then the file is deleted and rewritten.
   */
  private void writeGeneratedTest(RowValues cn, String method) throws FunctionException {
    String fileText = "";
    boolean fileExists = false;
    File file = new File(generatedTestFile);
    fileExists = file.exists();

    if (fileExists) {
      fileText = StringUtil.readText(generatedTestFile);
    }

    // The file's own line break is kept; an existing file with no line break at all, including an
    // empty one, is left untouched and nothing is written.
    String newLine = "\r\n";
    if (fileText.indexOf("\r\n") <= -1) {
      if (fileText.indexOf("\n") > -1) {
        newLine =
            "\n";
      } else {
        // The file exists but no line feed character can be detected in it.
        // Return instead of erasing the test file.
        if (fileExists) {
          return;
        }
      }
    }

    // lineNumber counts file lines from 1; nextDataBlockLine follows the NextData chain from the
    // first line to the last block's header.
    int lineNumber = 1;
    int nextDataBlockLine = 1;
    String[] fileLines = new String[0];
    if (fileExists) {
      fileLines
          = StringUtil.split(fileText, newLine);
    }
    StringBuilder sb = new StringBuilder();
    String[] dataLines;
    // On each block header the NextData target moves ahead; the header where the chain stops, the
    // last block's, gets NextData pointing to the new block. Example: a 10-line file gets
    // NextData=13, because two empty lines come before the new header.
    for (String fileLine : fileLines) {
      if (lineNumber == nextDataBlockLine) {
        String[] rd = StringUtil.split(fileLine, "|");
        for (String s : rd) {
          if (s.trim().toLowerCase().startsWith("nextdata=")) {
            nextDataBlockLine =
                StringUtil.parseInt(s.trim().substring(9));
          }
        }
      }
      if (lineNumber == nextDataBlockLine) {
        sb.append(fileLine).append(" | NextData=")
            .append(fileLines.length + 3).append(newLine);
      } else {
        sb.append(fileLine).append(newLine);
      }
      lineNumber++;
    }

    boolean inclStatusCode = false;
    boolean inclResponseHeader = false;
    boolean inclResponseLines = false;
    boolean inclRequestLines = false;
    boolean inclValidateURL = false;
    boolean inclValidateHTTP = false;
    boolean inclIgnoreOrder = false;
    boolean inclCaseInsensitive = false;
    boolean encodeRequest = false;
    boolean encodeResponse = false;

    // With no options given, request and response text are both included; empty options are
    // skipped.
    dataLines = new String[0];
    if (!StringUtil.isNullOrEmpty(generatedTestParams)) {
      dataLines = StringUtil.split(
          (generatedTestParams.toLowerCase()), ",");
    }

    if (dataLines.length == 0) {
      inclRequestLines = true;
      inclResponseLines = true;
    }

    for (String dataLine : dataLines) {
      if (dataLine.equals("statuscode")) {
        inclStatusCode = true;
      } else if (dataLine.equals("responseheaders")) {
        inclResponseHeader = true;
      } else if (dataLine.equals("responselines")) {
        inclResponseLines = true;
      } else if (dataLine.equals("requestlines")) {
        inclRequestLines = true;
      } else if (dataLine.equals("validateurl")) {
        inclValidateURL = true;
      } else if (dataLine.equals("validatehttpmethod")) {
        inclValidateHTTP = true;
      } else if (dataLine.equals("ignoreorder")) {
        inclIgnoreOrder = true;
      } else if (dataLine.equals("caseinsensitive")) {
        inclCaseInsensitive = true;
      } else if (dataLine.equals("encoderequest")) {
        encodeRequest = true;
      } else if (dataLine.equals("encoderesponse")) {
        encodeResponse = true;
      } else if (!StringUtil.isNullOrEmpty(dataLine)) {
        throw new WrappedException2("Unknown GenerateHTTPTestFileParam: " + //$NON-NLS-1$
            dataLine);
      }
    }

    String rawRequest = null;
    StringBuilder dataLineBuilder = new StringBuilder();
    StringBuilder requestLines = new StringBuilder();
    StringBuilder headers = new StringBuilder();

    /* Adjust the line number if data exists */

    if (fileExists) {
      // After the copied lines and two empty lines, the new header sits on old line count plus 3;
      // lineNumber now points there.
      lineNumber += 2;
    }

    if (inclValidateHTTP) {
      if (dataLineBuilder.length() > 0) {
        dataLineBuilder.append(" | ");
      }
      dataLineBuilder.append("ValidateHTTPMethod=").append(method.toUpperCase());
    }

    // Request text is Base64 of the body with encoderequest, else the body decoded with charset,
    // falling back to the post text. Each text section follows a blank line, so its first line is
    // two past lineNumber. Example: a new file with a 2-line request writes RequestLines=3,4.
    // Empty or hidden requests get RequestLines=-1,-1.
    if (inclRequestLines) {
      rawRequest = null;
      if (encodeRequest) {
        if (postDataBytes != null) {
          rawRequest = StringUtil.base64Encode(postDataBytes);
        } else {
          rawRequest = StringUtil.base64EncodeString(postDataText);
        }
      } else {
        rawRequest = StringUtil.decode(postDataBytes, charset);
        if (StringUtil.isNullOrEmpty(rawRequest)) {
          rawRequest = postDataText;
        }
      }

      if (StringUtil.defaultIfNull(rawRequest, "").trim() //$NON-NLS-1$
          .length() > 0 && !hideRequestInLog) {
        lineNumber += 2;

        if (dataLineBuilder.length() > 0) {
          dataLineBuilder.append(" | ");
        }

        String[] requestLinesArray =
            StringUtil.splitText(
                StringUtil.defaultIfNull(rawRequest, ""), false, newLine, false); //$NON-NLS-1$
        int requestLength = requestLinesArray.length - 1;
        dataLineBuilder.append("RequestLines=").append(lineNumber)
            .append(",").append(lineNumber + requestLength);

        requestLines
            .append(newLine + newLine)
            .append(StringUtil.defaultIfNull(rawRequest, "")); //$NON-NLS-1$

        lineNumber = lineNumber + requestLength;

        // The request kind is taken from the first non-blank character: < means XML, { means JSON,
        // anything else TEXT.
        String requestType = "TEXT";
        if (StringUtil.defaultIfNull(rawRequest, "")
            .trim().startsWith("<")) {
          requestType = "XML";
        } else if (StringUtil.defaultIfNull(rawRequest, "")
            .trim().startsWith("{")) {
          requestType = "JSON";
        }

        if (dataLineBuilder.length() > 0) {
          dataLineBuilder.append(" | ");
        }

        dataLineBuilder.append("ValidateRequest=").append(requestType);
        if (encodeRequest) {
          dataLineBuilder.append(" | ");
          dataLineBuilder.append("EncodeRequest");
        }
      } else {
        if (dataLineBuilder.length() > 0) {
          dataLineBuilder.append(" | ");
        }
        dataLineBuilder.append("RequestLines=-1,-1"); //$NON-NLS-1$
      }
    }

    // Takes the second space-separated token of the status line, e.g. 200 from HTTP/1.1 200 OK; a
    // shorter line adds nothing.
    if (inclStatusCode) {
      String[] statusCodeArray =
          StringUtil.tokenize(
              cn.getStatusLine(), true, " ");
      if (statusCodeArray.length >= 2) {
        if (dataLineBuilder.length() > 0) {
          dataLineBuilder.append(" | ");
        }
        dataLineBuilder
            .append("StatusCode=").append(statusCodeArray[1]);
      }
    }

    // Header and response sections use the same numbering: two lines past the last written line,
    // then as many lines as the text splits into.
    if (inclResponseHeader && !hideResponseInLog) {
      lineNumber += 2;

      if (dataLineBuilder.length() > 0) {
        dataLineBuilder.append(" | ");
      }
      String rawHeaders = cn.getResponseHeaders().trim();
      String[] responseHeaderArray =
          StringUtil.split(rawHeaders, newLine); //$NON-NLS-1$
      int responseLength = responseHeaderArray.length - 1;
      dataLineBuilder.append("ResponseHeaders=").append(lineNumber)
          .append(",").append(lineNumber + responseLength);
      headers
          .append(newLine + newLine).append(rawHeaders); //$NON-NLS-1$

      lineNumber = lineNumber + responseLength;
    }

    // Response body as Base64 with encoderesponse, else as a string; EncodeResponse on the header
    // tells validateResponse to decode it.
    if (inclResponseLines && !hideResponseInLog) {
      lineNumber += 2;

      if (dataLineBuilder.length() > 0) {
        dataLineBuilder.append(" | ");
      }
      String rawResponse = null;
      if (encodeResponse) {
        rawResponse = StringUtil.base64Encode(cn.getResponseBody());
      } else {
        rawResponse = StringUtil.bytesToString(cn.getResponseBody());
      }
      String[] responseArray =
          StringUtil.split(rawResponse, newLine); //$NON-NLS-1$
      int responseSize = responseArray.length - 1;
      dataLineBuilder
          .append("ResponseLines=").append(lineNumber)
          .append(",").append(lineNumber + responseSize);
      if (encodeResponse) {
        dataLineBuilder.append(" | ");
        dataLineBuilder.append("EncodeResponse");
      }
      headers
          .append(newLine + newLine).append(rawResponse); //$NON-NLS-1$

      lineNumber = lineNumber + responseSize;
    }

    if (inclIgnoreOrder) {
      if (dataLineBuilder.length() > 0) {
        dataLineBuilder.append(" | ");
      }
      dataLineBuilder
          .append("IgnoreOrder");
    }

    if (inclCaseInsensitive) {
      if (dataLineBuilder.length() > 0) {
        dataLineBuilder.append(" | ");
      }
      dataLineBuilder
          .append("CaseInsensitive");
    }

    if (inclValidateURL) {
      if (dataLineBuilder.length() > 0) {
        dataLineBuilder.append(" | ");
      }

      // A | in the URL is written as %7C so it cannot split the header line; validateResponse
      // turns it back.
      dataLineBuilder.append("ValidateURL=").append(StringUtil.replace(cn.getUrl(), "|", "%7C"));
    }

    // The copied text already ends with a line break, so these two leave two empty lines before
    // the new header, which is where NextData points.
    if (fileExists) {
      sb.append(newLine + newLine);
    }

    sb.append(dataLineBuilder.toString()).append(requestLines.toString())
        .append(headers.toString());

    // The whole file is rewritten from sb rather than appended to.
    StringUtil.deleteFile(generatedTestFile);
    StringUtil.writeFile(null, sb.toString(), generatedTestFile, false);
  }

  /**
   * Checks the prepared request against the current block of the test file and replays that
   * block's response as if it came from the server. The block is chosen by the shared dataIndex;
   * entries on its header line give the request, header and response ranges, the request kind, the
   * expected URL, method and status code. Any failure, including a non-2xx status, ends as
   * FunctionException and restarts replay at the first block.
   */
  private void validateResponse(String method) throws FunctionException {
    String fileText = StringUtil.readText(testFile);

    // When the file has no line break at all, newLine is empty and no header line is parsed, so
    // only an empty response is replayed.
    String newLine = "\r\n";
    if (fileText.indexOf("\r\n") <= -1) {
      if (fileText.indexOf("\n") > -1) {
        newLine =
            "\n";
      } else {
        newLine = "";
      }
    }

    String requestCheckType = "xml";

    int headerStart = -1;
    int headerEnd = -1;
    int requestStart = -1;
    int requestEnd = -1;
    int responseStart = -1;
    int responseEnd = -1;
    String statusCode = "";
    String testURL = "";
    String testHTTP = "";
    boolean isCaseSensitive = true;
    boolean ignoreOrder = false;
    boolean requestEncoded = false;
    boolean responseEncoded = false;

    String[] fileLines
        = StringUtil.splitText(fileText, false, newLine, false);
    int workingLine = 0;
    int dataNumber = 0;
    String[] rdd;

    try {
      if (newLine.length() > 0) {
        while (true) {
          if (workingLine >= fileLines.length) {
            throw new WrappedException2("The working line: " + workingLine
                + " is greater than file lines.");
          }

          rdd = StringUtil.split(fileLines[workingLine], "|");
          for (int f = 0; f < rdd.length; f++) {
            rdd[f] = StringUtil.replace(rdd[f], "%7C", "|");
          }

          // Follows NextData links until the block numbered dataIndex is reached or a header has
          // none. Example with block A linking to B and B without a link: the first call uses A
          // and sets dataIndex to 1, the second follows the link to B and, since B has no link,
          // resets to 0, so the third uses A again.
          if (dataIndex <= 0 || dataNumber == dataIndex
              || !fileLines[workingLine].toLowerCase()
              .contains("nextdata=")) {
            break;
          }

          for (String s : rdd) {
            if (s.trim().toLowerCase().startsWith("nextdata=")) {
              workingLine = StringUtil
                  .parseInt(s.trim().substring(9)) - 1;
              dataNumber += 1;
              break;
            }
          }
        }

        // A single block without NextData is therefore replayed on every call.
        if ((dataNumber == dataIndex) && (fileLines[workingLine].toLowerCase()
            .contains("nextdata="))) {
          dataIndex += 1;
        } else {
          resetTestIndex();
        }

        // Entries are trimmed and matched by prefix ignoring case; ranges are start,end in file
        // lines counted from 1 with both ends included.
        for (int f = 0; f < rdd.length; f++) {
          rdd[f] = rdd[f].trim();
          if (rdd[f].toLowerCase().startsWith("requestlines=")) {
            rdd[f] = rdd[f].substring(13);
            if (rdd[f].indexOf(",") > 0
                && rdd[f].indexOf(",") < rdd[f]
                .length()) {
              requestStart = StringUtil.parseInt(
                  rdd[f].substring(
                      0, rdd[f].indexOf(",")));
              requestEnd = StringUtil.parseInt(
                  rdd[f].substring(rdd[f].indexOf(",") + 1));
            }
          } else if (rdd[f].toLowerCase().startsWith("responselines=")) {
            rdd[f] = rdd[f].substring(14);
            if (rdd[f].indexOf(",") > 0
                && rdd[f].indexOf(",") < rdd[f]
                .length()) {
              responseStart = StringUtil.parseInt(
                  rdd[f].substring(
                      0, rdd[f].indexOf(",")));
              responseEnd = StringUtil.parseInt(
                  rdd[f].substring(rdd[f].indexOf(",") + 1));
            }
          } else if (rdd[f].toLowerCase()
              .startsWith("responseheaders=")) {
            rdd[f] = rdd[f].substring(16);
            if (rdd[f].indexOf(",") > 0
                && rdd[f].indexOf(",") < rdd[f]
                .length()) {
              headerStart = StringUtil.parseInt(
                  rdd[f].substring(
                      0, rdd[f].indexOf(",")));
              headerEnd = StringUtil.parseInt(
                  rdd[f].substring(rdd[f].indexOf(",") + 1));
            }
          } else if (rdd[f].toLowerCase()
              .startsWith("validaterequest=")) {
            requestCheckType = rdd[f].substring(16);
          } else if (rdd[f].toLowerCase()
              .equals("caseinsensitive")) {
            isCaseSensitive = false;
          } else if (rdd[f].toLowerCase()
              .equals("ignoreorder")) {
            ignoreOrder = true;
          } else if (rdd[f].toLowerCase().equals("encoderequest")) {
            requestEncoded = true;
          } else if (rdd[f].toLowerCase().equals("encoderesponse")) {
            responseEncoded = true;
          } else if (rdd[f].toLowerCase().startsWith("statuscode=")) {
            statusCode = rdd[f].substring(11);
          } else if (rdd[f].toLowerCase().startsWith("validateurl=")) {
            testURL = rdd[f].substring(12);
          } else if (rdd[f].toLowerCase()
              .startsWith("validatehttpmethod=")) {
            testHTTP = rdd[f].substring(19);
          }
        }
      }

      StringBuilder retrievedRequest = new StringBuilder();
      StringBuilder retrievedResponse =
          new StringBuilder();

      boolean hasRequest = false;
      // The base parts must match after URL decoding; both URLs must carry the same number of
      // decoded parameters, and each one from the test's URL must appear among those of url, in
      // any order.
      if (!StringUtil.isNullOrEmpty(testURL)) {
        Vector actual = new Vector();
        Vector expected = new Vector();
        String actualURL = testURL;
        String expectedURL = this.url;
        if (testURL.indexOf(63) > 0 //$NON-NLS-1$
            && testURL.length() > testURL
            .indexOf(63)) {
          expected = StringUtil
              .toVector(StringUtil
                  .split(
                      testURL.substring(
                          testURL.indexOf(63) + 1),
                      "&")); //$NON-NLS-1$

          for (int f = 0; f < expected.size(); f++) {
            expected.set(f, StringUtil
                .urlDecode((String) expected.get(f)));
          }

          actualURL =
              testURL.substring(0, testURL.indexOf(63));
        }

        if (expectedURL.indexOf(63) > 0 //$NON-NLS-1$
            && expectedURL.length() > expectedURL
            .indexOf(63)) {
          actual = StringUtil
              .toVector(StringUtil
                  .split(
                      expectedURL
                          .substring(expectedURL
                              .indexOf(63) + 1),
                      "&"));

          for (int f = 0; f < actual.size(); f++) {
            actual.set(f,
                StringUtil.urlDecode((String) actual.get(f)));
          }

          expectedURL = expectedURL
              .substring(0, expectedURL.indexOf(63));
        }

        if (!StringUtil.urlDecode(expectedURL)
            .equals(StringUtil.urlDecode(actualURL))) {
          throw new WrappedException2(
              "The submitted url does not match the expected url.\r\nSubmitted "
                  + this.url + ".\r\nExpected " + testURL);
        }

        if (actual.size() != expected.size()) {
          throw new WrappedException2(
              "The number of submitted parameters does not match the expected parameters.\r\nSubmitted "
                  + this.url + ".\r\nExpected " + testURL);
        }

        // Every missing parameter is listed, joined with &, in the error.
        StringBuilder missingParams = new StringBuilder();
        for (int f = 0; f < expected.size(); f++) {
          if (!actual.contains(expected.get(f))) {
            missingParams
                .append((missingParams.length() > 0 ? "&" : "")
                    + (String) expected.get(f));
          }
        }

        if (missingParams.length() > 0) {
          throw new WrappedException2(
              "The submitted parameters do not match the expected parameters.\r\nMissing parameters include "
                  + missingParams.toString() + ".");
        }
      }

      // Compared with the name passed to sendRequest ignoring case, e.g. upload rather than POST,
      // which is also what writeGeneratedTest writes.
      if (!StringUtil.isNullOrEmpty(testHTTP)) {
        if (!testHTTP.equalsIgnoreCase(method)) {
          throw new WrappedException2(
              "The submitted method does not match the expected method. Submitted "
                  + method + ". Expected " + testHTTP + ".");
        }
      }

      // Ranges must start at 1 or later, not end before they start and stay within the file, or
      // the test is rejected. Example: RequestLines=3,4 copies the third and fourth lines, each
      // followed by CRLF.
      if (requestEnd > -1 || requestStart > -1) {
        hasRequest = true;
        if (requestEnd <= requestStart - 1
            || requestStart - 1 <= -1
            || requestEnd > fileLines.length) {
          throw new WrappedException2(
              "There is a problem with the test. Please make sure the RequestLines are set properly.");
        }
        for (int f = requestStart - 1; f < requestEnd;
             f++) {
          retrievedRequest.append(fileLines[f]
              + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }

      // Header lines are split at the first colon-space into responseHeaders and the connection; a
      // line without one is rejected.
      if (headerEnd > -1 || headerStart > -1) {
        if (headerEnd <= headerStart - 1
            || headerStart - 1 <= -1
            || headerEnd > fileLines.length) {
          throw new WrappedException2(
              "There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
        }
        for (int f = headerStart - 1;
             f < headerEnd; f++) {
          String line = fileLines[f];
          try {
            String name =
                line.substring(0, line.indexOf(": ")); //$NON-NLS-1$
            String value =
                line.substring(
                    line.indexOf(": ") + 2); //$NON-NLS-1$

            responseHeaders
                .put(name.toLowerCase(), value);
            connection.addResponseHeader(name.toLowerCase(), value);
          } catch (Exception ex) {
            throw new WrappedException2(
                "There is a problem with the test. Please make sure the ResponseHeaders are specified properly.");
          }
        }
      }

      if (responseEnd > -1 || responseStart > -1) {
        if (responseEnd <= responseStart - 1
            || responseStart - 1 <= -1
            || responseEnd > fileLines.length) {
          throw new WrappedException2(
              "There is a problem with the test. Please make sure the ResponseLines are set properly.");
        }
        for (int f = responseStart - 1; f < responseEnd;
             f++) {
          retrievedResponse.append(fileLines[f]
              + "\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
      }

      String sRequest = retrievedRequest.toString();

      // A request range means post data is required, as text or bytes.
      if (hasRequest) {
        if (StringUtil.isNullOrEmpty(postDataText)
            && postDataBytes == null) {
          throw new WrappedException2(
              "Component failed to submit postdata when postdata was expected.");
        }

        // A url kind decodes both trimmed texts, replacing postDataText with its decoded form, and
        // then checks them as text.
        if (requestCheckType.toLowerCase().equals("url")) {
          sRequest = StringUtil.urlDecode(sRequest.trim());
          postDataText =
              StringUtil.urlDecode(postDataText.trim());
          requestCheckType = "text";
        }

        // xml is the kind when the header names none; both documents are compared from the root
        // down by validateXml.
        if (requestCheckType.toLowerCase().equals("xml")) {
          SettingsWrapper iw = new SettingsWrapper();
          SettingsWrapper expectedXML =
              new SettingsWrapper();
          iw.decodeValue("ResolveXPathOnSet=false");
          expectedXML.decodeValue("ResolveXPathOnSet=false");
          iw.setDatabase(postDataText);
          expectedXML.setDatabase(sRequest);
          iw.setSchema("/[1]");
          expectedXML.setSchema("/[1]");
          validateXml(iw, expectedXML, isCaseSensitive,
              ignoreOrder);
        } else if (requestCheckType.toLowerCase().equals("json")) {
          MessageWriter iw = new MessageWriter();
          MessageWriter expectedJSON =
              new MessageWriter();
          iw.appendMessage(postDataText);
          expectedJSON.appendMessage(sRequest);
          iw.setPath("/");
          expectedJSON.setPath("/");
          validateJson(iw, expectedJSON, isCaseSensitive,
              ignoreOrder);
        } else if (requestCheckType.toLowerCase().equals("ndjson")) {
          // Each line, split on newline, is compared as its own JSON document; the line counts
          // must match first.
          String[] actualPostLines
              = StringUtil.tokenize(postDataText,
              true, "\n");
          String[] expectedPostLines
              = StringUtil.tokenize(sRequest,
              true, "\n");

          if (actualPostLines.length != expectedPostLines.length) {
            throw new WrappedException2(
                "Unable to validate NDJSON request.  The number of submitted lines does not match the number of lines in the file.");
          }

          for (int f = 0; f < actualPostLines.length; f++) {
            MessageWriter iw = new MessageWriter();
            MessageWriter expectedJSON =
                new MessageWriter();
            iw.appendMessage(actualPostLines[f]);
            expectedJSON.appendMessage(expectedPostLines[f]);
            iw.setPath("/");
            expectedJSON.setPath("/");
            validateJson(iw, expectedJSON, isCaseSensitive,
                ignoreOrder);
          }
        } else if (requestCheckType.toLowerCase().equals("text")) {
          // Text: the body, as Base64 when EncodeRequest is set, else decoded with charset or
          // taken from the trimmed post text, must equal the trimmed expected lines exactly.
          String lineEnding = "";
          if (requestEncoded) {
            if (postDataBytes != null) {
              lineEnding =
                  StringUtil.base64Encode(postDataBytes);
            } else {
              lineEnding = StringUtil
                  .base64EncodeString(postDataText.trim());
            }
          } else {
            lineEnding = StringUtil.decode(postDataBytes,
                charset);

            if (StringUtil.isNullOrEmpty(lineEnding)) {
              lineEnding = postDataText.trim();
            }
          }

          if (!sRequest.trim().equals(lineEnding)) {
            throw new WrappedException2(
                "The submitted request text does not match the expected request text.\r\nSubmitted: "
                    + lineEnding + ".\r\nExpected: "
                    + sRequest.trim());
          }
        } else {
          throw new WrappedException2(
              "Unable to validate a request of type " + requestCheckType +
                  ". Only XML, JSON, NDJSON, and TEXT are currently supported.");
        }
      }
      // Each copied line ends with CRLF, including the last; with EncodeResponse those lines hold
      // Base64 and are decoded into responseBytes.
      this.responseText = retrievedResponse.toString();

      if (responseEncoded) {
        this.responseBytes =
            ByteUtils.base64Decode(this.responseText);
      } else {
        this.responseBytes =
            StringUtil.getBytes(this.responseText);
      }

      if (this.eventListener != null) {
        /* Report the response to the listener in chunks of up to 1024 bytes */

        int responseLimit = 1024;
        int start = 0;
        int end = 0;

        // Example: a 2500-byte response is reported as 1024, 1024 and 452 bytes, then onCode ends
        // the sequence.
        while (end < responseBytes.length) {
          start = end;
          end += (start + responseLimit < responseBytes.length) ? responseLimit
              : responseBytes.length - end;

          int size = end - start;
          byte[] readBuf = new byte[size];
          for (int f = 0; f < readBuf.length; f++) {
            readBuf[f] = responseBytes[start + f];
          }

          this.eventListener
              .onBlock(1, end - start, 10, readBuf);
        }
        this.eventListener.onCode(1);
      }

      // The status comes only from a StatusCode entry, with 200 as the default given to toInt; a
      // code not starting with 2 goes through handleError, whose exception ends in the catch
      // below.
      if (!StringUtil.isNullOrEmpty(statusCode)) {
        this.statusCode =
            StringUtil.toInt(statusCode, 200);
        if (!statusCode.startsWith("2"))
          handleError("HTTP protocol error: " + statusCode, false);
      }
    } catch (Exception ex) {
      // Every failure here, including one thrown by handleError, restarts replay at the first
      // block and is rethrown as FunctionException with its message.
      resetTestIndex();
      throw new FunctionException("Validate HTTP Request",
          ex.getMessage());
    }
  }

  /**
   * Compares the current element of both documents, then recurses into each child by index. Checks
   * run in order: name and prefix, honouring isCaseSensitive, then the two counts, then each
   * attribute's name and prefix and its value, which is compared exactly, then the element value
   * unless the expected one is "*".
   */
  private void validateXml(SettingsWrapper iw,
                           SettingsWrapper expectedXML, boolean isCaseSensitive,
                           boolean ignoreOrder)
      throws FunctionException {
    if ((!isCaseSensitive && (!expectedXML.getDatabase()
        .toLowerCase().equals(
            iw.getDatabase().toLowerCase())))
        || (isCaseSensitive && (!expectedXML.getDatabase()
        .equals(iw.getDatabase())))) {
      throw new WrappedException2(
          "Element names do not match. Expected "
              + expectedXML.getDatabase() + " but found "
              + iw.getDatabase());
    } else if ((!isCaseSensitive && (!expectedXML.getProxy()
        .toLowerCase().equals(
            iw.getProxy().toLowerCase())))
        || (isCaseSensitive && (!expectedXML.getProxy()
        .equals(iw.getProxy())))) {
      throw new WrappedException2(
          "Prefixes do not match. For element "
              + expectedXML.getDatabase() + " expected prefix "
              + expectedXML.getProxy() + " but found "
              + iw.getProxy());
    } else if ((expectedXML.getAttributeCount() != iw
        .getAttributeCount())) {
      throw new WrappedException2(
          "Children count does not match for element "
              + expectedXML.getDatabase() + ".");
    } else if ((expectedXML.getFieldCount() != iw.getFieldCount())) {
      throw new WrappedException2(
          "Attribute count does not match for element "
              + expectedXML.getDatabase() + ".");
    }

    for (int f = 0; f < expectedXML.getFieldCount(); f++) {
      if ((isCaseSensitive && (!expectedXML.getFieldName(f)
          .equals(iw.getFieldName(f))))
          || (!isCaseSensitive && (!expectedXML.getFieldName(f)
          .toLowerCase().equals(
              iw.getFieldName(f).toLowerCase())))) {
        throw new WrappedException2(
            "Attributes do not match for element "
                + expectedXML.getDatabase()
                + ". Expected attribute named "
                + expectedXML.getFieldName(f)
                + " but instead found " + iw.getFieldName(f)
                + ".");
      } else if ((isCaseSensitive && (!expectedXML.getFieldSize(f)
          .equals(iw.getFieldSize(f))))
          || (!isCaseSensitive && (!expectedXML.getFieldSize(f)
          .toLowerCase().equals(
              iw.getFieldSize(f).toLowerCase())))) {
        throw new WrappedException2(
            "Attribute prefixes do not match for element "
                + expectedXML.getDatabase() + " attribute "
                + expectedXML.getFieldName(f)
                + ". Expected prefix "
                + expectedXML.getFieldSize(f)
                + " but instead found " + iw.getFieldSize(f)
                + ".");
      } else if (!expectedXML.getFieldScale(f).equals(iw.getFieldScale(f))) {
        throw new WrappedException2(
            "Attribute values do not match for element "
                + expectedXML.getDatabase() + " attribute "
                + expectedXML.getFieldName(f)
                + ". Expected value "
                + expectedXML.getFieldScale(f)
                + " but instead found "
                + iw.getFieldScale(f) + ".");
      }
    }

    if ((!expectedXML.getLocation().equals(
        "*"))
        && !expectedXML.getLocation().equals(
        iw.getLocation())) {
      throw new WrappedException2(
          "Element values do not match. Expected element "
              + expectedXML.getDatabase() + " to have value "
              + expectedXML.getLocation()
              + ", but instead found "
              + iw.getLocation() + ".");
    }

    // Both positions move to child f+1 and are restored after the recursive call, so the loop
    // returns to the parent each time.
    for (int f = 0; f < expectedXML.getAttributeCount(); f++) {
      String expected = expectedXML.getSourceName();
      String actual = iw.getSourceName();
      expectedXML.setSchema(expected + "/[" + (f + 1) + "]");

      int actualCount = iw.getAttributeCount();
      iw.setSchema(actual + "/[" + (f + 1) + "]");

      // With ignoreOrder, a child whose name differs is matched against the first submitted child
      // with that name ignoring case; if none has it, the test fails.
      if (ignoreOrder) {
        if (!StringUtil.equalsIgnoreCase(iw.getDatabase(),
            expectedXML.getDatabase())) {
          boolean nameFound = false;
          for (int g = 0; g < actualCount; g++) {
            iw.setSchema(actual + "/[" + (g + 1)
                + "]");
            if (StringUtil.equalsIgnoreCase(
                iw.getDatabase(), expectedXML.getDatabase())) {
              nameFound = true;
              break;
            }
          }
          if (!nameFound) {
            throw new WrappedException2(
                "Element name not found in submitted xml. Expected "
                    + expectedXML.getDatabase()
                    + " but could not find it.");
          }
        }
      }

      validateXml(iw, expectedXML, isCaseSensitive, ignoreOrder);
      expectedXML.setSchema(expected);
      iw.setSchema(actual);
    }
  }

  /**
   * Compares name (honouring isCaseSensitive), child count and value, the value exactly, then
   * recurses into each child by index, restoring both paths after each.
   */
  private void validateJson(MessageWriter iw,
                            MessageWriter expectedJSON, boolean isCaseSensitive,
                            boolean ignoreOrder) throws FunctionException {

    if ((!isCaseSensitive && (!expectedJSON.getName()
        .toLowerCase()
        .equals(iw.getName().toLowerCase())))
        || (isCaseSensitive && (!expectedJSON.getName()
        .equals(iw.getName())))) {
      throw new WrappedException2(
          "Element names do not match. Expected "
              + expectedJSON.getName() + " but found "
              + iw.getName());
    } else if ((expectedJSON.getChildCount() != iw.getChildCount())) {
      throw new WrappedException2(
          "Children count does not match for element "
              + expectedJSON.getName() + ".");
    }

    if (((!expectedJSON.getValue().equals(iw.getValue())))) {
      throw new WrappedException2(
          "Element values do not match. Expected element "
              + expectedJSON.getName() + " to have value "
              + expectedJSON.getValue() + ", but instead found "
              + iw.getValue() + ".");
    }

    for (int f = 0; f < expectedJSON.getChildCount(); f++) {
      String expected = expectedJSON.getPath();
      expectedJSON.setPath(expected + "/[" + (f + 1) + "]");
      iw.setPath(expected + "/[" + (f + 1) + "]");

      // With ignoreOrder, a mismatched child, or an unnamed one whose value differs, is looked up
      // among the submitted children by name and value ignoring case; when no child matches, the
      // submitted path is left at the parent before recursing.
      if (ignoreOrder) {
        if (!iw.getName().equalsIgnoreCase(
            expectedJSON.getName())
            || ((iw.getName().equals("")
            && expectedJSON.getName().equals(""))
            && !StringUtil.equalsIgnoreCase(
            iw.getValue(),
            expectedJSON.getValue()))) {
          iw.setPath(expected);
          for (int g = 0; g < iw.getChildCount(); g++) {
            // brute force the elements
            iw.setPath(expected + "/[" + (g + 1) + "]");
            if ((iw.getName()
                .equalsIgnoreCase(
                    expectedJSON.getName()))
                && StringUtil.equalsIgnoreCase(
                iw.getValue(),
                expectedJSON.getValue())) {
              break;
            } else {
              iw.setPath(expected);
            }
          }
        }
      }
      validateJson(iw, expectedJSON, isCaseSensitive, ignoreOrder);
      expectedJSON.setPath(expected);
      iw.setPath(expected);
    }
  }

  /**
   * Builds the text of the form-field parts; each starts with CRLF and its header lines, then the
   * value, CRLF and the boundary line. byte[] values are Base64 encoded and flagged with
   * Content-Transfer-Encoding. An empty table gives an empty string.
   */
  private String buildMultipartBody(Hashtable params) throws FunctionException {
    StringBuffer sb = new StringBuffer();

    Enumeration keys = params.keys();

    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Object val = params.get(key);

      String boundaryHdr = "Content-Disposition: form-data; name=\"" + key + "\"\r\n" +
          (val instanceof byte[] ? "Content-Transfer-Encoding: base64\r\n" : "") + "\r\n";

      /* If the boundary has not been initialized, do so now. */
      if (StringUtil.isNullOrEmpty(boundary)) {
        initBoundary();
      }

      sb.append("\r\n");
      sb.append(boundaryHdr);
      sb.append((val instanceof byte[]) ? StringUtil.base64Encode((byte[]) val)
          : (String) val);
      sb.append("\r\n");
      sb.append(
          StringUtil.decode(boundaryBytes, charset));
    }

    return sb.toString();
  }

  /**
   * Receives the connection's events for its owner, forwarding each to the owner's eventListener
   * first when one is set, then recording what it needs on the owner.
   */
  class ConnectionListener implements EncodingMarker {
    private StreamListener owner;

    public ConnectionListener(StreamListener owner) {
      this.owner = owner;
    }

    /**
     * Records the status code and message on the owner.
     */
    @Override
    public void onLog(int statusCode, String statusMsg) {
      if (owner.eventListener != null) {
        owner.eventListener.onLog(statusCode, statusMsg);
      }

      owner.statusCode = statusCode;
      owner.statusMessage = statusMsg;
      this.notifyChange();
    }

    @Override
    public void onConnect(String statusCode, int statusResult,
                  String statusInformation) {
      if (owner.eventListener != null) {
        owner.eventListener.onConnect(statusCode, statusResult,
            statusInformation);
      }
      this.notifyChange();
    }

    /**
     * After forwarding, a non-caching owner clears its cache fields; a caching owner keeps them.
     */
    @Override
    public void onNotice(int notificationEventId,
                  String notificationEventName) {
      if (owner.eventListener != null) {
        owner.eventListener.onNotice(notificationEventId,
            notificationEventName);
      }
      if (!owner.isCaching()) {
        owner.resetState();
      }
    }

    @Override
    public void onCode(int connectionResult) {
      if (owner.eventListener != null) {
        owner.eventListener.onCode(connectionResult);
      }
      this.notifyChange();
    }

    /**
     * The arguments overwrite the owner's status code and message unless StringUtil reports debug
     * mode.
     */
    @Override
    public void onPrompt(int lengthWritten, String inTransit) {
      if (owner.eventListener != null) {
        owner.eventListener.onPrompt(lengthWritten, inTransit);
      }
      if (!StringUtil.isDebugMode()) {
        owner.statusCode = lengthWritten;
        owner.statusMessage = inTransit;
      }
      this.notifyChange();
    }

    @Override
    public void onRequest(String headerField, String headerValue) {
      if (owner.eventListener != null) {
        owner.eventListener.onRequest(headerField, headerValue);
      }
      this.notifyChange();
    }

    /**
     * When the connection reports cache status 1, skip[0] is set and the response headers and
     * cookies collected so far are cleared.
     */
    @Override
    public void onFlags(String headerField, boolean[] skip) {
      if (owner.eventListener != null) {
        owner.eventListener.onFlags(headerField, skip);
      }

      if (owner.isUsingCache()) {
        skip[0] = true;
        owner.responseHeaders.clear();
        owner.responseCookies.clear();
      }

      this.notifyChange();
    }

    /**
     * Builds the stored cookie text from its parts, e.g. value abc with path / and secure gives
     * "abc; path=/; secure". A second cookie with the same name turns the entry into a Vector
     * holding both, and later ones are added to it.
     */
    @Override
    public void onHandshake(String name, String value, String expires,
                  String domain, String path, boolean secure) {
      if (owner.eventListener != null) {
        owner.eventListener.onHandshake(name, value, expires,
            domain, path, secure);
      }
      String str = value;
      if (!StringUtil.isNullOrEmpty(expires)) {
        str += "; expires=" + expires;
      }
      if (!StringUtil.isNullOrEmpty(domain)) {
        str += "; domain=" + domain;
      }
      if (!StringUtil.isNullOrEmpty(path)) {
        str += "; path=" + path;
      }
      if (secure) {
        str += "; secure";
      }

      if (owner.responseCookies.containsKey(name)) {
        Object cv = owner.responseCookies.get(name);
        if (cv instanceof Vector) {
          ((Vector) cv).add(str);
        } else {
          Vector multipleCookies = new Vector();
          multipleCookies.add((String) cv);
          multipleCookies.add(str);
          owner.responseCookies.remove(name);
          owner.responseCookies.put(name, multipleCookies);
        }
      } else {
        owner.responseCookies.put(name, str);
      }

      this.notifyChange();
    }

    /**
     * Stores protocol, code and message as the owner's httpVersion, statusCode and statusMessage,
     * which getStatusLine reads.
     */
    @Override
    public void onTransfer(String protocol, int errorCode,
                  String errorMessage) {
      if (owner.eventListener != null) {
        owner.eventListener.onTransfer(protocol, errorCode,
            errorMessage);
      }
      owner.httpVersion = protocol;
      owner.statusCode = errorCode;
      owner.statusMessage = errorMessage;
      this.notifyChange();
    }

    @Override
    public void onProgress(int readCount) {
      if (owner.eventListener != null) {
        owner.eventListener.onProgress(readCount);
      }
      this.notifyChange();
    }

    @Override
    public void onBlock(int dataFormat, long dataSize,
                  int isLastRow, byte[] fullData) {
      if (owner.eventListener != null) {
        owner.eventListener.onBlock(dataFormat, dataSize,
            isLastRow, fullData);
      }

      this.notifyChange();

    }

    @Override
    public void onClose(String data) {
      if (owner.eventListener != null) {
        owner.eventListener.onClose(data);
      }
      this.notifyChange();
    }

    /**
     * SslAwareOperation.matchCert receives the owner's sslCert and logFile, the byte data and the
     * current flag; its result replaces skipHeaders[0] before the outer listener sees it, and any
     * Throwable keeps the flag as it was. The three values are then kept on the owner.
     */
    @Override
    public void onCredentials(byte[] byteResponse, String response,
                  String headerValue, String proxyAgentRequest,
                  boolean[] skipHeaders) {
      // Errors from the certificate check are ignored.
      try {
        skipHeaders[0] =
            SslAwareOperation
                .matchCert(owner.sslCert, owner.logFile,
                    byteResponse, skipHeaders[0]);
      } catch (Throwable th) {
      }

      if (owner.eventListener != null) {
        owner.eventListener.onCredentials(byteResponse, response,
            headerValue, proxyAgentRequest, skipHeaders);
      }
      owner.rawResponse = byteResponse;
      owner.lastHeaders = headerValue;
      owner.lastBody = response;
      this.notifyChange();
    }

    private void notifyChange() {
    }

    @Override
    public void onReply(int logLevel, String message, String logType) {
    }
  }

  /**
   * Pairs a cached connection with the time it was last taken; the StreamListener constructor
   * touches it on each reuse.
   */
  class CachedConnection {
    private Date lastUsed;
    private long maxAgeMinutes = 20;
    public RowValues connection;

    public CachedConnection(RowValues conn) {
      connection = conn;
      touch();
    }

    public boolean isExpired() {
      // Age in whole minutes, rounded down, so an entry counts as expired only after 21 full
      // minutes without use; 20 minutes 59 seconds gives 20, not expired.
      long age = (new Date().getTime() - lastUsed.getTime()) / 1000 / 60;
      if (age > maxAgeMinutes)
        return true;
      else
        return false;
    }

    public void touch() {
      lastUsed = new Date();
    }
  }

  /*
   * Removes an item from the connection cache by its key and releases its connection.
   */
  private static void removeCachedConnection(String connectionCacheKey) {
    // The key is checked before locking, and the entry read under the lock may already be gone,
    // hence the null check; the connection is marked disconnected and disposed outside the lock,
    // with errors ignored.
    if (connectionCacheKey != null && connectionCache.containsKey(connectionCacheKey)) {
      CachedConnection c = null;
      synchronized (connectionCache) {
        c = connectionCache.get(connectionCacheKey);
        connectionCache.remove(connectionCacheKey);
      }

      try {
        if (c != null && c.connection != null) {
          c.connection.setConnected(false);
          c.connection.dispose();
          c.connection = null;
        }
      } catch (Exception ln) {
        /* SWALLOW EXCEPTION */
      }
    }
  }

  /**
   * Clears the cache fields so isCaching reports false from now on.
   */
  private void resetState() {
    this.cacheKey = null;
    this.caching = false;
    this.cachedEntry = null;
  }

  /**
   * Joins key=value pairs with &, in the table's enumeration order; keys are not encoded. Example:
   * a=1 and b holding bytes give a=1&b= followed by the Base64 of the bytes. An empty table gives
   * an empty string.
   */
  private static String buildQueryString(Hashtable params) {
    StringBuffer sb = new StringBuffer();

    Enumeration keys = params.keys();

    while (keys.hasMoreElements()) {
      String key = (String) keys.nextElement();
      Object val = params.get(key);

      if (sb.length() > 0) {
        sb.append("&");
      }

      sb.append(key);
      sb.append("=");
      try {
        /* Byte values are Base64 encoded. */
        sb.append((val instanceof byte[]) ? StringUtil.base64Encode((byte[]) val)
            : StringUtil.urlEncode((String) val));
      } catch (WrappedException2 utfe) {
        /* The value is left out when it cannot be encoded. */
      }
    }

    return sb.toString();
  }

  /**
   * Returns a new array of the given size with the old bytes at the front; extra room stays zero,
   * and a smaller size truncates. Example: [1,2] with size 4 gives [1,2,0,0].
   */
  private static byte[] copyBytes(byte[] originalBuf, int size) {
    byte[] retBuf = new byte[size];

    /* Copy no more than the smaller of the two lengths */
    int count = (size < originalBuf.length) ? size : originalBuf.length;

    for (int f = 0; f < count; f++) {
      retBuf[f] = originalBuf[f];
    }

    return retBuf;
  }

  /**
   * Writes originalBuf into larger from pos, cutting it off at the end of larger. Example: 3 bytes
   * at pos 4 of a 6-byte array copy only 2.
   */
  private static void copyBytesInto(byte[] originalBuf, byte[] larger, int pos) {
    /* Copy no more than fits into the target after pos */
    int calcSize = larger.length - pos;
    int count = (calcSize < originalBuf.length) ? calcSize : originalBuf.length;

    for (int f = 0; f < count; f++) {
      larger[pos + f] = originalBuf[f];
    }
    return;
  }

  /*
   * Maps a verbosity level to a connection log level.
   */
  private static int mapAuthScheme(int authScheme) {
    // Example: 0 or 1 give 0, 2 gives 1, 3 gives 2, and 4 or more give 3.
    if (authScheme <= 1)
      return AUTH_BASIC;
    else if (authScheme == 2)
      return AUTH_DIGEST;
    else if (authScheme == 3)
      return AUTH_PROPRIETARY;
    return AUTH_NONE;
  }

  /*
   * Maps a level to a value from 1 to 4.
   */
  private static int mapRetryMode(int authScheme) {
    if (authScheme <= 0)
      return 1;
    else if (authScheme == 1)
      return 2;
    else if (authScheme == 2)
      return 3;
    return 4;
  }
}
