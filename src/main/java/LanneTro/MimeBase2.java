package LanneTro;

import java.io.FileOutputStream;
import java.util.Vector;

/**
 * Common threading, timeout and configuration handling.
 */
public class MimeBase2 extends MimeConstants
{
	/**
	 * Whether the AWT event queue class can be loaded.
	 */
	private static boolean awtAvailable = true;

	/**
	 * Read when worker threads are created; settable through the "UseDaemonThreads" config key.
	 */
	protected boolean useDaemonThreads = true;
	
	protected EmptyMarker scheduler = null;
	
	protected int retryCount = 0;

	protected long timeoutBase = 0;
	
	protected boolean absoluteTimeout = false;

	/**
	 * Per-retry timeout unit: 1000 makes retryCount count seconds, 1 makes it count milliseconds
	 * (see "TimeoutInMilliseconds").
	 */
	protected int timeoutMillis = 1000;
	
	protected int waitCount = 0;
	
	protected long lastTimestamp = 0;

	/**
	 * Used internally.
	 */
	protected Thread masterThread = null;

	/**
	 * Used internally.
	 */
	private Vector queue = new Vector();

	/**
	 * Used internally.
	 */
	protected boolean synchronizeEvents = false;

	/**
	 * Used internally.
	 */
	private boolean useMasterThread = true;
	
	private boolean guiAvailable = false;
	
	private boolean useCustomEventQueue = true;
	
	private String recordFile = "";
	
	private FileOutputStream recordStream = null;

	protected ByteArrayBuffer2 recordBuffer = null;

	private String threadCulture = "";

	private String threadUICulture = "";

	MimeBase2(Object ug)
	{
		super(ug);

		try
		{
			// Seeds guiAvailable from the static AWT probe; the PgpException declared by
			// onStateChange is swallowed here.
			onStateChange(awtAvailable);

			// On jdkVersion 7 (1.7 or later) the custom event queue is off by default.
			if (getJdkVersion() >= 7)
				this.useCustomEventQueue = false;
		}
		catch (PgpException e)
		{
			//ignore
		}
	}

	/**
	 * Used internally.
	 */
	protected void setUseMasterThread(boolean value)
	{
		useMasterThread = value;
	}

	/**
	 * Used internally.
	 */
	protected boolean isUseMasterThread()
	{
		return useMasterThread;
	}

	/**
	 * Used internally.
	 */
	protected void setSynchronizeEvents(boolean value)
	{
		synchronizeEvents = value;
	}

	/**
	 * Used internally.
	 */
	protected boolean isSynchronizeEvents()
	{
		return synchronizeEvents;
	}

	/**
	 * The culture to use for the thread culture.
	 */
	public String getThreadCulture()
	{
		return threadCulture;
	}

	/**
	 * The culture to use for the thread culture.
	 */
	public void setThreadCulture(String value)
	{
		threadCulture = value;
	}

	/**
	 * The culture to use for the thread UI culture.
	 */
	public String getThreadUICulture()
	{
		return threadUICulture;
	}

	/**
	 * The culture to use for the thread UI culture.
	 */
	public void setThreadUICulture(String value)
	{
		threadUICulture = value;
	}

