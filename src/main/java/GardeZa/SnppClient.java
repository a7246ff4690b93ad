package GardeZa;

/** An SNPP client that can be used to send pager messages.
  */
public class SnppClient extends SnppProtocolBase
{
  /**
   * 0 means idle; otherwise it holds the number of the action currently running.
   */
  private int state = 0;
  private String rawCommand = "";

  // Caller ID and login ID parameters.
  private String callerId = "";
  private String loginId = "";

  // Page-specific parameters.
  private String message = "";
  private String pagerId = "";
  private boolean singleLine = false;

  // Event handler.
  private ProtocolEventListener listener = null;

  public SnppClient(Object eventListener, Object packetLogger)
  {
    super(eventListener, packetLogger);
    if (eventListener instanceof ProtocolEventListener)
      this.listener = (ProtocolEventListener)eventListener;

    setMode(defaultMode);
    setTextMode(true);
    // A ProtocolException from setting the port is ignored, so construction still succeeds.
    try {
      // The default port is 444.
      setRemotePort(444);
    } catch (ProtocolException cause) {
    }
    // loginId and singleLine are not cleared by resetFields, so they outlast a reset.
    resetFields();
  }

  @Override
  public void setEventListener(Object eventListener)
  {
    if (eventListener instanceof ProtocolEventListener)
      this.listener = (ProtocolEventListener)eventListener;
    super.setEventListener(eventListener);
  }

  @Override
  protected String configure(ConfigLine option)
  {
    if (option.nameMatches("SingleLineMessage") == true)
    {
      // A bare option reads the current value; with a value it sets it and returns an empty
      // string.
      if (option.isBare() == true)
        return "" + singleLine;
      else
        singleLine = option.getBooleanValue();
    }
    else if (option.nameMatches("LoginId") == true)
    {
      if (option.isBare() == true)
        return loginId;
      else
        this.loginId = option.getValue();
    }
    else
    {
      return super.configure(option);
    }

    return "";
  }

  /** Connect to the server and login.
    */
  public void connect()
    throws ProtocolException
  {
    // Action numbers are 1 connect, 2 disconnect, 3 send, 4 reset and 5 raw command; runAction
    // treats 0 as abort.
    performAction(1);
  }
  /** Disconnect from the SNPP server.
    */
  @Override
  public void disconnect()
    throws ProtocolException
  {
    performAction(2);
  }

  /** Clears the page parameters.
    */
  @Override
  public void reset()
    throws ProtocolException
  {
    performAction(4);
  }

  /** Connects if needed, and sends a page via SNPP to the server.
    */
  public void sendPage()
    throws ProtocolException
  {
    performAction(3);
  }

  /** Sends a command, and possibly a command argument or
    * request, and waits for a response code from the server.
    */
  void sendCommand(String command)
    throws ProtocolException
  {
    // A null command is not logged; it is used to read the server greeting.
    if (command != null)
      onLog(0, command);

    sendLine(command, "\r\n");
    boolean failed = false;
    while (true)
    {
      // Log the current response line.
      onLog(1, responseLine);

      // An empty response line counts as a protocol error.
      if (responseLine.length() > 0)
      {
        // Codes starting with 1, and the 214 code, are followed by
        // more response lines; codes starting with 2, 3, 8 or 9 end
        // the exchange; any other code is an error.
        switch (responseLine.charAt(0))
        {
        case '1':
          break;
        case '2':
          // 214 is the one 2xx code followed by more lines, so the loop reads on.
          if (responseLine.startsWith("214"))
            break;
          return;
        case '3':
        case '8':
        case '9':
          return;
        default:
          failed = true;
          break;
        }
      }
      else
      {
        failed = true;
      }

      if (failed)
        throw new ProtocolException(321, "SNPP protocol error. " + responseLine + ".");

      // Reached only for 1xx and 214 codes, so it waits for the next line.
      readResponse();
    }
  }

  /** Sends a page with the defined server-specific parameters to
    * the server.
    */
  private void sendPageCommands()
    throws ProtocolException
  {
    // Make sure we have all the parameters we need before
    // proceeding with the SNPP protocol.

    // Pager id is required.
    if (pagerId.length() == 0)
      throw new ProtocolException(324, "Please specify a pagerId.");

    // Next, send the page ID.
    sendCommand("PAGE " + pagerId);

    if (singleLine == true)
    {
      // Only the message in a single MESS command.
      sendCommand("MESS " + message);
    }
    else
    {
      // Needs to be in "DATA" mode and transmit the body.
      sendCommand("DATA");
      // The body ends with a line holding a single dot; a body line that is just a dot is sent
      // doubled so it does not end the body.
      sendCommand(message.replaceAll("(?m)^\\.$", "..") + "\r\n.");
    }

    sendCommand("SEND");
  }

  private void resetFields()
  {
    this.pagerId = "";
    this.message = "";
    this.callerId = "";
    this.rawCommand = "";
  }

