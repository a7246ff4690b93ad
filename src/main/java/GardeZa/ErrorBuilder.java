package GardeZa;

/**
 * Raises the errors of the JWT builder through ErrorMessages.
 */
public class ErrorBuilder
{
	public static ApiException2 create(String source, String message, Object... args) { return ErrorMessages.createException(source, message, args); }
}
