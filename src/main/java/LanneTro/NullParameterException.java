package LanneTro;

/**
 * This exception is thrown when a parameter is null.
 * 
 */
public class NullParameterException extends IllegalArgumentException {
    public NullParameterException(String field) {
        // The message reads "Parameter x cannot be null." It extends IllegalArgumentException, so
        // callers that catch IllegalArgumentException also catch this.
        super("Parameter " + field + " cannot be null.");
    }
}
