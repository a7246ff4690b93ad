package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * A small local web server: listens on a port, accepts connections on its own thread and reads
 * each one on another, handing the data on to onData under the connection's handle. The first
 * line of each connection is offered to acceptRequest.
 */
abstract class WebServerBase extends ComponentBase
{
  private Object owner;
  private ServerSocket server = null;
  private Thread acceptThread = null;
  private Hashtable connections = new Hashtable();
  private int nextHandle = 1;
  private boolean reuseAddress = false;
  private int bufferSize = 65536;
  private int localPort = 0;
  private String localHost = "";
  private boolean keepAlive = false;
  private boolean accepting = true;
  private SecurityParams certificate = null;
  private int securityMode = 3;

  WebServerBase(Object owner, Object lock)
  {
    super(lock);
    this.owner = owner;
  }

  /**
   * Receives the data of a connection; copyFirst asks the receiver to copy data it keeps.
   */
  protected abstract void onData(String handle, byte[] data, boolean copyFirst);

  /**
   * Binary data is passed on as it arrives; text is passed on line by line.
   */
  protected abstract boolean isBinary();

  /**
   * Offered the path of each request line and its content length; setting avoid leaves the
   * request to onData alone.
   */
  protected abstract void acceptRequest(String name, int payloadSize, boolean[] avoid);

  public void setReuseAddress(boolean value) { reuseAddress = value; }

  public void setBufferSize(int value) { bufferSize = value; }

  public void setLocalPort(int port) { localPort = port; }

  public void setLocalHost(String host) { localHost = (host == null) ? "" : host; }

  public void setKeepAlive(boolean value) { keepAlive = value; }

  public void setAccepting(boolean value) { accepting = value; }

  /**
   * The certificate, with its private key, the listener shows to clients in security mode 0.
   */
  public void setCertificate(SecurityParams value) { certificate = value; }

  /**
   * 0: each accepted connection begins with a TLS handshake in which the listener shows its
   * certificate; 3: connections stay plain. Connections accepted afterwards follow it.
   */
  public void setSecurityMode(int mode) { securityMode = mode; }

  /**
   * Back to the default settings; only while not listening.
   */
  public void resetState()
  {
    if (isListening()) throw new ApiException(104, "Action impossible while listening.");
    reuseAddress = false;
    bufferSize = 65536;
    localPort = 0;
    localHost = "";
    keepAlive = false;
    accepting = true;
    certificate = null;
    securityMode = 3;
  }

  public boolean isListening()
  {
    return server != null;
  }

  /**
   * The port bound while listening, otherwise the configured one.
   */
  public int getPort()
  {
    ServerSocket s = server;
    return (s != null) ? s.getLocalPort() : localPort;
  }

  public void setListening(boolean value) throws ApiException
  {
    synchronized (lock)
    {
      if (value == isListening()) return;
      if (!value)
      {
        try
        {
          server.close();
        }
        catch (IOException e)
        {
        }
        server = null;
        acceptThread = null;
        return;
      }
      try
      {
        ServerSocket s = new ServerSocket();
        s.setReuseAddress(reuseAddress);
        s.bind(new InetSocketAddress(localHost.length() > 0 ? InetAddress.getByName(localHost) : null, localPort));
        server = s;
      }
      catch (IOException e)
      {
        throw new ApiException(e, 105, "Cannot listen on port " + localPort + ": " + ApiException.describe(e));
      }
      final ServerSocket listening = server;
      acceptThread = new Thread()
      {
        @Override
        public void run()
        {
          acceptLoop(listening);
        }
      };
      acceptThread.setDaemon(true);
      acceptThread.start();
    }
  }

  public void stop() throws ApiException
  {
    setListening(false);
  }

  private void acceptLoop(ServerSocket listening)
  {
    while (server == listening)
    {
      try
      {
        Socket socket = listening.accept();
        if (!accepting)
        {
          socket.close();
          continue;
        }
        socket.setKeepAlive(keepAlive);
        socket.setReceiveBufferSize(bufferSize);
        final String handle;
        synchronized (lock)
        {
          handle = String.valueOf(nextHandle++);
          connections.put(handle, socket);
        }
        final Socket client = socket;
        Thread reader = new Thread()
        {
          @Override
          public void run()
          {
            readLoop(handle, client);
          }
        };
        reader.setDaemon(true);
        reader.start();
      }
      catch (IOException e)
      {
        // The server socket was closed by setListening(false).
        return;
      }
    }
  }

