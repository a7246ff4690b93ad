package GardeZa;

/**
 * The unchecked form of an ApiException, raised by the client wrappers: it keeps the message of the
 * ApiException, and the first cause that is not an ApiException.
 */
public class CodedException3 extends RuntimeException {
    /**
     * Walks past nested ApiException wrappers to the first cause of another type, or null.
     */
    private static Throwable unwrapCause(Throwable ex1) {
        Throwable ex2 = ex1;
        while (ex2 != null && ex2 instanceof ApiException)
            ex2 = ex2.getCause();

        return ex2;
    }

    public CodedException3(ApiException ex) {
        super(ex.getMessage(), unwrapCause(ex));
    }
}
