/*
 * Callbacks for a line of text and for a size with milliseconds.
 */
package LanneTro;

public interface TextReporter
{
	public void onLine(int in, String format);
	public void onCount(long size, int msecs);
}
