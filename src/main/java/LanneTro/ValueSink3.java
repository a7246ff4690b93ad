/*
 * Declares writing numbered lines and storing values by table, optionally with a column.
 */
package LanneTro;

public interface ValueSink3 {
	public abstract void writeLine(int line_no, String s);

	public abstract void putEntry(String table, String column, String value);

	public abstract void putValue(String table, String value);
}
