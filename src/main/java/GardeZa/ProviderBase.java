package GardeZa;

import java.io.File;
import java.util.Locale;

/**
 * Base class from which providers should be derived.
 *
 */
public class ProviderBase
{
	/**
	 * Dalvik flag.
	 */
	private static boolean onDalvik = false;

	/**
	 * Empty byte array.
	 */
	public final static byte [] EMPTY_BYTES = new byte[0];

	/**
	 * Empty char array.
	 */
	public final static char[] EMPTY_CHARS = new char[0];

	/**
	 * Single CR and LF bytes and their pairs, filled in by the static block below.
	 */
	public final static byte[] CR_BYTES = new byte[1];
	public final static byte[] LF_BYTES = new byte[1];
	public final static byte[] CRLF_BYTES = new byte[2];
	public final static byte[] DOUBLE_CRLF_BYTES = new byte[4];
	public boolean closed = false;

	public static final String LINE_SEPARATOR;
	public static final byte [] LINE_SEPARATOR_BYTES;
	public final static String FILE_SEPARATOR;
	public static boolean usePlatformSecurityApi = true;
	public static boolean useFipsCompliant = false;

	static
	{
		CR_BYTES[0] = (byte) 13;
		LF_BYTES[0] = (byte) 10;
		CRLF_BYTES[0] = (byte) 13;
		CRLF_BYTES[1] = (byte) 10;
		DOUBLE_CRLF_BYTES[0] = (byte) 13;
		DOUBLE_CRLF_BYTES[1] = (byte) 10;
		DOUBLE_CRLF_BYTES[2] = (byte) 13;
		DOUBLE_CRLF_BYTES[3] = (byte) 10;
	}

	/**
	 * Static blocks run in textual order, so this runs after the byte arrays are filled.
	 */
	static
	{
		// Falls back to CRLF when the property is absent.
		LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
		LINE_SEPARATOR_BYTES = StringUtil4.toBytes(LINE_SEPARATOR);
		FILE_SEPARATOR = File.separator;
		String vmName = System.getProperty("java.vm.name");
		// On Dalvik the platform security API is turned off, and setUsePlatformSecurityApi(true)
		// throws there.
		if (vmName != null && vmName.equalsIgnoreCase("Dalvik"))
		{
			onDalvik = true;
			usePlatformSecurityApi = false;
		}
		useFipsCompliant = false;
	}


	public static boolean isDalvik()
	{
		return onDalvik;
	}

	public static void setUsePlatformSecurityApi(boolean newValue)
	{
		// Only enabling is refused on Dalvik; disabling is always allowed.
		if (newValue)
		{
			String msgError = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
			if (isDalvik())
				throw new ProtocolException(702, msgError);
		}
		usePlatformSecurityApi = newValue;
	}

	/**
	 * Forces the internal security implementation for this instance when set.
	 */
	protected boolean platformSecurityOverride = false;
	public void setPlatformSecurityOverride(boolean setting)
	{
		platformSecurityOverride = setting;
	}

	// read-only property: true when the override is set, or when platform security is off and not on Dalvik
	public boolean usesPlatformSecurityApi()
	{
		return platformSecurityOverride || (!usePlatformSecurityApi && !ProviderBase.isDalvik());
	}


	// locals
	/**
	 * Encoding and character mode settings for string operations.
	 */
	protected MimeHeaderCodec charsetConfig = new MimeHeaderCodec(false);

	/**
	 * The exception that represents the last error experienced by the this provider.
	 */
	protected ProtocolException error = null, deferredError = null;

	/**
	 * Flags whether or not toggleSync() has run.
	 */
	protected boolean finalized = false;


	/**
	 * Client synchronization object, used as the lock for error handling.
	 */
	protected Object syncLock = null;

	protected ProviderBase(Object lock)
	{
		setSyncObject(lock);
		// The sync object is set first, because setError and throwDeferredErrors lock on it.
		setCharsetMode(getLocaleMode());
	}

	/**
	 * Notifies onSyncChanged() and marks the instance as finalized.
	 */
	public void toggleSync()
	{
		try
		{
			// Passes true only on the first call; finalized is set even if onSyncChanged throws.
			onSyncChanged(!finalized);
		}
		finally
		{
			finalized = true; // do last
		}
	}

	/**
	 * Called by toggleSync(); does nothing here.
	 */
	public void onSyncChanged(boolean newValue)
	{
	}

	/**
	 * Get the current sync object
	 */
	public Object getSyncObject()
	{
		return syncLock;
	}

	/**
	 * Assign the sync object for this instance
	 */
	public void setSyncObject(Object value)
	{
		// A null lock would make every synchronized error call fail, so it is refused.
		if (value == null)
			throw new ProtocolException(202, "Synchronization object cannot be null.");
		syncLock = value;
	}

	/**
	 * Returns 1 for Japanese default locales, 0 otherwise.
	 */
	protected int getLocaleMode()
	{
		Locale cl = Locale.getDefault();
		if (cl.equals(Locale.JAPAN) || cl.equals(Locale.JAPANESE))
			return 1;
		return 0;
	}

	/**
	 * Called to notify the provider of a change in security-related settings; does nothing here.
	 */
	public void onSecurityChanged(boolean securityFlag) throws ProtocolException
	{
	}

	/**
	 * Returns whether this provider is asynchronous.
	 */
	public boolean isAsync()
	{
		return false;
	}

