/*
 * Callback interface that receives status lines and progress position reports.
 */
package GardeZa;

public interface ProgressSink
{
	public void onStatus(int leftN, String lineA);

	public void onProgress(long totalLengthN, int currentPositionN);
	} // interface ProgressSink
