/*
 * Adds per-instance settings for waiting, timing, thread ownership and session recording to
 * BaseOptions, plus JVM detection done once when the class loads. config reads or sets named
 * options and returns the current value as text when queried. waitMillis and waitRemaining block
 * on the shared syncObject for at most 20 ms at a time and check pendingError before and after, so
 * interrupts surface as exceptions. Recording writes expect and send script lines to a file opened
 * by openRecording, to an in-memory buffer, or to both.
 */
package LanneTro;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public class JdkAwareOptions extends BaseOptions
{
	/**
	 * Set by the static block according to whether java.awt.EventQueue loads; each new instance
	 * copies it into guiAvailable.
	 */
	private static boolean awtAvailable;
	static final String[] modeNames;
	protected static SocketBufferConfig implementation;
	/**
	 * Coarse JVM level from 1 to 7, derived from java.version in the static block.
	 */
	protected static int jdkLevel;
	protected static int eventMode;
	protected static String androidRelease;
	protected static double androidVersion;
	protected static String osName;
	protected boolean useDaemonThreads;
	protected EmptyPlaceholder2 handler;
	/**
	 * Number of timeoutMillis units a wait may last; 0 means no deadline, and updateStartTime then
	 * leaves startTime at 0.
	 */
	protected int waitCount;
	protected long startTime;
	protected boolean absoluteTimeout;
	/**
	 * Unit for waitCount: 1000 by default, or 1 when TimeoutInMilliseconds is on.
	 */
	protected int timeoutMillis;
	protected int delay;
	/**
	 * Time of the latest activity, kept at 0 while delay is 0.
	 */
	protected long lastTime;
	protected Thread thread;
	/**
	 * Earlier owners saved by pushThread so that popThread can restore them; entries may be null.
	 */
	private Vector threadStack;
	protected boolean synchronizeEvents;
	private boolean useMasterThread;
	private boolean guiAvailable;
	private boolean customEventQueue;
	/**
	 * Path that openRecording appends to; an empty string means no file is recorded.
	 */
	private String recordFile;
	private FileOutputStream recordStream;
	/**
	 * Non-null only while RecordToString is on.
	 */
	protected ByteBuilder recordBuffer;
	private String threadCulture;
	private String threadUICulture;
	
	JdkAwareOptions(final Object o) {
		super(o);
		useDaemonThreads = true;
		handler = null;
		waitCount = 0;
		startTime = 0L;
		absoluteTimeout = false;
		timeoutMillis = 1000;
		delay = 0;
		lastTime = 0L;
		thread = null;
		threadStack = new Vector();
		synchronizeEvents = false;
		useMasterThread = true;
		guiAvailable = false;
		customEventQueue = true;
		recordFile = "";
		recordStream = null;
		recordBuffer = null;
		threadCulture = "";
		threadUICulture = "";
		// Any SshException from setGuiAvailable is swallowed, so construction keeps its defaults;
		// from JDK level 7 on, customEventQueue defaults to false.
		try {
			setGuiAvailable(awtAvailable);
			if (getJdkLevel() >= 7) {
				customEventQueue = false;
			}
		}
		catch (SshException ex) {}
	}
	
	protected void setUseMasterThread(final boolean useMasterThread) {
		this.useMasterThread = useMasterThread;
	}
	
	protected boolean isUseMasterThread() {
		return useMasterThread;
	}
	
	protected void setSynchronizeEvents(final boolean synchronizeEvents) {
		this.synchronizeEvents = synchronizeEvents;
	}
	
	protected boolean isSynchronizeEvents() {
		return synchronizeEvents;
	}
	
	/**
	 * Claims ownership for the calling thread only while useMasterThread is on; reset calls this
	 * when synchronizeEvents is set.
	 */
	void attachCurrentThread() {
		if (useMasterThread) {
			pushThread(ThreadUtils.currentThread());
		}
	}
	
	Thread getThread() {
		return thread;
	}
	
	void pushThread(final Thread thread) {
		// Pushing the current owner again changes nothing, so repeated attach calls from one
		// thread add no entries; otherwise the old owner, even null, is saved.
		if (this.thread != thread) {
			threadStack.addElement(this.thread);
			this.thread = thread;
		}
	}
	
	void popThread() {
		// With an empty stack the owner becomes null instead of failing.
		if (threadStack.size() > 0) {
			thread = (Thread)threadStack.elementAt(threadStack.size() - 1);
			threadStack.removeElementAt(threadStack.size() - 1);
		}
		else {
			thread = null;
		}
	}
	
	public String getThreadCulture() {
		return threadCulture;
	}
	
	public void setThreadCulture(final String threadCulture) {
		this.threadCulture = threadCulture;
	}
	
	public String getThreadUICulture() {
		return threadUICulture;
	}
	
	public void setThreadUICulture(final String threadUICulture) {
		this.threadUICulture = threadUICulture;
	}
	
	@Override
	protected String config(final ParseOption configValue) throws SshException {
		// A recognised name returns its current value as text when queried, or applies the new
		// value and returns an empty string; unknown names go to BaseOptions.config.
		if (configValue.is("AbsoluteTimeout")) {
			if (configValue.isQuery()) {
				return getAbsoluteTimeout() + "";
			}
			setAbsoluteTimeout(configValue.getBoolean());
		}
		else if (configValue.is("UseMasterThread")) {
			if (configValue.isQuery()) {
				return isUseMasterThread() + "";
			}
			setUseMasterThread(configValue.getBoolean());
		}
		else if (configValue.is("SynchronizeEvents")) {
			if (configValue.isQuery()) {
				return isSynchronizeEvents() + "";
			}
			setSynchronizeEvents(configValue.getBoolean());
		}
		else if (configValue.is("TimeoutInMilliseconds")) {
			if (configValue.isQuery()) {
				// Queried as a boolean that is true when the unit is 1 ms; setting it off restores
				// 1000.
				return (timeoutMillis == 1) + "";
			}
			timeoutMillis = (configValue.getBoolean() ? 1 : 1000);
		}
		else if (configValue.is("GuiAvailable")) {
			if (configValue.isQuery()) {
				return isGuiAvailable() + "";
			}
			setGuiAvailable(configValue.getBoolean());
		}
		else if (configValue.is("RecordToFile")) {
			if (configValue.isQuery()) {
				return getRecordFile();
			}
			setRecordFile(configValue.getString());
		}
		else if (configValue.is("RecordToString")) {
			if (configValue.isQuery()) {
				return (recordBuffer == null) ? "" : ByteUtil.bytesToString(recordBuffer.toArray());
			}
			// Any value other than "on" (case-insensitive) turns string recording off and discards
			// what was captured; turning it on starts an empty buffer.
			if (ByteUtil.equalsIgnoreCase(configValue.getValue(), "on")) {
				recordBuffer = new ByteBuilder();
			}
			else {
				recordBuffer = null;
			}
		}
		else if (configValue.is("UseCustomAWTEventQueue")) {
			if (configValue.isQuery()) {
				return isCustomEventQueue() + "";
			}
			setCustomEventQueue(configValue.getBoolean());
		}
		else if (configValue.is("ThreadCulture")) {
			if (configValue.isQuery()) {
				return getThreadCulture();
			}
			setThreadCulture(configValue.getString());
		}
		else if (configValue.is("ThreadUICulture")) {
			if (configValue.isQuery()) {
				return getThreadUICulture();
			}
			setThreadUICulture(configValue.getString());
		}
		else {
			// UseDaemonThreads is the last name handled here, so every other name falls through to
			// the base class.
			if (!configValue.is("UseDaemonThreads")) {
				return super.config(configValue);
			}
			if (configValue.isQuery()) {
				return useDaemonThreads + "";
			}
			useDaemonThreads = configValue.getBoolean();
		}
		return "";
	}
	
	public void setAbsoluteTimeout(final boolean absoluteTimeout) {
		this.absoluteTimeout = absoluteTimeout;
	}
	
	public boolean getAbsoluteTimeout() {
		return absoluteTimeout;
	}
	
	public void setRecordFile(final String recordFile) {
		this.recordFile = recordFile;
	}
	
	public String getRecordFile() {
		return recordFile;
	}
	
	public void setWaitCount(final int waitCount) {
		synchronized (syncObject) {
			this.waitCount = waitCount;
			// Wakes threads blocked on syncObject, so they see the new count before their 20 ms
			// slice ends.
			ThreadUtils.notifyWaiters(syncObject);
		}
	}
	
	public int getWaitCount() {
		return waitCount;
	}
	
	public void setDelay(final int delay) {
		this.delay = delay;
		// Also restarts lastTime, which is cleared to 0 when the new delay is 0.
		updateLastTime();
	}
	
	public int getDelay() {
		return delay;
	}
	
	public boolean isCustomEventQueue() {
		return customEventQueue;
	}
	
	public void setCustomEventQueue(final boolean customEventQueue) {
		this.customEventQueue = customEventQueue;
	}
	
	void reset() {
		// Under the lock, optionally claims the current thread, restarts the timing window and
		// clears any earlier error such as a past interrupt.
		synchronized (syncObject) {
			if (synchronizeEvents) {
				attachCurrentThread();
			}
			updateStartTime();
			pendingError = null;
		}
	}
	
	void updateStartTime() {
		updateLastTime();
		// Setting startTime to 0 turns off the deadline check in waitRemaining.
		startTime = ((waitCount == 0) ? 0L : System.currentTimeMillis());
	}
	
	void updateLastTime() {
		lastTime = ((delay == 0) ? 0L : System.currentTimeMillis());
	}
	
    public void interrupt() throws SshException {
		// Stops no thread directly: the pending error 301 is raised by the next throwPendingError
		// in waitMillis.
		signalInterrupt();
	}
	
	void signalInterrupt() {
		synchronized (syncObject) {
			setPendingError(new SshException(301, "Interrupted."));
			ThreadUtils.notifyWaiters(syncObject);
		}
	}
	
	public void requestInterrupt(final boolean b) {
		// Ignored when b is false or the operation has already finished.
		if (b && !finished) {
			signalInterrupt();
		}
	}
	
    public void setGuiAvailable(final boolean b) throws SshException {
		synchronized (syncObject) {
			guiAvailable = b;
		}
	}
	
	public boolean isGuiAvailable() {
		return guiAvailable;
	}
	
	public void touch(final int n) {
		// Counts as activity: lastTime always moves, while startTime moves only for a relative
		// timeout with a running deadline.
		updateLastTime();
		if (!absoluteTimeout && startTime != 0L) {
			updateStartTime();
		}
	}
	
	public void pause() throws SshException {
		// waitMillis caps each wait at 20 ms, so this blocks at most 20 ms while still pumping GUI
		// events and raising pending errors.
		waitMillis(50);
	}
	
	void waitRemaining() throws SshException {
		// With no deadline it asks for 100 ms, which is capped at 20. Otherwise the time left is
		// startTime + waitCount*timeoutMillis - now; e.g. a start at 10000 with waitCount 5, a
		// unit of 1000 and now at 14990 leaves 10 ms, and a negative result makes waitMillis throw
		// timeout 201.
		waitMillis((startTime == 0L) ? 100 : ((int)(startTime + waitCount * timeoutMillis - System.currentTimeMillis())));
	}
	
	void waitMillis(final int timeout) throws SshException {
		synchronized (syncObject) {
			// A negative timeout means the deadline has passed and is reported before anything
			// else; a timeout of 0 only checks errors and pumps events, without blocking.
			if (timeout < 0) {
				throw new SshException(201, "Timeout.");
			}
			throwPendingError();
			if (guiAvailable) {
				EventPump3.pumpEvents(this);
			}
			if (timeout > 0) {
				ThreadUtils.waitOn(syncObject, (timeout > 20) ? 20 : timeout);
			}
			// Checked again because an interrupt may have arrived during the wait.
			throwPendingError();
		}
	}
	
	void openRecording() {
		// Any earlier file is closed first; the file opens in append mode, and an existing buffer
		// is cleared rather than replaced.
		closeRecording();
		if (recordFile.length() > 0) {
			try {
				recordStream = new FileOutputStream(recordFile, true);
			}
			catch (IOException ex) {
				throw new SshException(303, "Error opening file to record.");
			}
		}
		if (recordBuffer != null) {
			recordBuffer.reset();
		}
	}
	
	void closeRecording() {
		if (recordStream != null) {
			try {
				recordStream.close();
			}
			catch (IOException ex) {}
			finally {
				recordStream = null;
			}
		}
	}
	
	void writeRecord(final byte[] b) {
		// Writes to both sinks when both are active; a failed file write raises 304.
		if (recordStream != null) {
			try {
				recordStream.write(b);
			}
			catch (IOException ex) {
				throw new SshException(304, "Error writing recorded data to file.");
			}
		}
		if (recordBuffer != null) {
			recordBuffer.append(b);
		}
	}
	
	void recordChunk(final int n, final byte[] array, final int n2, final int n3) {
		recordInteraction(n, array, n2, n3, "");
	}
	
	void recordInteraction(final int n, final byte[] array, final int n2, final int n3, final String s) {
		// n 0 writes an expect -exact line and n 1 a send -nonewline line; other values write
		// nothing. s follows the byte slice inside the same quoted string.
		if ((recordStream != null || recordBuffer != null) && (n3 > 0 || s.length() > 0)) {
			switch (n) {
				case 0: {
					writeRecord(ByteUtil.toBytes("\r\nexpect -exact \""));
					recordEscaped(ByteUtil.subarray(array, n2, n3));
					recordEscaped(ByteUtil.encode(s));
					writeRecord(ByteUtil.toBytes("\"\r\n"));
					break;
				}
				case 1: {
					writeRecord(ByteUtil.toBytes("\r\nsend -nonewline \""));
					recordEscaped(ByteUtil.subarray(array, n2, n3));
					recordEscaped(ByteUtil.encode(s));
					writeRecord(ByteUtil.toBytes("\"\r\n"));
					break;
				}
			}
		}
	}
	
	void recordEscaped(final byte[] b) {
		final byte[] b2 = new byte[1];
		for (int i = 0; i < b.length; ++i) {
			final char c = (char)b[i];
			// Newline, carriage return and bytes from space to z are copied, with Tcl-special
			// characters escaped by a backslash; every other byte becomes three octal digits, e.g.
			// tab (9) gives \011 and byte 0xFF gives \377.
			if (c == '\n' || c == '\r' || (c >= ' ' && c <= 'z')) {
				if (c == '\\' || c == '$' || c == '\"' || c == '{' || c == '}' || c == '[' || c == ']') {
					writeRecord(ByteUtil.toBytes("\\"));
				}
				b2[0] = b[i];
				writeRecord(b2);
			}
			else {
				final byte b3 = b[i];
				writeRecord(ByteUtil.toBytes("\\" + (b3 >> 6 & 0x3) + (b3 >> 3 & 0x7) + (b3 & 0x7)));
			}
		}
	}
	
	/**
	 * The way EventPump3 pumps GUI events while waiting: 1 takes events from the system queue and
	 * hands each to its source; any other value pushes a custom queue over the system one.
	 */
	static int getEventMode() {
		return JdkAwareOptions.eventMode;
	}
	
	/**
	 * Called after an event was handed on from the system queue while waiting: the wait counts it
	 * as activity for the delay between operations.
	 */
	void onEventDispatched() {
		updateLastTime();
	}
	
	static int getJdkLevel() {
		return JdkAwareOptions.jdkLevel;
	}
	
	private static boolean supportsJdk(final int jJdk) {
		// Also prints a warning to standard error when the requested level is above the detected
		// one.
		final boolean b = jJdk <= JdkAwareOptions.jdkLevel;
		if (!b) {
			System.err.println("Cannot simulate JDK " + jJdk + ". Current JDK is " + System.getProperty("java.version", "unknown") + ".");
		}
		return b;
	}
	
	private static void selectImplementation(final int jJdk) {
		if (supportsJdk(jJdk)) {
			// Level 1 uses SocketListener and every higher level uses SocketBufferSizer; for an
			// unsupported level implementation stays null.
			if (jJdk < 2) {
				JdkAwareOptions.implementation = new SocketListener();
			}
			else if (jJdk < 4) {
				JdkAwareOptions.implementation = new SocketBufferSizer();
			}
			else {
				JdkAwareOptions.implementation = new SocketBufferSizer();
			}
		}
	}
	
	static boolean isOs(String lowerCase) {
		if (lowerCase != null) {
			lowerCase = lowerCase.toLowerCase();
		}
		// Case-insensitive substring match against the lower-cased os.name, e.g. isOs("Win")
		// matches "windows 10"; false when os.name could not be read.
		return JdkAwareOptions.osName != null && JdkAwareOptions.osName.contains(lowerCase);
	}
	
	
		static {
		awtAvailable = true;
		modeNames = new String[] { "CLIENT", "SERVER", "INFO" };
		JdkAwareOptions.implementation = null;
		JdkAwareOptions.jdkLevel = 1;
		JdkAwareOptions.androidRelease = "";
		JdkAwareOptions.androidVersion = 0.0;
		JdkAwareOptions.osName = null;
		try {
			// Class.forName throws instead of returning null for a missing class, so on JVMs
			// without AWT the catch is what sets false.
			awtAvailable = (Class.forName("java.awt.EventQueue") != null);
		}
		catch (Exception | Error e) {
			awtAvailable = false;
		}
		try {
			JdkAwareOptions.osName = System.getProperty("os.name");
			if (JdkAwareOptions.osName != null) {
				JdkAwareOptions.osName = JdkAwareOptions.osName.toLowerCase();
			}
		}
		catch (Exception ex) {
			JdkAwareOptions.osName = null;
		}
		final String property2 = System.getProperty("java.version", "1.1");
		if (System.getProperty("java.vm.name").equals("Dalvik")) {
			try {
				final Class<?> forName = Class.forName("android.os.Build$VERSION");
				JdkAwareOptions.androidRelease = (String)forName.getField("RELEASE").get(null);
				// Keeps the leading numeric part and allows only the first dot, e.g. "4.4.2" stops
				// at the second dot and parses as 4.4.
				String androidRelease = JdkAwareOptions.androidRelease.trim();
				final int index = androidRelease.indexOf(".");
				for (int i = 0; i < androidRelease.length(); ++i) {
					if (i != index && !Character.isDigit(androidRelease.charAt(i))) {
						androidRelease = androidRelease.substring(0, i);
						break;
					}
				}
				JdkAwareOptions.androidVersion = Double.parseDouble(androidRelease);
			}
			catch (Exception | Error error2) {
				// the Android version stays at its default
			}
		}
		// Dalvik reporting java.version "0" is treated as level 5.
		if (property2.equals("0") && System.getProperty("java.vm.name").equals("Dalvik")) {
			JdkAwareOptions.jdkLevel = 5;
		}
		else if (property2.compareTo("1.2") < 0) {
			JdkAwareOptions.jdkLevel = 1;
		}
		else if (property2.compareTo("1.3") < 0) {
			JdkAwareOptions.jdkLevel = 2;
		}
		else if (property2.compareTo("1.4") < 0) {
			JdkAwareOptions.jdkLevel = 3;
		}
		else if (property2.compareTo("1.5") < 0) {
			JdkAwareOptions.jdkLevel = 4;
		}
		else if (property2.compareTo("1.6") < 0) {
			JdkAwareOptions.jdkLevel = 5;
		}
		else if (property2.compareTo("1.7") < 0) {
			JdkAwareOptions.jdkLevel = 6;
		}
		else if (property2.compareTo("1.8") < 0) {
			JdkAwareOptions.jdkLevel = 7;
		}
		else {
			JdkAwareOptions.jdkLevel = 7;
		}
		selectImplementation(JdkAwareOptions.jdkLevel);
	}
}
