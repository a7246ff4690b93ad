package GardeZa;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class AbstractListener extends ProxySocket {

  /**
   * Socket listener thread
   */
  public Thread serverThread = null;

  /**
   * The server socket whilst listening, or null if not.
   */
  private ServerSocket serverSocket = null;

  protected boolean shareLocalPort = true;

  protected int backlog = 0;

  /**
   * Has the server been started?
   */
  protected boolean listening = false;

  protected boolean useDefaultHost = false;

  /**
   * Allows a second attempt at creating the server socket when no local host is set.
   */
  protected boolean fallbackBind = false;

  /**
   * Whether the listener thread runs as a daemon thread.
   */
  protected boolean daemon = false;

  private String lastError = "";
  /**
   * The last port bound or chosen from the port list, -1 if none.
   */
  private int boundPort = -1;

  AbstractListener(Object serverInfo, Object owner) {
    super(serverInfo, owner);
  }

  AbstractListener(Object owner) {
    this(null, owner);
  }

  @Override
  protected String getOrSetProperty(ConfigEntry setting) {

    if (setting.hasName("BindExclusively")) {
      // BindExclusively reports and sets shareLocalPort directly.
      if (setting.isQuery()) {
        return "" + isShareLocalPort();
      }
      setShareLocalPort(setting.getBoolean());
    } else if (setting.hasName("ShareLocalPort")) {
      if (setting.isQuery()) {
        // ShareLocalPort is the inverse of the shareLocalPort field, on both query and set.
        return isShareLocalPort() ? "false" : "true";
      }
      setShareLocalPort(!setting.getBoolean());
    } else {
      return super.getOrSetProperty(setting);
    }
    return "";
  }

  /**
   * Set the port to listen on.
   */
  @Override
  public void setLocalPort(
    int value)
    throws ErrorUtil {
    synchronized (lock) {
      if (listening)
        throw new ErrorUtil(106, "Cannot change LocalPort when Listening is true.");
      super.setLocalPort(value);
    }
  }

  /**
   * Set the host to listen on.
   */
  @Override
  public void setLocalHost(
    String value)
    throws ErrorUtil {
    synchronized (lock) {
      if (listening)
        throw new ErrorUtil(107, "Cannot change LocalHost when Listening is true.");
      // Setting the host also updates the encoded host state; both are rejected while listening.
      localHost = value;

      transport.setLocalHost(ByteUtils.normalize(value));
    }
  }

  @Override
  public int getLocalPort() {
    synchronized (lock) {
      if (listening) {
        // While listening, the port and host come from the bound socket, so an ephemeral port 0
        // reports the real port.
        return ThreadUtil.portOf(serverSocket);
      }
      return super.getLocalPort();
    }
  }

  @Override
  public String getLocalHost() {
    synchronized (lock) {
      if (listening) {
        return ThreadUtil.hostOf(serverSocket);
      } else if (localHost != null
        && localHost.length() > 0) {
        return localHost;
      }
      if (useDefaultHost) {
        return defaultHost();
      }
    }
    return "";
  }

  protected String defaultHost() {
    return ThreadUtil.localHostName();
  }

  /**
   * Set the size of the backlog queue.
   */
  public void setBacklog(
    int value)
    throws ErrorUtil {
    // Zero or negative values store 0, which means the platform default backlog.
    backlog = value > 0 ? value : 0;
  }

  /**
   * @see #setBacklog(int)
   */
  public int getBacklog() {
    return backlog;
  }

  /**
   * Setting ShareLocalPort applies to opening of the listen port. <code>true</code>
   * (the default value) insists on having exclusive access to the port, <code>false</code>
   * indicates that it is okay to open the same port as any other open socket listener.
   */
  public void setShareLocalPort(
    boolean value)
    throws ErrorUtil {
    shareLocalPort = value;
  }

  /**
   * @see #setShareLocalPort(boolean)
   */
  public boolean isShareLocalPort() {
    return shareLocalPort;
  }

  /**
   * The ports to try when binding, as comma-separated ports or ranges.
   */
  public String getLastError() {
    return lastError;
  }

  /**
   * Sets the ports to try when binding and clears the bound port.
   */
  public void setLastError(
    String value) {
    // Resets boundPort so the next listen searches the list from the start.
    boundPort = -1;
    lastError = value == null ? "" : value;
  }

  /**
   * Has the server been started listening?
   */
  public boolean isListening() {
    return listening;
  }

  /**
   * Start or stop listening on the configured port.
   */
  public void setListening(
    boolean value)
    throws ErrorUtil {
    if (value) {
      // Calling this while already listening restarts the listener.
      if (listening) {
        stopListening();
      }

      resetTimers();

      // A certificate is required when the certificate state is 0 or 1.
      if ((getAuthType() == 1
        || getAuthType() == 0)
        && getLocalCertificate() == null) {
        throw new ErrorUtil(282,
          "A valid certificate is required before the server can be activated.");
      }

      String localHost = getLocalHost();
      int localPort = getLocalPort();
      Exception exc = null;
      try {
        serverSocket = new ServerSocket();
      } catch (Exception e) {
        serverSocket = null;
        exc = e;
      }

      try {
        // The second attempt runs only when the first failed, no host is set, and fallbackBind is
        // true.
        if (serverSocket == null
          && (localHost == null || localHost.length() == 0)
          && fallbackBind) {
          serverSocket = new ServerSocket();
        }
      } catch (Exception e) {
        serverSocket = null;
        exc = e;
      }

      if (serverSocket == null) {
        String errMessage = "Could not create server socket";
        if (exc != null) {
          errMessage += ": " + ErrorUtil.describe(exc);
        } else {
          errMessage += ".";
        }
        throw new ErrorUtil(0, errMessage);
      }

      try {
        // Address reuse is the inverse of shareLocalPort.
        serverSocket.setReuseAddress(!shareLocalPort);
        // A timeout of 0 means accept blocks without a time limit.
        serverSocket.setSoTimeout(0);
      } catch (Exception se) {
        serverSocket = null;
        throw new ErrorUtil(0,
          "Could not configure server socket: " + ErrorUtil.describe(se));
      }

      // A non-empty list overrides the configured port with the first port found in the list.
      if (lastError != null && lastError.length() > 0
      ) {
        if (boundPort == -1) {
          boundPort = findFreePort(lastError, boundPort);
        }
        localPort = boundPort;
      }

      boolean retry = true;
      while (retry) {
        retry = false;
        try {
          InetSocketAddress endPoint = null;
          if (localHost == null || localHost.length() == 0) {
            endPoint = new InetSocketAddress(localPort);
          } else {
            endPoint = new InetSocketAddress(localHost, localPort);
          }

          if (backlog > 0) {
            serverSocket.bind(endPoint, backlog);
          } else {
            serverSocket.bind(endPoint);
          }
          boundPort = localPort;
          retry = false;
        } catch (Exception bexc) {
          int errnum = ErrorUtil.codeOf(bexc);
          String errMessage = "Could not bind server socket: " + ErrorUtil.describe(bexc);
          // On a bind failure, the next port from the list is tried and an error is reported for
          // each failed port; only when the list is used up does the bind throw.
          if (lastError != null && lastError.length() != 0) {
            boundPort = findFreePort(lastError, boundPort);
            if (boundPort != -1) {
              localPort = boundPort;
              retry = true;
              writeCode(errnum, errMessage);
              continue;
            }
          }
          serverSocket = null;
          throw new ErrorUtil(errnum, errMessage);
        }

        try {
          serverThread =
            new Thread() {
              @Override
              public void run() {
                acceptLoop();
              }
            };
          // Waits until acceptLoop sets listening, so the caller returns only once the accept loop
          // is running.
          serverThread.setDaemon(daemon);
          serverThread.start();

          // Wait for the listener
          while (!listening) {
            doEvents();
          }
        } catch (ErrorUtil re) {
          // The listening socket was never started completely
          stopListening();
          throw re;
        }
      }
    } else {
      // Stop listening
      if (listening) {
        stopListening();
      }
    }
  }

  /**
   * Returns the next port after current. Example: with "80,90-92" and current 90, the result is
   * 91; when current is 92, the result is -1. Entries that do not parse are skipped.
   */
  private static int findFreePort(String portList, int current) {
    String[] ranges = ByteUtil.split(portList, ",", true);

    for (int i = 0; i < ranges.length; i++) {
      if (ranges[i].length() == 0) {
        continue;
      }
      String[] ends = ByteUtil.split(ranges[i], "-", true);
      int nFirst = 0;
      int nLast = 0;
      try {
        if (ends.length > 0) {
          nFirst = Integer.parseInt(ends[0]);
          if (nFirst > current) {
            return nFirst;
          }
        }
        if (ends.length > 1 && current < Integer.parseInt(ends[1])) {
          return current + 1;
        }
      } catch (Exception e) {
      }
    }
    return -1;
  }

  /**
   * Stops listening and waits for the listener thread to exit.
   */
  protected void stopListening() {
    stopListeningInternal(true);
  }

  protected void stopListeningInternal(boolean allowReuse) {
    synchronized (lock) {
      // Returns without effect when the listener is neither listening nor has a server thread.
      if (!listening && serverThread == null) {
        return;
      }

      listening = false;
      if (serverSocket != null) {
        try {
          // Closing the socket unblocks accept in the listener thread.
          serverSocket.close();
        } catch (IOException ioex) {
        }
      }

      // Signal the thread that we are closing the port
      ThreadUtil.signal(lock);

      // Waits on lock until acceptLoop clears serverThread; acceptLoop sets it to null outside the
      // lock.
      if (allowReuse) {
        // Wait for the thread to exit
        while (serverThread != null) {
          doEvents();
        }
      }
    }
  }

  /**
   * Thread which waits for TCP connections on our port
   */
  protected void acceptLoop() {
    // Setting this is the start signal that setListening waits for.
    listening = true;
    while (listening) {
      // Are we supposed to shutdown?
      synchronized (lock) {
        if (!listening) {
          break;
        }
      }
      try {
        Socket socket = serverSocket.accept();
        synchronized (lock) {
          // Sockets are closed when there are no free slots or when handleSocket returns false or
          // throws, so each accepted socket is either handed off or closed.
          if (!hasFreeSlot()) {
            writeCode(0,
              "Out of connection slots.");

            try {
              socket.close();
            } catch (Exception e) {/* Don't care */
            }

            continue;
          }

          // Hand the socket off
          try {
            if (!handleSocket(socket)) {
              // trash socket
              try {
                socket.close();
              } catch (Exception e) {
                // Don't care
              }
            }
          } catch (Exception ex) {
            // trash socket
            try {
              socket.close();
            } catch (Exception e) {
              // Don't care
            }
            writeCode(0, "Listening error: " + ErrorUtil.describe(ex));
            setLastError(ex);
          }
        }
      } catch (SocketTimeoutException ste) {
        // Don't care..wait some more
      } catch (IOException ioe) {
        // Don't care..wait some more
      } catch (Exception e) {
        writeCode(0, ErrorUtil.describe(e));
      }
    }

    synchronized (lock) {
      serverSocket = null;
      // Let anybody who is waiting know that we've finished
      ThreadUtil.signal(lock);
    }

    serverThread = null;
  }

  protected abstract boolean hasFreeSlot();

  protected abstract boolean handleSocket(Socket socket);

}
