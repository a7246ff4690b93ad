package LanneTro;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The plain TCP connection under a socket component: connects on a reader thread, reads and hands
 * on what arrives in lines or records, and writes at most at the transfer rate. The events go to
 * the component through the abstract on* methods.
 */
abstract class SocketTransport
{
    private ComponentBase component;
    private Object lock;
    private Socket socket = null;
    private Socket heldSocket = null;
    private Thread reader = null;
    private boolean connected = false;
    private boolean paused = false;
    private boolean acceptData = true;
    private boolean lineMode = false;
    private byte[] eol = new byte[0];
    private int recordLength = 2048;
    private byte[] pending = new byte[0];
    private static final byte[] lf = { 10 };

    private String remoteHost = "";
    private int remotePort = 0;
    private String localHost = "";
    private int localPort = 0;
    private boolean shareLocalPort = false;
    private boolean useIPv6 = false;
    private int ipVersion = 0;
    private boolean linger = true;
    private int lingerTime = 0;
    private boolean tcpNoDelay = false;
    private boolean keepAlive = false;
    private int keepAliveTime = 0;
    private int keepAliveInterval = 0;
    private int inBufferSize = 65536;
    private int outBufferSize = 65536;
    private long maxTransferRate = 0L;
    private TlsEngineConfig tlsEngine = null;
    private boolean tlsActive = false;

    SocketTransport(ComponentBase component, Socket socket, Object owner)
    {
        this.component = component;
        this.lock = (owner != null) ? owner : component.lock;
        if (socket != null)
        {
            // Reading starts once the owner accepts data, after it is fully built.
            this.socket = socket;
            this.connected = true;
        }
    }

    public abstract void onConnected(ComponentException ex);

    public abstract void onDisconnected(ComponentException ex);

    public abstract void onDataIn(byte[] data, boolean notify_user);

    public abstract void onError(ComponentException ex);

    public abstract void onReadyToSend();

    public abstract void onWriteBlocked();

    public abstract void onDataOut(int code, byte[] bytes);

    /**
     * The internal TLS handshake ended: err is null when it succeeded.
     */
    public abstract void tlsHandshakeDone(ComponentException err);

    void setDebugTarget(Object owner)
    {
        this.lock = owner;
    }

    void setRemoteHost(String host) { remoteHost = host; }

    void setRemotePort(int port) { remotePort = port; }

    /**
     * The address of the connected peer, or the host to connect to while there is none.
     */
    String getRemoteAddress()
    {
        Socket s = socket;
        return (s != null && s.getInetAddress() != null) ? s.getInetAddress().getHostAddress() : remoteHost;
    }

    void setLocalHost(String host) { localHost = host; }

    String getLocalHost()
    {
        Socket s = socket;
        return (s != null) ? s.getLocalAddress().getHostAddress() : localHost;
    }

    void setLocalPort(int port) { localPort = port; }

    int getLocalPort()
    {
        Socket s = socket;
        return (s != null) ? s.getLocalPort() : localPort;
    }

    void setShareLocalPort(boolean value) { shareLocalPort = value; }

    boolean getShareLocalPort() { return shareLocalPort; }

    void setUseIPv6(boolean value) { useIPv6 = value; }

    boolean getUseIPv6() { return useIPv6; }

    /**
     * 0 resolves to IPv4 first, any other version to IPv6 first.
     */
    void setIpVersion(int version) { ipVersion = version; }

    void setLinger(boolean value) { linger = value; applyOptions(); }

    boolean getLinger() { return linger; }

    void setLingerTime(int time) { lingerTime = time; applyOptions(); }

    int getLingerTime() { return lingerTime; }

    void setTcpNoDelay(boolean value) { tcpNoDelay = value; applyOptions(); }

    boolean getTcpNoDelay() { return tcpNoDelay; }

    void setKeepAlive(boolean value) { keepAlive = value; applyOptions(); }

