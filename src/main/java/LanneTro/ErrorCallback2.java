package LanneTro;

/**
 * Receives the errors of a parser, each with its code and message.
 */
public interface ErrorCallback2 {
    void logCoded(int code, String message);
}
