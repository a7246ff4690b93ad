package LanneTro;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Syslog over UDP (RFC 3164). send writes one datagram "&lt;PRI&gt;TIMESTAMP HOSTNAME MESSAGE" to
 * RemoteHost:RemotePort; while the component is active, each datagram received on LocalPort is
 * parsed into facility, severity, timestamp, host name and message and handed to the owner when it
 * is a PacketSink, with conforms false when the packet does not follow the format.
 */
public class UdpSyslogClient extends DatagramConnection {
    private static final String[] FACILITIES = {
        "kernel messages", "user-level messages", "mail system", "system daemons",
        "security/authorization messages", "messages generated internally by syslogd",
        "line printer subsystem", "network news subsystem", "UUCP subsystem", "clock daemon",
        "security/authorization messages", "FTP daemon", "NTP subsystem", "log audit", "log alert",
        "clock daemon", "local use 0", "local use 1", "local use 2", "local use 3", "local use 4",
        "local use 5", "local use 6", "local use 7"
    };
    private static final String[] SEVERITIES = {
        "Emergency", "Alert", "Critical", "Error", "Warning", "Notice", "Informational", "Debug"
    };

    public boolean initializing = false;
    private PacketSink sink = null;

    public UdpSyslogClient(Object owner, Object lock) {
        super(owner, lock);
        if (owner instanceof PacketSink) {
            this.sink = (PacketSink) owner;
        }
    }

    public void setEnabled(boolean enabled) throws PacketException {
        setActive(enabled);
    }

    public void connect() throws PacketException {
        setActive(true);
    }

    public void disconnect() throws PacketException {
        setActive(false);
    }

    /**
     * Gives the receive thread's events and errors the chance to come through.
     */
    public void flush() throws ComponentException {
        doEvents();
    }

    public String resolveAddress(String host) throws PacketException {
        return NetworkUtils.resolveHostAddress(host, false);
    }

    /**
     * Sends one message; an inactive component is activated for the datagram and deactivated
     * after it.
     */
    public void send(int facility, int severity, String message) throws PacketException {
        // RFC 3164: the day of the month is padded with a space, as in "Oct  1 22:14:15".
        String timestamp = new SimpleDateFormat("MMM dd HH:mm:ss", Locale.US).format(new Date());
        if (timestamp.charAt(4) == '0') {
            timestamp = timestamp.substring(0, 4) + " " + timestamp.substring(5);
        }
        String packet = "<" + (facility * 8 + severity) + ">" + timestamp + " "
            + NetworkUtils.getLocalHostName() + " " + (message == null ? "" : message);
        boolean wasActive = isActive();
        if (!wasActive) {
            setActive(true);
        }
        try {
            sendBytes(StringUtil5.toBytes(packet));
        } finally {
            if (!wasActive) {
                setActive(false);
            }
        }
    }

    @Override
    public void onPacket(byte[] data, String remoteHost, int remotePort) {
        String text = StringUtil5.fromBytes(data, 0, data.length);
        // Without a valid PRI the packet is taken as user-level notice (13), as RFC 3164 relays do.
        int pri = 13;
        boolean conforms = false;
        String timestamp = "";
        String hostName = "";
        String message = text;
        int end = text.indexOf('>');
        if (text.startsWith("<") && end > 1 && end <= 4 && isDigits(text.substring(1, end))
                && Integer.parseInt(text.substring(1, end)) < FACILITIES.length * 8) {
            pri = Integer.parseInt(text.substring(1, end));
            message = text.substring(end + 1);
            // TIMESTAMP is "Mmm dd hh:mm:ss" followed by a space and the host name.
            int hostEnd = message.indexOf(' ', 16);
            if (message.length() > 16 && message.charAt(15) == ' ' && isTimestamp(message.substring(0, 15))
                    && hostEnd > 16) {
                timestamp = message.substring(0, 15);
                hostName = message.substring(16, hostEnd);
                message = message.substring(hostEnd + 1);
                conforms = true;
            }
        }
        if (this.sink != null) {
            this.sink.handlePacket(pri / 8, FACILITIES[pri / 8], pri % 8, SEVERITIES[pri % 8], timestamp,
                hostName, message, conforms, data, remoteHost, remotePort);
        }
    }

    @Override
    public void onError(int code, String message) {
        if (this.sink != null) {
            this.sink.handleMessage(code, message);
        }
    }

    private static boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return s.length() > 0;
    }

    private static boolean isTimestamp(String s) {
        try {
            new SimpleDateFormat("MMM d HH:mm:ss", Locale.US).parse(s.replace("  ", " "));
            return s.charAt(3) == ' ' && s.charAt(9) == ':' && s.charAt(12) == ':';
        } catch (java.text.ParseException e) {
            return false;
        }
    }
}
