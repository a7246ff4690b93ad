/*
 * Callback that reports errors and warnings, each with a location and a text.
 */
package LanneTro;

public interface ErrorListener6
{
	void onError(int located, String token);

	void onWarning(int located, String text);
}
