package GardeZa;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.prefs.Preferences;

/**
 * Reads string values from the Windows registry through private methods of the JDK Preferences
 * class, which a static block finds by reflection. readValue picks the system or user root by
 * hkey. readStringValue opens the key, queries the value and closes the key. When the query gives
 * nothing, it falls back to running reg query and parsing the output, which StreamCollector drains
 * on its own thread.
 */
public class RegistryAccess {
    private static Preferences userPrefs = Preferences.userRoot();
    private static Preferences systemPrefs = Preferences.systemRoot();
    /**
     * Runtime class of the user root. All the private methods below are looked up on it, so they
     * are found only when that class declares them.
     */
    private static Class<? extends Preferences> prefsClass = userPrefs.getClass();
    private static Method openKeyMethod = null;
    private static Method closeKeyMethod = null;
    private static Method queryValueMethod = null;
    private static Method enumValueMethod = null;
    private static Method queryInfoMethod = null;
    private static Method enumKeyMethod = null;
    private static Method createKeyMethod = null;
    private static Method setValueMethod = null;
    private static Method deleteKeyMethod = null;
    private static Method deleteValueMethod = null;
    
    private RegistryAccess() {
    }
    
    static {
        // Lookup failures are ignored, which leaves the remaining Method fields null. A later call
        // through a null Method throws inside readStringValue and comes out as a
        // ProtocolException.
        try {
            (openKeyMethod = prefsClass.getDeclaredMethod("WindowsRegOpenKey", new Class[] { Integer.TYPE, byte[].class, Integer.TYPE })).setAccessible(true);
            (closeKeyMethod = prefsClass.getDeclaredMethod("WindowsRegCloseKey", new Class[] { Integer.TYPE })).setAccessible(true);
            (queryValueMethod = prefsClass.getDeclaredMethod("WindowsRegQueryValueEx", new Class[] { Integer.TYPE, byte[].class })).setAccessible(true);
            (enumValueMethod = prefsClass.getDeclaredMethod("WindowsRegEnumValue", new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE })).setAccessible(true);
            (queryInfoMethod = prefsClass.getDeclaredMethod("WindowsRegQueryInfoKey1", new Class[] { Integer.TYPE })).setAccessible(true);
            (enumKeyMethod = prefsClass.getDeclaredMethod("WindowsRegEnumKeyEx", new Class[] { Integer.TYPE, Integer.TYPE, Integer.TYPE })).setAccessible(true);
            (createKeyMethod = prefsClass.getDeclaredMethod("WindowsRegCreateKeyEx", new Class[] { Integer.TYPE, byte[].class })).setAccessible(true);
            (setValueMethod = prefsClass.getDeclaredMethod("WindowsRegSetValueEx", new Class[] { Integer.TYPE, byte[].class, byte[].class })).setAccessible(true);
            (deleteValueMethod = prefsClass.getDeclaredMethod("WindowsRegDeleteValue", new Class[] { Integer.TYPE, byte[].class })).setAccessible(true);
            (deleteKeyMethod = prefsClass.getDeclaredMethod("WindowsRegDeleteKey", new Class[] { Integer.TYPE, byte[].class })).setAccessible(true);
        }
        catch (Exception ex) {}
    }
    
    public static String readValue(final int hkey, final String key, final String value) throws ProtocolException {
        // -2147483646 reads through the system root and -2147483647 through the user root;
        // queryViaRegCommand names these HKEY_LOCAL_MACHINE and HKEY_CURRENT_USER. Any other hkey
        // is rejected.
        if (hkey == -2147483646) {
            return readStringValue(RegistryAccess.systemPrefs, hkey, key, value);
        }
        if (hkey == -2147483647) {
            return readStringValue(RegistryAccess.userPrefs, hkey, key, value);
        }
        throw new ProtocolException(0, "Registry is not supported. (hkey=" + hkey + ")");
    }
    
    private static String readStringValue(final Preferences root, final int hkey, final String key, final String value) throws ProtocolException {
        try {
            int[] retval = null;
            // The open call returns a handle in retval[0] and a status in retval[1], and a nonzero
            // status returns null without querying. 131097 is the access mask passed to the open
            // call.
            retval = (int[])RegistryAccess.openKeyMethod.invoke(root, new Integer(hkey), toCBytes(key), new Integer(131097));
            if (retval[1] != 0) {
                return null;
            }
            byte[] valb = null;
            valb = (byte[])RegistryAccess.queryValueMethod.invoke(root, new Integer(retval[0]), toCBytes(value));
            RegistryAccess.closeKeyMethod.invoke(root, new Integer(retval[0]));
            if (valb != null) {
                // The bytes are decoded with the platform charset and then trimmed. trim also
                // removes the trailing NUL byte, because that char is below a space.
                return new String(valb).trim();
            }
            // A null result from the native query falls back to the reg command, which is given
            // the original hkey, key and value.
            return queryViaRegCommand(hkey, key, value);
        }
        catch (Exception ex) {
            throw new ProtocolException(0, "Failed to readString. (" + ex.getMessage() + ")");
        }
    }
    
    private static byte[] toCBytes(final String s) {
        // Builds a NUL-terminated array by casting each char to a byte, so "abc" becomes four
        // bytes ending in 0. Chars above 0xFF keep only their low byte.
        byte[] result = new byte[s.length() + 1];
        for (int i = 0; i < s.length(); ++i) {
            result[i] = (byte)s.charAt(i);
        }
        result[s.length()] = 0;
        return result;
    }
    
    private static final String queryViaRegCommand(int hkey, String key, final String value) {
        if (hkey == -2147483647) {
            key = "HKEY_CURRENT_USER\\" + key;
        }
        if (hkey == -2147483646) {
            key = "HKEY_LOCAL_MACHINE\\" + key;
        }
        try {
            // The output is collected on a separate thread while waitFor blocks, and join makes
            // sure all of it has been read before parsing starts.
            final Process process = Runtime.getRuntime().exec("reg query \"" + key + "\" /v " + value);
            final StreamCollector sc = new StreamCollector(process.getInputStream());
            sc.start();
            process.waitFor();
            sc.join();
            try {
                final String output = sc.getOutput();
                // The type is the token that starts at the first REG_, and the data is everything
                // after that token, trimmed. A line like "Ver    REG_DWORD    0x1f" gives type
                // REG_DWORD and data 0x1f, which is returned as "31".
                final int p1 = output.indexOf("REG_");
                // No type marker, or one at position 0, yields an empty string, as does a type
                // token with no space after it.
                if (p1 <= 0) {
                    return "";
                }
                final int p2 = output.indexOf(" ", p1);
                if (p2 <= 0) {
                    return "";
                }
                final String type = output.substring(p1, p2).trim();
                final String data = output.substring(p2).trim();
                if (type.equals("REG_DWORD")) {
                    if (data.startsWith("0x") || data.startsWith("0X")) {
                        final String hex = data.substring(2);
                        // The hex is parsed as a long and then narrowed to int, so 0xffffffff
                        // comes back as "-1".
                        final int ih = (int) Long.parseLong(hex, 16);
                        return "" + ih;
                    }
                }
                return data;
            }
            catch (Exception ex2) {
                // A parsing failure returns a single space, while a failure to run the command
                // returns null. Besides data, callers can therefore get "", " " or null.
                return " ";
            }
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    /**
     * Copies a stream into a StringWriter until end of stream. A read error simply ends the copy,
     * keeping whatever was read so far.
     */
    static class StreamCollector extends Thread
    {
        private InputStream input;
        private StringWriter buffer;
        
        public StreamCollector(final InputStream in) {
            this.buffer = new StringWriter();
            this.input = in;
        }
        
        @Override
        public void run() {
            try {
                while (true) {
                    // Each byte read is stored as the char with the same value (0–255), so the
                    // output is not decoded with any charset.
                    final int c = this.input.read();
                    if (c == -1) {
                        break;
                    }
                    this.buffer.write(c);
                }
            }
            catch (Exception ex) {}
        }
        
        public String getOutput() {
            return this.buffer.toString();
        }
    }
}
