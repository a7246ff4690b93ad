/*
 * Callback for text progress messages and for a notice when the work completes.
 */
package GardeZa;

public interface ProgressListener2 {
	void onMessage(String message);
	
	void onComplete();
}
