/*
 * Supplies the data-access message templates and turns them into formatted text or exceptions
 * through MessageFormatter. The single static instance serves as the NameResolver: each public
 * static helper hands it to MessageFormatter with the template, so text lookups go through
 * resolve. The constructor's table maps each template constant to its display text, which is
 * identical except that the first entry capitalizes Connection. Exceptions get the caller's string
 * with DataAccess appended.
 */
package GardeZa;

import java.util.Hashtable;

public class DataAccessException implements NameResolver {

    /**
     * Protected, and the static helpers all use the shared instance rather than new objects.
     */
    protected DataAccessException() {
        translations = new Hashtable();
        // Keys must equal the template constants character for character, since resolve does an
        // exact Hashtable lookup; only this entry changes the text, to a capital C in Connection.
        translations.put("The '{0}' connection is not opened", "The '{0}' Connection is not opened");
        translations.put("The IDataConnection must be set.", "The IDataConnection must be set.");
        translations.put("The '{0}' connection open failed: {1}", "The '{0}' connection open failed: {1}");
        translations.put("The '{0}' data type is not supported.", "The '{0}' data type is not supported.");
        translations.put("The query string is empty.", "The query string is empty.");
        translations.put("The merge operation is not supported in {0} data base.", "The merge operation is not supported in {0} data base.");
        translations.put("The drop table operation is not supported in {0} data base.", "The drop table operation is not supported in {0} data base.");
        translations.put("The create temp table operation is not supported in {0} data base.", "The create temp table operation is not supported in {0} data base.");
        translations.put("'{0}' operation is not supported in '{1}' database.", "'{0}' operation is not supported in '{1}' database.");
        translations.put("The create '{0}' temp table operation failed.", "The create '{0}' temp table operation failed.");
        translations.put("Executed query: DROP TABLE [{0}].", "Executed query: DROP TABLE [{0}].");
        translations.put("Failed to drop table [{0}]. Error message: [{1}].", "Failed to drop table [{0}]. Error message: [{1}].");
        translations.put("The value [{0}] for column [{1}] is not suitable for type: [{2}].", "The value [{0}] for column [{1}] is not suitable for type: [{2}].");
        translations.put("Prepared Parameters: {0}.", "Prepared Parameters: {0}.");
        translations.put("[Parameter Column:{0}, DataType:{1}, Value:{2}]", "[Parameter Column:{0}, DataType:{1}, Value:{2}]");
        translations.put("Started transaction", "Started transaction");
        translations.put("Ended transaction", "Ended transaction");
        translations.put("Executing merge from [{0}] to [{1}]", "Executing merge from [{0}] to [{1}]");
        translations.put("Cache server or cache driver does not support batch operations. Using single statements.", "Cache server or cache driver does not support batch operations. Using single statements.");
        translations.put("Column name '{0}' does not match the name '{1}' found in the cache.", "Column name '{0}' does not match the name '{1}' found in the cache.");
        translations.put("Column {0} datatype '{1}' does not match the datatype found in the cache.", "Column {0} datatype '{1}' does not match the datatype found in the cache.");
        translations.put("Column {0} size ({1}) does not match the column size found in the cache ({2}).", "Column {0} size ({1}) does not match the column size found in the cache ({2}).");
        translations.put("Data time [{0}] does not fall within the expected range.", "Data time [{0}] does not fall within the expected range.");
        translations.put("The data type {0} is not supported in DDL statement.", "The data type {0} is not supported in DDL statement.");
    }

    /**
     * Translates only when format equals MessageFormatter.DEFAULT_LANGUAGE; any other value, or a
     * string absent from the table, comes back unchanged. For example, resolving
     * CONNECTION_NOT_OPENED in the default language yields the capitalized variant. A null format
     * throws NullPointerException, because equals is called on it.
     */
    @Override
    public String resolve(String format, String str)
    {
        String msg = str;
        if (format.equals(MessageFormatter.DEFAULT_LANGUAGE))
        {
            String translation = translations.get(str);
            if (translation != null)
                msg = translation;
        }
        return msg;
    }

