package LanneTro;

/**
 * Told by a ChunkedReceiver when the last chunk of a reply has been published.
 */
interface ChunkListener {
    void onEnd() throws FunctionException;
}
