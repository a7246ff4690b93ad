package LanneTro;

import java.io.File;
import java.util.Locale;

/**
 * Shared base for security-related settings: pending errors, the charset mode, and process-wide
 * switches for the platform and FIPS APIs.
 */
public class SecurityProviderBase {

    /**
     * Set once by the static block at the end, from the java.vm.name property.
     */
    private static boolean platformDalvik = false;

	public boolean enabled = false;

    /* CharsetMode specifies the locale used for text decoding and encoding. 
     * value=0 en-US ; value=1 ja-JP ; 
     */
    protected CharsetSettings charsetMode = new CharsetSettings(false);

    /* Stores the first pending exception.
     */
    protected PacketException primaryError = null;

    /* Stores a secondary pending exception.
     */
    protected PacketException secondaryError = null;

    /* Indicates whether this instance has been closed.
     */
    protected boolean closed = false;

    /* Internal synchronization object for thread safety.
     */
    protected Object syncObject = null;
    
    /**
     * When true, managed security is used whatever the static switches say.
     */
    protected boolean forcedManaged = false;
        
    /* Empty byte array.
     */
    public static final byte[] EMPTY_BYTES = new byte[0];

    /* Empty char array.
     */
    public static final char[] EMPTY_CHARS = new char[0];

    /**
     * The carriage return byte constant 0x0D.
     */
    public static final byte[] CR_BYTE = new byte[1];

    /**
     * The line feed byte constant 0x0A.
     */
    public static final byte[] LF_BYTE = new byte[1];

    /**
     * The byte array composed of CR and LF (0x0D, 0x0A).
     */
    public static final byte[] CRLF_BYTES = new byte[2];

    /**
     * The byte array composed of double CR and LF (0x0D, 0x0A, 0x0D, 0x0A).
     */
    public static final byte[] CRLF_X2_BYTES = new byte[4];

    /**
     * The platform line separator.
     */
    public static final String LINE_SEPARATOR;

    /**
     * The bytes of the platform line separator.
     */
    public static final byte[] LINE_SEPARATOR_BYTES;

    /**
     * The platform file separator.
     */
    public static final String FILE_SEPARATOR;

    static {
        // Initializes the CR and LF byte constants.
        CR_BYTE[0] = (byte) 0x0D;
        LF_BYTE[0] = (byte) 0x0A;

        CRLF_BYTES[0] = (byte) 0x0D;
        CRLF_BYTES[1] = (byte) 0x0A;

        CRLF_X2_BYTES[0] = (byte) 0x0D;
        CRLF_X2_BYTES[1] = (byte) 0x0A;
        CRLF_X2_BYTES[2] = (byte) 0x0D;
        CRLF_X2_BYTES[3] = (byte) 0x0A;

        // Falls back to CRLF when the property is missing.
        LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
        LINE_SEPARATOR_BYTES = BinaryUtil.toBytes(LINE_SEPARATOR);
        FILE_SEPARATOR = File.separator;
    }

    public static boolean isPlatformDalvik() {
        return platformDalvik;
    }
    
    
    /**
     * Controls use of the platform security API instead of the managed implementation.
     */
    public static boolean usePlatformSecurityApi = true;
    
    /**
     * Enables or disables use of FIPS-compliant APIs.
     */
    public static boolean useFipsCompliantApi = false;
    
    /**
     * Static setting, so the change affects every instance in the process.
     */
    public static void setUsePlatformSecurityApi(boolean value) {
        if (value) {
            String errorMsg = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
            // Enabling is refused on Dalvik; disabling is always allowed.
            if (isPlatformDalvik()) {
                throw new PacketException(702, errorMsg);
            }
        }
        usePlatformSecurityApi = value;
    }
    
    
    public void setForcedManaged(boolean forced)  {
        forcedManaged = forced;
    }
    
