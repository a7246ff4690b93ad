/*
 * Holds the English text of the daemon's error, help and log messages as string constants, and
 * maps each one to the text used under the local language. The constructor fills a Hashtable whose
 * key is the English constant itself, so callers pass a constant straight in. resolve swaps in the
 * mapped text only when the language id equals MessageFormatter.LOCAL_LANGUAGE, and otherwise
 * returns its argument as is. The static format and formatError helpers pass the shared INSTANCE
 * to MessageFormatter as the NameResolver. For most keys the mapped text equals the key, but a
 * later group maps to different text written as Unicode escapes.
 */
package GardeZa;

import java.util.Hashtable;

public class MessageBundle2 implements NameResolver {

   /**
    * Shared bundle that format and formatError hand to MessageFormatter. It is created during
    * class initialization, so its map is filled before either static helper can run.
    */
   public static MessageBundle2 INSTANCE = new MessageBundle2();

    /**
     * Each constant is both the English text and the messageMap key, because the constructor puts
     * it with the constant as key. Editing the text here keeps the lookup working. The value
     * literal in the constructor is separate, though, so under the local language the old wording
     * would still be returned until that literal is changed too.
     */
    public static final String ERR_REMOTING_DAEMON_START = "The remoting daemon can not be started.";
    /**
     * Both license messages take one argument in {0}.
     */
    public static final String ERR_MYSQL_LICENSE_REQUIRED = "The MySQL Remoting feature is only available with a server license of the {0}.";
    public static final String ERR_TDS_LICENSE_REQUIRED = "The TDS Remoting feature is only available with an Enterprise server license of the {0}.";
    /**
     * The argument-check messages from here to ERR_SCHEMA_DATABASE_NULL carry no placeholders, so
     * they always resolve to fixed text.
     */
    public static final String ERR_VARIABLE_NAME_EMPTY = "The variable name cannot be empty.";
    public static final String ERR_UNKNOWN_COMMAND = "Unknown command.";
    public static final String ERR_CONNECTION_NOT_OPEN = "The connection is not open.";
    public static final String ERR_DATABASE_NAME_EMPTY = "The database name cannot be empty.";
    public static final String ERR_CONNECTION_STRING_EMPTY = "The connection string cannot be empty.";
    public static final String ERR_PROVIDER_PREFIX_EMPTY = "The provider prefix cannot be empty.";
    public static final String ERR_CONNECTION_NULL = "The connection cannot be null.";
    public static final String ERR_PROPERTY_BAG_NULL = "The property bag cannot be null.";
    public static final String ERR_SQL_TEXT_NULL = "The SQL text cannot be null.";
    public static final String ERR_PROCEDURE_NAME_NULL = "The procedure name cannot be null.";
    public static final String ERR_FUNCTION_NAME_NULL = "The function name cannot be null.";
    public static final String ERR_PARAMETERS_NULL = "The parameters cannot be null.";
    public static final String ERR_SCHEMA_DATABASE_NULL = "The schema database cannot be null.";
    public static final String ERR_NO_DATABASE_SELECTED = "No database selected.";
    public static final String MSG_DATABASE_CHANGED = "Database Changed.";
    public static final String ERR_NO_PREPARED_STATEMENT = "No prepared SQL statement.";
    /**
     * Built from several literals joined with \r\n, giving a multi-line message. The compiler
     * folds the concatenation into one constant, and the constructor repeats the same pieces, so
     * key and value are equal strings.
     */
    public static final String ERR_PROC_PARAMS_NOT_NAMED = "Parameters to a stored procedure must be explicitly named. Pass the variable name and value as a parameter to the stored procedure. \r\n" + "For example, \r\n" + "set @param1=123 \r\n" + "call myproc(@param1)";
    public static final String ERR_PARAM_TYPE_INVALID = "The type of the parameters specified is not valid.";
    public static final String ERR_PARAM_COUNT_INVALID = "The number of parameters specified is not valid.";
    public static final String ERR_PARAMETER_NOT_FOUND = "The parameter \'{0}\' could not be found.";
    /**
     * The handshake, packet and protocol messages run from here to
     * ERR_CREATE_RESULT_SET_HEADER_PACKET. The version numbers inside them are only words and are
     * not checked by this class.
     */
    public static final String ERR_HANDSHAKE_REQUIRED = "Handshake is necessary for communication.";
    public static final String ERR_COLUMN_INDEX_NONQUERY = "The column index is not supported from nonquery result.";
    public static final String ERR_STATEMENT_NOT_PREPARED = "The statement is not prepared.";
    public static final String ERR_NO_CURRENT_ROW = "No current row.";
    public static final String ERR_INVALID_ROW_PACKET = "Invalid row packet.";
    public static final String ERR_INVALID_COLUMN_COUNT = "Invalid column count.";
    public static final String ERR_INVALID_PACKET_HEADER = "Invalid packet header.";
    public static final String ERR_INVALID_PACKET_SIZE = "Invalid packet size.";
    public static final String ERR_INVALID_HANDSHAKE_AUTH_PACKET = "Invalid handshake authentication packet.";
    public static final String ERR_PROTOCOL_VERSION_TOO_LOW = "The protocol version must greater than 4.1.";
    public static final String ERR_PROTOCOL_VERSION_UNSUPPORTED = "The driver supports only version 10 of the protocol.";
    public static final String ERR_INVALID_AUTH_SWITCH_PACKET = "Invalid authentication switch request packet";
    public static final String ERR_EXPECT_EOF_PACKET = "Expect an EOF packet.";
    public static final String ERR_INVALID_SERVER_RESPONSE = "Invalid response packet from server.";
    public static final String ERR_NO_EXPECTED_RESPONSE = "No expected response packet from server.";
    public static final String ERR_CREATE_HANDSHAKE_PACKET = "Error creating handshake initialization packet.";
    public static final String ERR_CREATE_EOF_PACKET = "Error creating EOF packet.";
    public static final String ERR_CREATE_FIELD_PACKET = "Error creating field packet.";
    public static final String ERR_CREATE_DATA_PACKET = "Error creating data packet.";
    public static final String ERR_CREATE_RESULT_SET_HEADER_PACKET = "Error creating result set header packet.";
    public static final String ERR_LIST_FIELDS_FAILED = "Cannot list fields for table";
    public static final String ERR_OPERATION_TIMEOUT = "The operation is timeout.";
    /**
     * Statement-parsing and stream messages, all without placeholders.
     */
    public static final String ERR_EMPTY_STATEMENT = "Empty statement.";
    public static final String ERR_SYNTAX = "Syntax error.";
    public static final String ERR_PRIMARY_KEY_CRITERIA = "The primary key must be the only criteria of SQL statement.";
    public static final String ERR_LIKE_OR_WHERE_MISSING = "LIKE or WHERE clause is missing.";
    public static final String ERR_FROM_MISSING = "FROM clause is missing.";
    public static final String ERR_INPUT_PARAM_COUNT_MISMATCH = "The input parameter counts do not match.";
    public static final String ERR_NO_PROCEDURE_OR_FUNCTION = "No \'PROCEDURE\' or \'FUNCTION\' defines.";
    public static final String ERR_DATA_PACKET_NULL = "The data packet cannot be null.";
    public static final String ERR_STREAM_READ = "Cannot read bytes from the stream.";
    public static final String ERR_STREAM_WRITE = "Cannot write bytes to the stream.";
    public static final String ERR_NO_PARSER_OR_STATEMENT = "No parser or statement.";
    public static final String ERR_STREAM_MODE_EXPECTED = "The stream mode is expected.";
    /**
     * Constants from here onward mostly carry placeholders. ERR_VALUE_FORMAT_INVALID takes {0} and
     * {1}, and ERR_ACCESS_DENIED takes three, with {2} attached directly after the period.
     */
    public static final String ERR_VALUE_FORMAT_INVALID = "The data format of the value \'{0}\' is invalid for type \'{1}\'.";
    public static final String ERR_TABLE_NOT_EXISTS = "The table \'{0}\' doesn\'t exists.";
    /**
     * For this constant and each one through ERR_SQL_EXECUTION_FAILED, the constructor maps the
     * key to text written as Unicode escapes. Under the local language, resolve therefore returns
     * that text instead of this English string.
     */
    public static final String ERR_DATABASE_EXISTS = "The database \'{0}\' already exists.";
    public static final String ERR_PRIVILEGE_EXISTS = "A privilege for the database \'{0}\' already exists.";
    public static final String ERR_UNKNOWN_DATABASE = "Unknown database \'{0}\'.";
    public static final String ERR_UNKNOWN_PROCEDURE = "Unknown store procedure \'{0}\'.";
    public static final String ERR_PACKET_NOT_SUPPORTED = "The packet \'{0}\' is not supported.";
    public static final String ERR_COMMAND_NOT_SUPPORTED = "The command \'{0}\' is not supported.";
    public static final String ERR_FUNCTION_NOT_SUPPORTED = "The function \'{0}\' is not supported.";
    public static final String ERR_SQL_STATEMENT_NOT_SUPPORTED = "The SQL statement \'{0}\' is not supported.";
    public static final String ERR_UNRECOGNIZED_KEYWORD = "Unrecognized keyword: \'{0}\'.";
    public static final String ERR_VARIABLE_NOT_FOUND = "The variable \'{0}\' cannot be found.";
    public static final String ERR_TABLE_NOT_FOUND = "The table \'{0}\' cannot be found.";
    public static final String ERR_COLUMN_IN_TABLE_NOT_FOUND = "The column \'{0}\' cannot be found in table \'{1}\'.";
    public static final String ERR_COLUMN_IN_RESULT_NOT_FOUND = "The column \'{0}\' cannot be found in result.";
    public static final String ERR_SQL_SYNTAX_MANUAL = "There is an error in the SQL syntax; check the manual that corresponds to your \'{0}\' for the right syntax for SQL \'{1}\'";
    public static final String ERR_INDEX_OUT_OF_RANGE = "The index \'{0}\' is out of range.";
    public static final String ERR_OPERATION_DENIED = "The operation \'{0}\' is denied by server.";
    public static final String ERR_ACCESS_DENIED = "Access denied for user \'{0}\'@\'{1}\'.{2}";
    public static final String ERR_SQL_EXECUTION_FAILED = "Failure executing the SQL statement \'{0}\'.";
    /**
     * Help text for command-line options. The defaults named in it (port 3306, 25 connections, 20
     * seconds, verbosity 1, daily rotation) are only text, and nothing in this class applies them.
     */
    public static final String HELP_DISPLAY = "Display this help and exit.";
    public static final String HELP_OPT_DATABASE = "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.";
    public static final String HELP_OPT_USER = "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.";
    public static final String HELP_OPT_PASSWORD = "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.";
    public static final String HELP_OPT_CONNECTION_STRING = "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.";
    public static final String HELP_OPT_PORT = "The port number to use to listen for TCP/IP connections. The default is 3306.";
    public static final String HELP_OPT_MAX_CONNECTIONS = "The maximum number of allowed TCP/IP connections. The default value is 25 connections.";
    public static final String HELP_OPT_SESSION_TIMEOUT = "The session timeout time in seconds. The default is 20.";
    public static final String HELP_OPT_CONFIG_FILE = "The path of configuration file for the daemon.";
    public static final String HELP_OPT_PROTOCOL = "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.";
    public static final String HELP_OPT_LOG_FILE = "The path of the logfile.";
    public static final String HELP_OPT_LOG_VERBOSITY = "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.";
    public static final String HELP_OPT_TEST_DATABASE = "The database to test the connection with. If this property is not specified, the default database is used.";
    public static final String HELP_OPT_NODE_ID = "Displays the NodeId of this machine.";
    public static final String HELP_OPT_VERSION = "Displays the version of the driver.";
    public static final String HELP_OPT_INSTALL_LICENSE = "Installs the license on this machine. This option will prompt you for the type of license and other details.";
    public static final String HELP_OPT_INSTALL_SERVICE = "Install remoting service.";
    public static final String HELP_OPT_UNINSTALL_SERVICE = "Uninstall remoting service.";
    public static final String HELP_OPT_LOG_ROTATION = "Whether the log is recorded daily (0), weekly (1), or monthly (2). The default is daily";
    /**
     * Log and status messages. By its own wording, MSG_QUERY_SUCCESS puts a count in {1} and
     * milliseconds in {2}, and MSG_USER_CONNECTED and MSG_INCOMING_CONNECTION join host and port
     * around a colon.
     */
    public static final String MSG_SERVER_STARTS = "{0} remoting server starts.";
    public static final String MSG_SERVER_STARTING = "{0} remoting server is starting.";
    public static final String MSG_LOCAL_PORT = "Local port: {0}.";
    public static final String MSG_TEST_CONNECTION_OK = "Test connection successful.";
    public static final String MSG_CONNECTION_STRING = "The connection string is {0}.";
    public static final String MSG_INCOMING_CONNECTION = "Incoming connection request from: {0}:{1}.";
    public static final String MSG_QUERY_SUCCESS = "The {0} successful: {1} results ({2} ms).";
    public static final String MSG_QUERY_FAILED = "The query failed: \'{0}\'.";
    public static final String MSG_USER_CONNECTED = "User {0} connected from {1}:{2}.";
    public static final String ERR_CONNECTION_STRING_REQUIRED = "The connection string must be specified.";
    /**
     * MSG_ERROR_WRAPPER has no entry in messageMap, so resolve returns it unchanged for any
     * language id.
     */
    public static final String MSG_ERROR_WRAPPER = "Error: {0}";
    public static final String ERR_DSN_NOT_EXIST = "The DSN \'{0}\' does not exist.";
    public static final String ERR_LOG_WRITE_FAILED = "The remoting server can\'t write to the log file at \'{0}\'. Error: {1}.";
    /**
     * Also absent from messageMap, so it resolves to itself, with {0} placed after the colon.
     */
    public static final String ERR_DATE_FORMAT_INVALID = "Invalid date value format: {0}";


