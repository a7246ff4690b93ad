/*
 * Callback contract for log messages tagged with connection id and level.
 */
package GardeZa;

public interface LogSink5 {
    public void onLogMessage(String connectionId, int logLevel, String message);
}
