package LanneTro;

/*
Error codes used by the in-memory/cache implementation.
*/

class ErrorCodes2
{
    // The default value for the code
    static final int GENERIC_ERROR = 100;

    // A command could not be executed within the timeout.
    static final int COMMAND_TIMEOUT = 101;

    /*
    Connection errors
    */

    // The connection is already open.
    static final int CONNECTION_ALREADY_OPEN = 200;

    // An operation was performed against a connection that is closed
    static final int CONNECTION_CLOSED = 201;

    // The connection to the cache database could not be established
    static final int CONNECTION_FAILED = 202;

    // An established connection was lost
    static final int CONNECTION_LOST = 203;

    // No connection is available from the connection pool.
    static final int CONNECTION_POOL_ERROR = 210;

    // The connection is in the wrong state for the operation.
    static final int CONNECTION_STATE_ERROR = 220;

    // No connection was provided for a command that needs one
    static final int CONNECTION_MISSING = 240;

    /*
    Reader errors
    */

    // The reader was closed.
    static final int READER_CLOSED = 300;

    // Attempting to retrieve a value without first reading a row.
    static final int READER_NO_ROW = 301;

    // attempted to read beyond the current record set
    static final int READER_PAST_END = 302;

    // the type passed did not match the type of the reader
    static final int READER_TYPE_MISMATCH = 311;

    // the specified value could not be converted to the specified type
    static final int READER_VALUE_ERROR = 312;

    // the specified index value was out-of-range
    static final int READER_INDEX_ERROR = 313;

    // the value was null
    static final int READER_NULL_VALUE = 314;

    /*
    Function errors
    */

    // Exception within a function implementation
    static final int FUNCTION_ERROR = 400;

    // The target of the function does not exist
    static final int FUNCTION_UNRESOLVED = 401;

    // A join operation was attempted that is not supported
    static final int JOIN_UNSUPPORTED = 402;

    // A LIMIT clause was provided without an ORDER BY which is not supported for SQL Server
    static final int ORDER_BY_REQUIRED = 403;

    // Renaming a table is not supported by the cache database in use
    static final int RENAME_UNSUPPORTED = 404;

    // A primary key must be specified to make changes
    static final int PRIMARY_KEY_REQUIRED = 405;

    // The auto-increment field must be a primary key
    static final int AUTO_INCREMENT_KEY_REQUIRED = 406;

    // Only one auto-increment field can be created on a table
    static final int SINGLE_AUTO_INCREMENT = 407;

    // The auto-increment field must be an integer type
    static final int AUTO_INCREMENT_NOT_INTEGER = 408;

    // There can only be one primary key when there is an auto-increment field
    static final int PRIMARY_KEY_CONFLICT = 409;

    /*
    Offline errors
    */

    // The command cannot be executed while offline.
    static final int OFFLINE_UNSUPPORTED = 450;

    /*
    General errors
    */

    static final int GENERAL_FAILURE = 500;

    /*
    Creates an exception for the provided error code
    */
    static Exception createException(int code)
    {
        // For a code with no case the exception message is empty.
        return new Exception(getErrorMessage(code));
    }

    /*
    Creates an exception for the provided error code using the provided detail for additional
    information.
    */
    static Exception createExceptionWithDetail(int code, String detail)
    {
        // The separator is always added, so an unmapped code gives a message that starts with ":"
        // followed by the detail.
        return new Exception(getErrorMessage(code)+":"+detail);
    }

    /*
    Returns the message for the specified error code
    */
    static String getErrorMessage(int code)
    {
        String ret = "";

        // Only some codes have a message; GENERIC_ERROR, COMMAND_TIMEOUT aside, codes such as
        // CONNECTION_FAILED, CONNECTION_LOST, CONNECTION_POOL_ERROR, the reader
        // type/value/index/null codes, FUNCTION_ERROR and GENERAL_FAILURE all fall to default.
        switch (code)
        {
            case CONNECTION_ALREADY_OPEN:
                ret = "The connection is already open.";
                break;
            case CONNECTION_CLOSED:
                ret = "Cannot execute a command on a closed connection.";
                break;
            case CONNECTION_MISSING:
                ret = "You must specify a connection object before executing the command.";
                break;
            case COMMAND_TIMEOUT:
                ret = "The command could not be executed within the specified timeout.";
                break;
            case READER_CLOSED:
                ret = "Cannot read a closed data reader.";
                break;
            case READER_NO_ROW:
                ret = "Cannot access values on result set without calling Read() at least once.";
                break;
            case READER_PAST_END:
                ret = "Cannot read past the last record in the result set.";
                break;
            case FUNCTION_UNRESOLVED:
                ret = "Unable to resolve the function name.";
                break;
            case JOIN_UNSUPPORTED:
                ret = "Cannot execute the command. SQL join is not supported.";
                break;
            case ORDER_BY_REQUIRED:
                ret = "SQL Server requires OrderBy clause to be set when Limit is used.";
                break;
            case RENAME_UNSUPPORTED:
                ret = "The cache database selected does not support for renaming a table.";
                break;
            case PRIMARY_KEY_REQUIRED:
                ret = "The primary key must be specified to make changes.";
                break;
            case AUTO_INCREMENT_KEY_REQUIRED:
                ret = "The auto-increment field must be a primary key.";
                break;
            case SINGLE_AUTO_INCREMENT:
                ret = "The table can only have one auto-increment field.";
                break;
            case AUTO_INCREMENT_NOT_INTEGER:
                ret = "The auto-increment field must be an integer.";
                break;
            case PRIMARY_KEY_CONFLICT:
                ret = "The table can only have one primary key when there is a auto-increment field.";
                break;
            case OFFLINE_UNSUPPORTED:
                ret = "The specified command cannot be executed when offline.";
                break;
            // Any code without a case, including unknown numbers, yields an empty message rather
            // than an exception.
            default:
                ret = "";
                break;
        }

        return ret;
    }

    /*
    Returns the passed exception unchanged.
    */
    static Exception asException(Exception e)
    {
        // No wrapping or copying happens; the same instance is returned.
        Exception ret = e;
        return ret;
    }
}
