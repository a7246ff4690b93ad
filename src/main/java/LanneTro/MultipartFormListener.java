package LanneTro;

/**
 * Receives the events of a MultipartFormRequest; an owner that implements it gets each event the
 * request raises.
 */
public interface MultipartFormListener {
    void fireStatus(int code, String description);

    void fireHeader(String name, int code, String value);

    void fireFlags(String label, boolean[] values);

    void fireError(int errorCode, String errorMessage);

    void fireNotice(int code, String description);

    void fireProperty(String name, String value);

    void fireFieldValue(String name, String value, String domain, String path, String expires, boolean secure);

    void firePercent(int percent);

    void fireTransferStart(int direction);

    void fireTransferData(int direction, long amount, int percent, byte[] chunk);

    void fireTransferEnd(int direction);

    void fireEvent(int level, String message, String type);

    void fireChunk(String version, int code, String description);
}
