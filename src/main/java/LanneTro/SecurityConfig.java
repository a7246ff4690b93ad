/*
 * Gathers shared constants and per-instance settings. A static initializer detects the Dalvik VM,
 * which turns the platform security API off, and fills the line-ending byte arrays. Instances
 * carry a required lock object, a charset setting held by an ObjectFormatter, and deferred errors
 * that setPendingError stores and throwPendingErrors rethrows. processProperty dispatches named
 * settings for reading or writing, and the remaining methods are string comparison and parsing
 * helpers.
 */
package LanneTro;

import java.io.File;
import java.util.Locale;

public class SecurityConfig {

  public static final int CODE_0 = 0;
  public static final int CODE_508 = 508;
  public static final int CODE_201 = 201;
  public static final int CODE_202 = 202;
  public static final int CODE_285 = 285;

  public static final int CODE_301 = 301;
  public static final int CODE_303 = 303;
  public static final int CODE_304 = 304;
  public static final int CODE_305 = 305;
  public static final int CODE_306 = 306;
  public static final int CODE_699 = 699;
  public static final int CODE_700 = 700;
  /* Platform security API functionality is unavailable on the current platform. */
  public static final int CODE_702 = 702;
  public static final int CODE_NEG_1 = -1;
  protected static final int BUFFER_SIZE_64K = 0x10000;
  protected static final int BUFFER_SIZE_1M = 0x100000;
  protected static final int BUFFER_SIZE_256K = 0x40000;
  protected static final int BUFFER_SIZE_64K_ALT = 0x10000;
  protected static final int BUFFER_SIZE_16K = 0x4000;
  public static final byte[] EMPTY_BYTES = new byte[]{};
  public static final char[] EMPTY_CHARS = new char[]{};// zero-length character array
  public static final String EMPTY_STRING = "";
  public static final int CR_CODE = 0x000D;
  public static final int LF_CODE = 0x000A;
  public static final String CR_STRING = "\r";
  public static final String LF_STRING = "\n";
  public static final String CRLF_STRING = "\r\n";
  public static final String COLON = ":";
  public static final int VALUE_1 = 1;
  public static final int VALUE_2 = 2;
  public static final int VALUE_3 = 3;
  public static final int OPTION_0 = 0;
  public static final int OPTION_1 = 1;
  public static final int OPTION_2 = 2;
  public static final int OPTION_3 = 3;
  public static final int MODE_0 = 0;
  public static final int MODE_1 = 1;
  public static final int MODE_2 = 2;
  public static final int MODE_3 = 3;
  public static final int DEFAULT_MODE = MODE_0;
  /**
   * Filled in the static initializer: CR_BYTES holds CR, LF_BYTES holds LF, CRLF_BYTES holds CR
   * then LF, and DOUBLE_CRLF_BYTES holds two CRLF pairs.
   */
  public static final byte[] CR_BYTES = new byte[1];
  public static final byte[] LF_BYTES = new byte[1];
  public static final byte[] CRLF_BYTES = new byte[2];
  public static final byte[] DOUBLE_CRLF_BYTES = new byte[4];
  public static final String LINE_SEPARATOR; // System.getProperty("line.separator", "\r\n")
  public static final byte[] LINE_SEPARATOR_BYTES; // bytes of LINE_SEPARATOR
  public static final String FILE_SEPARATOR;

  public boolean enabled = false;
  protected ObjectFormatter formatter = new ObjectFormatter(false);
  /**
   * First deferred error; later ones are dropped until it is thrown or cleared.
   */
  protected ServiceException lastError = null;
  /**
   * Secondary error, thrown only when no lastError is waiting.
   */
  protected ServiceException pendingError = null;
  protected boolean started = false;
  /**
   * Lock for the error fields; setSyncObject keeps it non-null after construction.
   */
  protected Object syncObject = null;
  protected boolean forceSecurityApi = false;

  public static boolean isAndroidPlatform() {
    return android;
  }
  /**
   * Specifies whether to use the security libraries of the
   * runtime platform. The default setting is true, except on
   * the Android platform, where enabling it is not supported.
   */
  public static void setUsePlatformSecurityApi(boolean use) {
    // Turning the API off is always accepted; turning it on fails with code 702 only on Android.
    if (use) {
      String str = "The 'UsePlatformSecurityAPI' functionality is unavailable in current platform.";
      if (SecurityConfig.isAndroidPlatform()) {
        throw new ServiceException(702, str);
      }
    }
    usePlatformSecurityApi = use;
  }
  /**
   * Set once by the static initializer from the VM name.
   */
  private static boolean android = false;
  public static boolean usePlatformSecurityApi = true;
  public static boolean useFipsCompliant = false;

