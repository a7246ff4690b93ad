package GardeZa;

/**
 * An error with a message and no code, such as a bad argument or a failed lookup.
 */
public class DateValueException extends ApiException2
{
    public DateValueException(String message)
    {
        super("", message);
    }

    /**
     * Carries the message of the error that caused it.
     */
    public DateValueException(Exception cause)
    {
        super("", cause.getMessage(), cause);
    }
}
