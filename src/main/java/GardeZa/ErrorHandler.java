/*
 * Callback interface for coded errors, leveled warnings and informational messages.
 */
package GardeZa;

public interface ErrorHandler
{
	void onError(int code, String message);
	void onWarning(String title, String message, int level);
	void onInfo(String title, String message);
  
}
