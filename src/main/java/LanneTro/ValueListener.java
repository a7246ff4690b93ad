/*
 * Callback that receives messages and counts, each paired with an int db value.
 */
package LanneTro;

public interface ValueListener {

    void onMessage(int db, String message);
    void onCount(long count, int db);
}
