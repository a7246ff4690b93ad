package LanneTro;

/**
 * Receives records: a byte value plus string keys, a tag and flags.
 */
public interface DataSink3
{
	void writeRecord(byte[] value, String key, String relatedKey, String tag, int flags, int type);
	void writeRecordFlagged(byte[] value, String key, String tag, String additionalKey, boolean isPhysical);
}
