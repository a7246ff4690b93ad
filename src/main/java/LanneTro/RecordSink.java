/*
 * Declares a callback sink with fourteen write methods on top of ListenerBase. Each method
 * receives one shape of record data as strings, integers, flag arrays or raw bytes. Implementers
 * decide what each call does, and the interface itself imposes no order between calls.
 */
package LanneTro;

/**
 * Data listener.
 */
public interface RecordSink extends ListenerBase {
	public void writeText(int addressCount, String totalSize);
	public void writeTextAt(String value, int index, String type);
	public void writeLabel(int size, String isValid);
	public void writeNamed(String key, String namespace);
	public void writeFlags(String previousPage, boolean[] isUpdating);
	public void writeEntry(String index, String key, String feedId, String value, String offset, boolean active);
	public void writeIndexedLabel(String removedIndex, int index, String itemId);
	public void writeTextPair(int version, String folder, String category);
	public void writeCount(int deletedMessageCount);
	public void writeBinary(int isPublic, long status, int length, byte[] fileData);
	public void writeMarker(int groupCount);
	public void writeCode(int isVeryPublic, String error);
	public void writeKeyValue(String key, String value);
	public void writeRecord(int pageNo, String messageText, String from, String id, String groupCount, String label, String created, String version, String isVeryPublic, String friendCount);
}
