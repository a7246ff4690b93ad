/*
 * Receives typed messages and step/byte counts.
 */
package GardeZa;

public interface ProgressListener6 {
    public void onMessage(int type, String message);
    public void onCount(long step, int bytes);
}
