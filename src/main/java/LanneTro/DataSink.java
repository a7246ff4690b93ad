package LanneTro;

/**
 * Marks the listener interfaces that receive events of the engine (logs, rows, sessions,
 * encoded output); as java.util.EventListener, it declares no members.
 */
public interface DataSink extends java.util.EventListener {
}
