package LanneTro;

import java.io.InputStream;

/**
 * The HTTP client of StreamListener and HttpClientRequest: its members set up and send requests on
 * the HttpClient core it owns, and the core's events go on to the listener given at construction.
 * A request method set here replaces the verb of every request the core sends.
 */
public class RowValues implements ResultWriter, RecordListener {

  protected HttpClient core = null;

  protected EncodingMarker listener = null;

  protected String method = "";

  public RowValues(EncodingMarker listener) {
    setListener(listener);
    core = new HttpClient(this, this) {
      @Override
      protected void sendRequest(String currentMethod, boolean sendBody) throws ServiceException {
        super.sendRequest((method.length() > 0) ? method : currentMethod, sendBody);
      }
    };
  }

  public void setListener(EncodingMarker listener) { this.listener = listener; }

  // Events of the core, handed on to the listener.

  /** Connected. */
  public void setNameAt(int statusCode, String description) {
    if (listener != null) { listener.onLog(statusCode, description); }
  }

  /** Connection status. */
  public void setNamedValue(String connectionEvent, int statusCode, String description) {
    if (listener != null) { listener.onConnect(connectionEvent, statusCode, description); }
  }

  /** Disconnected. */
  public void setValueAt(int statusCode, String description) {
    if (listener != null) { listener.onNotice(statusCode, description); }
  }

  /** End of a transfer. */
  public void setCount(int direction) {
    if (listener != null) { listener.onCode(direction); }
  }

  /** Error. */
  public void setLabelAt(int errorCode, String description) {
    if (listener != null) { listener.onPrompt(errorCode, description); }
  }

  /** Response header. */
  public void setPair(String name, String value) {
    if (listener != null) { listener.onRequest(name, value); }
  }

  /** Log line. */
  public void setTriple(int logLevel, String message, String logType) {
    if (listener != null) { listener.onReply(logLevel, message, logType); }
  }

  /** Redirect: the listener may refuse it through accept[0]. */
  public void setFlags(String location, boolean[] accept) {
    if (listener != null) { listener.onFlags(location, accept); }
  }

  /** Cookie set by the server (the core gives domain and path before expires). */
  public void setDetails(String name, String value, String domain, String path, String expires, boolean secure) {
    if (listener != null) { listener.onHandshake(name, value, expires, domain, path, secure); }
  }

  /** Status line of the response. */
  public void setTyped(String httpVersion, int statusCode, String description) {
    if (listener != null) { listener.onTransfer(httpVersion, statusCode, description); }
  }

  /** Start of a transfer. */
  public void setKind(int direction) {
    if (listener != null) { listener.onProgress(direction); }
  }

  /** Data transferred. */
  public void setBlob(int direction, long bytesTransferred, int percentDone, byte[] data) {
    if (listener != null) { listener.onBlock(direction, bytesTransferred, percentDone, data); }
  }

  /** The SSL status message of the connection. */
  public void onMessage(String message) {
    if (listener != null) { listener.onClose(message); }
  }

  /** The server certificate offered to the listener, which may accept it through accept[0]. */
  public void onItem(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
    if (listener != null) { listener.onCredentials(certEncoded, subject, issuer, status, accept); }
  }

  public void onVerifyKey(byte[] certEncoded, String subject, String issuer, String status, boolean[] accept) {
    onItem(certEncoded, subject, issuer, status, accept);
  }

  // Settings.

  /** Sets ("name=value") or reads ("name") a configuration setting of the core. */
  public String config(String setting) { return core.getConfigValue(setting); }

  public String option(String setting) { return config(setting); }

  public void setMethod(String value) { method = (value == null) ? "" : value; }

  public void setHttpMethod(String value) { setMethod(value); }

  public void setUrl(String value) { core.setUrl(value); }

  public String getUrl() { return core.getUrl(); }

  public String getRequestUrl() { return getUrl(); }

  public void setPostData(byte[] value) { core.setPostData(value); }

  public void setBody(byte[] value) { setPostData(value); }

  public byte[] getPostData() { return core.getPostData(); }

  public void setPostDataStream(InputStream value) { core.setUploadStream(value); }

  public void setInputStream(InputStream value) { setPostDataStream(value); }

  public void setContentType(String value) { core.setContentType(value); }

  public void setRequestContentType(String value) { setContentType(value); }

  public String getContentType() { return core.getContentType(); }

  public void setOtherHeaders(String value) { core.setOtherHeaders(value); }

  /** Adds a block of "name: value" lines to the headers already set. */
  public void setHeaders(String value) {
    String headers = core.getOtherHeaders();
    core.setOtherHeaders(((headers.length() > 0) ? headers + "\r\n" : "") + value);
  }

  public void setHeader(String name, String value) { setHeaders(name + ": " + value); }

  public void setIfModifiedSince(String value) { core.setIfModifiedSince(value); }

  public void setReferer(String value) { core.setReferer(value); }

  public void addCookie(String name, String value) { core.addCookie(name, value); }