    /**
     * Lookup table from English constant to local-language text. It is private and written only in
     * the constructor, after which resolve only reads it; Hashtable synchronizes each get.
     */
    private Hashtable<String, String> messageMap = null;
    
    /**
     * Fills the map once per instance. Hashtable rejects null keys and values, and none of the
     * constants or literals here is null. If two constants ever held identical text, the later put
     * would overwrite the earlier value, so each message text must stay distinct for its own entry
     * to survive.
     */
    protected MessageBundle2() {
        messageMap = new Hashtable<String, String>();
// Entries in this first run map each English key to an identical literal. With such an entry, the
// local-language lookup returns the same English text it was given.
messageMap.put(ERR_REMOTING_DAEMON_START, "The remoting daemon can not be started.");
messageMap.put(ERR_MYSQL_LICENSE_REQUIRED, "The MySQL Remoting feature is only available with a server license of the {0}.");
messageMap.put(ERR_TDS_LICENSE_REQUIRED, "The TDS Remoting feature is only available with an Enterprise server license of the {0}.");
messageMap.put(ERR_VARIABLE_NAME_EMPTY, "The variable name cannot be empty.");
messageMap.put(ERR_UNKNOWN_COMMAND, "Unknown command.");
messageMap.put(ERR_CONNECTION_NOT_OPEN, "The connection is not open.");
messageMap.put(ERR_DATABASE_NAME_EMPTY, "The database name cannot be empty.");
messageMap.put(ERR_CONNECTION_STRING_EMPTY, "The connection string cannot be empty.");
messageMap.put(ERR_PROVIDER_PREFIX_EMPTY, "The provider prefix cannot be empty.");
messageMap.put(ERR_CONNECTION_NULL, "The connection cannot be null.");
messageMap.put(ERR_PROPERTY_BAG_NULL, "The property bag cannot be null.");
messageMap.put(ERR_SQL_TEXT_NULL, "The SQL text cannot be null.");
messageMap.put(ERR_PROCEDURE_NAME_NULL, "The procedure name cannot be null.");
messageMap.put(ERR_FUNCTION_NAME_NULL, "The function name cannot be null.");
messageMap.put(ERR_PARAMETERS_NULL, "The parameters cannot be null.");
messageMap.put(ERR_SCHEMA_DATABASE_NULL, "The schema database cannot be null.");
messageMap.put(ERR_NO_DATABASE_SELECTED, "No database selected.");
messageMap.put(MSG_DATABASE_CHANGED, "Database Changed.");
messageMap.put(ERR_NO_PREPARED_STATEMENT, "No prepared SQL statement.");
// Repeats the same concatenation as the constant, so the value matches the key exactly, line
// breaks included.
messageMap.put(ERR_PROC_PARAMS_NOT_NAMED, "Parameters to a stored procedure must be explicitly named. Pass the variable name and value as a parameter to the stored procedure. \r\n" + "For example, \r\n" + "set @param1=123 \r\n" + "call myproc(@param1)");
messageMap.put(ERR_PARAM_TYPE_INVALID, "The type of the parameters specified is not valid.");
messageMap.put(ERR_PARAM_COUNT_INVALID, "The number of parameters specified is not valid.");
messageMap.put(ERR_PARAMETER_NOT_FOUND, "The parameter \'{0}\' could not be found.");
messageMap.put(ERR_HANDSHAKE_REQUIRED, "Handshake is necessary for communication.");
messageMap.put(ERR_COLUMN_INDEX_NONQUERY, "The column index is not supported from nonquery result.");
messageMap.put(ERR_STATEMENT_NOT_PREPARED, "The statement is not prepared.");
messageMap.put(ERR_NO_CURRENT_ROW, "No current row.");
messageMap.put(ERR_INVALID_ROW_PACKET, "Invalid row packet.");
messageMap.put(ERR_INVALID_COLUMN_COUNT, "Invalid column count.");
messageMap.put(ERR_INVALID_PACKET_HEADER, "Invalid packet header.");
messageMap.put(ERR_INVALID_PACKET_SIZE, "Invalid packet size.");
messageMap.put(ERR_INVALID_HANDSHAKE_AUTH_PACKET, "Invalid handshake authentication packet.");
messageMap.put(ERR_PROTOCOL_VERSION_TOO_LOW, "The protocol version must greater than 4.1.");
messageMap.put(ERR_PROTOCOL_VERSION_UNSUPPORTED, "The driver supports only version 10 of the protocol.");
messageMap.put(ERR_INVALID_AUTH_SWITCH_PACKET, "Invalid authentication switch request packet");
messageMap.put(ERR_EXPECT_EOF_PACKET, "Expect an EOF packet.");
messageMap.put(ERR_INVALID_SERVER_RESPONSE, "Invalid response packet from server.");
messageMap.put(ERR_NO_EXPECTED_RESPONSE, "No expected response packet from server.");
messageMap.put(ERR_CREATE_HANDSHAKE_PACKET, "Error creating handshake initialization packet.");
messageMap.put(ERR_CREATE_EOF_PACKET, "Error creating EOF packet.");
messageMap.put(ERR_CREATE_FIELD_PACKET, "Error creating field packet.");
messageMap.put(ERR_CREATE_DATA_PACKET, "Error creating data packet.");
messageMap.put(ERR_CREATE_RESULT_SET_HEADER_PACKET, "Error creating result set header packet.");
messageMap.put(ERR_LIST_FIELDS_FAILED, "Cannot list fields for table");
messageMap.put(ERR_OPERATION_TIMEOUT, "The operation is timeout.");
messageMap.put(ERR_EMPTY_STATEMENT, "Empty statement.");
messageMap.put(ERR_SYNTAX, "Syntax error.");
messageMap.put(ERR_PRIMARY_KEY_CRITERIA, "The primary key must be the only criteria of SQL statement.");
messageMap.put(ERR_LIKE_OR_WHERE_MISSING, "LIKE or WHERE clause is missing.");
messageMap.put(ERR_FROM_MISSING, "FROM clause is missing.");
messageMap.put(ERR_INPUT_PARAM_COUNT_MISMATCH, "The input parameter counts do not match.");
messageMap.put(ERR_NO_PROCEDURE_OR_FUNCTION, "No \'PROCEDURE\' or \'FUNCTION\' defines.");
messageMap.put(ERR_DATA_PACKET_NULL, "The data packet cannot be null.");
messageMap.put(ERR_STREAM_READ, "Cannot read bytes from the stream.");
messageMap.put(ERR_STREAM_WRITE, "Cannot write bytes to the stream.");
messageMap.put(ERR_NO_PARSER_OR_STATEMENT, "No parser or statement.");
messageMap.put(ERR_STREAM_MODE_EXPECTED, "The stream mode is expected.");
// Help-option entries, again with values equal to their keys.
messageMap.put(HELP_DISPLAY, "Display this help and exit.");
messageMap.put(HELP_OPT_DATABASE, "The database that clients will use to connect. If multiple databases are specified in the config file, connections are allowed to only the database specified on the command line.");
messageMap.put(HELP_OPT_USER, "The user allowed to connect. Use a configuration file to configure multiple users. If a user is specified on the command line, then only that user is given access.");
messageMap.put(HELP_OPT_PASSWORD, "The password for the user specified with the user option. If both user and password are set on the command line, the users section in the config file is ignored.");
messageMap.put(HELP_OPT_CONNECTION_STRING, "The connection string used to connect to the data source being surfaced.  If no connection string is specified on the command line, the connection string is read from the config file.");
messageMap.put(HELP_OPT_PORT, "The port number to use to listen for TCP/IP connections. The default is 3306.");
messageMap.put(HELP_OPT_MAX_CONNECTIONS, "The maximum number of allowed TCP/IP connections. The default value is 25 connections.");
messageMap.put(HELP_OPT_SESSION_TIMEOUT, "The session timeout time in seconds. The default is 20.");
messageMap.put(HELP_OPT_CONFIG_FILE, "The path of configuration file for the daemon.");
messageMap.put(HELP_OPT_PROTOCOL, "The protocol used for remoting. The options are: MYSQL or TDS. The default value is MYSQL.");
messageMap.put(HELP_OPT_LOG_FILE, "The path of the logfile.");
messageMap.put(HELP_OPT_LOG_VERBOSITY, "The verbosity of the log. The options are 1 (errors only), 2 (informational). The default is 1.");
messageMap.put(HELP_OPT_TEST_DATABASE, "The database to test the connection with. If this property is not specified, the default database is used.");
messageMap.put(HELP_OPT_NODE_ID, "Displays the NodeId of this machine.");
messageMap.put(HELP_OPT_VERSION, "Displays the version of the driver.");
messageMap.put(HELP_OPT_INSTALL_LICENSE, "Installs the license on this machine. This option will prompt you for the type of license and other details.");
messageMap.put(HELP_OPT_INSTALL_SERVICE, "Install remoting service.");
messageMap.put(HELP_OPT_UNINSTALL_SERVICE, "Uninstall remoting service.");
messageMap.put(HELP_OPT_LOG_ROTATION, "Whether the log is recorded daily (0), weekly (1), or monthly (2). The default is daily");
// Log-message entries are not in declaration order; for example, MSG_SERVER_STARTING comes after
// ERR_DSN_NOT_EXIST. Order does not matter for a Hashtable as long as each key is distinct.
messageMap.put(MSG_SERVER_STARTS, "{0} remoting server starts.");
messageMap.put(MSG_LOCAL_PORT, "Local port: {0}.");
messageMap.put(MSG_TEST_CONNECTION_OK, "Test connection successful.");
messageMap.put(ERR_CONNECTION_STRING_REQUIRED, "The connection string must be specified.");
messageMap.put(MSG_CONNECTION_STRING, "The connection string is {0}.");
messageMap.put(MSG_INCOMING_CONNECTION, "Incoming connection request from: {0}:{1}.");
messageMap.put(MSG_QUERY_SUCCESS, "The {0} successful: {1} results ({2} ms).");
messageMap.put(MSG_QUERY_FAILED, "The query failed: \'{0}\'.");
messageMap.put(MSG_USER_CONNECTED, "User {0} connected from {1}:{2}.");
messageMap.put(ERR_DSN_NOT_EXIST, "The DSN \'{0}\' does not exist.");
messageMap.put(MSG_SERVER_STARTING, "{0} remoting server is starting.");
messageMap.put(ERR_LOG_WRITE_FAILED, "The remoting server can\'t write to the log file at \'{0}\'. Error: {1}.");
// The first two puts here map to identical English literals. The rest map the keys declared from
// ERR_DATABASE_EXISTS onward to escaped text. In the ERR_COLUMN_IN_TABLE_NOT_FOUND replacement,
// {1} appears before {0}, so placeholders must be filled by number, not by position.
messageMap.put(ERR_VALUE_FORMAT_INVALID,"The data format of the value \'{0}\' is invalid for type \'{1}\'.");        messageMap.put(ERR_TABLE_NOT_EXISTS,"The table \'{0}\' doesn\'t exists.");        messageMap.put(ERR_DATABASE_EXISTS,"\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\'{0}\'\u306f\u65e2\u306b\u5b58\u5728\u3057\u3066\u3044\u307e\u3059\u3002");        messageMap.put(ERR_PRIVILEGE_EXISTS,"\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\'{0}\'\u7528\u306e\u7279\u6a29\u304c\u65e2\u306b\u5b58\u5728\u3057\u3066\u3044\u307e\u3059\u3002");        messageMap.put(ERR_UNKNOWN_DATABASE,"\u4e0d\u660e\u306a\u30c7\u30fc\u30bf\u30d9\u30fc\u30b9\'{0}\'\u3002");        messageMap.put(ERR_UNKNOWN_PROCEDURE,"\u4e0d\u660e\u306a\u30b9\u30c8\u30a2\u30c9\u30d7\u30ed\u30b7\u30fc\u30b8\u30e3 \'{0}\'\u3002");        messageMap.put(ERR_PACKET_NOT_SUPPORTED,"\u30d1\u30b1\u30c3\u30c8\'{0}\'\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");        messageMap.put(ERR_COMMAND_NOT_SUPPORTED,"\u30b3\u30de\u30f3\u30c9\'{0}\'\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");        messageMap.put(ERR_FUNCTION_NOT_SUPPORTED,"\u95a2\u6570\'{0}\'\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");        messageMap.put(ERR_SQL_STATEMENT_NOT_SUPPORTED,"SQL\u30b9\u30c6\u30fc\u30c8\u30e1\u30f3\u30c8\'{0}\'\u306f\u30b5\u30dd\u30fc\u30c8\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");        messageMap.put(ERR_UNRECOGNIZED_KEYWORD,"\u672a\u77e5\u306e\u30ad\u30fc\u30ef\u30fc\u30c9\uff1a\'{0}\'");        messageMap.put(ERR_VARIABLE_NOT_FOUND,"\u5909\u6570\'{0}\'\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002");        messageMap.put(ERR_TABLE_NOT_FOUND,"\u30c6\u30fc\u30d6\u30eb\'{0}\'\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002");        messageMap.put(ERR_COLUMN_IN_TABLE_NOT_FOUND,"\u30c6\u30fc\u30d6\u30eb\'{1}\'\u306b\u5217\'{0}\'\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002");        messageMap.put(ERR_COLUMN_IN_RESULT_NOT_FOUND,"\u7d50\u679c\u306b\u5217\'{0}\'\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002");        messageMap.put(ERR_SQL_SYNTAX_MANUAL,"SQL\u69cb\u6587\u306e\u30a8\u30e9\u30fc\u3067\u3059\u3002SQL \'{1}\'\u306e\u6b63\u3057\u3044\u69cb\u6587\u306b\u3064\u3044\u3066\u3001\'{0}\'\u306e\u88fd\u54c1\u30de\u30cb\u30e5\u30a2\u30eb\u3092\u3054\u53c2\u7167\u304f\u3060\u3055\u3044\u3002");        messageMap.put(ERR_INDEX_OUT_OF_RANGE,"\u30a4\u30f3\u30c7\u30c3\u30af\u30b9\'{0}\'\u306f\u7bc4\u56f2\u5916\u3067\u3059\u3002");        messageMap.put(ERR_OPERATION_DENIED,"\u64cd\u4f5c\'{0}\'\u306f\u30b5\u30fc\u30d0\u30fc\u304b\u3089\u5374\u4e0b\u3055\u308c\u307e\u3057\u305f\u3002");        messageMap.put(ERR_ACCESS_DENIED,"\u30e6\u30fc\u30b6\u30fc\'{0}\'@\'{1}\'.{2}\u306b\u5bfe\u3057\u3066\u3001\u30a2\u30af\u30bb\u30b9\u304c\u5374\u4e0b\u3055\u308c\u307e\u3057\u305f\u3002");        messageMap.put(ERR_SQL_EXECUTION_FAILED,"SQL\u30b9\u30c6\u30fc\u30c8\u30e1\u30f3\u30c8\'{0}\'\u306e\u5b9f\u884c\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");		
	}
    
