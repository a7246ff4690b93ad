/*
 * Wraps a DefaultBridge HTTP engine: it builds and sends requests configured from a
 * ConnectionSettings4 bag, and exposes the response as text, bytes, headers and cookies. When the
 * settings yield a connection id, the engine is shared through a static cache keyed by id and
 * iterator key. A later instance with the same key reuses the live engine and reloads only url,
 * headers, error rules and logging. A send call sets method, headers and body (raw, URL-encoded or
 * multipart) on the engine under a lock on it, writes a redacted log, and turns failures into
 * exceptions through handleError. ConnectionEventRelay receives the engine's callbacks, forwards
 * them to an optional StreamListener and records status, cookies and downloaded data on the owner.
 * A configured test file replaces the network: requests are checked against recorded entries and
 * the recorded response is served, and another setting appends each real exchange to a generated
 * test file.
 */
package GardeZa;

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
 * Request state (url, body, form fields, headers) lives on the instance and is reused across
 * calls. send replaces the response fields each time, while the engine itself may be shared with
 * other instances through the cache.
 */
public class HttpRequest
{

	/**
	 * Scheme codes passed to the engine by loadAuth and loadProxy; the log block in send tests the
	 * raw values 4 and 5, which equal AUTH_NTLM and AUTH_NEGOTIATE.
	 */
	private static final int AUTH_BASIC = 0;
	private static final int AUTH_DIGEST = 1;
	private static final int AUTH_PROPRIETARY = 2;
	private static final int AUTH_NONE = 3;
	private static final int AUTH_NTLM = 4;
	private static final int AUTH_NEGOTIATE = 5;

	/**
	 * Proxy SSL modes for engine.setProxySslType; loadProxy passes a literal 3 for the "tunnel"
	 * option, which has no constant here.
	 */
	private static final int PROXY_SSL_AUTO = 0;
	private static final int PROXY_SSL_ALWAYS = 1;
	private static final int PROXY_SSL_NEVER = 2;

	/**
	 * Default agent string; applyDefaults sends the same literal text when the useragent setting
	 * is empty.
	 */
	private static final String USER_AGENT = "Sample Data Provider Engine - www.sample.example - Accepts: gzip";

	/**
	 * Static replay position shared by every instance: the number of NextData hops validateTest
	 * follows before reading an entry. It returns to 0 when the chain ends, on any replay failure,
	 * or when loadLogging sees a different test file name.
	 */
	private static int testFileCounter = 0;
	/**
	 * Last test file name seen by loadLogging, used to notice a switch to a new file.
	 */
	private static String currentTestFile = "";

	/**
	 * Engines shared across instances, keyed by "connectionId:iteratorKey", or "connectionId:"
	 * with no iterator. The Hashtable synchronizes single calls, and compound check-then-put
	 * sequences also lock on it.
	 */
	private static Hashtable<String, CachedConnection> connectionCache = new Hashtable<String, CachedConnection>();

	/**
	 * Callback sink installed on the engine. Each callback first forwards to the owner's
	 * StreamListener when one is set, then records what it needs on the owner. Because
	 * owner.eventHandler is read at call time, setEventHandler may be called after construction.
	 */
	class ConnectionEventRelay implements ColumnMetaDataAccess
	{
		private HttpRequest owner;

		public ConnectionEventRelay(HttpRequest owner)
		{
			this.owner = owner;
		}

		@Override
		public void logWarning(int level, String msg)
		{
			// On a warning, an owner that is not cached has its cache fields reset through
			// clearState; a cached owner keeps its key and shared engine.
			if (owner.eventHandler != null)
				owner.eventHandler.logWarning(level, msg);
			if (!owner.isCached())
			{
				owner.clearState();
			}
		}

		@Override
		public void logPair(int level, String id, String value)
		{
		}

		@Override
		public void setLevel(int level)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.setLevel(level);
			notifyUpdate();
		}

