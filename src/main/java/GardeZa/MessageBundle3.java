package GardeZa;

/**
 * The messages of the SQL parser and its checks. Every message is its own English key: format
 * looks it up for the current language and fills in the arguments, createException wraps the
 * result in an ApiException2 with the given code.
 */
public class MessageBundle3
{
	public static String format(String mes, Object ... params)
	{
		return MessageFormatter.format((NameResolver) null, mes, params);
	}

	public static ApiException2 createException(String code, String mes, Object ... params)
	{
		return MessageFormatter.createException(null, code, mes, params);
	}

	public static String get(String mes, Object ... params) { return format(mes, params); }
	public static String localize(String mes) { return format(mes); }
	public static String translate(String mes) { return localize(mes); }
	public static String getString(String mes, Object ... params) { return format(mes, params); }
	public static String getMessage(String mes, Object ... params) { return format(mes, params); }
}
