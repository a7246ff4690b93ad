/*
 * Queries a time server over datagrams and turns its answer into GMT and local date strings.
 * Protocol 0 sends the text "time?" to port 37 and reads the seconds at offset 0. Protocol 1 sends
 * a 48-byte request to port 123 and reads the seconds and a fraction at offsets 40 and 44.
 * performAction sends the request, then pumps events until onPacket fills timeText. Only one
 * action may run at a time, guarded by pendingAction under the inherited lock.
 */
package LanneTro;

import java.text.DecimalFormat;
import java.util.Date;

public class NtpTimeClient extends DatagramConnection {
    /**
     * Only 0 or 1, as setProtocol enforces. It is read both when building the request and when
     * parsing the answer.
     */
    protected int protocol = 0;
    /**
     * Non-zero while an action runs; close reports true only when this is 0.
     */
    private int pendingAction = 0;
    private String timeText = "";
    private String rawDate = "";
    private int port = 37;
    private String host = "clock.nist.gov";
    private boolean withFraction = false;
    /**
     * Set only when the address passed to the constructor is a MessageListener; resetState leaves
     * it untouched.
     */
    private MessageListener listener = null;

    public boolean initializing = false;

    public NtpTimeClient(Object address, Object controller) {
        super(address, controller);
        if (address instanceof MessageListener) {
            this.listener = (MessageListener) address;
        }
        // A new client therefore starts with protocol 0, port 37 and no seconds fraction.
        resetState();
    }

    @Override
    public void reset() {
        resetState();
    }

    private void resetState() {
        this.protocol = 0;
        this.pendingAction = 0;
        this.timeText = "";
        this.rawDate = "";
        this.port = 37;
        this.host = "clock.nist.gov";
        this.withFraction = false;
    }

    public void open() throws DriverException {
        startAction(2);
    }

    public void openSocket() throws DriverException {
        startAction(1);
    }

    @Override
    protected String handleConfig(ConfigOption feature) throws ServiceException {
        if (feature.matchesName("ReturnSecondsFraction")) {
            if (feature.isValueless()) {
                return "" + this.withFraction;
            }
            this.withFraction = feature.getBoolean();
            return "";
        }
        return super.handleConfig(feature);
    }

    void resetResults() {
        this.rawDate = "";
        this.timeText = "";
    }

    @Override
    void shutdown() {
        // Results are cleared and waiters on the lock are notified inside the same lock as the
        // shutdown.
        synchronized (this.lock) {
            super.shutdown();
            this.rawDate = "";
            this.timeText = "";
            NetworkUtils.notifyAll(this.lock);
        }
    }

    public void setEnabled(boolean enabled) throws PacketException {
        setActive(enabled);
    }

    public void connect() throws PacketException {
        setActive(true);
    }

    /**
     * Wakes a query waiting for its answer, which then fails with 301.
     */
    public void stop() throws ComponentException {
        interrupt();
    }

    /**
     * Gives the receive thread's answers and errors the chance to come through.
     */
    public void sync() throws ComponentException {
        doEvents();
    }

    /**
     * The local address the query goes out from.
     */
    public String getServerName() {
        return getLocalHost();
    }

    public void setServerName(String name) throws PacketException {
        setLocalHost(name);
    }

    /**
     * The seconds a query waits for its answer.
     */
    public int getPollInterval() {
        return getTimeout();
    }

    public void setPollInterval(int seconds) {
        setLevel(seconds);
    }

    public String getParameter(String name) throws ServiceException {
        return getConfigValue(name);
    }

    public boolean close() {
        return this.pendingAction == 0;
    }

    public void startAction(int action) throws DriverException {
        performAction(action);
    }

