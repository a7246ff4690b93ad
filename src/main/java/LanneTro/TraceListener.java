package LanneTro;

/**
 * Takes the connection's log messages one at a time, as a trace sink set on the connection.
 */
public interface TraceListener {
    public void accept(String message);
}
