/*
 * Holds the message texts for data-access errors and logging and acts as the path resolver that
 * Messages uses to localize them. Each constant is both the English text and its lookup key;
 * resolvePath swaps in the stored table entry only for the Japanese language code and otherwise
 * returns the text unchanged. format, createException and error all pass INSTANCE to Messages, so
 * whichever resolver INSTANCE refers to decides the wording.
 */
package LanneTro;

import java.util.Hashtable;

public class DataAccessMessages implements PathResolver {
	/**
	 * Not final, so assigning another instance changes the resolver used by every static helper
	 * here; the protected constructor permits subclasses.
	 */
	public static DataAccessMessages INSTANCE = new DataAccessMessages();
	/**
	 * The {0}, {1} and {2} markers match positions in the params array passed to the helpers
	 * below.
	 */
	public static final String CONNECTION_NOT_OPENED = "The '{0}' connection is not opened";
	public static final String CONNECTION_NOT_SET = "The IDataConnection must be set.";
	public static final String CONNECTION_OPEN_FAILED = "The '{0}' connection open failed: {1}";
	public static final String DATA_TYPE_NOT_SUPPORTED = "The '{0}' data type is not supported.";
	public static final String EMPTY_QUERY = "The query string is empty.";
	public static final String MERGE_NOT_SUPPORTED = "The merge operation is not supported in {0} data base.";
	public static final String DROP_TABLE_NOT_SUPPORTED = "The drop table operation is not supported in {0} data base.";
	public static final String CREATE_TEMP_TABLE_NOT_SUPPORTED = "The create temp table operation is not supported in {0} data base.";
	public static final String OPERATION_NOT_SUPPORTED ="'{0}' operation is not supported in '{1}' database.";
	public static final String CREATE_TEMP_TABLE_FAILED = "The create '{0}' temp table operation failed.";
	public static final String DROP_TABLE_EXECUTED = "Executed query: DROP TABLE [{0}].";
	public static final String DROP_TABLE_FAILED = "Failed to drop table [{0}]. Error message: [{1}].";
	public static final String VALUE_NOT_SUITABLE = "The value [{0}] for column [{1}] is not suitable for type: [{2}].";
	public static final String PREPARED_PARAMETERS = "Prepared Parameters: {0}.";
	public static final String PARAMETER_COLUMN = "[Parameter Column:{0}, DataType:{1}, Value:{2}]";
	public static final String TRANSACTION_STARTED = "Started transaction";
	public static final String TRANSACTION_ENDED = "Ended transaction";
	public static final String MERGE_EXECUTING = "Executing merge from [{0}] to [{1}]";
	public static final String BATCH_NOT_SUPPORTED = "Cache server or cache driver does not support batch operations. Using single statements.";
	public static final String COLUMN_NAME_MISMATCH = "Column name '{0}' does not match the name '{1}' found in the cache.";
	public static final String COLUMN_DATATYPE_MISMATCH = "Column {0} datatype '{1}' does not match the datatype found in the cache.";
	public static final String COLUMN_SIZE_MISMATCH = "Column {0} size ({1}) does not match the column size found in the cache ({2}).";
	/**
	 * This key and DATE_OUT_OF_RANGE are put into the table in the opposite order, which makes no
	 * difference to Hashtable lookups.
	 */
	public static final String DDL_DATATYPE_NOT_SUPPORTED = "The data type {0} is not supported in DDL statement.";
	public static final String DATE_OUT_OF_RANGE = "Data time [{0}] does not fall within the expected range.";

	/**
	 * Maps an English message key to its Japanese-code text; filled once in the constructor and
	 * only read afterwards.
	 */
	private Hashtable<String,String> translations = null;

	protected DataAccessMessages()
	{
		translations = new Hashtable<String,String>();
		// The stored texts are English, so the Japanese path returns the same wording; only this
		// entry differs, capitalizing 'Connection'.
		translations.put(CONNECTION_NOT_OPENED, "The '{0}' Connection is not opened");
		translations.put(CONNECTION_NOT_SET, "The IDataConnection must be set.");
		translations.put(CONNECTION_OPEN_FAILED, "The '{0}' connection open failed: {1}");
		translations.put(DATA_TYPE_NOT_SUPPORTED, "The '{0}' data type is not supported.");
		translations.put(EMPTY_QUERY, "The query string is empty.");
		translations.put(MERGE_NOT_SUPPORTED, "The merge operation is not supported in {0} data base.");
		translations.put(DROP_TABLE_NOT_SUPPORTED, "The drop table operation is not supported in {0} data base.");
		translations.put(CREATE_TEMP_TABLE_NOT_SUPPORTED, "The create temp table operation is not supported in {0} data base.");
		translations.put(OPERATION_NOT_SUPPORTED, "'{0}' operation is not supported in '{1}' database.");
		translations.put(CREATE_TEMP_TABLE_FAILED, "The create '{0}' temp table operation failed.");
		translations.put(DROP_TABLE_EXECUTED, "Executed query: DROP TABLE [{0}].");
		translations.put(DROP_TABLE_FAILED, "Failed to drop table [{0}]. Error message: [{1}].");
		translations.put(VALUE_NOT_SUITABLE, "The value [{0}] for column [{1}] is not suitable for type: [{2}].");
		translations.put(PREPARED_PARAMETERS, "Prepared Parameters: {0}.");
		translations.put(PARAMETER_COLUMN, "[Parameter Column:{0}, DataType:{1}, Value:{2}]");
		translations.put(TRANSACTION_STARTED, "Started transaction");
		translations.put(TRANSACTION_ENDED, "Ended transaction");
		translations.put(MERGE_EXECUTING, "Executing merge from [{0}] to [{1}]");
		translations.put(BATCH_NOT_SUPPORTED, "Cache server or cache driver does not support batch operations. Using single statements.");
		translations.put(COLUMN_NAME_MISMATCH, "Column name '{0}' does not match the name '{1}' found in the cache.");
		translations.put(COLUMN_DATATYPE_MISMATCH, "Column {0} datatype '{1}' does not match the datatype found in the cache.");
		translations.put(COLUMN_SIZE_MISMATCH, "Column {0} size ({1}) does not match the column size found in the cache ({2}).");
		translations.put(DATE_OUT_OF_RANGE, "Data time [{0}] does not fall within the expected range.");
		translations.put(DDL_DATATYPE_NOT_SUPPORTED, "The data type {0} is not supported in DDL statement.");
	}

	@Override
	public String resolvePath(String language, String text)
	{
		String result = text;
		// language must be non-null, since equals is called on it; keys missing from the table
		// fall back to the given text.
		if (language.equals(Messages.japaneseCode))
		{
			String translated = translations.get(text);
			if (translated != null)
			{
				result = translated;
			}
		}

		return result;
	}

	/**
	 * Returns the message text after Messages.translate has resolved it through INSTANCE with
	 * params; unlike the two error helpers it creates no exception.
	 */
	public static String format(String message, Object... params) {
		return Messages.translate(INSTANCE, message, params);
	}

	public static FunctionException createException(String source, String message, Object... params)
	{
		// The source gets 'DataAccess' appended, so 'MySQL' becomes 'MySQLDataAccess'; use error
		// when the full name is already known.
		return Messages.createError(INSTANCE, toDataAccessName(source), message, params);
	}

	/**
	 * The error source is taken as given, e.g. "MySQLDataAccess".
	 */
	public static FunctionException error(String source, String message, Object... params)
	{
		return Messages.createError(INSTANCE, source, message, params);
	}

	private static String toDataAccessName(String source) {
		return source + "DataAccess";
	}
}
