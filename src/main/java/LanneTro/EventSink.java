package LanneTro;

/**
 * Receives events identified by source, type and name, with either an integer or a boolean value.
 */
public interface EventSink {

	public void onIntEvent(byte[] bytes, String source, String type, String event, int eventId, int sessionId);

	public void onBoolEvent(byte[] bytes, String source, String type, String event, boolean eventId);

}
