package GardeZa;

/**
 * A class containing the names and characters of reserved delimiters.
 */
class Delimiters {
	/**
	 * Brackets, semicolon and hash are Strings, while equals and colon are chars for character
	 * comparisons.
	 */
	public static final String openBracket = "[";
	public static final String closeBracket = "]";
	public static final String semicolon = ";";
	public static final String hash = "#";

	public static final char equalsSign = '=';
	public static final char colon = ':';
}
