/*
 * Supplies message templates as constants and maps each one to replacement text. The constant
 * strings double as lookup keys into translations, which the constructor fills for each instance,
 * including the shared one. resolvePath returns the mapped text only when the country is
 * Messages.japaneseCode, and returns the key itself otherwise, so unmapped templates come back
 * unchanged. format passes the template and its arguments to Messages.translate with the shared
 * instance as resolver.
 */
package LanneTro;

import java.util.Hashtable;

public class MessageCatalog implements PathResolver {

    /**
     * Each constant's text is also a key in translations below; editing one without its matching
     * key makes resolvePath fall back to the constant itself. The numbered slots {0}, {1} and so
     * on stand for the arguments passed to format.
     */
    public static final String PAGE_SUCCESSFUL = "Page successful: {0} results ({1} ms).";
    public static final String SUCCESS_RESULTS = "Success: {0} results ({1} ms).";
    public static final String SUCCESS_TIME = "Success: ({0} ms).";
    public static final String NEXT_PAGE = "NextPage: [{0}].";
    public static final String EXECUTED_QUERY = "Executed query: [{0}].";
    public static final String EXECUTING_QUERY = "Executing query: [{0}].";
    public static final String MODE_SCHEMA_ONLY = "Mode: [Schema Only].";
    public static final String CACHE_ROWS_UPDATED = "Cache: {0} rows inserted or updated.";
    public static final String OPENED_CONNECTION = "Opened {0} connection. Version: {1}.";
    public static final String EDITION = "Edition: [{0}].";
    public static final String CONNECTION_STRING = "Connection String: {0}";
    /**
     * Has no entry in translations, so it resolves to this same text for every country.
     */
    public static final String CLOSED_CONNECTION = "Closed {0} connection.";
    /**
     * Several executed-query templates end in a comma rather than a period, and their mapped
     * values below keep that comma.
     */
    public static final String EXECUTED_TABLE_SCHEMA_QUERY = "Executed table schema query: Table: [{0}],";
    public static final String EXECUTING_TABLE_SCHEMA_QUERY = "Executing table schema query: [{0}].";
    public static final String EXECUTED_COLUMN_SCHEMA_QUERY = "Executed column schema query: [{0}],";
    public static final String EXECUTING_COLUMN_SCHEMA_QUERY = "Executing column schema query: [{0}].";
    public static final String EXECUTED_PROCEDURE_SCHEMA_QUERY = "Executed procedure schema query: [{0}],";
    /**
     * Also ends in a comma and has no entry in translations, so it always resolves to itself.
     */
    public static final String EXECUTING_PROCEDURE_SCHEMA_QUERY = "Executing procedure schema query: [{0}],";
    public static final String EXECUTED_PROCEDURE_PARAMETERS_SCHEMA_QUERY = "Executed procedure parameters schema query: [{0}].";
    public static final String EXECUTED_INDEXES_SCHEMA_QUERY = "Executed indexes schema query: [{0}],";
    public static final String EXECUTING_INDEXES_SCHEMA_QUERY = "Executing indexes schema query: [{0}].";
    public static final String EXECUTING_CACHE_QUERY = "Executing cache query: [{0}]";
    public static final String EXECUTED_CACHE_QUERY = "Executed cache query: [{0}]";
    /**
     * Expects four arguments: the query, the deleted count, the inserted or updated count, and
     * elapsed milliseconds.
     */
    public static final String EXECUTED_QUERY_ROWS_CHANGED = "Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).";
    public static final String ARGS = "Args: [{0}].";
    public static final String ERROR = "Error: {0}";
    public static final String CACHE_FAILED = "Cache failed: {0}";
    public static final String WARNING = "Warning: {0}";
    public static final String INVALID_OBJECT_NAME = "Invalid object name '{0}'.";
    public static final String COLUMN_DATATYPE_MISMATCH = "Column {0} datatype '{1}' does not match the datatype found in the cache.";
    public static final String COLUMN_SIZE_MISMATCH = "Column {0} size ({1}) does not match the column size found in the cache ({2}).";
    /**
     * Fixed text with no placeholders.
     */
    public static final String IGNORED_DELETED_ERROR = "Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored.";

