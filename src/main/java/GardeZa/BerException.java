package GardeZa;

/**
 * The error of the encoding, SOAP and settings components: a coded exception.
 */
public class BerException extends CodedException2
{
    public BerException(int code, String message)
    {
        super(code, message);
    }

    public BerException(String message)
    {
        super(message);
    }

    public int getCode()
    {
        return getErrorCode();
    }
}
