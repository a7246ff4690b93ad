package GardeZa;

/**
 * Base of a local listener whose subclass reads each connection line by line: the accept loop
 * and connection table of WebServerBase, under the names the listeners use. The handle of a
 * connection is what the subclass is given as its host.
 */
abstract class SocketHandler extends WebServerBase
{
  SocketHandler(Object owner, Object lock)
  {
    super(owner, lock);
  }

  /**
   * Receives one line of a connection, without its CRLF.
   */
  protected abstract void onDataIn(String host, byte[] data, boolean error);

  protected abstract boolean isServer();

  /**
   * Asked of a connection by listeners that choose whom to serve; the accept loop takes every
   * connection while accepting connections is on.
   */
  protected abstract void onConnectionRequest(String host, int port, boolean[] accept);

  @Override
  protected void onData(String handle, byte[] data, boolean copyFirst)
  {
    onDataIn(handle, data, false);
  }

  /**
   * Data is handed on line by line.
   */
  @Override
  protected boolean isBinary()
  {
    return false;
  }

  /**
   * The request line reaches onDataIn like every other line, so no request is held back here.
   */
  @Override
  protected void acceptRequest(String name, int payloadSize, boolean[] avoid)
  {
  }

  public void setAcceptingConnections(boolean value) { setAccepting(value); }

  public int getLocalPort() { return getPort(); }

  public void closeConnection(Object handle) { closeConnection((String) handle); }

  public void disconnectAll(boolean force, boolean wait) throws ApiException { closeConnections(force, wait); }

  /**
   * Waits the given time, or until the listener is woken.
   */
  public void waitMillis(int millis)
  {
    synchronized (lock)
    {
      ThreadUtil.waitOn(lock, millis);
    }
  }

  /**
   * Wakes the threads waiting on the listener, so a waiting loop looks at its state again.
   */
  public void interrupt()
  {
    synchronized (lock)
    {
      ThreadUtil.signal(lock);
    }
  }
}
