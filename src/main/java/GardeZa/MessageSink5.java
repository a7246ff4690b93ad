/*
 * Declares seven receiving methods for coded errors, messages with arguments, flag masks,
 * categorized and scoped text, bare categories and counts.
 */
package GardeZa;

/**
 * Receives messages in several forms.
 */
public interface MessageSink5 {

    void logError(int code, String message);

    void logWithArgs(String message, String category, String[] args);

    void logFlags(long mask, int min, int max, boolean[] flags);

    void logMessage(String category, String message);

    void logQualified(String category, String scope, String message);

    void logText(String category);

    void logCount(String category, int count);
}
