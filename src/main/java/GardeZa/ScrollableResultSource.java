package GardeZa;

/**
 * A result source whose rows are produced on a thread of their own: WorkerThread calls
 * runProcessing on it.
 */
interface ScrollableResultSource
{
	void runProcessing() throws Exception;
}
