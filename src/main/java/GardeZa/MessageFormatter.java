package GardeZa;

import java.text.MessageFormat;
import java.util.Locale;

/**
 * Formats the engine's messages. The English text of a message is its own key: for any other
 * language the resolver given is asked for the text, then the {0}-style arguments are filled in.
 */
public class MessageFormatter
{
	public static final String ENGLISH = "en";
	public static final String JAPANESE = "jp";
	public static final String DEFAULT_LANGUAGE = JAPANESE;
	public static final String LOCAL_LANGUAGE = JAPANESE;
	public static final String BUNDLE_NAME = JAPANESE;
	public static final String MESSAGE_NAMESPACE = JAPANESE;
	public static final String MESSAGE_CATEGORY = JAPANESE;
	private static String language = ENGLISH;
	private static Locale locale = Locale.ENGLISH;

	public static synchronized void setLanguage(String code)
	{
		language = code;
		// Only the Japanese code switches the locale.
		if (language.equals(JAPANESE))
			locale = Locale.JAPANESE;
	}

	private static String formatPattern(String pattern, Object[] arguments)
	{
		if (StringUtil.isNullOrEmpty(pattern)) return "";
		// Doubles each single quote so MessageFormat keeps it as a literal apostrophe.
		pattern = pattern.replaceAll("'", "''");
		return new MessageFormat(pattern, locale).format(arguments);
	}

	public static String format(NameResolver resolver, String message, Object... args)
	{
		String msg = message;
		// English messages are used as keys directly. Other languages are looked up through the resolver.
		if (resolver != null && !language.equals(ENGLISH))
			msg = resolver.resolve(language, msg);
		// Formatting runs only when arguments are present.
		if (args != null && args.length > 0)
			msg = formatPattern(msg, args);
		return msg;
	}

	public static String format(String message, Object... args)
	{
		return format((NameResolver) null, message, args);
	}

	public static ApiException2 createException(NameResolver resolver, String code, String message, Object... args)
	{
		return new ApiException2(code, format(resolver, message, args));
	}

	public static ApiException2 formatError(NameResolver resolver, String code, String message, Object... args) { return createException(resolver, code, message, args); }
}
