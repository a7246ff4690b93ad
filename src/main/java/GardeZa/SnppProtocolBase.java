package GardeZa;

/**
 * A line-based socket client that runs one operation at a time on the caller's thread: an
 * operation connects, sends its command and reads the answer line by line into lastLine. The
 * connection events reach the subclass as onMessage (connected), onNamedMessage (connection
 * status), onCodedMessage (disconnected) and onReplacedMessage (error).
 */
public class SnppProtocolBase extends OutputFileWriter {

  /**
   * The lock the subclass holds while it checks and changes its operation state.
   */
  protected final Object stateLock = lock;

  /**
   * The query or command of the running operation.
   */
  protected String currentItem = "";

  /**
   * The thread opening a connection, while it does.
   */
  private Thread connectingThread = null;

  public SnppProtocolBase(Object owner, Object config) {
    super(owner, config);
  }

  /**
   * An operation starts a timed wait: the timers restart, a stale error is dropped and, with
   * synchronized events, the calling thread receives the events.
   */
  protected void beginOperation() {
    resetTimers();
  }

  /**
   * Ends the timed wait begun by beginOperation.
   */
  protected void endOperation() {
    releaseResources();
  }

  /**
   * Received data is split into lines at LF, one line handed over per readLine.
   */
  public void setLineMode(boolean value) {
    setSingleLineMode(value);
  }

  /**
   * Connects to the remote host and waits until the connection is made.
   */
  public void connect() throws ApiException {
    setConnected(true, true);
  }

  /**
   * Connects or disconnects; with wait set the call returns once the change is complete, and a
   * failed connection throws its error.
   */
  public void setConnected(boolean connect, boolean wait) throws ApiException {
    if (connect) connectingThread = ThreadUtil.currentThread();
    try {
      if (wait) {
        connect(connect);
      } else {
        connectInternal(connect, false);
      }
    } finally {
      connectingThread = null;
    }
  }

  /**
   * Opening a connection accepts data again, which first hands on, on the opening thread, what
   * the last connection left unread (an answer not read to its end); that data is dropped.
   */
  @Override
  void onDataReceived(byte[] data, boolean flag) {
    if (connectingThread == ThreadUtil.currentThread() && !isConnected()) return;
    super.onDataReceived(data, flag);
  }

  public void send(byte[] data) throws ApiException {
    write(data);
  }

  /**
   * Waits for the next received line and leaves it in lastLine. A connection closed before a
   * line arrives throws code 32000, or the error that closed it.
   */
  public void readLine() throws ProtocolException {
    lastLine = null;
    setAutoFlush(true);
    while (lastLine == null) {
      if (!isConnected()) {
        // Data received before the close completes the last line.
        if (buffer.size() > 0) {
          lastLine = decodeBytes(buffer.getBuffer(), 0, buffer.size());
          buffer.clear();
          break;
        }
        ApiException error = lastError;
        if (error != null) {
          lastError = null;
          throw new ProtocolException(error, error.getCode(), error.getMessage());
        }
        throw new ProtocolException(32000, "Connection closed.");
      }
      doEvents();
    }
  }

  /**
   * Restores the subclass's own settings; the connection settings stay.
   */
  @Override
  public void reset() {
    onReset();
  }

  protected void onReset() {
  }

  // The connection events, under the names the subclasses override.

  @Override
  public void onStatus(int code, String text) { onMessage(code, text); }

  @Override
  public void onDetailedStatus(String text, int code, String description, String extra) { onNamedMessage(text, code, description, extra); }

  @Override
  public void onProxyStatus(int code, String text) { onCodedMessage(code, text); }

  @Override
  public void writeCode(int code, String text) { onReplacedMessage(code, text); }

  /** Connected: code 0, or the error that failed the connection. */
  public void onMessage(int code, String text) {
  }

  /** The status of the connection as it is made. */
  public void onNamedMessage(String text, int code, String description, String extra) {
  }

  /** Disconnected: code 0, or the error that closed the connection. */
  public void onCodedMessage(int code, String text) {
  }

  /** An error of the connection. */
  public void onReplacedMessage(int code, String text) {
  }
}