	/**
	 * Used internally.
	 */
	@Override
	protected String getConfigProperty(ConfigEntry4 node) throws PgpException
	{
		// Each key acts as a getter when the node has no value and a setter otherwise; setters
		// fall through and return "". Unknown keys go to the superclass.
		if (node.matchesKey("AbsoluteTimeout"))
		{
			if (node.isValueless())
				return isAbsoluteTimeout() + "";

			setAbsoluteTimeout(node.asBoolean());
		}
		else if (node.matchesKey("UseMasterThread"))
		{
			if (node.isValueless())
				return isUseMasterThread() + "";

			setUseMasterThread(node.asBoolean());
		}
		else if (node.matchesKey("SynchronizeEvents"))
		{
			if (node.isValueless())
				return isSynchronizeEvents() + "";

			setSynchronizeEvents(node.asBoolean());
		}
		else if (node.matchesKey("TimeoutInMilliseconds"))
		{
			if (node.isValueless())
				return (timeoutMillis == 1) + "";

			timeoutMillis = node.asBoolean() ? 1 : 1000;
		}
		else if (node.matchesKey("GuiAvailable"))
		{
			if (node.isValueless())
				return supportsAsync() + "";

			onStateChange(node.asBoolean());
		}
		else if (node.matchesKey("RecordToFile"))
		{
			if (node.isValueless())
				return getRecordFile();

			setRecordFile(node.getValueText());
		}
		else if (node.matchesKey("RecordToString"))
		{
			if (node.isValueless())
				return (recordBuffer == null) ? "" :
					AbstractKey.toText(recordBuffer.toByteArray());

			// Only "on" (per AbstractKey.equalsText) enables the buffer; any other value drops it
			// and its contents. Turning it on again starts from an empty buffer.
			if (AbstractKey.equalsText(node.getValue(), "on"))
				recordBuffer = new ByteArrayBuffer2();
			else
				recordBuffer = null;
		}
		else if (node.matchesKey("UseCustomAWTEventQueue"))
		{
			if (node.isValueless())
				return isUseCustomEventQueue() + "";

			setUseCustomEventQueue(node.asBoolean());
		}
		else if (node.matchesKey("ThreadCulture"))
		{
			if (node.isValueless())
				return getThreadCulture();

			setThreadCulture(node.getValueText());
		}
		else if (node.matchesKey("ThreadUICulture"))
		{
			if (node.isValueless())
				return getThreadUICulture();

			setThreadUICulture(node.getValueText());
		}
		else if (node.matchesKey("UseDaemonThreads"))
		{
			if (node.isValueless())
				return useDaemonThreads + "";

			useDaemonThreads = node.asBoolean();
		}
		else
		{
			return super.getConfigProperty(node);
		}

		return "";
	}

	/**
	 * Sets whether the timeout is absolute.
	 */
	public void setAbsoluteTimeout(boolean b)
	{
		absoluteTimeout = b;
	}

	/**
	 * Gets whether the timeout is absolute.
	 */
	public boolean isAbsoluteTimeout()
	{
		return absoluteTimeout;
	}

	/**
	 * Sets the file name to use for recording.
	 */
	public void setRecordFile(String value)
	{
		recordFile = value;
	}

	/**
	 * Gets the file name used for recording.
	 */
	public String getRecordFile()
	{
		return recordFile;
	}

	/**
	 * Used internally.
	 */
	public void setRetryCount(int i)
	{
		// The write and the signal share the lock so waiters wake and see the new count.
		synchronized (syncObject)
		{
			retryCount = i;
			ArrayUtil2.signal(syncObject);
		}
	}

	/**
	 * Used internally.
	 */
	public boolean isUseCustomEventQueue()
	{
		return useCustomEventQueue;
	}

	/**
	 * Used internally.
	 */
	public void setUseCustomEventQueue(boolean value)
	{
		useCustomEventQueue = value;
	}

	/**
	 * Internal use.  Interrupt all Wait() users.
	 */
	void interruptWaiters()
	{
		synchronized (syncObject)
		{
			// Waiters pick this error up through throwPendingErrors and fail with code 301.
			setError(new PgpException(301, "Interrupted."));
			ArrayUtil2.signal(syncObject);
		}
	}

	@Override
	public void onClose(boolean hadError)
	{
		// Only an error close before finishing wakes waiters; a normal close leaves them to time
		// out.
		if (hadError && !finished)
			interruptWaiters();
	}

	@Override
	public void onStateChange(boolean newAsyncState) throws PgpException
	{
		synchronized (syncObject)
		{
			guiAvailable = newAsyncState;
		}
	}

