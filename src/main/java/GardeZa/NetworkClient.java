package GardeZa;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Vector;

/**
 * UDP client base of the time and TFTP clients: while active it holds a datagram socket bound to
 * the local port (0 picks a free one) and a thread that receives the replies. A reply is handed to
 * handleReceived at once while a caller waits for it (setWaiting), otherwise it is queued until
 * processEvents, waitMillis or waitForEvent runs on the caller's thread. A wait fails with a
 * timeout once no reply has come for the default timeout (seconds, 0 waits without limit), and
 * with an interruption after cancelAction.
 */
public class NetworkClient extends ProviderBase {
  protected static final byte[] emptyBytes = EMPTY_BYTES;

  protected final Object lock;
  protected boolean closeStreamAfterTransfer = true;

  private String remoteHost = "";
  private int remotePort = 0;
  private int localPort = 0;
  private int defaultTimeout = 60;

  private DatagramSocket socket = null;
  private Thread receiver = null;
  private Vector received = new Vector();
  private boolean waiting = false;
  private boolean cancelled = false;
  private long lastActivity = 0L;

  public NetworkClient(Object listener, Object notifier) {
    super(notifier);
    this.lock = syncLock;
  }

  /**
   * Closes the socket and puts the addresses and the timeout back to their defaults.
   */
  public void reset() {
    close();
    remoteHost = "";
    remotePort = 0;
    localPort = 0;
    defaultTimeout = 60;
    closeStreamAfterTransfer = true;
  }

  public void reset2() {
    reset();
  }

  /**
   * Settings are read ("name") or set ("name=value") through the subclass hooks, then the
   * settings every provider has.
   */
  @Override
  protected String processConfig(ConfigLine line) throws ProtocolException {
    return handleOption(line);
  }

  protected String handleOption(ConfigLine line) throws ProtocolException {
    return getOption(line);
  }

  protected String getOption(ConfigLine line) throws ProtocolException {
    if (line.nameMatches("LocalPort")) {
      if (line.isBare()) {
        return "" + localPort;
      }
      setLocalPort(line.getIntegerValue());
      return "";
    }
    return super.processConfig(line);
  }

  public String getRemoteAddress() {
    // Replies are matched by the address they come from, so a host name is given as its address.
    try {
      return InetAddress.getByName(remoteHost).getHostAddress();
    } catch (IOException e) {
      return remoteHost;
    }
  }

  public void setRemoteAddress(String host) throws ProtocolException {
    remoteHost = host == null ? "" : host.trim();
  }

  public void setRemoteHost(String host) throws ProtocolException {
    setRemoteAddress(host);
  }

  public void setRemotePort(int port) throws ProtocolException {
    if (port < 0 || port > 65535) {
      throw new ProtocolException(202, "Port out of range.");
    }
    remotePort = port;
  }

  /**
   * Takes effect the next time the client becomes active.
   */
  public void setLocalPort(int port) throws ProtocolException {
    if (port < 0 || port > 65535) {
      throw new ProtocolException(202, "Port out of range.");
    }
    localPort = port;
  }

  public void setDefaultTimeout(int seconds) {
    defaultTimeout = seconds;
  }

  public void setListening(boolean value) throws ProtocolException {
    setActive(value);
  }

  /**
   * Opens the socket and starts receiving, or closes the socket; replies still queued stay there
   * until they are processed or cleared.
   */
  public void setActive(boolean value) throws ProtocolException {
    synchronized (lock) {
      if (!value) {
        closeSocket();
        return;
      }
      if (socket != null) {
        return;
      }
      try {
        socket = new DatagramSocket(new InetSocketAddress(localPort));
      } catch (SocketException e) {
        throw new ProtocolException(303, "Cannot open the UDP socket: " + e.getMessage());
      }
      cancelled = false;
      lastActivity = System.currentTimeMillis();
      final DatagramSocket current = socket;
      receiver = new Thread("NetworkClient receiver") {
        @Override
        public void run() {
          receive(current);
        }
      };
      receiver.setDaemon(true);
      receiver.start();
    }
  }

