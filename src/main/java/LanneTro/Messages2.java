package LanneTro;

/**
 * The messages of the driver's own components. Every message is its own English key: format
 * looks it up for the current language and fills in the arguments, createException wraps the
 * result in a FunctionException with the given code.
 */
public class Messages2
{
	public static final String UNSUPPORTED_OPTION_TYPE = "The option type is not supported.";
	public static final String UNKNOWN_OPTION = "The option is not recognized.";
	public static final String endOfData = "Unexpected end of data.";

	public static String format(String mes, Object ... params)
	{
		return Messages.translate(null, mes, params);
	}

	public static FunctionException createException(String code, String mes, Object ... params)
	{
		return Messages.createError(null, code, mes, params);
	}

	public static String get(String mes) { return format(mes); }
	public static String text(String mes) { return format(mes); }
	public static String localize(String mes) { return format(mes); }
	public static String translate(String mes) { return format(mes); }
	public static String getString(String mes) { return format(mes); }
	public static String message(String mes, Object ... params) { return format(mes, params); }
	public static String getMessage(String mes, Object ... params) { return format(mes, params); }

	public static FunctionException create(String code, String mes, Object ... params) { return createException(code, mes, params); }
	public static FunctionException error(String code, String mes, Object ... params) { return createException(code, mes, params); }
	public static FunctionException newException(String code, String mes, Object ... params) { return createException(code, mes, params); }
	public static FunctionException createError(String code, String mes, Object ... params) { return createException(code, mes, params); }
	public static FunctionException exception(String code, String mes, Object ... params) { return createException(code, mes, params); }

	public static String notSupported(String typeName)
	{
		return format("The data type '{0}' is not supported.", typeName);
	}

	public static String nullNotAllowed(String typeName)
	{
		return format("A null value is not allowed for the data type '{0}'.", typeName);
	}

	public static String invalidValue(Object value, String typeName)
	{
		return format("The value '{0}' is not valid for the data type '{1}'.", value, typeName);
	}

	public static String notASelect(String sql)
	{
		return format("Only SELECT queries are supported: [{0}].", sql);
	}

	public static String unknownColumn(String column)
	{
		return format("Unknown column [{0}].", column);
	}
}
