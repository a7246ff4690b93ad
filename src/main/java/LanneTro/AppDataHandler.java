package LanneTro;

/**
 * Receives the application side of a TLS connection: decoded data, records to send, errors
 * and the state changes of the connection.
 */
interface AppDataHandler
{
	/** Takes decoded application data; gives a count the engine passes on. */
	public int onData(byte[] data, int ofs, int length) throws ServiceException;

	/** Sends an encoded record. */
	public void onPacket(byte[] data, int ofs, int length, int appDataLength, int l) throws ServiceException;

	public void onOutput(byte[] data);

	public void onError(ServiceException e);

	public void onStart();

	public void onFlagged(boolean retry);

	public void onEnd();

	default int consumeData(byte[] data, int ofs, int length) throws ServiceException { return onData(data, ofs, length); }

	default void writeData(byte[] data, int ofs, int length, int appDataLength, int l) throws ServiceException { onPacket(data, ofs, length, appDataLength, l); }

	default void onDataSent(byte[] data) { onOutput(data); }

	default void notifyReadable(boolean retry) { onFlagged(retry); }

	default void awaitWritable() { onStart(); }

	default void onClosed() { onEnd(); }
}
