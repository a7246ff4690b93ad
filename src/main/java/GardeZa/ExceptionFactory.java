package GardeZa;

/**
 * The messages of the OAuth and request signing clients; they are formatted and raised through
 * ErrorMessages.
 */
public class ExceptionFactory
{
	public static String format(String message, Object... args) { return ErrorMessages.format(message, args); }
	public static String localize(String message) { return format(message); }
	public static ApiException2 create(String source, String message, Object... args) { return ErrorMessages.createException(source, message, args); }
}
