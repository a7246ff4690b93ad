/*
 * Holds the remoting server's user-facing English messages as string constants, some with
 * positional placeholders such as {0}, and a shared INSTANCE whose constructor fills a Hashtable
 * keyed by that exact English text. resolvePath replaces a text with its table entry only when the
 * language code equals Messages.japaneseCode; any other code, and any text with no entry, comes
 * back unchanged. format and createError hand INSTANCE, as the PathResolver, to the Messages
 * helpers, and messageOf only reads a throwable's message.
 */
package LanneTro;

import java.util.Hashtable;

/**
 * A class which encapsulates the remoting server's messages.
 */
public class RemotingMessages implements PathResolver
{

	/**
	 * The stream was unable to read bytes.
	 */
	public static final String CANNOT_READ_BYTES = "Cannot read bytes from the stream.";

	/**
	 * The stream was unable to write bytes.
	 */
	public static final String CANNOT_WRITE_BYTES = "Cannot write bytes to the stream.";

	/*
	 * The request operation timed out.
	 */
	public static final String REQUEST_TIMED_OUT = "The request operation timed out.";

	/*
	 * The operation is not supported.
	 */
	public static final String OPERATION_NOT_SUPPORTED = "This operation is not supported.";

	/**
	 * The protocol is not supported.
	 */
	public static final String PROTOCOL_NOT_SUPPORTED = "The {0} protocol is not supported in this version of {1}.";

	/**
	 * The remoting server isn't able to write to the log file
	 */
	public static final String LOG_WRITE_FAILED = "The remoting server can't write to the log file at '{0}'. Error: {1}.";

	/**
	 * Error message for empty connection string.
	 */
	public static final String EMPTY_CONNECTION_STRING = "The connection string cannot be empty.";

	/**
	 * Display connection string to user.
	 */
	public static final String DATABASE_CONNECTION_STRING = "The database [{0}] connection string is {1}.";

	/**
	 * Shown when the connection test succeeds.
	 */
	public static final String CONNECTION_TEST_OK = "Connection test successful.";

	/**
	 * Shown on server startup
	 */
	public static final String SERVER_RUNNING_ON_PORT = "{0} running on port {1}.";


	/**
	 * This text is also a key in TRANSLATIONS, so changing the constant without changing the
	 * matching put in the constructor makes the lookup miss and the text pass through
	 * untranslated.
	 */
	public static final String SERVER_STARTING = "{0} remoting server is starting.";


	public static final String LOCAL_PORT = "Local port: {0}.";

	public static final String ERROR_MESSAGE = "Error: {0}";


	public static final String DAEMON_START_FAILED = "The remoting daemon cannot be started.";


	public static final String HELP_OPTION_DESC = "Display this help and exit.";


	public static final String DATABASE_OPTION_DESC = "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.";


	public static final String USER_OPTION_DESC = "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.";


	public static final String PASSWORD_OPTION_DESC = "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.";


	public static final String CONNECTION_STRING_OPTION_DESC = "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.";


	/**
	 * The default of 3306 is only message text; this class holds no port value, so the text must
	 * be kept in step with wherever the real default is set.
	 */
	public static final String PORT_OPTION_DESC = "The port number to use to listen for TCP/IP connections. The default is 3306.";


	public static final String MAX_CONNECTIONS_OPTION_DESC = "The maximum number of allowed TCP/IP connections. The default value is 25 connections.";


	public static final String SESSION_TIMEOUT_OPTION_DESC = "The session timeout time in seconds. The default is 20.";


	/**
	 * No entry for this text is put in TRANSLATIONS, so resolvePath returns it unchanged for every
	 * language code.
	 */
	public static final String INACTIVITY_TIMEOUT_OPTION_DESC = "The client inactivity timeout time in seconds. The default is 7200.";


	public static final String CONFIG_FILE_OPTION_DESC = "The path of the configuration file for the daemon.";


	public static final String PROTOCOL_OPTION_DESC = "The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.";


	public static final String LOG_FILE_OPTION_DESC = "The path of the logfile.";


	public static final String VERBOSITY_OPTION_DESC = "The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.";


	public static final String TEST_DATABASE_OPTION_DESC = "The database to test the connection with. If this property is not specified, the default database is used.";


	public static final String NODE_ID_OPTION_DESC = "Displays the NodeId of this machine.";


