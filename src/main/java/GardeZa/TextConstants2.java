/*
 * Static byte and string constants: single-byte CR, LF, space and tab, CRLF pairs, the line and
 * file separators, and a JDK tag derived from java.version.
 */
package GardeZa;

public class TextConstants2
{
    public final static byte[] emptyBytes = new byte[0];
    public final static char[] emptyChars = new char[0];
    public final static byte[] crBytes = new byte[1];
    public final static byte[] lfBytes = new byte[1];
    public final static byte[] spaceBytes = new byte[1];
    public final static byte[] tabBytes = new byte[1];
    public final static byte[] crlfBytes = new byte[2];
    public final static byte[] doubleCrlfBytes = new byte[4];

    public final static String lineSeparator = computeLineSeparator();
    public final static byte[] lineSeparatorBytes = ByteUtils.toBytes(lineSeparator);
    public final static String fileSeparator = java.io.File.separator;
    public final static String jdkVersionString = computeJdkVersion();

    static
    {
        crBytes[0] = 13;
        lfBytes[0] = 10;
        spaceBytes[0] = 32;
        tabBytes[0] = 9;

        crlfBytes[0] = 13;
        crlfBytes[1] = 10;

        doubleCrlfBytes[0] = 13;
        doubleCrlfBytes[1] = 10;
        doubleCrlfBytes[2] = 13;
        doubleCrlfBytes[3] = 10;
    }

    public static String computeLineSeparator()
    {
        // Falls back to "\r\n" when the property is absent.
        return System.getProperty("line.separator", "\r\n");
    }

    public static String computeJdkVersion()
    {
        // Keeps everything after the first dot: "1.8.0" gives index 1 and "JDK8.0"; the default
        // "1.1" gives "JDK1".
        String sysProp = System.getProperty("java.version", "1.1");
        int start = sysProp.indexOf(".");
        String ret = "JDK" + sysProp.substring(start + 1);

        return ret;
    }
}
