/*
 * Callback interface, extending DataSink, with one method per row event: start, end, skip, add,
 * remove, named rows, text, ranges, flags and blobs. Each method receives a column index and a row
 * identifier string.
 */
package LanneTro;

public interface RowEventSink extends DataSink {
	void onStart(int colIx, String rowIx);

	void onNamed(String rowSrc, int colIx, String rowIx);

	void onEnd(int colIx, String rowIx);

	void onSkip(int colIx, String rowIx);

	void onRange(int colIx, String rowIx, int levels, String val);

	void onRangeEnd(int colIx, String rowIx, int levels, String val);

	void onText(int colIx, String rowIx, String val);

	void onFlags(int colIx, String rowIx, int levels, String rowSrc, boolean[] flags);

	void onAdd(int colIx, String rowIx);

	void onRemove(int colIx, String rowIx);

	void onBlob(int colIx, String rowIx, int levels, String rowSrc, String cmd, byte[] data);
}
