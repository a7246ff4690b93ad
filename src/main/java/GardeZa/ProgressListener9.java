/*
 * Callbacks for a status message and a count, each with a connection id.
 */
package GardeZa;

public interface ProgressListener9 {
    
    public void onStatus(int connId, String message);
    
    public void onCount(long count, int connId);
}