  private void readLoop(String handle, Socket socket)
  {
    byte[] buf = new byte[bufferSize];
    ByteBuilder line = new ByteBuilder();
    boolean first = true;
    try
    {
      if (securityMode == 0 && certificate != null)
      {
        socket = startTls(socket);
        synchronized (lock)
        {
          connections.put(handle, socket);
        }
      }
      InputStream in = socket.getInputStream();
      int n;
      while ((n = in.read(buf)) > 0)
      {
        byte[] data = ByteUtils.copyRange(buf, 0, n);
        if (first)
        {
          first = false;
          offerRequest(data);
        }
        if (isBinary())
        {
          onData(handle, data, true);
          continue;
        }
        line.appendBytes(data);
        int i;
        while ((i = line.indexOf(crlfBytes)) >= 0)
        {
          onData(handle, line.getRange(0, i), false);
          line = line.remove(0, i + 2);
        }
      }
    }
    catch (IOException e)
    {
      // A connection closed from either side ends its reader.
    }
    finally
    {
      closeConnection(handle);
    }
  }

  /**
   * Runs the server side of a TLS handshake on the accepted socket with the listener's
   * certificate and private key; a handshake that fails closes the connection.
   */
  private Socket startTls(Socket socket) throws IOException
  {
    try
    {
      KeyStore store = KeyStore.getInstance("PKCS12");
      store.load(null, null);
      store.setKeyEntry("listener", certificate.getPrivateKey(), new char[0], certificate.getCertificates());
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(store, new char[0]);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(keys.getKeyManagers(), null, null);
      SSLSocket secure = (SSLSocket) context.getSocketFactory().createSocket(socket, socket.getInetAddress().getHostAddress(), socket.getPort(), true);
      secure.setUseClientMode(false);
      secure.startHandshake();
      return secure;
    }
    catch (GeneralSecurityException e)
    {
      throw new IOException("Cannot start TLS: " + e.getMessage(), e);
    }
  }

  private void offerRequest(byte[] data)
  {
    String text = ByteUtils.getAsciiString(data);
    int end = text.indexOf("\r\n");
    String requestLine = (end >= 0) ? text.substring(0, end) : text;
    int from = requestLine.indexOf(' ');
    int to = requestLine.lastIndexOf(' ');
    String name = (from >= 0 && to > from) ? requestLine.substring(from + 1, to) : requestLine;
    Vector headers = new Vector();
    HttpHeaders.parse(headers, (end >= 0) ? text.substring(end + 2) : "");
    int length = 0;
    try
    {
      length = Integer.parseInt(HttpHeaders.findValue(headers, "Content-Length").trim());
    }
    catch (NumberFormatException e)
    {
      // No or no numeric Content-Length: the request has no body.
    }
    boolean[] avoid = { false };
    acceptRequest(name, length, avoid);
  }

  public void send(String handle, byte[] data) throws ApiException
  {
    Socket socket = (Socket) connections.get(handle);
    if (socket == null) throw new ApiException(1101, "Connection not found: " + handle + ".");
    try
    {
      socket.getOutputStream().write(data);
      socket.getOutputStream().flush();
    }
    catch (IOException e)
    {
      throw new ApiException(e);
    }
  }

  public void closeConnection(String handle)
  {
    Socket socket;
    synchronized (lock)
    {
      socket = (Socket) connections.remove(handle);
      ThreadUtil.signal(lock);
    }
    if (socket != null)
    {
      try
      {
        socket.close();
      }
      catch (IOException e)
      {
      }
    }
  }

  /**
   * Closes every open connection; with wait set, returns once all are gone.
   */
  public void closeConnections(boolean force, boolean wait) throws ApiException
  {
    Enumeration handles = connections.keys();
    while (handles.hasMoreElements())
    {
      closeConnection((String) handles.nextElement());
    }
    while (wait && !isIdle())
    {
      doEvents();
    }
  }

  public boolean isIdle()
  {
    return connections.isEmpty();
  }
}
