package GardeZa;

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
 * block read from the socket goes to onData, the end of the stream to onDisconnected. Replies go
 * out through writeToSocket.
 */
public abstract class BaseSession implements Runnable {

    private static final int READ_BUFFER_SIZE = 8192;

    protected final Object syncLock = new Object();
    protected String sessionName;
    private Object owner;
    private Socket socket;
    private int bytesWritten;
    private boolean open;

    /** The key is kept by the subclasses that need it; the owning server gives the certificate for TLS. */
    protected BaseSession(Object owner, Socket socket, String name, String key) {
        this.owner = owner;
        this.socket = socket;
        this.sessionName = name;
        this.open = (socket != null);
    }

    public String getName() {
        return sessionName;
    }

    public String getHost() {
        return socket.getInetAddress().getHostAddress();
    }

    public int getPort() {
        return socket.getPort();
    }

    public boolean isOpen() {
        return open;
    }

    public boolean isEnabled() { return isOpen(); }

    /** Bytes of the last writeToSocket that reached the socket. */
    public int getBytesWritten() {
        return bytesWritten;
    }

    public abstract void onConnected(int code, String message);

    public abstract void onDisconnected(int code, String message);

    public abstract void onReady();

    public abstract void onData(byte[] data, boolean last);

    public void run() {
        byte[] buffer = new byte[READ_BUFFER_SIZE];
        try {
            InputStream in = socket.getInputStream();
            onConnected(0, socket.getInetAddress().getHostAddress() + ":" + socket.getPort());
            onReady();
            int n;
            while (open && (n = in.read(buffer)) >= 0) {
                byte[] data = new byte[n];
                System.arraycopy(buffer, 0, data, 0, n);
                onData(data, in.available() == 0);
                // startTls may have put a TLS socket in place of the plain one.
                in = socket.getInputStream();
            }
            if (open) {
                disconnect(0, "Connection closed by the client.");
            }
        } catch (IOException ex) {
            if (open) {
                disconnect(ErrorUtil.codeOf(ex), ErrorUtil.describe(ex));
            }
        }
    }

    /**
     * Writes the data to the socket. On failure getBytesWritten tells how much went out before
     * it; the thrown ErrorUtil carries the code of the failure.
     */
    public void writeToSocket(byte[] data) throws ErrorUtil {
        bytesWritten = 0;
        if (!open) {
            throw new ErrorUtil(135, "The connection is closed.");
        }
        try {
            OutputStream out = socket.getOutputStream();
            out.write(data);
            out.flush();
            bytesWritten = data.length;
        } catch (IOException ex) {
            throw new ErrorUtil(ex, 135, ErrorUtil.describe(ex));
        }
    }

    /**
     * Turns the connection into a TLS connection with the server's certificate (the owner's
     * certificate) and completes the handshake on the calling thread; onConnected is then called
     * again. Data read afterwards comes through TLS.
     */
    protected void startTls() throws ErrorUtil {
        KeyContainer certificate = (owner instanceof RowFetcher) ? ((RowFetcher) owner).getSslCertificate() : null;
        if (certificate == null) {
            throw new ErrorUtil("No server certificate is set for SSL.");
        }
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
            throw new ErrorUtil(ex);
        }
        onConnected(0, getHost() + ":" + getPort());
    }

    public void disconnect() {
        disconnect(0, "");
    }

    private void disconnect(int code, String message) {
        synchronized (syncLock) {
            if (!open) {
                return;
            }
            open = false;
        }
        try {
            socket.close();
        } catch (IOException ex) {
            message = ErrorUtil.describe(ex);
        }
        onDisconnected(code, message);
    }

    public void closeSession() { disconnect(); }
}
