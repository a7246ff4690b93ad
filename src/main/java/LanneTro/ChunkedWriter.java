package LanneTro;

/**
 * A writer whose output is cut into chunks of a set size.
 */
interface ChunkedWriter {
	void setChunkSize(int size);
}
