package LanneTro;

/**
 * Receives a copy of the data a component reads or writes, under a tag that names the stream,
 * when tracing is on.
 */
interface TraceSink
{
	boolean isEnabled();

	/** Traces length bytes of b from offset under the tag given. */
	void traceData(String tag, byte[] b, int offset, int length);

	default void write(String tag, byte[] b, int offset, int length) { traceData(tag, b, offset, length); }
}
