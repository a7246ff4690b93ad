/*
 * Callback for messages by kind and events with xpath and iteration.
 */
package GardeZa;

public interface SaxEventListener {
    void onMessage(int kind, String message);

    void onEvent(int eventType, String xpath, int loopIteration, String message, boolean visited);
}