    private void performAction(int action) throws DriverException {
        // Action 0 shuts the client down instead of querying. open and openSocket pass 2 and 1,
        // which this method otherwise handles alike.
        if (action == 0) {
            shutdown();
            return;
        }
        synchronized (this.lock) {
            // A second call during an action fails with 1000 instead of waiting its turn.
            if (this.pendingAction != 0) {
                throw new DriverException(1000, "Control is busy performing current action.");
            }
            resetResults();
            this.pendingAction = action;
        }
        // Port and host are applied on every action, so changes made between queries take effect
        // on the next one.
        setRemotePort(this.port);
        setRemoteHost(this.host);
        ByteAccumulator stream = new ByteAccumulator();
        try {
            if (this.protocol == 1) {
                // The request is byte 27 followed by 47 zero bytes, 48 bytes in all.
                stream.append((byte) 27);
                for (int i = 1; i < 48; i++) {
                    stream.append((byte) 0);
                }
            } else {
                stream.appendBytes(StringUtil5.toBytes("time?"));
            }
            setActive(true);
            sendBytes(stream.toByteArray());
            synchronized (this.lock) {
                // Loops until onPacket stores a non-empty time text; nothing here caps the number
                // of iterations.
                while (this.timeText.length() == 0) {
                    doEvents();
                }
            }
        } finally {
            // Clears the busy flag and deactivates even when sending or waiting throws.
            this.pendingAction = 0;
            setActive(false);
        }
    }

    public String getRawDate() {
        return this.rawDate;
    }

    public String getTimeText() {
        return this.timeText;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int port) throws DriverException {
        this.port = port;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String host) throws DriverException {
        this.host = host;
    }

    public int getProtocol() {
        return this.protocol;
    }

    public void setProtocol(int proto) throws DriverException {
        // Choosing a protocol also resets the port, so a custom port must be set after
        // setProtocol.
        if (proto >= 0 && proto <= 1) {
            this.protocol = proto;
            if (proto == 1) {
                setPort(123);
            } else {
                setPort(37);
            }
        } else {
            throw new DriverException(202, "Invalid Protocol.");
        }
    }

    @Override
    public void onError(int errorId, String errorMessage) {
        // Errors are dropped when no listener was given.
        if (this.listener != null) {
            this.listener.onMessage(errorId, errorMessage);
        }
    }

    @Override
    public void onPacket(byte[] data, String remoteHost, int remotePort) {
        try {
            // A failure to deactivate is ignored, so the answer is still parsed.
            setActive(false);
        } catch (DriverException e) {
        }
        long seconds = -1;
        long fraction = 0;
        int secondsOffset = 0;
        int fractionOffset = -1;
        if (this.protocol == 1) {
            secondsOffset = 40;
            fractionOffset = 44;
        }
        // Masking reads the 32 bits as unsigned, so values at or above 2^31 stay positive.
        seconds = StringUtil5.readInt(data, secondsOffset, 4) & 4294967295L;
        // Protocol 0 keeps fractionOffset at -1 and the fraction at 0. Protocol 1 reads the
        // fraction only if the packet has the four bytes.
        if (fractionOffset > 0 && data.length >= fractionOffset + 4) {
            // Scales the 32-bit fraction to four decimal digits, rounded. For example, 2147483648
            // gives 0.5 + 0.00005, which times 10000 is 5000.5 and truncates to 5000.
            fraction = (long) ((((double) (StringUtil5.readInt(data, fractionOffset, 4) & 4294967295L)) / 4.294967296E9d + 0.00005d) * 10000.0d);
        }
        // Seconds are counted from 1900; shift them to the Java epoch.
        Date date = new Date((1000L * seconds) - 2208988800000L);
        String parsed = date.toGMTString();
        this.timeText = parsed;
        this.rawDate = date.toString();
        if (this.withFraction) {
            // Strips the trailing " GMT" from the toGMTString text, then appends the four-digit
            // fraction and " GMT", for example "... 12:00:00.5000 GMT".
            this.timeText = this.timeText.substring(0, this.timeText.length() - 4);
            DecimalFormat f = new DecimalFormat("0000");
            this.timeText += "." + f.format(new Long(fraction)) + " GMT";
        }
    }
}
