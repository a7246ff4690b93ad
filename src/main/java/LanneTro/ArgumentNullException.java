package LanneTro;

/**
 * Thrown when a required argument is null.
 */
public class ArgumentNullException extends NullParameterException {
    public ArgumentNullException(String field) {
        super(field);
    }
}
