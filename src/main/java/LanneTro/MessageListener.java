/*
 * Callback that receives a text message along with an int db value.
 */
package LanneTro;

public interface MessageListener {
    void onMessage(int db, String message);
}
