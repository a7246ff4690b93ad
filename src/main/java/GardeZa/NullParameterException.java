/*
 * Argument error whose message names the null parameter, as "Parameter key cannot be null."
 */
package GardeZa;

public class NullParameterException extends IllegalArgumentException
{
    public NullParameterException(final String str) {
        super("Parameter " + str + " cannot be null.");
    }
}
