package LanneTro;

/**
 * Receives the events of a JsonReader in document order.
 */
public interface JsonStreamListener {

    /** Start of the document root "json", of a member, or of "{" or "[". */
    void onStartElement(String name);

    /** End of the root, of a member, of "}" or "]", or of an array item by its index. */
    void onEndElement(String name);

    /** A scalar value as written: a string keeps its quotes and escapes. */
    void onValue(String value);

    void onError(int state, String message);

    void onComment(String rawJson);

    void onWhitespace(String rawJson);
}
