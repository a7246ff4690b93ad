/*
 * Shared character, byte and string constants for line endings, spaces, tabs and colons, plus the
 * platform's file and line separators and a short Java version label computed once when the class
 * loads.
 */
package GardeZa;

import java.io.File;

public class Separators
{
	public final static byte[] EMPTY_BYTES = new byte[0];
	public final static char[] EMPTY_CHARS = new char[0];
	public final static String EMPTY_STRING = "";

	public final static char CR_CHAR = 0x0D;
	public final static char LF_CHAR = 0x0A;
	public final static char SPACE_CHAR = 0x20;
	public final static char TAB_CHAR = 0x09;
	public final static char COLON_CHAR = 0x3A;

	public final static byte CR_BYTE = 0x0D;
	public final static byte LF_BYTE = 0x0A;
	public final static byte SPACE_BYTE = 0x20;
	public final static byte TAB_BYTE = 0x09;
	public final static byte COLON_BYTE = 0x3A;

	public final static String CR_STRING = "\r";
	public final static String LF_STRING = "\n";
	public final static String COLON_STRING = ":";
	public final static String CRLF_STRING = "\r\n";

	public final static byte[] CR_BYTES = { CR_BYTE };
	public final static byte[] LF_BYTES = { LF_BYTE };
	public final static byte[] SPACE_BYTES = { SPACE_BYTE };
	public final static byte[] TAB_BYTES = { TAB_BYTE };
	public final static byte[] CRLF_BYTES = { CR_BYTE, LF_BYTE };
	public final static byte[] CRLF2_BYTES = { CR_BYTE, LF_BYTE, CR_BYTE, LF_BYTE };

	public final static String FILE_SEPARATOR = File.separator;
	public final static String LINE_SEPARATOR = lineSeparator();
	/**
	 * Must stay below LINE_SEPARATOR: static fields initialize in textual order, so moving it
	 * above would see LINE_SEPARATOR still null.
	 */
	public final static byte[] LINE_SEPARATOR_BYTES = ByteUtil.toBytes(LINE_SEPARATOR);
	public final static String PLATFORM_NAME = javaVersionName();

	public static String lineSeparator()
	{
		// Falls back to CRLF when the property is absent.
		return System.getProperty("line.separator", CRLF_STRING);
	}

	public static String javaVersionName()
	{
		String version = System.getProperty("java.version", "1.1");
		// Drops everything through the first dot, so 1.8.0_292 gives JDK8.0_292, 17.0.2 gives
		// JDK0.2, and a dotless 21 gives JDK21 because indexOf returns -1.
		return "JDK" + version.substring(version.indexOf(".") + 1);
	}

	public static String platformName()
	{
		return "Java";
	}
}