    public static final String PACKET_PARSING_ERROR = "Packet parsing error";
    public static final String CONNECTION_PRELOGIN = "Connection: PreLogin";
    public static final String CONNECTION_TLS_HELLO = "Connection: TLS Negotiation Hello";
    public static final String CONNECTION_TLS_KEY_EXCHANGE = "Connection: TLS Key Exchange";
    public static final String CONNECTION_APPLICATION_DATA = "Connection: Application Data";
    public static final String CONNECTION_LOGIN = "Connection: Login";
    public static final String SQL_BATCH = "SQL Batch: {0}";
    public static final String RPC_BATCH = "RPCBatch: {0}";
    public static final String PARAMETER = "Parameter: {0}";
    public static final String PARAMETER_VALUE = "Parameter: {0} - {1}";
    public static final String SMP_REQUEST_RAW = "SMP Request Raw: ";
    public static final String SMP_REQUEST = "SMP Request: {0}";
    public static final String TDS_REQUEST_RAW_FRAGMENT = "TDS Request Raw(Fragment):";
    public static final String TDS_REQUEST_RAW = "TDS Request Raw:";
    public static final String TDS_REQUEST = "TDS Request: {0}";
    public static final String SYN_SMP_PACKET_MISSED = "The SYN SMP packet is missed";

    /**
     * Neither schema-failure template has an entry in translations, so both resolve to themselves.
     */
    public static final String SCHEMA_READ_FAILED = "Failed to read schema for table: [{0}]. Details: {1}";
    public static final String SCHEMA_READ_FAILED_COLUMN = "Failed to read schema for table: [{0}]. Source column: [{1}]. Details: {2}";

    /**
     * These two also lack translations entries.
     */
    public static final String RETRYING_REQUEST = "Retrying the request attempt number [{0}] after finding error: {1}";
    public static final String VALUE_NOT_SUITABLE = "The value [{0}] for column [{1}] is not suitable for type: [{2}].";

    public static final String BATCH_PREPARED_PARAMETERS = "Batch Processor: Prepared Parameters: {0}.";
    /**
     * The only template whose mapped text is reworded: the same three arguments come out as Param
     * @{0}: DataType: {1}, Value: {2}.
     */
    public static final String BATCH_PARAMETER = "[Parameter Column:{0}, DataType:{1}, Value:{2}]";
    public static final String BATCH_PREPARING_STATEMENT = "Batch Processor: Preparing statement: [{0}].";
    /**
     * A single space, not a template and not a translations key.
     */
    public static final String SPACE = " ";

    public static final String GET_LAST_MODIFIED = "Get last modified datetime from '{0}' cache table.";
    public static final String CACHE_TABLE_LOCKED = "The [{0}] cache table is locked.";

    /**
     * Maps template text to replacement text; filled in the constructor and afterwards only read,
     * by resolvePath.
     */
    private Hashtable<String, String> translations = null;

    /**
     * Shared instance used by format; it is public and not final, so it can be reassigned.
     */
    public static MessageCatalog instance = new MessageCatalog();

