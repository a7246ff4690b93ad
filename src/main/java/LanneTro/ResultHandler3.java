/*
 * Declares callbacks that receive streamed results of different kinds. onBlob's cancel parameter
 * is an array, so an implementation can write a flag back for the caller to read.
 */
package LanneTro;

/**
 * Callback interface for "streaming" results.
 *
 */
public interface ResultHandler3 {
	void onEvent(String eventName, int level, String eventData);

	void onCode(int command);

	void onMessage(int level, String message);

	void onPair(String name, String value);

	void onNumbered(int level, String message, int cursor);

	void onNotice(int flag, String message);

	void onBlob(byte[] columnData, String dataType, String paramName, String source, boolean[] cancel);

	void onText(String content);

	void onFlag(int base);

	void onRecord(int count, long recordId, int length, byte[] recordData, boolean first);
}