    public boolean isManagedSecurity() {
        // Precedence: forced || (!usePlatform && !Dalvik), so on Dalvik only the forced flag gives
        // true.
        return forcedManaged || !usePlatformSecurityApi && !isPlatformDalvik();
    }

    /**	Creates a new instance.
     */
    protected SecurityProviderBase(Object syncObject) {
        // Must come first: setSyncObject rejects null before any other state is set.
        setSyncObject(syncObject);
        setCharsetMode(detectLocaleCharsetMode());
    }
    
    /**	Closes this instance; cleanup is full only on the first call.
     */
    public void close() {
        // Repeated calls are allowed; only the first one passes true to cleanup.
        try {
            cleanup(!closed);
        } finally {
            // Marked closed even when cleanup throws.
            closed = true;
        }
    }

    /**	Override to clean up.
     *
     * @param fullClose
     */
    public void cleanup(boolean fullClose) {
    }

    /** @return The internal synchronization object for thread safety.
     */
    public Object getSyncObject() {
        return syncObject;
    }

    /** Sets the internal synchronization object for thread safety.
     */
    public void setSyncObject(Object syncObject) {
        if (syncObject == null) {
            throw new PacketException(202, "Synchronization object cannot be null.");
        }

        this.syncObject = syncObject;
    }

    /** Retrieves a code indicating the mode of the current locale. Values are:
     * 0 = en-US; 1 = ja-JP.
     * @return
     */
    protected int detectLocaleCharsetMode() {
        // Attempts to read the default locale.
        Locale locale = Locale.getDefault();
        // Both Japan and plain Japanese select mode 1; every other locale gives 0.
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) {
            return 1; // ja-JP
        }

