package GardeZa;

class BufferSet2
{
	/**
	 * Four independent work buffers, each created when the set is constructed.
	 */
	public WorkBuffer first =		new WorkBuffer();
	public WorkBuffer second =		new WorkBuffer();
	public WorkBuffer third =		new WorkBuffer();
	public WorkBuffer fourth =		new WorkBuffer();
}
