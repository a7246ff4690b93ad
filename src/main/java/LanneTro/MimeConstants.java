/*
 * Base for components that hold shared settings and error state. The static block fixes byte
 * constants for CR, LF and line breaks, reads the platform line separator, and turns off the
 * platform security API flag when the VM reports itself as Dalvik. Each instance needs a non-null
 * lock object and picks a charset mode from the default locale. setError records at most one
 * pending error, which throwPendingErrors later raises and clears, and getConfigProperty answers
 * or applies named settings. The security API flags are static, so a change made through any
 * instance applies to all.
 */
package LanneTro;

import java.io.File;
import java.util.Locale;

public class MimeConstants {
    protected Object syncObject;
    protected boolean finished;
    public boolean closedFlag = false;
    protected CharsetSettings properties = new CharsetSettings(false);
    /**
     * First error recorded by setError; it is raised before deferredException.
     */
    protected EncodingException pendingException = null;
    protected EncodingException deferredException = null;
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final char[] EMPTY_CHARS = new char[0];
    public static final byte[] CR_BYTE = new byte[1];
    public static final byte[] LF_BYTE = new byte[1];
    public static final byte[] CRLF_BYTES = new byte[2];
    public static final byte[] DOUBLE_CRLF_BYTES = new byte[4];
    public static final String LINE_SEPARATOR;
    public static final byte[] LINE_SEPARATOR_BYTES;
    public static final String FILE_SEPARATOR;
    public static boolean usePlatformSecurityApi;
    public static boolean useFipsCompliantApi;
    /**
     * Set only when the VM name is Dalvik; isDalvik returns it.
     */
    private static boolean initialized;
    protected boolean forceAlgorithm;

    static {
        CR_BYTE[0] = 13;
        LF_BYTE[0] = 10;
        CRLF_BYTES[0] = 13;
        CRLF_BYTES[1] = 10;
        DOUBLE_CRLF_BYTES[0] = 13;
        DOUBLE_CRLF_BYTES[1] = 10;
        DOUBLE_CRLF_BYTES[2] = 13;
        DOUBLE_CRLF_BYTES[3] = 10;
        // Falls back to CRLF when the property is absent.
        LINE_SEPARATOR = System.getProperty("line.separator", "\r\n");
        LINE_SEPARATOR_BYTES = AbstractKey.getBytes(LINE_SEPARATOR);
        FILE_SEPARATOR = File.separator;
        usePlatformSecurityApi = true;
        initialized = false;
        String env = System.getProperty("java.vm.name");
        if (env != null && env.equalsIgnoreCase("Dalvik")) {
            initialized = true;
            usePlatformSecurityApi = false;
        }
        useFipsCompliantApi = false;
    }

    public static boolean isDalvik() {
        return initialized;
    }

    public static void setUsePlatformSecurityApi(boolean usePlatformSecurityApi2) {
        // Turning the flag on is rejected with code 702 on Dalvik; turning it off is always
        // allowed.
        if (usePlatformSecurityApi2 && isDalvik()) {
            throw new EncodingException(702, "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.");
        }
        usePlatformSecurityApi = usePlatformSecurityApi2;
    }

    public void setForceAlgorithm(boolean forceAlgorithm2) {
        this.forceAlgorithm = forceAlgorithm2;
    }

    public boolean shouldUsePlatformApi() {
        // True when forced, or when the platform API flag is off on a non-Dalvik VM; on Dalvik it
        // is true only when forced.
        return this.forceAlgorithm || (!usePlatformSecurityApi && !isDalvik());
    }

    protected MimeConstants(Object sync) {
        this.forceAlgorithm = false;
        // A null lock fails with code 202 before the charset mode is set.
        setSyncObject(sync);
        // Mode 1 for Japanese locales, 0 otherwise.
        setCharsetMode(detectLocaleMode());
    }

    public void close() {
        try {
            // onClose gets true only on the first close. finished is set even if onClose throws,
            // so later calls pass false.
            onClose(!this.finished);
        } finally {
            this.finished = true;
        }
    }

