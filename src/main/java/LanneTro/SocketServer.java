package LanneTro;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class SocketServer extends TcpListener {

  /**
   * Thread that serves one accepted connection.
   */

  class ClientThread extends Thread {
    /**
     * The connection served by this thread.
     */

    private ErrorSink2 client = null;

    /**
     * Creates a thread for a connection.
     * @param c The connection to serve.
     * @param isDaemon Whether the thread is a daemon thread.
     */

    public ClientThread(ErrorSink2 c, boolean isDaemon) {

      // The connection is stored before the thread starts, so run() always sees it.
      client = c;
      // Must be set before start(); Thread rejects a daemon change on a running thread.
      setDaemon(isDaemon);
    }

    /**
     * Hands the connection to the server for processing.
     */

    public void run() {

      // Runs on this new thread, so a slow connection does not block the accept loop.
      SocketServer.this.serveConnection(client);
    }
  }

  /**
   * Maximum number of concurrent connections to allow.
   */

  protected int maxConnections = 100000;

  /**
   * Set when the server is shutting down all connections.
   */

  private boolean closing = false;

  /**
   * True while the server is active.
   */

  protected boolean active = false;

  /**
   * Optional receiver of field and record data.
   */

  protected RecordSink2 callback = null;

  /**
   * Shared cache handed to each new connection.
   */

  protected ByteKeyCache bufferPool = new ByteKeyCache();

  /**
   * Preferred Diffie-Hellman group size in bits.
   */

  private int dhGroupBits = 2048;

  /**
   * Collection of currently open connections.
   */

  public Hashtable connections = new Hashtable();

  /**
   * Identifiers of connections that reported status 0.
   */

  public Vector finishedIds = new Vector();

  /**
   * Key bytes handed to each new connection.
   */

  private byte[] key = h;

  /**
   * Client-mode flag handed to each new connection.
   */

  private boolean sslClientMode = false;

  /**
   * Security flags handed to each new connection.
   */

  private int securityFlags = 0x00000000;

  /**
   * Default timeout value for newly opened connections.
   */

  private int defaultConnectionTimeout = 0;

  /**
   * Maximum line length handed to each new connection.
   */

  private int maxLineLength = 2048;

  /**
   * Linger time handed to each new connection.
   */

  private int lingerTime = 0;

  /**
   * A comma-separated list of the clients allowed to connect.
   */

  private String allowedClients = "*";

  /**
   * Optional receiver of connection events.
   */

  private ValueSink listener = null;

  /**
   * Creates an instance of a SocketServer.
   * @param sih Owner object; also used as listener and callback when it implements them.
   * @param param Additional parameter passed to the base class.
   */

  public SocketServer(Object sih, Object param) {

    // The base class is constructed first; the listener and callback checks below depend only on
    // sih's type.
    super(sih, param);
    if (sih instanceof ValueSink) {
      listener = (ValueSink)sih;
    }
    // reset() runs after the listener is set, so the listener survives the reset.
    reset();
    if (sih instanceof RecordSink2) {
      callback = (RecordSink2)sih;
      // A RecordSink2 owner gets client mode off and z(3); a DriverException from z is ignored
      // so construction still succeeds.
      x(false);
      try {
        z(3);
      }
      catch (DriverException cff) {
      }
    }
  }

  /**
   * Called to reset this component's properties to their defaults.
   */

  public void a() {

    reset();
  }

  /**
   * Called to reset this component's properties to their defaults.
   */

  private void reset() {

    maxConnections = 100000;
    closing = false;
    active = false;
    bufferPool = new ByteKeyCache();
    dhGroupBits = 2048;
    connections = new Hashtable();
    finishedIds = new Vector();
    key = h;
    sslClientMode = false;
    securityFlags = 0x00000000;
    defaultConnectionTimeout = 0;
    maxLineLength = 2048;
    // Base-class values are also reset here: O to 0, M to 65536, N to 16384.
    O(0);
    M(65536);
    N(16384);
    X = false;
    Y = true;
  }

  /**
   * Closes all connections first when the flag is being set.
   * @param useSymmetricKey The flag value.
   */

  public void a(boolean useSymmetricKey) {

    // Connections are closed only when the flag changes from false to true; setting it again while
    // w is already true closes nothing.
    if ( (useSymmetricKey) && (!w)) {
      closeAllConnections();
    }
    super.a(useSymmetricKey);
  }

  /**
   * Sends text over a connection.
   * @param connId Client connection identifier.
   * @param text Text to send.
   * @exception DriverException Invalid connectionID.
   */

  public void sendText(Object connId, String text)
    throws DriverException {

    getConnection(connId).K(text);
  }

  /**
   * Sends binary data over a connection.
   * @param connId Client connection identifier.
   * @param data Data to send.
   * @exception DriverException Invalid connectionID.
   */

  public void sendBytes(Object connId, byte[] data)
    throws DriverException {

    getConnection(connId).i(data);
  }

  /**
   * Sends a line terminated by CRLF over a connection.
   * @param connId Client connection identifier.
   * @param line Line to send.
   * @exception DriverException Invalid connectionID.
   */

  public void sendLine(Object connId, String line)
    throws DriverException {

    // CRLF is appended before conversion, so "PING" goes out as the bytes of "PING\r\n".
    getConnection(connId).i(SocketListener2.f(line + "\r\n"));
  }

  /**
   * Closes a client connection.
   * @param connId Client connection identifier.
   * @exception DriverException Invalid connectionID.
   */

  public void closeConnection(Object connId)
    throws DriverException {

    getConnection(connId).c(false);
  }

  /**
   * Interrupts a client connection.
   * @param connId Client connection identifier.
   */

  public void interruptConnection(String connId) {

    try {
      getConnection(connId).q();
    }
    catch (DriverException cff) {
    }
  }

  /**
   * Close all connections.
   */

  public void shutdown() throws DriverException {

    closeAllConnections();
  }

  /**
   * Close all connections.
   */

  public void closeAllConnections() {

    // The check and set of closing happen under x, so a second concurrent caller returns right
    // away instead of closing twice.
    synchronized (x) {
      if (closing) {
        return;
      }
      closing = true;
      try {
        // f(false) runs while holding x; a failure there does not stop the close.
        f(false);
      }
      catch (DriverException cff) {
      }
    }
    try {
      // Waits until every open connection has reported status 0 through handleText; cL() is called
      // repeatedly until then.
      while (finishedIds.size() < NetworkUtils.mapSize(connections)) {
        cL();
      }
      // Iterates over a clone because connections are removed from the live table while they
      // close.
      KeyEnumerator e = NetworkUtils.mapKeysIterator(
      (Hashtable)connections.clone());

      while (e.advance()) {
        Object connId = e.getCurrent();
        // A connection may already have gone away since the clone was taken, so it is checked
        // again.
        if (connections.containsKey(connId)) {
          getConnection(connId).b(false, false);
        }
      }
      // Waits until handleNamed has removed every connection.
      while (NetworkUtils.mapSize(connections) > 0) {
        cL();
      }
      finishedIds.clear();
    }
    finally {
      // Always cleared, even on an exception, so a later close can run.
      closing = false;
    }
  }

  /**
   * Applies the connection's own cF() value back to it through A().
   * @param connId Connection identifier string.
   * @exception DriverException Invalid connectionID.
   */

  public void refreshConnection(Object connId)
    throws DriverException {

    ErrorSink2 client = getConnection(connId);
    // Feeds cF() back through A() on the same connection.
    client.A(client.cF());
  }

  /**
   * Sets whether the server is active.
   * @param isOn True to make the server active.
   */

  public void d(boolean isOn) {

    active = isOn;
  }

  /**
   * Returns true if the server is active; otherwise false.
   * @return true if the server is active; otherwise false.
   */

  public boolean y_() {

    return active;
  }

  /**
   * Reads or writes a named property of this component.  Properties handled
   * here are MaxConnections, MaxLineLength, DefaultMaxLineLength,
   * PreferredDHGroupBits, SSLProvider, SSLCipherStrength, SSLEnabledProtocols,
   * SSLEnabledCipherSuites, SSLSecurityFlags, SSLClientMode, KeepAlive, Linger,
   * DefaultConnectionTimeout and AllowedClients; all others go to the base class.
   *
   * @param property Identifies the property to be read or written.
   * @return A string representation of the value when read; otherwise an empty string.
   * @exception DriverException Illegal operation on the property value.
   */

  protected String a(Attribute5 property)
    throws DriverException {

    if (property.matchesKey("MaxConnections")) {
      if (property.isValueless()) {
        // Each property reads when b() is true and writes otherwise; a write falls through to
        // return "".
        return ("" + getMaxConnections());
      }
      else {
        setMaxConnections(property.asInt());
      }
    }
    else if (property.matchesKey("MaxLineLength") ||
             property.matchesKey("DefaultMaxLineLength")) {

      if (property.isValueless()) {
        return ("" + getMaxLineLength());
      }
      else {
        setMaxLineLength(property.asInt());
      }
    }
    else if (property.matchesKey("PreferredDHGroupBits")) {
      if (property.isValueless()) {
        return ("" + dhGroupBits);
      }
      else {
        // Stored without range checking; it is copied into each new connection as client.K.
        dhGroupBits = property.asInt();
      }
    }
    else if (property.matchesKey("SSLProvider")) {
      if (property.isValueless()) {
        return ("" + bH());
      }
      else {
        ae(property.getValue());
      }
    }
    else if (property.matchesKey("SSLCipherStrength")) {
      if (property.isValueless()) {
        return ("" + bv());
      }
      else {
        B(property.asInt());
      }
    }
    else if (property.matchesKey("SSLEnabledProtocols")) {
      if (property.isValueless()) {
        return ("" + bA());
      }
      else {
        C(property.asInt());
      }
    }
    else if (property.matchesKey("SSLEnabledCipherSuites")) {
      if (property.isValueless()) {
        return (bz());
      }
      else {
        ad(property.getValue());
      }
    }
    else if (property.matchesKey("SSLSecurityFlags")) {
      if (property.isValueless()) {
        return ("" + bB());
      }
      else {
        D(property.asInt());
      }
    }
    else if (property.matchesKey("SSLClientMode")) {
      if (property.isValueless()) {
        return ("" + bn());
      }
      else {
        x(property.asBoolean());
      }
    }
    else if (property.matchesKey("KeepAlive")) {
      if (property.isValueless()) {
        return ("" + cf());
      }
      else {
        J(property.asBoolean());
      }
    }
    else if (property.matchesKey("Linger")) {
      if (property.isValueless()) {
        return ("" + cc());
      }
      else {
        G(property.asBoolean());
      }
    }
    else if (property.matchesKey("DefaultConnectionTimeout")) {
      if (property.isValueless()) {
        return ("" + getDefaultConnectionTimeout());
      }
      else {
        setDefaultConnectionTimeout(property.asInt());
      }
    }
    else if (property.matchesKey("AllowedClients")) {
      if (property.isValueless()) {
        return (getAllowedClients());
      }
      else {
        setAllowedClients(property.getValue());
      }
    }
    else {
      // Unknown names are handled by the base class, which supplies the return value.
      return (super.a(property));
    }
    return ("");
  }

  public byte[] getKey() {
    return key;
  }

  public void setKey(byte[] key) {
    this.key = key;
  }

  public boolean isSslClientMode() {
    return sslClientMode;
  }

  public void setSslClientMode(boolean sslClientMode) {
    this.sslClientMode = sslClientMode;
  }

  public String getAllowedClients() {
    return allowedClients;
  }

  public void setAllowedClients(String allowedClients) {
    this.allowedClients = allowedClients;
  }

  public int getSecurityFlags() {
    return securityFlags;
  }

  public void setSecurityFlags(int securityFlags) {
    this.securityFlags = securityFlags;
  }

  public int getDefaultConnectionTimeout() {
    return defaultConnectionTimeout;
  }

  public void setDefaultConnectionTimeout(int defaultConnectionTimeout) {
    this.defaultConnectionTimeout = defaultConnectionTimeout;
  }

  public int getLingerTime() {
    return lingerTime;
  }

  public void setLingerTime(int lingerTime) {
    this.lingerTime = lingerTime;
  }

  public int getMaxLineLength() {
    return maxLineLength;
  }
  public void setMaxLineLength(int maxLineLength) {
    this.maxLineLength = maxLineLength;
  }

  /**
   * Returns true if the number of current connections is less than
   * the defined maximum.
   * @return True if the number of current connections is less than
   * the defined maximum.
   */

  protected boolean d() {

    // Strictly less than, so with maxConnections 100 the 101st connection is refused.
    return (connections.size() < maxConnections);
  }

  public void f(boolean b)
    throws DriverException {

    // bu() runs only when turning on, W is false and bl() is not 3, and always before the
    // base-class f.
    if (b && (!W) && (bl() != 3)) {
      bu();
    }
    super.f(b);
  }

  /**
   * Called in order to have the SocketServer handle a client connection.
   * @param socket Socket used for the accepted connection.
   * @return True if the connection was accepted.
   * @exception DriverException Connection setup failed.
   */

  protected boolean a(Socket socket)
    throws DriverException {

    // This capacity check is overwritten on the next line, so maxConnections does not limit
    // accepted sockets here.
    boolean flags[] = new boolean[] {
                      (connections.size() < maxConnections)};

    flags[0] = isClientAllowed(NetworkUtils.remoteAddress(
      socket));
    // The listener may change flags[0] to accept or refuse the connection.
    fireConnectionRequest(NetworkUtils.remoteAddress(socket),
              NetworkUtils.remotePort(socket), flags);
    if (flags[0]) {
      // The id is the socket's hash code in decimal; it is the key in connections and the id
      // passed to every event.
      String connId = "" + socket.hashCode();
      ErrorSink2 client = createConnection(socket, connId);
      // Every server and SSL setting is copied onto the connection before it is registered and its
      // thread started.
      client.k(false);
      client.O(getSecurityFlags());
      client.w(getDefaultConnectionTimeout());
      client.g(getKey());
      client.s(isSslClientMode());
      client.H(getMaxLineLength());
      client.G(cc());
      client.I(ce());
      client.L(ch());
      client.K(cg());
      client.J(cf());
      client.N(cj());
      client.M(ci());
      client.o(be());
      client.c(ck());
      client.u(aa());
      client.O(ab());
      client.aE(cB());
      client.aF(cC());
      client.ac(bw());
      client.q(y);

      // ae(bH()) also runs again after z(bl()), so the provider is applied last as well.
      client.ae(bH());
      client.B(bv());
      client.ad(bz());
      client.C(bA());
      client.U(aT());
      client.Y(aW());
      client.X(aV());
      client.V(aU());
      client.D(bB());
      client.v(bk());
      client.z(bl());
      client.ae(bH());
      // New connections always start with client mode false, whatever x() was given earlier.
      client.x(false);
      client.b(bG());
      client.d(y_());
      client.a(this);
      client.y(bo());
      client.K = dhGroupBits;
      client.P(getLingerTime());
      // Registered before the thread starts, so events from the thread find the id in connections.
      NetworkUtils.mapPut(connections, connId, client);
      (new ClientThread(client, ak)).start();
    }
    return flags[0];
  }

  /**
   * Runs a connection; called by the thread created for each connection.
   * @param connection The connection to run.
   */

  protected void serveConnection(Object connection) {

    SshConnection client = (SshConnection)connection;
    // Runs the connection while holding its own X() lock.
    synchronized (client.X()) {
      client.b(true, false);
    }
  }

  /**
   * Creates a connection object for an accepted socket.
   * @param socket The accepted socket.
   * @param id Identifier of the connection.
   * @return The newly created connection.
   */

  protected ErrorSink2 createConnection(Socket socket, String id) {

    // Every connection shares the lock x and the server's bufferPool.
    SshConnection client = new SshConnection(this, socket, x, id);
    client.a(bufferPool);
    return (client);
  }

  /**
   * Set the maximum number of concurrent connections the server can support.
   * @param connections The maximum number of connections allowed.
   */

  public void setMaxConnections(int connections)
    throws DriverException {

    synchronized (x) {
      this.maxConnections = connections;
    }
  }

  /**
   * Returns the maximum number of concurrent connections the server can support.
   * @return The maximum number of concurrent connections the server can support.
   */

  public int getMaxConnections() {

    synchronized (x) {
      return (this.maxConnections);
    }
  }

  /**
   * Returns a collection of the active connections to the server.
   * @return A collection of the active connections to the server.
   */

  public Hashtable getConnections() {

    return (connections);
  }

  /**
   * Returns the connection with the specified ID.
   * @param connId The connection ID.
   * @return The connection with the specified ID.
   * @exception DriverException The connection Id does not match an active connection.
   */

  protected ErrorSink2 getConnection(Object connId)
    throws DriverException {

    Object client = null;

    synchronized (x) {
      client = NetworkUtils.mapGet(connections, connId);
    }
    if (client == null) {
      // Error 126 for an id that is not in connections, including ones already removed.
      throw new DriverException(126, "Invalid connectionID.");
    }
    else {
      return ((ErrorSink2)client);
    }
  }

  /**
   * Determines if a value looks like a host name: it contains no colon and
   * at least one ASCII letter or hyphen.
   * @param host The value to check.
   * @return True if the value looks like a host name.
   */

  public boolean isHostName(String host) {

    // A colon rules out a host name, which keeps IPv6 literals out.
    if (host.contains(":")) {
      return (false);
    }
    for (int i = 0; i < host.length(); i++) {
      if ( (host.charAt(i) >= 97) && (host.charAt(i) <= 122) ||
          (host.charAt(i) >= 65) && (host.charAt(i) <= 90) ||
          (host.charAt(i) == 45)) {
        return (true);
      }
    }
    return (false);
  }

  /**
   * Determines if a client is allowed to connect to the server based on
   * the allowed clients list.
   * @param host The client address to be evaluated.
   * @return True if the client is allowed to connect to the server.
   */

  public boolean isClientAllowed(String host) {

    // null, "*" or a blank list allows every client.
    if ( (allowedClients != null) && (!allowedClients.equals("*")) &&
        (!allowedClients.trim().equals(""))) {
      String allowed[] = StringUtil5.split(allowedClients, ",");

      for (int i = 0; i < allowed.length; i++) {
        String value = allowed[i].trim();
        // Each trimmed entry is matched directly first; names are resolved only when that match
        // fails.
        if (AddressMatcher.matches(host, value)) {
          return (true);
        }
        if (isHostName(value)) {
          // A name is resolved to all its addresses, and the client is allowed if its address
          // matches any one of them.
          String aliases[] = NetworkUtils.getAllAddresses(value);
          for (int j = 0; j < aliases.length; j++) {
            if (aliases[j].toString().equals(host)) {
              return (true);
            }
          }
        }
      }
      return (false);
    }
    return (true);
  }

  /**
   * Invoked for each incoming connection before it is opened.  If the first
   * flag is false after the call, the connection is not opened.
   * @param host The host address of the incoming connection.
   * @param port The host port of the incoming connection.
   * @param flags Flags for conditionally opening the connection.
   */

  protected void fireConnectionRequest(String host, int port, boolean flags[]) {

    if (listener != null) {
      listener.onFlags(host, port, flags);
    }
  }

  /**
   * Receives a status report from a connection.  A status of 0 marks the
   * connection as finished; any other status removes it.
   * @param id Identifier of the connection.
   * @param error Status code (0 if no error.)
   * @param description Description of the status.
   */

  public void handleText(Object id, int error, String description) {

    // Reports for unknown ids are dropped.
    if (connections.containsKey(id)) {
      if (error == 0) {
        // Recorded before the listener is called, so closeAllConnections can count it as finished.
        finishedIds.add(id);
      }
      fireText((String)id, error, description);
      // The second containsKey check is needed because the listener may already have removed the
      // id.
      if ( (error != 0) && connections.containsKey(id)) {
        connections.remove(id);
      }
    }
  }

  /**
   * Forwards the status to the listener, if it exists.
   * @param id Identifier of the connection.
   * @param error Status code (0 if no error.)
   * @param description Description of the status.
   */

  protected void fireText(String id, int error, String description) {

    if (listener != null) {
      listener.onText(id, error, description);
    }
  }

  /**
   * Receives binary data from a connection.
   * @param id Identifier of the connection.
   * @param data The binary data.
   * @param isFinal Flag passed along with the data.
   */

  public void handleBlob(Object id, byte[] data, boolean isFinal) {

    fireBlob((String)id, data, isFinal);
  }

  /**
   * Forwards the binary data to the listener, if it exists.
   * @param id Identifier of the connection.
   * @param data The binary data.
   * @param isFinal Flag passed along with the data.
   */

  protected void fireBlob(String id, byte[] data, boolean isFinal) {

    if (listener != null) {
      listener.onBlob(id, data, isFinal);
    }
  }

  /**
   * Receives a report from a connection and removes the connection.
   * @param id Identifier of the connection.
   * @param error Status code.
   * @param description Description of the status.
   */

  public void handleNamed(Object id, int error, String description) {

    if (connections.containsKey(id)) {
      fireNamed((String)id, error, description);
      synchronized (x) {
        // finishedIds and connections are updated together under x, so the counts compared in
        // closeAllConnections stay consistent.
        if (finishedIds.contains(id)) {
          finishedIds.removeElement(id);
        }
        connections.remove(id);
      }
    }
  }

  /**
   * Forwards the report to the listener, if it exists.
   * @param id Identifier of the connection.
   * @param error Status code.
   * @param description Description of the status.
   */

  protected void fireNamed(String id, int error, String description) {

    if (listener != null) {
      listener.onNamed(id, error, description);
    }
  }

  /**
   * Receives a notification from a connection.
   * @param id Identifier of the connection.
   */

  public void handleKey(Object id) {

    fireKey( (String)id);
  }

  /**
   * Forwards the notification to the listener, if it exists.
   * @param id Identifier of the connection.
   */

  public void fireKey(String id) {

    if (listener != null) {
      listener.onKey(id);
    }
  }

  /**
   * Receives an error report from a connection.
   * @param id Identifier of the connection.
   * @param error Error code.
   * @param description Description of the error.
   */

  public void handleValue(Object id, int error, String description) {

    fireValue( (String)id, error, description);
  }

  /**
   * Forwards the error report, prefixed with the connection identifier,
   * to the listener, if it exists.
   * @param id Identifier of the connection.
   * @param error Error code.
   * @param description Description of the error.
   */

  protected void fireValue(String id, int error, String description) {

    if (listener != null) {
      listener.onValue(id, error, id + ": " + description);
    }
  }

  /**
   * Reports an error under the connection identifier "0".
   * @param code Error code.
   * @param message Description of the error.
   */

  public void a(int code, String message) {

    fireValue("0", code, message);
  }

  /**
   * Forwards field data to the callback, if it exists.
   * @param id Identifier of the connection.
   * @param value The field data.
   */

  public void handleField(Object id, String value) {

    if (callback != null) {
      callback.onField( (String)id, value);
    }
  }

  /**
   * Forwards record data to the callback, if it exists.
   * @param id Identifier of the connection.
   */

  public void handleRecord(Object id, byte[] types,
                               String schemas, String tables, String columns, boolean[] writable) {

    if (callback != null) {
      callback.onRecord( (String)id, types, schemas, tables,
                       columns, writable);
    }
  }

  /**
   * Passes the timeout check on to every connection that has a positive cG() value.
   * @param timeout Timeout value.
   * @exception DriverException The timeout check failed.
   */

  void e_(int timeout)
    throws DriverException {

    super.e_(timeout);
    // Iterates over a clone, since connections can be removed during the timeout pass.
    Hashtable clients = (Hashtable)connections.clone();
    KeyEnumerator e = NetworkUtils.mapKeysIterator(clients);

    while (e.advance()) {
      Object connId = e.getCurrent();
      ErrorSink2 client = (ErrorSink2)NetworkUtils.mapGet(
      clients, connId);
      // Only connections with a positive cG() receive the timeout.
      if ( (client != null) && (client.cG() > 0)) {
        client.e_(timeout);
      }
    }
  }
}