    /**
     * Protected, so outside the package only subclasses can create one. Most values equal their
     * keys; the rest add a leading or trailing space, except the batch parameter entry.
     */
    protected MessageCatalog() {
        translations = new Hashtable<String, String>();
        translations.put("Page successful: {0} results ({1} ms).", "Page successful: {0} results ({1} ms).");
        translations.put("Success: {0} results ({1} ms).",
                "Success: {0} results ({1} ms).");
        translations.put("Success: ({0} ms).", "Success: ({0} ms).");
        // Adds a trailing space, so the resolved text differs from NEXT_PAGE.
        translations.put("NextPage: [{0}].", "NextPage: [{0}]. ");
        translations.put("Executed query: [{0}].", "Executed query: [{0}].");
        translations.put("Executing query: [{0}].", "Executing query: [{0}].");
        // Adds a leading space.
        translations.put("Mode: [Schema Only].", " Mode: [Schema Only].");
        translations.put("Cache: {0} rows inserted or updated.",
                "Cache: {0} rows inserted or updated.");
        translations.put("Opened {0} connection. Version: {1}.",
                "Opened {0} connection. Version: {1}.");
        translations.put("Edition: [{0}].", "Edition: [{0}].");
        translations.put("Connection String: {0}", "Connection String: {0}");
        // The schema query entries from here through the procedure parameters one gain a trailing
        // space; the two indexes entries below do not.
        translations.put("Executed table schema query: Table: [{0}],",
                "Executed table schema query: Table: [{0}], ");
        translations.put("Executing table schema query: [{0}].",
                "Executing table schema query: [{0}]. ");
        translations.put("Executed column schema query: [{0}],",
                "Executed column schema query: [{0}], ");
        translations.put("Executing column schema query: [{0}].",
                "Executing column schema query: [{0}]. ");
        translations.put("Executed procedure schema query: [{0}],",
                "Executed procedure schema query: [{0}], ");
        translations
                .put("Executed procedure parameters schema query: [{0}].",
                        "Executed procedure parameters schema query: [{0}]. ");
        translations.put("Executed indexes schema query: [{0}],",
                "Executed indexes schema query: [{0}],");
        translations.put("Executing indexes schema query: [{0}].",
                "Executing indexes schema query: [{0}].");
        // Both cache query entries gain a trailing space.
        translations.put("Executing cache query: [{0}]",
                "Executing cache query: [{0}] ");
        translations.put("Executed cache query: [{0}]",
                "Executed cache query: [{0}] ");
        translations
                .put("Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).",
                        "Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).");
        translations.put("Args: [{0}].", "Args: [{0}].");
        translations.put("Error: {0}", "Error: {0}");
        translations.put("Cache failed: {0}", "Cache failed: {0}");
        translations.put("Warning: {0}", "Warning: {0}");
        translations.put("Invalid object name '{0}'.",
                "Invalid object name '{0}'.");
        translations
                .put("Column {0} datatype '{1}' does not match the datatype found in the cache.",
                        "Column {0} datatype '{1}' does not match the datatype found in the cache.");
        translations
                .put("Column {0} size ({1}) does not match the column size found in the cache ({2}).",
                        "Column {0} size ({1}) does not match the column size found in the cache ({2}).");
        translations
                .put("Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored.",
                        "Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored.");

        // Protocol labels map to themselves through SMP Request; the three TDS entries and the SYN
        // entry add a trailing space.
        translations.put("Packet parsing error", "Packet parsing error");
        translations.put("Connection: PreLogin", "Connection: PreLogin");
        translations.put("Connection: TLS Negotiation Hello", "Connection: TLS Negotiation Hello");
        translations.put("Connection: TLS Key Exchange", "Connection: TLS Key Exchange");
        translations.put("Connection: Application Data", "Connection: Application Data");
        translations.put("Connection: Login", "Connection: Login");
        translations.put("SQL Batch: {0}", "SQL Batch: {0}");
        translations.put("RPCBatch: {0}", "RPCBatch: {0}");
        translations.put("Parameter: {0}", "Parameter: {0}");
        translations.put("Parameter: {0} - {1}", "Parameter: {0} - {1}");
        translations.put("SMP Request Raw: ", "SMP Request Raw: ");
        translations.put("SMP Request: {0}", "SMP Request: {0}");
        translations.put("TDS Request Raw(Fragment):", "TDS Request Raw(Fragment): ");
        translations.put("TDS Request Raw:", "TDS Request Raw: ");
        translations.put("TDS Request: {0}", "TDS Request: {0} ");
        translations.put("The SYN SMP packet is missed", "The SYN SMP packet is missed ");

        // Keyed by BATCH_PARAMETER; the replacement changes the wording but keeps {0}, {1} and {2}
        // in the same order.
        translations.put("[Parameter Column:{0}, DataType:{1}, Value:{2}]", "Param @{0}: DataType: {1}, Value: {2}.");
        translations.put("Batch Processor: Prepared Parameters: {0}.", "Batch Processor: Prepared Parameters: {0}.");
        translations.put("Batch Processor: Preparing statement: [{0}].", "Batch Processor: Preparing statement: [{0}].");

        // The last two entries map to themselves.
        translations.put("Get last modified datetime from '{0}' cache table.", "Get last modified datetime from '{0}' cache table.");
        translations.put("The [{0}] cache table is locked.", "The [{0}] cache table is locked.");
    }

    /**
     * Country must be non-null, since equals is called on it. For any other country, or a path
     * with no entry, path is returned as given; for the selected country a null path makes
     * Hashtable.get throw NullPointerException.
     */
    @Override
    public String resolvePath(String country, String path) {
        String localized = path;
        if (country.equals(Messages.japaneseCode)) {
            String trans = translations.get(path);
            if (trans != null) {
                localized = trans;
            }
        }
        return localized;
    }

    /**
     * Convenience entry point: resolution and argument substitution happen in Messages.translate,
     * with instance as the resolver.
     */
    public static String format(String path, Object... params) {
        return Messages.translate(instance, path, params);
    }
}
