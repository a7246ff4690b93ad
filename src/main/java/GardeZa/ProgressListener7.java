/*
 * Receives coded messages and progress; percentComplete can be -1 when the total is unknown.
 */
package GardeZa;

public interface ProgressListener7 {

    void onMessage(int code, String text);

    void onProgress(long dataProcessed, int percentComplete);
}
