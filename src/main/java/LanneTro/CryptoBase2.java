/*
 * Provides shared settings for the crypto components: static line-ending byte constants, static
 * security API switches set at class load, a per-instance charset setting and a lock-guarded slot
 * for a deferred error. Subclasses extend processProperty to answer or apply named options and
 * fall back to this version. This version handles the security API, provider and charset names and
 * rejects any other name with code 202. The constructor requires a non-null lock because setError
 * and throwPendingErrors synchronize on it.
 */
package LanneTro;

import java.io.File;
import java.util.Locale;

public class CryptoBase2 {
    /**
     * Set in the static initializer when java.vm.name is Dalvik and read through isDalvikRuntime.
     */
    private static boolean dalvikRuntime = false;

    public static final byte[] EMPTY_BYTES;

    public static final char[] EMPTY_CHARS;

    public static final byte[] CR_BYTE;

    public static final byte[] LF_BYTE;

    public static final byte[] CRLF_BYTES;

    public static final byte[] DOUBLE_CRLF_BYTES;

    public static final String LINE_SEPARATOR;

    public static final byte[] LINE_SEPARATOR_BYTES;

    public static final String FILE_SEPARATOR;

    /**
     * Static, so a change made through setUsePlatformSecurityApi or processProperty affects every
     * instance.
     */
    public static boolean usePlatformSecurityApi = true;

    public static boolean fipsEnabled = false;

    public boolean verbose = false;

    /**
     * Set by the facade while it applies its defaults.
     */
    public boolean initializing = false;

    protected CharsetSettings settings = new CharsetSettings(false);

    /**
     * Holds the first error recorded by setError until throwPendingErrors rethrows it and clears
     * it.
     */
    protected ConfigException error = null;

    protected ConfigException pendingError = null;

    /**
     * Becomes true after the first startOnce call, even when onStateChange throws.
     */
    protected boolean started = false;

    protected Object lock = null;

    protected boolean forceSecurityApi = false;

    static
    {
        EMPTY_BYTES = new byte[0];
        EMPTY_CHARS = new char[0];
        CR_BYTE = new byte[1];
        LF_BYTE = new byte[1];
        CRLF_BYTES = new byte[2];
        DOUBLE_CRLF_BYTES = new byte[4];

        CR_BYTE[0] = (byte) '\r';
        LF_BYTE[0] = (byte) '\n';
        CRLF_BYTES[0] = (byte) '\r';
        CRLF_BYTES[1] = (byte) '\n';
        DOUBLE_CRLF_BYTES[0] = (byte) '\r';
        DOUBLE_CRLF_BYTES[1] = (byte) '\n';
        DOUBLE_CRLF_BYTES[2] = (byte) '\r';
        DOUBLE_CRLF_BYTES[3] = (byte) '\n';

        LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
        LINE_SEPARATOR_BYTES = StringUtil3.toBytes(LINE_SEPARATOR);
        FILE_SEPARATOR = File.separator;

        // On Dalvik the platform security API is switched off by default, and
        // setUsePlatformSecurityApi(true) then throws 702.
        String vmName = System.getProperty("java.vm.name");
        if (vmName != null && vmName.equalsIgnoreCase("Dalvik"))
        {
            dalvikRuntime = true;
            usePlatformSecurityApi = false;
        }
    }

    public static boolean isDalvikRuntime()
    {
        return dalvikRuntime;
    }

    /**
     * Turning the option on is refused on Dalvik with code 702; turning it off is always accepted.
     */
    public static void setUsePlatformSecurityApi(boolean value)
    {
        if (value)
        {
            String err = "The 'UsePlatformSecurityAPI' functionality is unavailable " +
                "in current platform.";

            if (isDalvikRuntime())
            {
                throw new ConfigException(702, err);
            }
        }

        usePlatformSecurityApi = value;
    }

    public void setForceSecurityApi(boolean value)
    {
        forceSecurityApi = value;
    }

    /**
     * True when forced through setForceSecurityApi, or when the platform API switch is off on a
     * non-Dalvik VM; on Dalvik it is true only when forced.
     */
    public boolean usesPlatformSecurity()
    {
        return forceSecurityApi || (!usePlatformSecurityApi && !isDalvikRuntime());
    }

    /**
     * setLock runs first, so a null lock fails with code 202 before the charset mode is taken from
     * the default locale.
     */
    protected CryptoBase2(Object lock)
    {
        setLock(lock);
        setCharsetMode(detectLocale());
    }

    /**
     * Passes true to onStateChange on the first call and false on later calls. The finally block
     * marks the object started even if the hook throws.
     */
    public void startOnce()
    {

        try
        {
            onStateChange(!started);
        }
        finally
        {
            started = true;
        }
    }

    public void onStateChange(boolean starting)
    {

    }

    public Object getLock()
    {
        return lock;
    }

    public void setLock(Object value)
    {
        if (value == null)
        {
            throw new ConfigException(202,
                "Synchronization object cannot be null.");
        }

        lock = value;
    }


    /**
     * Returns 1 for the Japan or Japanese default locale and 0 otherwise; the constructor passes
     * this value to setCharsetMode.
     */
    protected int detectLocale()
    {
        Locale currentLocale = Locale.getDefault();

        if(currentLocale.equals(Locale.JAPAN) ||
            currentLocale.equals(Locale.JAPANESE) )
            return 1;


        return 0;
    }


    public void onStateChangeChecked(boolean starting) throws ConfigException
    {

    }


    public boolean needsSync()
    {
        return false;
    }


