package GardeZa;

/**
 * A class to communicate with whois servers.
 */
public class WhoisClient extends SnppProtocolBase {

    private int state = 0;
    private String referralServer = "";

    private String defaultServer = "whois.internic.net";
    private StringBuffer response = new StringBuffer();
    private TextListener listener = null;

    /**
     * Creates an instance with two listener objects. When the first one is a
     * {@link TextListener}, the messages of this component are forwarded to it.
     *
     * @param listener1 An instance of the class that will handle the whois
     * messages.
     * @param listener2 An additional instance of the class that will handle the
     * whois messages.
     */
    public WhoisClient(Object listener1, Object listener2) {
        // Port 43 and line mode are set during construction. A ProtocolException here is dropped,
        // so the object is still built.
        super(listener1, listener2);
        if (listener1 instanceof TextListener) {
            this.listener = (TextListener) listener1;
        }
        try {
            setPort(43);
            setLineMode(true);
        } catch (ProtocolException exception) {
        }
    }

    /**
     * Restores the default values of the query settings and clears the response.
     */
    @Override
    public void onReset() {
        // Keeps the listener, and also the port, which the base class holds.
        state = 0;
        referralServer = "";
        defaultServer = "whois.internic.net";
        response = new StringBuffer();
    }

    /**
     * Checks if the component is ready to start a new operation.
     *
     * @return True if the component is ready, false otherwise.
     */
    public boolean isIdle() {
        return state == 0;
    }

    /**
     * Queries the server for details about the specified item.
     * <p/>
     * When no referral server is set, the default server is asked first and the
     * referral server is taken from its "whois server:" line. The referral
     * server is then asked for the details about the item, and the response is
     * filled with the lines it returns.
     * <p/>
     * To query a server directly, set the referral server to the server
     * address and call this method.
     *
     * @param item The item the information is wanted for, such as a domain name.
     * @throws ProtocolException If the component is busy, no referral server
     * could be found, or the communication fails.
     */
    public void query(String item) throws ProtocolException {
        // A null item does nothing. An empty item resets the component instead of running a query.
        if (item == null) {
            return;
        }
        if (item.length() == 0) {
            reset();
            return;
        }
        // The busy check and the switch to state 1 happen under one lock, so two concurrent
        // queries cannot both start.
        synchronized (stateLock) {
            if (state != 0) {
                throw new ProtocolException(531, "Busy performing current action.");
            }
            beginOperation();
            state = 1;
            currentItem = item;
        }
        try {
            // The default server is asked only when no referral server is known. A referral server
            // found by an earlier query is reused until it is reset.
            if (referralServer.length() == 0) {
                setRemoteHost(defaultServer);
                synchronized (stateLock) {
                    setConnected(true, true);
                }
                send(StringUtil4.getBytes("domain " + item + "\r\n"));
                // This loop keeps reading until a "whois server:" line appears. If that line never
                // arrives, only an exception from readLine ends it.
                while (referralServer.length() == 0) {
                    readLine();
                    // Lower-casing the line makes the match case-insensitive, and idx stays valid
                    // because the line length does not change.
                    int idx = lastLine.toLowerCase().indexOf("whois server:");
                    if (idx != -1) {
                        int start = 0;
                        try {
                            start = idx + "whois server:".length();
                            // Skips blanks after the label. Running past the end of the line
                            // leaves start at the line length.
                            while (lastLine.charAt(start) == ' ' || lastLine.charAt(start) == '\t') {
                                start++;
                            }
                        } catch (IndexOutOfBoundsException exception) {
                        }
                        int end = 0;
                        try {
                            end = start;
                            // Ends the host name at the next blank or at the end of the line. For
                            // "Whois Server: whois.x.com", end becomes the line length, so the
                            // whole name is taken.
                            while (lastLine.charAt(end) != ' ' && lastLine.charAt(end) != '\t') {
                                end++;
                            }
                        } catch (IndexOutOfBoundsException exception) {
                        }
                        referralServer = lastLine.substring(start, end);
                    }
                }
                synchronized (stateLock) {
                    setConnected(false, true);
                }
            }
            // Clears output from any earlier query only once the referral server is known.
            response.setLength(0);
            setRemoteHost(referralServer);
            connect();
            send(StringUtil4.getBytes(item + "\r\n"));
            try {
                while (isConnected()) {
                    readLine();
                    response.append(lastLine).append("\r\n");
                }
            } catch (ProtocolException exception) {
                // Code 32000 is how reading stops at the end of the data, so it ends the loop
                // normally. Any other code is passed on.
                if (exception.getCode() != 32000) {
                    throw exception;
                }
            }
        } finally {
            // Always disconnects and frees the component, even when the query fails.
            synchronized (stateLock) {
                try {
                    setConnected(false, true);
                } catch (ProtocolException exception) {
                }
                state = 0;
                endOperation();
            }
            // Raised inside finally, so it replaces any exception thrown earlier in the query.
            if (referralServer.length() == 0) {
                throw new ProtocolException(125, "Can't find registrar server for domain. Please supply in the Server property.");
            }
        }
    }

