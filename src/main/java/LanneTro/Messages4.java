/*
 * Defines message templates with {0}-style placeholders and acts as the PathResolver that Messages
 * uses when formatting text or building errors. INSTANCE is created when the class loads, and its
 * constructor fills the lookup table. format and createException both pass that shared instance to
 * Messages, which calls resolvePath back to pick the text for a language.
 */
package LanneTro;

import java.util.Hashtable;

public class Messages4
implements PathResolver
{
	public static final String TDS_REMOTING_UNAVAILABLE = "The TDS Remoting feature is only available with the Enterprise server license of the {0}.";
	public static final String TOKEN_TYPE_UNSUPPORTED = "The token type {0} is not supported.";
	public static final String ENVCHANGE_UNSUPPORTED = "The ENVCHANGE type '{0}' is not supported.";
	public static final String TOKEN_UNEXPECTED = "The token '{0}' unexpected.";
	public static final String TOKEN_PARSE_FAILED = "Failed to parse token {0}, {1}.";
	public static final String LOGIN_FAILED = "Failed to login '{0}', {1}";
	public static final String ENCRYPTION_UNSUPPORTED = "The server is not capable of encryption.";
	public static final String DATA_TYPE_UNSUPPORTED = "The data type '{0}' is not supportted.";
	public static final String CONNECTION_FAILED = "The connection fails.";
	public static final String SQL_ERROR = "The SQL Error Number is {0}, State is {1}, Severity is {2}, Error is '{3}', Server name is {4}, Line number is {5}.";
	public static final String COLUMN_WRITE_FAILED = "Failed to write the column '{0}', type is {1}, data is '{2}'. Message: {3}";

	public static Messages4 INSTANCE = new Messages4();

	/**
	 * Keyed by template text. Every entry maps a template to itself, so a hit returns the same
	 * string that was passed in.
	 */
	private Hashtable<String, String> messages = null;

	protected Messages4()
	{
		messages = new Hashtable<String, String>();

		messages.put(TDS_REMOTING_UNAVAILABLE, TDS_REMOTING_UNAVAILABLE);
		messages.put(TOKEN_TYPE_UNSUPPORTED, TOKEN_TYPE_UNSUPPORTED);
		messages.put(ENVCHANGE_UNSUPPORTED, ENVCHANGE_UNSUPPORTED);
		messages.put(TOKEN_UNEXPECTED, TOKEN_UNEXPECTED);
		messages.put(TOKEN_PARSE_FAILED, TOKEN_PARSE_FAILED);
		messages.put(LOGIN_FAILED, LOGIN_FAILED);
		messages.put(DATA_TYPE_UNSUPPORTED, DATA_TYPE_UNSUPPORTED);
		messages.put(CONNECTION_FAILED, CONNECTION_FAILED);
		messages.put(SQL_ERROR, SQL_ERROR);
		messages.put(COLUMN_WRITE_FAILED, COLUMN_WRITE_FAILED);
		messages.put(ENCRYPTION_UNSUPPORTED, ENCRYPTION_UNSUPPORTED);
	}

	@Override
	public String resolvePath(String lang, String str)
	{
		String ret = str;

		// Any other language skips the table. A miss, where get returns null, also keeps the input
		// text, so the method never returns null for a non-null str.
		if (lang.equals(Messages.japaneseCode))
		{
			String s = messages.get(str);

			if (s != null)
				ret = s;
		}

		return ret;
	}

	public static String format(String mes, Object ... params)
	{
		return Messages.translate(INSTANCE, mes, params);
	}
	
	public static FunctionException createException(String code, String mes, Object ... params)
	{
		return Messages.createError(INSTANCE, code, mes, params);
	}
	
	/**
	 * Returns the throwable's own message unchanged. A null ex throws NullPointerException.
	 */
	public static String messageOf(Throwable ex)
	{
		return ex.getMessage();
	}
}
