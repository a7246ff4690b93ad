package LanneTro;

public class CertRuntimeException extends RuntimeException {
    /**
     * Walks past nested DriverException wrappers, so the stored cause is the first cause of
     * another type, or null.
     */
    private static Throwable unwrapCause(Throwable ex1) {
        Throwable ex2 = ex1;
        while (ex2 != null && ex2 instanceof DriverException)
            ex2 = ex2.getCause();

        return ex2;
    }

    private int errorCode = 0;

    /**
     * The message and error code come from the outer DriverException, not from the unwrapped
     * cause.
     */
    public CertRuntimeException(DriverException ex) {
        super(ex.getMessage(), unwrapCause(ex));
        errorCode = ex.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