    boolean getKeepAlive() { return keepAlive; }

    /**
     * The JDK socket takes no keep-alive timing, so the time and interval are kept for reading
     * back only.
     */
    void setKeepAliveTime(int time) { keepAliveTime = time; }

    int getKeepAliveTime() { return keepAliveTime; }

    void setKeepAliveInterval(int interval) { keepAliveInterval = interval; }

    int getKeepAliveInterval() { return keepAliveInterval; }

    void setInBufferSize(int size) { inBufferSize = size; applyOptions(); }

    int getInBufferSize() { return inBufferSize; }

    void setOutBufferSize(int size) { outBufferSize = size; applyOptions(); }

    int getOutBufferSize() { return outBufferSize; }

    /**
     * Bytes per second written at most; 0 writes without limit.
     */
    void setMaxTransferRate(long rate) { maxTransferRate = rate; }

    long getMaxTransferRate() { return maxTransferRate; }

    /**
     * Writes go out at once on the calling thread, so no bytes wait to be sent.
     */
    int getBytesToSend() { return 0; }

    /**
     * Accepting data again hands on what was read before reading was paused.
     */
    void setAcceptData(boolean value)
    {
        synchronized (lock)
        {
            acceptData = value;
            if (value && connected && reader == null) startReader();
            ThreadUtils.notifyAllOn(lock);
        }
        if (value) deliver(new byte[0]);
    }

    void setEol(byte[] value)
    {
        eol = (value == null) ? new byte[0] : value;
    }

    byte[] getEol() { return eol; }

    void setRecordLength(int length) { recordLength = length; }

    void setLineMode(boolean value) { lineMode = value; }

    boolean isLineMode() { return lineMode; }

    Socket getSocket() { return socket; }

    /**
     * Swaps the socket under the reader, for example when TLS is started or dropped.
     */
    void setSocket(Socket value)
    {
        synchronized (lock)
        {
            socket = value;
            ThreadUtils.notifyAllOn(lock);
        }
    }

    /**
     * An attached socket is read by someone else (the TLS provider's handshake); the reader leaves
     * it alone until it is released.
     */
    void attachSocket(Socket value, boolean held)
    {
        synchronized (lock)
        {
            heldSocket = held ? value : null;
            ThreadUtils.notifyAllOn(lock);
        }
    }

    /**
     * The socket of the running TLS handshake, which its result must name to be taken.
     */
    Object getConnection()
    {
        return heldSocket;
    }

    void setPaused(boolean value)
    {
        synchronized (lock)
        {
            paused = value;
            ThreadUtils.notifyAllOn(lock);
        }
    }

    /**
     * true opens the connection on the reader thread, which reports the result through
     * onConnected; false closes it. The wait flag is the caller's: it pumps events until the
     * result arrives.
     */
    void setConnected(boolean value, boolean wait) throws ComponentException
    {
        if (value)
        {
            synchronized (lock)
            {
                if (reader != null) throw new ComponentException(104, "Already connected.");
                pending = new byte[0];
                reader = new Thread(new Runnable() {
                    public void run()
                    {
                        connectAndRead();
                    }
                });
                reader.setDaemon(true);
                reader.start();
            }
        }
        else
        {
            closeSocket(null);
        }
    }

