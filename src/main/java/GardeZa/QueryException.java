package GardeZa;

/**
 * A command packet of the MySQL remoting server that can't be read: it lacks the arguments its
 * command byte calls for.
 */
public class QueryException extends RuntimeException {

    public QueryException(String message) {
        super(message);
    }
}
