package LanneTro;

/**
 * Callback interface for receiving values.
 */
public interface RecordSink3 {
	/**
	 * Receivers may be given values by index, by key, or by key with a count.
	 */
	public void putIndexed(int index, String value);

	public void putWithCount(String key, String value, int count);

	public void put(String key, String value);
}
