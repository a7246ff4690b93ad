package LanneTro;

/*
 * The listener interface for receiving events from the framework.
 *
 */
public interface DataEventListener extends ErrorListener6
{
	/**
	 * The three message forms differ only in how much detail the caller supplies.
	 */
	void onMessage(String eventType, String code, String message);

	void onDetailedMessage(String eventType, String code, String message, String systemDetail, String requestDetail);

  void onNumberedMessage(String eventType, String category, String message, int errorCode, String providerDetail);
}