    private void startReader()
    {
        reader = new Thread(new Runnable() {
            public void run()
            {
                readLoop();
            }
        });
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * All addresses of the host, those of the preferred family first.
     */
    private InetAddress resolve(String host) throws IOException
    {
        InetAddress[] all = InetAddress.getAllByName(host);
        boolean v6First = useIPv6 || ipVersion != 0;
        for (int i = 0; i < all.length; i++)
        {
            if ((all[i] instanceof Inet6Address) == v6First) return all[i];
        }
        return all[0];
    }

    private void connectAndRead()
    {
        try
        {
            Socket s = new Socket();
            s.setReuseAddress(shareLocalPort);
            if (localHost.length() > 0 || localPort != 0)
            {
                s.bind(new InetSocketAddress(localHost.length() > 0 ? InetAddress.getByName(localHost) : null, localPort));
            }
            s.connect(new InetSocketAddress(resolve(remoteHost), remotePort));
            synchronized (lock)
            {
                if (reader != Thread.currentThread())
                {
                    // The connection was closed while it was being opened.
                    try
                    {
                        s.close();
                    }
                    catch (IOException e)
                    {
                    }
                    return;
                }
                socket = s;
                connected = true;
            }
            applyOptions();
        }
        catch (Exception e)
        {
            synchronized (lock)
            {
                reader = null;
            }
            onConnected(new ComponentException(0, ComponentException.describe(e)));
            return;
        }
        onConnected(null);
        onReadyToSend();
        // Unless a TLS handshake begun in onConnected handed the reading on to another thread.
        if (reader == Thread.currentThread()) readLoop();
    }

    private void readLoop()
    {
        byte[] buf = new byte[inBufferSize > 0 ? inBufferSize : 65536];
        ComponentException err = null;
        try
        {
            while (true)
            {
                Socket s;
                synchronized (lock)
                {
                    // A TLS handshake reads on while the data is held back.
                    while (connected && (paused || (!acceptData && (getTlsLayer() == null || !getTlsLayer().isHandshaking())) || socket == null || socket == heldSocket))
                    {
                        ThreadUtils.waitFor(lock, 100);
                    }
                    if (!connected) break;
                    s = socket;
                }
                int n;
                try
                {
                    n = s.getInputStream().read(buf);
                }
                catch (SocketTimeoutException e)
                {
                    continue;
                }
                catch (IOException e)
                {
                    // A socket swapped or closed under the reader is not an error of the connection.
                    if (!connected) break;
                    if (s != socket) continue;
                    throw e;
                }
                if (n < 0)
                {
                    if (s != socket && connected) continue;
                    break;
                }
                byte[] data = ByteUtil.copyRange(buf, 0, n);
                component.writeRecord(data);
                TlsEngineConfig engine = getTlsLayer();
                if (engine != null) engine.receive(data, 0, n);
                else deliver(data);
            }
        }
        catch (Exception e)
        {
            err = new ComponentException(0, ComponentException.describe(e));
            onError(err);
        }
        closeSocket(err);
    }

    /**
     * Splits what arrived into lines at the end-of-line bytes, or in line mode without them at LF
     * with a CR before it dropped. Otherwise the data goes on in records of at most recordLength
     * bytes, and a line longer than that in parts with the flag false. The rest waits while no
     * data is accepted.
     */
    private void deliver(byte[] data)
    {
        synchronized (lock)
        {
            byte[] joined = new byte[pending.length + data.length];
            System.arraycopy(pending, 0, joined, 0, pending.length);
            System.arraycopy(data, 0, joined, pending.length, data.length);
            pending = joined;
        }
        while (true)
        {
            byte[] piece;
            boolean line;
            synchronized (lock)
            {
                if (!acceptData || pending.length == 0) return;
                byte[] delim = (eol.length > 0) ? eol : (lineMode ? lf : eol);
                int i = (delim.length > 0) ? indexOf(pending, delim) : -1;
                int max = (recordLength > 0) ? recordLength : pending.length;
                if (i >= 0 && i <= max)
                {
                    int end = (delim == lf && i > 0 && pending[i - 1] == 13) ? i - 1 : i;
                    piece = ByteUtil.copyRange(pending, 0, end);
                    pending = ByteUtil.copyRange(pending, i + delim.length, pending.length - i - delim.length);
                    line = true;
                }
                else if (delim.length == 0 || pending.length >= max)
                {
                    int len = Math.min(max, pending.length);
                    piece = ByteUtil.copyRange(pending, 0, len);
                    pending = ByteUtil.copyRange(pending, len, pending.length - len);
                    line = false;
                }
                else
                {
                    return;
                }
            }
            onDataIn(piece, line);
        }
    }

    private static int indexOf(byte[] data, byte[] token)
    {
        for (int i = 0; i + token.length <= data.length; i++)
        {
            int k = 0;
            while (k < token.length && data[i + k] == token[k]) k++;
            if (k == token.length) return i;
        }
        return -1;
    }

    void send(byte[] data, int offset, int length) throws ComponentException
    {
        send(data, offset, length, 1);
    }

    /**
     * Code 1 is plain text; the bytes of any other code are also reported as data sent.
     */
    void send(byte[] data, int offset, int length, int code) throws ComponentException
    {
        TlsEngineConfig engine = getTlsLayer();
        try
        {
            if (engine != null) engine.send(data, offset, length, 1);
            else writeSocket(data, offset, length);
        }
        catch (PacketException e)
        {
            throw new ComponentException(e.getCode(), ComponentException.describe(e));
        }
        byte[] sent = ByteUtil.copyRange(data, offset, length);
        component.writeRecord(sent);
        if (code != 1) onDataOut(code, sent);
    }

    /**
     * Runs TLS over the connection with the internal engine: from now on what is read goes to the
     * engine, which hands on the plain data, and what is written is sent through it. The client
     * handshake starts at once.
     */
    void startTls(final TlsEngineConfig engine) throws ComponentException
    {
        synchronized (lock)
        {
            tlsEngine = engine;
            tlsActive = true;
            // Begun on the reader thread (from onConnected), which then waits for the handshake:
            // another thread reads the server's part.
            if (reader == Thread.currentThread()) startReader();
        }
        try
        {
            engine.start(new ChannelListener() {
                public int readBytes(byte[] dst, int offset, int length)
                {
                    deliver(ByteUtil.copyRange(dst, offset, length));
                    return length;
                }

                public void transfer(byte[] src, int offset, int length, int total, int retries)
                {
                    try
                    {
                        writeSocket(src, offset, length);
                    }
                    catch (ComponentException e)
                    {
                        throw new PacketException(e);
                    }
                }

                public void writeBytes(byte[] data)
                {
                    // Data is sent with type 1, for which the engine reports no sent pieces.
                }

                public void onError(PacketException e)
                {
                    // A failed handshake is reported once, when the engine ends it.
                    if (!engine.isHandshaking()) SocketTransport.this.onError(new ComponentException(e.getCode(), ComponentException.describe(e)));
                }

                public void close()
                {
                    PacketException e = engine.lastException;
                    tlsHandshakeDone((e == null) ? null : new ComponentException(e.getCode(), ComponentException.describe(e)));
                }

                public void setAutoFlush(boolean value)
                {
                    // The engine passes data through unencrypted once the peer closed TLS; writes
                    // are flushed one by one here anyway.
                }

                public void flush()
                {
                    // Called while the engine waits for the handshake: wait a little for the reader.
                    synchronized (lock)
                    {
                        ThreadUtils.waitFor(lock, 20);
                    }
                }
            });
        }
        catch (PacketException e)
        {
            throw new ComponentException(e.getCode(), ComponentException.describe(e));
        }
    }

    /**
     * Off, the data goes over the plain socket again; on, a started engine is used again.
     */
    void setSecure(boolean value)
    {
        synchronized (lock)
        {
            tlsActive = value && (tlsEngine != null);
        }
    }

    /**
     * The engine while internal TLS runs, otherwise null.
     */
    TlsEngineConfig getTlsLayer()
    {
        return tlsActive ? tlsEngine : null;
    }

    /**
     * Writes to the socket, at most at the transfer rate.
     */
    private void writeSocket(byte[] data, int offset, int length) throws ComponentException
    {
        Socket s = socket;
        if (s == null) throw new ComponentException(1117, "Action impossible while not connected.");
        try
        {
            OutputStream out = s.getOutputStream();
            long start = System.currentTimeMillis();
            out.write(data, offset, length);
            out.flush();
            if (maxTransferRate > 0L)
            {
                // Sleeps off the time the rate allows for these bytes beyond what writing took.
                long due = start + (length * 1000L) / maxTransferRate - System.currentTimeMillis();
                if (due > 0L) Thread.sleep(due);
            }
        }
        catch (IOException e)
        {
            throw new ComponentException(0, ComponentException.describe(e));
        }
        catch (InterruptedException e)
        {
            throw new ComponentException(0, ComponentException.describe(e));
        }
    }

    /**
     * Sends protocol bytes of its own, such as a proxy handshake; errors are reported, not thrown.
     */
    void write(byte[] data)
    {
        try
        {
            send(data, 0, data.length);
        }
        catch (ComponentException e)
        {
            onError(e);
        }
    }

    private void applyOptions()
    {
        Socket s = socket;
        if (s == null) return;
        try
        {
            s.setSoLinger(!linger || lingerTime > 0, lingerTime);
            s.setTcpNoDelay(tcpNoDelay);
            s.setKeepAlive(keepAlive);
            if (inBufferSize > 0) s.setReceiveBufferSize(inBufferSize);
            if (outBufferSize > 0) s.setSendBufferSize(outBufferSize);
        }
        catch (IOException e)
        {
            onError(new ComponentException(0, ComponentException.describe(e)));
        }
    }

    /**
     * Closes the socket once; onDisconnected is called when a connection was open.
     */
    private void closeSocket(ComponentException err)
    {
        Socket s;
        boolean wasConnected;
        synchronized (lock)
        {
            s = socket;
            wasConnected = connected;
            connected = false;
            socket = null;
            heldSocket = null;
            reader = null;
            ThreadUtils.notifyAllOn(lock);
        }
        if (s != null)
        {
            try
            {
                s.close();
            }
            catch (IOException e)
            {
            }
        }
        if (wasConnected)
        {
            onWriteBlocked();
            onDisconnected(err);
        }
    }

    void dispose()
    {
        closeSocket(null);
    }

    // The names the firewall client (SslFirewallClient) calls.

    void setCallback(Object owner) { setDebugTarget(owner); }

    void release() { dispose(); }

    boolean isUseIPv6() { return getUseIPv6(); }

    void setIPv6Mode(int version) { setIpVersion(version); }

    boolean isShareLocalPort() { return getShareLocalPort(); }

    boolean isLinger() { return getLinger(); }

    boolean isTcpNoDelay() { return getTcpNoDelay(); }

    void setTcpKeepAlive(boolean value) { setKeepAlive(value); }

    boolean isTcpKeepAlive() { return getKeepAlive(); }

    void setReadEnabled(boolean value) { setAcceptData(value); }

    void setLineDelimiter(byte[] value) { setEol(value); }

    byte[] getLineDelimiter() { return getEol(); }

    void setMaxLineLength(int length) { setRecordLength(length); }

    void setSingleLineMode(boolean value) { setLineMode(value); }

    boolean isSingleLineMode() { return isLineMode(); }

    void setSslSocket(Socket value, boolean held) { attachSocket(value, held); }

    Object getTlsHandle() { return getConnection(); }

    void setSuspended(boolean value) { setPaused(value); }

    void changeConnection(boolean value, boolean wait) throws ComponentException { setConnected(value, wait); }

    void send(byte[] data) { write(data); }

    void sendChunk(byte[] data, int offset, int length, int code) throws ComponentException { send(data, offset, length, code); }

    void setTlsProtocol(TlsEngineConfig engine) throws ComponentException { startTls(engine); }

    TlsEngineConfig getTlsProtocol() { return getTlsLayer(); }

    void setTlsActive(boolean value) { setSecure(value); }
}