  static {
    // A VM named Dalvik, in any case, marks the platform as Android and starts with the platform
    // API off.
    String name = System.getProperty("java.vm.name");
    if (name != null && name.equalsIgnoreCase("Dalvik")) {
      android = true;
      usePlatformSecurityApi = false;
    }
    {
      // The FIPS flag always starts false, whatever the platform.
      SecurityConfig.useFipsCompliant = false;
    }
    CR_BYTES[0] = (byte) CR_CODE;
    LF_BYTES[0] = (byte) LF_CODE;
    CRLF_BYTES[0] = (byte) CR_CODE;
    CRLF_BYTES[1] = (byte) LF_CODE;
    DOUBLE_CRLF_BYTES[0] = (byte) CR_CODE;
    DOUBLE_CRLF_BYTES[1] = (byte) LF_CODE;
    DOUBLE_CRLF_BYTES[2] = (byte) CR_CODE;
    DOUBLE_CRLF_BYTES[3] = (byte) LF_CODE;
    LINE_SEPARATOR = System.getProperty("line.separator","\r\n");
    LINE_SEPARATOR_BYTES = ArrayUtils2.getBytes(LINE_SEPARATOR);
    FILE_SEPARATOR = File.separator;
  }

  public void setForceSecurityApi(boolean value) {
    forceSecurityApi = value;
  }

  /**
   * Returns true if the internal security implementation is forced,
   * or if the platform security API is turned off outside Android.
   */
  public boolean usesPlatformSecurity() {
    // Parses as forceSecurityApi || (!usePlatformSecurityApi && !android). For example, with force
    // off and the API off, the result is true on a desktop VM and false on Android.
    return forceSecurityApi || !usePlatformSecurityApi && !isAndroidPlatform();
  }

  protected SecurityConfig(Object sync) {
    // A null lock fails construction with code 202; the charset mode then comes from the default
    // locale.
    this.setSyncObject(sync);
    setCharsetMode(detectLocaleMode());
  }

  public void toggleFinished() {
    try {
      // onToggle sees true only on the first call; started is set in finally, so a throwing
      // handler still counts as the first call.
      onToggle(!started);
    } finally {
      started = true;
    }
  }

  public void onToggle(boolean flag) {
  }

  public Object getSyncObject() {
    return syncObject;
  }

  public void setSyncObject(Object value) {
    if (value == null) {
      throw new ServiceException(CODE_202, "Synchronization object cannot be null.");
    }
    syncObject = value;
  }

  protected int detectLocaleMode() {
    Locale local = Locale.getDefault();
    // Locale.equals is exact: ja_JP or plain ja gives mode 1, while any other locale, such as ja
    // with another country, gives 0.
    if (local.equals(Locale.JAPAN) || local.equals(Locale.JAPANESE)) {
      return OPTION_1;
    }
    return OPTION_0;
  }

  public void setSecurityOverride(boolean flag) throws ServiceException {
  }

  public boolean isLocked() {
    return false;
  }

  public void setCharsetMode(int value) {
    formatter.setCharsetMode(value);
  }

  public int getCharsetMode() {
    return formatter.getCharsetMode();
  }

  public void setCharset(String value) {
    formatter.setCharset(value);
  }

  public String getCharset() {
    return formatter.getCharset();
  }

  public void setPendingError(Exception ex) {
    synchronized (syncObject) {
      // A null argument clears the stored error; otherwise only the first error is kept, and
      // non-ServiceException causes are wrapped.
      if (ex == null) {
        lastError = null;
      } else if (lastError == null) {
        lastError = (ex instanceof ServiceException) ? (ServiceException) ex : new ServiceException(ex);
      }
    }
  }

  protected ServiceException getLastError() {
    return lastError;
  }

  protected void throwPendingErrors() throws ServiceException {
    synchronized (syncObject) {
      if (lastError != null) {
        // lastError is cleared in finally as it is thrown, so it is reported once. pendingError is
        // only reached on a call where no lastError waits, so each call throws at most one error.
        try {
          throw lastError;
        } finally {
          lastError = null;
        }
      }
      if (pendingError != null) {
        ServiceException ex = pendingError;
        pendingError = null;
        throw ex;
      }
    }
  }

  public void setSecondaryError(ServiceException e) {
    pendingError = e;
  }

