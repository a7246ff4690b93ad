package LanneTro;

import java.io.File;

/**
 * System constants used across the whole code base.
 */
public class SystemConstants
{
	/**
	 * Common empty byte array.
	 */
	public static final byte[] EMPTY_BYTES   = {};

	/**
	 * Common empty character array.
	 */
	public static final char[] EMPTY_CHARS   = {};

	/**
	 * Standard array of bytes encoding the '\r' character.
	 */
	public static final byte[] CR_BYTES = { 13 };

	/**
	 * Standard array of bytes encoding the '\n' character.
	 */
	public static final byte[] LF_BYTES = { 10 };

	/**
	 * Standard array of bytes encoding the ' ' character.
	 */
	public static final byte[] SPACE_BYTES = { 32 };

	/**
	 * Standard array of bytes encoding the '\t' character.
	 */
	public static final byte[] TAB_BYTES = { 9 };

	/**
	 * Standard array of bytes encoding the "\r\n" sequence.
	 */
	public static final byte[] CRLF_BYTES = { 13, 10 };

	/**
	 * Standard array of bytes encoding the two "\r\n" sequence.
	 */
	public static final byte[] DOUBLE_CRLF_BYTES = { 13, 10, 13, 10 };

	/**
	 * The OS dependent file separator (as a string).
	 */
	public static final String FILE_SEPARATOR = File.separator;


	/**
	 * The OS dependent line separator (as a string).
	 */
	public static final String LINE_SEPARATOR = lineSeparator();


	/**
	 * The OS dependent line separator (as a byte array).
	 */
	public static final byte[] LINE_SEPARATOR_BYTES = ByteUtils.toBytes(SystemConstants.LINE_SEPARATOR);


	/**
	 * The JDK version tag: "JDK" followed by the part of the java version after the first dot.
	 */
	public static final String JAVA_VERSION_TAG = javaVersionTag();


	/**
	 * Retrieves the OS dependent line separator.
	 *
	 * @return line separator as a string.
	 */
	public static String lineSeparator()
	{
		String result;

		// Falls back to CRLF when the property is absent.
		result = System.getProperty("line.separator", "\r\n");
		return result;
	}


	/**
	 * Retrieves the JDK version tag.
	 *
	 * @return JDK version tag as a string.
	 */
	public static String javaVersionTag()
	{
		String token;
		String version;
		String result;

		token   = ".";
		// Falls back to "1.1" when the property is absent.
		version = System.getProperty("java.version", "1.1");
		// Keeps everything after the first dot: "1.8.0_292" gives "JDK8.0_292". With no dot,
		// indexOf is -1, so the whole string is kept: "17" gives "JDK17".
		result  = "JDK" + version.substring(version.indexOf(token) + 1);
		return result;
	}
}
