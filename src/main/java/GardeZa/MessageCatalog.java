/*
 * Keeps log and error message templates as string constants, plus a table that maps each template
 * to the text it resolves to, and serves as a NameResolver. Most entries map a template to itself,
 * some add a leading or trailing space, and one maps to different wording. format always hands
 * INSTANCE to MessageFormatter, so lookups use the table that INSTANCE built in its constructor.
 */
package GardeZa;

import java.util.Hashtable;

/**
 * Message templates and the text each one resolves to.
 */
public class MessageCatalog implements NameResolver{

  /**
   * Each constant is both the message and its lookup key in translations, so editing the text
   * changes the key as well; keys match by exact string equality.
   */
  public static final String PAGE_SUCCESS_LOG= "Page successful: {0} results ({1} ms).";
  public static final String SUCCESS_LOG= "Success: {0} results ({1} ms).";
  public static final String SUCCESS_TIME_LOG= "Success: ({0} ms).";
  public static final String NEXT_PAGE_LOG= "NextPage: [{0}].";
  public static final String EXECUTED_QUERY_LOG= "Executed query: [{0}].";
  public static final String EXECUTING_QUERY_LOG= "Executing query: [{0}].";
  public static final String SCHEMA_ONLY_MODE_LOG= "Mode: [Schema Only].";
  public static final String CACHE_ROWS_LOG= "Cache: {0} rows inserted or updated.";
  public static final String CONNECTION_OPENED_LOG= "Opened {0} connection. Version: {1}.";
  public static final String EDITION_LOG = "Edition: [{0}].";
  public static final String CONNECTION_STRING_LOG = "Connection String: {0}";
  public static final String CONNECTION_CLOSED_LOG= "Closed {0} connection.";
  public static final String EXECUTED_TABLE_SCHEMA_LOG= "Executed table schema query: Table: [{0}],";
  public static final String EXECUTING_TABLE_SCHEMA_LOG= "Executing table schema query: [{0}].";
  public static final String EXECUTED_COLUMN_SCHEMA_LOG= "Executed column schema query: [{0}],";
  public static final String EXECUTING_COLUMN_SCHEMA_LOG= "Executing column schema query: [{0}].";
  public static final String EXECUTED_PROCEDURE_SCHEMA_LOG= "Executed procedure schema query: [{0}],";
  public static final String EXECUTING_PROCEDURE_SCHEMA_LOG= "Executing procedure schema query: [{0}],";
  public static final String EXECUTED_PROCEDURE_PARAMS_LOG= "Executed procedure parameters schema query: [{0}].";
  public static final String EXECUTED_INDEXES_LOG = "Executed indexes schema query: [{0}],";
  public static final String EXECUTING_INDEXES_LOG = "Executing indexes schema query: [{0}].";
  public static final String EXECUTING_CACHE_QUERY_LOG= "Executing cache query: [{0}]";
  public static final String EXECUTED_CACHE_QUERY_LOG= "Executed cache query: [{0}]";
  /**
   * Four arguments are expected here, {0} to {3}; the two double spaces, before Success and before
   * rows, are part of the key too.
   */
  public static final String EXECUTED_QUERY_SUMMARY_LOG = "Executed query: [{0}].  Success: {1} rows deleted {2}  rows inserted/updated ({3} ms).";
  public static final String ARGS_LOG = "Args: [{0}].";
  public static final String ERROR_LOG = "Error: {0}";
  public static final String CACHE_FAILED_LOG= "Cache failed: {0}";
  public static final String WARNING_LOG = "Warning: {0}";
  public static final String INVALID_OBJECT_NAME= "Invalid object name '{0}'.";
  public static final String COLUMN_DATATYPE_MISMATCH = "Column {0} datatype '{1}' does not match the datatype found in the cache.";
  public static final String COLUMN_SIZE_MISMATCH = "Column {0} size ({1}) does not match the column size found in the cache ({2}).";
  public static final String REPLICATE_IGNORE_DELETED_WARNING = "Warning: ReplicateIgnoreDeletedErrors is set to true, an error occured in GETDELETED but was ignored.";
  
  /**
   * Connection-stage labels have no placeholders and resolve to themselves.
   */
  public static final String PACKET_PARSING_ERROR = "Packet parsing error";
  public static final String CONNECTION_PRELOGIN = "Connection: PreLogin";
  public static final String CONNECTION_TLS_HELLO = "Connection: TLS Negotiation Hello";
  public static final String CONNECTION_TLS_KEY_EXCHANGE = "Connection: TLS Key Exchange";
  public static final String CONNECTION_APPLICATION_DATA = "Connection: Application Data";
  public static final String CONNECTION_LOGIN = "Connection: Login";
  
