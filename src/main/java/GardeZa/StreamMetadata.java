package GardeZa;

/**
 * What a ValueStreamListener is handed: the statement and the columns of the stream, the columns a
 * listener puts in their place, and the row being passed on with the rows that replace it.
 */
public final class StreamMetadata {

	public final ParsedStatement source;
	public final Column[] columns;

	// Set by a listener in onBegin; null keeps the columns as they are.
	public Column[] outputColumns;

	// The current row, and in onEnd the rows a listener puts in its place (empty drops it).
	public ObjectArrayHolder row;
	public ObjectArrayHolder[] rows;

	public StreamMetadata(final ParsedStatement source, final Column[] columns) {
		this.source = source;
		this.columns = columns;
	}
}
