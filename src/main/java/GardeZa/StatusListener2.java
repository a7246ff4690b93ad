/*
 * A callback with two events: a status code with a message, and a progress value with an int reset
 * argument.
 */
package GardeZa;

public interface StatusListener2
{

    // Methods
    void onStatus(int status, String message);
    void onProgress(long value, int reset);
}
