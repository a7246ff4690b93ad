package LanneTro;

import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

public class SecureSocketServer extends TcpListener
{

	/**
	 * Creates the server. The first argument may be an event handler
	 * and/or a message sender.
	 */
	public SecureSocketServer(Object oObject, Object oLock)
	{
		// The base constructor runs before the fields below are set, so resetDefaults must come
		// after it.
		super(oObject, oLock);
		if (oObject instanceof ServerEventHandler)
		{
			eventHandler = (ServerEventHandler)oObject;
		}
		// resetDefaults runs before the message sender branch, so the SSL settings made there are
		// not overwritten by the defaults.
		resetDefaults();
		if (oObject instanceof MessageSender)
		{
			// A message sender makes this a server-side SSL endpoint: client mode off and start
			// mode 3; a failure to set the start mode leaves the previous mode.
			listener = (MessageSender)oObject;
			setSslClientMode(false);
			try
			{
				setSslStartMode(3);
			}
			catch (ComponentException e)
			{
				// Ignored
			}
		}
	}

	/**
	 * Resets the default values.
	 */
	@Override
	public void reset()
	{
		resetDefaults();
	}

	/**
	 * Resets the default values.
	 */
	private void resetDefaults()
	{
		maxConnections = 100000;
		closing = false;
		enabled = false;
		settings = new ConnectionSettings();
		dhGroupBits = 2048;
		connections = new Hashtable();
		pendingIds = new Vector();
		cipherSuites = defaultCipherSuites;
		clientAuth = false;
		readTimeout = 0;
		connectionTimeout = 0;
		maxLineLength = 2048;
		setTimeout(0);
		setInBufferSize(65536);
		setOutBufferSize(16384);
                connected = false;
                acceptData = true;
	}

	/**
	 * Closes all connections when stopping, then passes the value on.
	 *
	 * @param stop  whether to stop
	 */
	@Override
	public void setStopped(boolean stop)
	{
		// Connections are closed only on a change from running to stopped; repeated stop calls do
		// not close them again.
		if (stop && !stopped)
		{
			closeAll();
		}

		// Set the new value
		super.setStopped(stop);
	}

	/**
	 * Sends the specified data to the client.
	 *
	 * @param oConnectionID  id of client
	 * @param data  data to send
	 *
	 * @exception ComponentException  thrown by called routines
	 */
	public void sendData(Object oConnectionID, byte[] data)
		throws ComponentException
	{
		getConnection(oConnectionID).send(data);
	}

	/**
	 * Closes the connection to the specified client.
	 *
	 * @param oConnectionID  id of client
	 *
	 * @exception ComponentException  thrown by called routines
	 */
	public void closeConnection(Object oConnectionID)
		throws ComponentException
	{
		getConnection(oConnectionID).close(false);
	}

	/**
	 * Closes all client connections.
	 */
	public void closeAll()
{
  // Disable new connections while we're in the process of closing
  // down all previous connections.
  synchronized (lock)
  {
    // The closing flag under the lock makes concurrent calls return at once, so only one caller
    // runs the close sequence.
    if (closing)
    {
      return;
    }
    else
    {
      closing = true;
    }

    try
    {
      // The listening side is disconnected first so no new connection is added while the existing
      // ones are closed.
      disconnect(false);
    }
    catch (ComponentException e)
    {
    }
  }

  // The flag is cleared in finally, so a failure while closing still lets a later call run
  // closeAll again.
  try
  {
		// Wait until every connection has been registered
		while (pendingIds.size() < ArrayUtil.size(connections))
		{
			// Busy-waits until every connection in the table has reported success through
			// onMessage; a connection that never reports keeps this loop running.
			doEvents();
		}

		// Close the connections
		KeyIterator keys = ArrayUtil.keys((Hashtable)connections.clone());
		while (keys.hasNext())
		{
			Object oConnectionID = keys.next();
			// The entry may already have been removed by a disconnect since the copy was taken.
			if (connections.containsKey(oConnectionID))
			{
				try
				{
					getConnection(oConnectionID).setActive(false, false);
				}
				catch (ComponentException e)
				{
				}
			}
		}

	// Wait until all connections have been removed
	while (ArrayUtil.size(connections) > 0)
	{
		// Each connection leaves the table in onDisconnect or on a failed onMessage; this loop
		// waits for those callbacks.
		doEvents();
	}
	pendingIds.clear();
  }
  finally
  {
    closing = false;
  }
}

