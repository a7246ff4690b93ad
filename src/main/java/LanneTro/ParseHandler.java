/*
 * Callbacks taking open, close, attribute, value and end strings.
 */
package LanneTro;

public interface ParseHandler {

    void onOpen(String s);

    void onClose(String s);

    void onAttribute(int i, String s);

    void onValue(String s);

    void onEnd(String s);
}