	/**
	 * Like the inactivity timeout description, this text has no entry in TRANSLATIONS and is
	 * returned as is under the Japanese code too.
	 */
	public static final String BUILD_NUMBER_OPTION_DESC = "Displays the build number of this JDBC driver.";


	public static final String DRIVER_VERSION_OPTION_DESC = "Displays the version of the driver.";


	public static final String LICENSE_OPTION_DESC = "Installs the license on this machine. This option will prompt you for the type of license and other details.";


	public static final String INSTALL_SERVICE_DESC = "Install remoting service.";


	public static final String UNINSTALL_SERVICE_DESC = "Uninstall remoting service.";


	public static final String INCOMING_CONNECTION_MSG = "Incoming connection request from {0}:{1}.";


	/**
	 * Takes three placeholders: the user in {0}, and the two values joined by a colon in {1} and
	 * {2}.
	 */
	public static final String USER_CONNECTED_MSG = "User {0} connected from {1}:{2}.";


	public static final String DSN_NOT_FOUND = "The DSN '{0}' does not exist.";


	/**
	 * Takes three placeholders: the operation in {0}, the result count in {1} and the elapsed
	 * milliseconds in {2}.
	 */
	public static final String OPERATION_RESULT_MSG = "The {0} successful: {1} results ({2} ms).";


	public static final String QUERY_FAILED = "The query failed: '{0}'.";


	public static final String DATABASE_NOT_FOUND = "The database '{0}' doesn't exist.";


	public static final String INVALID_OPERATION = "Invalid operation.";

	/**
	 * The instance of the messages object.
	 */
	public static RemotingMessages INSTANCE = new RemotingMessages();

	/**
	 * Translations.
	 */
	private Hashtable<String, String> TRANSLATIONS = null;

