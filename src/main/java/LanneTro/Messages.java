/*
 * Keeps a process-wide language and locale and turns message keys and arguments into text,
 * translated through a PathResolver when one is given, or into FunctionException objects.
 */
package LanneTro;

import java.text.MessageFormat;
import java.util.Locale;

public class Messages
{
	public static String englishCode = "en";
	public static String japaneseCode = "jp";	
	private static String language = englishCode;
	private static Locale locale = Locale.ENGLISH;

	public static void setLanguage(String code)
	{
		synchronized (language)
		{
			language = code;
			// Only "jp" changes the locale, to Japanese; any other code sets the language but
			// leaves the locale as it was.
			if (language.equals("jp"))
				locale = Locale.JAPANESE;
		}
	}

	private static String formatPattern(String pattern, Object[] arguments)
	{
 	   String result = ("");
 	   if (StringUtil.isNullOrEmpty(pattern)) return result;
 	   // Doubling every apostrophe makes MessageFormat print it literally, e.g. "can't {0}" gives
 	   // "can't x", but quotes can then no longer escape braces.
 	   pattern = pattern.replaceAll("\'", "''"); // クォートをすべて2個にする。
 	   result = new MessageFormat(pattern, locale).format(arguments);
 	   return result;
	}

    public static FunctionException createError(PathResolver pr, String code, String path, Object[] args)
    {
    	return createErrorWithCause(pr, code, path, (Throwable) null, args);
    }
    
    public static FunctionException createErrorWithCause(PathResolver pr, String code, String path, Throwable t, Object[] args)
    {
    	String message = translate(pr, path, args);
    	FunctionException ex = new FunctionException(code, message, t);
    	if (t != null)
    		ex.setDetail(StringUtil.describe(t));
    	return ex;
    }

public static String translate(PathResolver pr, String code, Object[] args) {
		String msg = code;
		// Translation needs both a resolver and a non-English language; formatting happens only
		// when there are arguments, so a message without any keeps its braces and quotes as
		// written.
		if (pr != null && !language.equals(Messages.englishCode))
			msg = pr.resolvePath(language, msg);
		if (args.length > 0)
			msg = formatPattern(msg, args);
		return msg;
	}

	/**
	 * Formats an English message with its arguments.
	 */
	public static String format(String pattern, Object... args) {
		return translate(null, pattern, args);
	}

}
