package LanneTro;

/**
 * The component base of the MIME message, the SSL socket handler and the JSON stream writer: the
 * settings base with the lock their threads synchronize on, the error a waiting call throws, the
 * header codec, and the dispatch of GUI events (EventPump) while a call waits.
 */
public class MimeBase extends SecurityProviderBase
{
	/** Whether the AWT event queue class can be loaded. */
	private static boolean awtAvailable = true;

	/**
	 * The way EventPump pumps GUI events while waiting: 1 takes events from the system queue and
	 * hands each to its source; any other value pushes a custom queue over the system one.
	 */
	protected static int dispatchMode = 0;

	/** The platform release when running on Android; empty elsewhere. */
	protected static String androidRelease = "";

	/** The platform release as a number (4.4 for "4.4.2") on Android; 0 elsewhere. */
	protected static double androidVersion = 0;

	/** The lower-case operating system name, or null when it could not be read. */
	protected static String osName = null;

	/** The sync object the component's threads synchronize on; waiters are woken through it. */
	protected final Object lock;

	/** The error the waiting call throws next, or null. */
	protected DriverException pendingError = null;

	/** Encodes and decodes header values in the charset of the charset mode. */
	protected MimeHeaderCodec codec = new MimeHeaderCodec(true);

	private boolean eventPumpEnabled = false;

	/** On JDK 7 and later the custom AWT event queue starts off. */
	private boolean eventQueueRequired = false;

	/** When the last GUI event was handed on while waiting. */
	protected long lastEventTime = 0L;

	MimeBase(Object syncObject)
	{
		super(syncObject);
		this.lock = this.syncObject;
		setEventPumpEnabled(awtAvailable);
	}

	static boolean isPlatform(String name)
	{
		if (name != null)
			name = name.toLowerCase();
		return osName != null && osName.contains(name);
	}

	static int getDispatchMode()
	{
		return dispatchMode;
	}

	/** Turns the dispatch of GUI events while waiting on or off. */
	public void setEventPumpEnabled(boolean enabled)
	{
		synchronized (lock)
		{
			eventPumpEnabled = enabled;
		}
	}

	/** The header codec follows the charset mode. */
	@Override
	public void setCharsetMode(int charsetMode)
	{
		super.setCharsetMode(charsetMode);
		// Also called from the base constructor, before the codec exists.
		if (codec != null)
			codec.setMode(charsetMode);
	}

	/** The header codec follows the encoding ("primary/fallback"). */
	@Override
	public void setEncoding(String encoding)
	{
		super.setEncoding(encoding);
		codec.setCharsetString(encoding);
	}

	/** Whether a custom event queue is pushed over the system one. */
	public boolean isEventQueueRequired()
	{
		return eventQueueRequired;
	}

	/** Called by EventPump after it handed on an event from the system queue. */
	void afterEventDispatch()
	{
		lastEventTime = System.currentTimeMillis();
	}

	/**
	 * Keeps the error for the waiting call to throw; the first one is kept until it is thrown, and
	 * null clears it.
	 */
	@Override
	public void setPendingError(Exception error)
	{
		synchronized (lock)
		{
			if (error == null)
				pendingError = null;
			else if (pendingError == null)
				pendingError = (error instanceof DriverException) ? (DriverException) error : new DriverException(error);
		}
	}

	/** Reports the given error, or OK when there is none. */
	public void reportError(DriverException error)
	{
		if (error != null)
			reportStatus(error.getErrorCode(), error.getMessage());
		else
			reportStatus(0, "OK");
	}

	/**
	 * Waits a short while (at most 100 ms) on the lock, dispatching GUI events when they are on;
	 * throws the pending error, before or after the wait.
	 */
	public void processEvents() throws DriverException
	{
		synchronized (lock)
		{
			raisePendingError();
			if (eventPumpEnabled)
				EventPump.pumpEvents(this);
			ThreadUtils.waitOn(lock, 100);
			raisePendingError();
		}
	}

	private void raisePendingError() throws DriverException
	{
		if (pendingError != null)
		{
			DriverException ex = pendingError;
			pendingError = null;
			throw ex;
		}
	}

	static
	{
		try
		{
			// AWT can be absent, for example on Android.
			awtAvailable = (Class.forName("java.awt.EventQueue") != null);
		}
		catch (Exception | Error e)
		{
			awtAvailable = false;
		}
		try
		{
			osName = System.getProperty("os.name");
			if (osName != null)
				osName = osName.toLowerCase();
		}
		catch (Exception e)
		{
			osName = null;
		}
		if ("Dalvik".equals(System.getProperty("java.vm.name")))
		{
			try
			{
				Class<?> version = Class.forName("android.os.Build$VERSION");
				androidRelease = (String) version.getField("RELEASE").get(null);
				// Keeps the leading digits and the first dot: "4.4.2" reads 4.4.
				String number = androidRelease.trim();
				int dot = number.indexOf(".");
				for (int i = 0; i < number.length(); i++)
				{
					if (i != dot && !Character.isDigit(number.charAt(i)))
					{
						number = number.substring(0, i);
						break;
					}
				}
				androidVersion = Double.parseDouble(number);
			}
			catch (Exception | Error e)
			{
				// the Android version stays at its default
			}
		}
	}
}
