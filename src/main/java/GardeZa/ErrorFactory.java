package GardeZa;

/**
 * The messages of the scalar functions; they are formatted and raised through ErrorMessages.
 */
public class ErrorFactory
{
	public static String message(String message) { return ErrorMessages.format(message); }
	public static ApiException2 createException(String source, String message, Object... args) { return ErrorMessages.createException(source, message, args); }
	public static ApiException2 create(String source, String message, Object... args) { return createException(source, message, args); }
	public static ApiException2 createError(String source, String message, Object... args) { return createException(source, message, args); }
}