  public static final String SQL_BATCH_LOG = "SQL Batch: {0}";
  public static final String RPC_BATCH_LOG = "RPCBatch: {0}";
  public static final String PARAMETER_LOG = "Parameter: {0}";
  public static final String PARAMETER_DETAIL_LOG = "Parameter: {0} - {1}";

  /**
   * The SMP raw label already ends in a space, while the two TDS raw labels end in a colon and get
   * SPACE appended in the table.
   */
  public static final String SMP_REQUEST_RAW_LOG = "SMP Request Raw: ";
  public static final String SMP_REQUEST_LOG = "SMP Request: {0}";
  public static final String TDS_REQUEST_RAW_FRAGMENT_LOG = "TDS Request Raw(Fragment):";
  public static final String TDS_REQUEST_RAW_LOG = "TDS Request Raw:";
  public static final String TDS_REQUEST_LOG = "TDS Request: {0}";

  /**
   * Not a template; it resolves to the same text with SPACE appended.
   */
  public static final String SYN_SMP_PACKET_MISSED = "The SYN SMP packet is missed";
    
  /**
   * These two, like RETRY_ATTEMPT_LOG, VALUE_TYPE_MISMATCH, CONNECTION_CLOSED_LOG and
   * EXECUTING_PROCEDURE_SCHEMA_LOG, have no entry in translations, so resolve returns the key
   * itself.
   */
  public static final String SCHEMA_READ_FAILED = "Failed to read schema for table: [{0}]. Details: {1}";
  public static final String SCHEMA_COLUMN_READ_FAILED = "Failed to read schema for table: [{0}]. Source column: [{1}]. Details: {2}";

  public static final String RETRY_ATTEMPT_LOG = "Retrying the request attempt number [{0}] after finding error: {1}";
  public static final String VALUE_TYPE_MISMATCH = "The value [{0}] for column [{1}] is not suitable for type: [{2}].";

  public static final String PREPARED_PARAMETERS_LOG = "Batch Processor: Prepared Parameters: {0}.";
  /**
   * The only constant whose key and resolved text differ in wording.
   */
  public static final String PARAMETER_COLUMN_FORMAT = "[Parameter Column:{0}, DataType:{1}, Value:{2}]";
  public static final String PREPARING_STATEMENT_LOG = "Batch Processor: Preparing statement: [{0}].";
  /**
   * A separator used while building the table, not itself a key in it.
   */
  public static final String SPACE = " ";

  public static final String LAST_MODIFIED_LOG = "Get last modified datetime from '{0}' cache table.";
  public static final String TABLE_LOCKED_LOG = "The [{0}] cache table is locked.";

  /**
   * Shared instance used by format, which reads this field on each call.
   */
  public static MessageCatalog INSTANCE = new MessageCatalog();
  /**
   * Key is the template constant; value is the text resolve returns for it.
   */
  private Hashtable<String, String> translations = null;

