/*
 * Declares the callbacks through which logging, errors, warnings and item data are reported. Some
 * callbacks take free-form text, others take numeric level, depth, indent, counter or elapsed
 * values, or boolean flag arrays. Each implementer decides how to record them.
 */
package LanneTro;

public interface LogSink4 {

	public void logEntry(String group, int indent, String message);

	public void setLevel(int level);

	public void onError(int code, String msg);

	public void logPair(String titleLow, String string);

	public void logFlags(String title, boolean[] error);

	public void logTriple(String title, String string, String joinExceptions);

	public void logRecord(String title, String group, String string);

	public void logTimed(String title, String s2, String group, String s3,
			String s4, long elapsed);

	public void logDetailed(String title, long l1, String string_1, String string_3,
			String brief, String sql, String startSql, String error,
			String caller);

	public void onWarning(int code, String msg);

	/**
	 * Passes an item as raw bytes, together with its column name, type name, description and a
	 * flags array.
	 */
	public void onItem(byte[] value, String columnName,
			String browsableTypeName, String description, boolean[] flags);

	public void logMessage(String message);

	public void setDepth(int objectId);

	public void logCounter(int key, long value, int secondKey, String column);
}
