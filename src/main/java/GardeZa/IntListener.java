/*
 * Callback that receives a single int progress value through onProgress.
 */
package GardeZa;

public interface IntListener {
    void onProgress(int i);
}
