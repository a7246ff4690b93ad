/*
 * Declares a listener, built on ListenerBase, with twenty-three put callbacks taking strings,
 * ints, boolean or string arrays and raw bytes. Many mirror RedisBatchHandler's shapes under
 * different names, so an implementer must take care to match each exact signature.
 */
package LanneTro;

public interface RedisReplyHandler extends ListenerBase {
	void putStatus(int index, String line);
	void putBulk(String line, int index, String line1);
	void putError(int index, String line);
	void putString(String line, String line1);
	void putBooleans(String line, boolean[] array);
	void putEntry(String line, String line1, String line2, String line3, String line4, boolean flag);
	void putIndexed(String line, int index, String line1);
	void putPair(int index, String line, String line1);
	void putKey(String line);
	void putValue(String line);
	void putTriple(String line, String line1, String line2, boolean flag);
	void putCount(String line);
	void putInt(int index);
	void putCoded(int index, String line);
	void putArray(String line, String[] array);
	void putName(String line);
	void putLabel(String line);
	void putTag(String line);
	void putField(String line, String line1);
	void putFlagged(String line, String line1, String line2, boolean flag);
	void putMapping(String line, String line1);
	void putLength(int index);
	/**
	 * As in RedisBatchHandler's putRaw, the byte array comes with two ints and a long.
	 */
	void putBlob(int index, long longValue, int index1, byte[] byteArray);
}