	/**
	 * Sets the enabled flag that is passed on to new connections.
	 *
	 * @param bEnabled  the enabled flag
	 */
	@Override
	public void setEnabled(boolean bEnabled)
	{
		enabled = bEnabled;
	}

	/**
	 * @return  the enabled flag
	 */
	@Override
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Gets or sets a configuration value.
	 *
	 * @param opt  configuration option
	 *
	 * @exception ComponentException  thrown by called routines
	 */
	@Override
	protected String config(ConfigOption opt)
		throws ComponentException
	{
		// Number of allowed connections
		if (opt.is("MaxConnections"))
		{
			// A query returns the current value as text; a set falls through and returns an empty
			// string.
			if (opt.isQuery()) return ("" + getMaxConnections());
			else setMaxConnections(opt.intValue());
		}

		// Default maximum line length
		else if (opt.is("MaxLineLength") || opt.is("DefaultMaxLineLength"))
		{
			// Both option names set the same maximum line length that new connections receive.
			if (opt.isQuery()) return ("" + getMaxLineLength());
			else setMaxLineLength(opt.intValue());
		}

		// Preferred Diffie-Hellman group bits
		else if (opt.is("PreferredDHGroupBits"))
		{
			// Only connections created after this change get the new value.
			if (opt.isQuery()) return ("" + dhGroupBits);
			else dhGroupBits = opt.intValue();
		}

		// SSL settings
		else if (opt.is("SSLProvider"))
		{
			if (opt.isQuery()) return ("" + getSslProvider());
			else setSslProvider(opt.stringValue());
		}
		else if (opt.is("SSLCipherStrength"))
		{
			if (opt.isQuery()) return ("" + getSslCipherStrength());
			else setSslCipherStrength(opt.intValue());
		}
		else if (opt.is("SSLEnabledProtocols"))
		{
			if (opt.isQuery()) return ("" + getSslEnabledProtocols());
			else setSslEnabledProtocols(opt.intValue());
		}
		else if (opt.is("SSLEnabledCipherSuites"))
		{
			// The cipher suite list is passed as the raw option value, not parsed as a string.
			if (opt.isQuery()) return (getSslEnabledCipherSuites());
			else setSslEnabledCipherSuites(opt.rawValue());
		}
		else if (opt.is("SSLSecurityFlags"))
		{
			if (opt.isQuery()) return ("" + getSslSecurityFlags());
			else setSslSecurityFlags(opt.intValue());
		}
		else if (opt.is("SSLClientMode"))
		{
			if (opt.isQuery()) return ("" + isSslClientMode());
			else setSslClientMode(opt.booleanValue());
		}

		// Methods for socket options
		else if (opt.is("KeepAlive"))
		{
			if (opt.isQuery()) return ("" + isKeepAlive());
			else setKeepAlive(opt.booleanValue());
		}
		else if (opt.is("Linger"))
		{
			if (opt.isQuery()) return ("" + isLinger());
			else setLinger(opt.booleanValue());
		}

		else if (opt.is("DefaultConnectionTimeout"))
		{
			if (opt.isQuery()) return ("" + getConnectionTimeout());
			else setConnectionTimeout(opt.intValue());
		}
		else if (opt.is("AllowedClients"))
		{
			if (opt.isQuery()) return (getAllowedClients());
			else setAllowedClients(opt.stringValue());
		}
		else
		{
			// Options not handled here are passed to the base component.
			return (super.config(opt));
		}
		return ("");
	}

	public byte[] getCipherSuites()
	{
		return cipherSuites;
	}

	public boolean isClientAuth()
	{
		return clientAuth;
	}

	public void setClientAuth(boolean clientAuth)
	{
		this.clientAuth = clientAuth;
	}