	/**
	 * Used internally.
	 */
	@Override
	public boolean supportsAsync()
	{
		return guiAvailable;
	}

	/**
	 * Waits for the remaining timeout.
	 * @throws PgpException on timeout.
	 */
	void waitRemaining() throws PgpException
	{
		// Remaining ms = deadline - now, e.g. base 10000, retryCount 3, unit 1000, now 12500 gives
		// 500. A negative result makes waitMillis throw the timeout. With no base set, it waits
		// 100 ms. The int cast truncates large differences.
		waitMillis((timeoutBase == 0)
			? 100 : (int) (timeoutBase + retryCount * timeoutMillis -
				System.currentTimeMillis()));
	}

	/**
	 * Wait up to the specified number of ms, processing GUI events
	 * if possible.  Throws exception on error.
	 */
	void waitMillis(int ms) throws PgpException
	{
		synchronized (syncObject)
		{
			// A negative budget means the deadline has passed, so this throws code 201 before
			// waiting.
			if (ms < 0)
			{
				throw new PgpException(201, "Timeout.");
			}

			// Errors are checked before and after the wait so an error set while sleeping is not
			// lost.
			throwPendingErrors();

			if (guiAvailable)
				EventPump2.pumpEvents(this);

			if (ms > 0)
				ArrayUtil2.waitOn(syncObject, (ms > 20) ? 20 : ms);

			throwPendingErrors();
		}
	}
	
	static final String[] connectionModes =
	{
		"CLIENT",
		"SERVER",
		"INFO",
	};
	
	static
	{
		try
		{
			Class<?> c = Class.forName("java.awt.EventQueue");
			// Error is also caught because class loading can fail with linkage errors, not only
			// exceptions.
			awtAvailable = (c != null);
		}
		catch (Exception e)
		{
			awtAvailable = false;
		}
		catch (Error e)
		{
			awtAvailable = false;
		}
	}

	/**
	 * Returns the jdk version.<br>
	 * 1 - JDK 1.1<br>
	 * 2 - JDK 1.2<br>
	 * 3 - JDK 1.3<br>
	 * 4 - JDK 1.4<br>
	 * 5 - JDK 1.5 (or Android)<br>
	 * 6 - JDK 1.6<br>
	 * 7 - JDK 1.7 or later
	 */
	static int getJdkVersion()
	{
		return jdkVersion;
	}

	/**
	 * The jdk version available.<br>
	 * 1 - JDK 1.1<br>
	 * 2 - JDK 1.2<br>
	 * 3 - JDK 1.3<br>
	 * 4 - JDK 1.4<br>
	 * 5 - JDK 1.5 (or Android)<br>
	 * 6 - JDK 1.6<br>
	 * 7 - JDK 1.7 or later
	 */
	protected static int jdkVersion = 1;

	/**
	 * Android.  This field contains version information specific to Android.
	 */
	protected static String androidRelease = "";

	/**
	 * Android.  This field contains version information specific to Android.
	 */
	protected static double androidVersion = 0;

	/**
	 * Used internally.
	 * The file locator chosen for the jdk version.
	 *
	 * @see #getSimulator
	 */
	protected static FileLocator jdkSimulator = null;
	
	
	/** Returns true if the given version is not above the current jdk version.
	 */
	private static boolean canSimulateJdk(int h)
	{
		boolean ok = h <= jdkVersion;

		if (!ok)
		{
			// Only warns; the simulator stays unset, so getSimulator returns null.
			System.err.println("Cannot simulate JDK " + h + ". Current JDK is " +
				System.getProperty("java.version", "unknown") + ".");
		}

		return ok;
	}
	//CSOFF:MagicNumber
	private static void initSimulator(int h)
	{
		if (canSimulateJdk(h))
		{
			// 1 picks Jdk11FileLocator, 2 and 3 TempFileFactory, 4 and above Jdk14FileLocator.
			if (h < 2)
				jdkSimulator = new Jdk11FileLocator();
			else if (h < 4)
				jdkSimulator = new TempFileFactory();
			else
				jdkSimulator = new Jdk14FileLocator();
		}
	}
	
