package GardeZa;

/**
 * Error codes and messages of query operation failures.
 */

class SqlErrors
{
    // -- Connection --
    
    static final int ERR_GENERIC = 100;
    static final int ERR_COMMAND_TIMEOUT = 101;
    
    static final int ERR_CONNECTION_OPEN = 200;
    static final int ERR_CONNECTION_CLOSED = 201;
    static final int ERR_202  = 202;
    static final int ERR_203  = 203;
    static final int ERR_210  = 210;
    
    static final int ERR_220 = 220;
    
    /**
     * The attempt of executing a command without a connection object.
     */
    
    static final int ERR_NO_CONNECTION = 240;
    
    
    // -- Reader --
    
    /**
     * The error indicates that the reader is closed.
     */
    
    static final int ERR_READER_CLOSED = 300;
    
    
    /**
     * The error specifies that a value was accessed before Read() was called.
     */
    
    static final int ERR_NO_READ = 301;
    
    /**
     * The error specifies that no more records can be read from the result set.
     */
    
    static final int ERR_PAST_LAST_RECORD = 302;
    
    
    static final int ERR_311  = 311;
    
    
    static final int ERR_312  = 312;
    
    
    static final int ERR_313  = 313;
    
    
    static final int ERR_314  = 314;
    
    
    // -- Command --
    
    static final int ERR_400  = 400;
    
    
    /**
     * The error specifies that a function name could not be resolved.
     */
    
    static final int ERR_UNRESOLVED_FUNCTION = 401;
    
    /**
     * The error specifies that a SQL join is not supported.
     */
    
    static final int ERR_JOIN_UNSUPPORTED = 402;
    
    /**
     * The error specifies that an OrderBy clause is required when Limit is used.
     */
    
    static final int ERR_ORDER_BY_REQUIRED = 403;
    
    
    static final int ERR_RENAME_UNSUPPORTED = 404;
    
    /**
     * The error specifies that the primary key must be specified to make changes.
     */
    
    static final int ERR_PRIMARY_KEY_REQUIRED = 405;
    
    /**
     * The error specifies that the auto-increment column must be a primary key.
     */
    
    static final int ERR_AUTO_INCREMENT_PRIMARY_KEY = 406;
    
    /**
     * The error specifies that a table definition allows for only one auto-increment column.
     */
    
    static final int ERR_ONE_AUTO_INCREMENT = 407;
    
    /**
     * The error specifies that the auto-increment column has to be an integer.
     */
    
    static final int ERR_AUTO_INCREMENT_INTEGER = 408;
    
    /**
     * The error specifies that a table with an auto-increment column can only have one primary key.
     */
    
    static final int ERR_ONE_PRIMARY_KEY = 409;
    
    
    /**
     * The error specifies that the command cannot be executed when offline.
     */
    
    static final int ERR_OFFLINE = 450;
    
    
    static final int ERR_500 = 500;

    /**
     * An unknown code yields an empty message.
     */
    static Exception createException(int errorCode)
    {
        return new Exception(SqlErrors.getMessage(errorCode));
    }
    
    static Exception createExceptionWithMessage(int errorCode,  String message)
    {
        // The message is the code's text, then a colon, then the detail; for example, 301 with "x"
        // gives "Cannot access values on result set without calling Read() at least once.:x".
        return new Exception(SqlErrors.getMessage(errorCode) + ":" + message);
    } 

    static Exception create(int errorCode) { return createException(errorCode); }

    static Exception withStatus(int errorCode, String message) { return createExceptionWithMessage(errorCode, message); }
    
    /**
     * Codes that have constants but no case here, such as 100, 202 and 500, return "".
     */
    static String getMessage(int errorCode)
    {
        String errMsg = "";
        
        switch (errorCode)
        {
            case ERR_COMMAND_TIMEOUT:       errMsg = "The command could not be executed within the specified timeout."; break;
                
            case ERR_CONNECTION_OPEN:       errMsg = "The connection is already open."; break;
                
            case ERR_CONNECTION_CLOSED:     errMsg = "Cannot execute a command on a closed connection."; break;
                
            case ERR_NO_CONNECTION:         errMsg = "You must specify a connection object before executing the command."; break;
                
            case ERR_READER_CLOSED:         errMsg = "Cannot read a closed data reader."; break;
                
            case ERR_NO_READ:               errMsg = "Cannot access values on result set without calling Read() at least once."; break;
                
            case ERR_PAST_LAST_RECORD:      errMsg = "Cannot read past the last record in the result set."; break;
                
            case ERR_UNRESOLVED_FUNCTION:   errMsg = "Unable to resolve the function name."; break;
                
            case ERR_JOIN_UNSUPPORTED:      errMsg = "Cannot execute the command. SQL join is not supported."; break;
                
            case ERR_ORDER_BY_REQUIRED:     errMsg = "SQL Server requires OrderBy clause to be set when Limit is used."; break;
                
            case ERR_RENAME_UNSUPPORTED:    errMsg = "The cache database selected does not support for renaming a table."; break;
                
            case ERR_PRIMARY_KEY_REQUIRED:  errMsg = "The primary key must be specified to make changes."; break;
                
            case ERR_AUTO_INCREMENT_PRIMARY_KEY:errMsg = "The auto-increment field must be a primary key."; break;
                
            case ERR_ONE_AUTO_INCREMENT:    errMsg = "The table can only have one auto-increment field."; break;
                
            case ERR_AUTO_INCREMENT_INTEGER:errMsg = "The auto-increment field must be an integer."; break;
                
            case ERR_ONE_PRIMARY_KEY:       errMsg = "The table can only have one primary key when there is a auto-increment field."; break;
                
            case ERR_OFFLINE:               errMsg = "The specified command cannot be executed when offline."; break;
        }
        
        return errMsg;
    }
    
    static Exception passThrough(Exception ex)
    {
        return ex;
    }
}
