package LanneTro;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

/**
 * The base of a command/reply protocol client (the NNTP client): one action at a time on the
 * caller's thread, a command line sent and its reply line read into lastLine, the other received
 * lines handed to onData, and a body sent from a stream or file with its progress reported.
 */
public class ProtocolClient extends NetworkClient2 {

	public static final byte[] CRLF = { 13, 10 };

	public static final byte[] NO_EOL = new byte[0];

	/**
	 * The header and body charset codec of the component (its charset settings).
	 */
	protected final ObjectFormatter codec = formatter;

	/**
	 * The port the connection starts plain on when the SSL start mode is automatic.
	 */
	protected int defaultPort;

	/**
	 * 0 keeps no received text in memory; any other value keeps it.
	 */
	protected long bufferLimit = -1L;

	public ProtocolClient(Object eventSink, Object messageSink) {
		super(eventSink, messageSink);
	}

	public void setSink(Object eventSink) {
		setEventTarget(eventSink);
	}

	/**
	 * Reads (a valueless attribute) or sets one of the socket's config settings.
	 */
	protected String getProperty(Attribute5 attr) throws DriverException {
		return handleConfig(new ConfigOption(attr.isValueless() ? attr.getKey() : attr.getKey() + "=" + attr.getValue()));
	}

	@Override
	void applySslStartMode() {
		defaultRemotePort = defaultPort;
		super.applySslStartMode();
	}

	/**
	 * Starts an action: the timers restart and the error of the last action is dropped.
	 */
	void beforeAction() {
		startAction();
	}

	// The host and port of the server, read past a subclass's own remote host and port members.
	public String getHost() { return super.getRemoteHost(); }

	public void setHost(String host) throws DriverException { super.setRemoteHost(host); }

	public int getPort() { return super.getRemotePort(); }

	public void setPort(int port) throws DriverException { super.setRemotePort(port); }

	public void setTimeout(int value) throws DriverException { setLevel(value); }

	public void setLineTerminator(byte[] eol) { setEol(eol); }

	/**
	 * Connects to the server and waits until the connection is made; onStart is told the host,
	 * the port, the host's address and the local address first.
	 */
	protected void openConnection() throws DriverException {
		String host = getHost();
		String hostIP = host;
		try {
			hostIP = InetAddress.getByName(host).getHostAddress();
		}
		catch (IOException e) {
			// The connection reports the unknown host.
		}
		onStart(host, getPort(), hostIP, getLocalHost());
		setConnected(true, true);
	}

	/**
	 * Sends the command followed by eol, unless the command is null, and reads the reply line into
	 * lastLine.
	 */
	protected void sendLine(String command, String eol) throws DriverException {
		if (command != null) send(StringUtil4.getBytesInCharset(command + eol, getCharset()));
		readLine();
	}

	protected void sendString(String text) throws DriverException {
		sendText(text, 1);
	}

	protected void sendStream(InputStream in, int code) throws DriverException {
		sendStream(in, code, 0);
	}

	/**
	 * Sends the whole stream in blocks of the given code (any code but 1 is counted as data sent);
	 * escape 1 doubles a "." that starts a line, which the receiving side removes again.
	 */
	protected void sendStream(InputStream in, int code, int escape) throws DriverException {
		byte[] block = new byte[BUFFER_SIZE_16K];
		boolean lineStart = true;
		try {
			int n;
			while ((n = in.read(block)) > 0) {
				if (escape != 1) {
					sendChunked(block, 0, n, code);
					continue;
				}
				ByteBuilder out = new ByteBuilder();
				for (int i = 0; i < n; i++) {
					if (lineStart && block[i] == '.') out.add(block, i, 1);
					out.add(block, i, 1);
					lineStart = block[i] == '\n';
				}
				byte[] data = out.toByteArray();
				sendChunked(data, 0, data.length, code);
			}
		}
		catch (IOException e) {
			throw new DriverException(304, "Cannot read data to send: " + e.getMessage());
		}
	}

	/**
	 * Sends the file as sendStream does; with eol set a line break is added when the file does not
	 * end with one.
	 */
	protected void sendFile(String path, int code, int escape, boolean eol) throws DriverException {
		java.io.File file = new java.io.File(path);
		if (!file.exists()) throw new DriverException(303, "Specified file does not exist.");
		try (InputStream in = new FileInputStream(file)) {
			sendStream(in, code, escape);
			if (eol && file.length() > 0) {
				try (java.io.RandomAccessFile last = new java.io.RandomAccessFile(file, "r")) {
					last.seek(file.length() - 1);
					if (last.read() != '\n') sendBytes(CRLF);
				}
			}
		}
		catch (IOException e) {
			throw new DriverException(303, "Cannot open file \"" + path + "\".");
		}
	}

	/**
	 * Keeps the first error of the action with its code; raiseError throws it at the action's end.
	 */
	public void setError(DriverException e) {
		setError(new ComponentException(e, e.getErrorCode(), e.getMessage()));
	}

	protected void raiseError() throws DriverException {
		throwPendingErrors();
	}

	public void fireError(DriverException e) {
		fireError(e.getErrorCode(), e.getMessage());
	}

	// The received data, the connection events and the upload progress, under the names the
	// subclasses override.
	@Override
	public void onDataIn(byte[] data, boolean newline) { onData(data, newline); }

	/**
	 * Gathers the received data into the reply line (lastLine).
	 */
	public void onData(byte[] data, boolean newline) { super.onDataIn(data, newline); }

	@Override
	public void onLog(int code, String message) { onConnected(code, message); }

	public void onConnected(int code, String desc) { super.onLog(code, desc); }

	@Override
	public void onWarning(int code, String message) { onDisconnected(code, message); }

	public void onDisconnected(int code, String desc) { super.onWarning(code, desc); }

	@Override
	public void onLogAt(String command, int code, String status, String response) {
		onStatus(code, status);
		super.onLogAt(command, code, status, response);
	}

	@Override
	public void fireTransfer(int direction, long count, byte[] data) { onArticleBlock(direction, count, data); }

	public void onStart(String host, int port, String hostIP, String ownIP) {
	}

	public void onStart(int direction) {
	}

	public void onEnd(int direction) {
	}

	public void onArticleBlock(int direction, long byteCount, byte[] data) {
	}

	public void onStatus(int statusID, String statusMessage) {
	}

	public void onMessage(int messageID, String param) {
	}
}
