/*
 * Callback that receives offset and length pairs, and codes with text.
 */
package LanneTro;

public interface ValueSink4 {
    void onOffset(long offset, int length);

    void onCode(int code, String text);
}