    /**
     * Indicates the information returned by the whois server.
     *
     * @return The detailed information returned by the whois server, after
     * performing a query operation.
     */
    public String getResponse() {
        return response.toString();
    }

    /**
     * Specifies the location of the whois server to be queried for detailed
     * results.
     *
     * @return The location of the whois server to be queried for detailed
     * information.
     * @see #getServer()
     * @see #setServer
     */
    public String getReferralServer() {
        return referralServer;
    }

    /**
     * Specifies the location of the whois server to be queried for detailed
     * results.
     * <p/>
     * This value is set automatically by {@link WhoisClient#query} from the
     * answer of the default server. To query a server directly, set
     * this value and call {@link WhoisClient#query}.
     *
     * @param server The location of the whois server to be queried for
     * detailed information.
     * @throws ProtocolException If the component is busy.
     * @see #getReferralServer()
     * @see #getServer
     */
    public void setReferralServer(String server) throws ProtocolException {
        synchronized (stateLock) {
            if (state != 0) {
                throw new ProtocolException(531, "Busy performing current action.");
            }
            // A null value becomes empty, which makes the next query ask the default server again.
            referralServer = server != null ? server : "";
        }
    }

    /**
     * Specifies the location of the initial whois server to be queried for
     * detailed results.
     *
     * @return The location of the first whois server to be queried for detailed
     * information. The default value is "whois.internic.net".
     * @see #setServer
     * @see #getReferralServer()
     * @see #setReferralServer
     */
    public String getServer() {
        return defaultServer;
    }

    /**
     * Specifies the location of the initial whois server to be queried for
     * detailed information about a domain. The default value is "whois.internic.net".
     * <p/>
     * This server is asked first to find the referral server, which is then
     * asked for the detailed information.
     *
     * @param server The first whois server to be queried for detailed
     * information.
     * @throws ProtocolException If the component is busy.
     * @see #getServer()
     * @see #getReferralServer
     * @see #setReferralServer
     */
    public void setServer(String server) throws ProtocolException {
        synchronized (stateLock) {
            if (state != 0) {
                throw new ProtocolException(531, "Busy performing current action.");
            }
            // A null value becomes an empty host name.
            defaultServer = server != null ? server : "";
        }
    }

    /**
     * Specifies the TCP port number on the remote host to which to establish an
     * initial connection.
     *
     * @return The remote port number. The default value is 43.
     * @see #setPort
     */
    public int getPort() {
        return getRemotePort();
    }

    /**
     * Specifies the TCP port number on the remote host to which to establish an
     * initial connection.
     *
     * @param port To what value to set the port.
     * @throws ProtocolException If the port cannot be set.
     * @see #getPort()
     */
    public void setPort(int port) throws ProtocolException {
        setRemotePort(port);
    }

    /**
     * Forwards an informational or error message to the listener.
     *
     * @param type Whether it's an error message or an informational one.
     * @param message The message text.
     */
    @Override
    public void onMessage(int type, String message) {
        if (listener != null) {
            listener.onMessage(type, message);
        }
    }

    @Override
    public void onNamedMessage(String name, int type, String message, String extra) {
        // The last argument is dropped, because the listener takes only three.
        if (listener != null) {
            listener.onNamedMessage(name, type, message);
        }
    }

    @Override
    public void onCodedMessage(int type, String message) {
        if (listener != null) {
            listener.onCodedMessage(type, message);
        }
    }

    @Override
    public void onReplacedMessage(int type, String message) {
        if (listener != null) {
            listener.onReplacedMessage(type, message);
        }
    }
}
