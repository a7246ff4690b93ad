/*
 * Runs a TCP listener on top of ProxySocket. setListening(true) checks for a certificate when the
 * auth type is 0 or 1, then creates and configures a ServerSocket and binds it, trying further
 * ports from a configured range if a bind fails. It then starts a listener thread whose acceptLoop
 * passes each accepted socket to the subclass through hasFreeSlot and handleConnection.
 * setListening waits until acceptLoop sets listening, and stopListening closes the socket and,
 * when asked, waits until the loop clears listenerThread. While listening, the local port and host
 * setters refuse changes, and the getters report the bound socket's values.
 */
package GardeZa;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class BaseSocketServer extends ProxySocket
{
    BaseSocketServer(Object base, Object target)
    {
        super(base, target);
    }

    BaseSocketServer(Object target)
    {
        this(null, target);
    }

    /**
     * Created in setListening and set back to null by acceptLoop when it exits, or by setListening
     * on a failure; closing it in stopListening is what ends a blocked accept.
     */
    private ServerSocket serverSocket = null;

    /**
     * Should we bind exclusively?
     */
    protected boolean bindExclusively = true;

    /**
     * Number of parked connections.
     */
    protected int backlog = 0;

    /**
     * Set true by acceptLoop on the listener thread, not by setListening; cleared by
     * stopListening, which makes the loop exit.
     */
    protected boolean listening = false;

    /**
     * Whether the listener thread runs as a daemon thread.
     */
    protected boolean daemon = false;
    
    /**
     * Should we default to a host, when one was not specified?
     */
    protected boolean useDefaultHost = false;
    
    /**
     * Should we retry creating the socket when no host was specified?
     */
    protected boolean allowUnboundSocket = false;

    /**
     * A range of ports to use.
     */
    private String portRange = "";
    /**
     * Stays -1 until a port range is used or a bind succeeds. With a range it holds the last port
     * tried or bound, and findAvailablePort steps upward from it. It is not reset when listening
     * stops, so a later start with a range tries the previous port first.
     */
    private  int boundPort = -1;

    /**
     * Thread running the accept loop.
     */
    public Thread listenerThread = null;

    /**
     * Handles two keys. BindExclusively maps directly and ShareLocalPort is its inverse, so
     * setting ShareLocalPort to true sets bindExclusively to false. Queries return the value as
     * text, sets return an empty string, and other keys go to the base class.
     */
    @Override
    protected String getOrSetProperty(ConfigEntry pEntry)
    {
        if (pEntry.matches("BindExclusively"))
        {
            if (pEntry.isQuery())
                return isBindExclusively() + "";
            else
                setBindExclusively(pEntry.getBoolean());
        }
        else if(pEntry.matches("ShareLocalPort"))
        {
            if (pEntry.isQuery())
                return isBindExclusively()?"false":"true";
            else
                setBindExclusively(!pEntry.getBoolean());
        }
        else
            return super.getOrSetProperty(pEntry);

        return "";
    }

    @Override
    public void setLocalPort(int nPort) throws ApiException
    {
        // The port is fixed once the socket is bound, so a change is refused while listening.
        synchronized (lock)
        {
            if (listening)
                throw new ApiException(106, "Cannot change LocalPort when Listening is true.");

            super.setLocalPort(nPort);
        }
    }

    @Override
    public void setLocalHost(String host) throws ApiException
    {
        synchronized (lock)
        {
            if (listening)
                throw new ApiException(107, "Cannot change LocalHost when Listening is true.");

            this.localHost = host;
            // Keeps the transport's local address in step with localHost.
            this.transport.setLocalAddress(ByteUtils.toBytes(localHost));
        }
    }

    @Override
    public int getLocalPort()
    {
        synchronized (lock)
        {
            // While listening, the port is read from the bound socket, which can differ from the
            // configured one when the port was 0 or came from a port range.
            if (listening)
                return ThreadUtil.getBoundPort(serverSocket);
            else
                return super.getLocalPort();
        }
    }

    @Override
    public String getLocalHost()
    {
        synchronized (lock)
        {
            if (listening)
                return ThreadUtil.getBoundHost(serverSocket);
            else if (localHost != null && localHost.length() > 0)
                return localHost;
            else
            {
                // With no host configured, the machine's host name is returned only if
                // useDefaultHost is set; otherwise the empty string makes setListening bind to all
                // addresses.
                if (useDefaultHost)
                    return getDefaultLocalHost();
                return "";
            }
        }
    }

    protected String getDefaultLocalHost()
    {
        return ThreadUtil.getLocalHostName();
    }

    /**
     * If true, this socket will bind exclusively. If false, this socket will use SO_REUSEADDR.
     */
    public void setBindExclusively(boolean exclusively) throws ApiException
    {
        this.bindExclusively = exclusively;
    }

    /**
     * @see setBindExclusively
     */
    public boolean isBindExclusively()
    {
        return this.bindExclusively;
    }

    /**
     * True if the server is currently listening for connections.
     */
    public boolean isListening()
    {
        return listening;
    }

    /**
     * Starting while already listening first stops the old listener and waits for it. A successful
     * start returns only after the listener thread has set listening.
     */
    public void setListening(boolean bValue) throws ApiException
    {
        if (bValue)
        {
            // stop a previous listener first
            if (isListening())
                closeListener();
            resetTimers();

            // Auth types 0 and 1 need a local certificate before any socket is created; other auth
            // types skip this check.
            if (getAuthType() == 1 || getAuthType() == 0)
            {
                if (getLocalCertificate() == null)
                    throw new ApiException(282, "A valid certificate is required before the server can be activated.");

                // The provider name and cipher suites are already set on this socket.
                ensureSslProvider();

            }


            int port = 0;
            String host = getLocalHost();
            port = getLocalPort();
            {
                Exception exception = null;
                // The second attempt runs only when the first failed, no host is set and
                // allowUnboundSocket is on; exception keeps the last failure for the error text.
                try { serverSocket = new ServerSocket(); }
                catch (Exception ex) { serverSocket = null; exception = ex; }
                try
                {
                    if(serverSocket==null && (host==null || host.length()==0) && allowUnboundSocket)
                        serverSocket = new ServerSocket();
                }
                catch (Exception ex) { serverSocket = null; exception = ex; }
                    
                if (serverSocket == null)
                {
                    String x = "Could not create server socket";
                    if (exception != null)
                        x += ": " + ApiException.messageOf(exception);
                    else
                        x += ".";
                    throw new ApiException(0, x);
                }

                try
                {
                    // Address reuse is the inverse of bindExclusively, and a zero timeout makes
                    // accept block until a connection arrives or the socket is closed.
                    serverSocket.setReuseAddress(!bindExclusively);
                    serverSocket.setSoTimeout(0);
                }
                catch (Exception ex)
                {
                    serverSocket = null;
                    String x = "Could not configure server socket: " + ApiException.messageOf(ex);
                    throw new ApiException(0, x);
                }
            }

            // With a port range, the configured port is replaced: the first start takes the first
            // range value, and later starts reuse boundPort. Example: range "5000-5002" with
            // boundPort -1 gives 5000.
            if (portRange !=null && portRange.length() > 0)
            {
                if(boundPort==-1)
                boundPort = findAvailablePort(portRange, boundPort);
                port = boundPort;
            }
            // When a bind fails and a range is set, the failure is reported through writeCode and
            // the next candidate is tried; once the range is used up (-1), the error is thrown.
            // Example: after 5000 fails, the candidates are 5001, then 5002, then -1.
            while (true)
            {
                try
                {
                    InetSocketAddress address = null;
                    if (host != null && host.length() != 0)
                        address = new InetSocketAddress(host, port);
                    else
                        address = new InetSocketAddress(port);

                    if (backlog > 0)
                        serverSocket.bind(address, backlog);
                    else
                        serverSocket.bind(address);
                    boundPort = port;
                    break;
                }
                catch (Exception e1)
                {
                    int code = ApiException.codeOf(e1);
                    String msg = "Could not bind server socket: " + ApiException.messageOf(e1);
                    if (portRange != null && portRange.length() != 0)
                    {
                        boundPort = findAvailablePort(portRange, boundPort);
                        if (boundPort != -1)
                        {
                            port = boundPort;
                            writeCode(code, msg);
                            continue;
                        }
                    }

                    serverSocket = null;
                    throw new ApiException(code, msg);
                }
            }

            // Create the thread that will handle everything!
            try
            {
                // The thread body is acceptLoop; daemon decides whether this thread keeps the JVM
                // alive.
                listenerThread = new Thread()
                {
                    @Override
                    public void run()
                    {
                        acceptLoop();
                    }
                };
                listenerThread.setDaemon(daemon);
                // After starting, the code spins on doEvents until acceptLoop sets listening; if
                // this block throws ApiException, the listener is closed and the error is
                // rethrown.
                listenerThread.start();

                // wait for the listen loop to start so there are no race conditions
                while (!listening) doEvents();
            }
            catch (ApiException ex)
            {
                closeListener();
                throw ex;
            }
        }
        else if (isListening())
        {
            closeListener();
        }
    }

    /**
     * Returns the next port after boundPort from a comma-separated list of single ports or
     * start-end ranges, or -1 if none is left. For each entry it returns start if start is above
     * boundPort, or boundPort + 1 if boundPort is below end. Blank entries and entries that fail
     * to parse are skipped. Example: for "80,90-92", boundPort 80 gives 90, 91 gives 92, and 92
     * gives -1.
     */
    private static int findAvailablePort(String portRange, int boundPort)
    {
        String[] portString = ByteUtils.split(portRange, ",", true);
        for (int i = 0; i < portString.length; i++)
        {
            if (portString[i].length() == 0)
                continue;
            String[] s = ByteUtils.split(portString[i], "-", true);

            try
            {
                int start = 0;
                int end = 0;
                if (s.length > 0)
                {
                    start = Integer.parseInt(s[0]);
                    if (start > boundPort)
                        return start;
                }
                if (s.length > 1)
                {
                    end = Integer.parseInt(s[1]);
                    if (boundPort < end)
                        return boundPort + 1;
                }
            }
            catch (Exception e2)
            {
            }
        }
        return -1;
    }

    protected void closeListener()
    {
        stopListening(true);
    }

    /**
     * Returns at once if neither listening nor a listener thread exists. Otherwise it clears
     * listening, closes the socket so a blocked accept throws and the loop ends, and wakes any
     * waiters on lock.
     */
    protected void stopListening(boolean bWait)
    {
        synchronized(lock)
        {
            if (!listening && listenerThread==null)
                return;

            listening = false;

            if (serverSocket != null)
            {
                try
                {
                    serverSocket.close();
                }
                catch (IOException ioe)
                {
                }
            }

            ThreadUtil.wakeUp(lock);

	        if (bWait)
	        {
		        // Waits, while holding lock, until acceptLoop clears listenerThread.
		        while (listenerThread!=null)
	            {
	                doEvents();
	            }
	        }
        }
    }


    /**
     * Accepts incoming connections until listening stops.
     */
    protected void acceptLoop()
    {
        // Setting listening here is what releases the wait in setListening.
        listening = true;

        while (listening)
        {
            synchronized(lock)
            {
                // Checked again under lock, so a stop from stopListening is seen before the loop
                // blocks in accept again.
                if (!listening)
                    break;
            }

            // Timeouts and IOExceptions from accept are ignored, including the one caused by
            // stopListening closing the socket, and the loop then checks listening again; other
            // exceptions are only reported.
            try
            {
                // accept a new connection
                Socket socket = serverSocket.accept();

                synchronized (lock)
                {
                    // The slot check and the handover run while holding lock, the same lock that
                    // stopListening and the property setters take.
                    if (!hasFreeSlot())
                    {
                        // system is busy
                        writeCode(0, "Out of connection slots.");

                        // close the accepted connection
                        try
                        {
                            socket.close();
                        }
                        catch (Exception ex)
                        {
                        }

                        continue;
                    }

                    // A socket the handler declines, or one whose handling throws, is closed here;
                    // a handler that returns true owns the socket from then on. Handler exceptions
                    // are reported and stored as the last error, but the loop keeps running.
                    try
                    {
                        // Call handler to communicate with the remote, connected side.
                        if (!handleConnection(socket))
                        {
                            // the handler did not take the socket, so close it
                            try { socket.close(); }
                            catch (Exception ex) { }
                        }
                    }
                    catch (Exception ex)
                    {
                        try { socket.close(); }
                        catch (Exception ex2) { }
                        writeCode(0, "Listening error: " + ApiException.messageOf(ex));
                        setLastError(ex);
                    }
                }
            }
            catch (SocketTimeoutException ste)
            {
            }
            catch (IOException ioe)
            {
            }
            catch (Exception ex)
            {
                writeCode(0, ApiException.messageOf(ex));
            }
        }

        // On exit the socket is dropped and waiters on lock are woken; clearing listenerThread
        // last is the signal that stopListening(true) waits for.
        synchronized (lock)
        {
            serverSocket = null;
            ThreadUtil.wakeUp(lock);
        }
        listenerThread = null;
    }

    /**
     * True if another connection can be accepted.
     */
    protected abstract boolean hasFreeSlot();

    /**
     * Handles an accepted connection.
     * @param pSocket the accepted socket
     * @return true if the handler took over the socket
     */
    protected abstract boolean handleConnection(Socket pSocket);
}
