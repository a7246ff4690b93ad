/*
 * Callback that receives text messages, one string per call.
 */
package GardeZa;

public interface MessageSink {
    public void accept(String message);
}
