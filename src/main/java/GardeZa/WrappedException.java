package GardeZa;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Wraps another exception, keeping its message and stack trace as text.
 */
public class WrappedException extends ApiException2 {
    /**
     * Creates a new wrapper, using only text metadata.
     */
    public WrappedException(String message, String stack) {
        super(message, stack);
    }

    /**
     * Creates a new exception from an underlying exception.
     */
    public WrappedException(String message, Exception throwable) {
        // Keeps the cause's message and full printed stack trace as text, so the cause itself does
        // not need to be kept.
        super(message, throwable.getMessage(), stackTraceToString(throwable));
    }

    private static String stackTraceToString(Exception throwable) {
        StringWriter sw = new StringWriter();
        // Autoflush is on and both writers are flushed so the returned text holds the whole trace.
        PrintWriter pw = new PrintWriter(sw, true);
        throwable.printStackTrace(pw);
        pw.flush();
        sw.flush();
        return sw.toString();
    }
}
