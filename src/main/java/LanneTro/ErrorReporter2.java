package LanneTro;

/**
 * Sink for coded errors, warnings and raw data; each call carries its own code and text.
 */
public interface ErrorReporter2 {
    void logError(int code, String message);

    void logErrorAt(String source, int code, String message);

    void logWarning(int code, String message);

    void logCode(int code);

    void logInfo(int code, String message);

    void logPair(String name, String value);

    void logDetail(int code, String message, String detail);

    void logFlagged(String message, boolean[] flags);

    void logRecord(String first, String second, String third, String fourth, String fifth, boolean flag);

    void logBytes(byte[] data, String first, String second, String third, boolean[] flags);

    void logText(String text);

    void logNumber(int number);

    void logTriple(String source, int code, String message);

    /**
     * The position is a long so it can pass int range.
     */
    void logBlock(int code, long position, int length, byte[] data);
}