	/**
	 * Thread that runs a single client connection.
	 */
	class ConnectionThread
		extends Thread
	{
		private SslFirewallClient connection = null;

		public ConnectionThread(SslFirewallClient connection, boolean isDaemon)
		{
			super();
			this.connection = connection;
			setDaemon(isDaemon);
		}

		@Override
		public void run()
		{
			runConnection(connection);
		}
	}

	/**
	 * Returns the allowedClients.
	 * @return String
	 */
	public String getAllowedClients()
	{
		return allowedClients;
	}

	/**
	 * Sets the allowedClients.
	 * @param allowedClients The allowedClients to set
	 */
	public void setAllowedClients(String allowedClients)
	{
		this.allowedClients = allowedClients;
	}

	/**
	 * Returns the readTimeout.
	 * @return int
	 */
	public int getReadTimeout()
	{
		return readTimeout;
	}

	/**
	 * Returns the connectionTimeout.
	 * @return int
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}

	/**
	 * Sets the connectionTimeout.
	 * @param connectionTimeout The connectionTimeout to set
	 */
	public void setConnectionTimeout(int connectionTimeout)
	{
		this.connectionTimeout = connectionTimeout;
	}

	/**
	 * Returns the keepAliveTime.
	 * @return int
	 */
	public int getKeepAliveTime()
	{
		return keepAliveTime;
	}

	/**
	 * Returns the maxLineLength.
	 * @return int
	 */
	public int getMaxLineLength()
	{
		return maxLineLength;
	}

	/**
	 * Sets the maxLineLength.
	 * @param maxLineLength The maxLineLength to set
	 */
	public void setMaxLineLength(int maxLineLength)
	{
		this.maxLineLength = maxLineLength;
	}

	/**
	 * Determine if the server can accept another connection.
	 *
	 * @return true if another connection can be accepted
	 */
	@Override
	protected boolean canAccept()
	{
		// Counts every entry in the table, including connections that have not reported yet.
		return (connections.size() < maxConnections);
	}

	/**
	 * Disconnects from the network protocol.
	 *
	 * @param allowWrite  whether writing is allowed to finish
	 *
	 * @exception ComponentException  thrown whenever errors occur
	 */
	@Override
	public void disconnect(boolean allowWrite)
		throws ComponentException
	{
		// The SSL shutdown is sent only when writes may finish, the SSL layer is still up and the
		// start mode is not 3.
		if (allowWrite && !sslShutDown && getSslStartMode() != 3)
		{
				shutdownSsl();
		}

		// Disconnect
		super.disconnect(allowWrite);
	}

