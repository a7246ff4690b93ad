package LanneTro;

import java.io.File;
import java.util.Locale;

/**
 * Base options: platform security settings, charset settings, pending
 * errors and configuration properties.
 */
public class BaseOptions
{
	public static final byte[] EMPTY_BYTES = new byte[0];
	public static final char[] EMPTY_CHARS = new char[0];
	public static final byte[] CR_BYTES = {13};
	public static final byte[] LF_BYTES = {10};
	public static final byte[] CRLF_BYTES = {13, 10};
	public static final byte[] CRLF_CRLF_BYTES = {13, 10, 13, 10};
	/**
	 * Falls back to CRLF when the property is absent.
	 */
	public static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
	/**
	 * Computed once at class load from LINE_SEPARATOR, so later changes to the system property do
	 * not affect it.
	 */
	public static final byte[] LINE_SEPARATOR_BYTES = ByteUtil.toBytes(LINE_SEPARATOR);
	public static final String FILE_SEPARATOR = File.separator;
	public static boolean usePlatformSecurity = true;
	public static boolean useFipsCompliant = false;
	private static boolean isAndroid = false;
	public boolean synchronous = false;

	protected StatusHolder statusCode = new StatusHolder(false);
	
	/** The error that the method must throw this time. */
	protected SshException pendingError = null;
	/** A warning that the method must throw this time. */
	protected SshException pendingWarning = null;
	/** Defines if the finish method has been already called. */
	protected boolean finished = false;
	/** Define the synchronization object. */
	protected Object syncObject = null;
	protected boolean securityOverride = false;
	// On Dalvik the platform security API is not used.
	static {
	    String vmName = System.getProperty("java.vm.name");
	    // Compared ignoring case; a missing java.vm.name leaves isAndroid false and platform
	    // security on.
	    if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) {
	        BaseOptions.isAndroid = true;
	        BaseOptions.setUsePlatformSecurity(false);
	    }
	}

	public static boolean isAndroidPlatform() {
		return BaseOptions.isAndroid;
	}
	
	/**
	 * The flag is static, so it applies to every instance. Turning it on throws error 702 on
	 * Android; turning it off is always allowed.
	 */
	public static void setUsePlatformSecurity(boolean usePlatformSecurity) {
		if (usePlatformSecurity) {
		    String message = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
            
			if (isAndroidPlatform()) {
				throw new SshException(702, message);
			}
		}
		BaseOptions.usePlatformSecurity = usePlatformSecurity;
	}

	public void setSecurityOverride(boolean securityOverride) {
		this.securityOverride = securityOverride;
	}

	public boolean isSecurityOverridden() {
		// True when set explicitly, or when platform security is off on a non-Android platform. On
		// Android only the explicit flag counts.
		return securityOverride || (!BaseOptions.usePlatformSecurity && !isAndroidPlatform());
	}

	/**
	 * Sets the synchronization object and the locale mode.
	 * 
	 * @param syncObject
	 *            the synchronization object.
	 */
	protected BaseOptions(Object syncObject)
	{
		super();
		// setSyncObject rejects null, so a null lock throws error 202 before the status code is
		// set. statusCode is already created by its field initializer.
		setSyncObject( syncObject );
		setStatusCode( detectLocaleMode( ) );
	}

	/**
	 * Calls onFinish, with true only the first time, and sets the finished flag.
	 */
	public void toggleFinished()
	{
		try
		{
			onFinish(!finished);
		}
		finally
		{
			// Set in finally so that, even if onFinish throws, every later call passes false.
			finished = true;
		}
	}

	/**
	 * Does nothing here; subclasses may override it.
	 *
	 * @param sendPacketClose
	 *            true if finish has not been called before
	 */
	public void onFinish(boolean sendPacketClose) {
	}

	/**
	 * Returns the synchronization object of this socket.
	 * 
	 * @return the synchronization object of this socket.
	 */
	public Object getSyncObject( )
	{
		return syncObject;
	}

	/**
	 * Sets the synchronization object for this socket.
	 * 
	 * @param syncObject the synchronization object.
	 */
	public void setSyncObject( Object syncObject )
	{
		if( syncObject == null ) 
		{
			throw new SshException( 202, 
                                                    "Synchronization object cannot be null." );
		}
		this.syncObject = syncObject;
	}
	
	/**
	 * Returns locale mode value: 1 for a Japanese default locale, else 0.
	 * 
	 * @return the locale mode
         */
	protected int detectLocaleMode( )
    {
        Locale aLocale = Locale.getDefault();
        // Only an exact match counts: ja_JP and plain ja give 1, while ja with another country,
        // e.g. ja_US, gives 0.
        if( aLocale.equals(java.util.Locale.JAPAN ) 
            || aLocale.equals(java.util.Locale.JAPANESE) )
        {
            return 1;
        }
        return 0;
    }

	/**
	 * Does nothing here; subclasses may override it.
	 * 
	 * @exception SshException
	 *                On execution failure.
	 */
	public void prepare(boolean onSshThread)
			throws SshException
	{
	}

	/**
	 * Returns false here; subclasses may override it.
	 */
	public boolean isActive()
	{

		return false;
	}
	
    /**
     * Sets the charset mode.
     *
     * @param state The mode to be set.
     */
	public void setStatusCode(int state)
    {
	    statusCode.setMode( state );
    }

    /**
     * Returns the charset mode.
     */
    public int getStatusCode()
    {
        return statusCode.getMode();
    }
    
	/**
	 * Sets the charset name to be used.
	 * 
	 * @param charsetName The charset name to be used by this socket.
	 */
	public void setCharsetName(String charsetName)
	{
	    statusCode.setCharset( charsetName );
	}
	
	/**
	 * Returns the charset name that is used for this object.
	 * 
	 * @return The charset name used by this socket.
	 */
	public String getCharsetName()
	{
	    return statusCode.getCharset();
	}
	
	/**
     * Set the error that the method should throw this time.
     * 
     * @param ssh The error to throw
     */
    public void setPendingError(Exception ssh)
    {
        // syncObject is never null after construction, because setSyncObject rejects null.
        synchronized (syncObject)
        {
            // Null always clears, even when an error is pending. A non-null error is kept only if
            // none is pending yet.
            if (ssh == null)
            {
                pendingError = null;
            }
                //Cannot change the error - first one has to be thrown.
            else if (pendingError == null)
            {
                // Other exception types are wrapped so callers always get an SshException.
                if (ssh instanceof SshException) {
                    pendingError = (SshException) ssh;
                } else {
                    pendingError = new SshException(ssh);
                }
            }
        }
    }

    /**
     * Get error pending to be thrown this time.
     *
     * @return the error pending to be thrown this time.
     */
    protected SshException getPendingError() {
        return(pendingError);
    }

    /**
     * Throw the pending error or warning.
     * 
     * @exception SshException The pending error or warning
     */
    protected void throwPendingError() throws SshException
    {
        synchronized (syncObject)
        {
            if (pendingError != null)
            {
                try
                {
                    // Thrown inside try so the finally clears the field; each pending error is
                    // thrown once.
                    throw pendingError;
                }
                finally
                {
                    pendingError = null;
                }
            }
            else if (pendingWarning != null)
            {
                // A warning is thrown only when no error is pending. If both are set, the error
                // goes first and the warning waits for the next call.
                try
                {
                    throw pendingWarning;
                }
                finally
                {
                    pendingWarning = null;
                }
            }
        }
    }

	/**
	 * Provides a generic way to set/get options.
	 * 
	 * @param options
	 *            the property name and, when setting, its value.
	 * @return String a string representing the value of the option being
	 *         retrieved.
	 * @exception SshException
	 *                On execution failure.
	 */
    protected String config(ParseOption options) throws SshException
	{
        // Every set branch returns an empty string; an unknown name throws error 202.
        if (options.is("UsePlatformSecurityAPI")) {
            if (options.isQuery()) {
                return "" + usePlatformSecurity;
            } else {
                setUsePlatformSecurity(options.getBoolean());
            }
        } else if (options.is("UseInternalSecurityAPI") || options.is("UseManagedSecurityAPI")) {
            // Both names are the inverse of UsePlatformSecurityAPI, so setting true turns platform
            // security off.
            if (options.isQuery()) {
                return "" + (!usePlatformSecurity);
            } else {
                setUsePlatformSecurity(!options.getBoolean());
            }
        } else if (options.is("UseFIPSCompliantAPI")) {
            if(options.isQuery()) {
                return "" + useFipsCompliant;
            } else {
                useFipsCompliant = options.getBoolean();
                // The provider factory gets the same value, so both stay in step.
                CryptoProviderFactory.setDefaultFlag(useFipsCompliant);
            }
        } else if( options.is("CryptoProvider") ) {
            if( options.isQuery() ) {
                return CryptoProviderFactory.getDefaultProvider().getProviderName();
            } else {
                CryptoProviderFactory.setDefaultProvider( options.getValue() );
            }
        } else if (options.is("charset")
                || options.is("encoding")) {
            if (options.isQuery()) {
                return getCharsetName();
            } else {
                setCharsetName(options.getString());
            }
        } else if (options.is("charsetmode")) {
            if (options.isQuery()) {
                return "" + getStatusCode();
            } else {
                setStatusCode(options.getInt());
            }
        } else {
            throw new SshException(202,
                    "Unknown config property name \""
                            + options.getName() + "\".");
        }
        return "";
	}

	/**
	 * Returns the value of the configuration property with the given property
	 * name.
	 * 
	 * @param propertyName
	 *            the name of the configuration property to get.
	 */
	public String getConfigValue( String propertyName ) throws SshException {
		return config(new ParseOption(propertyName));
	}

	/**
	 * Notifies any listeners of an error condition.
	 */
	public void reportError(SshException e) {
		if(e != null) {
			onError(e.getCode(), e.getMessage());
		} else {
			// A null error is reported as code 0 with the message "OK".
			onError(0, "OK");
		}
	}

	/**
     * Notifies any listeners of an error condition.
     */
    public void onError(int code, String objectId) {
        // By default, do nothing. Subclasses should override this.
    }

    /**
     * Helper for case sensitive string comparison.
     * 
     * @param s1
     * @param s2
     * @return a negative integer, zero, or a positive integer as this object is
     *         less than, equal to, or greater than the specified object.
     */
    public int compareCase(String s1, String s2) {
        return s1.compareTo(s2);
    }
    
	/**
	 * Helper for case insensitive string comparison.
	 * 
     * @param s1
     * @param s2
	 * @return a negative integer, zero, or a positive integer as this object is
	 *         less than, equal to, or greater than the specified object.
	 */
	public int compareIgnoreCase(String s1, String s2)
	{
        // Lower-cases with the default locale before comparing. Null arguments throw
        // NullPointerException.
        return compareCase(s1.toLowerCase(), s2.toLowerCase());
	}
}
