package LanneTro;

/**
 * Failure of a cryptographic computation: a key or block size an algorithm does not take, a
 * number too large, a division by zero.
 */
public class QueryException extends RuntimeException {

    public QueryException(String message) {
        super(message);
    }
}
