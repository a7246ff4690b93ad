package GardeZa;

/**
 * A null argument, under the name some callers use; NullParameterException builds the message.
 */
public class NullArgumentException extends NullParameterException
{
    public NullArgumentException(final String str) {
        super(str);
    }
}
