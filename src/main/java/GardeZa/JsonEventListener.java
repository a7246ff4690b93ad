package GardeZa;

/**
 * Callbacks of the JSON parser, one per event. Listeners name the start, end and value events
 * differently: each name hands on to the next, so a listener overrides one of them. Keys,
 * strings, nulls and booleans are also reported through the value and end events, so a listener
 * may leave their own events unhandled.
 */
public interface JsonEventListener {

    /** Start of an object, an array or a named value. */
    default void onStartElement(String name) { onStart(name); }

    default void onStart(String name) { beginToken(name); }

    default void beginToken(String name) { onStartElement(name); }

    /** End of an object, an array or a named value. */
    default void onEndElement(String name) { onEnd(name); }

    default void onEnd(String name) { endToken(name); }

    default void endToken(String name) { onEndElement(name); }

    /** A scalar value, as written: a string keeps its quotes. */
    default void setScalar(String value) { onValue(value); }

    default void onValue(String value) { handleValue(value); }

    default void handleValue(String value) { setScalar(value); }

    void onNumber(int precision, String value);

    default void onKey(String key) { }

    default void onString(String value) { }

    default void onNull(String value) { }

    default void onBoolean(String value) { }
}
