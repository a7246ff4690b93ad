package GardeZa;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

/**
 * The TCP layer under a ProxySocket: connects, reads on its own thread and hands the data on in
 * lines or pieces, and writes. The owner overrides the callbacks. Incoming data is split at the
 * end-of-line bytes (the send buffer), or at LF in single-line mode; otherwise it is passed on in
 * pieces of at most maxLineLength bytes.
 */
abstract class SocketTransport
{
    private ComponentBase component;
    private Object lock;
    private Socket socket = null;
    private Socket heldSocket = null;
    private Thread reader = null;
    private boolean connected = false;
    private boolean suspended = false;
    private boolean acceptData = true;
    private boolean singleLineMode = false;
    private byte[] eol = new byte[0];
    private int maxLineLength = 2048;
    private byte[] pending = new byte[0];
    private static final byte[] lf = { 10 };

    private String remoteHost = "";
    private int remotePort = 0;
    private String localHost = "";
    private int localPort = 0;
    private boolean shareLocalPort = false;
    private boolean useIpv6 = false;
    private int ipv6Mode = 0;
    private boolean linger = true;
    private int lingerTime = 0;
    private boolean tcpNoDelay = false;
    private boolean keepAlive = false;
    private int keepAliveTime = 0;
    private int keepAliveInterval = 0;
    private int inBufferSize = 65536;
    private int outBufferSize = 65536;
    private long maxTransferRate = 0L;
    private HandshakeEngine2 tlsEngine = null;
    private boolean tlsActive = false;

    SocketTransport(ComponentBase component, Socket socket, Object owner)
    {
        this.component = component;
        this.lock = owner;
        if (socket != null)
        {
            // Reading starts once the owner accepts data, after it is fully built.
            this.socket = socket;
            this.connected = true;
        }
    }

    public abstract void connected(ApiException err);

    public abstract void disconnected(ApiException err);

    public abstract void dataIn(byte[] data, boolean flag);

    public abstract void error(ApiException err);

    public abstract void readyToSend();

    public abstract void notReadyToSend();

    public abstract void rawData(int code, byte[] data);

    /**
     * The internal TLS handshake is over; err is null when it succeeded.
     */
    public abstract void tlsHandshakeDone(ApiException err);

    void setOwner(Object owner)
    {
        this.lock = owner;
    }

    void setRemoteHost(String host) { remoteHost = host; }

    void setRemotePort(int port) { remotePort = port; }

    void setLocalHost(String host) { localHost = host; }

    void setLocalAddress(byte[] host) { setLocalHost(ByteUtils.bytesToString(host)); }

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

    boolean isShareLocalPort() { return shareLocalPort; }

    void setUseIpv6(boolean value) { useIpv6 = value; }

    boolean isUseIpv6() { return useIpv6; }

    /**
     * 0 resolves to IPv4 first, any other mode to IPv6 first.
     */
    void setIpv6Mode(int mode) { ipv6Mode = mode; }

    void setLinger(boolean value) { linger = value; applyOptions(); }

    boolean isLinger() { return linger; }

    void setLingerTime(int time) { lingerTime = time; applyOptions(); }

    int getLingerTime() { return lingerTime; }

    void setTcpNoDelay(boolean value) { tcpNoDelay = value; applyOptions(); }

    boolean isTcpNoDelay() { return tcpNoDelay; }

    void setKeepAlive(boolean value) { keepAlive = value; applyOptions(); }

    boolean isKeepAlive() { return keepAlive; }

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
     * Accepting data again hands on what was read before reading was paused.
     */
    void setAutoFlush(boolean value)
    {
        synchronized (lock)
        {
            acceptData = value;
            if (value && connected && reader == null) startReader();
            ThreadUtil.signal(lock);
        }
        if (value) deliver(new byte[0]);
    }

    void setSendBuffer(byte[] value)
    {
        eol = (value == null) ? new byte[0] : value;
    }

    byte[] getSendBuffer() { return eol; }

    void setMaxLineLength(int length) { maxLineLength = length; }

    void setSingleLineMode(boolean value) { singleLineMode = value; }

    boolean isSingleLineMode() { return singleLineMode; }

    Socket getSocket() { return socket; }

    /**
     * Swaps the socket under the reader, for example when TLS is started or dropped.
     */
    void setSocket(Socket value)
    {
        synchronized (lock)
        {
            socket = value;
            ThreadUtil.signal(lock);
        }
    }

    /**
     * A held socket is read by someone else (the TLS provider's handshake); the reader leaves it
     * alone until it is released.
     */
    void setSocketHeld(Socket value, boolean held)
    {
        synchronized (lock)
        {
            heldSocket = held ? value : null;
            ThreadUtil.signal(lock);
        }
    }

    /**
     * The socket of the running TLS handshake, which its result must name to be taken.
     */
    Object getHandshakeToken()
    {
        return heldSocket;
    }

    void suspendReading(boolean value)
    {
        synchronized (lock)
        {
            suspended = value;
            ThreadUtil.signal(lock);
        }
    }

