package GardeZa;

/**
 * Logging target with per-severity methods and one taking a numeric level.
 */
public interface LogSink2 {
    void logWithLevel(int level, String message);
    void logInfo(String message);
    void logWarning(String message);
    void logError(String message);
    void logDebug(String message);
    void logTrace(String message);
}