  /**
   * Protected, so only subclasses or same-package code can create other catalogs; every entry is
   * added here, and nothing else in this class changes the table.
   */
  protected MessageCatalog() {
    translations = new Hashtable<String, String>();

    translations.put(PAGE_SUCCESS_LOG, PAGE_SUCCESS_LOG); 
    translations.put(SUCCESS_LOG, SUCCESS_LOG); 
    translations.put(SUCCESS_TIME_LOG, SUCCESS_TIME_LOG); 
    // Example: resolving NEXT_PAGE_LOG gives "NextPage: [{0}]. " with a trailing space, while
    // SUCCESS_LOG comes back unchanged.
    translations.put(NEXT_PAGE_LOG, NEXT_PAGE_LOG + " "); 
    translations.put(EXECUTED_QUERY_LOG, EXECUTED_QUERY_LOG);
    translations.put(EXECUTING_QUERY_LOG, EXECUTING_QUERY_LOG); 
    // The only entry that gains a leading rather than a trailing space.
    translations.put(SCHEMA_ONLY_MODE_LOG, " " + SCHEMA_ONLY_MODE_LOG); 
    translations.put(CACHE_ROWS_LOG, CACHE_ROWS_LOG); 
    translations.put(CONNECTION_OPENED_LOG, CONNECTION_OPENED_LOG); 
    translations.put(EDITION_LOG, EDITION_LOG); 
    translations.put(CONNECTION_STRING_LOG, CONNECTION_STRING_LOG); 
    translations.put(EXECUTED_TABLE_SCHEMA_LOG, EXECUTED_TABLE_SCHEMA_LOG + " "); 
    translations.put(EXECUTING_TABLE_SCHEMA_LOG, EXECUTING_TABLE_SCHEMA_LOG + " "); 
    translations.put(EXECUTED_COLUMN_SCHEMA_LOG, EXECUTED_COLUMN_SCHEMA_LOG + " "); 
    translations.put(EXECUTING_COLUMN_SCHEMA_LOG, EXECUTING_COLUMN_SCHEMA_LOG + " "); 
    translations.put(EXECUTED_PROCEDURE_SCHEMA_LOG, EXECUTED_PROCEDURE_SCHEMA_LOG + " "); 
    translations.put(EXECUTED_PROCEDURE_PARAMS_LOG, EXECUTED_PROCEDURE_PARAMS_LOG + " "); 
    translations.put(EXECUTED_INDEXES_LOG, EXECUTED_INDEXES_LOG); 
    translations.put(EXECUTING_INDEXES_LOG, EXECUTING_INDEXES_LOG); 
    translations.put(EXECUTING_CACHE_QUERY_LOG, EXECUTING_CACHE_QUERY_LOG + " "); 
    translations.put(EXECUTED_CACHE_QUERY_LOG, EXECUTED_CACHE_QUERY_LOG + " "); 
    translations.put(EXECUTED_QUERY_SUMMARY_LOG, EXECUTED_QUERY_SUMMARY_LOG);
    translations.put(ARGS_LOG, ARGS_LOG); 
    translations.put(ERROR_LOG, ERROR_LOG); 
    translations.put(CACHE_FAILED_LOG, CACHE_FAILED_LOG); 
    translations.put(WARNING_LOG, WARNING_LOG); 
    translations.put(INVALID_OBJECT_NAME, INVALID_OBJECT_NAME);
    translations.put(COLUMN_DATATYPE_MISMATCH, COLUMN_DATATYPE_MISMATCH); 
    translations.put(COLUMN_SIZE_MISMATCH, COLUMN_SIZE_MISMATCH); 
    translations.put(REPLICATE_IGNORE_DELETED_WARNING, REPLICATE_IGNORE_DELETED_WARNING);

    translations.put(PACKET_PARSING_ERROR, PACKET_PARSING_ERROR);
    translations.put(CONNECTION_PRELOGIN, CONNECTION_PRELOGIN);
    translations.put(CONNECTION_TLS_HELLO, CONNECTION_TLS_HELLO);
    translations.put(CONNECTION_TLS_KEY_EXCHANGE, CONNECTION_TLS_KEY_EXCHANGE);
    translations.put(CONNECTION_APPLICATION_DATA, CONNECTION_APPLICATION_DATA);
    translations.put(CONNECTION_LOGIN, CONNECTION_LOGIN);

    translations.put(SQL_BATCH_LOG, SQL_BATCH_LOG);
    translations.put(RPC_BATCH_LOG, RPC_BATCH_LOG);
    translations.put(PARAMETER_LOG, PARAMETER_LOG);
    translations.put(PARAMETER_DETAIL_LOG, PARAMETER_DETAIL_LOG);
    translations.put(SMP_REQUEST_RAW_LOG, SMP_REQUEST_RAW_LOG);
    translations.put(SMP_REQUEST_LOG, SMP_REQUEST_LOG);
    translations.put(TDS_REQUEST_RAW_FRAGMENT_LOG, TDS_REQUEST_RAW_FRAGMENT_LOG + SPACE);
    translations.put(TDS_REQUEST_RAW_LOG, TDS_REQUEST_RAW_LOG + SPACE);
    translations.put(TDS_REQUEST_LOG, TDS_REQUEST_LOG + SPACE);
    
    translations.put(SYN_SMP_PACKET_MISSED, SYN_SMP_PACKET_MISSED + SPACE);
    
    // Resolves to "Param @{0}: DataType: {1}, Value: {2}." in place of the bracketed form, with
    // the same three placeholders in the same order.
    translations.put(PARAMETER_COLUMN_FORMAT, "Param @{0}: DataType: {1}, Value: {2}.");
    translations.put(PREPARED_PARAMETERS_LOG, PREPARED_PARAMETERS_LOG);
    translations.put(PREPARING_STATEMENT_LOG, PREPARING_STATEMENT_LOG);
    translations.put(LAST_MODIFIED_LOG, LAST_MODIFIED_LOG);
    translations.put(TABLE_LOCKED_LOG, TABLE_LOCKED_LOG);
  }

  /**
   * Only MESSAGE_CATEGORY lookups use the table; any other category, or a key with no entry, gets
   * the key back unchanged. A null category throws NullPointerException from equals, and a null
   * key in the message category throws it from Hashtable.get.
   */
  @Override
  public String resolve(String category, String key){
    String lResult = key;
    if (category.equals(MessageFormatter.MESSAGE_CATEGORY)){
      // Example: TDS_REQUEST_LOG in the message category resolves to "TDS Request: {0} ".
      String lValue = translations.get(key);
      if (lValue != null){
        lResult = lValue;
      }
    }

    return lResult;
  }

  /**
   * Delegates to MessageFormatter, passing INSTANCE as the NameResolver argument.
   */
  public static String format(String message, Object... arguments){
    return MessageFormatter.format(MessageCatalog.INSTANCE, message, arguments);
  }  
}