  private void connectAndLogin()
    throws ProtocolException
  {
    if (isConnected() == false)
    {
      // Connect to the server, and check for the greeting response.
      onLog(2, "Connecting to SNPP server.");
      openConnection();
      try {
        // Reads the greeting; a failure code closes the connection below.
        sendCommand(null);

        // Login with the login ID.
        if (this.loginId.length() > 0)
          sendCommand("LOGI " + this.loginId);

        // Send the caller ID.
        if (this.callerId.length() > 0)
          sendCommand("CALL " + this.callerId);
      } catch (ProtocolException cause) {
        try {
          // A failure while quitting is ignored, so the first error is the one thrown.
          disconnectQuit();
        } catch (ProtocolException ignored) {}
        throw cause;
      }
    }
  }
  private void disconnectQuit()
    throws ProtocolException
  {
    if (isConnected() == true)
    {
      try {
        onLog(2, "Forcing disconnection from SNPP server.");
        sendCommand("QUIT");
      } finally {
        // The connection is marked closed even when QUIT fails.
        setConnected(false);
      }
    }
  }

  /** Returns true if the client is not doing anything. */
  public boolean isIdle() {
    return (this.state == 0);
  }

  /** Executes the specified action.
   */
  public void performAction(int action)
    throws ProtocolException
  {
    runAction(action);
  }
  /** Perform the specified action.
    */
  private void runAction(int action)
    throws ProtocolException
  {
    if (action == 0)
    {
      // Abort skips the busy check, so it can interrupt an action already running.
      abort();
      return;
    }

    // Enter the action, unless another one is running.
    synchronized (lock) {
      // Only one action runs at a time; a second caller gets error 323 instead of waiting.
      if (this.state != 0)
        throw new ProtocolException(323, "Busy performing current action.");
      beginAction();
      this.state = action;
    }

    // Run the action.
    try {
      switch (action)
      {
      case 1:
        connectAndLogin();
        break;
      case 2:
        disconnectQuit();
        break;
      case 3:
        connectAndLogin();
        sendPageCommands();
        break;
      case 4:
        resetFields();
        break;
      case 5:
        if (rawCommand.length() > 0)
          sendCommand(rawCommand);
        break;
      }
    } finally {

      // Shut down and release the connection if there is one.
      synchronized (lock) {
        try {
          if (socket != null)
          {
            // A socket in status 201 is shut down before release; errors from the shutdown are
            // ignored.
            if (socket.getStatus() == 201)
            {
              try {
                shutdown(false, false);
              } catch (ProtocolException ignored) {}
            }
            releaseSocket();
          }
        } finally {
          // Clear the action, it's completed.
          this.state = 0;
          endAction();
        }
      }
    }
  }

  /** Returns the most recent response sent from the SNPP server.
    */
  public String getLastResponse()
  {
    return getResponseText();
  }

  /** Changes the SNPP server's host name or IP address.
    */
  public void setHost(String hostName)
    throws ProtocolException
  {
    try {
      setRemoteHost(hostName);
    } catch (ProtocolException cause) {
      throw cause;
    }
  }

  /** Returns the SNPP server's port number. */
  public int getPort()
  {
    return getRemotePort();
  }
  /** Changes the SNPP server's port number. */
  public void setPort(int port)
    throws ProtocolException
  {
    setRemotePort(port);
  }

  /** Returns the pager id to send the page to. */
  public String getPagerId()
  {
    return this.pagerId;
  }
  /** Sets the pager id of the page message to send. */
  public void setPagerId(String pagerId)
  {
    this.pagerId = (pagerId == null ? "" : pagerId);
  }

  /** Returns the message to send to the pager. */
  public String getMessage()
  {
    return this.message;
  }
  /** Sets the message to send to the pager. */
  public void setMessage(String message)
  {
    this.message = (message == null ? "" : message);
  }

  /** Returns the caller id string used to send to the server. */
  public String getCallerId()
  {
    return this.callerId;
  }
  /** Sets the caller id, an optional string identifying who sent the page. */
  public void setCallerId(String callerId)
  {
    this.callerId = (callerId == null ? "" : callerId);
  }

  /** Sends a raw SNPP command to the SNPP server.
    */
  public void sendRawCommand(String rawCommand)
    throws ProtocolException
  {
    this.rawCommand = (rawCommand == null ? "" : rawCommand);
    // This goes through runAction, so it fails while busy and releases the socket when done, the
    // same as the other actions.
    runAction(5);
  }

  // Event notification handlers.
  @Override
  public void notifyProgress(String className, int currentSize, String dataName, String extra)
  {
    if (this.listener != null)
      listener.onProgress(className, currentSize, dataName);
  }
  @Override
  public void onConnected(int protocolType, String ipAddress)
  {
    // Any protocol type other than 0 is reported as error 322.
    if (protocolType == 0)
      onLog(2, "Connected.");
    else
      reportError(new ProtocolException(322, "Error communicating with server."));
  }
  @Override
  public void onDisconnected(int protocolType, String ipAddress)
  {
    if (protocolType == 0)
      onLog(2, "Disconnected.");
    else
      reportError(new ProtocolException(322, "Error communicating with server."));
  }
  @Override
  public void onLog(int packetType, String commandString)
  {
    if (this.listener != null)
      listener.onLog(packetType, commandString);
  }
  @Override
  public void onTrace(int packetType, String responseString)
  {
    if (this.listener != null)
      listener.onTrace(packetType, responseString);
  }
}
