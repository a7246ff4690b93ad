package LanneTro;

/**
 * The owner of a JsonEngine, told of the errors the engine meets while parsing.
 */
public interface JsonEngineCallback
{
	void reportError(int code, String message);
}
