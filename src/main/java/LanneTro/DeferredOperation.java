/*
 * Holds one pending connection callback and replays it later on Connection9 under that
 * connection's lock. A schedule method records an action code and its arguments in fields. run
 * reads and clears the code, calls the matching fire method, and then calls
 * ThreadUtils.notifyWaiters on the same lock. Only one action is held at a time, so a second
 * schedule call before run replaces the first.
 */
package LanneTro;

class DeferredOperation
{
  /**
   * Action codes start at 2. The value 0 means nothing is pending, which is what isIdle tests.
   */
  private static final int ACTION_STATUS = 2;
  private static final int ACTION_CERTIFICATE_EVENT = 3;
 private static final int ACTION_CONNECTED = 4;
  private static final int ACTION_DISCONNECTED = 5;
  private static final int ACTION_ERROR = 6;
 private static final int ACTION_CONNECTION_STATUS = 7;
  private static final int ACTION_SSL_HANDSHAKE_COMPLETE = 8;
 private Connection9 connection = null;
 private Object lock = null;
  private int action = 0;
  private ExceptionUtil completion = null;
  private String statusMessage = null;
  private Object socket = null;
  private Object secureSocket = null;
  private byte[] certificate = null;
  private String subject = null;
 private String issuer = null;
 private String text = null;
  private boolean[] accept = null;

  DeferredOperation(Connection9 conn)
  {
    this.connection = conn;
    // The monitor comes from the connection, so run is serialized with any code that synchronizes
    // on conn.lock.
    this.lock = conn.lock;
  }

  void scheduleConnected(ExceptionUtil error)
  {
   this.action = ACTION_CONNECTED;
    this.completion = error;
 }

  void scheduleConnectionStatus(String message, ExceptionUtil error)
  {
    this.action = ACTION_CONNECTION_STATUS;
  this.statusMessage = message;
   this.completion = error;
  }

 void scheduleDisconnected(ExceptionUtil error)
  {
   this.action = ACTION_DISCONNECTED;
    this.completion = error;
 }

  void scheduleCertificateEvent(byte[] certificate, String subject, String issuer, String status, boolean[] accept)
  {
   this.action = ACTION_CERTIFICATE_EVENT;
    this.certificate = certificate;
   this.subject = subject;
  this.issuer = issuer;
   this.text = status;
    this.accept = accept;
  }

 /**
  * The message goes into text, the same field the certificate event uses for its status string.
  */
 void scheduleStatus(String message)
  {
   this.action = ACTION_STATUS;
    this.text = message;
 }

 void scheduleError(ExceptionUtil error, Object socket, Object secureSocket)
  {
   this.action = ACTION_ERROR;
    this.completion = error;
    this.socket = socket;
   this.secureSocket = secureSocket;
  }

  /**
   * Clears the sockets of a queued error so the operation keeps no references to them.
   */
  void scheduleSslHandshakeComplete(ExceptionUtil error)
  {
    this.action = ACTION_SSL_HANDSHAKE_COMPLETE;
   this.completion = error;
    this.socket = null;
   this.secureSocket = null;
  }

  void run()
  {
   synchronized (this.lock)
    {
      // The code is copied and reset before dispatch. If a fire method schedules a new action on
      // this object, that action is not cleared here and stays pending.
      int i = this.action;
      this.action = 0;
      switch (i)
      {
      case ACTION_CERTIFICATE_EVENT:
        this.connection.fireCertificateEvent(this.certificate, this.subject, this.issuer, this.text, this.accept);
        break;
      case ACTION_ERROR:
        this.connection.fireError(this.completion, this.socket, this.secureSocket);
        break;
     case ACTION_SSL_HANDSHAKE_COMPLETE:
        this.connection.fireSslHandshakeComplete(this.completion);
        break;
      case ACTION_CONNECTED:
        this.connection.fireConnected(this.completion);
        break;
      case ACTION_STATUS:
       this.connection.fireStatus(this.text);
        break;
     case ACTION_DISCONNECTED:
        this.connection.fireDisconnected(this.completion);
        break;
      case ACTION_CONNECTION_STATUS:
        this.connection.fireConnectionStatus(this.statusMessage, this.completion);
       break;
     // Code 0 or an unknown code runs no callback but still reaches notifyWaiters, with action
     // already 0, so isIdle returns true.
     default:
       break;
      }
      ThreadUtils.notifyWaiters(this.lock);
    }
 }

  boolean isIdle()
  {
    return this.action == 0;
  }
}
