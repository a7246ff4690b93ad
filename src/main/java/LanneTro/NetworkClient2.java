package LanneTro;

/**
 * A line-based socket client that runs one action at a time on the caller's thread: an action
 * connects, sends its command and reads the answer line by line into lastLine.
 */
public class NetworkClient2 extends NetworkClient {

	/**
	 * The query or command of the running action.
	 */
	protected String currentQuery = "";

	/**
	 * The thread opening a connection, while it does.
	 */
	private Thread connectingThread = null;

	public NetworkClient2(Object owner, Object config) {
		super(owner, config);
	}

	/**
	 * An action starts a timed wait: the timers restart, a stale error is dropped and, with
	 * synchronous events, the calling thread becomes the event thread.
	 */
	protected void startAction() {
		resetTimer();
	}

	/**
	 * Gives the event thread taken by startAction back.
	 */
	protected void endAction() {
		if (synchronousConnect) dispatchEvents();
	}

	/**
	 * Received data is split into lines, one line handed over per readLine.
	 */
	public void setLineMode(boolean value) throws ComponentException {
		setSingleLineMode(value);
	}

	public void abort() throws ComponentException {
		interrupt();
	}

	/**
	 * Connects to the remote host and waits until the connection is made.
	 */
	public void connect() throws ComponentException {
		setConnected(true, true);
	}

	/**
	 * Connects or disconnects; with wait set the call returns once the change is complete, and a
	 * failed connection throws its error.
	 */
	public void setConnected(boolean connect, boolean wait) throws ComponentException {
		if (connect) connectingThread = ThreadUtils.currentThread();
		try {
			// Without waiting, or while already connecting or connected, the plain setter decides
			// (and refuses a second connection).
			if (!wait || (connect && (isConnecting() || isConnected()))) {
				setConnected(connect);
				return;
			}
			synchronized (lock) {
				resetTimer();
				changeConnection(connect, true);
			}
		} finally {
			connectingThread = null;
		}
	}

	/**
	 * Opening a connection accepts data again, which first hands on, on the opening thread, what
	 * the last connection left unread (an answer not read to its end); that data is dropped.
	 */
	@Override
	void onTransportDataIn(byte[] data, boolean line) {
		if (connectingThread == ThreadUtils.currentThread() && !isConnected()) return;
		super.onTransportDataIn(data, line);
	}

	/**
	 * Waits for the next received line and leaves it in lastLine. A connection closed before a
	 * line arrives throws code 32000, or the error that closed it.
	 */
	public void readLine() throws PacketException {
		lastLine = null;
		setAcceptData(true);
		while (lastLine == null) {
			if (!isConnected()) {
				// Data received before the close completes the last line.
				if (lineBuffer.size() > 0) {
					lastLine = StringUtil4.lineToString(lineBuffer.toByteArray());
					lineBuffer.reset();
					break;
				}
				ComponentException error = getPendingError();
				if (error != null) throw new PacketException(error, error.getCode(), error.getMessage());
				throw new PacketException(32000, "Connection closed.");
			}
			try {
				doEvents();
			} catch (ComponentException e) {
				throw new PacketException(e, e.getCode(), e.getMessage());
			}
		}
	}

	// The connection events, under the names the subclasses override: connected, connection
	// status and disconnected.
	@Override
	public void fireStatus(int code, String message) { onLog(code, message); }

	public void onLog(int code, String message) { super.fireStatus(code, message); }

	@Override
	public void fireSslStatus(String command, int code, String status, String response) { onLogAt(command, code, status, response); }

	public void onLogAt(String command, int code, String status, String response) { super.fireSslStatus(command, code, status, response); }

	@Override
	public void fireConnectionStatus(int code, String message) { onWarning(code, message); }

	public void onWarning(int code, String message) { super.fireConnectionStatus(code, message); }

	/**
	 * The connection closes after this many seconds without data; 0 means never.
	 */
	public int getIdleTimeout() {
		return idleTimeout;
	}

	public void setIdleTimeout(int value) {
		synchronized (lock) {
			idleTimeout = value;
			stopTimer();
		}
	}
}
