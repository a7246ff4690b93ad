/*
 * Declares a callback that receives severity-tagged messages, alone or with extra detail fields.
 */
package GardeZa;

public interface LogSink3 {
    void notify(int severity, String message);
    /**
     * Extends notify with details, line, column, options, sender and a boolean flag.
     */
    void notifyDetailed(int severityParam, String messageParam, String detailsParam, int lineParam, int columnParam, int optionsParam, String senderParam, boolean extraParam);
}