    /**
     * Formats the template with the shared instance as resolver and returns the text.
     */
    public static String format(String messageTemplate, Object... arguments) {
        return MessageFormatter.format(instance, messageTemplate, arguments);
    }

    /**
     * Builds but does not throw an ApiException2; the first argument gets DataAccess appended, so
     * Query becomes QueryDataAccess.
     */
    public static ApiException2 createException(String str, String messageTemplate, Object... arguments) {
        return MessageFormatter.createException(instance, withDataAccessSuffix(str), messageTemplate, arguments);
    }

    /**
     * Alias of createException that returns the exception.
     */
    public static ApiException2 create(String str, String messageTemplate, Object... arguments) { return createException(str, messageTemplate, arguments); }

    /**
     * Alias of format that returns text, not an exception.
     */
    public static String create(String messageTemplate, Object... arguments) { return format(messageTemplate, arguments); }

    public static String formatMessage(String messageTemplate, Object... arguments) { return format(messageTemplate, arguments); }

    private static String withDataAccessSuffix(String str) {
        return str + "DataAccess";
    }

    /**
     * The null initializer runs before the constructor body, so the constructor's assignment is
     * the one that takes effect.
     */
    private Hashtable<String, String> translations = null;

    /**
     * Created when the class initializes; it is public and not final, so reassigning it changes
     * the resolver used by every static helper.
     */
    public static DataAccessException instance = new DataAccessException();

    /**
     * Each template below is also a key in the constructor's table; changing one without the other
     * makes resolve return the untranslated text.
     */
    public static final String CONNECTION_NOT_OPENED = "The '{0}' connection is not opened";

    public static final String DATA_CONNECTION_NOT_SET = "The IDataConnection must be set.";

    public static final String CONNECTION_OPEN_FAILED = "The '{0}' connection open failed: {1}";

    public static final String DATA_TYPE_NOT_SUPPORTED = "The '{0}' data type is not supported.";

    public static final String QUERY_EMPTY = "The query string is empty.";

    public static final String MERGE_NOT_SUPPORTED = "The merge operation is not supported in {0} data base.";

    public static final String DROP_TABLE_NOT_SUPPORTED = "The drop table operation is not supported in {0} data base.";

    public static final String CREATE_TEMP_TABLE_NOT_SUPPORTED = "The create temp table operation is not supported in {0} data base.";

    public static final String OPERATION_NOT_SUPPORTED = "'{0}' operation is not supported in '{1}' database.";

    public static final String CREATE_TEMP_TABLE_FAILED = "The create '{0}' temp table operation failed.";

    public static final String EXECUTED_DROP_TABLE = "Executed query: DROP TABLE [{0}].";

    public static final String DROP_TABLE_FAILED = "Failed to drop table [{0}]. Error message: [{1}].";

    public static final String VALUE_NOT_SUITABLE = "The value [{0}] for column [{1}] is not suitable for type: [{2}].";

    public static final String PREPARED_PARAMETERS = "Prepared Parameters: {0}.";

    public static final String PARAMETER_COLUMN = "[Parameter Column:{0}, DataType:{1}, Value:{2}]";

    public static final String TRANSACTION_STARTED = "Started transaction";

    public static final String TRANSACTION_ENDED = "Ended transaction";

    public static final String MERGE_EXECUTING = "Executing merge from [{0}] to [{1}]";

    public static final String BATCH_NOT_SUPPORTED = "Cache server or cache driver does not support batch operations. Using single statements.";

    public static final String COLUMN_NAME_MISMATCH = "Column name '{0}' does not match the name '{1}' found in the cache.";

    public static final String COLUMN_TYPE_MISMATCH = "Column {0} datatype '{1}' does not match the datatype found in the cache.";

    public static final String COLUMN_SIZE_MISMATCH = "Column {0} size ({1}) does not match the column size found in the cache ({2}).";

    public static final String DDL_TYPE_NOT_SUPPORTED = "The data type {0} is not supported in DDL statement.";

    /**
     * The text begins with Data time, matching the table key exactly.
     */
    public static final String DATE_OUT_OF_RANGE = "Data time [{0}] does not fall within the expected range.";
}