        return 0; // en-US
    }

    /** Override to release resources.
     */
    public void release(boolean fullClose) throws PacketException {
    }

    /**Indicates whether the context is an internal implementation.
     * @return
     */
    public boolean isInternal() {
        return false;
    }

    /**Sets the charset mode of the current context.
     * 0 = en-US; 1 = ja-JP.
     *
     * @param charsetMode
     */
    public void setCharsetMode(int charsetMode) {
        this.charsetMode.setMode(charsetMode);
    }

    /**Gets the charset mode of the current context.
     * 0 = en-US; 1 = ja-JP.
     *
     * @return
     */
    public int getCharsetMode() {
        return charsetMode.getMode();
    }

    /**Sets the current encoding.
     *
     * @param encoding
     */
    public void setEncoding(String encoding) {
        charsetMode.setEncoding(encoding);
    }

    /**Gets the name of the current encoding.
     *
     * @return
     */
    public String getEncoding() {
        return charsetMode.getEncoding();
    }

    /**Sets the primary exception, or clears it when null.
     * @param ex
     */
    public void setPendingError(Exception ex) {
        // The first error is kept; later ones are ignored until it is cleared by passing null.
        synchronized (syncObject) {
            if (ex == null) {
                primaryError = null;
            } else if (primaryError == null) {
                primaryError = (ex instanceof PacketException ? (PacketException) ex : new PacketException(ex));
            }
        }
    }

    /** @return Any pending errors if set by previous operations.
     */
    protected PacketException getPrimaryError() {
        return primaryError;
    }

    /**Throws any pending errors, clearing each as it is thrown.
     *
     * @throws PacketException
     */
    protected void throwPendingErrors() throws PacketException {
        // Only one error is thrown per call; the secondary one surfaces on the next call.
        synchronized (syncObject) {
            if (primaryError != null) {
                try {
                    // The field is cleared before the exception leaves, so the same error is not
                    // thrown twice.
                    throw primaryError;
                } finally {
                    primaryError = null;
                }
            }

            if (secondaryError != null) {
                try {
                    throw secondaryError;
                } finally {
                    secondaryError = null;
                }
            }
        }
    }

    /**Gets or sets a configuration setting.
     * @param pf
     * @return
     * @throws PacketException
     */
    protected String handleConfig(ParseFeature pf) throws PacketException {
        // A query returns the current value; otherwise the setting is applied and an empty string
        // is returned.
        if (pf.isNamed("UsePlatformSecurityAPI")) {
            if (pf.isQuery()) {
                return "" + usePlatformSecurityApi;
            }
            // else set
            setUsePlatformSecurityApi(pf.getBooleanValue());
        } else if(pf.isNamed("UseInternalSecurityAPI") || pf.isNamed("UseManagedSecurityAPI"))  {
            if (pf.isQuery()) {
                return "" + !usePlatformSecurityApi;
            }
            // else set
            setUsePlatformSecurityApi(!pf.getBooleanValue());
        } else if(pf.isNamed("UseFIPSCompliantAPI")) {
            if (pf.isQuery()) {
                return "" +  useFipsCompliantApi;
            }
            // else set 
            useFipsCompliantApi = pf.getBooleanValue();
            // The factory is updated at once so the provider follows the new flag.
            CryptoProviderFactory.setDefaultFlag(useFipsCompliantApi);
        } else if(pf.isNamed("CryptoProvider")) {
            if (pf.isQuery()) {
                return CryptoProviderFactory.getDefaultProvider().getProviderName();
            }
            // else set
            CryptoProviderFactory.setDefaultProvider((Object) pf.getValue());
        } else if (pf.isNamed("charset") ||
                pf.isNamed("encoding")) {

            if (pf.isQuery()) {
                return getEncoding();
            }

            setEncoding(pf.getStringValue());

        } else if (pf.isNamed("charsetmode")) {
            if (pf.isQuery()) {
                return "" + getCharsetMode();
            }

            setCharsetMode(pf.getIntValue());
        } else {
            // Unknown names fail with code 202 rather than being ignored.
            throw new PacketException(
                    202,
                    "Unknown config property name \"" + pf.getName() + "\".");
        }

        return "";
    }

    /**Gets or sets a configuration setting given as text.
     */
    public String config(String name) throws PacketException {
        return handleConfig(new ParseFeature(name));
    }

    /**Reports the given error, or OK when there is none.
     */
    public void reportError(PacketException err) {
        if (err != null) {
            reportStatus(err.getCode(), err.getMessage());
        } else {
            reportStatus(0, "OK");
        }
    }

    /**Hook for status reports.
     */
    public void reportStatus(int err, String msg) {
    }

    /**Returns the length of the given string.
     */
    public int getStringLength(String str) {
        // Throws NullPointerException for null.
        return str.length();
    }

    	/** Parses the leading signed integer of the string; returns 0 when there is none.
    	 */
    	public int parseLeadingInt(String t) {
		if (t == null || t.length() == 0) {
			return 0;
		}

		int i = 0, j = 0;

		// At most one leading sign is skipped before the digits.
		if ('-' == t.charAt(i))
			i++;
		else if ('+' == t.charAt(i))
			i++;

		for (j = i; j < t.length() && t.charAt(j) >= '0'
				&& t.charAt(j) <= '9'; j++)
			;

		try {
			// keep a leading minus sign in the parsed text
			if ('-' == t.charAt(0))
				i--;

			// For example, "-12ab" parses as -12; a sign with no digits, or an out-of-range
			// number, fails and gives 0.
			return Integer.parseInt(BinaryUtil.substring(t, i, j));
		} catch (Exception ex) {
		}

		return 0;
	}

    public static String intToString(int x)
    {
      return x + "";
    }
    
    static {
    	// Runs after the field initializers, so the values set here win, and
    	// usePlatformSecurityApi is forced off on Dalvik.
    	String vmName = System.getProperty("java.vm.name");

		if (vmName != null && vmName.equalsIgnoreCase("Dalvik")) {
		    platformDalvik = true;
		    usePlatformSecurityApi = false;
		} else {
		    platformDalvik = false;
		}
		useFipsCompliantApi = false;
    }
}
