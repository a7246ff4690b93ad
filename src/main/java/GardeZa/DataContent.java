package GardeZa;

/**
 * The context-tagged content of a sequence: a ChunkedInputFilter under the tag the sequence gives
 * it, with its content kept here or streamed into a sink.
 */
class DataContent extends ChunkedInputFilter
{
	public DataContent()
	{
		super();
	}

	public DataContent(ByteSink3 sink)
	{
		super(sink);
	}

	public void setContextTag(int tag) { setTag(tag); }
}
