/*
 * Callback interface receiving coded messages and start, title, text, comment and end events as
 * strings.
 */
package LanneTro;

public interface XmlEventSink {
    void onCodeMessage(int code, String message);

    void onStart(String value);

    void onTitle(String value);

    void onText(String value);

    void onComment(String value);

    void onEnd(String value);
}
