package LanneTro;

// <summary>
// Whois client. Messages are reported to the listener. Errors are raised as
// exceptions with error codes and messages.
// </summary>
public class WhoisClient extends NetworkClient2 {
  private int actionState = 0;
  private String server = "";
  private String registrarServer = "whois.internic.net";
  private StringBuffer response = new StringBuffer();
  private Logger2 listener = null;

  // <summary>
  // Creates a new Whois object.
  // </summary>
  // <param name="src">The listener to which logging calls will be
  // redirected, if it is a Logger2.</param>
  // <param name="log">Passed on to the base class.</param>
  public WhoisClient(Object src, Object log) {
    super(src, log);
    if (src instanceof Logger2)
      listener = (Logger2)src;
    try {
      // Failures here are ignored, leaving the base class defaults in place.
      setRemotePort(43);
      setLineMode(true);
    } catch (PacketException e) {
    }
  }

  @Override
  public void reset() {
    actionState = 0;
    server = "";
    registrarServer = "whois.internic.net";
    response = new StringBuffer();
  }

  // <summary>
  // True if no queries occurring.
  // </summary>
  public boolean isIdle() {
    return actionState == 0;
  }

  // <summary>
  // Use this method to query whois for a domain name.
  // </summary>
  // <param name="domain">Domain name to query.</param>
  public void query(String domain) throws PacketException {
    if (domain == null)
      return;
    // An empty domain aborts any running action, while null does nothing.
    if (domain.length() == 0) {
      abort();
      return;
    }
    synchronized(lock) {
      if (actionState != 0) {
        // Code 531 is the same busy error the server setters raise.
        throw new PacketException(531, "Busy performing current action.");
      }
      startAction();
      actionState = 1;
      currentQuery = domain;
    }
    try {
      // With no server given, the registrar is asked first and the first "whois server:" line
      // names the real server.
      if (server.length() == 0) {
        setRemoteHost(registrarServer);
        synchronized(lock) {
          setConnected(true, true);
        }
        int start, end;
        send(StringUtil4.toBytes("domain " + domain + "\r\n"));
        // This loops until a server line is found; if the registrar closes first, readLine's
        // exception ends the query.
        while (server.length() == 0) {
          readLine();
          start = lastLine.toLowerCase().indexOf("whois server:");
          if (start != -1) {
            try {
              start += "whois server:".length();
              // Running off the end of the line is caught, so a line ending after the label gives
              // an empty server and the loop goes on.
              while ((lastLine.charAt(start) == ' ') ||
                    (lastLine.charAt(start) == '\t')) {
                start++;
              }
            }
            catch (IndexOutOfBoundsException x) {
            }
            end = start;
            try {
              while ((lastLine.charAt(end) != ' ') &&
                    (lastLine.charAt(end) != '\t')) {
                end++;
              }
            }
            catch (IndexOutOfBoundsException x) {
            }
            server = lastLine.substring(start, end);
          }
        }
        synchronized(lock) {
          setConnected(false, true);
        }
      }
      // The response keeps only the last query's text.
      response.setLength(0);
      setRemoteHost(server); 
      connect();
      send(StringUtil4.toBytes(domain + "\r\n"));
      try {
        while (isConnected()) {
          readLine();
          response.append(lastLine).append("\r\n");
        }
      }
      catch (PacketException x) {
        // Error 32000 ends the read loop normally; every other error propagates.
        if (x.getErrorCode() != 32000) {
          throw x;
        }
      }
    }
    finally {
      // The finally block always disconnects and returns to idle, even on failure, so the next
      // query is not refused as busy.
      synchronized(lock) {
        try {
          setConnected(false, true);
        } catch (PacketException e) {
        }
        actionState = 0;
        endAction();
      }
      // A missing server raises error 125 from finally, which replaces any exception already in
      // flight.
      if (server.length() == 0) {
        throw new PacketException(125,
          "Can't find registrar server for domain. Please " +
          "supply in the Server property.");
      }
    }
  }

  // <summary>
  // The string response, with CRLFs to separate items.
  // </summary>
  public String getResponse() {
    return response.toString();
  }

  // <summary>
  // The whois server to query. When given a domain, this property will be
  // changed after a successful query to the registrar server to the actual
  // server which has info on a domain.
  // </summary>
  public String getServer() {
    return server;
  }
  public void setServer(String value)
      throws PacketException {
    synchronized(lock) {
      if (actionState != 0) {
        throw new PacketException(531, "Busy performing current action.");
      }
      server = value != null ? value : "";
    }
  }

  // <summary>
  // The initial whois server to query when doing a domain query and
  // no server has been explicitly given. Note that this needs to be a proper
  // registrar server which returns the "Whois Server" line in a query.
  // </summary>
  public String getRegistrarServer() {
    return registrarServer;
  }
  public void setRegistrarServer(String value)
      throws PacketException {
    synchronized (lock) {
      if (actionState != 0) {
        throw new PacketException(531, "Busy performing current action.");
      }
      registrarServer = value != null ? value : "";
    }
  }

  // <summary>
  // The idle timeout of the connection.
  // </summary>
  public int getTimeout() {
    return getIdleTimeout();
  }
  public void setTimeout(int value)
      throws PacketException {
    setIdleTimeout(value);
  }

  @Override
  public void onLog(int code, String msg) {
    if (listener != null)
      listener.log(code, msg);
  }

  @Override
  public void onLogAt(String logSrc, int code,
                String title, String msg) {
    // The message text is not passed to the listener here.
    if (listener != null)
      listener.logAt(logSrc, code, title);
  }

  @Override
  public void onWarning(int code, String msg) {
    if (listener != null)
      listener.warn(code, msg);
  }

  @Override
  public void onError(int code, String msg) {
    if (listener != null)
      listener.error(code, msg);
  }
}
