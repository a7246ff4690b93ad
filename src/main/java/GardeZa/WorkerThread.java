package GardeZa;

/**
 * A thread that runs the processing
 * of a ScrollableResultSource.
 *
 *
 */
class WorkerThread
		extends Thread
{
	private ScrollableResultSource source;

	/**
	 * @param source The ResultSource that is starting a processing
	 * thread.
	 */
	public WorkerThread(ScrollableResultSource source)
	{
		this.source = source;
	}

	/**
	 * Run the source's processing; any exception is ignored.
	 */
	@Override
	public void run()
	{
		try
		{
			if (source != null)
			{
				source.runProcessing();
			}
		}
		catch (Exception ex)
		{
		}
	}
}
