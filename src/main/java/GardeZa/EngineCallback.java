package GardeZa;

/**
 * Receives the status and progress reports of a cipher engine; the engine reports them as a
 * CodeMessageListener.
 */
public interface EngineCallback extends CodeMessageListener
{
	void notifyStatus(int percent, String text);

	void notifyProgress(long filesize, int percent);

	default void handleCodeMessage(int code, String message) { notifyStatus(code, message); }

	default void handleLongCode(long value, int code) { notifyProgress(value, code); }
}
