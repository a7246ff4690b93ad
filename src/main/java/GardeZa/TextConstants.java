/*
 * Shared byte and text constants: empty arrays, single control and space bytes, line-end
 * sequences, and values read from system properties at class load.
 */
package GardeZa;

import java.io.File;

public class TextConstants {
    public static final byte[] EMPTY_BYTES = new byte[0];
    public static final char[] EMPTY_CHARS = new char[0];

    public static final byte[] CR_BYTES = new byte[]{0xD};
    public static final byte[] LF_BYTES = new byte[]{0xA};
    public static final byte[] SPACE_BYTES = new byte[]{0x20};
    public static final byte[] TAB_BYTES = new byte[]{0x9};
    public static final byte[] CRLF_BYTES = new byte[]{0xD, 0xA};
    public static final byte[] DOUBLE_CRLF_BYTES = new byte[]{0xD, 0xA, 0xD, 0xA};


    /**
     * Declared before LINE_SEPARATOR_BYTES because static fields initialize in text order; if
     * swapped, toBytes would receive null.
     */
    public static final String LINE_SEPARATOR = readLineSeparator();
    public static final byte[] LINE_SEPARATOR_BYTES = ByteUtil2.toBytes(LINE_SEPARATOR);

    public static final String FILE_SEPARATOR = File.separator;

    public static final String JDK_VERSION_NAME = readJdkVersion();

    public static String readJdkVersion() {
        //use the part of the java version after the first dot
        String ver = System.getProperty("java.version", "1.1");
        // Example: "1.8.0" gives "JDK8.0". A version with no dot stays whole, so "17" gives
        // "JDK17", since indexOf returns -1.
        ver = ver.substring(ver.indexOf(".") + 1);
        return "JDK" + ver;
    }

    public static String readLineSeparator() {
        return System.getProperty("line.separator", "\r\n");
    }
}
