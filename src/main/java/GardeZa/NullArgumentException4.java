package GardeZa;

/**
 * A null argument, under the name some callers use; NullParameterException builds the message.
 */
public class NullArgumentException4 extends NullParameterException
{
    public NullArgumentException4(final String str) {
        super(str);
    }
}
