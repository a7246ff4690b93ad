/*
 * Accepts TCP connections on a background thread and hands each to the subclass through
 * handleSocket while hasFreeSlot allows. setListening(true) stops any running listener, checks
 * security, creates and configures a ServerSocket, binds it (stepping through portRange on
 * failure), starts the thread and spins doEvents until that thread sets listening. shutdown clears
 * listening and closes the socket so the blocked accept ends, then can wait until the thread has
 * cleared listenerThread. The shared lock guards the flag, host and port changes and socket
 * handling.
 */
package LanneTro;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

abstract class SocketListener2 extends ErrorReportingTracer {
    /**
     * Set when listening starts and cleared by acceptLoop on exit; shutdown(true) waits for that.
     */
    public Thread listenerThread;
    private ServerSocket serverSocket;
    /**
     * Socket address reuse is set to the negation of this flag.
     */
    protected boolean bindExclusively;
    /**
     * Backlog passed to bind when above 0; 0 uses the plain bind.
     */
    protected int maxConnections;
    /**
     * Set to true by the accept thread itself, not by setListening, which waits for it.
     */
    protected boolean listening;
    protected boolean shareLocalPort;
    protected boolean useFallbackPort;
    /**
     * Comma-separated ports or low-high ranges; empty means only the local port is tried.
     */
    private String portRange;
    /**
     * Last port chosen from portRange, kept for the next start; -1 until one is chosen.
     */
    private int boundPort;

    SocketListener2(Object parent, Object source) {
        super(parent, source);
        this.listenerThread = null;
        this.serverSocket = null;
        this.bindExclusively = true;
        this.maxConnections = 0;
        this.listening = false;
        this.shareLocalPort = false;
        this.useFallbackPort = false;
        this.portRange = "";
        this.boundPort = -1;
    }

    SocketListener2(Object source) {
        this((Object)null, source);
    }

    @Override
    protected String handleConfig(ConfigOption setting) {
        if (setting.hasName("BindExclusively")) {
            if (setting.isGet()) {
                return "" + this.isBindExclusively();
            } else {
                this.setBindExclusively(setting.getBooleanValue());
                return "";
            }
        } else if (setting.hasName("ShareLocalPort")) {
            if (setting.isGet()) {
                return this.isBindExclusively() ? "false" : "true";
            } else {
                this.setBindExclusively(!setting.getBooleanValue());
                return "";
            }
        } else {
            return super.handleConfig(setting);
        }
    }

    @Override
    public void supportsJdk(int port) throws SshException {
        synchronized(this.lock) {
            if (this.listening) {
                throw new SshException(106, "Cannot change LocalPort when Listening is true.");
            } else {
                super.supportsJdk(port);
            }
        }
    }

    @Override
    public void setLocalHost(String host) throws SshException {
        synchronized(this.lock) {
            if (this.listening) {
                throw new SshException(107, "Cannot change LocalHost when Listening is true.");
            } else {
                this.localHost = host;
                this.localAddress.set(TextUtils.parseHost(host));
            }
        }
    }

    @Override
    public int getLocalPort() {
        synchronized(this.lock) {
            return this.listening ? SystemHelper.getLocalPort(this.serverSocket) : super.getLocalPort();
        }
    }

    @Override
    public String getLocalHost() {
        synchronized(this.lock) {
            if (this.listening) {
                return SystemHelper.getLocalAddress(this.serverSocket);
            } else if (this.localHost != null && this.localHost.length() > 0) {
                return this.localHost;
            } else {
                return this.shareLocalPort ? this.getDefaultHost() : "";
            }
        }
    }

    protected String getDefaultHost() {
        return SystemHelper.getLocalHostName();
    }

    public void selectImplementation(int backlog) throws SshException {
        // Non-positive values become 0, which selects the bind without a backlog.
        this.maxConnections = backlog > 0 ? backlog : 0;
    }

    public int getMaxConnections() {
        return this.maxConnections;
    }

