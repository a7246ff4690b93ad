package GardeZa;

/**
 * Describes caught exceptions and raises function errors through ErrorMessages.
 */
public class ExceptionUtil
{
	public static String describe(Exception e) { return ExceptionMessage.messageOf(e); }
	public static ApiException2 createException(String source, String message, Object... args) { return ErrorMessages.createException(source, message, args); }
	public static ApiException2 newException(String source, String message, Object... args) { return createException(source, message, args); }
}
