package GardeZa;

/**
 * Base of the XML components that are their own channel: log messages at or below the log level
 * and progress within the current range go to the notify hooks, which a component overrides to
 * raise its events. Reading input from and writing output to the channel are off until set.
 */
class XmlDocument extends NamespaceStack implements ChannelState {
    protected int logLevel;
    protected long position;
    protected int currentProgress;
    protected int minProgress;
    protected int maxProgress;
    protected boolean readFromChannel;
    protected boolean inputDone;
    protected boolean writeToChannel;
    protected boolean outputOpen;
    protected ByteBuffer2 inputText;
    protected ByteBuffer2 outputText;

    public XmlDocument(Object callback, Object state) {
        super(callback, state);
        try {
            reset();
        } catch (CodedException2 ex) {
        }
    }

    /**
     * Log level 1, progress 0 in the range 0..0, no text exchanged with the channel; the component
     * is its own channel. The base constructors call it before this class's fields are set up, so
     * it makes the text buffers itself.
     */
    @Override
    public void reset() {
        super.reset();
        this.logLevel = 1;
        this.position = 0L;
        this.currentProgress = 0;
        this.minProgress = 0;
        this.maxProgress = 0;
        this.readFromChannel = false;
        this.inputDone = false;
        this.writeToChannel = false;
        this.outputOpen = false;
        this.inputText = new ByteBuffer2();
        this.outputText = new ByteBuffer2();
        this.setChannel(this);
    }

    // ---------------------------------------------------------------- hooks

    /**
     * A log message at or below the log level.
     */
    public void notifyText(String text) {
    }

    /**
     * The position in the input and the progress reached.
     */
    public void notifyProgress(long position, int progress, int kind, boolean[] flags) {
    }

    /**
     * An error with its code.
     */
    public void notifyMessage(int code, String text) {
    }

    public void reportError(int code, String text) {
        notifyMessage(code, text);
    }

    // ---------------------------------------------------------------- ChannelState

    public int getCount() {
        return logLevel;
    }

    public void setLogLevel(int value) {
        logLevel = value;
    }

    public void putEntry(String text, int level) {
        if (level <= logLevel) {
            notifyText(text);
        }
    }

    public long getOffset() {
        return position;
    }

    public void setOffset(long offset) {
        position = offset;
    }

    public int getLength() {
        return minProgress;
    }

    public void setLength(int value) {
        minProgress = value;
    }

    public int getCapacity() {
        return maxProgress;
    }

    public void setCapacity(int value) {
        maxProgress = value;
    }

    public int getProgressMin() { return getLength(); }

    public void setProgressMin(int value) { setLength(value); }

    public int getProgressMax() { return getCapacity(); }

    public void setProgressMax(int value) { setCapacity(value); }

    /**
     * Takes the range min..max and places the step inside it: min 20, max 60 and step 50 give 40.
     */
    public void copyRange(long offset, int min, int max, int step, int kind, boolean[] flags) {
        this.position = offset;
        this.minProgress = min;
        this.maxProgress = max;
        this.currentProgress = min + (max - min) * step / 100;
        notifyProgress(position, currentProgress, kind, flags);
    }

    public void markRange(int value, int kind, boolean[] flags) {
        this.currentProgress = value;
        notifyProgress(position, currentProgress, kind, flags);
    }

    public void scanRange(long offset, int kind, boolean[] flags) {
        notifyProgress(offset, currentProgress, kind, flags);
    }

    public boolean isActive() {
        return readFromChannel;
    }

    public void setActive(boolean value) {
        inputDone = value;
    }

    public boolean isDone() {
        return inputDone;
    }

    public boolean isStopped() {
        return writeToChannel;
    }

    public boolean isFull() {
        return outputOpen;
    }

    public void setFull(boolean value) {
        outputOpen = value;
    }

    public void setLabel(String value) {
        inputText.setText(value);
    }

    public String getLabel() {
        return inputText.getText();
    }

    public void setSource(String value) {
        outputText.setText(value);
    }
}
