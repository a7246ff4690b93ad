package LanneTro;

/**
 * The owner of an engine: the engine reports its status through it, with a code and a message.
 */
public interface EngineCallback {
    void notifyStatus(int code, String message);
}
