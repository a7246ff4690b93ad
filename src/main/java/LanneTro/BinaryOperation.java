package LanneTro;

import java.io.InputStream;

/**
 * Opens the binary content of a column value as a stream.
 */
public interface BinaryOperation {

	public InputStream openStream(RedisConnection2 rc, ColumnInfo2 col, SettingsStore2 file) throws Exception;
}
