/*
 * Declares the callbacks through which transfer code reports status, errors, warnings, codes,
 * progress, locations and received data to a listener. Implementations must supply every method,
 * and each event is tagged by thread id, host and port, or id, as its signature shows.
 */
package LanneTro;

public interface TransferListener {

	void onStatus(final int threadId, final String text);

	void onHostStatus(final String host, final int port, final String text);

	void onError(final int threadId, final String error);

	void onCode(final int code);

	void onWarning(final int threadId, final String text);

	void onPair(final String tag, final String value);

	void onDetail(final int id, final String h, final String c);

	void onFlags(final String hash, final boolean[] flags);

	void onTransfer(final String src, final String dst, final String name, final String user, final String size, final boolean list);

	void onData(final byte[] data, final String intro, final String info, final String text, final boolean[] secure);

	void onMessage(final String dict);

	void onProgress(final int progress);

	void onLocation(final String host, final int port, String dir);

	void onBlock(final int id, final long totalSize, final int blockSize, final byte[] block);
}
