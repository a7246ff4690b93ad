/*
 * Wraps a protocol transport that a subclass's factory creates, and forwards configuration calls
 * to it. The class also owns console and file logging and an idle-entry sweep. open builds the
 * transport through createProtocol().createSession, connectAndLogin runs the subclass hook and
 * connects, and disconnect closes the transport and stops the idle timer. The transport-forwarding
 * setters act only while a transport exists, so calling them before open does nothing. The
 * lastUsed table, locked on itself, keeps the time each key was last touched; closeIdleEntries and
 * touchEntry read and change it.
 */
package LanneTro;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public abstract class AbstractProtocolSession {

	/**
	 * Option names that setOption keeps locally, compared case-insensitively; every other name is
	 * sent to the transport.
	 */
	public static String VERBOSITY_KEY = "Verbosity";
	public static String LOG_FILE_KEY = "LogFile";
	public static String LOG_FORMAT_KEY = "LogFormat";

	protected String host = "";
	protected String user = "";
	protected boolean connected = false;

	private XmlWriterSink transport = null;

	private ConnectionEventLogger listener = new ConnectionEventLogger(this);

	/**
	 * Stays -1 until setIdleCheckMinutes is called; closeIdleEntries compares whole elapsed
	 * minutes against it.
	 */
	private int idleMinutes = -1;

	/**
	 * Maps each key to the time it was last touched; every read and write synchronizes on this
	 * table.
	 */
	private Hashtable<String, Date> lastUsed = new Hashtable<String, Date>();

	private SessionTimer idleTimer;

	/**
	 * verbosity, logFile and logFormat take effect only when openLogFile builds the logger, so
	 * later changes need another openLogFile call.
	 */
	private int verbosity = 1;

	private String logFile = null;

	private int logFormat = 0;

	private Logger3 logger;

	public void setHost(String host) {
		this.host = host;
	}

	public void setUser(String user) throws FunctionException {
		this.user = user;
	}

	public abstract String getProtocolName();

	protected AbstractProtocolSession() {

	}

	/**
	 * Runs the subclass hook first, then hands the current logger (null if no log file was opened)
	 * to the transport before connecting, so open must already have created a transport.
	 */
	public void connectAndLogin() throws Exception {

		onConnect();
		transport.setLogger(logger);
		if (transport != null) {
			transport.connect();
		}
	}

	public void disconnect() throws Exception {

		
		// Nested finally blocks clear the transport and stop the timer even when close or stop
		// throws.
		try {
			if (transport != null) {
				transport.close();
			}
		} finally {
			transport = null;
		}

		try {
			if (idleTimer != null) {
				idleTimer.stop();
			}
		} finally {

			idleTimer = null;
		}

	}

	/**
	 * Each pair parsed from cmds becomes a property on a new resource keyed by getHostKeyName, and
	 * the resource is then opened and connected. A FunctionException with code "600" is swallowed
	 * and every other exception propagates. close always runs, and its errors are ignored so they
	 * cannot replace the outcome of open or connect.
	 */
	public void runScript(String cmds) throws Exception {

		ConnectionStringParser parser = new ConnectionStringParser(cmds);

		RedisConnection2 man = new ManagedResource(getHostKeyName());

		Triple2 entry;
		while ((entry = parser.nextPair()) != null) {
			man.setProperty(entry.second, entry.third);
		}

		 
		try {

			man.open();

			man.connect();

		} catch (FunctionException e) {

			if (!StringUtil.areEqual("600", e.getErrorCode())) {
				throw e;
			}

		} finally {

			try {
				man.close();
			
			} catch (Exception e) {

				// Ignore
			}
		}
		
	}

	public void addUser(String userName, String password) throws Exception {

		if (transport != null) {
			transport.addUser(userName, password);
		}
	}

	public void addDatabase(String database, String connectionString) throws Exception {
		if (transport != null) {
			transport.addDatabase(database, connectionString, host);
		}
	}

	public void addGrant(String database, String userName) throws Exception {
		if (transport != null) {
			int code = 31;
			transport.addGrant(database, userName, code);
		}

	}

	public void setSslCertificate(int storeType, String store, String password, String subject) throws Exception {
		if (transport != null) {
			transport.setSslCertificate(new KeyCertificate2(storeType, store, password, subject));
		}

	}

	public void setAutoFlush(boolean newVal) throws Exception {

		if (transport != null) {
			transport.setNoDelay(newVal);
		}

	}

	public void setListeningPort(int port) throws Exception {
		if (transport != null) {
			transport.setLevel(port);
		}

	}

	/**
	 * Seconds become milliseconds: 30 gives a keep-alive time of 30000 ms, with a fixed 1000 ms
	 * interval. Values above 2147483 overflow the int product.
	 */
	public void setTimeoutSeconds(int timeout) throws Exception {

		int timeoutMillis = 1000 * timeout;
		int intervalMillis = 1000;

		if (transport != null) {
			transport.setKeepAliveTime(timeoutMillis);
			transport.setKeepAliveInterval(intervalMillis);
			transport.setKeepAlive(true);
		}

	}

	public void setMaxConnections(int count) throws Exception {
		if (transport != null) {
			transport.setMaxConnections(count);
		}

	}

	/**
	 * The reserved keys cast value directly, so a non-Integer for Verbosity or LogFormat throws
	 * ClassCastException. For any other name, value is converted with toString.
	 */
	public void setOption(String name, Object value) throws Exception {
		if (name.equalsIgnoreCase(VERBOSITY_KEY)) {

			verbosity = (Integer) value;
		} else if (name.equalsIgnoreCase(LOG_FILE_KEY)) {
			logFile = (String) value;
		} else if (name.equalsIgnoreCase(LOG_FORMAT_KEY)) {
			logFormat = (Integer) value;
		} else {
			if (transport != null) {
				transport.setProperty(name, value.toString());
			}
		}

	}

	/**
	 * Any running timer is stopped and all timestamps are dropped first. A positive value then
	 * starts a timer that runs FlushTask at once and every 5000 ms; zero or a negative value
	 * leaves the sweep off.
	 */
	public void setIdleCheckMinutes(int minutes) {

		idleMinutes = minutes;

		if (idleTimer != null) {
			idleTimer.stop();
			idleTimer = null;
			lastUsed.clear();
		}

		if (minutes > 0) {

			idleTimer = new SessionTimer();
			idleTimer.schedule(new FlushTask(AbstractProtocolSession.this), 0, 1000 * 5);
		}

	}

	/**
	 * An empty or null logFile removes the logger, so later log calls write only to standard
	 * output.
	 */
	public void openLogFile() {

		if (!StringUtil.isEmpty(logFile)) {

			logger = new FileLogger(logFile, verbosity, logFormat);

		} else {
			logger = null;
		}

	}

	/**
	 * Informational messages use logger level 2 and errors and warnings use level 0. Every message
	 * is also printed to standard output whether or not a logger exists.
	 */
	public void logInfo(String message) {
		if (logger != null) {
			logger.log(2, "", message);
		}
		System.out.println(message);
	}

	public void logInfo(String senderId, int severity, String message, String[] args) {

		String sMessage = message;

		// Args are substituted only when at least one is given, so a message with no args is
		// logged verbatim; the severity parameter is not used.
		if (args != null && args.length > 0) {
			sMessage = StringUtil.format(message, args);
		}

		if (logger != null) {
			logger.log(2, senderId, sMessage);
		}
		System.out.println(sMessage);

	}

	public void logError(String message) {
		if (logger != null) {
			logger.log(0, "", message);
		}
		System.out.println(message);
	}

	public void logWarning(String senderId, int severity, String message, String[] args) {

		String sMessage = message;

		if (args != null && args.length > 0) {
			sMessage = StringUtil.format(message, args);
		}

		if (logger != null) {
			logger.log(0, senderId, sMessage);
		}
		System.out.println(sMessage);
	}

	/**
	 * Produces a leading space and comma-separated hex, e.g. {1, -1} gives " 0x1, 0xff" because %x
	 * on a negative Byte adds 256. null gives " (N/A)" and an empty array gives " ".
	 */
	public static String formatBytes(byte[] arr) {

		StringBuilder sbuf = new StringBuilder();

		if (arr != null) {

			StringBuilder innerBuf = new StringBuilder();
			byte b;

			for (int i = 0; i < arr.length; ++i) {
				b = arr[i];
				if (i > 0) {
					innerBuf.append(", ");
				}

				innerBuf.append(String.format("0x%x", b));
			}

			sbuf.append(" ").append(innerBuf.toString());

		} else {
			sbuf.append(" (N/A)");
		}

		return sbuf.toString();

	}

	void closeIdleEntries() {

		// Keys are copied under the lock so the slower closes run without holding it.
		String[] arr = null;
		synchronized (lastUsed) {
			arr = new String[lastUsed.size()];
			Enumeration<String> keys = lastUsed.keys();
			int i = 0;
			String key;
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				arr[i++] = key;
			}
		}

		boolean idle = false;
		String key = null;
		for (int i = 0; i < arr.length; ++i) {
			try {
				key = arr[i];
				idle = false;

				synchronized (lastUsed) {
					// Each key is checked again because touchEntry may have removed it since the
					// snapshot. With idleMinutes 10, an age of 10 min 59 s divides to 10, which is
					// not greater, so the entry stays; 11 minutes closes it.
					if (lastUsed.containsKey(key)) {

						Date last = lastUsed.get(key);
						Date now = new Date();
						long diff = now.getTime() - last.getTime();
						long diffMinutes = diff / (60 * 1000);

						if (diffMinutes > idleMinutes) {
							idle = true;
						}

					}
				}
				if (idle) {
					try {
						// Removal sits in finally so a failed close still drops the key, and the
						// outer catch keeps one bad key from stopping the sweep.
						closeEntry(key);
					} finally {
						try {
							synchronized (lastUsed) {
								if (lastUsed.containsKey(key)) {
									lastUsed.remove(key);

								}
							}
						} catch (Exception e2) {

							// Ignore
						}
					}
				}
			} catch (Exception e) {

				// Ignore
			}

		}
	}

	/**
	 * With remove false, the timestamp is refreshed only while the transport still reports a
	 * session for the key; otherwise the key is dropped, so only live sessions stay tracked.
	 */
	public void touchEntry(String key, boolean remove) {

		synchronized (lastUsed) {

			if (remove) {

				if (lastUsed.containsKey(key)) {

					lastUsed.remove(key);

				}

			} else {

				if (hasEntry(key)) {

					lastUsed.put(key, new Date());
				} else {
					if (lastUsed.containsKey(key)) {

						lastUsed.remove(key);
					}
				}
			}

		}

	}

	protected void sendRaw(String name, String raw) throws Exception {

		if (transport != null) {
			transport.writeXmlNamespace(name, raw);
		}

	}

	protected abstract void onConnect() throws Exception;

	protected abstract String getHostKeyName();

	protected abstract CryptoException4 createProtocol();

	/**
	 * Any earlier transport is closed before a new one is built from the current host, user and
	 * listener.
	 */
	public void open() throws FunctionException {
		if (transport != null) {
			transport.close();
		}
		// Any previous transport is closed before being replaced; a null result raises an
		// unsupported-protocol error.
		transport = createProtocol().createSession(host, user, listener);

		if (transport != null) {
			transport.setListener(listener);
		} else {
			String message = RemotingMessages.format(
					"The {0} protocol is not supported in this version of {1}.",
					new Object[] { user, host });
			throw RemotingMessages.createError("", message, new Object[0]);
		}

	}

	/**
	 * Returns false when no transport exists, which makes touchEntry drop the key.
	 */
	private boolean hasEntry(String key) {
		if (transport != null) {
			return transport.hasSession(key);
		}
		return false;
	}

	private void closeEntry(String key) throws Exception {

		if (transport != null) {

			transport.writeStartElement(key);
		}

	}

}
