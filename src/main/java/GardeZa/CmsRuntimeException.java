package GardeZa;

/**
 * The unchecked exception the public component classes throw for an error of their engine; it
 * keeps the engine's error code and message.
 */
public class CmsRuntimeException extends RuntimeException {
    private int errorCode;

    /**
     * Walks past nested CodedException2 causes to the first cause that is not one, or null.
     */
    private static Throwable rootCause(Throwable e) {
        while (e != null && e instanceof CodedException2)
            e = e.getCause();
        return e;
    }

    public CmsRuntimeException(CodedException2 e) {
        super(e.getMessage(), rootCause(e));
        errorCode = e.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
