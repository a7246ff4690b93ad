/*
 * Serves TCP by binding a ServerSocket, running an accept loop on its own thread and handing each
 * accepted socket to the subclass through hasFreeSlot and handleConnection. setListening(true)
 * checks the certificate that SSL needs, then creates and binds the socket, walking a port list
 * when binding fails. It then starts the thread and pumps doEvents until the thread sets
 * listening. stopListening closes the socket and, when asked, waits for the thread to clear
 * itself. The lock guards listening and serverSocket, and local host and port can't change while
 * listening.
 */
package LanneTro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class TcpListener extends ErrorReportingTracer
{
	public Thread listenerThread = null;
	private ServerSocket serverSocket = null;

	/**
	 * When true, SO_REUSEADDR is turned off on the server socket.
	 */
	protected boolean exclusiveBind = true;
	protected int backlog = 0;
	protected boolean listening = false;
	protected boolean useDefaultHost = false;
	protected boolean allowAnyHost = false;

	/**
	 * nextPort is the last port bound or tried from portSpec, -1 before any; setPortSpec resets it
	 * so the list starts over.
	 */
	private String portSpec = "";
	private int nextPort = -1;

	TcpListener(Object obju, Object obji)
	{
		super(obju, obji);
	}

	TcpListener(Object obji)
	{
		this(null, obji);
	}

	@Override
	protected String handleConfig(ConfigOption parse) throws ComponentException
	{
		if (parse.matchesName("BindExclusively"))
		{
			if (parse.isQuery())
			{
				return "" + isExclusiveBind();
			}
			else
			{
				setExclusiveBind(parse.booleanValue());
			}
		}
		else if (parse.matchesName("ShareLocalPort"))
		{
			// ShareLocalPort is the inverse of BindExclusively.
			if (parse.isQuery())
			{
				return (!isExclusiveBind() ? "true" : "false");
			}
			else
			{
				setExclusiveBind(!parse.booleanValue());
			}
		}
		else
		{
			return super.handleConfig(parse);
		}

		return "";
	}

	@Override
	public void setLocalPort(int i) throws DriverException
	{
		synchronized (lock)
		{
			if (listening)
			{
				throw new DriverException(106, "Cannot change LocalPort when Listening is true.");
			}

			super.setLocalPort(i);
		}
	}

	@Override
	public void setLocalHost(String host) throws DriverException
	{
		synchronized (lock)
		{
			if (listening)
			{
				throw new DriverException(107, "Cannot change LocalHost when Listening is true.");
			}

			super.setLocalHost(host);
		}
	}

	@Override
	public int getLocalPort()
	{
		// While listening, reports the port actually bound, which can differ from the configured
		// one after walking the port list.
		synchronized (lock)
		{
			if (listening)
			{
				return NetworkUtils.localPort(serverSocket);
			}
			else
			{
				return super.getLocalPort();
			}
		}
	}

	@Override
	public String getLocalHost()
	{
		// Order: the bound address while listening, then the configured host, then the machine
		// name if useDefaultHost is set, else empty.
		synchronized (lock)
		{
			if (listening)
			{
				return NetworkUtils.localAddress(serverSocket);
			}
			else if (localHost != null && localHost.length() > 0)
			{
				return localHost;
			}
			else if (useDefaultHost)
			{
				return defaultHost();
			}
		}

		return "";
	}

	protected String defaultHost()
	{
		return NetworkUtils.getLocalHostName();
	}

	public void setBacklog(int backlog) throws DriverException
	{
		// Negative values become 0, which binds with the ServerSocket default backlog.
		this.backlog = (backlog > 0 ? backlog : 0);
	}

	public int getBacklog()
	{
		return backlog;
	}

	public void setExclusiveBind(boolean exclusiveBind) throws DriverException
	{
		this.exclusiveBind = exclusiveBind;
	}

	public boolean isExclusiveBind()
	{
		return exclusiveBind;
	}

	public String getPortSpec()
	{
		return portSpec;
	}

	public void setPortSpec(String portSpec)
	{
		nextPort = -1;

		if (portSpec == null)
		{
			portSpec = "";
		}

		this.portSpec = portSpec;
	}

	public boolean isListening()
	{
		return listening;
	}

	public void setListening(boolean listening) throws DriverException
	{
		if (listening)
		{
			// Turning on while already listening closes the old socket and thread first, so this
			// call restarts the listener.
			if (this.listening)
			{
				stopListening();
			}

			resetTimer();

			if (getSslStartMode() == 1 || getSslStartMode() == 0)
			{
				if (getSslCert() == null)
				{
					throw new DriverException(282, "A valid certificate is required before the server can be activated.");
				}
				else
				{
					ensureSslProvider();
				}
			}

			String host = getLocalHost();
			int portNumber = getLocalPort();
			Exception ex = null;

			try
			{
				serverSocket = new ServerSocket();
			}
			catch (Exception e)
			{
				serverSocket = null;
				ex = e;
			}

			try
			{
				// A second attempt is made only when the first failed, no host is configured and
				// allowAnyHost is set.
				if (serverSocket == null && (host == null || host.length() == 0))
				{
					if (allowAnyHost)
					{
						serverSocket = new ServerSocket();
					}
				}
			}
			catch (Exception e)
			{
				serverSocket = null;
				ex = e;
			}

			if (serverSocket == null)
			{
				String errorMsg = "Could not create server socket";

				if (ex != null)
				{
					errorMsg += ": " + DriverException.messageOf(ex);
				}
				else
				{
					errorMsg += ".";
				}

				throw new DriverException(0, errorMsg);
			}

			try
			{
				// Address reuse is the inverse of exclusiveBind; a timeout of 0 makes accept block
				// until a connection arrives or the socket is closed.
				serverSocket.setReuseAddress(!exclusiveBind);
				serverSocket.setSoTimeout(0);
			}
			catch (Exception e)
			{
				serverSocket = null;
				String errorMsg = "Could not configure server socket: " + DriverException.messageOf(e);
				throw new DriverException(0, errorMsg);
			}

			// With a port list, the first start takes the first port in the list and a later start
			// reuses the port bound last time.
			if (this.portSpec != null && this.portSpec.length() > 0)
			{
				if (nextPort == -1)
				{
					nextPort = nextAvailablePort(this.portSpec, nextPort);
				}

				portNumber = nextPort;
			}

			// Bind, trying the following ports of the port list while binding fails.
			for (;;)
			{
				try
				{
					InetSocketAddress addr = null;

					if (host == null || host.length() == 0)
					{
						addr = new InetSocketAddress(portNumber);
					}
					else
					{
						addr = new InetSocketAddress(host, portNumber);
					}

					if (backlog > 0)
					{
						serverSocket.bind(addr, backlog);
					}
					else
					{
						serverSocket.bind(addr);
					}

					nextPort = portNumber;
					break;
				}
				catch (Exception e)
				{
					int errorCode = DriverException.errorCodeOf(e);
					String errorMessage = "Could not bind server socket: " + DriverException.messageOf(e);

					// Each failure fires an error and retries on the next listed port until the
					// list runs out. With "8000-8002", failing on 8000 moves to 8001, then 8002,
					// and then throws.
					if (this.portSpec != null)
					{
						if (this.portSpec.length() != 0)
						{
							nextPort = nextAvailablePort(this.portSpec, nextPort);

							if (nextPort != -1)
							{
								portNumber = nextPort;
								fireError(errorCode, errorMessage);
								continue;
							}
						}
					}

					serverSocket = null;
					throw new DriverException(errorCode, errorMessage);
				}
			}

			try
			{
				listenerThread = new Thread()
				{
					public void run()
					{
						acceptLoop();
					}
				};

				listenerThread.setDaemon(daemonThreads);
				listenerThread.start();

				// Pumps events until acceptLoop on the new thread sets listening, so this returns
				// only once accepting has begun.
				while (!this.listening)
				{
					doEvents();
				}
			}
			catch (DriverException e)
			{
				stopListening();
				throw e;
			}
		}
		else
		{
			if (this.listening)
			{
				stopListening();
			}
		}
	}

	// Returns the next port after lastUsedPort from a comma-separated list of ports and ranges, or -1 if none is left.
	private static int nextAvailablePort(String portSpec, int lastUsedPort)
	{
		String[] availablePorts = StringUtil5.split(portSpec, ",", true);

		for (int i = 0; i < availablePorts.length; i++)
		{
			if (availablePorts[i].length() != 0)
			{
				String[] portRange = null;
				int off = 0;
				int len = 0;

				portRange = StringUtil5.split(availablePorts[i], "-", true);

				try
				{
					if (portRange.length > 0)
					{
						off = Integer.parseInt(portRange[0]);
						// Entries are taken in list order. With "80,90-92", last port 80 gives 90
						// from the range start, and 90 gives 91 from the range end check; single
						// ports at or below the last port are skipped.
						if (off > lastUsedPort)
						{
							return off;
						}
					}

					if (portRange.length > 1)
					{
						len = Integer.parseInt(portRange[1]);
						if (lastUsedPort < len)
						{
							return lastUsedPort + 1;
						}
					}
				}
				catch (Exception e)
				{
				}
			}
		}

		return -1;
	}

	protected void stopListening()
	{
		stopListening(true);
	}

	protected void stopListening(boolean waitForThread)
	{
		// Closing the socket makes a blocked accept in acceptLoop fail, so the loop sees listening
		// false and ends; with waitForThread, events are pumped until acceptLoop clears
		// listenerThread.
		synchronized (lock)
		{
			// Returns at once when there is neither listening nor a thread, so repeat calls do
			// nothing.
			if (!listening && listenerThread == null)
			{
				return;
			}

			listening = false;

			if (serverSocket != null)
			{
				try
				{
					serverSocket.close();
				}
				catch (IOException e)
				{
				}
			}

			NetworkUtils.notifyAll(lock);

			if (waitForThread)
			{
				while (listenerThread != null)
				{
					doEvents();
				}
			}
		}
	}

	protected void acceptLoop()
	{
		// Setting listening here is the signal setListening waits for.
		listening = true;

		while (listening)
		{
			synchronized (lock)
			{
				if (!listening)
				{
					break;
				}
			}

			try
			{
				Socket socket = serverSocket.accept();

				synchronized (lock)
				{
					// Connections beyond the subclass's slot limit are closed straight away and
					// reported.
					if (!hasFreeSlot())
					{
						fireError(0, "Out of connection slots.");

						try
						{
							socket.close();
						}
						catch (Exception e)
						{
						}
					}
					else
					{
						try
						{
							// A false return means the subclass didn't take the socket, so it is
							// closed here.
							if (!handleConnection(socket))
							{
								try
								{
									socket.close();
								}
								catch (Exception e1)
								{
								}
							}
						}
						catch (Exception e)
						{
							try
							{
								socket.close();
							}
							catch (Exception e1)
							{
							}

							fireError(0, "Listening error: " + DriverException.messageOf(e));
							setError(e);
						}
					}
				}
			}
			catch (SocketTimeoutException e)
			{
			}
			catch (IOException e)
			{
			}
			catch (Exception e)
			{
				fireError(0, DriverException.messageOf(e));
			}
		}

		// Clears the socket and wakes waiters; clearing listenerThread after this ends the wait in
		// stopListening.
		synchronized (lock)
		{
			serverSocket = null;
			NetworkUtils.notifyAll(lock);
		}

		listenerThread = null;
	}

	protected abstract boolean hasFreeSlot();

	protected abstract boolean handleConnection(Socket socket);
}
