package LanneTro;

/**
 * The session the row writers send their tokens through, under the names they call; it is
 * TransportHandler. The session is cancelled (done) while a compact writer holds rows to resume.
 */
public interface MessageSender extends TransportHandler
{
	default long getXid() { return currentTime(); }

	default long getContext() { return currentTime(); }

	default Collation getCollation() { return getHeader(); }

	default StorageDriver getDatabase(String name) throws Exception { return getDriver(name); }

	default boolean sendAndCheckFull(short method, byte[] data, int messageflags) { return receive(method, data, messageflags); }

	default void setCompactWriter(CompactWriter w) { setWriter(w); }

	default CompactWriter getCompactWriter() { return getWriter(); }

	default boolean isCancelled() { return isConnected(); }

	default boolean isDone() { return isConnected(); }
}