	/**
	 * Checks a new client socket and, if it is allowed, starts a connection for it.
	 *
	 * @return true if the connection was accepted
	 * @param socket the new client socket
	 * @exception ComponentException  thrown by called routines
	 */
	@Override
	protected boolean acceptConnection(Socket socket)
		throws ComponentException
	{
		// Test connection limit
		boolean[] refuse = new boolean[] { connections.size() < maxConnections };

		// Test firewall
		refuse[0] = refuse[0] && isAllowedClient(ArrayUtil.getRemoteAddress(socket));

		// Allow for custom filtering
		notifyConnectionRequest(ArrayUtil.getRemoteAddress(socket), ArrayUtil.getRemotePort(socket), refuse);

		// Accept if allowed
		if (refuse[0])
		{
			// Create the connection
			String oConnectionID = "" + socket.hashCode();
			// The ID is the socket's hash code as text, so two live sockets with the same hash
			// code share one table entry.
			SslFirewallClient conn = createConnection(socket, oConnectionID);
			// Every setting is copied once at accept time; later changes on the server do not
			// reach existing connections.
			conn.setBlocking(false);
			conn.setTimeout(getReadTimeout());
			conn.setConnectionTimeout(getConnectionTimeout());
			conn.setCipherSuites(getCipherSuites());
			conn.setClientAuth(isClientAuth());
			conn.setMaxLineLength(getMaxLineLength());
			conn.setLinger(isLinger());
			conn.setLingerTime(getLingerTime());
			conn.setKeepAliveInterval(getKeepAliveInterval());
			conn.setKeepAliveRetryCount(getKeepAliveRetryCount());
			conn.setKeepAlive(isKeepAlive());
			conn.setOutBufferSize(getOutBufferSize());
			conn.setInBufferSize(getInBufferSize());
			conn.setLocalHost(getLocalHost());
			conn.setSocketOptions(getSocketOptions());
			conn.setLocalPort(getLocalPort());
			conn.setMaxRetries(getMaxRetries());
			conn.setFirewallHost(getFirewallHost());
			conn.setFirewallPort(getFirewallPort());
			conn.setFirewallType(getFirewallType());
			conn.setFirewall(firewall);
			conn.setSslProvider(getSslProvider());
			conn.setSslCipherStrength(getSslCipherStrength());
			conn.setSslEnabledCipherSuites(getSslEnabledCipherSuites());
			conn.setSslEnabledProtocols(getSslEnabledProtocols());
			conn.setSslCertStore(getSslCertStore());
			conn.setSslCertStorePassword(getSslCertStorePassword());
			conn.setSslCertStoreType(getSslCertStoreType());
			conn.setSslCertSubject(getSslCertSubject());
			conn.setSslSecurityFlags(getSslSecurityFlags());
			conn.setSslCertificate(getSslCertificate());
			conn.setSslStartMode(getSslStartMode());
			conn.setSslProvider(getSslProvider());
			// Accepted connections always run in server mode, whatever the server's own client
			// mode is.
			conn.setSslClientMode(false);
			conn.setCertificateChain(getCertificateChain());
			conn.setEnabled(isEnabled());
			conn.setServer(this);
			conn.setTrustedCertificates(getTrustedCertificates());
			conn.preferredDhGroupBits = dhGroupBits;
			conn.setKeepAliveTime(getKeepAliveTime());

			// Put into connections table
			ArrayUtil.put(connections, oConnectionID, conn);

			// Each accepted connection runs on its own thread.
			new ConnectionThread(conn, daemonThreads).start();
		}

		// Return whether to accept the connection
		return refuse[0];
	}

	/**
	 * Starts the connection operation.
	 * @param object the connection to run
	 */
	protected void runConnection(Object object)
	{
		SslFirewallClient connection = (SslFirewallClient)object;
		// Activation holds the connection's lock so it cannot overlap other locked work on the
		// same connection.
		synchronized (connection.getLock())
		{
			connection.setActive(true, false);
		}
	}

	/**
	 * This method creates a connection object.
	 * @param socket the new client socket
	 * @param oConnectionID the connection ID
	 */
	protected SslFirewallClient createConnection(Socket socket, String oConnectionID)
	{
		// Every connection shares the server lock and the same settings object.
		SslFirewallClient clientConn = new ClientConnection(this, socket, lock, oConnectionID);
		clientConn.setSettings(settings);
		return clientConn;
	}

	/**
	 * Sets the maxConnections.
	 * @param maxConnections The maxConnections to set
	 */
	public void setMaxConnections(int maxConnections) throws ComponentException
	{
		synchronized (lock)
		{
			this.maxConnections = maxConnections;
		}
	}

	/**
	 * Returns the maxConnections.
	 * @return int
	 */
	public int getMaxConnections()
	{
		synchronized (lock)
		{
			return maxConnections;
		}
	}

	/**
	 * Returns connection object based on connection ID.
	 * @param oConnectionID the ID of the connection to retrieve
	 * @exception ComponentException when connection ID is not valid.
	 */
	protected SslFirewallClient getConnection(Object oConnectionID) throws ComponentException
	{
		Object conn = null;
		synchronized (lock)
		{
			conn = ArrayUtil.get(connections, oConnectionID);
		}
		if (conn == null)
		{
			// Error 126 is thrown for an ID that was never added or has already been removed.
			throw new ComponentException(126, "Invalid connectionID.");
		}
		return (SslFirewallClient)conn;
	}