    public void setBindExclusively(boolean exclusive) throws SshException {
        this.bindExclusively = exclusive;
    }

    public boolean isBindExclusively() {
        return this.bindExclusively;
    }

    public boolean isListening() {
        return this.listening;
    }

    /**
     * false stops a running listener; true restarts it from scratch, so a second call rebinds.
     */
    public void setListening(boolean listen) throws SshException {
        if (!listen) {
            if (this.listening) {
                this.stopListening();
            }

        } else {
            if (this.listening) {
                this.stopListening();
            }

            this.prepareStart();
            // SSL modes 0 and 1 need a certificate before the socket is created.
            if (this.getSslMode() == 1 || this.getSslMode() == 0) {
                if (this.getCertificate() == null) {
                    throw new SshException(282, "A valid certificate is required before the server can be activated.");
                }

                this.initSecurity(this.getSecurityConfig(), this.getSecurityOptions());
            }

            String host = this.getLocalHost();
            // Read after any stop above, so this is the configured port, not a previously bound
            // one.
            int port = this.getLocalPort();
            Exception createError = null;

            try {
                this.serverSocket = new ServerSocket();
            } catch (Exception e) {
                this.serverSocket = null;
                createError = e;
            }

            try {
                // Second attempt only when the first failed, no host is set and useFallbackPort is
                // on.
                if (this.serverSocket == null && (host == null || host.length() == 0) && this.useFallbackPort) {
                    this.serverSocket = new ServerSocket();
                }
            } catch (Exception e) {
                this.serverSocket = null;
                createError = e;
            }

            if (this.serverSocket == null) {
                String message = "Could not create server socket";
                if (createError != null) {
                    // The creation error, when there was one, is added to the message.
                    message = message + ": " + SshException.describe(createError);
                } else {
                    message = message + ".";
                }

                throw new SshException(0, message);
            } else {
                try {
                    this.serverSocket.setReuseAddress(!this.bindExclusively);
                    // Timeout 0 makes accept block until a connection arrives or the socket
                    // closes.
                    this.serverSocket.setSoTimeout(0);
                } catch (Exception e) {
                    this.serverSocket = null;
                    String message = "Could not configure server socket: " + SshException.describe(e);
                    throw new SshException(0, message);
                }

                // The first start takes the first port of the range; later starts reuse the port
                // bound last time.
                if (this.portRange != null && this.portRange.length() > 0) {
                    if (this.boundPort == -1) {
                        this.boundPort = findFreePort(this.portRange, this.boundPort);
                    }

                    port = this.boundPort;
                }

                // Retries the bind with the next port of the range until one succeeds or the range is used up.
                while(true) {
                    try {
                        InetSocketAddress address;
                        if (host != null && host.length() != 0) {
                            address = new InetSocketAddress(host, port);
                        } else {
                            address = new InetSocketAddress(port);
                        }

                        if (this.maxConnections > 0) {
                            this.serverSocket.bind(address, this.maxConnections);
                        } else {
                            this.serverSocket.bind(address);
                        }

                        // Remembered so the next start tries the same port first.
                        this.boundPort = port;
                    } catch (Exception e) {
                        int code = SshException.codeOf(e);
                        String message = "Could not bind server socket: " + SshException.describe(e);
                        // On a failed bind the next port after boundPort is tried; with no range
                        // or no port left the socket is dropped and the bind error is thrown. Each
                        // failed port is reported through fireError before the retry.
                        if (this.portRange == null || this.portRange.length() == 0 || (this.boundPort = findFreePort(this.portRange, this.boundPort)) == -1) {
                            this.serverSocket = null;
                            throw new SshException(code, message);
                        }

                        port = this.boundPort;
                        this.fireError(code, message);
                        continue;
                    }

                    try {
                        this.listenerThread = new Thread() {
                            @Override
                            public void run() {
                                SocketListener2.this.acceptLoop();
                            }
                        };
                        // Daemon status follows daemonThreads.
                        this.listenerThread.setDaemon(daemonThreads);
                        this.listenerThread.start();

                        // Returns only once acceptLoop has set listening, so callers see a running
                        // listener.
                        while(!this.listening) {
                            this.doEvents();
                        }

                        return;
                    } catch (SshException e) {
                        // A startup failure stops the listener before rethrowing.
                        this.stopListening();
                        throw e;
                    }
                }
            }
        }
    }

