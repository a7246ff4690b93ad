package GardeZa;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Base of the remoting servers (TDS and MySQL): listens on a TCP port, asks the subclass for a
 * session for each accepted socket (createSession) and runs that session on a thread of its own.
 * Every session started is in the sessions table, keyed by connection id, until it is closed:
 * max-connections counts them. Socket events go to the fire... methods, which the subclasses pass
 * to their listener.
 */
public abstract class RowFetcher extends ComponentBase implements NativeConnection
{
    /** The lock shared by all servers of one kind, passed in by the subclass. */
    protected final Object sessionLock;
    protected Hashtable sessions = new Hashtable();

    private int serverMode;
    private int port;
    protected int maxConnections = 100000;
    private int keepAliveTime;
    private int keepAliveInterval;
    private boolean keepAlive;
    private int bufferSize;
    private boolean debug;
    private boolean noDelay;
    private KeyContainer sslCertificate;
    private boolean sslAuthenticateClients;
    private ServerSocket serverSocket;

    protected RowFetcher(Object owner, Object sessionLock)
    {
        super(owner);
        this.sessionLock = sessionLock;
    }

    /** Creates the session that serves one accepted socket. */
    protected abstract BaseSession createSession(Socket socket, String connectionId);

    public void setServerMode(int mode) { serverMode = mode; }

    public int getServerMode() { return serverMode; }

    public void setPort(int port) { this.port = port; }

    public int getPort() { return port; }

    public void setMaxConnections(int count) { maxConnections = count; }

    public int getMaxConnections() { return maxConnections; }

    /** Idle time in milliseconds before the first keep-alive probe; 0 leaves the system value. */
    public void setKeepAliveTime(int millis) throws ErrorUtil { keepAliveTime = millis; }

    /** Time in milliseconds between keep-alive probes; 0 leaves the system value. */
    public void setKeepAliveInterval(int millis) throws ErrorUtil { keepAliveInterval = millis; }

    public void setKeepAlive(boolean value) throws ErrorUtil { keepAlive = value; }

    public boolean isKeepAlive() { return keepAlive; }

    /** Size of the receive and send buffers of accepted sockets; 0 leaves the system value. */
    public void setBufferSize(int size) throws ErrorUtil { bufferSize = size; }

    public void setDebug(boolean value) throws ErrorUtil { debug = value; }

    public boolean isDebug() { return debug; }

    /** Sends replies at once (TCP_NODELAY) on the sockets accepted from now on. */
    public void setNoDelay(boolean value) { noDelay = value; }

    /** The certificate the sessions use for TLS; null turns TLS off. */
    public void setSslCertificate(KeyContainer certificate) { sslCertificate = certificate; }

    public void setDecoderConfig(KeyContainer certificate) { setSslCertificate(certificate); }

    public KeyContainer getSslCertificate() { return sslCertificate; }

    public void setSslAuthenticateClients(boolean value) { sslAuthenticateClients = value; }

    public boolean isSslAuthenticateClients() { return sslAuthenticateClients; }

    public Hashtable getConnections() { return sessions; }

    public Hashtable getSessions() { return getConnections(); }

    public boolean isListening()
    {
        synchronized (lock)
        {
            return serverSocket != null;
        }
    }

    /**
     * Opens the listening socket on the port and starts accepting, or closes it. The sessions
     * already running are left alone.
     */
    public void setListening(boolean value) throws ErrorUtil
    {
        synchronized (lock)
        {
            if (value == (serverSocket != null))
                return;
            if (!value)
            {
                try
                {
                    serverSocket.close();
                }
                catch (IOException ex)
                {
                    fireMessage("0", 0, ErrorUtil.describe(ex));
                }
                serverSocket = null;
                fireStatus("0", 0, "Stopped listening.");
                return;
            }
            final ServerSocket listener;
            try
            {
                listener = new ServerSocket();
                listener.setReuseAddress(true);
                if (bufferSize > 0)
                    listener.setReceiveBufferSize(bufferSize);
                listener.bind(new InetSocketAddress(port));
            }
            catch (IOException ex)
            {
                throw new ErrorUtil(ex);
            }
            serverSocket = listener;
            Thread acceptThread = new Thread(new Runnable()
            {
                public void run()
                {
                    acceptLoop(listener);
                }
            }, getClass().getSimpleName() + ":" + listener.getLocalPort());
            acceptThread.setDaemon(true);
            acceptThread.start();
            fireStatus("0", 0, "Listening on port " + listener.getLocalPort() + ".");
        }
    }

    public void setActive(boolean value) throws ErrorUtil { setListening(value); }

    public void startServer() throws ErrorUtil { setListening(true); }

    public void stopListening() { setListening(false); }

