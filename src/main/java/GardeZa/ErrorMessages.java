package GardeZa;

/**
 * The messages of the engine's functions, data types and session options. Every message is its
 * own English key: format fills in the arguments, createException wraps the result in an
 * ApiException2 with the given source.
 */
public class ErrorMessages
{
	public static final String UNSUPPORTED_OPTION_TYPE = "The option type is not supported.";
	public static final String UNKNOWN_OPTION = "The option is not recognized.";
	public static final String streamError = "Failed to write to the stream.";

	public static String format(String message, Object... args)
	{
		return MessageFormatter.format(message, args);
	}

	public static ApiException2 createException(String source, String message, Object... args)
	{
		return MessageFormatter.createException(null, source, message, args);
	}

	public static String get(String message) { return format(message); }
	public static String translate(String message) { return format(message); }
	public static String localize(String message) { return format(message); }
	public static String message(String message) { return format(message); }
	public static String getText(String message) { return format(message); }
	public static String lookup(String message) { return format(message); }
	public static String getMessage(String message) { return format(message); }

	public static ApiException2 create(String source, String message, Object... args) { return createException(source, message, args); }
	public static ApiException2 error(String source, String message, Object... args) { return createException(source, message, args); }
	public static ApiException2 newException(String source, String message, Object... args) { return createException(source, message, args); }
	public static ApiException2 createError(String source, String message, Object... args) { return createException(source, message, args); }
	public static ApiException2 buildError(String source, String message, Object... args) { return createException(source, message, args); }
	public static ApiException2 format(String source, String message, Object[] args) { return createException(source, message, args); }

	public static String notSupported(String typeName)
	{
		return format("The data type '{0}' is not supported.", typeName);
	}

	public static String unsupported(String typeName) { return notSupported(typeName); }

	public static String nullNotAllowed(String typeName)
	{
		return format("A null value is not allowed for the data type '{0}'.", typeName);
	}

	public static String invalidValue(Object value, String typeName)
	{
		return format("The value '{0}' is not valid for the data type '{1}'.", value, typeName);
	}

	public static String invalidLength(int length, String typeName)
	{
		return format("The length {0} is not valid for the data type '{1}'.", Integer.valueOf(length), typeName);
	}

	public static String invalidTypeMessage(byte type)
	{
		return format("The data type {0} is not valid.", Byte.valueOf(type));
	}

	public static String unexpectedToken(String text)
	{
		return format("Unexpected token [{0}].", text);
	}
}