	/**
	 * The OS Name
	 * <pre>null means this property wasnt fetched or couldnt be fetched.</pre>
	 */
	protected static String osName = null;

	static
	{
		try
		{
			// Get the operating system.
			osName = System.getProperty("os.name");

			if (osName != null)
				osName = osName.toLowerCase();
		}
		catch (Exception ee)
		{
			osName = null;
		}

		// Finds the Jdk Version.
		String s = System.getProperty("java.version", "1.1");
		// Throws NullPointerException if "java.vm.name" is unset, failing class initialization.
		if (System.getProperty("java.vm.name").equals("Dalvik"))
		{
			try
			{
				Class<?> releaseClass = Class.forName("android.os.Build$VERSION");
				androidRelease = (String)releaseClass.getField("RELEASE").get(null);

				String search = androidRelease.trim();
				int x = search.indexOf(".");

				// Keeps digits and the first dot, cutting at the first other character, e.g.
				// "4.4W" gives 4.4. A second dot also cuts, so "4.1.2" gives 4.1.
				for (int i = 0; i < search.length(); i++)
				{
					if (i != x)
					{
						if (!Character.isDigit(search.charAt(i)))
						{
							search = search.substring(0, i);
							break;
						}
					}
				}

				// Parse failures are swallowed, leaving androidVersion at 0.
				androidVersion = Double.parseDouble(search);
			}
			catch (Exception ex)
			{

			}
			catch (Error err)
			{

			}
		}

		// Dalvik reports "0" as java.version and is treated as 5.
		if (s.equals("0") && System.getProperty("java.vm.name").equals("Dalvik"))
		{
			jdkVersion = 5;
		}
		else if (s.compareTo("1.2") < 0)
			jdkVersion = 1;
		else if (s.compareTo("1.3") < 0)
			jdkVersion = 2;
		else if (s.compareTo("1.4") < 0)
			jdkVersion = 3;
		else if (s.compareTo("1.5") < 0)
			jdkVersion = 4;
		else if (s.compareTo("1.6") < 0)
			jdkVersion = 5;
		else if (s.compareTo("1.7") < 0)
			jdkVersion = 6;
		else if (s.compareTo("1.8") < 0)
			jdkVersion = 7;
		else
			jdkVersion = 7;

		//pick the file locator for the jdk version.
		initSimulator(jdkVersion);
	}
	//CSON:MagicNumber

	/**
	 * Returns the file locator chosen for the jdk version.
	 */
	static FileLocator getSimulator()
	{
		return jdkSimulator;
	}

	/**
	 * The way EventPump2 pumps GUI events while waiting: 1 takes events from the system queue and
	 * hands each to its source; any other value pushes a custom queue over the system one.
	 */
	protected static int pumpMode = 0;

	static int getPumpMode()
	{
		return pumpMode;
	}

	/**
	 * Called after an event was handed on from the system queue while waiting: the wait counts it
	 * as activity for the delay between operations.
	 */
	void afterDispatch()
	{
		lastTimestamp = (waitCount == 0) ? 0 : System.currentTimeMillis();
	}

	/** Encodes and decodes header values in the charset of the charset mode. */
	protected MimeHeaderCodec options = new MimeHeaderCodec(true);

	/** The header codec follows the charset mode. */
	@Override
	public void setCharsetMode(int charsetMode)
	{
		super.setCharsetMode(charsetMode);
		// Also called from the base constructor, before the codec exists.
		if (options != null)
			options.setMode(charsetMode);
	}

	/** The header codec follows the charset ("primary/fallback"). */
	@Override
	public void setCharset(String charsetName)
	{
		super.setCharset(charsetName);
		options.setCharsetString(charsetName);
	}
}
