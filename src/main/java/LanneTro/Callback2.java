/*
 * Extends ErrorLogger with status, text and data callbacks.
 */
package LanneTro;

public interface Callback2 extends ErrorLogger {
    void onStatus(int code, String message);

    void onText(String text);

    void onData(long var1, int var3, int var4, boolean[] var5);
}
