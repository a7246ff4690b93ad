/*
 * Unchecked wrapper for a PgpException that keeps its message and error code. Its cause is the
 * first throwable down the cause chain that is not a PgpException, or null when every link is one.
 */
package LanneTro;

public class WrappedRuntimeException extends RuntimeException {
    private int errorCode;

    private static Throwable rootCause(Throwable e) {
        for (;
             e != null;
             e = e.getCause()) {
            if (!(e instanceof PgpException)
                ) {
                break;
            }
        }
        return e;
    }

    public WrappedRuntimeException(PgpException e) {
        super(e.getMessage(), rootCause(e));
        errorCode = e.getErrorCode();
    }

    public int getErrorCode() {
        return errorCode;
    }
}
