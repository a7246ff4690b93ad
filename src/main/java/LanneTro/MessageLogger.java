/*
 * Logging callbacks that take a message with a code, with a name and position, or with a name.
 */
package LanneTro;

public interface MessageLogger {
	public abstract void logCode(int code, String message);

	public abstract void logAt(String name, String message, int position);

	public abstract void logInfo(String name, String message);
}
