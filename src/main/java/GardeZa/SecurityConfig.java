/*
 * Holds shared byte and string constants together with process-wide flags that choose between the
 * platform security API and an internal one. Per instance it keeps the charset mode and encoding
 * in a header codec, a lock flag, and pending errors guarded by a sync object the caller supplies.
 * The static blocks fill the CR/LF arrays and switch the platform API off when running on Dalvik.
 * handleConfigProperty reads or writes settings by name, and setError records an error that
 * throwPendingError later raises once.
 */
package GardeZa;

import java.util.Locale;

public class SecurityConfig
{
    public final static byte[] emptyBytes = new byte[0];
    public final static char[] emptyChars = new char[0];
    public final static String emptyValue = "";
    public final static String defaultText = emptyValue;
    /**
     * These arrays are sized here and filled with 13 and 10 in the static block below.
     */
    public final static byte[] crBytes = new byte[1];
    public final static byte[] lfBytes = new byte[1];
    public final static byte[] crlfBytes = new byte[2];
    public final static byte[] doubleCrlfBytes = new byte[4];

    private static boolean dalvik = false;
    public static boolean usePlatformSecurityApi = true;
    public static boolean fipsCompliant = false;

    static
    {
        crBytes[0] = 13;
        lfBytes[0] = 10;
        crlfBytes[0] = 13;
        crlfBytes[1] = 10;

        doubleCrlfBytes[0] = 13;
        doubleCrlfBytes[1] = 10;
        doubleCrlfBytes[2] = 13;
        doubleCrlfBytes[3] = 10;
    }

    /**
     * Falls back to "\r\n" when the system property is absent.
     */
    public   final static String lineSeparator = System.getProperty("line.separator", "\r\n");

    public   final static byte [] lineSeparatorBytes = ByteUtil2.toBytes(lineSeparator);
    public   final static String fileSeparator = java.io.File.separator;

    static
    {
        String vmName = System.getProperty("java.vm.name");

        // The VM name is compared case-insensitively; on Dalvik the platform API flag is cleared
        // when the class loads.
        if (vmName != null && vmName.equalsIgnoreCase("Dalvik"))
        {
            dalvik = true;
            usePlatformSecurityApi = false;
        }
    }

    public  static boolean isDalvik()
    {
        return dalvik;
    }

    public static void setUsePlatformSecurityApi(boolean value)
    {
        // Turning the platform API on throws code 702 on Dalvik; turning it off is always
        // accepted.
        if (value)
        {
            String errorMessage = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";

            if (isDalvik())
            {
                throw new CodedException2(702, errorMessage);
            }
        }

        usePlatformSecurityApi = value;
    }

    protected boolean forceSecurityApi = false;

    public void setForceSecurityApi(boolean value)
    {
        forceSecurityApi = value;
    }

    public boolean usesSecurityApi()
    {
        // True when forced on this instance, or when the platform API is off and the VM is not
        // Dalvik; on Dalvik it is true only when forced.
        return forceSecurityApi || ((!usePlatformSecurityApi && !isDalvik()));
    }

    public boolean enabled = false;

    protected MimeHeaderCodec settings = new MimeHeaderCodec(false);

    protected CodedException2 pendingError = null;
    protected CodedException2 pendingException = null;
    protected boolean locked = false;
    protected Object syncObject = null;

    protected SecurityConfig(Object syncObject)
    {
        setSyncObject(syncObject);
        // The sync object is set first because setError and throwPendingError lock on it; a null
        // one throws code 202.
        setCharsetMode(detectCharsetMode());
    }

    public void lock()
    {
        try
        {
            // The hook receives true when the object was not yet locked, and the finally block
            // sets locked even if the hook throws.
            onLockChanged(!locked);
        }
        finally
        {
            locked = true;
        }
    }

    public void onLockChanged(boolean wasLocked)
    {
        // do nothing
    }

    public void setSyncObject(Object value)
    {
        if (value == null)
        {
            throw new CodedException2(202, "Synchronization object cannot be null.");
        }

        syncObject = value;
    }

    protected int detectCharsetMode()
    {
        Locale locale = Locale.getDefault();

        // A default locale of Japan or Japanese gives mode 1; every other locale gives 0.
        if (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE))
        {
            return 1;
        }

