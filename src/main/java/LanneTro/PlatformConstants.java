/*
 * Holds shared empty arrays, the CR, LF, space, tab and colon characters as char, byte, string and
 * byte-array constants, and the platform's file and line separators plus a short JDK tag, all
 * computed once when the class loads.
 */
package LanneTro;

import java.io.File;

public class PlatformConstants
{
	public static final byte [] EMPTY_BYTES = new byte[0];
	public static final char []	EMPTY_CHARS = new char[0];
	public static final String			EMPTY_STRING = "";

	public static final char CR_CHAR = '\r';
	public static final char LF_CHAR = '\n';
	public static final char SPACE_CHAR = ' ';
	public static final char TAB_CHAR = '\t';
	public static final char COLON_CHAR = ':';
	
	public static final byte CR_BYTE = (byte) CR_CHAR;
	public static final byte LF_BYTE = (byte) LF_CHAR;
	public static final byte SPACE_BYTE = (byte) SPACE_CHAR;
	public static final byte TAB_BYTE = (byte) TAB_CHAR;
	public static final byte COLON_BYTE = (byte) COLON_CHAR;
	
	public static final String CR_STRING = "\r";
	public static final String LF_STRING = "\n";
	public static final String COLON_STRING = ":";
	public static final String CRLF_STRING = "\r\n";
	
	public static final byte [] CR_BYTES = { CR_BYTE };
	public static final byte [] LF_BYTES = { LF_BYTE };
	public static final byte [] SPACE_BYTES = { SPACE_BYTE };
	public static final byte [] TAB_BYTES = { TAB_BYTE };
	
	public static final byte [] CRLF_BYTES = { CR_BYTE, LF_BYTE };
	public static final byte [] CRLF_CRLF_BYTES = { CR_BYTE, LF_BYTE, CR_BYTE, LF_BYTE };
	
	public static final String FILE_SEPARATOR = File.separator;
	public static final String LINE_SEPARATOR = lineSeparator();
	/**
	 * Static fields initialize in declaration order, so LINE_SEPARATOR is already set here; placed
	 * above it, this line would convert null.
	 */
	public static final byte [] LINE_SEPARATOR_BYTES = StringUtil4.toBytes(PlatformConstants.LINE_SEPARATOR);
	
	public static final String JDK_VERSION = jdkVersion();
	
	public static String lineSeparator()
	{
		// Falls back to CRLF when the line.separator property is absent.
		return System.getProperty("line.separator", CRLF_STRING);
	}
	
	public static String jdkVersion()
	{
		String version = System.getProperty("java.version", "1.1");
	
		// Drops everything up to the first dot: "1.8.0" gives JDK8.0, and "17", having no dot,
		// gives indexOf -1 and so JDK17.
		return "JDK" + version.substring(version.indexOf(".")+1);
	}
	
	public static String platformName()
	{
		return "Java";
	}
	
}