    public void onClose(boolean errored) {
    }

    public void setSyncObject(Object sync) {
        if (sync == null) {
            throw new EncodingException(202, "Synchronization object cannot be null.");
        }
        this.syncObject = sync;
    }

    protected int detectLocaleMode() {
        Locale locale = Locale.getDefault();
        return (locale.equals(Locale.JAPAN) || locale.equals(Locale.JAPANESE)) ? 1 : 0;
    }

    public void onStateChange(boolean before) throws EncodingException {
    }

    public boolean supportsAsync() {
        return false;
    }

    public void setCharsetMode(int charsetMode) {
        this.properties.setMode(charsetMode);
    }

    public int getCharsetMode() {
        return this.properties.getMode();
    }

    public void setCharset(String charsetName) {
        this.properties.setCharsetSpec(charsetName);
    }

    public String getEncoding() {
        return this.properties.getCharsetSpec();
    }

    public void setError(Exception error) {
        synchronized (this.syncObject) {
            if (error == null) {
                this.pendingException = null;
            } else if (this.pendingException == null) {
                this.pendingException = error instanceof EncodingException ? (EncodingException) error : new EncodingException(error);
            }
        }
    }

    protected void throwPendingErrors() throws EncodingException {
        synchronized (this.syncObject) {
            // At most one error is thrown per call, pending before deferred. The finally block
            // clears the field as the error is thrown, so the same error is not raised twice.
            if (this.pendingException != null) {
                try {
                    throw this.pendingException;
                } finally {
                    this.pendingException = null;
                }
            } else if (this.deferredException != null) {
                try {
                    throw this.deferredException;
                } finally {
                    this.deferredException = null;
                }
            }
        }
    }

    protected String getConfigProperty(ConfigEntry4 node) throws EncodingException {
        // In each branch, a key with no value returns the current setting as text; a key with a
        // value applies it and falls through to return an empty string.
        if (node.matchesKey("UsePlatformSecurityAPI")) {
            if (node.isValueless()) {
                return "" + usePlatformSecurityApi;
            }
            setUsePlatformSecurityApi(node.asBoolean());
        } else if (node.matchesKey("UseInternalSecurityAPI") || node.matchesKey("UseManagedSecurityAPI")) {
            if (node.isValueless()) {
                return "" + (!usePlatformSecurityApi);
            }
            setUsePlatformSecurityApi(!node.asBoolean());
        } else if (node.matchesKey("UseFIPSCompliantAPI")) {
            if (node.isValueless()) {
                return "" + useFipsCompliantApi;
            }
            useFipsCompliantApi = node.asBoolean();
            // The provider factory is updated as well, so its default follows the new flag.
            CryptoProviderFactory.setDefaultFlag(useFipsCompliantApi);
        } else if (node.matchesKey("CryptoProvider")) {
            if (node.isValueless()) {
                return CryptoProviderFactory.getDefaultProvider().getProviderName();
            }
            CryptoProviderFactory.setDefaultProvider((Object) node.getValue());
        } else if (node.matchesKey("charset") || node.matchesKey("encoding")) {
            if (node.isValueless()) {
                return getEncoding();
            }
            setCharset(node.getValueText());
        } else if (node.matchesKey("charsetmode")) {
            if (node.isValueless()) {
                return "" + getCharsetMode();
            }
            setCharsetMode(node.asInt());
        } else {
            // Unrecognized keys fail with code 202 instead of being ignored.
            throw new EncodingException(202, "Unknown config property name \"" + node.getKey() + "\".");
        }
        return "";
    }

    public String getProperty(String name) throws EncodingException {
        // Wraps the name in a ConfigEntry4 and goes through the same key matching as
        // getConfigProperty.
        return getConfigProperty(new ConfigEntry4(name));
    }

    public void logEvent(int eventType, String msg) {
    }

    public int measureLength(String str) {
        return str.length();
    }

    public int compareStrings(String a, String b) {
        return a.compareTo(b);
    }

    /** Raised by a wrapper while it loads the defaults, lowered afterwards. */
    public boolean initializing = false;
}
