/*
 * Shared byte and string constants for line endings and whitespace, plus the platform line
 * separator and a short tag built from the Java version.
 */
package GardeZa;

import java.io.File;

public class LineConstants
{

    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final char[] EMPTY_CHARS = new char[0];

    public static final byte[] CR_BYTES = new byte[] { 0x0D };
    public static final byte[] LF_BYTES = new byte[] { 0x0A };
    public static final byte[] SPACE_BYTES = new byte[] { 0x20 };
    public static final byte[] TAB_BYTES = new byte[] { 0x09 };
    public static final byte[] CRLF_BYTES = new byte[] { 0x0D, 0x0A };
    public static final byte[] DOUBLE_CRLF_BYTES = new byte[]
    {
        0x0D, 0x0A, 0x0D, 0x0A
    };

    public static final String FILE_SEPARATOR = File.separator;

    public static final String LINE_SEPARATOR = lineSeparator();
    public static final byte[] LINE_SEPARATOR_BYTES = StringUtil4.encode(LINE_SEPARATOR);

    public static final String JDK_VERSION_TAG = jdkVersionTag();

    public static String lineSeparator()
    {
        // Falls back to CRLF when the line.separator property is unset.
        return System.getProperty("line.separator", "\r\n");
    }

    public static String jdkVersionTag()
    {
        String ver;
        int index;

        ver = System.getProperty("java.version", "1.1");
        index = ver.indexOf(".");
        // Keeps the text after the first dot: "1.8.0" gives "JDK8.0". A version without a dot,
        // such as "17", gives "JDK17", because indexOf returns -1.
        return "JDK" + ver.substring(index + 1);
    }

}
