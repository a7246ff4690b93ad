package GardeZa;

/**
 * The error of the armor and message readers: a coded exception.
 */
class CoreException extends CodedException2
{
    CoreException(int code, String reason)
    {
        super(code, reason);
    }

    CoreException(Throwable cause, int code, String reason)
    {
        super(cause, code, reason);
    }
}
