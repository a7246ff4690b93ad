/*
 * Declares the contract of an HTTP request object. Request properties include the URL, headers,
 * form parameters, credentials, proxy and firewall settings, cookies and body. Each verb returns a
 * String, and separate getters expose the status line and the response text, bytes, headers and
 * cookies. A caller sets the request properties, calls a verb and then reads the response getters.
 * reset prepares the object for another request.
 */
package LanneTro;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

/**
 * Interface of an HTTP request: its settings, its verbs and the parts of its response.
 */
interface ConnectionInfo2 {
    /**
     * Request settings (URL, headers, credentials, proxy, firewall, cookies), the verbs and the
     * response. Methods throwing FunctionException may reject their input or fail the request.
     */
    public void setListener(EncodingMarker listener);

	/**
	 * addFormParam and addHeader declare no checked exception, unlike setParameter.
	 */
	public void addFormParam(String name, String value);

	public void setParameter(String name, String value)
		throws FunctionException;

	public void addHeader(String name, String value);

    /**
     * Each verb has two forms, one without arguments and one taking a URL. Both forms may throw
     * FunctionException.
     */
    public String get()
        throws FunctionException;

    public String get(String url)
        throws FunctionException;

    public String post()
        throws FunctionException;

    public String post(String url)
        throws FunctionException;

    public String put()
        throws FunctionException;

    public String put(String url)
        throws FunctionException;

    public String delete()
        throws FunctionException;

    public String delete(String url)
        throws FunctionException;

    public String head()
        throws FunctionException;

    public String head(String url)
        throws FunctionException;

    /**
     * upload exists only in the form that takes a URL.
     */
    public String upload(String url)
        throws FunctionException;

    /**
     * Clears the request data so the object can be used again.
     */
    public void reset();

    /**
     * The status line, the numeric code and the reason phrase are separate getters, so callers
     * need not parse the line.
     */
    public String getStatusLine();

    public int getStatusCode();

    public String getReasonPhrase();

    public String getResponseMessage();

    public String getResponseText();

    /**
     * The body can be read as text, as bytes or as a stream. Only the stream getter declares
     * FunctionException.
     */
    public byte[] getResponseBytes();

    public ByteArrayInputStream getResponseStream()
        throws FunctionException;

    /**
     * These raw Hashtable types declare no key or value types, so callers must cast the entries.
     */
    public Hashtable getResponseHeaders();

    public Hashtable getResponseCookies();

    public String getSessionId();

    public String getSessionToken();

    public String getHttpVersion();

    /**
     * Among the plain property setters, only setHttpVersion can reject its value with
     * FunctionException.
     */
    public void setHttpVersion(String version)
        throws FunctionException;

    public String getUrl();

    public void setUrl(String value);

    public Hashtable getHeaders();

    public void setHeaders(Hashtable value);

    public String getUser();

    public void setUser(String value);

    public String getPassword();

    public void setPassword(String value);

    public String getAuthScheme();

    public void setAuthScheme(String value);

    public String getProxyServer();

    public void setProxyServer(String value);

    public int getProxyPort();

    public void setProxyPort(int value);

    public String getProxyUser();

    public void setProxyUser(String value);

    public String getProxyPassword();

    public void setProxyPassword(String value);

    public String getProxyAuthScheme();

    public void setProxyAuthScheme(String value);

    public String getProxyAuthToken();

    public void setProxyAuthToken(String value);

    public void setProxySslType(String value);

    public String getProxySslType();

    public String getFirewallServer();

    public void setFirewallServer(String value);

    public int getFirewallPort();

    public void setFirewallPort(int value);

    public void setFirewallUser(String value);

    public String getFirewallUser();

    public void setFirewallPassword(String value);

    public String getFirewallPassword();

    public String getFirewallType();

    public void setFirewallType(String value);

    public Hashtable getCookies();

    public void setCookies(Hashtable value);

    /**
     * addCookie takes a single name and value, alongside setCookies, which takes a whole table.
     */
    public void addCookie(String name, String value);

    public int getTimeout();

    public void setTimeout(int value);

    public String getContentType();

    /**
     * Both body setters take a String and may throw FunctionException.
     */
    public void setPostData(String data)
        throws FunctionException;

    public String getRequestBody();

    public void setRequestBody(String body)
        throws FunctionException;

    public String getPayload();

    /**
     * The If-Modified-Since value is passed as text, not as a date type.
     */
    public void setIfModifiedSince(String value);

    public String getIfModifiedSince();

    public boolean isFollowRedirects();

    public void setFollowRedirects(boolean value);

    public String getReferer();

    public void setReferer(String value);
}
