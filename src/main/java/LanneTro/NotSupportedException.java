package LanneTro;

/**
 * Raised for an operation the data source does not support. The code passed up is always empty.
 */
public class NotSupportedException extends FunctionException
{
    public NotSupportedException(String message)
    {
        super("", message);
    }
}
