package GardeZa;

/**
 * The messages of the remoting server; they are looked up and raised through MessageBundle2.
 */
public class ErrorText
{
	public static String format(String message, Object... args) { return MessageBundle2.format(message, args); }
	public static String message(String message, Object... args) { return format(message, args); }
	public static ApiException2 createException(String source, String message, Object... args) { return MessageBundle2.formatError(source, message, args); }
	public static ApiException2 error(String source, String message, Object... args) { return createException(source, message, args); }
	public static String describe(Exception e) { return ExceptionMessage.messageOf(e); }
}
