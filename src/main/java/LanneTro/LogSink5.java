/*
 * Single-method callback that receives an integer and a string to log.
 */
package LanneTro;

public interface LogSink5 {
	void log(final int p0, final String p1);
}
