package LanneTro;

/**
 * The channel an XML processor reports to and trades text with: log messages with their level,
 * progress over the input, and the input and output text of progress events.
 */
public interface StreamCursor {

    /** A log message; the level is 1 basic, 2 detail or 3 verbose. */
    void onEvent(String text, int level);

    /** The start of the progress range, in percent. */
    void onLength(int start);

    /** The end of the progress range, in percent. */
    void onOffset(int end);

    /** The progress reached, in percent. */
    int getPosition();

    /** The end of the progress range, in percent. */
    int getCapacity();

    /** The number of input bytes processed. */
    long getOffset();

    void seekTo(long offset);

    /** Progress at offset within the range from start to end; flags[0] is set to cancel. */
    void applyRegion(long offset, int position, int capacity, int start, int end, boolean[] flags);

    /** Progress at offset for the processor of the given step; flags[0] is set to cancel. */
    void applyPosition(long offset, int step, boolean[] flags);

    /** Fires a progress event of the kind given: 1 asks for input text, 2 hands on output text. */
    void advance(int id, int kind, boolean[] flags);

    /** True when the input comes from progress events. */
    boolean isActive();

    void setActive(boolean active);

    /** True once the progress events have delivered all the input. */
    boolean isDone();

    void setClosed(boolean done);

    /** The input text the last event delivered. */
    String readNext();

    void setSource(String text);

    /** True when the output goes to progress events. */
    boolean isOpen();

    /** True while output events are still to be fired. */
    boolean isFinal();

    void setFlushed(boolean active);

    /** The output text handed on with the next event. */
    void pushText(String text);

    /** The log level: 1 basic, 2 detail, 3 verbose. */
    int getLevel();
}
