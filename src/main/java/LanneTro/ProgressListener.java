package LanneTro;

/**
 * Receives the messages, start and end, position and range of a running task, and trades text
 * with it: the task asks for input text and hands on output text through fireEvent, where the
 * first flag set to true ends the exchange.
 */
public interface ProgressListener {
    void onMessage(String message, int code);

    void onStart(int type);

    void onEnd(int context);

    int getCurrent();

    int getMaximum();

    long getPosition();

    void setPosition(long position);

    void reportRange(long position, int current, int maximum, int start, int end, boolean[] flags);

    void reportStep(long position, int type, boolean[] flags);

    boolean hasInput();

    boolean isInputDone();

    void setInputDone(boolean done);

    String getInputText();

    void setInputText(String text);

    boolean hasOutput();

    boolean isOutputActive();

    void setOutputActive(boolean active);

    void setOutputText(String text);

    /**
     * Raises an event of the given kind (1 asks for input text, 2 hands on output text).
     */
    void fireEvent(int id, int kind, boolean[] flags);

    /**
     * The log level: 1 basic, 2 detail, 3 verbose.
     */
    int getLevel();
}