        return 0;
    }

    public void onModeChanged(boolean fail) throws CodedException2
    {
        // do nothing
    }

    public boolean isUnsupported()
    {
        return false;
    }

    public void setCharsetMode(int value)
    {
        settings.setMode(value);
    }

    public int getCharsetMode()
    {
        return settings.getMode();
    }

    public void setEncoding(String value)
    {
        settings.setCharset(value);
    }

    public String getEncoding()
    {
        return settings.getCharsetName();
    }

    public void setError(Exception value)
    {
        synchronized (syncObject)
        {
            // Null clears the recorded error.
            if (value == null)
            {
                pendingError = null;
                return;
            }

            // The first error wins, and later ones are dropped until it is cleared or thrown.
            if (pendingError != null)
            {
                return;
            }

            // Exceptions that are not CodedException2 are wrapped so the stored error always has
            // that type.
            pendingError = (value instanceof CodedException2) ? (CodedException2) value : new CodedException2(value);
        }
    }

    protected void throwPendingError() throws CodedException2
    {
        synchronized (syncObject)
        {
            if (pendingError != null)
            {
                try
                {
                    // The finally block clears the field, so each recorded error is thrown only
                    // once; pendingException is reached only when no pendingError was set.
                    throw pendingError;
                }
                finally
                {
                    pendingError = null;
                }
            }

            if (pendingException != null)
            {
                CodedException2 value = pendingException;

                try
                {
                    throw value;
                }
                finally
                {
                    pendingException = null;
                }
            }
        }
    }

    protected String handleConfigProperty(KeyValueOption option) throws CodedException2
    {
        // Every branch follows one rule: a flag-form option returns the current value as text, and
        // any other form sets the value and falls through to return an empty string.
        if (option.matches("UsePlatformSecurityAPI"))
        {
            if (option.isFlag())
            {
                return "" + usePlatformSecurityApi;
            }

            setUsePlatformSecurityApi(option.getBoolean());
        }
        else
        if (option.matches("UseInternalSecurityAPI") || option.matches("UseManagedSecurityAPI"))
        {
            if (option.isFlag())
            {
                return "" + !usePlatformSecurityApi;
            }

            // These two names are the inverse of UsePlatformSecurityAPI, so setting them true
            // turns the platform API off.
            setUsePlatformSecurityApi(!option.getBoolean());
        }
        else
        if (option.matches("UseFIPSCompliantAPI"))
        {
            if (option.isFlag())
            {
                return "" + fipsCompliant;
            }

            // A true value is rejected with code 702, so only false reaches the provider registry.
            if (option.getBoolean()) throw new CodedException2(702, "UseFIPSCompliantAPI is not supported in Java.");

            fipsCompliant = option.getBoolean();
            CryptoProviderRegistry.setDefaultProvider(fipsCompliant);
        } else
        if (option.matches("CryptoProvider"))
        {
            if (option.isFlag())
            {
                return CryptoProviderRegistry.getDefaultProvider().getName();
            }

            CryptoProviderRegistry.setDefaultProvider((Object) option.getValue());
        } else
        if (option.matches("charset") || option.matches("encoding"))
        {
            if (option.isFlag())
            {
                return getEncoding();
            }

            setEncoding(option.getRawValue());
        }
        else
        if (option.matches("charsetmode"))
        {
            if (option.isFlag())
            {
                return "" + getCharsetMode();
            }

            setCharsetMode(option.getInt());
        }
        else
        {
            // Unknown names throw code 202 and quote the name.
            throw new CodedException2(202, "Unknown config property name " + '"' + option.getName() + '"' + ".");
        }

        return "";
    }

    public String getConfigProperty(String name) throws CodedException2
    {
        return handleConfigProperty(new KeyValueOption(name));
    }

    public void reportCode(int code, String message)
    {
        // do nothing
    }

    public int getLength(String value)
    {
        return value.length();
    }

    public int lengthOf(String value) { return getLength(value); }

    /**
     * A null string gives 0 instead of reaching value.length().
     */
    public int safeLength(String value) { return value == null ? 0 : getLength(value); }

    public int compare(String left, String right)
    {
        return left.compareTo(right);
    }

    public int compareText(String left, String right) { return compare(left, right); }

    public int compareStrings(String left, String right) { return compare(left, right); }

    public int compareTextNoCase(String left, String right)
    {
        return left.compareToIgnoreCase(right);
    }
}
