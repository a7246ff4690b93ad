/*
 * Receives events either as a code and message, or with SQL state, source, line, column, class and
 * a critical flag.
 */
package LanneTro;

public interface MessageSink3
{
	public void recordEvent(int errorCode, String message);
	public void recordDetailedEvent(int errorCode, String sqlState, String source, int line, int column, int errClass, String message, boolean isCritical);
}
