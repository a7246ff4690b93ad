/*
 * Holds message templates with {0}-style placeholders and one shared instance that
 * MessageFormatter consults through resolve to swap a template for a stored replacement. The
 * static format and createException methods pass that instance to MessageFormatter to build a
 * message string or an ApiException2 with a code, and every other static method forwards to one of
 * these two. checkTableRequirement separately rejects a fixed set of table names with a code 400
 * error.
 */
package GardeZa;

import java.util.Hashtable;

public class ErrorFactory2 implements NameResolver 
{
	/**
	 * The resolver that every static method here hands to MessageFormatter; the field is public
	 * and not final, so assigning another instance changes the lookups for all of them.
	 */
	public static ErrorFactory2 INSTANCE = new ErrorFactory2();

	/* Error Codes */
	private static final String ERR_BAD_REQUEST = "400";

	/* Errors */
	public static final String COLUMN_REQUIRED = "Column {0} is required";
	public static final String OPERATOR_NOT_SUPPORTED = "Operator {0} not supported";
	public static final String ORDER_ONE_COLUMN_ONLY = "You can order only using one column";
	public static final String ORDER_NOT_SUPPORTED = "This table does not support ordering";
	public static final String NOT_ENOUGH_PARAMETERS = "Not enough parameters in the condition";

	public static final String QUERY_FIELD_MISSING = "The query field is not specified. When selecting files/folders without an Id, a query or a name to search by is required.";
	public static final String OAUTH_TOKEN_MISSING = "You must provide the OAuth access token. Refer to the help documentation to obtain the access token.";
	public static final String FILE_OR_PRIMARY_KEY_REQUIRED = "To query this table you have to specify a primary key or a fileId.";
	public static final String ITEM_ID_REQUIRED = "To query this table you have to specify a primary key or an itemId.";
	public static final String FILE_ID_REQUIRED = "To query this table you have to specify a file Id.";
	public static final String FOLDER_ID_REQUIRED = "To query this table you have to specify a primary key or a folderId.";
	public static final String TASK_ID_REQUIRED = "To query this table you have to specify a primary key or a taskId.";
	public static final String USER_OR_GROUP_ID_REQUIRED = "To query this table you have to specify a primary key, userId or groupId.";
	public static final String ITEM_TYPE_REQUIRED = "When querying this table with an ID you also have to specify the item type.";
	public static final String FOLDER_OR_GROUP_ID_REQUIRED = "When querying this table you have to specify an ID, FolderId or a GroupId.";
	public static final String SHARED_LINK_REQUIRED = "When querying this table you have to specify a sharedlink.";
	public static final String COLUMN_REQUIRED_ANY = "You have to specify at least any one of the columns to query this table.";
	public static final String DUPLICATE_OPERATOR = "You have to specified more than one of the same operator ie: > and >=, please make sure that is not the case.";
	public static final String ITEM_TYPE_FILE_FOLDER = "When specifying an Id you should also specify the item type: File/Folder.";
	public static final String SEARCH_TERM_REQUIRED = "When specifying the {0} you should also specify a search term.";
	public static final String MULTIPLE_AND_VALUES_UNSUPPORTED = "The column '{0}' doesn't support multiple and values in the where clause, please use or for this column.";
	public static final String TASK_MESSAGE_REQUIRED = "To update a task you have to provide a message.";

	/* Generic Errors */
	public static final String INPUT_READ_FAILED = "Unable to read input.";
	public static final String UNEXPECTED_ERROR = "An unexpected error occured, please try again later.";
	public static final String NULL_OR_EMPTY_ARGUMENT = "A specified argument is null or empty source: {0}.";
	public static final String STATEMENT_NOT_SUPPORTED = "'{0}' statement is not supported.";

	/**
	 * Maps a template to its replacement text; resolve consults it only for the message namespace,
	 * where a null value throws NullPointerException because Hashtable rejects null keys.
	 */
	private Hashtable<String, String> messages = null;
	
	protected ErrorFactory2() 
	{
		this.messages = new Hashtable<String, String>();
		
		// Only these four templates get entries; resolve returns every other template unchanged.
		this.messages.put(COLUMN_REQUIRED, "");
		this.messages.put(OPERATOR_NOT_SUPPORTED, "");
		this.messages.put(QUERY_FIELD_MISSING, "");
		this.messages.put(SEARCH_TERM_REQUIRED, "");
	}
	
	/**
	 * Throws a 400 ApiException2 if the lower-cased table name is one of the listed tables,
	 * using that table's message; any other name returns normally.
	 */
	public static void checkTableRequirement(String table) throws ApiException2
	{
		// The map is rebuilt on every call and matched against the lower-cased name, so FILES or
		// Files both hit the files entry and throw with FOLDER_ID_REQUIRED; a null name throws
		// NullPointerException instead.
		Hashtable t = new Hashtable();
		t.put("tasks", ITEM_ID_REQUIRED);
		t.put("tasks2", TASK_MESSAGE_REQUIRED);
		t.put("comments", FILE_OR_PRIMARY_KEY_REQUIRED);
		t.put("files", FOLDER_ID_REQUIRED);
		t.put("taskassignments", TASK_ID_REQUIRED);
		t.put("memberships", USER_OR_GROUP_ID_REQUIRED);
		t.put("collaborations", FOLDER_OR_GROUP_ID_REQUIRED);
		t.put("shareditems", SHARED_LINK_REQUIRED);
		t.put("trasheditems", ITEM_TYPE_REQUIRED);
		
		// A name with no entry, for example folders, returns normally without any check.
		if (t.get(table.toLowerCase()) != null)
			throw new ApiException2(ERR_BAD_REQUEST, (String)t.get(table.toLowerCase()));
	}
	
	@Override
	public String resolve(String nameSpace, String value) 
	{
		String result = value;
		
		// Other namespaces, and templates without an entry, get value back unchanged; a null
		// nameSpace throws NullPointerException from equals.
		if (nameSpace.equals(MessageFormatter.MESSAGE_NAMESPACE))
		{
			String m = messages.get(value);
			if (m != null)
				result = m;
		}
		
		return result;
	}
	
	/**
	 * The template and its arguments go to MessageFormatter with INSTANCE as the name resolver.
	 */
	public static String format(String message, Object... parms)
	{
		return MessageFormatter.format(INSTANCE, message, parms);
	}

	/**
	 * Returns the exception instead of throwing it, so a caller writes throw
	 * ErrorFactory2.createException(code, message, args).
	 */
	public static ApiException2 createException(String code, String message, Object... parms)
	{
		return MessageFormatter.createException(INSTANCE, code, message, parms);
	}

	/**
	 * The three array-taking methods here pass the array on as createException's varargs, so its
	 * elements become the individual arguments.
	 */
	public static ApiException2 create(String code, String message, Object[] parms) { return createException(code, message, parms); }

	public static ApiException2 createError(String code, String message, Object[] parms) { return createException(code, message, parms); }

	public static ApiException2 createCoded(String code, String message, Object[] parms) { return createException(code, message, parms); }

	/**
	 * This overload and the two after it forward to format with the same arguments.
	 */
	public static String create(String message, Object... parms) { return format(message, parms); }

	public static String formatMessage(String message, Object... parms) { return format(message, parms); }

	public static String createFormatted(String message, Object... parms) { return format(message, parms); }

	/**
	 * These single-argument aliases call format with an empty argument list.
	 */
	public static String localize(String message) { return format(message); }

	public static String translate(String message) { return format(message); }

	public static String message(String message) { return format(message); }

	public static String getMessage(String message) { return format(message); }

	public static String createMessage(String message) { return format(message); }

}
