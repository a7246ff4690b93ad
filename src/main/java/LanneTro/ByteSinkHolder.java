package LanneTro;

/**
 * A ByteSink to which another ByteSink can be attached.
 */
interface ByteSinkHolder extends ByteSink {
    /**
     * Attaches the given sink to this one.
     */
    void attachSink(ByteSink paramList);
}