  protected String processProperty(ConfigOption p) throws ServiceException {
    // Each branch either reads the setting and returns it as text, when the option carries no
    // value, or writes it and falls through to return an empty string. The Internal and Managed
    // names are the inverse of the platform flag.
    if (p.matchesName("UsePlatformSecurityAPI")) {
      if (p.isValueless()) {
        return EMPTY_STRING + usePlatformSecurityApi;
      }
      setUsePlatformSecurityApi(p.getBoolean());
    } else if (p.matchesName("UseInternalSecurityAPI") || p.matchesName("UseManagedSecurityAPI")) {
      if (p.isValueless()) {
        return EMPTY_STRING + !usePlatformSecurityApi;
      }
      setUsePlatformSecurityApi(!p.getBoolean());
    } else if (p.matchesName("UseFIPSCompliantAPI")) {
      if (p.isValueless()) {
        return EMPTY_STRING + useFipsCompliant;
      }
      useFipsCompliant = p.getBoolean();
      // Keeps the provider factory's default flag in step with the FIPS setting.
      CryptoProviderFactory.setDefaultFlag(useFipsCompliant);
    } else if (p.matchesName("CryptoProvider")) {
      if (p.isValueless()) {
        return CryptoProviderFactory.getDefaultProvider().getProviderName();
      }
      CryptoProviderFactory.setDefaultProvider((Object) p.getValue());
    } else if (p.matchesName("charset") || p.matchesName("encoding")) {
      if (p.isValueless()) {
        return getCharset();
      }
      setCharset(p.getRawValue());
    } else if (p.matchesName("charsetmode")) {
      if (p.isValueless()) {
        return EMPTY_STRING + getCharsetMode();
      }
      setCharsetMode(p.getInteger());
    } else {
      // Unknown names fail with code 202 rather than being ignored.
      throw new ServiceException(CODE_202, "Unknown config property name \"" + p.getName() + "\".");
    }
    return EMPTY_STRING;
  }

  public String getConfigValue(String name) throws ServiceException {
    // The name becomes a ConfigOption, so whether this reads or writes depends on whether that
    // option carries a value.
    return processProperty(new ConfigOption(name));
  }

  /**
   * Reports the given error through onError, or code 0 with "OK"
   * when the error is null.
   */
  public void reportError(ConfigException e) {
    if (e != null) {
      onError(e.getCode(), e.getMessage());
    } else {
      onError(0, "OK");
    }
  }

  /**
   * Called for each reported error; does nothing by default.
   */
  public void onError(int error, String text) {
  }

  public int lengthOf(final String input) {
    return input.length();
  }

  public int compareCase(final String a, final String b) {
    return a.compareTo(b);
  }

  /**
   * Both strings are lower-cased with the default locale before the ordinary compareTo.
   */
  public int compareIgnoreCase(final String lowerA, final String lowerB) {
    return compareCase(lowerA.toLowerCase(), lowerB.toLowerCase());
  }

  public int compareIgnoreCasePrefix(final String a, final String b, int len) {
    // Each string is cut to at most len characters before comparing: with a "ABCdef", b "abcxyz"
    // and len 3, both become "abc" and the result is 0.
    int start = Math.min(a.length(), len);
    int end = Math.min(b.length(), len);
    return compareCase(ArrayUtils2.substring(a.toLowerCase(), 0, start), ArrayUtils2.substring(b.toLowerCase(), 0, end));
  }

  public int comparePrefix(final String a, final String b, int len) {
    // Same cut as the case-insensitive prefix compare but without lower-casing, so "ABCdef" and
    // "abcxyz" with len 3 compare as unequal.
    int start = Math.min(a.length(), len);
    int end = Math.min(b.length(), len);
    return compareCase(ArrayUtils2.substring(a, 0, start), ArrayUtils2.substring(b, 0, end));
  }
  /**
   * Null or empty input returns 0; otherwise the optional sign and the digits after it are parsed,
   * so "-42abc" gives -42 and "+7x" gives 7.
   */
  public int parseIntSafe(String t) {
    int a = 0, b = 0;
    if (t == null || 0 == t.length()) {
      return 0;
    }
    if ('-' == ((t.charAt(0)))) {
      a = 1;
    } else if ('+' == (t.charAt(0))) {
      a = 1;
    }
    // b stops at the first non-digit; a leading minus is then put back into the slice, while a
    // plus is left out.
    for (b = a; b < t.length() && t.charAt(b) >= '0' && t.charAt(b) <= '9'; ++b);
    try {
      if ('-' == ((t.charAt(0)))) {
        a -= 1;
      }
      // Any parse failure returns 0: no digits, as in "abc" or "-", or a value beyond int range.
      return Integer.parseInt(ArrayUtils2.substring(t, a, b));
    } catch (Exception e) {
    }
    return 0;
  }
  public int parseInt(String t) {
    return parseIntSafe(t);
  }

  public static String toBooleanString(boolean value) {
    // Gives "1" for true and "0" for false.
    return value ? SecurityConfig.OPTION_1 + SecurityConfig.EMPTY_STRING : SecurityConfig.OPTION_0 + SecurityConfig.EMPTY_STRING;
  }

  public static String intToString(int value) {
    return value + SecurityConfig.EMPTY_STRING;
  }

  public static String identityString(String value) {
    return value;
  }
}
