package GardeZa;

/**
 * A handler that an rsb:try, rsb:call or rsb:script element offers its errors to (the rsb:catch
 * element): it is given the error, runs, and tells whether it caught it.
 */
public interface ErrorHandler2 extends CipherCallback
{
    void setException(ApiException2 exception);

    boolean isHandled();

    default boolean isCaught() { return isHandled(); }
}
