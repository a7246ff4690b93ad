package LanneTro;

/**
 * Callback for status events.
 * 
 */
public interface IndexListener {

	/**
	 * Invoked with a status message.
	 * 
	 * @param code
	 *            The event code
	 * @param message
	 *            The status message
	 */
	void onEvent(int code, String message);
}
