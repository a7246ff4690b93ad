package LanneTro;

/**
 * Hears an XML encryptor's log lines, status, messages and progress (XmlEncryptor2 hands its
 * events on to an owner that is one).
 */
public interface XmlProgressListener
{
	void logEvent(int level, String message);

	void onStatus(String operation, int code, String description);

	void onMessage(String message);

	void reportProgress(long total, int current, int percent, boolean[] cancel);
}
