package GardeZa;

/**
 * Receives the transfer, HTTP and document events of a ProcessingSession; a callback that
 * implements it gets each event the session raises.
 */
public interface ProcessingListener
{
    void onError(int errorCode, String description);

    void onEndTransfer(int direction);

    void onTransfer(int direction, long bytesTransferred, int percentDone, byte[] text);

    void onStartTransfer(int direction);

    void onNotice(String information, int code, String detail);

    void onAccept(String data, boolean[] accept);

    void onProgress(int code, String text);

    void onHeader(String field, String value);

    void onCookie(String name, String value, String expires, String domain, String path, boolean secure);

    void onMessage(int eventMessage, String statusText);

    void onStatus(String httpVersion, int status, String description);

    void onLog(int level, String message, String type);

    void onStart(String information);

    void onEnd(String information);

    void onElement(String namespace, String element, String qualifiedName, boolean isEmpty);

    void onText(String text);

    void onAttributes(String text, String[] extra);

    void onComment(String text);

    void onWarning(String text);

    void onCdata(String text);

    void onProperty(String text, String extra);

    void onDeclaration(String text, String extra, String info, boolean standalone);

    void onEntity(String text, String extra);
}
