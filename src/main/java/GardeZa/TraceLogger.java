package GardeZa;

/**
 * The connection's log: hands each entry at or below its verbosity to the shared log writer
 * registered under the key, and releases its reference to that writer on close.
 */
public class TraceLogger implements ValueSink {

    private final String key;
    private final int level;

    public TraceLogger(String key, int level) {
        this.key = key;
        this.level = level;
    }

    /** The category, when given, leads the message in brackets. */
    private String withCategory(String category, String message) {
        return StringUtil.isEmpty(category) ? message : "[" + category + "] " + message;
    }

    @Override
    public void addText(int line, String category, String node) {
        if (line <= level)
            SharedLogWriter.find(key).log(line, withCategory(category, node));
    }

    @Override
    public void addBytes(int line, String category, byte[] node) {
        if (line <= level)
            SharedLogWriter.find(key).log(line, withCategory(category, StringUtil.bytesToString(node)));
    }

    /** The name is a format string whose {0}, {1} ... take the tags. */
    @Override
    public void addList(int line, String category, String name, String[] tags) {
        if (line <= level)
            SharedLogWriter.find(key).logWithArgs(line, withCategory(category, name), tags);
    }

    public void close() {
        SharedLogWriter.release(key);
    }
}