    // Returns the next port above the given one from a list like "5000,6000-6010", or -1 if none is left.
    private static int findFreePort(String ranges, int current) {
        // Example with "5000,6000-6010": -1 gives 5000, 5000 gives 6000, 6000 gives 6001, and 6010
        // gives -1. Empty entries are skipped, and entries that fail to parse are skipped through
        // the empty catch.
        String[] parts = TextUtils.split(ranges, ",", true);

        for(int index = 0; index < parts.length; ++index) {
            if (parts[index].length() != 0) {
                String[] bounds = TextUtils.split(parts[index], "-", true);

                try {
                    int bound;
                    if (bounds.length > 0) {
                        bound = Integer.parseInt(bounds[0]);
                        if (bound > current) {
                            return bound;
                        }
                    }

                    if (bounds.length > 1) {
                        bound = Integer.parseInt(bounds[1]);
                        if (current < bound) {
                            return current + 1;
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return -1;
    }

    protected void stopListening() {
        // Stops and waits for the accept thread to finish.
        this.shutdown(true);
    }

    protected void shutdown(boolean wait) {
        synchronized(this.lock) {
            // Does nothing when neither the flag nor a thread is present.
            if (this.listening || this.listenerThread != null) {
                this.listening = false;
                if (this.serverSocket != null) {
                    try {
                        // Closing makes a blocked accept throw, which the loop catches before
                        // seeing listening false.
                        this.serverSocket.close();
                    } catch (IOException e) {
                    }
                }

                SystemHelper.notifyWaiters(this.lock);
                if (wait) {
                    // Spins until acceptLoop clears listenerThread on its way out.
                    while(this.listenerThread != null) {
                        this.doEvents();
                    }
                }

            }
        }
    }

    protected void acceptLoop() {
        // Setting the flag here releases setListening, which spins until it is true.
        this.listening = true;

        while(this.listening) {
            synchronized(this.lock) {
                // Rechecked under the lock so a shutdown that has just cleared the flag ends the
                // loop before another accept.
                if (!this.listening) {
                    break;
                }
            }

            try {
                Socket socket = this.serverSocket.accept();
                synchronized(this.lock) {
                    // Every accepted socket is checked and handled under the lock; without a free
                    // slot it is reported and closed.
                    if (!this.hasFreeSlot()) {
                        this.fireError(0, "Out of connection slots.");

                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                    } else {
                        try {
                            // false means the subclass did not keep the socket, so it is closed
                            // here.
                            if (!this.handleSocket(socket)) {
                                try {
                                    socket.close();
                                } catch (Exception e) {
                                }
                            }
                        } catch (Exception e) {
                            // A failing handler has its socket closed, then the error is reported
                            // both as an error event and as an exception.
                            try {
                                socket.close();
                            } catch (Exception closeError) {
                            }

                            this.fireError(0, "Listening error: " + SshException.describe(e));
                            this.reportException(e);
                        }
                    }
                }
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
            } catch (Exception e) {
                this.fireError(0, SshException.describe(e));
            }
        }

        synchronized(this.lock) {
            // Socket and thread references are cleared on exit, which is what shutdown(true) waits
            // for.
            this.serverSocket = null;
            SystemHelper.notifyWaiters(this.lock);
        }

        this.listenerThread = null;
    }

    /**
     * Called under the lock for each accepted socket, before handleSocket.
     */
    protected abstract boolean hasFreeSlot();

    /**
     * Return true to keep the socket; false makes acceptLoop close it.
     */
    protected abstract boolean handleSocket(Socket socket);
}