  public void clearCookies() { core.getCookies().removeAllElements(); }

  public void setAuthScheme(int value) { core.setAuthScheme(value); }

  public int getAuthScheme() { return core.getAuthScheme(); }

  public void setUser(String value) { core.setUser(value); }

  public String getUser() { return core.getUser(); }

  public void setPassword(String value) { core.setPassword(value); }

  public String getPassword() { return core.getPassword(); }

  public void setFollowRedirects(int value) { core.setFollowRedirects(value); }

  public void setFollowRedirects(boolean value) { setFollowRedirects(value ? 1 : 0); }

  /** 1 lets the core ask for and unpack compressed responses, 0 turns that off. */
  public void setCompression(int value) { core.setAllowHttpCompression(value != 0); }

  /** The timeout of the component, in seconds. */
  public void setTimeout(int value) { core.setLevel(value); }

  /** The timeout for making the connection of a request. */
  public void setRequestTimeout(long value) { core.setConnectionTimeout((int) value); }

  public void setTimeoutMillis(long value) { setRequestTimeout(value); }

  public void setLocalHost(String value) { core.setLocalHost(value); }

  public void setLocalHostName(String value) { setLocalHost(value); }

  /** The client certificate: store type, store, store password and certificate subject. */
  public void setSSLCert(int storeType, String store, String password, String subject) {
    core.setSslCert(new CertificateInfo3(storeType, store, password, subject));
  }

  /** Keeps the bytes of each request sent, for getRequestBytes. */
  public void setCaching(boolean value) { core.setTransferredRequestEnabled(value); }

  /** 1 while the bytes of the requests are kept, 0 otherwise. */
  public int getCacheStatus() { return core.isTransferredRequestEnabled() ? 1 : 0; }

  public byte[] getRequestBytes() {
    return (core.requestBuffer == null) ? new byte[0] : core.requestBuffer.toByteArray();
  }

  public void setProxy(String server, int port) {
    core.getProxy().setHost(server);
    core.getProxy().setPort(port);
  }

  public void setProxyServer(String server, int port) { setProxy(server, port); }

  /** The proxy's authorization scheme (basic, digest, proprietary, none, NTLM, negotiate). */
  public void setProxyAuthScheme(int value) { core.getProxy().setScheme(value); }

  public void setProxyUser(String value) { core.getProxy().setUser(value); }

  public void setProxyPassword(String value) { core.getProxy().setPassword(value); }

  public void setProxyAuthValue(String value) { setProxyPassword(value); }

  public void setProxyAuthorization(String value) { core.getProxy().setAuthorization(value); }

  /** Whether the proxy is reached over SSL (auto, always, never, tunnel). */
  public void setProxySSL(int value) { core.getProxy().setProxyType(value); }

  public void setProxyAuto(int value) { setProxySSL(value); }

  /** Starts new firewall settings for the connection, to be filled in by the setters below. */
  public void resetFirewall() { core.setFirewall(new FirewallSettings()); }

  public void enableFirewall() { resetFirewall(); }

  /** The firewall type (none, tunnel, SOCKS4, SOCKS5). */
  public void setFirewallType(int value) { core.getFirewall().setType(value); }

  public void setFirewallHost(String value) { core.getFirewall().setHost(value); }

  public void setFirewallServer(String value) { setFirewallHost(value); }

  public void setFirewallPort(int value) { core.getFirewall().setPort(value); }

  public void setFirewallUser(String value) { core.getFirewall().setUser(value); }

  public void setFirewallPassword(String value) { core.getFirewall().setPassword(value); }

  // Requests.

  public void get(String url) { core.get(url); }

  public void doGet(String url) { get(url); }

  public void post(String url) { core.post(url); }

  /** Sends the request with its body, under the method set by setMethod (POST when none). */
  public void doRequest(String url) { post(url); }

  public void head(String url) { core.head(url); }

  public void doHead(String url) { head(url); }

  public void put(String url) { core.put(url); }

  public void doPut(String url) { put(url); }

  // The response.

  public String getStatusLine() { return core.getStatusLine(); }

  /** The status code of the last response, 0 while there is none. */
  public int getResultCode() {
    String statusLine = core.getStatusLine();
    return (statusLine.length() == 0) ? 0 : Integer.parseInt(core.getStatusCode(statusLine).trim());
  }

  public String getResponseHeaders() { return core.getTransferredHeaders(); }

  public void addResponseHeader(String name, String value) { core.addResponseHeader(name, value); }

  public byte[] getResponseBody() { return core.getTransferredData(); }

  public byte[] getResponseBytes() { return getResponseBody(); }

  // The connection.

  public void setConnected(boolean value) { core.setConnected(value); }

  public void disconnect() { core.disconnect(); }

  /** Drops the connection, so that the next request connects anew. */
  public void resetConnection() { disconnect(); }

  public void dispose() { core.dispose(false); }

  public void release() { core.dispose(true); }
}
