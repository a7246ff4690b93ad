/*
 * Callback interface receiving info, warning, leveled error, progress and debug text.
 */
package GardeZa;

public interface Logger2
	{
	public void onInfo(String text);
	public void onWarning(String text);
	public void onError(int level, String text);
	public void onProgress(String text);
	public void onDebug(String text);
	}
