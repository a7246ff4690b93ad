package LanneTro;

/**
 * Receives the events of a StreamingJsonWriter: the start and end of an element, a name, a value,
 * each piece of text written out, and errors.
 */
public interface JsonEventListener
{
	void onStart(String name);

	void onEnd(String name);

	void onName(String name);

	void onValue(String value);

	void onOutput(String text);

	void onError(int code, String message);
}
