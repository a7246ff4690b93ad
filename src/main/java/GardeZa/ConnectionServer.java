/*
 * Accepts incoming sockets, wraps each one in a ServerSession keyed by a string ID, copies the
 * server's settings onto it, and starts a SessionThread for it. Sessions report back through the
 * notify methods. These forward events to the ValueSink4 handler and keep the connections table
 * and the closingConnections list up to date. The send, close and reset methods find their session
 * through getSession, which throws error 126 for an ID not in the table. closeAll stops listening
 * and drains the table, with the closing flag set under lock so that only one drain runs at a
 * time. applySetting reads and writes named settings as strings.
 */
package GardeZa;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionServer extends BaseSocketServer {
  /**
   * Code thrown by getSession when the handle is not a key of connections.
   */
  public static final int ERROR_INVALID_CONNECTION_ID = 126;

  public static final int ERROR_CODE_105 = 105;
  public static final int ERROR_CODE_108 = 108;

  /**
   * Upper bound used by hasCapacity; read and written under lock by getMaxConnections and
   * setMaxConnections.
   */
  protected int maxConnections = 100000;
  /**
   * Set under lock on entry to closeAll and cleared in its finally block; while true, further
   * closeAll calls return at once.
   */
  private boolean closing = false;
  protected boolean enabled = false;
  /**
   * Set only when the event sink is a ConnectionDataSink; sendMessage and sendPacket do nothing
   * while it is null.
   */
  protected ConnectionDataSink listener = null;
  /**
   * createSession hands this one cache to every session it makes; resetDefaults replaces it, so
   * sessions made before and after a reset hold different caches.
   */
  protected ResponseCache sessionContext = new ResponseCache();
  /**
   * Copied straight onto each session in acceptConnection, so a change affects only connections
   * accepted afterwards.
   */
  private int dhGroupBits = 2048;

  // Connections
  // --------------------------------------------------------------------
  public Hashtable connections = new Hashtable();
  /**
   * Handles whose status was reported with code 0; closeAll compares its size with the connection
   * count to decide when to stop calling closeNext.
   */
  public Vector closingConnections = new Vector();

  // Internal variables
  private byte[] sessionId = defaultSessionId;
  /**
   * This value and the read timeout, connection timeout and maximum line length below are copied
   * to each new session in acceptConnection.
   */
  private boolean requireClientCert = false;
  private int readTimeout = 0;
  private int connectionTimeout = 0;
  private int maxLineLength = 2048;
  private int retryCount = 0;
  /**
   * Comma-separated patterns checked by isAllowedClient; "*", blank or null lets every client in.
   */
  private String allowedClients = "*";
  /**
   * Set only when the event sink implements ValueSink4; each fire method checks it for null and
   * then does nothing.
   */
  private ValueSink4 eventHandler = null;

  // ***********************************************************************************
  // Constructors
  // ***********************************************************************************

  public ConnectionServer(Object eventSink, Object resultSink) {
    super(eventSink, resultSink);
    // One sink object may fill both eventHandler and listener if it implements both interfaces.
    if (eventSink instanceof ValueSink4) {
      this.eventHandler = (ValueSink4) eventSink;
    }
    // Runs before the ConnectionDataSink branch so the SSL client mode and protocol version set below are
    // not overwritten by the defaults.
    this.resetDefaults();
    if (eventSink instanceof ConnectionDataSink) {
      this.listener = (ConnectionDataSink) eventSink;
      this.setSslClientMode(false);
      try {
        // A failure to set the protocol version is swallowed so that construction still completes.
        this.setProtocolVersion(3);
      } catch (final ErrorUtil err) {
      }
    }
  }

  // ***********************************************************************************
  // Lifecycle
  // ***********************************************************************************

  @Override
  public void closeSession() {
    // Restores the constructor-time state, including new, empty connection and closing
    // collections.
    this.resetDefaults();

  }


  /**
   * Each field gets back its initialiser value; buffer sizes and the send timeout go through the
   * base-class setters, and the server is marked not started but ready.
   */
  private void resetDefaults() {
    this.maxConnections = 100000;
    this.closing = false;
    this.enabled = false;
    this.sessionContext = new ResponseCache();
    this.dhGroupBits = 2048;
    this.connections = new Hashtable();
    this.closingConnections = new Vector();
    this.sessionId = defaultSessionId;
    this.requireClientCert = false;
    this.readTimeout = 0;
    this.connectionTimeout = 0;
    this.maxLineLength = 2048;
    this.setSendTimeout(0);
    this.setReceiveBufferSize(65536);
    this.setSendBufferSize(16384);
    this.started = false;
    this.ready = true;
  }

  @Override
  public void setDraining(final boolean value) {
    // Switching draining on before the server has finished closes every connection first; only
    // then does the base class record the flag.
    if (value && !finished) {
      this.closeAll();
    }
    super.setDraining(value);
  }

  // ***********************************************************************************
  // Methods
  // ***********************************************************************************

  public void sendStream(final Object handle, final InputStream instream) throws ErrorUtil {
    // The four send methods and sendLine fail with error 126 through getSession when the key is
    // unknown.
    this.getSession(handle).writeStream(instream);
  }
  public void sendStream(final Object key, final OutputStream outstream) throws ErrorUtil {
    this.getSession(key).writeStream(outstream);
  }
  public void sendBytes(final Object key, final byte[] buffer) throws ErrorUtil {
    this.getSession(key).writeBytes(buffer);
  }
  public void sendText(final Object key, final String buffer) throws ErrorUtil {
    this.getSession(key).setText(buffer);
  }
  public void sendLine(final Object connectionID, final String buffer) throws ErrorUtil {
    // CRLF is appended before encoding, so sendLine(id, "OK") writes the encoded form of "OK\r\n".
    this.getSession(connectionID).writeBytes(TextCodec.encode(buffer + "\r\n"));
  }

  // ***********************************************************************************
  // Connection Management
  // ***********************************************************************************

  public void closeConnection(final Object handle) throws ErrorUtil {
    this.getSession(handle).setClosed(false);
  }

  /**
   * Takes the ID as a String and calls closeNow on the session, where closeConnection calls
   * setClosed.
   */
  public void disconnect(final String connectionID) {
    this.getSession((Object) connectionID).closeNow();
  }

  public void shutdown() throws ErrorUtil {
    closeAll();
  }

  public void closeAll() {
    // The check and the set of closing share the lock, so of two concurrent callers only the first
    // goes on to drain.
    synchronized (lock) {
      if (closing) {
        return;
      }
      closing = true;
      try {
        // Errors from turning off listening are ignored so that the drain still runs.
        this.setListening(false);
      } catch (final ErrorUtil e1) {
      }
    }
    try {
      // Calls closeNext until the closing list has caught up with the number of open connections.
      while (closingConnections.size() < ThreadUtil.sizeOf(connections)) {
        closeNext();
      }
      // Iterates over a clone because stopSession can lead to notifyClosed removing entries; the
      // containsKey check skips sessions already gone.
      final Source keys = ThreadUtil.keysOf((Hashtable) connections.clone());
      while (keys.hasNext()) {
        final Object key = keys.next();
        if (connections.containsKey(key)) {
          getSession(key).stopSession(false, false);
        }
      }
      // Keeps calling closeNext until notifyClosed has emptied the table.
      while (ThreadUtil.sizeOf(connections) > 0) {
        closeNext();
      }
      closingConnections.clear();
    } finally {
      // Runs even if a step throws, so a failed drain does not block later closeAll calls.
      closing = false;
    }
  }

  public void resetConnection(final Object connectionID) throws ErrorUtil {
    final ServerSession session = this.getSession(connectionID);
    session.setStateValue(session.getStateValue());

  }
  public void finishConnection(final Object connectionID) throws ErrorUtil {
    // Flushes the session's pending output; an unknown ID throws error 126.
    this.getSession(connectionID).flushSession();
  }

  @Override
  public void setEnabled(final boolean value) {
    // acceptConnection copies this flag to each new session.
    this.enabled = value;

  }
  @Override
  public boolean isEnabled() {
    return this.enabled;

  }


  // ***********************************************************************************
  // Public Properties
  // ***********************************************************************************


  @Override
  protected String applySetting(final ConfigEntry settingAccess) throws ErrorUtil {
    // Each branch returns the value as a string for a get and applies it for a set. For example, a
    // get of MaxConnections after reset returns "100000". MaxLineLength and DefaultMaxLineLength
    // read and write the same field.
    if (settingAccess.matches("MaxConnections")) {
      if (settingAccess.isGet()) {
        return "" + this.getMaxConnections();
      } else {
        this.setMaxConnections(settingAccess.getInt());
      }
    } else if (settingAccess.matches("MaxLineLength") || settingAccess.matches("DefaultMaxLineLength")) {
      if (settingAccess.isGet()) {
        return "" + this.getMaxLineLength();
      } else {
        this.setMaxLineLength(settingAccess.getInt());
      }
    } else if (settingAccess.matches("PreferredDHGroupBits")) {
      if (settingAccess.isGet()) {
        return "" + dhGroupBits;
      } else {
        // Stored without range checks.
        dhGroupBits = settingAccess.getInt();
      }
    } else if (settingAccess.matches("SSLProvider")) {
      if (settingAccess.isGet()) {
        return "" + this.getSslProvider();
      } else {
        this.setSslProvider(settingAccess.getString());
      }
    } else if (settingAccess.matches("SSLCipherStrength")) {
      if (settingAccess.isGet()) {
        return "" + this.getSslCipherStrength();
      } else {
        this.setSslCipherStrength(settingAccess.getInt());
      }
    } else if (settingAccess.matches("SSLEnabledProtocols")) {
      if (settingAccess.isGet()) {
        return "" + this.getSslEnabledProtocols();
      } else {
        this.setSslEnabledProtocols(settingAccess.getInt());
      }
    } else if (settingAccess.matches("SSLEnabledCipherSuites")) {
      if (settingAccess.isGet()) {
        return this.getSslEnabledCipherSuites();
      } else {
        this.setSslEnabledCipherSuites(settingAccess.getString());
      }
    } else if (settingAccess.matches("SSLSecurityFlags")) {
      if (settingAccess.isGet()) {
        return "" + this.getSslSecurityFlags();
      } else {
        this.setSslSecurityFlags(settingAccess.getInt());
      }
    } else if (settingAccess.matches("SSLClientMode")) {
      if (settingAccess.isGet()) {
        return "" + this.isSslClientMode();
      } else {
        this.setSslClientMode(settingAccess.getBoolean());
      }
    } else if (settingAccess.matches("KeepAlive")) {
      if (settingAccess.isGet()) {
        return "" + this.isKeepAlive();
      } else {
        this.setKeepAlive(settingAccess.getBoolean());
      }
    } else if (settingAccess.matches("Linger")) {
      if (settingAccess.isGet()) {
        return "" + this.getLinger();
      } else {
        this.setLinger(settingAccess.getBoolean());
      }

    } else if (settingAccess.matches("DefaultConnectionTimeout")) {
      if (settingAccess.isGet()) {
        return "" + this.getConnectionTimeout();
      } else {
        this.setConnectionTimeout(settingAccess.getInt());
      }
    } else if (settingAccess.matches("AllowedClients")) {
      if (settingAccess.isGet()) {
        return this.getAllowedClients();
      } else {
        this.setAllowedClients(settingAccess.getString());
      }
    } else {
      // Names not matched here fall to the base class, which produces the result.
      return super.applySetting(settingAccess);
    }
    // Every set branch ends here with an empty result.
    return "";
  }

  // SessionId

  public byte[] getSessionId() {
    return this.sessionId;
  }

  public void setSessionId(final byte[] value) {
    this.sessionId = value;
  }

  public boolean getRequireClientCert() {
    return requireClientCert;
  }

  public void setRequireClientCert(final boolean requireClientCert) {
    this.requireClientCert = requireClientCert;
  }

  public String getAllowedClients() {
    return this.allowedClients;
  }


  public void setAllowedClients(final String value) {
    this.allowedClients = value;
  }

  public int getReadTimeout() {
    return readTimeout;
  }

  public void setReadTimeout(final int readTimeout) {
    this.readTimeout = readTimeout;
  }

  public int getConnectionTimeout() {
    return connectionTimeout;
  }

  public void setConnectionTimeout(final int connectionTimeout) {
    this.connectionTimeout = connectionTimeout;
  }

  public int getRetryCount() {
    return retryCount;
  }

  public void setRetryCount(final int retryCount) {
    this.retryCount = retryCount;
  }

  public int getMaxLineLength() {
    return maxLineLength;
  }

  public void setMaxLineLength(final int maxLineLength) {
    this.maxLineLength = maxLineLength;
  }


  // ***********************************************************************************
  // Listen
  // ***********************************************************************************

  @Override
  protected boolean hasCapacity() {
    // With the default limit of 100000, 99999 open connections gives true and 100000 gives false.
    return connections.size() < maxConnections;

  }
  @Override
  public void setListening(final boolean value) throws ErrorUtil {
    // Pending work is flushed only when listening goes from off to on and getState() is not 3.
    if (value && !listening && this.getState() != 3) {
      this.flushPending();
    }
    super.setListening(value);
  }

  // New Connections
  // ----------------------------------------------------------------------------------

  @Override
  protected boolean acceptConnection(final Socket socket) throws ErrorUtil {
    // A one-element array lets fireAccept's handler overwrite the decision; the value handed to
    // the handler is the isAllowedClient result.
    final boolean[] flag = {
      connections.size() < maxConnections
    };
    flag[0] = this.isAllowedClient(ThreadUtil.hostOf(socket));
    fireAccept(ThreadUtil.hostOf(socket), ThreadUtil.portOf(socket), flag);
    if (flag[0]) {
      // The ID is the socket's hash code written in decimal, and it is the key used by every other
      // method.
      final String connectionID = "" + socket.hashCode();
      final ServerSession sslSocket = createSession(socket, connectionID);
      sslSocket.setClientSide(false);
      sslSocket.setReadTimeout(this.getReadTimeout());
      sslSocket.setConnectionTimeout(this.getConnectionTimeout());
      sslSocket.setSessionId(this.getSessionId());
      sslSocket.setRequireClientCert(this.getRequireClientCert());
      sslSocket.setMaxLineLength(this.getMaxLineLength());

      // Protected Settings from superclass
      sslSocket.setLinger(this.getLinger());
      sslSocket.setReceiveBufferSize(this.getReceiveBufferSize());
      sslSocket.setClosed(this.getClosedFlag());
      sslSocket.setTimeoutValue(this.getTimeoutValue());
      sslSocket.setKeepAlive(this.isKeepAlive());
      sslSocket.setSslFlag(this.getSslFlag());
      sslSocket.setSslOption(this.getSslOption());
      sslSocket.setAuthMode(this.getAuthMode());
      sslSocket.setCompression(this.getCompression());
      sslSocket.setLingerTime(this.getLingerTime());
      sslSocket.setHeaderValue(this.getHeaderValue());
      sslSocket.setProxyUser(this.getProxyUser());
      sslSocket.setProxyPassword(this.getProxyPassword());
      sslSocket.setLogFile(this.getLogFile());
      // The block above and below copies the server's current settings, so changes made later do
      // not reach sessions that are already open.
      sslSocket.setDefaultSettings(defaultSettings);


      sslSocket.setSslProvider(this.getSslProvider());
      sslSocket.setSslCipherStrength(this.getSslCipherStrength());
      sslSocket.setSslEnabledCipherSuites(this.getSslEnabledCipherSuites());
      sslSocket.setSslEnabledProtocols(this.getSslEnabledProtocols());
      sslSocket.setCertFile(this.getCertFile());
      sslSocket.setCertPath(this.getCertPath());
      sslSocket.setSslSecurityFlags(this.getSslSecurityFlags());
      sslSocket.setSslEnabledProtocols(this.getSslVersion());
      sslSocket.setProtocolVersion(this.getState());
      sslSocket.setSslProvider(this.getSslProvider());
      sslSocket.setSslClientMode(false);
      sslSocket.setSslCertStore(this.getSslCertStore());
      sslSocket.setEnabled(this.isEnabled());
      sslSocket.setServer(this);
      sslSocket.setWatchdog(this.getWatchdog());
      sslSocket.dhGroupBits = this.dhGroupBits;
      sslSocket.setReceiveBufferSize(this.getReceiveBufferSize());
      // The session enters the table before its thread starts, so notify calls from that thread
      // find its ID through containsKey.
      ThreadUtil.put(connections, connectionID, sslSocket);
      final SessionThread thread = new SessionThread(sslSocket, daemon);
      thread.start();
    }
    // A handler that clears the flag rejects the socket without creating a session.
    return flag[0];
  }
  /**
   * Called from SessionThread.run; it holds the session's own lock for the whole stopSession call.
   * The cast works for sessions made by createSession, which builds BaseSession objects.
   */
  protected void closeSession(final Object handle) {
    final BaseSession session = (BaseSession) handle;
    synchronized (session.getLock()) {
      session.stopSession(true, false);
    }
  }
  protected ServerSession createSession(final Socket socket, final String connectionID) {
    // Each session shares the server's lock object and the shared sessionContext cache.
    final BaseSession session = new BaseSession(this, socket, lock, connectionID);
    session.setCache(sessionContext);
    return session;
  }
  public void setMaxConnections(final int value) throws ErrorUtil {
    synchronized (lock) {
      maxConnections = value;
    }
  }
  public int getMaxConnections() {
    synchronized (lock) {
      return maxConnections;
    }
  }

  public Hashtable getConnections() {
    // Returns the live table, not a copy.
    return this.connections;
  }

  // Connection Context
  // ----------------------------------------------------------------------------------

  protected ServerSession getSession(final Object handle) throws ErrorUtil {
    Object context = null;
    // Only the lookup is done under lock; a null result becomes error 126 "Invalid connectionID.".
    synchronized (lock) {
      context = ThreadUtil.get(connections, handle);
    }
    if (context == null) {
      throw new ErrorUtil(ERROR_INVALID_CONNECTION_ID, "Invalid connectionID.");
    }
    return (ServerSession) context;
  }

  // Connection Validation
  // --------------------------------------------------------------------

  public boolean isHostName(final String hostname) {
    if (hostname.contains(":")) {
      return false;
    }
    for (int i = 0; i < hostname.length(); i++) {
      if (hostname.charAt(i) >= 'a' && hostname.charAt(i) <= 'z' || hostname.charAt(i) >= 'A' && hostname.charAt(i) <= 'Z' || hostname.charAt(i) == '-') {
        return true;
      }
    }
    return false;
  }

  public boolean isAllowedClient(final String ipAddr) {
    // A null, "*" or blank list accepts every address without parsing.
    if (allowedClients == null || allowedClients.equals("*") || allowedClients.trim().equals("")) {
      return true;
    }
    final String[] ip4List = ByteUtils.split(allowedClients, ",");
    for (int i = 0; i < ip4List.length; i++) {
      final String pattern = ip4List[i].trim();
      // A pattern matched by WildcardMatch accepts the address at once; otherwise a pattern that
      // isHostName accepts is expanded with ThreadUtil.splitList and each entry is compared for
      // exact equality.
      if (WildcardMatch.matches(ipAddr, pattern)) {
        return true;
      } else if (this.isHostName(pattern)) {
        final String[] ips = ThreadUtil.splitList(pattern);
        for (int j = 0; j < ips.length; j++) {
          if (ips[j].toString().equals(ipAddr)) {
            return true;
          }
        }
      }
    }
    // The address is rejected when no pattern matched.
    return false;
  }

  protected void fireAccept(final String hostName, final int port, final boolean[] allowed) {
    if (eventHandler != null) {
      // The handler can change allowed[0]; without a handler the caller's value is left as it was.
      eventHandler.setFlags(hostName, port, allowed);
    }
  }
  public void notifyStatus(final Object handle, final int statusCode, final String description) {
    // Handles not in the table are ignored. Code 0 marks the handle as closing before the event
    // fires; any other code fires the event and then drops the connection, so later sends to that
    // ID throw 126.
    if (connections.containsKey(handle)) {
      if (statusCode == 0) {
        closingConnections.add(handle);
      }
      this.fireStatus((String) handle, statusCode, description);
      if (statusCode != 0) {
        if (connections.containsKey(handle)) {
          connections.remove(handle);
        }
      }
    }
  }

  protected void fireStatus(final String connectionID, final int status, final String text) {
    if (eventHandler != null) {
      eventHandler.setText(connectionID, status, text);
    }
  }
  public void notifyData(final Object handle, final byte[] data, final boolean complete) {
    // Handles are cast to String because acceptConnection keys every session by a String ID.
    this.fireData((String) handle, data, complete);
  }

  protected void fireData(final String connectionID, final byte[] data, final boolean complete) {
    if (eventHandler != null) {
      eventHandler.setBytes(connectionID, data, complete);
    }
  }

  public void notifyClosed(final Object handle, final int statusCode, final String message) {
    // Only a handle still in the table fires an event, so a repeated close notice produces one
    // event. The handle is removed from both collections under lock after the handler has run.
    if (connections.containsKey(handle)) {
      fireClosed((String) handle, statusCode, message);
      synchronized (lock) {
        if (closingConnections.contains(handle)) {
          closingConnections.removeElement(handle);
        }
        connections.remove(handle);
      }
    }
  }

  protected void fireClosed(final String connectionID, final int errorCode, final String errMsg) {
    if (eventHandler != null) {
      eventHandler.setLabelText(connectionID, errorCode, errMsg);
    }
  }

  public void notifyEnd(final Object handle) {
    this.fireEnd((String) handle);
  }
  public void fireEnd(final String connectionID) {
    if (eventHandler != null) {
      eventHandler.removeValue(connectionID);
    }
  }

  public void notifyMessage(final Object handle, final int messageType, final String message) {
    this.fireMessage((String) handle, messageType, message);
  }

  protected void fireMessage(final String connectionID, final int messageType, final String message) {
    if (eventHandler != null) {
      // The text is prefixed with the ID, so ID "42" and message "done" become "42: done".
      eventHandler.setAltText(connectionID, messageType, connectionID + ": " + message);
    }
  }

  @Override
  public void logMessage(final int messageType, final String message) {
    // Server-level log messages use "0" as their connection ID.
    this.fireMessage("0", messageType, message);
  }


  public void sendMessage(final Object handle, final String message) {
    if (listener != null) {
      // The handle and text pass to the ConnectionDataSink only when the constructor found one.
      listener.setParam((String) handle, message);
    }
  }

  public void sendPacket(final Object handle, final byte[] packet, final String remoteHost, final String remoteAddr, final String remoteEmail, final boolean[] silent) {
    if (listener != null) {
      listener.setParamBlock((String) handle, packet, remoteHost, remoteAddr, remoteEmail, silent);
    }
  }

  @Override
  void applyTimeout(final int milliseconds) throws ErrorUtil {
    // The server applies the timeout itself, then passes it to each session whose getCount() is
    // above zero; a clone is iterated so that concurrent removals do not interfere.
    super.applyTimeout(milliseconds);
    final Hashtable active = (Hashtable) connections.clone();
    final Source keys = ThreadUtil.keysOf(active);
    while (keys.hasNext()) {
      final ServerSession item = (ServerSession) ThreadUtil.get(active, keys.next());
      if (item != null && item.getCount() > 0) {
        item.applyTimeout(milliseconds);
      }
    }
  }

  /**
   * Thread per accepted socket, with its daemon setting taken from the base-class daemon field.
   */
  class SessionThread extends Thread {
    private ServerSession session = null;

    public SessionThread(final ServerSession session, final boolean daemon) {
      this.session = session;
      this.setDaemon(daemon);
    }

    @Override
    public void run() {
      // Delegates to closeSession, which blocks while holding the session's lock until stopSession
      // returns.
      ConnectionServer.this.closeSession(session);
    }
  }
}
