package LanneTro;

/**
 * A result whose rows stream from their source and that may be closed already when the
 * statement that made it returns.
 */
public interface StreamingResult {
    boolean isClosed();
}