    /** Stops listening and closes the sessions still in the table. */
    public void shutdown()
    {
        stopListening();
        Object[] open;
        synchronized (sessionLock)
        {
            open = sessions.values().toArray();
            sessions.clear();
        }
        for (int i = 0; i < open.length; i++)
            ((BaseSession) open[i]).disconnect();
    }

    public void closeAll() { shutdown(); }

    /** Closes the server: its sessions and the listening socket. */
    public void close() { closeAll(); }

    /** Whether the session with this connection id is in the table and open. */
    public boolean hasSession(String connectionId)
    {
        BaseSession session;
        synchronized (sessionLock)
        {
            session = (BaseSession) sessions.get(connectionId);
        }
        return session != null && session.isOpen();
    }

    /** Removes the session with this connection id from the table and disconnects it. */
    public void dropSession(String connectionId)
    {
        BaseSession session;
        synchronized (sessionLock)
        {
            session = (BaseSession) sessions.remove(connectionId);
        }
        if (session != null)
            session.disconnect();
    }

    /** Applies settings given as name=value pairs, one a line or separated by semicolons. */
    public void parseSettings(String settings) throws ApiException
    {
        StringTokenizer tokens = new StringTokenizer(settings, "\r\n;");
        while (tokens.hasMoreTokens())
        {
            String setting = tokens.nextToken().trim();
            if (setting.length() > 0)
                getOrSetProperty(new ConfigEntry(setting));
        }
    }

    public void configure(String settings) throws ApiException { parseSettings(settings); }

    protected String applySetting(ConfigEntry setting) throws ApiException { return getOrSetProperty(setting); }

    /** The connection id of a session that logged a message; hands on to fireMessage. */
    public void onLog(String connectionId, int level, String message) { fireMessage(connectionId, level, message); }

    /** A session was disconnected: fires the closed event and drops it from the table. */
    public void onError(String connectionId, int code, String message)
    {
        fireClosed(connectionId, code, message);
        synchronized (sessionLock)
        {
            sessions.remove(connectionId);
        }
    }

    private void acceptLoop(ServerSocket listener)
    {
        while (!listener.isClosed())
        {
            Socket socket;
            try
            {
                socket = listener.accept();
            }
            catch (IOException ex)
            {
                if (!listener.isClosed())
                    fireMessage("0", 0, ErrorUtil.describe(ex));
                continue;
            }
            acceptConnection(socket);
        }
    }

    private void acceptConnection(Socket socket)
    {
        String host = socket.getInetAddress().getHostAddress();
        boolean[] accept = { sessions.size() < maxConnections };
        fireAccept(host, socket.getPort(), accept);
        try
        {
            if (!accept[0])
            {
                socket.close();
                return;
            }
            if (keepAlive || keepAliveTime > 0 || keepAliveInterval > 0)
            {
                socket.setKeepAlive(true);
                if (keepAliveTime > 0 && socket.supportedOptions().contains(jdk.net.ExtendedSocketOptions.TCP_KEEPIDLE))
                    socket.setOption(jdk.net.ExtendedSocketOptions.TCP_KEEPIDLE, Math.max(1, keepAliveTime / 1000));
                if (keepAliveInterval > 0 && socket.supportedOptions().contains(jdk.net.ExtendedSocketOptions.TCP_KEEPINTERVAL))
                    socket.setOption(jdk.net.ExtendedSocketOptions.TCP_KEEPINTERVAL, Math.max(1, keepAliveInterval / 1000));
            }
            if (noDelay)
                socket.setTcpNoDelay(true);
            if (bufferSize > 0)
            {
                socket.setReceiveBufferSize(bufferSize);
                socket.setSendBufferSize(bufferSize);
            }
        }
        catch (IOException ex)
        {
            fireMessage("0", 0, ErrorUtil.describe(ex));
            return;
        }
        // The connection id is the socket hash code as text.
        String connectionId = "" + socket.hashCode();
        BaseSession session = createSession(socket, connectionId);
        synchronized (sessionLock)
        {
            sessions.put(connectionId, session);
        }
        Thread thread = new Thread(session, connectionId);
        thread.setDaemon(true);
        thread.start();
    }

    /** Socket events; the TDS server takes them under its statement... names. */
    protected void fireStatus(String connectionId, int code, String message) { statementStatus(connectionId, code, message); }

    protected void fireAccept(String host, int port, boolean[] accept) { statementParams(host, port, accept); }

    protected void fireClosed(String connectionId, int code, String message) { statementMessage(connectionId, code, message); }

    protected void fireMessage(String connectionId, int level, String message) { statementColumns(connectionId, level, message); }

    /** Without a subclass listener the events are dropped and every connection is accepted as decided above. */
    protected void statementStatus(String connectionId, int code, String message) { }

    protected void statementParams(String host, int port, boolean[] accept) { }

    protected void statementMessage(String connectionId, int code, String message) { }

    protected void statementColumns(String connectionId, int level, String message) { }
}
