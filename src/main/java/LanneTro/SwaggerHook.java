package LanneTro;

/**
 * Callbacks of the JSON parser, one per event.
 */
public interface SwaggerHook {

    void onStartElement(String name);

    void onEndElement(String name);

    void onKey(String key);

    void onString(String value);

    void onNumber(int precision, String value);

    void setScalar(String value);
}
