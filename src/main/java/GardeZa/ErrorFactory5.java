package GardeZa;

/**
 * The messages of the JDBC layer (statements, result sets, the statement cache); they are
 * formatted and raised through ErrorMessages.
 */
public class ErrorFactory5
{
	public static String format(String message, Object... args) { return ErrorMessages.format(message, args); }
	public static String message(String message) { return ErrorMessages.format(message); }
	public static String getMessage(String message) { return ErrorMessages.format(message); }
	public static ApiException2 create(String source, String message, Object... args) { return ErrorMessages.createException(source, message, args); }
}