    /**
     * true opens the connection on the reader thread, which reports the result through
     * connected(); false closes it. The wait flag is the caller's: it pumps events until the
     * result arrives.
     */
    void setConnected(boolean value, boolean wait) throws ApiException
    {
        if (value)
        {
            synchronized (lock)
            {
                if (reader != null) throw new ApiException(104, "Already connected.");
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

    /**
     * Runs TLS over the connection with the internal engine: from now on what is read goes to the
     * engine, which hands on the plain data, and what is written is sent through it. The client
     * handshake starts at once.
     */
    void startTls(final HandshakeEngine2 engine) throws ApiException
    {
        synchronized (lock)
        {
            tlsEngine = engine;
            tlsActive = true;
        }
        engine.start(new ChunkSink2() {
            public void init(byte[] data)
            {
                // Data is written with flag 1, for which the engine reports no sent pieces.
            }

            public int decode(byte[] data, int offset, int length)
            {
                deliver(ByteUtils.copyRange(data, offset, length));
                return length;
            }

            public void decodeBlock(byte[] data, int offset, int length, int start, int end)
            {
                send(data, offset, length);
            }

            public void onError(ErrorUtil error)
            {
                // A failed handshake is reported once, when the engine ends it.
                if (!engine.isHandshaking()) error(new ApiException(error));
            }

            public void finish()
            {
                synchronized (lock)
                {
                    ThreadUtil.waitOn(lock, 20);
                }
            }

            public void setFinal(boolean isFinal)
            {
                closeSocket(null);
            }

            public void reset()
            {
                tlsHandshakeDone((engine.lastError == null) ? null : new ApiException(engine.lastError));
            }
        });
    }

    /**
     * Off, TLS is closed and the data goes over the plain socket again; on, a started engine is
     * used again.
     */
    void setTlsActive(boolean value)
    {
        HandshakeEngine2 engine;
        synchronized (lock)
        {
            engine = tlsEngine;
            tlsActive = value && (engine != null);
        }
        if (!value && engine != null) engine.close();
    }

    /**
     * The engine while internal TLS runs, otherwise null.
     */
    HandshakeEngine2 getTlsSession()
    {
        return tlsActive ? tlsEngine : null;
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
            InetAddress address = ThreadUtil.resolveAddress(remoteHost, useIpv6 || ipv6Mode != 0);
            s.connect(new InetSocketAddress(address, remotePort));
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
            connected(new ApiException(e));
            return;
        }
        connected(null);
        readyToSend();
        readLoop();
    }

    private void readLoop()
    {
        byte[] buf = new byte[inBufferSize > 0 ? inBufferSize : 65536];
        ApiException err = null;
        try
        {
            while (true)
            {
                Socket s;
                synchronized (lock)
                {
                    while (connected && (suspended || !acceptData || socket == null || socket == heldSocket))
                    {
                        ThreadUtil.waitOn(lock, 100);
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
                byte[] data = ByteUtils.copyRange(buf, 0, n);
                component.writeRecord(data);
                rawData(n, data);
                HandshakeEngine2 engine = getTlsSession();
                if (engine != null) engine.write(data, 0, n);
                else deliver(data);
            }
        }
        catch (Exception e)
        {
            err = new ApiException(e);
            error(err);
        }
        closeSocket(err);
    }

    /**
     * Splits what arrived into lines at the end-of-line bytes, or in single-line mode without them
     * at LF with a CR before it dropped. Otherwise the data goes on in pieces of at most
     * maxLineLength bytes, and a line longer than that in parts with the flag false. The rest
     * waits while no data is accepted.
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
                byte[] delim = (eol.length > 0) ? eol : (singleLineMode ? lf : eol);
                int i = (delim.length > 0) ? indexOf(pending, delim) : -1;
                int max = (maxLineLength > 0) ? maxLineLength : pending.length;
                if (i >= 0 && i <= max)
                {
                    int end = (delim == lf && i > 0 && pending[i - 1] == 13) ? i - 1 : i;
                    piece = ByteUtils.copyRange(pending, 0, end);
                    pending = ByteUtils.copyRange(pending, i + delim.length, pending.length - i - delim.length);
                    line = true;
                }
                else if (delim.length == 0 || pending.length >= max)
                {
                    int len = Math.min(max, pending.length);
                    piece = ByteUtils.copyRange(pending, 0, len);
                    pending = ByteUtils.copyRange(pending, len, pending.length - len);
                    line = false;
                }
                else
                {
                    return;
                }
            }
            dataIn(piece, line);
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

    void write(byte[] data, int offset, int length) throws ApiException
    {
        writeChunk(data, offset, length, 1);
    }

    /**
     * Code 1 is plain text; the bytes of any other code are also reported as raw data sent.
     */
    void writeChunk(byte[] data, int offset, int length, int code) throws ApiException
    {
        HandshakeEngine2 engine = getTlsSession();
        try
        {
            if (engine != null) engine.writeWithFlags(data, offset, length, 1);
            else send(data, offset, length);
        }
        catch (ErrorUtil e)
        {
            throw new ApiException(e);
        }
        byte[] sent = ByteUtils.copyRange(data, offset, length);
        component.writeRecord(sent);
        if (code != 1) rawData(length, sent);
    }

    /**
     * Writes to the socket, at most at the transfer rate.
     */
    private void send(byte[] data, int offset, int length) throws ApiException
    {
        Socket s = socket;
        if (s == null) throw new ApiException(1117, "Action impossible while not connected.");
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
            throw new ApiException(e);
        }
        catch (InterruptedException e)
        {
            throw new ApiException(e);
        }
    }

    /**
     * Sends protocol bytes of its own, such as a proxy handshake; errors are reported, not thrown.
     */
    void sendRaw(byte[] data)
    {
        try
        {
            write(data, 0, data.length);
        }
        catch (ApiException e)
        {
            error(e);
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
            error(new ApiException(e));
        }
    }

    /**
     * Closes the socket once; disconnected() is called when a connection was open.
     */
    private void closeSocket(ApiException err)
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
            tlsEngine = null;
            tlsActive = false;
            ThreadUtil.signal(lock);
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
            notReadyToSend();
            disconnected(err);
        }
    }

    void dispose()
    {
        closeSocket(null);
    }
}
