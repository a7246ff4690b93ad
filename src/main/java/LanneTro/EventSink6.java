package LanneTro;

/**
 * Receives the numbered events of a component, each with its text.
 */
public interface EventSink6
{
	void onEvent(int eventID, String info);
}
