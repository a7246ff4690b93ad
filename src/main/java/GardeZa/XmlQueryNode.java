package GardeZa;

import java.util.Vector;

/**
 * Base of a client that sends its calls through child JSON requests (XmlNode). The children hand
 * their events here; settings, the timeout and the authorization reach every child.
 */
public abstract class XmlQueryNode extends ComponentBase {

  /** The child requests, in the order the subclass adds them. */
  protected Vector childNodes = new Vector();

  /** Index of the child whose results and settings are current. */
  protected int currentIndex = 0;

  /** Extra query fields sent with list and add requests. */
  protected Vector attributes = new Vector();

  /** Result limit sent with list requests; negative sends none. */
  private int maxResults = -1;

  /** Whether the children return JSON strings as they are, quotes and escapes included. */
  private boolean returnRawString = false;

  public XmlQueryNode(Object eventTarget, Object lock) {
    super(lock);
  }

  public int getTimeout() {
    return retryCount;
  }

  public boolean isReturnRawString() {
    return returnRawString;
  }

  public int getMaxResults() {
    return maxResults;
  }

  /** The authorization the current child sends. */
  public String getNodeName() {
    return ((HttpConnection)childNodes.get(currentIndex)).getAuthorization();
  }

  /** Interrupts what every child is doing. */
  public void interrupt() {
    for (int i = 0; i < childNodes.size(); i++) {
      ((HttpConnection)childNodes.get(i)).interrupt();
    }
  }

  /** Sets the extra headers every child sends. */
  public void applyOtherHeaders(String value) {
    for (int i = 0; i < childNodes.size(); i++) {
      ((HttpConnection)childNodes.get(i)).setOtherHeaders(value);
    }
  }

  /** Sets the authorization every child sends; an empty value sends none. */
  public void setNameOnChildren(String value) {
    for (int i = 0; i < childNodes.size(); i++) {
      ((HttpConnection)childNodes.get(i)).setAuthorization(value);
    }
  }

  /**
   * Settings of this base are answered here. Others are read from the current child and set on
   * every child.
   */
  protected String getSetting(ConfigEntry entry) throws ApiException {
    if (entry.matchesKey("ReturnRawString")) {
      if (entry.isBare())
        return "" + returnRawString;
      returnRawString = entry.getBoolean();
    } else if (entry.matchesKey("MaxResults")) {
      if (entry.isBare())
        return "" + maxResults;
      maxResults = entry.getInt();
    } else {
      if (entry.isBare())
        return ((HttpConnection)childNodes.get(currentIndex)).getOrSetProperty(entry);
      for (int i = 0; i < childNodes.size(); i++) {
        ((HttpConnection)childNodes.get(i)).getOrSetProperty(entry);
      }
    }
    return "";
  }

  @Override
  protected String getOrSetProperty(ConfigEntry entry) throws ApiException {
    return getSetting(entry);
  }

  // Events of the children. Connection status, headers, cookies and log lines have no event of
  // their own here and are dropped; the error text of a failed call reaches the caller in the
  // exception the child throws next.

  public void onErrorMessage(TextBuffer message) {
  }

  public void fireEntry(int index) {
    onOperationComplete(index);
  }

  public void fireStatus(int statusCode, String description) {
  }

  public void fireProxyStatus(int statusCode, String description) {
  }

  public void fireBlockStart(int direction) {
    onStateChanged(direction);
  }

  public void fireCode(int errorCode, String description) {
    onErrorMessage(errorCode, description);
  }

  public void fireHeader(String field, String value) {
  }

  public void fireCookie(String name, String value, String expires, String domain, String path, boolean secure) {
  }

  public void fireBlockEnd(int direction) {
    onFinished(direction);
  }

  public void fireNotifyStatus(String message, int logLevel, String logType) {
  }

  public void fireData(int direction, long bytesTransferred, int percentDone, byte[] text) {
    onChunk(direction, bytesTransferred, percentDone, text);
  }

  public void fireAlias(String message) {
    onMessage(message);
  }

  public void fireReadBlock(byte[] certificate, String subject, String issuer, String status, boolean[] accept) {
    onMetadata(certificate, subject, issuer, status, accept);
  }

  /** A child parsed the entry at this index. */
  public abstract void onOperationComplete(int index);

  public abstract void onStateChanged(int direction);

  public abstract void onErrorMessage(int errorCode, String description);

  public abstract void onFinished(int direction);

  public abstract void onChunk(int direction, long bytesTransferred, int percentDone, byte[] text);

  public abstract void onMessage(String message);

  public abstract void onMetadata(byte[] certificate, String subject, String issuer, String status, boolean[] accept);
}
