package GardeZa;

/**
 * Receives plain and detailed coded messages.
 */
public interface CodedMessageSink {
    void onMessage(int code, String message);

    void onDetailedMessage(int code, String message, int kind, String name, String value, String source, String target, boolean flag, byte[] data, String detail, int count);
}
