package LanneTro;

/**
 * Receives the events of an XML parser: character data, namespaces, processing instructions,
 * entities, elements, the declaration, comments, CDATA sections, the document type and errors.
 */
public interface EventSink5 {
    void logTrace(String text);

    void writeAttributeValue(String prefix, String uri);

    default void logKeyValue(String prefix, String uri) { writeAttributeValue(prefix, uri); }

    void logInfo(String uri);

    void logWarn(String text);

    /** The holder has one element, which the listener may replace. */
    void logList(String name, String[] holder);

    void logRecordTo(String namespace, String localName, String qualifiedName, boolean empty);

    void logRecord(String namespace, String localName, String qualifiedName, boolean empty);

    void logFatal(String text);

    void logDebug(String text);

    void logPair(String name, String content);

    void logError(String text);

    void logCoded(int code, String message);
}
