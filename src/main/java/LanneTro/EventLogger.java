/*
 * Declares logging callbacks that take a code, origin, category and message, and extra detail
 * fields for detailed or numbered events.
 */
package LanneTro;

public interface EventLogger {
  void logNumberedEvent(String event, String source, String eventNumber, int eventId1, String name);
  void logCode(int enumVal, String message);
  void logMessage(String origin, String category, String message);
	
	void logWarning(int code, String message);
	void logDetailed(String origin, String category, String message, String detail, String code);
}