	/**
	 * Sets the character set mode
	 */
	public void setCharsetMode(int mode)
	{
		charsetConfig.setMode(mode);
	}

	/**
	 * Returns the character set mode
	 */
	public int getCharsetMode()
	{
		return charsetConfig.getMode();
	}

	/**
	 * setEncoding allows user to specify "name" of encoding, such as "GBK", <code>UTF-8</code>
	 *
	 */
	public void setEncoding(String encodingStr)
	{
		charsetConfig.setCharset(encodingStr);
	}

	/**
	 * Returns the name of the character encoding
	 */
	public String getEncoding()
	{
		return charsetConfig.getCharsetName();
	}

	/**
	 * assigns the error for this operation, or clears it to null
	 */
	public void setError(Exception value)
	{
		synchronized (syncLock)
		{
			// Only the first error is kept; later ones are dropped until it is cleared or thrown.
			if (value == null)
				this.error = null;
			else if (this.error == null)
				this.error = value instanceof ProtocolException ? (ProtocolException) value : new ProtocolException(value);
		}
	}

	/**
	 * Returns the stored error, or null if none
	 */
	protected ProtocolException getError()
	{
		return error;
	}

	/**
	 * Throws and clears any pending error
	 */
	protected void throwDeferredErrors() throws ProtocolException
	{
		synchronized (syncLock)
		{
			// error is thrown before deferredError; each is cleared as it is thrown, so a deferred
			// error surfaces on the next call.
			if (error != null)
				try { throw error; } finally { error = null; }
			if (deferredError != null)
				try { throw deferredError; } finally { deferredError = null; }
		}
	}

	/**
	 * Handles the config settings common to all providers.
	 */
	protected String processConfig(ConfigLine cfg) throws ProtocolException
	{
		// Each branch returns the current value when queried, otherwise applies the new value and
		// returns an empty string.
		if (cfg.matches("UsePlatformSecurityAPI"))
		{
			if (cfg.isQuery())
				return "" + usePlatformSecurityApi;
			ProviderBase.setUsePlatformSecurityApi(cfg.getBooleanValue());
		}
		else if (cfg.matches("UseInternalSecurityAPI") || cfg.matches("UseManagedSecurityAPI"))
		{
			// The inverse of UsePlatformSecurityAPI, backed by the same flag.
			if (cfg.isQuery())
				return "" + !usePlatformSecurityApi;
			ProviderBase.setUsePlatformSecurityApi(!cfg.getBooleanValue());
		}
		else if (cfg.matches("UseFIPSCompliantAPI"))
		{
			if (cfg.isQuery())
				return ""+useFipsCompliant;
			// Only false can be set; true always throws.
			if (cfg.getBooleanValue()) // FIPS mode is not supported
				throw new ProtocolException(702, "UseFIPSCompliantAPI is not supported in Java.");
			useFipsCompliant = cfg.getBooleanValue();
			CryptoProvider2.setFipsMode(useFipsCompliant);
		}
		else if (cfg.matches("CryptoProvider"))
		{
			if (cfg.isQuery())
				return CryptoProvider2.getProvider().getName();
			CryptoProvider2.setProvider((Object) cfg.getValue());
		}
		else if (cfg.matches("charset") || cfg.matches("encoding"))
		{
			if (cfg.isQuery())
				return getEncoding();
			this.setEncoding(cfg.getStringValue());
		}
		else if (cfg.matches("charsetmode"))
		{
			if (cfg.isQuery())
				return "" + getCharsetMode();
			setCharsetMode(cfg.getIntValue());
		}
		else
			throw new ProtocolException(202, "Unknown config property name \""+cfg.getName()+"\".");
		return "";
	}

	/**
	 * Processes the given config setting string.
	 */
	public String getConfigProperty(String property) throws ProtocolException
	{
		return processConfig(new ConfigLine(property));
	}

	/**
	 * Reports the given error, or OK when there is none, through onMessage().
	 */
	public void notifyError(ProtocolException error)
	{
		if ((error != null))
			this.onMessage(error.getCode(), error.getMessage());
		else
			this.onMessage(0, "OK");
	}

	/**
	 * Called to notify of an error in the specified operation; does nothing here.
	 */
	public void onMessage(int errorCode, String errorText)
	{
	}

	/**
	 * Converts an int to its string form
	 */
	public static String intToString(int value)
	{
		return "" + value;
	}

	/**
	 * Utility for parsing a prefixed int
	 */
	public int parseLeadingInt(String val)
	{
		if (val == null || val.length() == 0)
			return 0;

		// scan to find digits
		int idx = 0;
		// One leading sign is skipped while scanning for digits.
		if ('-' == val.charAt(0))
			++idx;
		else if ('+' == val.charAt(0))
			++idx;
		int end;
		for (end = idx; end < val.length(); ++end)
		{
			if (val.charAt(end) < '0' || val.charAt(end) > '9')
				break;
		}
		try
		{
			// keep a leading minus sign
			if ('-' == val.charAt(0))
				--idx;
			return Integer.parseInt(StringUtil4.substring(val, idx, end));
		}
		catch (Exception e)
		{
			// No digits, a lone sign or an overflow all give 0.
			return 0;
		}
	}

	/**
	 * Returns the number of characters in a given string.
	 * @param val String to operate on
	 * @return Returns the number of characters in a given string.
	 */
	public int getCharCount(String val)
	{
        return val.length();
	}
}