    public void setCharsetMode(int mode)
    {
        settings.setMode(mode);
    }


    public int getCharsetMode()
    {
        return settings.getMode();
    }


    public void setCharset(String charsetSpec)
    {
        settings.setCharsetSpec(charsetSpec);
    }


    public String getCharset()
    {
        return settings.getCharsetSpec();
    }


    /**
     * A null argument clears the slot. Otherwise only the first error is kept until it is cleared,
     * and an exception that is not a ConfigException is wrapped in one.
     */
    public void setError(Exception ex)
    {
        synchronized(lock)
        {
            if (ex == null)
            {

                error = null;
            }
            else if (error == null)
            {

                error = (ex instanceof ConfigException) ?
                    ((ConfigException) ex) :
                    new ConfigException(ex);


            }
        }
    }


    protected ConfigException getError()
    {
        return error;
    }


    /**
     * Rethrows the stored error and clears it in the finally block, so each error is thrown once.
     * pendingError is reached only when no error was stored.
     */
    protected void throwPendingErrors()
        throws ConfigException
    {
        synchronized (lock)
        {
            if (error != null)
            {
                try
                {
                    throw(error);
                }
                finally
                {
                    error = null;
                }
            }

            if (pendingError != null)
            {
                try
                {
                    throw(pendingError);
                }
                finally
                {
                    pendingError = null;
                }
            }
        }
    }


    /**
     * Each option is either a query, answered with the current value as text, or an assignment,
     * which is applied and answered with an empty string. The UseInternal and UseManaged names are
     * the inverse of UsePlatformSecurityAPI, so setting them true turns the platform API off.
     */
    protected String processProperty(ConnectionOption opt)
        throws ConfigException
    {
        if (opt.nameIs("UsePlatformSecurityAPI"))
        {
            if (opt.isQuery())
            {
                return "" + usePlatformSecurityApi;
            }
            setUsePlatformSecurityApi(opt.booleanValue());
        }
        else if (opt.nameIs("UseInternalSecurityAPI") ||

            opt.nameIs("UseManagedSecurityAPI"))
        {
            if (opt.isQuery())
            {
                return "" + (!usePlatformSecurityApi);
            }
            setUsePlatformSecurityApi(!opt.booleanValue());
        }
        else if (opt.nameIs("UseFIPSCompliantAPI"))
        {
            if (opt.isQuery())
            {
                return "" + fipsEnabled;
            }
            // fipsEnabled is static, and the same choice is passed to SecurityProvider as its
            // default.
            fipsEnabled = opt.booleanValue();
            SecurityProvider.useDefault( fipsEnabled);
        }
        else if (opt.nameIs("CryptoProvider"))
        {
            if (opt.isQuery())
            {
                return SecurityProvider.getDefault().getName();
            }
            SecurityProvider.setProvider(opt.rawValue());
        }
        else if (opt.nameIs("charset") || opt.nameIs("encoding"))
        {
            if (opt.isQuery())
            {
                return getCharset();
            }

            setCharset(opt.textValue());
        }
        else if (opt.nameIs("charsetmode"))
        {
            if (opt.isQuery())
            {
                return "" + getCharsetMode();
            }
            setCharsetMode(opt.intValue());
        }
        else
        {
            // Any name that no branch matched fails here with code 202.
            throw new ConfigException(
                202,
                "Unknown config property name \""
                + opt.getName() + "\".");
        }

        return "";
    }

    /**
     * Wraps the key in a ConnectionOption and routes it through processProperty, so subclass
     * overrides see it first.
     */
    public String getProperty(String key)
        throws ConfigException
    {
        ConnectionOption opt = new ConnectionOption(key);
        return processProperty(opt);
    }


    /**
     * A null exception reports status 0 with OK; otherwise the exception's code and message go to
     * onResult.
     */
    public void reportError(ConfigException ex)
    {
        if (ex != null)
        {
            onResult(ex.getCode(), ex.getMessage());
        }
        else
        {

            onResult(0, "OK");
        }
    }


    public void onResult(int status, String msg)
    {

    }


    public int lengthOf(String s)
    {
        return s.length();
    }

    public int compareStrings(String a, String b)
    {
        return a.compareTo(b);
    }


    /**
     * Both strings are lowercased with the default locale before the ordinal comparison.
     */
    public int compareStringsIgnoreCase(String a, String b)
    {
        return compareStrings(a.toLowerCase(), b.toLowerCase());
    }

    /**
     * Parses an optional sign followed by leading digits, ignores any trailing text, and returns 0
     * for null, empty or unparsable input. Example: for -12ab, start ends at 1 and index at 3;
     * start then steps back to 0 so the minus sign is included.
     */
    public int parseIntSafe(String s)
    {
        if (s == null || s.length() == 0)
        {
            return 0;
        }

        int index = 0, start = 0;
        if ('-' == s.charAt(0))
        {
            start++;
        }
        else if ('+' == s.charAt(0))
        {
            start++;
        }

        index = start;
        while ((index < s.length())
            && (s.charAt(index) >= '0')
            && (s.charAt(index) <= '9'))
        {
            index++;
        }

        try
        {
            // Any exception, such as a lone sign or a digit run too large for an int, yields 0.
            if ('-' == s.charAt(0))
            {
                start--;
            }
            return Integer.parseInt(StringUtil3.substring(s, start, index));
        }
        catch (Exception err)
        {
            return 0;
        }
    }

    public static String intToString(int value)
    {
        return "" + value;
    }
}