		@Override
		public void logEntry(int level, String status)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.logEntry(level, status);
			// Log entries overwrite the owner's status fields, so getStatusLine and handleError
			// see the latest logged level and text, not only the HTTP status line.
			owner.statusCode = level;
			owner.statusDescription = status;
			notifyUpdate();
		}

		@Override
		public void logLine(String method, int num_tabs, String request_url)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.logLine(method, num_tabs, request_url);
			notifyUpdate();
		}

		@Override
		public void logDebug(int level, String msg)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.logDebug(level, msg);
			// In quiet mode debug messages still reach the listener but do not overwrite
			// statusCode and statusDescription, which handleError compares later.
			if (!StringUtil.isQuiet())
			{
				owner.statusCode = level;
				owner.statusDescription = msg;
			}
			notifyUpdate();
		}

		@Override
		public void setProperty(String id, String value)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.setProperty(id, value);
			notifyUpdate();
		}

		@Override
		public void setFlags(String id, boolean[] proxy_connection)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.setFlags(id, proxy_connection);
			// While the engine reports the connected state, the flag is set to true and the header
			// and cookie tables are emptied, so the coming response starts from empty tables.
			if (owner.isConnected())
			{
				proxy_connection[0] = true;
				owner.responseHeaders.clear();
				owner.responseCookies.clear();
			}
			notifyUpdate();
		}

		@Override
		public void setOptions(String aid, String aidname, String cookies, String ccookie, String exp_date, boolean secure)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.setOptions(aid, aidname, cookies, ccookie, exp_date, secure);
			// Builds a Set-Cookie style string from the value and the optional attributes, in the
			// order expires, domain, path, secure. Example: aidname "abc", cookies "E", ccookie
			// "example.org", exp_date "/" and secure true give "abc; expires=E;
			// domain=example.org; path=/; secure".
			String cauth = aidname;
			if (!StringUtil.isEmpty(cookies))
			{
				cauth += "; expires=" + cookies;
			}
			if (!StringUtil.isEmpty(ccookie))
			{
				cauth += "; domain=" + ccookie;
			}
			if (!StringUtil.isEmpty(exp_date))
			{
				cauth += "; path=" + exp_date;
			}
			if (secure)
				cauth += "; secure";
			// A name seen once maps to a String. A second occurrence turns the entry into a Vector
			// holding both strings, and later ones are appended, so users of getResponseCookies
			// must handle either type.
			if (owner.responseCookies.containsKey(aid))
			{
				if (owner.responseCookies.get(aid) instanceof Vector)
				{
					((Vector)owner.responseCookies.get(aid)).add(cauth);
				}
				else
				{
					Vector cauths = new Vector();
					cauths.add((String)owner.responseCookies.get(aid));
					cauths.add(cauth);
					owner.responseCookies.remove(aid);
					owner.responseCookies.put(aid, cauths);
				}
			}
			else
			{
				owner.responseCookies.put(aid, cauth);
			}
			notifyUpdate();
		}

		@Override
		public void logTriple(String version, int status, String status_text)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.logTriple(version, status, status_text);
			// The status reported by the engine sets the version, code and text that getStatusLine
			// and handleError read.
			owner.httpVersion = version;
			owner.statusCode = status;
			owner.statusDescription = status_text;
			notifyUpdate();
		}

		@Override
		public void setMode(int mode)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.setMode(mode);
			notifyUpdate();
		}

		@Override
		public void writeRecord(int reserved, long pos, int size, byte[] buf)
		{
			// Record data only goes to the listener; the owner keeps nothing from it.
			if (owner.eventHandler != null)
				owner.eventHandler.writeRecord(reserved, pos, size, buf);
			notifyUpdate();
		}

		@Override
		public void writeHeader(String header)
		{
			if (owner.eventHandler != null)
				owner.eventHandler.writeHeader(header);
			notifyUpdate();
		}

		@Override
		public void writeBuffer(byte[] data, String content_type, String aid, String cookie, boolean[] proxy_connection)
		{
			// The certificate check runs before the listener sees the buffer, so the listener
			// receives the validator's verdict in proxy_connection[0].
			try
			{
				proxy_connection[0] = SslCertValidator.validateCertificate(owner.sslCertFile, owner.logFile, data,
						proxy_connection[0]);
			}
			catch (Throwable e)
			{
				// If validation throws and a certificate file is configured, the connection is
				// rejected; with no file configured the incoming flag is kept.
				if (!StringUtil.isEmpty(owner.sslCertFile))
				{
					proxy_connection[0] = false;
				}
			}

			if (owner.eventHandler != null)
				owner.eventHandler.writeBuffer(data, content_type, aid, cookie, proxy_connection);
			// Keeps the last buffer as the downloaded file, with aid as its name, for getFileName
			// and getFileContentType.
			owner.fileBytes = data;
			owner.fileName = aid;
			owner.fileContentType = content_type;
			notifyUpdate();
		}

		private void notifyUpdate()
		{
		}
	}

	/**
	 * Network engine. It is replaced by the shared one on a cache hit, and clearResponse sets it
	 * to null for uncached instances, after which no engine-backed method can run.
	 */
	private DefaultBridge engine = null;
	/**
	 * Created once per instance and installed on the engine; a shared engine is re-pointed at the
	 * relay of the newest instance that picks it up.
	 */
	private ConnectionEventRelay eventRelay = null;
	/**
	 * Optional listener mirrored by the relay; clearResponse drops it.
	 */
	private StreamListener eventHandler = null;
	/**
	 * Key in connectionCache while this instance uses a shared engine; null for a private engine.
	 */
	private String cacheKey = null;
	private CachedConnection cachedConnection = null;

	private String url;
	private String charset = "utf-8";
	private String requestBody = null;
	private byte[] requestBodyBytes = null;
	/**
	 * Controls how a post sends form fields: "querystring" turns the call into a GET with the
	 * fields in the URL, "multipartformdata" builds a multipart body, and any other value sends
	 * the body or a URL-encoded form.
	 */
	private String dataFormat = "URL";
	private String responseText = null;
	private byte[] responseBytes = null;
	private boolean formatOutput = false;

	/**
	 * File parts added by addMultipartFile, each starting with CRLF and ending with the boundary;
	 * an upload send places them after the form fields.
	 */
	private byte[] uploadBytes = new byte[0];
	private byte[] pendingBytes = new byte[0];
	/**
	 * Generated on first multipart use and then kept, so all parts of one instance share it.
	 * boundaryBytes holds "--" plus the boundary, encoded in the charset current when it was
	 * generated.
	 */
	private String boundary = null;
	private byte[] boundaryBytes = null;
	private Hashtable requestHeaders = new Hashtable();
	/**
	 * Form fields keyed by name, holding String or byte[] values; byte[] values are sent
	 * base64-encoded. The Hashtable keeps one value per name and no insertion order.
	 */
	private Hashtable formParams = new Hashtable();

	private String accept = "";

	private String logFile = null;
	private int verbosity = 1;
	/**
	 * Parameter names masked in logs. loadLogging always leaves this non-null, and logging only
	 * runs once loadLogging has set logFile, so redact never meets a null list.
	 */
	private ArrayList<String> sensitiveParams = null;
	private boolean hideRequestFromLog = false;
	private boolean hideResponseFromLog = false;
	private String connectionId = null;
	/**
	 * When set, send replays this test file instead of using the network.
	 */
	private String testFile = null;
	/**
	 * When set, each real exchange is appended to this file; generatedTestFileParams selects which
	 * parts are recorded.
	 */
	private String generatedTestFile = null;
	private String generatedTestFileParams = null;
	/**
	 * Certificate file read by the relay's writeBuffer when it validates server certificates.
	 */
	private String sslCertFile = null;
	/**
	 * True while this instance uses an engine from connectionCache; clearResponse then leaves the
	 * engine alive for other users.
	 */
	private boolean cached = false;
	private boolean disconnectOnError = false;

	private String statusDescription = "";
	private String httpVersion = "1.1";
	private int statusCode = 0;
	/**
	 * Filled by the relay during a send: a cookie name maps to a String, or to a Vector when the
	 * name repeats.
	 */
	private Hashtable responseCookies = new Hashtable();
	/**
	 * Lowercased header names mapped to values, built on demand from the engine's raw headers;
	 * send replaces it with an empty table before each request.
	 */
	private Hashtable responseHeaders = new Hashtable();

	private byte[] fileBytes = null;
	private String fileName = "";
	private String fileContentType = "";

	/**
	 * Rules from settings that are passed to ErrorMessageFormatter when a request fails; each list
	 * stays null unless its setting has entries.
	 */
	private Vector<String> errorMessagePaths = null;
	private Vector<String> errorCodePaths = null;
	private Vector<ConditionException> errorRetryRules = null;
	private String errorMessageEncoding = null;
	private boolean raiseErrors = true;
	/**
	 * Substrings that, while raiseErrors is on, make handleError throw ConditionException instead
	 * of the formatted XmlWriterException.
	 */
	private static final String[] IGNORED_ERRORS = new String[]
	{ "System error: Connection timed out" };
	/**
	 * Substrings checked whether or not raiseErrors is on; a match throws ConditionException
	 * carrying the current status code.
	 */
	private String[] customErrors = new String[0];

	/**
	 * Passed to engine.setTimeout at the start of each send; 0 until setTimeout is called.
	 */
	private long timeout = 0;

	/**
	 * Creates an uncached instance whose engine keeps its own defaults.
	 */
	public HttpRequest() throws ApiException2
	{
		this(null);
	}

	/**
	 * With null settings no id can be found, so the instance is uncached and only
	 * AllowNTLMFallback is set on the new engine.
	 */
	public HttpRequest(ConnectionSettings4 settings) throws ApiException2
	{
		this(settings, null, null);
	}

	/**
	 * settings must not be null, because the iterator key is read from it. The url argument is the
	 * cache identity; the request address comes from the url setting through loadUrl.
	 */
	public HttpRequest(ConnectionSettings4 settings, String url) throws ApiException2
	{
		this(settings, url, settings.getString("iterator@key"));
	}

	public HttpRequest(ConnectionSettings4 settings, String url, String iteratorKey) throws ApiException2
	{
		// With no explicit id, one is taken from settings only when usehttpkeepalive is true, so
		// that setting decides whether an instance can be cached.
		if (url == null)
		{
			url = getConnectionId(settings);
		}
		eventRelay = new ConnectionEventRelay(this);
		String key = null;
		// Example: id "conn1" with iterator "page2" gives key "conn1:page2"; with no iterator the
		// key is "conn1:". closeConnectionsByPrefix("conn1") matches both because it looks for
		// "conn1:".
		if (!StringUtil.isEmpty(url))
		{
			if (iteratorKey != null)
			{
				key = StringUtil.format("{0}:{1}", new String[] { url, iteratorKey });
			}
			else
			{
				key = StringUtil.format("{0}:", new String[] { url });
			}
		}
		// Without a key the engine belongs to this instance alone and gets the full configuration.
		if (StringUtil.isEmpty(key))
		{
			cached = false;
			this.cacheKey = null;
			this.engine = new DefaultBridge(eventRelay);
			if (settings != null)
			{
				initialize(settings);
			}
		}
		else
		{
			// keyed connections are shared through the connection cache
			this.cached = true;
			this.cacheKey = key;
			// The lock covers lookup, creation and insertion, so two instances with one key cannot
			// each create an engine.
			synchronized (connectionCache)
			{
				if (connectionCache.containsKey(key))
				{
					// Cache hit: refresh the idle clock, reuse the live engine and point its
					// callbacks at this instance's relay. Only url, headers, error rules and
					// logging are reloaded, so auth, proxy, firewall and timeout stay as the first
					// creator set them.
					cachedConnection = connectionCache.get(key);
					cachedConnection.touch();
					this.engine = cachedConnection.engine;
					engine.setEventRelay(eventRelay);
					if (settings != null)
					{
						reinitialize(settings);
					}
				}
				else
				{
					// Cache miss: the new engine keeps connections alive and is stored only after
					// initialize returns, so a settings error leaves no entry behind.
					engine = new DefaultBridge(eventRelay);
					engine.option("KeepAlive=True");
					cachedConnection = new CachedConnection(engine);
					if (settings != null)
					{
						initialize(settings);
					}
					connectionCache.put(key, cachedConnection);
				}
			}
		}
		// Applied on every construction path, after the options taken from settings.
		engine.option("AllowNTLMFallback=True");
	}

	/**
	 * Closes through the engine, which may be shared with other cached instances.
	 */
	public void close()
	{
		engine.close();
	}

	public void interrupt()
	{
		close();
	}

	/**
	 * Each verb helper runs send and returns the decoded body; the variants taking a url store it
	 * first, so later calls without one reuse it.
	 */
	public String get() throws ApiException2
	{
		send("get");
		return getResponseText();
	}

	public String getFrom(String url) throws ApiException2
	{
		this.url = url;
		send("get");
		return getResponseText();
	}

	public String post() throws ApiException2
	{
		send("post");
		return getResponseText();
	}

	public String postTo(String url) throws ApiException2
	{
		this.url = url;
		send("post");
		return getResponseText();
	}

	public String put() throws ApiException2
	{
		send("put");
		return getResponseText();
	}

	public String putTo(String url) throws ApiException2
	{
		this.url = url;
		send("put");
		return getResponseText();
	}

	public String patch() throws ApiException2
	{
		send("patch");
		return getResponseText();
	}

	public String patchTo(String url) throws ApiException2
	{
		this.url = url;
		send("patch");
		return getResponseText();
	}

	public String delete() throws ApiException2
	{
		send("delete");
		return getResponseText();
	}

	public String deleteFrom(String url) throws ApiException2
	{
		this.url = url;
		send("delete");
		return getResponseText();
	}

	public String head() throws ApiException2
	{
		send("head");
		return getResponseText();
	}

	public String headFrom(String url) throws ApiException2
	{
		this.url = url;
		send("head");
		return getResponseText();
	}

	public String upload() throws ApiException2
	{
		send("upload");
		return getResponseText();
	}

	/**
	 * send has its own engine calls only for get, head and put; every other name, this one
	 * included, is sent through engine.sendPost.
	 */
	public String sendMethod(String method) throws ApiException2
	{
		send(method);
		return getResponseText();
	}

	public String uploadTo(String url) throws ApiException2
	{
		this.url = url;
		send("upload");
		return getResponseText();
	}

	/**
	 * Reads the whole file into memory and adds it as a multipart part named fileFormName, with
	 * the path as the part's filename. Any failure while opening or reading becomes
	 * XmlWriterException with a fixed message, and the stream is closed in finally either way.
	 */
	public void uploadFile(String fileFormName, String filePath) throws ApiException2
	{
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(filePath);

			addMultipartFile(fileFormName, filePath, StringUtil.readStream(fis));

		}
		catch (Exception e)
		{
			throw new XmlWriterException("Unable to open the file.");
		}
		finally
		{
			try
			{
				if (fis != null)
					fis.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Appends CRLF, the part headers, the file bytes, CRLF and the boundary to uploadBytes.
	 * Example: with uploadBytes empty, headers of T bytes, a file of F bytes and boundaryBytes of
	 * B bytes, the buffer ends at length 2+T+F+2+B. send supplies the opening boundary and the
	 * closing "--".
	 */
	public void addMultipartFile(String fileFormName, String fileName, byte[] fileBytes) throws ApiException2
	{
		String tfrm = "Content-Disposition: form-data; name=\"" + fileFormName + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
		int startIdx = uploadBytes.length;

		// boundaryBytes must exist before the trailing boundary is copied below.
		if (StringUtil.isEmpty(boundary))
		{
			generateBoundary();
		}
		byte[] tfrmBytes = StringUtil.toBytes(tfrm, charset);
		// Grows the buffer for CRLF plus the headers; startIdx still points at the old end, where
		// the CR and LF bytes (13, 10) go.
		uploadBytes = resizeBytes(uploadBytes, uploadBytes.length + tfrmBytes.length + 2);
		uploadBytes[startIdx] = 13;
		uploadBytes[startIdx + 1] = 10;
		copyBytes(tfrmBytes, uploadBytes, startIdx + 2);
		byte[] fileBytesLocal = fileBytes;
		int len = uploadBytes.length;
		uploadBytes = resizeBytes(uploadBytes, uploadBytes.length + fileBytesLocal.length);
		copyBytes(fileBytesLocal, uploadBytes, len);
		len = uploadBytes.length;
		uploadBytes = resizeBytes(uploadBytes, uploadBytes.length + boundaryBytes.length + 2);
		uploadBytes[len] = 13;
		uploadBytes[len + 1] = 10;
		copyBytes(boundaryBytes, uploadBytes, len + 2);
	}

	/**
	 * Adding an existing name replaces its value, whether String or byte[].
	 */
	public void addFormField(String name, String value)
	{
		formParams.put(name, value);
	}

	public void addFormBytes(String name, byte[] value)
	{
		formParams.put(name, value);
	}

	public void addHeader(String key, String value)
	{
		requestHeaders.put(key, value);
	}

	public void setEngineOption(String option, String value)
	{
		engine.setOption(option, value);
	}

	public void reset()
	{
		engine.reset();
	}

	public int getErrorCode()
	{
		return engine.getErrorCode();
	}

	public String getOption(String option)
	{
		return engine.option(option);
	}

	/**
	 * Drops the stored response. For an uncached instance the engine is also released and set to
	 * null, so the instance cannot send again; a cached engine stays alive in the cache.
	 */
	public void clearResponse()
	{
		responseText = null;
		responseBytes = null;
		if (!isCached())
		{
			clearState();
			releaseEngine();
		}
		eventHandler = null;
	}

	private void releaseEngine()
	{
		engine.release();
		engine = null;
	}

	/**
	 * Decodes responseBytes once and keeps the text until the next send clears it. The charset
	 * comes from the response Content-Type; if it is missing, or decoding with it throws, the
	 * configured charset is used. Returns null when there are no response bytes.
	 */
	public String getResponseText() throws ApiException2
	{
		if ((responseText == null) && (responseBytes != null))
		{
			String theCharset = parseCharset(getContentType());
			if (!StringUtil.isEmpty(theCharset))
			{
				try
				{
					responseText = StringUtil.decode(responseBytes, theCharset);
				}
				catch (Exception e)
				{
					responseText = StringUtil.decode(responseBytes, charset);
				}
			}
			else
			{
				responseText = StringUtil.decode(responseBytes, charset);
			}
		}
		return responseText;
	}

	public byte[] getResponseBytes()
	{
		return responseBytes;
	}

	public Hashtable getResponseCookies()
	{
		return responseCookies;
	}

	/**
	 * Parsed on first use: names are lowercased, Set-Cookie lines are skipped, and a repeated
	 * header keeps its last value.
	 */
	public Hashtable getResponseHeaders()
	{
		parseResponseHeaders();
		return responseHeaders;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getFileContentType()
	{
		return fileContentType;
	}

	/**
	 * Built from fields the relay updates: version "1.1", code 404 and text "Not Found" give
	 * "HTTP/1.1 404 Not Found". Before any response it reads "HTTP/1.1 0 " from the initial
	 * values.
	 */
	public String getStatusLine()
	{
		final int MAX_STATUS_LINE_LENGTH = 999;
		StringBuffer buf = new StringBuffer();
		buf.append("HTTP/");
		buf.append(httpVersion);
		buf.append(" ");
		buf.append(statusCode);
		buf.append(" ");
		buf.append(statusDescription);
		return buf.toString();
	}

	/**
	 * Returns null when the header is absent.
	 */
	public String getContentType()
	{
		parseResponseHeaders();
		Object o = responseHeaders.get("content-type");
		if (o instanceof String)
			return (String) o;
		return null;
	}

	/**
	 * Produces the same text as getStatusLine.
	 */
	public String getStatusLineText()
	{
		final int MAX_STATUS_LINE_LENGTH = 999;
		StringBuffer buf = new StringBuffer();
		buf.append("HTTP/");
		buf.append(httpVersion);
		buf.append(" ");
		buf.append(statusCode);
		buf.append(" ");
		buf.append(statusDescription);
		return buf.toString();
	}

	public int getStatusCode()
	{
		return statusCode;
	}

	/**
	 * State 1 is what this class treats as connected; the relay's setFlags relies on the same
	 * test.
	 */
	public boolean isConnected()
	{
		return engine.getState() == 1;
	}

	public Hashtable getHeaders()
	{
		return requestHeaders;
	}

	public String getUrl()
	{
		return url;
	}

	/**
	 * A null or empty body falls back to the URL-encoded form fields, which is what a plain post
	 * sends; with no fields the stored body is returned as is.
	 */
	public String getBody()
	{
		if (((requestBody == null) || (requestBody.equals(""))) && (formParams.size() > 0))
		{
			return encodeForm(formParams);
		}
		return requestBody;
	}

	/**
	 * An ApiException while reading or parsing the option reports false.
	 */
	public boolean isKeepAlive()
	{
		try
		{
			return StringUtil.parseBoolean(engine.option("KeepAlive"), false);
		}
		catch (ApiException e)
		{
		}
		return false;
	}

	public String getAccept()
	{
		return accept;
	}

	/**
	 * The stream is handed to the engine as the request body source; failing to open the file
	 * becomes XmlWriterException.
	 */
	public void loadBodyFromFile(String filePath) throws ApiException2
	{
		try
		{
			FileInputStream fis = new FileInputStream(filePath);
			setBodyStream(fis);
		}
		catch (Exception e)
		{
			throw new XmlWriterException("Unable to open the file.");
		}
	}

	/**
	 * A null stream is ignored, leaving any earlier stream set on the engine.
	 */
	public void setBodyStream(InputStream is) throws ApiException2
	{
		if (is != null)
		{
			engine.setInputStream(is);
		}
	}

	public void setTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public void setCharset(String value)
	{
		charset = value;
	}

	/**
	 * Unlike getFrom and the other url-taking helpers, this also pushes the url to the engine at
	 * once; send sets it again in any case.
	 */
	public void setUrl(String value)
	{
		url = value;
		engine.setUrl(value);
	}

	public void setBody(String value) throws ApiException2
	{
		requestBody = value;

		if (!StringUtil.isEmpty(value) && value.startsWith("file://"))
		{
			try
			{
				setBodyBytes(StringUtil.readStream(new FileInputStream(value.substring("file://".length()))));
			}
			catch (Exception e)
			{
				throw new XmlWriterException(e);
			}
			finally
			{
				requestBody = "";
			}
		}
	}

	/**
	 * Bytes take precedence over requestBody in send and in generated test files.
	 */
	public void setBodyBytes(byte[] value) throws ApiException2
	{
		requestBodyBytes = value;
	}

	public void setPostData(byte[] value) throws ApiException2 { setBodyBytes(value); }

	/**
	 * Redirect mode 1 follows redirects and 0 turns them off; applyDefaults starts the engine in
	 * mode 1.
	 */
	public void setAutoRedirect(boolean value)
	{
		if (value)
		{
			engine.setRedirectMode(1);
		}
		else
		{
			engine.setRedirectMode(0);
		}
	}

	public void setEventHandler(StreamListener eventHandler)
	{
		this.eventHandler = eventHandler;
	}

	/**
	 * A non-empty value is sent quoted as an engine option; an empty or null one clears the
	 * option.
	 */
	public void setAuthorization(String value)
	{
		if (!StringUtil.isEmpty(value))
		{
			engine.option("Authorization=\"" + value + "\"");
		}
		else
		{
			engine.option("Authorization=");
		}
	}

	/**
	 * Accepts null (1.1), "1" or "1.0" (1.0) and "1.1"; any other value throws before the engine
	 * is touched.
	 */
	public void setHttpVersion(String value) throws ApiException2
	{
		String parsedVersion = "1.1";
		if (value == null)
		{
			parsedVersion = "1.1";
		}
		else if ((value.equals("1.0")) || (value.equals("1")))
		{
			parsedVersion = "1.0";
		}
		else if (value.equals("1.1"))
		{
			parsedVersion = "1.1";
		}
		else
		{
			throw new XmlWriterException("Unknown HTTP Protocol version: " + value);
		}
		engine.option("HTTPVersion=" + parsedVersion);
	}

	public void setLocalHost(String value)
	{
		engine.setLocalHost(value);
	}

	public void setKeepAlive(Boolean value)
	{
		if (value)
		{
			engine.option("KeepAlive=true");
		}
		else
		{
			engine.option("KeepAlive=false");
		}
	}

	public void setPost(boolean value) { setKeepAlive(value); }

	public void setAccept(String value)
	{
		accept = value;
	}

	/**
	 * Null or empty falls back to "URL", so send never reads a null dataFormat.
	 */
	public void setDataFormat(String value)
	{
		dataFormat = value;
		if (StringUtil.isEmpty(dataFormat))
		{
			dataFormat = "URL";
		}
	}

	public void setProxyServer(String value)
	{
		engine.setProxyServer(value);
	}

	public void setCertificate(String value) throws ApiException2
	{
		engine.setCertificate(value);
	}

	public void setProxyUser(String value)
	{
		engine.setContentType(value);
	}

	public void setContentType(String value) { setProxyUser(value); }

	public void setTimeoutMillis(int value)
	{
		engine.setTimeout(value);
	}

	public void setVerbosity(int value)
	{
		verbosity = value;
	}

	public void setDisconnectOnError(boolean value)
	{
		disconnectOnError = value;
	}

	public void setHideRequestFromLog(boolean value)
	{
		hideRequestFromLog = value;
	}

	public void setHideResponseFromLog(boolean value)
	{
		hideResponseFromLog = value;
	}

	public boolean isCached()
	{
		return cached;
	}

	public void setRaiseErrors(boolean value)
	{
		raiseErrors = value;
	}

	public void setCustomErrors(String[] value)
	{
		this.customErrors = value;
	}

	/**
	 * Reloads only the error rules; other settings are read at construction.
	 */
	public void configure(ConnectionSettings4 settings) throws ApiException2
	{
		loadErrorRules(settings);
	}

	public boolean isFormatOutput()
	{
		return formatOutput;
	}

	public void setFormatOutput(boolean formatOutput)
	{
		this.formatOutput = formatOutput;
	}

	/**
	 * Returns the value of the first ";"-separated part that starts with "charset" in any case and
	 * splits into exactly two pieces on "=". Example: "application/json; Charset = utf-8" gives
	 * "utf-8". With no such part, or null input, it returns "".
	 */
	public static String parseCharset(String contentType)
	{
		String charset = "";
		if ((contentType == null) || (contentType == ""))
		{
			return charset;
		}
		String[] parts = contentType.split(";");
		for (int i = 0; i < parts.length; i++)
		{
			String part = parts[i].trim();
			if (part.toLowerCase().startsWith("charset"))
			{
				String[] cparts = part.split("=");
				if (cparts.length == 2)
				{
					return cparts[1].trim();
				}
			}
		}
		return charset;
	}

	/**
	 * Removes every entry whose key starts with key + ":" and, in the same pass, any expired entry
	 * whatever its prefix. Keys are collected under the lock and removed afterwards, since
	 * removeConnection locks again and releases engines.
	 */
	public static void closeConnectionsByPrefix(String key)
	{
		Vector keys = new Vector();
		synchronized (connectionCache)
		{
			Enumeration e = connectionCache.keys();
			String prefix = key + ":";
			while (e.hasMoreElements())
			{
				String ck = (String) e.nextElement();
				CachedConnection c = connectionCache.get(ck);
				if ((ck.startsWith(prefix)) || (c.isExpired()))
				{
					keys.add(ck);
				}
			}
		}
		for (String ck : (Vector<String>)keys)
		{
			removeConnection(ck);
		}
	}

	/**
	 * Sends the next validateTest call back to the first entry of the test file.
	 */
	public static void resetTestCounter()
	{
		testFileCounter = 0;
	}

	/**
	 * Returns null unless usehttpkeepalive parses as true; then the connectionid setting, which
	 * may itself be null, becomes the cache id.
	 */
	protected static String getConnectionId(ConnectionSettings4 settings) throws ApiException2
	{
		String connId = null;
		if ((settings != null) && (StringUtil.parseBoolean(settings.getString("usehttpkeepalive"), false)))
		{
			connId = settings.getString("connectionid");
		}
		return connId;
	}

	private void loadUrl(ConnectionSettings4 settings) throws ApiException2
	{
		url = settings.getString("url");
		if ((url != null) && (!url.toLowerCase().startsWith("http://")) && (!url.toLowerCase().startsWith("https://")))
		{
			throw Messages.createException("HttpException", "The url must begin with http:// or https://", new Object[0]);
		}
	}

	/**
	 * Maps authscheme names case-insensitively to engine codes; an unknown name changes nothing.
	 * Kerberos KDC and realm are applied only for negotiate, while SPN and token are applied
	 * whatever the scheme.
	 */
	private void loadAuth(ConnectionSettings4 settings) throws ApiException2
	{
		String user = settings.getString("user");
		String password = settings.getString("password");
		String authScheme = settings.getString("authscheme");
		String kerberosspn = settings.getString("kerberosspn");
		String kerberosrealm = settings.getString("kerberosrealm");
		String kerberoskdc = settings.getString("kerberoskdc");
		String kerberostoken = settings.getString("kerberostoken");
		if (!StringUtil.isEmpty(authScheme))
		{
			if (authScheme.equalsIgnoreCase("basic"))
				engine.setAuthScheme(AUTH_BASIC);
			else if (authScheme.equalsIgnoreCase("digest"))
				engine.setAuthScheme(AUTH_DIGEST);
			else if (authScheme.equalsIgnoreCase("none"))
				engine.setAuthScheme(AUTH_NONE);
			else if (authScheme.equalsIgnoreCase("ntlm"))
				engine.setAuthScheme(AUTH_NTLM);
			else if (authScheme.equalsIgnoreCase("negotiate"))
			{
				engine.setAuthScheme(AUTH_NEGOTIATE);
				if (!StringUtil.isEmpty(kerberoskdc))
					engine.option("KerberosKDC=" + kerberoskdc);
				if (!StringUtil.isEmpty(kerberosrealm))
					engine.option("KerberosRealm=" + kerberosrealm);
			}
		}
		if (!StringUtil.isEmpty(kerberosspn))
			engine.option("KerberosSPN=\"" + kerberosspn + "\"");
		if (!StringUtil.isEmpty(kerberostoken))
			engine.option("KerberosToken=\"" + kerberostoken + "\"");
		if (!StringUtil.isEmpty(user))
			engine.setUser(user);
		if (!StringUtil.isEmpty(password))
			engine.setPassword(password);
	}

	/**
	 * Each internalconfig entry is passed to engine.option verbatim, in the order given.
	 */
	private void loadInternalConfig(ConnectionSettings4 settings) throws ApiException2
	{
		if (settings.getCount("internalconfig") > 0)
		{
			int count = settings.getCount("internalconfig");
			for (int i = 0; i < count; i++)
			{
				engine.option(settings.getStringAt("internalconfig", i));
			}
		}
		String recordFile = settings.getString("recordtofile");
		if (!StringUtil.isEmpty(recordFile))
			engine.option("RecordToFile=\"" + recordFile + "\"");
		// The internal security API takes precedence; the managed one is enabled only when the
		// internal flag is not true.
		if (StringUtil.parseBoolean(settings.getString("UseInternalSecurityAPI"), false))
			engine.option("UseInternalSecurityAPI=true");
		else if (StringUtil.parseBoolean(settings.getString("UseManagedSecurityAPI"), false))
			engine.option("UseManagedSecurityAPI=true");

		// Turning on the platform HTTP client also forces keep-alive on.
		if (StringUtil.parseBoolean(settings.getString("UsePlatformHTTP"), false))
		{
			engine.option("UsePlatformHTTPClient=true");
			engine.option("KeepAlive=True");
		}

		if (!StringUtil.isEmpty(settings.getString("SSLEnabledProtocols")))
		{
			engine.option("SSLEnabledProtocols=" + settings.getString("SSLEnabledProtocols"));
		}
	}

	/**
	 * Lists are created only when their setting has entries, so a later call with fewer settings
	 * keeps the earlier lists. Retry rules need errorretrypath and errorretryvalue with the same
	 * non-zero count; otherwise no retry rules are built.
	 */
	private void loadErrorRules(ConnectionSettings4 settings) throws ApiException2
	{
		if (settings != null)
		{
			if (settings.getCount("errormessagepath") > 0)
			{
				errorMessagePaths = new Vector();
				for (int i = 0; i < settings.getCount("errormessagepath"); i++)
					errorMessagePaths.add(settings.getStringAt("errormessagepath", i));
			}
			if (settings.getCount("errorcodepath") > 0)
			{
				errorCodePaths = new Vector();
				for (int i = 0; i < settings.getCount("errorcodepath"); i++)
					errorCodePaths.add(settings.getStringAt("errorcodepath", i));
			}
			if ((settings.getCount("errorretrypath") > 0) && (settings.getCount("errorretryvalue") > 0)
					&& (settings.getCount("errorretrypath") == settings.getCount("errorretryvalue")))
			{
				// Match mode defaults to EQUALS; only retrymatch equal to CONTAINS, ignoring case,
				// changes it.
				String oldVal = "EQUALS";
				if ((!StringUtil.isEmpty(settings.getString("retrymatch")))
						&& (StringUtil.equalsIgnoreCase(settings.getString("retrymatch"), "CONTAINS")))
				{
					oldVal = "CONTAINS";
				}
				errorRetryRules = new Vector();
				for (int i = 0; i < settings.getCount("errorretrypath"); i++)
				{
					ConditionException cc = new ConditionException("");
					cc.setValue(settings.getStringAt("errorretrypath", i));
					cc.setElement(settings.getStringAt("errorretryvalue", i));
					// Retry limit and wait time are read with getString, so one value applies to
					// every rule whose index is below the number of entries for that setting;
					// values that do not parse become -1.
					if (settings.getCount("errormaxreqretries") > i)
					{
						cc.setStartIndex(StringUtil.parseInt(settings.getString("errormaxreqretries"), -1));
					}
					if (settings.getCount("errorretrywaittime") > i)
					{
						cc.setEndIndex(StringUtil.parseInt(settings.getString("errorretrywaittime"), -1));
					}
					cc.setOperator(oldVal);

					errorRetryRules.add(cc);
				}
			}
			if (!StringUtil.isEmpty(settings.getString("errormessageencoding")))
			{
				errorMessageEncoding = settings.getString("errormessageencoding");
			}
		}
	}

	/**
	 * Names and values are paired by index and must have equal counts, and a repeated name keeps
	 * its last value. Entries are added to the existing requestHeaders, so headers already set on
	 * this instance stay.
	 */
	private void loadHeaders(ConnectionSettings4 settings) throws ApiException2
	{
		if (settings.getCount("header:name") > 0)
		{
			int count = settings.getCount("header:name");
			if (count != settings.getCount("header:value"))
			{
				throw new XmlWriterException("Mismatch between header:name and header:value parameters");
			}
			for (int i = 0; i < count; i++)
			{
				String name = settings.getStringAt("header:name", i);
				String value = settings.getStringAt("header:value", i);
				requestHeaders.put(name, value);
			}
		}
	}

	/**
	 * A proxy is configured only when proxy_server is set and proxy_auto is not "true"; otherwise
	 * the engine's proxy settings are left as they are. proxy_port falls back to 0 when missing or
	 * unparsable.
	 */
	private void loadProxy(ConnectionSettings4 settings) throws ApiException2
	{
		String proxyAuthScheme = null;
		String proxyExceptions = null;

		String proxyServer = settings.getString("proxy_server");
		String proxyAuto = settings.getString("proxy_auto");

		if (StringUtil.isEmpty(proxyAuto))
		{
			proxyAuto = "false";
		}
		else
		{
			proxyAuto = proxyAuto.toLowerCase();
		}

		// Used when proxy_ssltype is absent; an unrecognised value leaves the engine's SSL mode
		// unchanged.
		String proxySslType = "auto";
		int proxyPort = -1;
		String proxyUser = null;
		String proxyPassword = null;
		String proxyAuthToken = null;
		if ((StringUtil.isEmpty(proxyServer)) || (proxyAuto.equals("true")))
		{
		}
		else
		{
			proxyPort = StringUtil.parseInt(settings.getString("proxy_port"), 0);
			proxyUser = settings.getString("proxy_user");
			proxyPassword = settings.getString("proxy_password");
			proxyAuthToken = settings.getString("proxy_authtoken");
			proxyAuthScheme = settings.getString("proxy_authscheme");
			proxyExceptions = settings.getString("proxy_exceptions");
			String tempSslType = settings.getString("proxy_ssltype");
			if (tempSslType != null)
			{
				proxySslType = tempSslType;
			}
		}
		if ((!StringUtil.isEmpty(proxyServer)) && (!proxyAuto.equals("true")))
		{
			engine.setProxy(proxyServer, proxyPort);
			if (!StringUtil.isEmpty(proxyAuthScheme))
			{
				if (proxyAuthScheme.equalsIgnoreCase("basic"))
					engine.setProxyAuthType(AUTH_BASIC);
				else if (proxyAuthScheme.equalsIgnoreCase("digest"))
					engine.setProxyAuthType(AUTH_DIGEST);
				else if (proxyAuthScheme.equalsIgnoreCase("proprietary"))
					engine.setProxyAuthType(AUTH_PROPRIETARY);
				else if (proxyAuthScheme.equalsIgnoreCase("none"))
					engine.setProxyAuthType(AUTH_NONE);
				else if (proxyAuthScheme.equalsIgnoreCase("ntlm"))
					engine.setProxyAuthType(AUTH_NTLM);
				else if (proxyAuthScheme.equalsIgnoreCase("negotiate"))
					engine.setProxyAuthType(AUTH_NEGOTIATE);
			}
			if (!StringUtil.isEmpty(proxyUser))
				engine.setProxyUser(proxyUser);
			if (!StringUtil.isEmpty(proxyPassword))
				engine.setProxyPassword(proxyPassword);
			if (!StringUtil.isEmpty(proxyAuthToken))
				engine.option("ProxyAuthorization=" + proxyAuthToken);
			if (proxySslType.equalsIgnoreCase("auto"))
			{
				engine.setProxySslType(PROXY_SSL_AUTO);
			}
			else if (proxySslType.equalsIgnoreCase("always"))
			{
				engine.setProxySslType(PROXY_SSL_ALWAYS);
			}
			else if (proxySslType.equalsIgnoreCase("never"))
			{
				engine.setProxySslType(PROXY_SSL_NEVER);
			}
			else if (proxySslType.equalsIgnoreCase("tunnel"))
			{
				// Tunnel mode has no named constant and is passed as 3.
				engine.setProxySslType(3);
			}
			if (!StringUtil.isEmpty(proxyExceptions))
			{
				engine.option("ProxyExceptionsList=" + proxyExceptions);
			}
		}
	}

	/**
	 * Runs only when firewall_server is set. The engine's firewall settings are reset before the
	 * new ones are applied, and the password is applied only together with a non-empty user.
	 */
	private void loadFirewall(ConnectionSettings4 settings) throws ApiException2
	{
		String firewallServer = settings.getString("firewall_server");
		if (!StringUtil.isEmpty(firewallServer))
		{
			int firewallPort = StringUtil.parseInt(settings.getString("firewall_port"), 0);
			String firewallUser = settings.getString("firewall_user");
			String firewallPassword = settings.getString("firewall_password");
			String firewallType = StringUtil.defaultIfNull(settings.getString("firewall_type"), "");
			engine.resetFirewall();
			engine.setFirewallServer(firewallServer);
			engine.setFirewallPort(firewallPort);
			if (!StringUtil.isEmpty(firewallUser))
			{
				engine.setFirewallUser(firewallUser);
				engine.setFirewallPassword(firewallPassword);
			}
			// Type names map none to 0, tunnel to 1, socks4 to 2 and socks5 to 3; an empty or
			// unknown type sets no type.
			if (firewallType.equalsIgnoreCase("none"))
				engine.setFirewallType(0);
			else if (firewallType.equalsIgnoreCase("tunnel"))
				engine.setFirewallType(1);
			else if (firewallType.equalsIgnoreCase("socks4"))
				engine.setFirewallType(2);
			else if (firewallType.equalsIgnoreCase("socks5"))
				engine.setFirewallType(3);
		}
	}

	/**
	 * Cache entry pairing a shared engine with the time it was last handed out.
	 */
	class CachedConnection
	{
		private long idleMinutes = 20L;
		private Date lastUsed;
		public DefaultBridge engine;

		public CachedConnection(DefaultBridge engine)
		{
			this.engine = engine;
			touch();
		}

		/**
		 * Elapsed time is truncated to whole minutes, so an entry expires only after more than 20
		 * full idle minutes: 20 min 59 s gives 20 and is kept, while 21 minutes is expired. Only
		 * closeConnectionsByPrefix checks this.
		 */
		public boolean isExpired()
		{
			Date now = new Date();
			long duration = (now.getTime() - lastUsed.getTime()) / 1000L / 60L;
			if (duration > idleMinutes)
			{
				return true;
			}
			return false;
		}

		/**
		 * Called on creation and on every cache hit.
		 */
		public void touch()
		{
			lastUsed = new Date();
		}
	}

	/**
	 * The verbosity setting gates the whole log block: without it logfile is ignored and send
	 * writes no log. The connection id and the sensitive parameters come from the same block.
	 */
	private void loadLogging(ConnectionSettings4 settings) throws ApiException2
	{
		String pcharset = settings.getString("charset");
		if (!StringUtil.isEmpty(pcharset))
		{
			charset = pcharset;
		}
		if (!StringUtil.isEmpty(settings.getString("verbosity")))
		{
			logFile = settings.getString("logfile");
			verbosity = StringUtil.parseInt(settings.getString("verbosity"), 1);
			hideRequestFromLog = StringUtil.parseBoolean(settings.getString("hiderequestfromlogfile"), false);
			hideResponseFromLog = StringUtil.parseBoolean(settings.getString("hideresponsefromlogfile"), false);
			connectionId = settings.getString("connectionid");
			try
			{
				// Verbosity is mapped through getLogLevel; a failing option call is ignored, so
				// logging setup cannot stop construction.
				engine.option("LogLevel=" + getLogLevel(verbosity));
			}
			catch (Exception ex)
			{
			}
			String sensitiveUrlParams = settings.getString("sensitiveurlparams");
			if (!StringUtil.isEmpty(sensitiveUrlParams))
			{
				sensitiveParams = new ArrayList<String>(Arrays.asList(StringUtil.splitParams(sensitiveUrlParams, true)));
			}
		}
		// Guarantees a non-null list for redact.
		if (sensitiveParams == null)
			sensitiveParams = new ArrayList<String>();
		testFile = settings.getString("__httptestfile");
		// Switching to a different test file restarts replay at its first entry; loading the same
		// file again keeps the shared position.
		if (!StringUtil.isEmpty(testFile))
		{
			if (!testFile.equals(currentTestFile))
				HttpRequest.resetTestCounter();
			currentTestFile = testFile;
		}
		generatedTestFile = settings.getString("__genhttptestfile");
		generatedTestFileParams = settings.getString("__genhttptestfileparams");
		// Read on every initialize and reinitialize, so each instance sets its own certificate
		// file for writeBuffer.
		sslCertFile = settings.getString("sslcert");
		if (!StringUtil.isEmpty(settings.getString("localhost")))
		{
			engine.setLocalAddress(settings.getString("localhost"));
		}
		if (!StringUtil.isEmpty(settings.getString("SSLClientCert")))
		{
			int ssltype = StringUtil.parseCertType(settings.getString("SSLClientCertType"));
			String clientCert = settings.getString("SSLClientCert");
			String clientCertPassword = StringUtil.isEmpty(settings.getString("SSLClientCertPassword")) ? ""
					: settings.getString("SSLClientCertPassword");
			String clientCertSubject = StringUtil.isEmpty(settings.getString("SSLClientCertSubject")) ? "*"
					: settings.getString("SSLClientCertSubject");
			// parseCertType returns -1 for a type it does not know, and that is rejected before
			// the engine is configured.
			if (ssltype == -1)
			{
				throw new XmlWriterException(
						"The OAuthJWTCertType value '" + settings.getString("SSLClientCertType") + "' is invalid.");
			}
			engine.setClientCert(ssltype, clientCert, clientCertPassword, clientCertSubject);
		}
	}

	/**
	 * Baseline engine options applied before any setting, so the loaders that follow can override
	 * them; the 60-second timeout here is replaced by the timeout setting in initialize.
	 */
	private void applyDefaults(ConnectionSettings4 settings) throws ApiException2
	{
		engine.setTimeout(0L);
		engine.option("SynchronizeEvents=" + "false");
		engine.option("OutBufferSize=" + "0x10100");
		engine.option("InBufferSize=" + "0x10100");
		engine.option("SSLIncludeCertChain=" + "True");
		if (StringUtil.isEmpty(settings.getString("useragent")))
		{
			engine.option("UserAgent=" + "Sample Data Provider Engine - www.sample.example - Accepts: gzip");
		}
		else
		{
			engine.option("UserAgent=" + settings.getString("useragent"));
		}
		engine.option("HTTPVersion=" + "1.1");
		engine.setFollowRedirects(true);
		engine.setRedirectMode(1);

		engine.setTimeoutSeconds(60);
	}

	/**
	 * Order matters: defaults first, then url, auth, cookies, headers, timeout, proxy, firewall,
	 * raw internalconfig options, error rules and logging.
	 */
	private void initialize(ConnectionSettings4 settings) throws ApiException2
	{
		applyDefaults(settings);
		loadUrl(settings);
		loadAuth(settings);
		// Cookie names and values are paired by index, up to the larger of the two counts.
		int count = settings.getCount("cookiename");
		if (count < settings.getCount("cookievalue"))
		{
			count = settings.getCount("cookievalue");
		}
		for (int i = 0; i < count; i++)
		{
			engine.setOption(settings.getStringAt("cookiename", i), settings.getStringAt("cookievalue", i));
		}
		loadHeaders(settings);
		// Replaces the 60 set by applyDefaults; a missing or unparsable value falls back to 60.
		engine.setTimeoutSeconds(StringUtil.parseInt(settings.getString("timeout"), 60));
		loadProxy(settings);
		loadFirewall(settings);
		loadInternalConfig(settings);
		loadErrorRules(settings);
		loadLogging(settings);
	}

	/**
	 * Used on a cache hit: the shared engine keeps its transport, auth and proxy setup, and only
	 * per-request values are reloaded.
	 */
	private void reinitialize(ConnectionSettings4 settings) throws ApiException2
	{
		loadUrl(settings);
		loadHeaders(settings);
		loadErrorRules(settings);
		loadLogging(settings);
	}

	/**
	 * Builds the request on the engine and sends it while holding the engine's lock, which
	 * serialises instances sharing a cached engine. Response fields are reset first; the relay
	 * refills cookies and status during the call, and headers and body are read back after it. Any
	 * engine failure goes to handleError, which always throws; logging, test-file recording and
	 * the optional disconnect run in finally either way.
	 */
	private void send(final String sendMethod) throws ApiException2
	{
		// Replay mode makes no network call; validateTest checks the request and serves the
		// recorded response.
		if (!StringUtil.isEmpty(testFile))
		{
			validateTest(sendMethod);
			return;
		}
		synchronized (engine)
		{
			responseText = null;
			// New tables rather than clear(), so maps handed out earlier keep the previous
			// response.
			responseCookies = new Hashtable();
			responseHeaders = new Hashtable();
			engine.setUrl(url);
			String sendMethodFinal = sendMethod;
			if (sendMethodFinal.equalsIgnoreCase("post"))
			{
				String dataformat = dataFormat;
				if ((!StringUtil.isEmpty(dataformat)) && (dataformat.equalsIgnoreCase("querystring")))
				{
					sendMethodFinal = "get";
					engine.setUrl(url + "?" + encodeForm(formParams));
				}
			}
			// Headers are joined as "Name: value" lines separated by CRLF, and the substring cuts
			// off the final CRLF; an empty value is written as two quote characters. Example:
			// {X=1} becomes "X: 1". Order follows the Hashtable's enumeration.
			if ((requestHeaders != null) && (requestHeaders.size() > 0))
			{
				StringBuffer headerString = new StringBuffer();
				Enumeration keys = requestHeaders.keys();
				while (keys.hasMoreElements())
				{
					String name = (String) keys.nextElement();
					String val = (String) requestHeaders.get(name);
					headerString.append(name);
					headerString.append(": ");
					if (StringUtil.isEmpty(val))
					{
						headerString.append("\"\"");
					}
					else
					{
						headerString.append(val);
					}
					headerString.append("\r\n");
				}
				engine.setHeaders(headerString.toString().substring(0, headerString.length() - 2));
			}
			else
			{
				// With no headers an empty string is set, instead of leaving the engine's previous
				// header value in place.
				engine.setHeaders("");
			}
			// Byte bodies take precedence over the text body; the text is encoded with the
			// instance charset.
			byte[] postBytes = requestBodyBytes != null ? requestBodyBytes : StringUtil.toBytes(requestBody, charset);
			if (sendMethodFinal.equalsIgnoreCase("patch"))
			{
				engine.setMethod("PATCH");
				engine.setRequestBody(postBytes);
			}
			else if (sendMethodFinal.equalsIgnoreCase("put"))
			{
				engine.setMethod("PUT");
				engine.setRequestBody(postBytes);
			}
			else if (sendMethodFinal.equalsIgnoreCase("post"))
			{
				String dataformat = dataFormat;
				if (dataformat.equalsIgnoreCase("querystring"))
				{
					engine.setUrl(url + "?" + encodeForm(formParams));
					engine.setMethod("GET");
				}
				else if (dataformat.equalsIgnoreCase("multipartformdata"))
				{
					if (StringUtil.isEmpty(boundary))
					{
						generateBoundary();
					}
					engine.setMethod("POST");
					engine.setContentType("multipart/form-data; boundary=\"" + boundary + "\"");
					// Multipart body: "--boundary", then each form part, which ends with the
					// boundary, then "--" to close. Example with field a=1 and boundary B:
					// "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\n1\r\n--B--".
					byte[] formBytes = resizeBytes(new byte[0], boundaryBytes.length);
					copyBytes(boundaryBytes, formBytes, 0);
					if ((formParams != null) && (formParams.size() > 0))
					{
						byte[] fbbytes = StringUtil.toBytes(buildFormBody(formParams), charset);
						int len = formBytes.length;
						formBytes = resizeBytes(formBytes, formBytes.length + fbbytes.length);
						copyBytes(fbbytes, formBytes, len);
					}
					int idx = formBytes.length;
					formBytes = resizeBytes(formBytes, idx + 2);
					copyBytes(new byte[] { 45, 45 }, formBytes, idx);
					engine.setRequestBody(formBytes);
				}
				else
				{
					engine.setMethod("POST");
					// An empty body falls back to the URL-encoded form, and the form content type
					// is set only when none was given, so a caller's content type is kept.
					if ((postBytes == null) || (postBytes.length == 0))
					{
						postBytes = StringUtil.toBytes(encodeForm(formParams), charset);
					}
					if (StringUtil.isEmpty(engine.getContentType()))
					{
						engine.setContentType("application/x-www-form-urlencoded");
					}
					engine.setRequestBody(postBytes);
				}
			}
			else if (sendMethodFinal.equalsIgnoreCase("get"))
			{
				// Only get sends the Accept value.
				engine.setAccept(accept);
				engine.setMethod("GET");
				engine.setRequestBody(postBytes);
			}
			else if (sendMethodFinal.equalsIgnoreCase("delete"))
			{
				engine.setMethod("DELETE");
				engine.setRequestBody(postBytes);
			}
			else if (sendMethodFinal.equalsIgnoreCase("upload"))
			{
				// Upload uses the same layout as a multipart post, but appends the file parts from
				// uploadBytes after the form fields and before the closing "--".
				if (StringUtil.isEmpty(boundary))
				{
					generateBoundary();
				}
				engine.setMethod("POST");
				engine.setContentType("multipart/form-data; boundary=\"" + boundary + "\"");
				byte[] formBytes = resizeBytes(new byte[0], boundaryBytes.length);
				copyBytes(boundaryBytes, formBytes, 0);
				if ((formParams != null) && (formParams.size() > 0))
				{
					byte[] fbbytes = StringUtil.toBytes(buildFormBody(formParams), charset);
					int len = formBytes.length;
					formBytes = resizeBytes(formBytes, formBytes.length + fbbytes.length);
					copyBytes(fbbytes, formBytes, len);
				}
				if ((uploadBytes != null) && (uploadBytes.length > 0))
				{
					int len = formBytes.length;
					formBytes = resizeBytes(formBytes, formBytes.length + uploadBytes.length);
					copyBytes(uploadBytes, formBytes, len);
				}
				int idx = formBytes.length;
				formBytes = resizeBytes(formBytes, idx + 2);
				copyBytes(new byte[] { 45, 45 }, formBytes, idx);
				engine.setRequestBody(formBytes);
			}
			boolean error = false;
			String tempURL = engine.getRequestUrl();
			try
			{
				// The timeout set on the instance is applied to the engine just before dispatch.
				engine.setTimeout(timeout);
				if (!StringUtil.isEmpty(logFile))
				{
					// The URL is logged with sensitive parameters redacted.
					String redactUrl = redact(engine.getRequestUrl());
					if (!StringUtil.isEmpty(connectionId))
					{
						SharedLogWriter.find(logFile).logWithArgs(2, "[Connection: {0}]\t[Request] {1} {2}",
								new String[] { connectionId, sendMethodFinal.toUpperCase(), redactUrl });
					}
					else
					{
						SharedLogWriter.find(logFile).logWithArgs(2, "[Request] {0} {1}",
								new String[] { sendMethodFinal.toUpperCase(), redactUrl });
					}
				}
				// Only get, head and put have their own engine calls; post, patch, delete, upload
				// and any other name go through sendPost with the method set above.
				if (sendMethodFinal.equalsIgnoreCase("get"))
				{
					engine.sendGet(engine.getRequestUrl());
				}
				else if (sendMethodFinal.equalsIgnoreCase("head"))
				{
					engine.sendHead(engine.getRequestUrl());
				}
				else if (sendMethodFinal.equalsIgnoreCase("put"))
				{
					engine.sendPut(engine.getRequestUrl());
				}
				else
				{
					engine.sendPost(engine.getRequestUrl());
				}
				// Raw bytes are kept; decoding waits until getResponseText is called.
				responseBytes = engine.getResponseBody();
				parseResponseHeaders();
			}
			catch (Exception e)
			{
				// handleError always throws, so this catch never leads to a normal return.
				String errorMessage = StringUtil.describe(e);
				error = true;

				handleError(errorMessage, true);
			}
			finally
			{
				// The log gets a level-2 summary of request and response, then level-3 detail
				// blocks with headers and bodies.
				if (!StringUtil.isEmpty(logFile))
				{
					if (!StringUtil.isEmpty(connectionId))
					{
						SharedLogWriter.find(logFile).logWithArgs(2,
								"[Connection: {0}]\t[Response] {1}, {2} Bytes Transferred",
								new String[] { connectionId, engine.getStatusLine(), engine.option("BytesTransferred") });
					}
					else
					{
						SharedLogWriter.find(logFile).logWithArgs(2, "[Response] {0}, {1} Bytes Transferred",
								new String[] { engine.getStatusLine(), engine.option("BytesTransferred") });
					}
					StringBuilder logBuffer = new StringBuilder();
					if (!StringUtil.isEmpty(connectionId))
					{
						logBuffer.append("[Connection: ").append(connectionId).append("]\t");
					}
					logBuffer.append("[Request]\r\n[HTTP Headers]\r\n");
					logBuffer.append("HTTP Auth Scheme: ").append(engine.getAuthScheme());
					logBuffer.append("\r\nUser: ").append(engine.getUser());
					// The password is masked before it is logged.
					logBuffer.append("\r\nPassword: ").append(StringUtil.mask(engine.getPassword(), ".", "*"))
							.append("\r\n");
					// Scheme 4 (AUTH_NTLM) with no user and no password means cached credentials
					// are used; a 401 in that case gets an extra note.
					if ((engine.getAuthScheme() == 4) && (StringUtil.isEmpty(engine.getUser()))
							&& (StringUtil.isEmpty(engine.getPassword())))
					{
						logBuffer.append(
								"NTLM: User and password were not specified, using credentials from the credential cache.")
								.append("\r\n");
						if (statusCode == 401)
						{
							logBuffer.append(
									"NTLM: The server requested authentication but credentials were not specified and none were found in credential cache.")
									.append("\r\n");
						}
					}
					// Scheme 5 is AUTH_NEGOTIATE; the engine's Kerberos log is appended.
					if (engine.getAuthScheme() == 5)
					{
						logBuffer.append("\r\nKerberos: ").append(engine.option("KerberosLog")).append("\r\n");
					}
					logBuffer.append(redact(engine.option("SentHeaders")));
					if (verbosity >= 1)
					{
						byte[] bytesToLog = engine.getRequestBytes();
						if (bytesToLog != null)
						{
							// hideRequestFromLog replaces the body with a notice; otherwise
							// formatOutput chooses redactSensitive with redactAllValues true
							// instead of masking only the sensitive parameters.
							if (hideRequestFromLog)
							{
								logBuffer.append("Request may contain sensitive data and has been redacted.");
							}
							else
							{
								logBuffer.append(formatOutput ? redactSensitive(
										StringUtil.bytesToText(bytesToLog), true)
										: redact(StringUtil.bytesToText(bytesToLog)));
							}
						}
					}
					logBuffer.append("\r\n");
					SharedLogWriter.find(logFile).log(3, logBuffer.toString());
					logBuffer.setLength(0);
					if (!StringUtil.isEmpty(connectionId))
					{
						logBuffer.append("[Connection: " + connectionId + "]\t");
					}
					logBuffer.append("[Response]\r\n[HTTP Headers]\r\n").append(engine.getStatusLine()).append("\r\n")
							.append(engine.getResponseHeaders());

					// The response body is left out when hideResponseFromLog is set or verbosity
					// is below 1.
					if ((verbosity >= 1) && (!hideResponseFromLog))
					{
						byte[] bytesToLog = engine.getResponseBody();
						if (bytesToLog != null)
						{
							logBuffer.append(redact(StringUtil.bytesToText(bytesToLog)));
						}
					}
					SharedLogWriter.find(logFile).log(3, logBuffer.toString());
				}
				// Recording runs in finally, so failing exchanges are recorded as well.
				if (!StringUtil.isEmpty(generatedTestFile))
				{
					writeTestFile(engine, sendMethodFinal);
				}
				// Only an engine exception triggers the disconnect, and only when
				// disconnectOnError is set.
				if ((error) && (disconnectOnError))
				{
					engine.disconnect();
				}
			}
		}
	}

	/**
	 * Always ends in an exception. With raiseErrors on, gateway timeout, bad gateway, 429, the
	 * 32000 not-connected case and IGNORED_ERRORS matches become ConditionException. customErrors
	 * are checked next whatever raiseErrors is, and anything else is formatted from the response
	 * body and error rules into an XmlWriterException.
	 */
	private void handleError(String errorMessage, boolean setResponseText) throws ApiException2
	{
		if (raiseErrors) // check raiseErrors
		{

			// statusCode holds whatever the relay last recorded, so it may come from the status
			// line or from a log entry.
			if (statusCode == 504 /* Gateway Timeout */)
			{
				throw new ConditionException("504", "Gateway Timeout");
			}
			else if (statusCode == 502 /* Bad Gateway */)
			{
				throw new ConditionException("502", "Bad Gateway");
			}
			else if (statusCode == 429 /* Too Many Request */)
			{
				throw new ConditionException("429", errorMessage);
			}
			else if ((errorMessage.equals("Action impossible while not connected."))
					&& (statusDescription.equals("Could not establish connection."))
					&& (statusCode == 32000))
			{
				// The not-connected case needs all three: the engine message, the status text and
				// the code 32000 set through the relay.
				throw new ConditionException(statusCode + "", statusDescription);
			}
			else
			{
				for (String ignoredError : IGNORED_ERRORS)
				{
					if (errorMessage.contains(ignoredError))
					{
						throw new ConditionException(statusCode + "", errorMessage);
					}
				}
			}
		} // end raiseErrors check

		for (String err : customErrors)
		{
			if (errorMessage.contains(err))
			{
				throw new ConditionException(statusCode + "", errorMessage);
			}
		}

		// From send the body is decoded from the engine; validateTest passes false so that its
		// recorded responseText is used instead.
		if (setResponseText)
		{
			responseText = StringUtil.decode(engine.getResponseBody(), charset);
		}
		// The errormessageencoding setting, when present, overrides the response content type, and
		// "500" is passed as the default code.
		String response = ErrorMessageFormatter.format(responseText,
				(!StringUtil.isEmpty(errorMessageEncoding)) ? errorMessageEncoding : getContentType(), "500",
				errorMessage, errorMessagePaths, errorCodePaths, errorRetryRules);
		throw new XmlWriterException(response);
	}

	/**
	 * Runs only while the table is empty, so repeated calls are cheap and each send rebuilds it.
	 * Each line is split at the first ": ", so "Content-Type: text/html" gives key "content-type"
	 * and value "text/html"; lines without ": ", such as the status line, are skipped.
	 */
	private void parseResponseHeaders()
	{
		if ((responseHeaders.size() == 0) && (!StringUtil.isEmpty(engine.getResponseHeaders())))
		{
			String[] headerLines = StringUtil.split(engine.getResponseHeaders(), "\r\n");
			for (int i = 0; i < headerLines.length; i++)
			{
				String currentLine = headerLines[i];
				if (currentLine.indexOf(": ") > -1)
				{
					String value = currentLine.substring(currentLine.indexOf(": ") + 2);
					String key = currentLine.substring(0, currentLine.indexOf(": "));
					if (!key.equalsIgnoreCase("Set-Cookie"))
					{
						responseHeaders.put(key.toLowerCase(), value);
					}
				}
			}
		}
	}

	/**
	 * Masks only the configured sensitive parameters.
	 */
	private String redact(String logmessage)
	{
		return redactSensitive(logmessage, false);
	}

	/**
	 * Works on a copy of sensitiveParams and passes the engine's current content type to
	 * StringUtil.applyRedaction.
	 */
	private String redactSensitive(String logmessage, boolean redactAllValues)
	{
		ArrayList sensitives = new ArrayList();
		sensitives.addAll(sensitiveParams);
		return StringUtil.applyRedaction(sensitives, logmessage, engine.getContentType(), redactAllValues);
	}

	/**
	 * The boundary embeds the current time in milliseconds; boundaryBytes carries the leading "--"
	 * used at each part delimiter.
	 */
	private void generateBoundary() throws ApiException2
	{
		boundary = "####Sample.IHttpService." + new Date().getTime() + ".Sample.IHttpService####";
		boundaryBytes = StringUtil.toBytes("--" + boundary, charset);
	}

	// Appends the current request and response to the generated test file.
	private void writeTestFile(DefaultBridge engine, String method) throws ApiException2
	{
		// Line numbers in the file are 1-based. The existing text is copied line by line, and the
		// entry at the end of its NextData chain gets a NextData pointing at the new entry, which
		// is placed at line count + 3, after two blank lines.
		int i = 0;
		int nextData = 1;
		int len = 0;
		String fcontents = "";
		boolean exists = new File(generatedTestFile).exists();
		if (exists)
		{
			fcontents = StringUtil.readFile(generatedTestFile);
		}
		String delim = "\r\n";
		// An existing file with no line break at all is left unchanged and nothing is recorded; a
		// new file uses CRLF.
		if (fcontents.indexOf("\r\n") <= -1)
		{
			if (fcontents.indexOf("\n") > -1)
				delim = "\n";
			else if (exists)
				return;
		}
		i = 1;
		nextData = 1;
		String[] tempLines = new String[0];
		if (exists)
			tempLines = StringUtil.split(fcontents, delim);
		StringBuilder contents = new StringBuilder();
		for (String line : tempLines)
		{
			if (i == nextData)
			{
				String[] params = StringUtil.split(line, "|");
				for (String param : params)
				{
					if (param.trim().toLowerCase().startsWith("nextdata="))
						nextData = StringUtil.toInt(param.trim().substring(9));
				}
			}
			if (i == nextData)
				contents.append(line + " | NextData=" + (tempLines.length + 3)).append(delim);
			else
			{
				contents.append(line).append(delim);
			}
			i++;
		}
		boolean containsStatusCode = false;
		boolean containsResponseHeaders = false;
		boolean containsResponseLines = false;
		boolean containsRequestLines = false;
		boolean containsValidateURL = false;
		boolean containsValidateHTTPMethod = false;
		boolean containsIgnoreOrder = false;
		boolean containsCaseInsensitive = false;
		boolean containsEncodeRequest = false;
		boolean containsEncodeResponse = false;

		String[] fileParams = new String[0];
		if (!StringUtil.isEmpty(generatedTestFileParams))
			fileParams = StringUtil.split(generatedTestFileParams.toLowerCase(), ",");
		// With no params both request and response lines are recorded; naming any param records
		// only what is named.
		if (fileParams.length == 0)
		{
			containsRequestLines = true;
			containsResponseLines = true;
		}
		for (String param : fileParams)
		{
			if (param.equals("statuscode"))
			{
				containsStatusCode = true;
			}
			else if (param.equals("responseheaders"))
			{
				containsResponseHeaders = true;
			}
			else if (param.equals("responselines"))
			{
				containsResponseLines = true;
			}
			else if (param.equals("requestlines"))
			{
				containsRequestLines = true;
			}
			else if (param.equals("validateurl"))
			{
				containsValidateURL = true;
			}
			else if (param.equals("validatehttpmethod"))
			{
				containsValidateHTTPMethod = true;
			}
			else if (param.equals("ignoreorder"))
			{
				containsIgnoreOrder = true;
			}
			else if (param.equals("caseinsensitive"))
			{
				containsCaseInsensitive = true;
			}
			else if (param.equals("encoderequest"))
			{
				containsEncodeRequest = true;
			}
			else if (param.equals("encoderesponse"))
			{
				containsEncodeResponse = true;
			}
			else if (!StringUtil.isEmpty(param))
			{
				// An unknown name stops recording before the file is touched.
				throw new XmlWriterException("Unknown GenerateHTTPTestFileParam: " + param);
			}
		}
		StringBuilder params = new StringBuilder();
		StringBuilder data = new StringBuilder();

		// i is now the line number of the new parameter line: line count + 3 for an existing file,
		// or 1 for a new one. Each data block below is preceded by a blank line, hence the i += 2
		// before each range.
		if (exists)
		{
			i += 2;
		}
		if (containsValidateHTTPMethod)
		{
			if (params.length() > 0)
			{
				params.append(" | ");
			}
			params.append("ValidateHTTPMethod=").append(method.toUpperCase());
		}
		if (containsRequestLines)
		{
			String requests_str = null;
			if (containsEncodeRequest)
			{
				if (requestBodyBytes != null)
				{
					requests_str = StringUtil.encodeBase64(requestBodyBytes);
				}
				else
				{
					requests_str = StringUtil.encodeBase64Text(requestBody);
				}
			}
			else
			{
				requests_str = StringUtil.decode(requestBodyBytes, charset);
				if (StringUtil.isEmpty(requests_str))
					requests_str = requestBody;
			}
			// Example for a new file: a two-line body gives RequestLines=3,4 and leaves i at 4 for
			// the next block.
			if ((StringUtil.defaultIfNull(requests_str, "").trim().length() > 0) && (!hideRequestFromLog))
			{
				i += 2;
				if (params.length() > 0)
				{
					params.append(" | ");
				}
				String[] lines = StringUtil.splitTokens(StringUtil.defaultIfNull(requests_str, ""), false, delim,
						false);
				len = lines.length - 1;
				params.append("RequestLines=").append(i).append(",").append(i + len);
				data.append(delim + delim).append(StringUtil.defaultIfNull(requests_str, ""));
				i += len;
				// The type is chosen from the first non-blank character, "<" for XML and "{" for
				// JSON, otherwise TEXT; validateTest uses it to pick the comparison.
				String request_type = "TEXT";
				if (StringUtil.defaultIfNull(requests_str, "").trim().startsWith("<"))
				{
					request_type = "XML";
				}
				else if (StringUtil.defaultIfNull(requests_str, "").trim().startsWith("{"))
				{
					request_type = "JSON";
				}
				if (params.length() > 0)
				{
					params.append(" | ");
				}
				params.append("ValidateRequest=").append(request_type);
				if (containsEncodeRequest)
				{
					params.append(" | ");
					params.append("EncodeRequest");
				}
			}
			else
			{
				if (params.length() > 0)
				{
					params.append(" | ");
				}
				// -1,-1 records that there was no request body or that it was hidden, so replay
				// skips the request comparison.
				params.append("RequestLines=-1,-1");
			}
		}
		if (containsStatusCode)
		{
			// Takes the second space-separated field, so "HTTP/1.1 404 Not Found" records
			// StatusCode=404.
			String[] fields = StringUtil.splitTokens(engine.getStatusLine(), true, " ");
			if (fields.length >= 2)
			{
				if (params.length() > 0)
				{
					params.append(" | ");
				}
				params.append("StatusCode=").append(fields[1]);
			}
		}
		if ((containsResponseHeaders) && (!hideResponseFromLog))
		{
			i += 2;
			if (params.length() > 0)
			{
				params.append(" | ");
			}
			String response_headers = engine.getResponseHeaders().trim();
			String[] headers = StringUtil.split(response_headers, delim);
			len = headers.length - 1;
			params.append("ResponseHeaders=").append(i).append(",").append(i + len);
			data.append(delim + delim).append(response_headers);
			i += len;
		}
		if ((containsResponseLines) && (!hideResponseFromLog))
		{
			i += 2;
			if (params.length() > 0)
			{
				params.append(" | ");
			}
			String response_str = null;
			if (containsEncodeResponse)
			{
				response_str = StringUtil.encodeBase64(engine.getResponseBody());
			}
			else
			{
				response_str = StringUtil.bytesToText(engine.getResponseBody());
			}
			String[] lines = StringUtil.split(response_str, delim);
			len = lines.length - 1;
			params.append("ResponseLines=").append(i).append(",").append(i + len);
			if (containsEncodeResponse)
			{
				params.append(" | ");
				params.append("EncodeResponse");
			}
			data.append(delim + delim).append(response_str);
			i += len;
		}
		if (containsIgnoreOrder)
		{
			if (params.length() > 0)
			{
				params.append(" | ");
			}
			params.append("IgnoreOrder");
		}
		if (containsCaseInsensitive)
		{
			if (params.length() > 0)
			{
				params.append(" | ");
			}
			params.append("CaseInsensitive");
		}
		if (containsValidateURL)
		{
			if (params.length() > 0)
			{
				params.append(" | ");
			}
			// "|" separates fields, so it is escaped as %7C; validateTest turns it back.
			params.append("ValidateURL=").append(StringUtil.replace(engine.getRequestUrl(), "|", "%7C"));
		}
		if (exists)
		{
			contents.append(delim + delim);
		}
		contents.append(params.toString()).append(data.toString());
		// The whole file is rewritten with the old lines, the updated tail pointer and the new
		// entry.
		StringUtil.deleteFile(generatedTestFile);
		StringUtil.writeFile(contents.toString(), generatedTestFile);
	}

	// Checks the request against the test file and serves its recorded response instead of sending.
	private void validateTest(String sendMethod) throws ApiException2
	{
		String delim = "";

		String fcontents = StringUtil.readFile(testFile);

		delim = "\r\n";
		if (fcontents.indexOf("\r\n") <= -1)
		{
			if (fcontents.indexOf("\n") > -1)
				delim = "\n";
			else
			{
				// A file without line breaks yields no parameters, so no checks run and the
				// response is empty.
				delim = "";
			}
		}
		String validateRequest = "xml";
		int startInput = -1;
		int endInput = -1;
		int startOutput = -1;
		int endOutput = -1;
		int startHeaders = -1;
		int endHeaders = -1;

		String statusCode = "";
		String validateURL = "";
		String validateHTTPMethod = "";

		boolean caseInsensitive = false;
		boolean ignoreOrder = false;
		boolean encodeRequest = false;
		boolean encodeResponse = false;

		String[] lines = StringUtil.splitTokens(fcontents, false, delim, false);

		try
		{
			if (delim.length() > 0)
			{
				int i = 0;
				int count = 0;
				String[] parts = null;

				// follow the NextData chain to the entry for the current request
				while (true)
				{
					if (i >= lines.length)
					{
						throw new XmlWriterException("The working line: " + i + " is greater than file lines.");
					}
					parts = StringUtil.split(lines[i], "|");
					for (int j = 0; j < parts.length; j++)
					{
						parts[j] = StringUtil.replace(parts[j], "%7C", "|");
					}

					// Stops at the wanted entry, at the first entry when the counter is 0, or at
					// an entry with no onward link.
					if ((testFileCounter <= 0) || (count == testFileCounter) || (!lines[i].toLowerCase().contains("nextdata="))) {
						break;
					}
					
					for (String part : parts)
					{
						if (part.trim().toLowerCase().startsWith("nextdata="))
						{
							// NextData is 1-based, while lines is 0-based.
							i = StringUtil.toInt(part.trim().substring(9)) - 1;
							count++;
							break;
						}
					}
				}
				
				if ((count != testFileCounter) || (!lines[i].toLowerCase().contains("nextdata=")))
					resetTestCounter();
				else {
					testFileCounter++;
				}

				for (int j = 0; j < parts.length; j++)
				{
					parts[j] = parts[j].trim();
					if (parts[j].toLowerCase().startsWith("requestlines="))
					{
						parts[j] = parts[j].substring("requestlines=".length());
						// A range needs a comma that is not its first character: "3,4" gives start
						// 3 and end 4.
						if ((parts[j].indexOf(",") > 0) && (parts[j].indexOf(",") < parts[j].length()))
						{
							startInput = StringUtil.toInt(parts[j].substring(0, parts[j].indexOf(",")));
							endInput = StringUtil.toInt(parts[j].substring(parts[j].indexOf(",") + 1));
						}
					}
					else if (parts[j].toLowerCase().startsWith("responselines="))
					{
						parts[j] = parts[j].substring("responselines=".length());
						if ((parts[j].indexOf(",") > 0) && (parts[j].indexOf(",") < parts[j].length()))
						{
							startOutput = StringUtil.toInt(parts[j].substring(0, parts[j].indexOf(",")));
							endOutput = StringUtil.toInt(parts[j].substring(parts[j].indexOf(",") + 1));
						}
					}
					else if (parts[j].toLowerCase().startsWith("responseheaders="))
					{
						parts[j] = parts[j].substring("responseheaders=".length());
						if ((parts[j].indexOf(",") > 0) && (parts[j].indexOf(",") < parts[j].length()))
						{
							startHeaders = StringUtil.toInt(parts[j].substring(0, parts[j].indexOf(",")));
							endHeaders = StringUtil.toInt(parts[j].substring(parts[j].indexOf(",") + 1));
						}
					}
					else if (parts[j].toLowerCase().startsWith("validaterequest="))
					{
						validateRequest = parts[j].substring("validaterequest=".length());
					}
					else if (parts[j].toLowerCase().equals("caseinsensitive"))
					{
						caseInsensitive = true;
					}
					else if (parts[j].toLowerCase().equals("ignoreorder"))
					{
						ignoreOrder = true;
					}
					else if (parts[j].toLowerCase().equals("encoderequest"))
					{
						encodeRequest = true;
					}
					else if (parts[j].toLowerCase().equals("encoderesponse"))
					{
						encodeResponse = true;
					}
					else if (parts[j].toLowerCase().startsWith("statuscode="))
					{
						statusCode = parts[j].substring("statuscode=".length());
					}
					else if (parts[j].toLowerCase().startsWith("validateurl="))
					{
						validateURL = parts[j].substring("validateurl=".length());
					}
					else if (parts[j].toLowerCase().startsWith("validatehttpmethod="))
					{
						validateHTTPMethod = parts[j].substring("validatehttpmethod=".length());
					}
				}

			}

			StringBuilder requestString = new StringBuilder();
			StringBuilder responseString = new StringBuilder();

			boolean requestAssigned = false;

			// URL check that ignores query order: the base parts must match after URL-decoding,
			// the parameter counts must match, and every decoded parameter from the recorded URL
			// must appear in the current url.
			if (!StringUtil.isEmpty(validateURL))
			{
				Vector submittedParams = new Vector();
				Vector expectedParams = new Vector();
				String urlSubmitted = validateURL;
				String urlExpected = url;

				if ((validateURL.indexOf('?') > 0) && (validateURL.length() > validateURL.indexOf('?')))
				{
					submittedParams = StringUtil.toVector(StringUtil.split(validateURL.substring(validateURL.indexOf('?') + 1), "&"));

					for (int i = 0; i < submittedParams.size(); i++)
					{
						submittedParams.set(i, StringUtil.decodeUrl((String) submittedParams.get(i)));
					}

					urlSubmitted = validateURL.substring(0, validateURL.indexOf('?'));
				}

				if ((url.indexOf('?') > 0) && (url.length() > url.indexOf('?')))
				{
					expectedParams = StringUtil.toVector(StringUtil.split(url.substring(url.indexOf('?') + 1), "&"));

					for (int i = 0; i < expectedParams.size(); i++)
					{
						expectedParams.set(i, StringUtil.decodeUrl((String) expectedParams.get(i)));
					}

					urlExpected = url.substring(0, url.indexOf('?'));
				}

				if (!StringUtil.decodeUrl(urlExpected).equals(StringUtil.decodeUrl(urlSubmitted)))
				{
					throw new XmlWriterException("The submitted url does not match the expected url.\r\nSubmitted " + url + ".\r\nExpected " + validateURL);
				}

				if (expectedParams.size() != submittedParams.size())
				{
					throw new XmlWriterException("The number of submitted parameters does not match the expected parameters.\r\nSubmitted " + url + ".\r\nExpected " + validateURL);
				}
				else
				{
					StringBuilder sb = new StringBuilder();

					for (int i = 0; i < submittedParams.size(); i++)
					{
						if (!expectedParams.contains(submittedParams.get(i)))
						{
							sb.append((sb.length() > 0 ? "&" : "") + (String) submittedParams.get(i));
						}
					}

					if (sb.length() > 0)
					{
						throw new XmlWriterException("The submitted parameters do not match the expected parameters.\r\nMissing parameters include " + sb.toString() + ".");
					}
				}
			}

			// Method names compare case-insensitively, so a recorded GET matches send("get").
			if ((!StringUtil.isEmpty(validateHTTPMethod)) && (!validateHTTPMethod.equalsIgnoreCase(sendMethod)))
			{
				throw new XmlWriterException("The submitted method does not match the expected method. Submitted " + sendMethod + ". Expected " + validateHTTPMethod + ".");
			}

			// A range is valid when start is at least 1, end is not below start and end does not
			// pass the last line. The lines are copied with CRLF after each one.
			if ((endInput > -1) || (startInput > -1))
			{
				requestAssigned = true;
				if (((endInput <= startInput - 1) || (startInput - 1 <= -1)) || (endInput > lines.length))
				{
					throw new XmlWriterException("There is a problem with the test. Please make sure the RequestLines are set properly.");
				}
				for (int i = startInput - 1; i < endInput; i++)
				{
					requestString.append(lines[i] + "\r\n");
				}
			}
			if ((endHeaders > -1) || (startHeaders > -1))
			{
				if (((endHeaders <= startHeaders - 1) || (startHeaders - 1 <= -1)) || (endHeaders > lines.length))
				{
					throw new XmlWriterException("There is a problem with the test. Please make sure the ResponseHeaders are set properly.");
				}
				// Headers must be "key: value" lines; a line without ": " makes substring throw,
				// which is reported as a malformed header list. Each header goes to both the local
				// table and the engine.
				for (int i = startHeaders - 1; i < endHeaders;)
				{
					String line = lines[i];
					try
					{
						String key = line.substring(0, line.indexOf(": "));
						String value = line.substring(line.indexOf(": ") + 2);
						responseHeaders.put(key.toLowerCase(), value);
						engine.setResponseHeader(key.toLowerCase(), value);
						i++;
					}
					catch (Exception e2)
					{
						throw new XmlWriterException("There is a problem with the test. Please make sure the ResponseHeaders are specified properly.");
					}
				}
			}
			if ((endOutput > -1) || (startOutput > -1))
			{
				if (((endOutput <= startOutput - 1) || (startOutput - 1 <= -1)) || (endOutput > lines.length))
				{
					throw new XmlWriterException("There is a problem with the test. Please make sure the ResponseLines are set properly.");
				}
				for (int i = startOutput - 1; i < endOutput; i++)
				{
					responseString.append(lines[i] + "\r\n");
				}
			}
			String requests = requestString.toString();

			if (requestAssigned)
			{
				// When the entry expects a request, a missing body is an error before any
				// comparison.
				if ((StringUtil.isEmpty(requestBody)) && (requestBodyBytes == null))
				{
					throw new XmlWriterException("Component failed to submit postdata when postdata was expected.");
				}
				// "url" decodes both sides and then compares them as text.
				if (validateRequest.toLowerCase().equals("url"))
				{
					requests = StringUtil.decodeUrl(requests.trim());
					requestBody = StringUtil.decodeUrl(requestBody.trim());
					validateRequest = "text";
				}
				// XML bodies are parsed into trees and compared node by node from the root.
				if (validateRequest.toLowerCase().equals("xml"))
				{
					ObjectFacade myRequest = new ObjectFacade();
					ObjectFacade requestTest = new ObjectFacade();

					myRequest.resolveName("ResolveXPathOnSet=false");
					requestTest.resolveName("ResolveXPathOnSet=false");

					myRequest.applySetting(requestBody);
					requestTest.applySetting(requests);

					myRequest.setSubject("/[1]");
					requestTest.setSubject("/[1]");

					validateXmlNodes(myRequest, requestTest, caseInsensitive, ignoreOrder);
				}
				else if (validateRequest.toLowerCase().equals("json"))
				{
					JsonReader myRequest = new JsonReader();
					JsonReader requestTest = new JsonReader();

					myRequest.parse(requestBody);
					requestTest.parse(requests);

					myRequest.setPath("/");
					requestTest.setPath("/");

					validateJsonNodes(myRequest, requestTest, caseInsensitive, ignoreOrder);
				}
				else if (validateRequest.toLowerCase().equals("ndjson"))
				{
					// NDJSON is split on newlines; the line counts must be equal, and each line
					// must parse and match as JSON.
					String[] requestSplit = StringUtil.splitTokens(requestBody, true, "\n");

					String[] testRequestSplit = StringUtil.splitTokens(requests, true, "\n");

					if (requestSplit.length != testRequestSplit.length)
					{
						throw new XmlWriterException("Unable to validate NDJSON request.  The number of submitted lines does not match the number of lines in the file.");
					}

					for (int i = 0; i < requestSplit.length; i++)
					{
						JsonReader myRequest = new JsonReader();
						JsonReader requestTest = new JsonReader();

						myRequest.parse(requestSplit[i]);
						requestTest.parse(testRequestSplit[i]);

						myRequest.setPath("/");
						requestTest.setPath("/");

						validateJsonNodes(myRequest, requestTest, caseInsensitive, ignoreOrder);
					}
				}
				else if (validateRequest.toLowerCase().equals("text"))
				{
					String submittedText = null;

					// With EncodeRequest the submitted body is base64-encoded so it can be
					// compared with the recorded base64 text.
					if (encodeRequest)
					{
						if (requestBodyBytes != null)
						{
							submittedText = StringUtil.encodeBase64(requestBodyBytes);
						}
						else
						{
							submittedText = StringUtil.encodeBase64Text(requestBody.trim());
						}
					}
					else
					{
						submittedText = StringUtil.decode(requestBodyBytes, charset);
						if (StringUtil.isEmpty(submittedText))
							submittedText = requestBody.trim();
					}
					// The submitted text must equal the recorded text after trimming.
					if (!requests.trim().equals(submittedText))
					{
						throw new XmlWriterException("The submitted request text does not match the expected request text.\r\nSubmitted: " + submittedText + ".\r\nExpected: " + requests.trim());
					}
				}
				else
				{
					throw new XmlWriterException("Unable to validate a request of type " + validateRequest + ". Only XML, JSON, NDJSON, and TEXT are currently supported.");
				}
			}
			// The recorded response lines, each followed by CRLF, become the response;
			// EncodeResponse picks StringUtil.encodeBytes instead of a plain conversion.
			responseText = responseString.toString();
			if (encodeResponse)
			{
				responseBytes = StringUtil.encodeBytes(responseText);
			}
			else
			{
				responseBytes = StringUtil.toBytes(responseText);
			}

			// A listener receives the response in chunks of at most 1024 bytes, followed by
			// setLevel(1). Example: 2500 bytes arrive as 1024, 1024 and 452.
			if (eventHandler != null)
			{
				byte[] content = null;
				int index = 0;
				int charcount = 1024;
				int max = responseBytes.length;
				while (index < max)
				{
					int spos = index;
					index += (index + charcount < max) ? charcount : max - index;
					content = new byte[index - spos];
					for (int i = 0; i < content.length; i++)
					{
						content[i] = responseBytes[(spos + i)];
					}
					eventHandler.writeRecord(1, index - spos, 10, content);
				}
				eventHandler.setLevel(1);
			}
			// A recorded non-2xx code goes through handleError without touching responseText, so
			// error formatting uses the recorded body. A code that does not parse becomes 200.
			if (!StringUtil.isEmpty(statusCode))
			{
				this.statusCode = StringUtil.parseInt(statusCode, 200);
				if (!statusCode.startsWith("2"))
				{
					handleError("HTTP protocol error: " + statusCode, false);
				}
			}
		}
		catch (Exception e)
		{
			// Any failure, including the mismatch exceptions above and those from handleError,
			// resets replay to the first entry and is rethrown as ApiException2 with the original
			// message.
			testFileCounter = 0;
			throw new ApiException2("Validate HTTP Request", e.getMessage());
		}
	}

	/**
	 * Compares one expected XML node (requestTest) with the submitted one, then recurses into the
	 * children. It checks what the messages call the name (getSubject) and prefix (getVersion),
	 * child and attribute counts, each attribute's name, prefix and value by index, and the text
	 * from getNotes, where an expected "*" matches anything. Attribute values are compared
	 * case-sensitively even with caseInsensitive.
	 */
	private void validateXmlNodes(ObjectFacade myRequest, ObjectFacade requestTest, boolean caseInsensitive, boolean ignoreOrder) throws ApiException2
	{
		if (((caseInsensitive) && (!requestTest.getSubject().toLowerCase().equals(myRequest.getSubject().toLowerCase())))
				|| ((!caseInsensitive) && (!requestTest.getSubject().equals(myRequest.getSubject()))))
		{
			throw new XmlWriterException("Element names do not match. Expected " + requestTest.getSubject() + " but found " + myRequest.getSubject());
		}
		if (((caseInsensitive) && (!requestTest.getVersion().toLowerCase().equals(myRequest.getVersion().toLowerCase())))
				|| ((!caseInsensitive) && (!requestTest.getVersion().equals(myRequest.getVersion()))))
		{
			throw new XmlWriterException("Prefixes do not match. For element " + requestTest.getSubject() + " expected prefix " + requestTest.getVersion()
					+ " but found " + myRequest.getVersion());
		}
		if (requestTest.getFieldCount() != myRequest.getFieldCount())
		{
			throw new XmlWriterException("Children count does not match for element " + requestTest.getSubject() + ".");
		}
		if (requestTest.getTagCount() != myRequest.getTagCount())
		{
			throw new XmlWriterException("Attribute count does not match for element " + requestTest.getSubject() + ".");
		}
		for (int i = 0; i < requestTest.getTagCount(); i++)
		{
			if (((!caseInsensitive) && (!requestTest.getTagName(i).equals(myRequest.getTagName(i))))
					|| ((caseInsensitive)
							&& (!requestTest.getTagName(i).toLowerCase().equals(myRequest.getTagName(i).toLowerCase()))))
			{
				throw new XmlWriterException("Attributes do not match for element " + requestTest.getSubject() + ". Expected attribute named "
						+ requestTest.getTagName(i) + " but instead found " + myRequest.getTagName(i) + ".");
			}
			if (((!caseInsensitive) && (!requestTest.getTagPrefix(i).equals(myRequest.getTagPrefix(i))))
					|| ((caseInsensitive) && (!requestTest.getTagPrefix(i).toLowerCase().equals(myRequest.getTagPrefix(i).toLowerCase()))))
			{
				throw new XmlWriterException("Attribute prefixes do not match for element " + requestTest.getSubject() + " attribute "
						+ requestTest.getTagName(i) + ". Expected prefix " + requestTest.getTagPrefix(i) + " but instead found "
						+ myRequest.getTagPrefix(i) + ".");
			}
			if (!requestTest.getTagUri(i).equals(myRequest.getTagUri(i)))
			{
				throw new XmlWriterException("Attribute values do not match for element " + requestTest.getSubject() + " attribute " + requestTest.getTagName(i)
						+ ". Expected value " + requestTest.getTagUri(i) + " but instead found " + myRequest.getTagUri(i) + ".");
			}
		}
		if ((!requestTest.getNotes().equals("*")) && (!requestTest.getNotes().equals(myRequest.getNotes())))
		{
			throw new XmlWriterException("Element values do not match. Expected element " + requestTest.getSubject() + " to have value " + requestTest.getNotes()
					+ ", but instead found " + myRequest.getNotes() + ".");
		}
		// Children are addressed by appending "/[n]" to the node's path from getProducer; both
		// paths are restored after each child, so the next index is again relative to the parent.
		for (int i = 0; i < requestTest.getFieldCount(); i++)
		{
			String subjectTest = requestTest.getProducer();
			String subjectMine = myRequest.getProducer();
			requestTest.setSubject(subjectTest + "/[" + (i + 1) + "]");
			int mycount = myRequest.getFieldCount();
			myRequest.setSubject(subjectMine + "/[" + (i + 1) + "]");
			// With ignoreOrder, a child whose name differs at the same position is looked up among
			// all submitted children by name, ignoring case; the first match is used, and no match
			// throws.
			if ((ignoreOrder) && (!StringUtil.equalsIgnoreCase(myRequest.getSubject(), requestTest.getSubject())))
			{
				boolean found = false;
				for (int ii = 0; ii < mycount; ii++)
				{
					myRequest.setSubject(subjectMine + "/[" + (ii + 1) + "]");
					if (StringUtil.equalsIgnoreCase(myRequest.getSubject(), requestTest.getSubject()))
					{
						found = true;
						break;
					}
				}
				if (!found)
				{
					throw new XmlWriterException("Element name not found in submitted xml. Expected " + requestTest.getSubject() + " but could not find it.");
				}
			}
			validateXmlNodes(myRequest, requestTest, caseInsensitive, ignoreOrder);
			requestTest.setSubject(subjectTest);
			myRequest.setSubject(subjectMine);
		}
	}

	/**
	 * JSON counterpart: name (following caseInsensitive), child count and value must match, with
	 * values always compared case-sensitively, then children recurse by position.
	 */
	private void validateJsonNodes(JsonReader myRequest, JsonReader requestTest, boolean caseInsensitive, boolean ignoreOrder) throws ApiException2
	{
		if (((caseInsensitive) && (!requestTest.getName().toLowerCase().equals(myRequest.getName().toLowerCase())))
				|| ((!caseInsensitive) && (!requestTest.getName().equals(myRequest.getName()))))
		{
			throw new XmlWriterException("Element names do not match. Expected " + requestTest.getName() + " but found " + myRequest.getName());
		}
		if (requestTest.getChildCount() != myRequest.getChildCount())
		{
			throw new XmlWriterException("Children count does not match for element " + requestTest.getName() + ".");
		}
		if (!requestTest.getValue().equals(myRequest.getValue()))
		{
			throw new XmlWriterException("Element values do not match. Expected element " + requestTest.getName() + " to have value " + requestTest.getValue()
					+ ", but instead found " + myRequest.getValue() + ".");
		}
		for (int i = 0; i < requestTest.getChildCount(); i++)
		{
			String currentPath = requestTest.getXPath();
			requestTest.setPath(currentPath + "/[" + (i + 1) + "]");
			myRequest.setPath(currentPath + "/[" + (i + 1) + "]");
			// With ignoreOrder, a child at the same position that differs in name, or an unnamed
			// element whose value differs, is searched for among the siblings by name and value,
			// ignoring case. Without a match the submitted reader stays at the parent path for the
			// recursive comparison.
			if (ignoreOrder)
			{
				if (!myRequest.getName().equalsIgnoreCase(requestTest.getName())
						|| ((myRequest.getName().equals("")) && (requestTest.getName().equals("")) && (!StringUtil.equalsIgnoreCase(myRequest.getValue(), requestTest.getValue()))))
				{
					myRequest.setPath(currentPath);
					for (int ii = 0; ii < myRequest.getChildCount(); ii++)
					{
						myRequest.setPath(currentPath + "/[" + (ii + 1) + "]");
						if (myRequest.getName().equalsIgnoreCase(requestTest.getName()))
						{
							if (StringUtil.equalsIgnoreCase(myRequest.getValue(), requestTest.getValue()))
								break;
						}
						myRequest.setPath(currentPath);
					}
				}
			}
			validateJsonNodes(myRequest, requestTest, caseInsensitive, ignoreOrder);
			requestTest.setPath(currentPath);
			myRequest.setPath(currentPath);
		}
	}

	/**
	 * Builds one multipart part per field: CRLF, the Content-Disposition header (plus a base64
	 * transfer header for byte[] values), a blank line, the value, CRLF and "--boundary". send
	 * writes the opening boundary before these parts.
	 */
	private String buildFormBody(Hashtable form) throws ApiException2
	{
		StringBuffer bldr = new StringBuffer();
		Enumeration keys = form.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			Object valObj = form.get(key);

			String value = valObj instanceof byte[] ? "Content-Transfer-Encoding: base64\r\n" : "";

			String frm = "Content-Disposition: form-data; name=\"" + key + "\"\r\n" + value + "\r\n";

			if (StringUtil.isEmpty(boundary))
			{
				generateBoundary();
			}
			bldr.append("\r\n");
			bldr.append(frm);

			if (valObj instanceof byte[])
			{
				value = StringUtil.encodeBase64((byte[]) valObj);
			}
			else
			{
				value = (String) valObj;
			}
			bldr.append(value);
			bldr.append("\r\n");
			bldr.append(StringUtil.decode(boundaryBytes, charset));
		}
		return bldr.toString();
	}

	/**
	 * Removes the entry under the lock, then clears persistence and releases its engine outside
	 * the lock; release errors are ignored. Instances still holding that engine keep their own
	 * reference to it.
	 */
	private static void removeConnection(String key)
	{
		if ((key != null) && (connectionCache.containsKey(key)))
		{
			CachedConnection c = null;
			synchronized (connectionCache)
			{
				c = connectionCache.get(key);
				connectionCache.remove(key);
			}
			try
			{
				if ((c != null) && (c.engine != null))
				{
					c.engine.setPersistent(false);
					c.engine.release();
					c.engine = null;
				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Detaches the instance from cache bookkeeping; the connectionCache entry itself is not
	 * removed.
	 */
	private void clearState()
	{
		cacheKey = null;
		cached = false;
		cachedConnection = null;
	}

	/**
	 * Joins fields as key=value with "&". Values are URL-encoded, or base64 for byte[], and keys
	 * are written as given. If encoding a value throws a RuntimeException, the field is left as
	 * "key=".
	 */
	private static String encodeForm(Hashtable form)
	{
		StringBuffer bldr = new StringBuffer();
		Enumeration keys = form.keys();
		while (keys.hasMoreElements())
		{
			String key = (String) keys.nextElement();
			Object valObj = form.get(key);
			if (bldr.length() > 0)
			{
				bldr.append("&");
			}
			bldr.append(key);
			bldr.append("=");
			try
			{
				bldr.append(valObj instanceof byte[] ? StringUtil.encodeBase64((byte[]) valObj)
						: StringUtil.encodeUrl((String) valObj));
			}
			catch (RuntimeException xce)
			{
			}
		}
		return bldr.toString();
	}

	/**
	 * Copies up to the smaller of the two lengths: extra space is zero-filled, and a shorter
	 * length truncates.
	 */
	private static byte[] resizeBytes(byte[] bytes, int newlength)
	{
		byte[] tempBytes = new byte[newlength];
		int count = newlength < bytes.length ? newlength : bytes.length;
		for (int i = 0; i < count; i++)
		{
			tempBytes[i] = bytes[i];
		}
		return tempBytes;
	}

	/**
	 * Copies as much of src as fits from offset on; bytes past the end of dst are dropped.
	 */
	private static void copyBytes(byte[] src, byte[] dst, int offset)
	{
		int bytesLeft = dst.length - offset;
		int count = bytesLeft < src.length ? bytesLeft : src.length;
		for (int i = 0; i < count; i++)
		{
			dst[(offset + i)] = src[i];
		}
	}

	/**
	 * Example mapping: verbosity 0 or 1 gives level 0, 2 gives 1, 3 gives 2, and 4 or more gives
	 * 3.
	 */
	private static int getLogLevel(int verbosity)
	{
		if (verbosity <= 1)
			return 0;
		if (verbosity == 2)
			return 1;
		if (verbosity == 3)
			return 2;
		return 3;
	}

	/**
	 * Maps 0 or less to 1, 1 to 2, 2 to 3 and anything larger to 4.
	 */
	private static int toRetryCode(int operator)
	{
		if (operator <= 0)
			return 1;
		if (operator == 1)
			return 2;
		if (operator == 2)
			return 3;
		return 4;
	}
}