    /**
     * Implements the NameResolver lookup. The message constant acts as its own key, so callers
     * need no separate message id.
     */
    @Override
    public String resolve(String langId,String txt) {
			// Defaults to the input itself, so an unknown key or a non-local language id gives
			// back exactly what was passed.
			String result = txt;
			// langId must not be null, since equals is called on it and would throw
			// NullPointerException. The comparison is exact and case-sensitive.
			if (langId.equals(MessageFormatter.LOCAL_LANGUAGE)) {
			    // Hashtable.get throws NullPointerException on a null key. A null txt therefore
			    // fails here under the local language, but comes back as null for any other
			    // language.
			    String localized =  messageMap.get(txt);
			   // Example: resolve(LOCAL_LANGUAGE, ERR_SYNTAX) gives "Syntax error.", while
			   // resolve(LOCAL_LANGUAGE, "abc") finds no entry and returns "abc".
			   if (localized != null) {
			        result = localized;
			   }   	
			}
			return result;
    }
    
    
	/**
	 * Passes this bundle as the resolver, along with the raw template and arguments. No lookup or
	 * substitution happens in this class itself.
	 */
	public static String format(String message, Object... arguments) {
		return MessageFormatter.format(MessageBundle2.INSTANCE,message, arguments);
	}
	/**
	 * The ApiException2 is returned by this method, not thrown, so callers write throw
	 * MessageBundle2.formatError(...). sourceTag is passed on untouched.
	 */
	public static ApiException2 formatError(String sourceTag, String message, Object... arguments) {
		return MessageFormatter.formatError(MessageBundle2.INSTANCE,sourceTag,message, arguments);
	}

	
}
