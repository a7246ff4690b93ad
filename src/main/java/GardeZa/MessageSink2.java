/*
 * Callback receiving status codes, and error codes with their descriptions.
 */
package GardeZa;

public interface MessageSink2 {
	void onStatus(int statusCode);
	void onError(int errorCode, String description);
}
