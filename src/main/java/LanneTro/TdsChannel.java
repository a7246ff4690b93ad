package LanneTro;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * One client connection of a remoting server (TDS or MySQL). The reading thread runs run(): every
 * block read from the socket goes to onReceive, the end of the stream to onDisconnected. Replies
 * go out through writeToSocket.
 */
public abstract class TdsChannel implements Runnable {

    private static final int READ_BUFFER_SIZE = 8192;

    protected final Object BufferedBlockCipher = new Object();
    protected String sessionKey;
    private Object owner;
    private Socket socket;
    private int bytesWritten;
    private boolean active;

    /** The key is kept by the subclasses that need it; the owner gives the certificate for TLS. */
    protected TdsChannel(Object owner, Socket socket, String name, String key) {
        this.owner = owner;
        this.socket = socket;
        this.sessionKey = name;
        this.active = (socket != null);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getHost() {
        return socket.getInetAddress().getHostAddress();
    }

    public String getRemoteAddress() { return getHost(); }

    public int getPort() {
        return socket.getPort();
    }

    public int getRemotePort() { return getPort(); }

    public boolean isActive() {
        return active;
    }

    /** Bytes of the last writeToSocket that reached the socket. */
    public int getBytesWritten() {
        return bytesWritten;
    }

    public abstract void onConnected(int code, String message);

    public abstract void onDisconnected(int code, String message);

    public abstract void onReadyToSend();

    public abstract void onReceive(byte[] data, boolean last);

    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            InputStream in = socket.getInputStream();
            onConnected(0, socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
            onReadyToSend();
            int n;
            while (active && (n = in.read(buffer)) >= 0) {
                byte[] data = new byte[n];
                System.arraycopy(buffer, 0, data, 0, n);
                onReceive(data, in.available() == 0);
                // startTls may have put a TLS socket in place of the plain one.
                in = socket.getInputStream();
            }
            if (active) {
                disconnect(0, "Connection closed by the client.");
            }
        } catch (IOException ex) {
            if (active) {
                disconnect(ServiceException.codeOf(ex), ServiceException.messageOf(ex));
            }
        }
    }

    /**
     * Writes the data to the socket. On failure getBytesWritten tells how much went out before
     * it; the thrown ServiceException carries the code of the failure.
     */
    public void writeToSocket(byte[] data) throws ServiceException {
        bytesWritten = 0;
        if (!active) {
            throw new ServiceException(135, "The connection is closed.");
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            bytesWritten = data.length;
        } catch (IOException ex) {
            throw new ServiceException(ex, 135, ServiceException.messageOf(ex));
        }
    }

    /**
     * Sends the bytes to the client through writeToSocket. Every caller passes 1 as flags; what
     * other values would change can't be read off the callers, so the bytes go out as they are.
     */
    protected void send(byte[] data, int flags) throws ServiceException {
        writeToSocket(data);
    }

    /**
     * Turns the connection into a TLS connection with the server's certificate (the owner's
     * certificate) and completes the handshake on the calling thread; onConnected is then called
     * again. Data read afterwards comes through TLS.
     */
    protected void startTls() throws ServiceException {
        KeyCertificate2 certificate = (owner instanceof ChannelOwner) ? ((ChannelOwner) owner).getCertificate() : null;
        if (certificate == null)
            throw new ServiceException("No server certificate is set for SSL.");
        try {
            char[] password = new char[0];
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null, null);
            store.setKeyEntry("server", certificate.getPrivateKey(), password, certificate.getCertificateChain());
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(factory.getKeyManagers(), null, null);
            SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, getHost(), getPort(), true);
            tls.setUseClientMode(false);
            tls.startHandshake();
            socket = tls;
        } catch (IOException | GeneralSecurityException ex) {
            throw new ServiceException(ex, ServiceException.messageOf(ex));
        }
        onConnected(0, getHost() + ":" + getPort());
    }

    public void close() {
        disconnect(0, "");
    }

    public void disconnect() { disconnect(0, ""); }

    public void closeSocket() { disconnect(0, ""); }

    private void disconnect(int code, String message) {
        synchronized (BufferedBlockCipher) {
            if (!active) {
                return;
            }
            active = false;
        }
        try {
            socket.close();
        } catch (IOException ex) {
            message = ServiceException.messageOf(ex);
        }
        onDisconnected(code, message);
    }
}
