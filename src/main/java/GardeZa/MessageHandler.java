/*
 * Callback interface for reported messages: info, warning, error, fatal, debug and trace text,
 * plus codes, lists, pairs, connections, notices and updates.
 */
package GardeZa;

public interface MessageHandler {
	void onInfo(String info);
	void onWarning(String warning);
	void onConnect(String address, String firstDn, String lastDn, boolean sort);
	void onError(String error);
	void onCode(int code, String name);
	void onList(String name, String[] items);
	void onDebug(String debug);
	void onTrace(String trace);
	void onFatal(String fatal);
	void onPair(String first, String second);
	void onUpdate(String name, String forumId, String topicId, boolean sticky);
	void onNotice(String first, String second);
}
