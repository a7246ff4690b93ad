/*
 * Callbacks for messages, status changes, data and closing, each tagged with a channel number.
 */
package LanneTro;

public interface ProtocolListener2 {

	void onMessage(int channelId, String payload);

    void onStatus(int channelId);

    void onData(int patternId, long channelId, int i, byte[] message);

    void onClose(int channelId);
}
