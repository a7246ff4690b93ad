package LanneTro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Base of the remoting servers (TDS and MySQL): listens on a TCP port, asks the subclass for a
 * channel for each accepted socket (createConnection) and runs that channel on a thread of its
 * own. Every channel started is in the sessions table, keyed by connection id, until it is
 * disconnected: max-connections counts them. Socket events go to the notify... methods, which the
 * subclasses pass to their listener.
 */
public abstract class ChannelOwner extends ComponentBase
{
    /** The lock shared by all servers of one kind, passed in by the subclass. */
    protected final Object stateLock;
    protected Hashtable sessions = new Hashtable();

    private int mode;
    private int listeningPort;
    protected int maxConnections = 100000;
    private int keepAliveTime;
    private int keepAliveInterval;
    private boolean keepAlive;
    private boolean noDelay;
    private KeyCertificate2 certificate;
    private ServerSocket serverSocket;

    protected ChannelOwner(Object owner, Object stateLock)
    {
        super(owner);
        this.stateLock = stateLock;
    }

    /** Creates the channel that serves one accepted socket. */
    protected abstract TdsChannel createConnection(Socket socket, String connectionId);

    public void setMode(int mode) { this.mode = mode; }

    public int getMode() { return mode; }

    public void setListeningPort(int port) { listeningPort = port; }

    public int getListeningPort() { return listeningPort; }

    /** The most channels served at once; further sockets are closed. */
    public void setMaxConnections(int count) { maxConnections = count; }

    /** Idle time in milliseconds before the first keep-alive probe; 0 leaves the system value. */
    public void setKeepAliveTime(int millis) throws ServiceException { keepAliveTime = millis; }

    /** Time in milliseconds between keep-alive probes; 0 leaves the system value. */
    public void setKeepAliveInterval(int millis) throws ServiceException { keepAliveInterval = millis; }

    /** Turns TCP keep-alive on for accepted sockets. */
    public void setKeepAlive(boolean value) throws ServiceException { keepAlive = value; }

    /** Sends replies at once (TCP_NODELAY) on accepted sockets. */
    public void setNoDelay(boolean value) throws ServiceException { noDelay = value; }

    /** The certificate the channels use for TLS; null turns TLS off. */
    public void setCertificate(KeyCertificate2 certificate) { this.certificate = certificate; }

    public KeyCertificate2 getCertificate() { return certificate; }

    public Hashtable getChannels() { return sessions; }

    public boolean isRunning()
    {
        synchronized (lock)
        {
            return serverSocket != null;
        }
    }

    /**
     * Opens the listening socket on the port and starts accepting, or closes it. The channels
     * already running are left alone.
     */
    public void setRunning(boolean value) throws ServiceException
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
                    notifyInfo("0", 0, ServiceException.messageOf(ex));
                }
                serverSocket = null;
                notifyText("0", 0, "Stopped listening.");
                return;
            }
            final ServerSocket listener;
            try
            {
                listener = new ServerSocket();
                listener.setReuseAddress(true);
                listener.bind(new InetSocketAddress(listeningPort));
            }
            catch (IOException ex)
            {
                throw new ServiceException(ex);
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
            notifyText("0", 0, "Listening on port " + listener.getLocalPort() + ".");
        }
    }

    /** Starts listening on the port. */
    public void startService() throws ServiceException { setRunning(true); }

    /** Stops listening and closes the channels still in the table. */
    public void close()
    {
        setRunning(false);
        Object[] open;
        synchronized (stateLock)
        {
            open = sessions.values().toArray();
            sessions.clear();
        }
        for (int i = 0; i < open.length; i++)
            ((TdsChannel) open[i]).disconnect();
    }

    /** Applies settings given as name=value pairs, one a line or separated by semicolons. */
    public void applySetting(String settings) throws ServiceException
    {
        StringTokenizer tokens = new StringTokenizer(settings, "\r\n;");
        while (tokens.hasMoreTokens())
        {
            String setting = tokens.nextToken().trim();
            if (setting.length() > 0)
                applyOption(new ConfigOption(setting));
        }
    }

    protected String applyOption(ConfigOption setting) throws ServiceException { return processProperty(setting); }

    /** A channel has connected: notifies with its connection id. */
    public void onConnected(Object connectionId, int code, String message)
    {
        notifyText(String.valueOf(connectionId), code, message);
    }

    /** A channel was disconnected: notifies and drops it from the table. */
    public void onDisconnected(Object connectionId, int code, String message)
    {
        notifyWarning(String.valueOf(connectionId), code, message);
        synchronized (stateLock)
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
                    notifyInfo("0", 0, ServiceException.messageOf(ex));
                continue;
            }
            acceptConnection(socket);
        }
    }

    private void acceptConnection(Socket socket)
    {
        String host = socket.getInetAddress().getHostAddress();
        boolean[] accept = { sessions.size() < maxConnections };
        notifyFlags(host, socket.getPort(), accept);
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
        }
        catch (IOException ex)
        {
            notifyInfo("0", 0, ServiceException.messageOf(ex));
            return;
        }
        // The connection id is the socket hash code as text.
        String connectionId = "" + socket.hashCode();
        TdsChannel channel = createConnection(socket, connectionId);
        synchronized (stateLock)
        {
            sessions.put(connectionId, channel);
        }
        Thread thread = new Thread(channel, connectionId);
        thread.setDaemon(true);
        thread.start();
    }

    /** Without a subclass listener the events are dropped and every connection is accepted as decided above. */
    protected void notifyText(String connectionId, int code, String message) { }

    protected void notifyFlags(String host, int port, boolean[] accept) { }

    protected void notifyWarning(String connectionId, int code, String message) { }

    protected void notifyInfo(String connectionId, int level, String message) { }

    /** TLS events of the channels: the certificate offered, and status text. */
    public void onData(byte[] certificate, String fingerprint, String issuer, String subject, boolean[] accept) { }

    public void onMessage(String message) { }
}
