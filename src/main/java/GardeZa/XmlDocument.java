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
    /** Whitespace-only text is kept by the canonicalizing processors. */
    protected boolean preserveWhitespace;
    /** CR LF and lone CR in text become LF in the canonicalizing processors. */
    protected boolean normalizeLineEndings;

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
        this.preserveWhitespace = false;
        this.normalizeLineEndings = true;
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

    /**
     * Opens the output to the channel before a document is written, so the channel receives it
     * and is told when it ends.
     */
    public void setOutputChanged(boolean value) { setFull(value); }

    public void setLabel(String value) {
        inputText.setText(value);
    }

    public String getLabel() {
        return inputText.getText();
    }

    public void setSource(String value) {
        outputText.setText(value);
    }

    // ---------------------------------------------------------------- input

    public boolean getProcessingOption() {
        return preserveWhitespace;
    }

    public boolean getProcessingFlags() {
        return normalizeLineEndings;
    }

    public void setRangeStart(int value) { setProgressMin(value); }

    public void setRangeEnd(int value) { setProgressMax(value); }

    /**
     * The XML text the processors read when no stream and no file has input.
     */
    public void setInputXml(String value) {
        setErrorFile(value);
    }

    /**
     * Logs where the input comes from: a stream with bytes available, then an input file, then the
     * XML text; only the first found is logged.
     */
    protected void validateInput() {
        try {
            if (inputStream != null && inputStream.available() > 0) {
                logInfo("Input source is a stream. There are " + inputStream.available() + " available bytes.");
                return;
            }
        } catch (java.io.IOException e) {
        }

        if (lengthOf(getSourceFile()) > 0) {
            logInfo(concatText("Input file is: ", getSourceFile()));
            return;
        }

        if (lengthOf(getErrorFile()) > 0) {
            logInfo("Input XML is:");
            logInfo(getErrorFile());
            logInfo("End of Input XML.");
        }
    }

    /**
     * Reads the whole input into content: the stream when one is set, otherwise the text the
     * channel hands over until it reports the end, after which the channel's input counts as read.
     */
    protected void readInput(Buffer content) {
        if (inputStream != null) {
            try {
                java.io.InputStreamReader reader = new java.io.InputStreamReader(inputStream, getEncoding());
                char[] chunk = new char[4096];
                int count;
                while ((count = reader.read(chunk, 0, chunk.length)) > 0) {
                    content.append(new String(chunk, 0, count));
                }
            } catch (java.io.IOException e) {
                throw new CodedException2(e, 305, CodedException2.messageOf(e));
            }
            return;
        }

        ChannelState refs = getChannel();
        if (refs != null && refs.hasInput() && !refs.isInputConsumed()) {
            boolean[] eof = new boolean[2];
            eof[0] = false;
            while (!eof[0]) {
                refs.setInputText("");
                refs.exchange(-1, 1, eof);
                content.append(refs.getInputText());
            }
            refs.setInputConsumed(true);
        }
    }

    // ---------------------------------------------------------------- configuration

    /**
     * A setting line goes to getProperty, which components extend with their own settings.
     */
    @Override
    public String getConfigProperty(String property) throws ProtocolException {
        return getProperty(new KeyValueOption(property));
    }

    /**
     * LogLevel, PreserveWhitespace, NormalizeLineEndings, ReadFromProgressEvent and
     * WriteToProgressEvent; a bare name reads the setting and name=value sets it. Any other setting
     * goes to the parser's and the provider's settings.
     */
    protected String getProperty(KeyValueOption option) throws CodedException2 {
        if (option.matches("LogLevel")) {
            if (option.isFlag()) {
                return "" + logLevel;
            }
            logLevel = option.getInt();
        } else if (option.matches("PreserveWhitespace")) {
            if (option.isFlag()) {
                return "" + preserveWhitespace;
            }
            preserveWhitespace = option.getBoolean();
        } else if (option.matches("NormalizeLineEndings")) {
            if (option.isFlag()) {
                return "" + normalizeLineEndings;
            }
            normalizeLineEndings = option.getBoolean();
        } else if (option.matches("ReadFromProgressEvent")) {
            if (option.isFlag()) {
                return "" + readFromChannel;
            }
            readFromChannel = option.getBoolean();
        } else if (option.matches("WriteToProgressEvent")) {
            if (option.isFlag()) {
                return "" + writeToChannel;
            }
            writeToChannel = option.getBoolean();
        } else {
            return processConfig(new ConfigLine(option.isFlag() ? option.getName() : option.getName() + "=" + option.getValue()));
        }
        return "";
    }
}