	/**
	 * Constructor.
	 */
	protected RemotingMessages()
	{
		// The table is built per instance, so INSTANCE and any other object made through this
		// constructor carry their own copy; each key must equal a constant's text exactly, and a
		// null key or value would make put throw NullPointerException.
		TRANSLATIONS = new Hashtable<String, String>();
		// Entries like this one map a text to itself, so resolvePath gives the same result with or
		// without them.
		TRANSLATIONS.put("Cannot read bytes from the stream.", "Cannot read bytes from the stream.");
		TRANSLATIONS.put("Cannot write bytes to the stream.", "Cannot write bytes to the stream.");
		// Under the Japanese code this key comes back as a reworded English phrase, for example
		// "timed out" becomes "is timeout"; several entries below work the same way.
		TRANSLATIONS.put("The request operation timed out.", "The request operation is timeout.");
		TRANSLATIONS.put("This operation is not supported.", "The operation is not supported.");
		TRANSLATIONS.put("The {0} protocol is not supported in this version of {1}.", "The {0} protocol is not supported in this version of {1}.");
		TRANSLATIONS.put("The remoting server can't write to the log file at '{0}'. Error: {1}.", "The remoting server can't write to the log file at '{0}'. Error: {1}.");
		TRANSLATIONS.put("The connection string cannot be empty.", "The connection string cannot be empty.");
		TRANSLATIONS.put("The database [{0}] connection string is {1}.", "The database [{0}] connection string is {1}.");
		// Swaps the word order: "Connection test successful." is returned as "Test connection
		// successful."
		TRANSLATIONS.put("Connection test successful.", "Test connection successful.");
		TRANSLATIONS.put("{0} running on port {1}.", "{0} remoting server starts.");
		TRANSLATIONS.put("{0} remoting server is starting.", "{0} remoting server is starting.");
		TRANSLATIONS.put("Local port: {0}.", "Local port: {0}.");
		TRANSLATIONS.put("Error: {0}", "Error: {0}");
		// Only "cannot be" changes to "could not be" in the mapped text.
		TRANSLATIONS.put("The remoting daemon cannot be started.", "The remoting daemon could not be started.");
		TRANSLATIONS.put("Display this help and exit.", "Display this help and exit.");
		TRANSLATIONS.put("The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.", "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
		TRANSLATIONS.put("The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.", "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
		TRANSLATIONS.put("The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.", "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
		TRANSLATIONS.put("The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.", "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
		TRANSLATIONS.put("The port number to use to listen for TCP/IP connections. The default is 3306.", "The port number to use to listen for TCP/IP connections. The default is 3306.");
		TRANSLATIONS.put("The maximum number of allowed TCP/IP connections. The default value is 25 connections.", "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
		TRANSLATIONS.put("The session timeout time in seconds. The default is 20.", "The session timeout time in seconds. The default is 20.");
		// The mapped text drops the article before "configuration file".
		TRANSLATIONS.put("The path of the configuration file for the daemon.", "The path of configuration file for the daemon.");
		// The mapped text adds a colon after "options are"; the rest is unchanged.
		TRANSLATIONS.put("The protocol used for remoting. The options are MYSQL or TDS. The default value is MYSQL.", "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
		TRANSLATIONS.put("The path of the logfile.", "The path of the logfile.");
		// The mapped text joins the two verbosity options with a comma instead of "or".
		TRANSLATIONS.put("The verbosity of the log. The options are 1 (errors only) or 2 (informational). The default is 1.", "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
		TRANSLATIONS.put("The database to test the connection with. If this property is not specified, the default database is used.", "The database to test the connection with. If this property is not specified, the default database is used.");
		TRANSLATIONS.put("Displays the NodeId of this machine.", "Displays the NodeId of this machine.");
		// The build-number description that would sit here has no entry, so it is not translated.
		TRANSLATIONS.put("Displays the version of the driver.", "Displays the version of the driver.");
		TRANSLATIONS.put("Installs the license on this machine. This option will prompt you for the type of license and other details.", "Installs the license on this machine. This option will prompt you for the type of license and other details.");
		TRANSLATIONS.put("Install remoting service.", "Install remoting service.");
		TRANSLATIONS.put("Uninstall remoting service.", "Uninstall remoting service.");
		// The mapped text inserts a colon after "from" and keeps both placeholders.
		TRANSLATIONS.put("Incoming connection request from {0}:{1}.", "Incoming connection request from: {0}:{1}.");
		TRANSLATIONS.put("User {0} connected from {1}:{2}.", "User {0} connected from {0}:{1}.");
		// The mapped text keeps the single {0} placeholder, now introduced as the reason.
		TRANSLATIONS.put("The query failed: '{0}'.", "The query fails, the reason is '{0}'.");
		TRANSLATIONS.put("The {0} successful: {1} results ({2} ms).", "The {0} successful: {1} results ({2} ms).");
		TRANSLATIONS.put("The DSN '{0}' does not exist.", "The DSN '{0}' does not exist.");
		TRANSLATIONS.put("The database '{0}' doesn't exist.", "The database '{0}' doesn't exist.");
		TRANSLATIONS.put("Invalid operation.", "Invalid operation.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String resolvePath(String langCode, String text)
	{
		// Starting from the input means that any language code other than the Japanese one, and
		// any text without an entry, returns the text unchanged.
		String translated = text;

		// langCode is the receiver of equals, so a null langCode throws NullPointerException
		// before the table is consulted.
		if (langCode.equals(Messages.japaneseCode))
		{
			// Hashtable.get throws NullPointerException for a null key, so a null text fails here
			// when the Japanese code is given.
			String translation = TRANSLATIONS.get(text);

			// A null result means the text has no entry, as with the inactivity timeout
			// description; the input is then kept.
			if (translation != null)
			{
				translated = translation;
			}
		}

		// For example, "Connection test successful." with the Japanese code yields "Test
		// connection successful.", and with any other code yields the input.
		return translated;
	}

	/**
	 * Retrieves and translates the string corresponding to the specified path.
	 *
	 * @param path path used to retrieve the string.
	 * @param args additional parameters to format the string.
	 *
	 * @return translated message.
	 */
	public static String format(String path, Object ... args)
	{
		// Passes INSTANCE, a PathResolver, to Messages.translate together with path and args
		// unchanged; path is the English text that also serves as the TRANSLATIONS key.
		return Messages.translate(INSTANCE, path, args);
	}

	/**
	 * Creates an error object.
	 *
	 * @param code error number.
	 * @param path path used to retrieve the error message.
	 * @param args additional parameters to format the string.
	 *
	 * @return error object.
	 */
	public static FunctionException createError(String code, String path, Object ... args)
	{
		// code is a String here and is passed with INSTANCE, path and args to
		// Messages.createError; the FunctionException is returned to the caller, not thrown by
		// this method.
		return Messages.createError(INSTANCE, code, path, args);
	}

	/**
	 * Extracts the message string from a throwable.
	 *
	 * @param t Throwable object.
	 *
	 * @return The corresponding message string.
	 */
	public static String messageOf(Throwable t)
	{
		// Returns getMessage as is, which may be null for a throwable built without a message; a
		// null t throws NullPointerException.
		return t.getMessage();
	}

}
