/*
 * Receiver for two notifications: a message with a level, and a current count against a total.
 */
package LanneTro;

public interface StatusCallback {
    void onIndexedString(int level, String mesg);

    void onCountedValue(long cur, int total);
}
