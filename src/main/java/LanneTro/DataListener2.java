package LanneTro;

/**
 * Defines the set of methods available to receive notification and data from the component.
 */
public interface DataListener2 {
	/**
	 * This is called when an event occurs.
	 *
	 * @param aEventType Integer id of the event that occurred.
	 * @param aMessage   String containing arguments describing the event.
	 */
	public void onEvent(int aEventType, String aMessage);

	/**
	 * This is called upon receipt of a simple packet of data.
	 *
	 * @param aSourceType Integer that defines the source type.
	 * @param aSourceId   String that identifies the data's source.
	 * @param aData       data that was received.
	 */
    public void onData(int aSourceType, String aSourceId, byte[] aData);
}