	/**
	 * Checks whether the specified string looks like a host name:
	 * no ':' and at least one letter or '-'.
	 *
	 * @param	host		host name
	 *
	 * @return	true if a host name matched
	 */
	public boolean isHostName(String host)
	{
		// A ':' marks an IPv6 address or a host with a port; it is never treated as a host name.
		if (host.contains(":"))
		{
			return false;
		}
		for (int i = 0; i < host.length(); i++)
		{
			if (((host.charAt(i) >= 'a')
				&& (host.charAt(i) <= 'z'))
				|| ((host.charAt(i) >= 'A')
					&& (host.charAt(i) <= 'Z'))
				|| (host.charAt(i) == '-'))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks the client address against the allowed clients list.
	 */
	public boolean isAllowedClient(String client)
	{
		// Null, "*" or blank lets every client in.
		if (allowedClients == null
			|| allowedClients.equals("*")
			|| allowedClients.trim().equals(""))
		{
			return true;
		}
		// The list is comma separated; each entry is trimmed and tried as a glob pattern first.
		String[] filters = StringUtil3.split(allowedClients, ",");

		// Process each filter
		for (int i = 0; i < filters.length; i++)
		{
				String filter = filters[i].trim();

				// Check using glob pattern matching
				if (GlobMatcher.matches(client, filter))
				{
					return true;
				}

				// Resolve host name
				if (isHostName(filter))
				{
					// Host name entries are resolved on every check, so each connection request
					// can cost a name lookup.
					String[] addresses = ArrayUtil.resolveAll(filter);
					for (int c = 0; c < addresses.length; c++)
					{
						if (addresses[c].toString().equals(client))
						{
							return true;
						}
					}
				}
		}
		return false;
	}

	/**
	 * Fires the connection request event.
	 */
	protected void notifyConnectionRequest(String connectionID, int errorCode, boolean[] allow)
	{
		if (eventHandler != null)
		{
			eventHandler.onConnectionRequest(connectionID, errorCode, allow);
		}
	}

	public void onMessage(Object connectionId, int errorCode, String sMessage)
	{
		// Messages for IDs that are not in the table are ignored.
		if (connections.containsKey(connectionId))
		{
			if (errorCode == 0)
			{
				// Success marks the connection as registered, which closeAll waits for.
				pendingIds.add(connectionId);
			}

			// Fire event
			notifyMessage((String)connectionId, errorCode, sMessage);

			// Remove connection if failure
			if (errorCode != 0 && connections.containsKey(connectionId))
			{
				// A failed connection is dropped after the event fires, so handlers still see it
				// in the table.
				connections.remove(connectionId);
			}
		}
	}

	/**
	 * Fires the message event.
	 *
	 * @param connectionId  id of client
	 * @param errorCode  failure code
	 * @param message  failure message
	 */
	protected void notifyMessage(
		final String connectionId,
		final int errorCode,
		final String message)
	{
		if (eventHandler != null)
		{
			eventHandler.onMessage(connectionId, errorCode, message);
		}
	}

	/**
	 * Passes data from a connection on to the data event.
	 */
	public void onBytes(
		Object connectionId,
		byte[] data,
		boolean result)
	{
		notifyBytes((String)connectionId, data, result);
	}

	/**
	 * Fires the data event.
	 *
	 * @param connectionId  id of client
	 * @param data	byte array received
	 * @param result	flag passed on with the data
	 */
	protected void notifyBytes(
		final String connectionId,
		final byte[] data,
		final boolean result)
	{
		if (eventHandler != null)
		{
			eventHandler.onBytes(connectionId, data, result);
		}
	}

	/**
	 * Fires the disconnect event and removes the connection.
	 */
	public void onDisconnect(
		Object connectionId,
		int errorCode,
		String errorMessage)
	{
		if (connections.containsKey(connectionId))
		{
			// Fire event
			notifyDisconnect((String)connectionId, errorCode, errorMessage);

			// Removal happens after the event fires, so a handler can still look the connection
			// up.
			synchronized (lock)
			{
				// Remove connection
				if (pendingIds.contains(connectionId))
				{
					pendingIds.removeElement(connectionId);
				}
				connections.remove(connectionId);
			}
		}
	}

	/**
	 * Fires the disconnect event.
	 *
	 * @param sConnectionID  id of client
	 * @param errorCode  failure code
	 * @param errorMessage  failure message
	 *
	 */
	protected void notifyDisconnect(
		final String sConnectionID,
		final int errorCode,
		final String errorMessage)
	{
		if (eventHandler != null)
		{
			eventHandler.onDisconnect(sConnectionID, errorCode, errorMessage);
		}
	}

	/**
	 * Fires the closed event.
	 *
	 * @param connectionId  id of client
	 *
	 */
	public void onClosed(Object connectionId)
	{
		notifyClosed((String)connectionId);
	}

	/**
	 * Fires the closed event.
	 */
	public void notifyClosed(String connectionID)
	{
		if (eventHandler != null)
		{
			eventHandler.onClosed(connectionID);
		}
	}

	/**
	* Fires the error event for the specified client.
	*
	* @param connectionId  id of client
	* @param errorCode  failure code
	* @param errorText  failure text
	*/
	public void onError(Object connectionId, int errorCode, String errorText)
	{
		notifyError((String)connectionId, errorCode, errorText);
	}

	/**
	 * Fires the error event.
	 *
	 * @param connectionID  id of client
	 * @param errorCode  failure code
	 * @param errorText  failure text
	 *
	 */
	protected void notifyError(
		String connectionID,
		int errorCode,
		String errorText)
	{
		if (eventHandler != null)
		{
			// The connection ID is put in front of the error text.
			eventHandler.onError(connectionID, errorCode, connectionID + ": " + errorText);
		}
	}

	/**
	 * Fires the error event with connection id "0".
	 *
	 * @param errorCode  failure code
	 * @param errorText  failure text
	 *
	 */
	@Override
	public void fireError(int errorCode, String errorText)
	{
		// ID "0" marks errors that belong to the server rather than to one connection.
		notifyError("0", errorCode, errorText);
	}

	/**
	 * Sends text data to the specified target.
	 *
	 * @param oTarget	target id
	 * @param	text	text data to send
	 */
	public void sendText(Object oTarget, String text)
	{
		if (listener != null)
		{
			listener.sendText((String)oTarget, text);
		}
	}

	/**
	 * Sends signed data to the specified target.
	 *
	 * @param oTarget  target id
	 * @param	oData	 byte array to sign
	 * @param	alias	certificate alias to sign with
	 * @param	zipAlgorithm	compression algorithm
	 * @param	hashAlgorithm	hash algorithm
	 * @param	options	 other options
	 */
	public void sendSignedData(Object oTarget, byte[] oData, String alias, String zipAlgorithm, String hashAlgorithm, boolean[] options)
	{
		if (listener != null)
		{
			listener.sendSignedData((String)oTarget, oData, alias, zipAlgorithm, hashAlgorithm, options);
		}
	}

	
	/**
	 * Passes the value on to this object and to every connection
	 * whose wait count is positive.
	 *
	 * @param timeout value to pass on
	 * @exception ComponentException  thrown by called routines
	 */
	@Override
	void signal(int timeout)
		throws ComponentException
	{
		super.signal(timeout);

		// Iterates a copy so connections can be removed during signalling.
		Hashtable connectedClients = (Hashtable)connections.clone();
		KeyIterator keys = ArrayUtil.keys(connectedClients);
		while (keys.hasNext())
		{
			SslFirewallClient connection =
				(SslFirewallClient)ArrayUtil.get(
					connectedClients,
					keys.next());
			// Only connections with a positive wait count are signalled.
			if (connection != null && connection.getWaitCount() > 0)
			{
				connection.signal(timeout);
			}
		}
	}
	//------------------------------------------------------------------
	// Member variables
	//------------------------------------------------------------------
	protected int maxConnections = 100000;
	private boolean closing = false;
	protected boolean enabled = false;
	protected MessageSender listener = null;
	protected ConnectionSettings settings = new ConnectionSettings();
	private int dhGroupBits = 2048;

	// Connections by connection ID, and the IDs of connected clients.
	public Hashtable connections = new Hashtable();
	public Vector pendingIds = new Vector();

	private byte[] cipherSuites = defaultCipherSuites;
	private boolean clientAuth = false;
	private int readTimeout = 0;
	private int connectionTimeout = 0;
	private int maxLineLength = 2048;
	private int keepAliveTime = 0;

	// Allowed clients
	private String allowedClients = "*";

	// Event handler
	private ServerEventHandler eventHandler = null;

}
