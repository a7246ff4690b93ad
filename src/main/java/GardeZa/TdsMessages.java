/*
 * A NameResolver catalog of TDS message templates with numbered placeholders. Each template
 * constant is stored as both key and value. resolve therefore returns the template text for the
 * default language, and the message unchanged for any other language or unknown text. The static
 * helpers pass the shared INSTANCE, a template and its arguments to MessageFormatter.
 */
package GardeZa;

import java.util.Hashtable;

public class TdsMessages implements NameResolver
{

	public final static String REMOTING_LICENSE_MSG = "The TDS Remoting feature is only available with the Enterprise server license of the {0}.";
	public final static String TOKEN_TYPE_UNSUPPORTED_MSG = "The token type {0} is not supported.";
	public final static String ENVCHANGE_UNSUPPORTED_MSG = "The ENVCHANGE type '{0}' is not supported.";
	public final static String TOKEN_UNEXPECTED_MSG = "The token '{0}' unexpected.";
	public final static String PARSE_TOKEN_FAILED_MSG = "Failed to parse token {0}, {1}.";
    public final static String LOGIN_FAILED_MSG = "Failed to login '{0}', {1}";
    public final static String ENCRYPTION_UNSUPPORTED_MSG = "The server is not capable of encryption.";
    public final static String DATA_TYPE_UNSUPPORTED_MSG = "The data type '{0}' is not supportted.";
    public final static String CONNECTION_FAILED_MSG = "The connection fails.";
	public final static String SQL_ERROR_FORMAT_MSG = "The SQL Error Number is {0}, State is {1}, Severity is {2}, Error is '{3}', Server name is {4}, Line number is {5}.";
	public final static String COLUMN_WRITE_FAILED_MSG = "Failed to write the column '{0}', type is {1}, data is '{2}'. Message: {3}";

	/**
	 * Shared instance that format and formatError hand to MessageFormatter as the resolver.
	 */
	public static TdsMessages INSTANCE = new TdsMessages();

	private Hashtable<String, String> messages = null;

	/**
	 * Protected, so code outside the package reaches the catalog through INSTANCE or a subclass.
	 */
	protected TdsMessages()
	{
		super();
		messages = new Hashtable<String, String>();
		messages.put(REMOTING_LICENSE_MSG, REMOTING_LICENSE_MSG);
		messages.put(TOKEN_TYPE_UNSUPPORTED_MSG, TOKEN_TYPE_UNSUPPORTED_MSG);
		messages.put(ENVCHANGE_UNSUPPORTED_MSG, ENVCHANGE_UNSUPPORTED_MSG);
		messages.put(TOKEN_UNEXPECTED_MSG, TOKEN_UNEXPECTED_MSG);
		messages.put(PARSE_TOKEN_FAILED_MSG, PARSE_TOKEN_FAILED_MSG);
		messages.put(LOGIN_FAILED_MSG, LOGIN_FAILED_MSG);
		messages.put(DATA_TYPE_UNSUPPORTED_MSG, DATA_TYPE_UNSUPPORTED_MSG);
		messages.put(CONNECTION_FAILED_MSG, CONNECTION_FAILED_MSG);
		messages.put(SQL_ERROR_FORMAT_MSG, SQL_ERROR_FORMAT_MSG);
		messages.put(COLUMN_WRITE_FAILED_MSG, COLUMN_WRITE_FAILED_MSG);
		messages.put(ENCRYPTION_UNSUPPORTED_MSG, ENCRYPTION_UNSUPPORTED_MSG);
	}

	@Override
	public String resolve(String language, String message)
	{
		String result = message;
		// Lookup uses the exact message text. language must not be null, because equals is called
		// on it.
		if (language.equals(MessageFormatter.DEFAULT_LANGUAGE))
		{
			String localized = messages.get(message);
			if (localized != null)
				result = localized;
		}
		return result;
	}

	public static String format(String message, Object ... args)
	{
		return MessageFormatter.format(INSTANCE, message, args);
	}

	/**
	 * Returns the exception built by MessageFormatter rather than throwing it.
	 */
	public static ApiException2 formatError(String code, String message, Object ... args)
	{
		return MessageFormatter.createException(INSTANCE, code, message, args);
	}

	/**
	 * Another name for formatError.
	 */
	public static ApiException2 error(String code, String message, Object ... args) { return formatError(code, message, args); }

	public static String getErrorMessage(Throwable error)
	{
		// Returns the Throwable's own message without looking it up in the catalog.
		return error.getMessage();
	}
}
