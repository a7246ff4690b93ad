/*
 * Callback for parsed values: text with its position, or a long with its length.
 */
package LanneTro;

public interface ValueListener2 {
    void onStringValue(int pos, String value);

    void onLongValue(long value, int length);
}
