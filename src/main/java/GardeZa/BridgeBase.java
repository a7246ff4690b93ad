package GardeZa;

/**
 * The HTTP component behind a bridge: it owns the HttpConnection core, receives the core's events
 * and hands them on to the listener given at construction when that listener is a StreamListener.
 * A request method set here replaces the verb of every request the core sends.
 */
public class BridgeBase implements HttpListener, ArchiveSink {

  protected HttpConnection core = null;

  protected StreamListener listener = null;

  protected String method = "";

  public BridgeBase(Object listener) {
    setListener(listener);
    core = new HttpConnection(this, this) {
      @Override
      protected void executeRequest(String currentAction, boolean withBody) throws ApiException {
        super.executeRequest((method.length() > 0) ? method : currentAction, withBody);
      }
    };
  }

  public void setListener(Object listener) {
    this.listener = (listener instanceof StreamListener) ? (StreamListener) listener : null;
  }

  public void onConnected(int statusCode, String description) {
    if (listener != null) { listener.logEntry(statusCode, description); }
  }

  public void onConnectionStatus(String connectionEvent, int statusCode, String description) {
    if (listener != null) { listener.logLine(connectionEvent, statusCode, description); }
  }

  public void onDisconnected(int statusCode, String description) {
    if (listener != null) { listener.logWarning(statusCode, description); }
  }

  public void onStartTransfer(int direction) {
    if (listener != null) { listener.setMode(direction); }
  }

  public void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] data) {
    if (listener != null) { listener.writeRecord(direction, bytesTransferred, percentDone, data); }
  }

  public void onEndTransfer(int direction) {
    if (listener != null) { listener.setLevel(direction); }
  }

  public void onError(int errorCode, String description) {
    if (listener != null) { listener.logDebug(errorCode, description); }
  }

  public void onHeader(String name, String value) {
    if (listener != null) { listener.setProperty(name, value); }
  }

  public void onStatus(String httpVersion, int statusCode, String description) {
    if (listener != null) { listener.logTriple(httpVersion, statusCode, description); }
  }

  public void onLog(int logLevel, String message, String logType) {
    if (listener != null) { listener.logPair(logLevel, message, logType); }
  }

  public void onSetCookie(String name, String value, String expires, String domain, String path, boolean secure) {
    if (listener != null) { listener.setOptions(name, value, expires, domain, path, secure); }
  }

  public void onRedirect(String location, boolean[] accept) {
    if (listener != null) { listener.setFlags(location, accept); }
  }

  /** The SSL status message of the connection. */
  public void setAlias(String message) {
    if (listener != null) { listener.writeHeader(message); }
  }

  /** The server certificate offered to the listener, which may accept it through flags[0]. */
  public void readBlock(byte[] certEncoded, String subject, String issuer, String status, boolean[] flags) {
    if (listener != null) { listener.writeBuffer(certEncoded, subject, issuer, status, flags); }
  }

}