  private void receive(DatagramSocket current) {
    byte[] buffer = new byte[65536];
    while (true) {
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      try {
        current.receive(packet);
      } catch (IOException e) {
        synchronized (lock) {
          // A socket closed by this client ends the thread quietly.
          if (socket == current) {
            notifyError(302, "Receiving failed: " + e.getMessage());
            closeSocket();
          }
        }
        return;
      }
      byte[] data = new byte[packet.getLength()];
      System.arraycopy(packet.getData(), packet.getOffset(), data, 0, data.length);
      Object[] reply = new Object[] { data, packet.getAddress().getHostAddress(), Integer.valueOf(packet.getPort()) };
      synchronized (lock) {
        lastActivity = System.currentTimeMillis();
        if (waiting) {
          deliver(reply);
        } else {
          received.addElement(reply);
        }
        NetUtils.notifyAll(lock);
      }
    }
  }

  private void deliver(Object[] reply) {
    handleReceived((byte[]) reply[0], (String) reply[1], ((Integer) reply[2]).intValue());
  }

  private void closeSocket() {
    if (socket != null) {
      socket.close();
      socket = null;
      receiver = null;
    }
  }

  public void send(byte[] data) throws ProtocolException {
    sendDatagram(data, 0, data.length);
  }

  public void sendDatagram(byte[] data, int offset, int length) throws ProtocolException {
    DatagramSocket current;
    synchronized (lock) {
      current = socket;
    }
    if (current == null) {
      throw new ProtocolException(301, "The client is not active.");
    }
    try {
      InetAddress address = InetAddress.getByName(remoteHost);
      current.send(new DatagramPacket(data, offset, length, address, remotePort));
    } catch (IOException e) {
      throw new ProtocolException(302, "Sending failed: " + e.getMessage());
    }
  }

  /**
   * While a caller waits, replies are handed on from the receiving thread as they come.
   */
  public void setWaiting(boolean value) {
    synchronized (lock) {
      waiting = value;
    }
  }

  /**
   * Hands the queued replies to handleReceived, in the order they came.
   */
  public void processEvents() {
    synchronized (lock) {
      while (received.size() > 0) {
        Object[] reply = (Object[]) received.elementAt(0);
        received.removeElementAt(0);
        deliver(reply);
      }
    }
  }

  /**
   * Starts an action: the timeout counts from here and an earlier cancellation is forgotten.
   */
  public void beginAction() {
    synchronized (lock) {
      cancelled = false;
      lastActivity = System.currentTimeMillis();
    }
  }

  /**
   * Stops the running action: the socket is closed and the waiting caller is interrupted.
   */
  public void cancelAction() {
    synchronized (lock) {
      cancelled = true;
      closeSocket();
      NetUtils.notifyAll(lock);
    }
  }

  /**
   * Waits up to the given time for a reply, handing on what came.
   */
  public void waitMillis(int millis) throws ProtocolException {
    synchronized (lock) {
      processEvents();
      checkWait();
      if (received.size() == 0 && millis > 0) {
        try {
          lock.wait(millis);
        } catch (InterruptedException e) {
          throw new ProtocolException(301, "Interrupted.");
        }
      }
      processEvents();
    }
  }

  /**
   * Waits for the next reply and hands it on; a caller checks its own result after each call.
   */
  public void waitForEvent() throws ProtocolException {
    waitMillis(100);
  }

  private void checkWait() throws ProtocolException {
    if (cancelled) {
      throw new ProtocolException(301, "Interrupted.");
    }
    if (defaultTimeout > 0 && System.currentTimeMillis() - lastActivity >= defaultTimeout * 1000L) {
      throw new ProtocolException(201, "Timeout.");
    }
  }

  public void handleReceived(byte[] data, String host, int port) {
    onPacketReceived(data, host, port);
  }

  /**
   * Called with each reply; the clients read their protocol's replies here.
   */
  public void onPacketReceived(byte[] packet, String host, int port) {
  }

  /**
   * Errors met while receiving; the clients hand them to their listeners.
   */
  public void notifyError(int code, String message) {
    onMessage(code, message);
  }

  /**
   * Forgets the replies not handed on yet.
   */
  void clearResults() {
    synchronized (lock) {
      received.removeAllElements();
    }
  }

  void close() {
    synchronized (lock) {
      closeSocket();
      received.removeAllElements();
      NetUtils.notifyAll(lock);
    }
  }
}
