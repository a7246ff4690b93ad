/*
 * Wraps a located DataSink with transaction handling. executeBatch may turn auto-commit off on the
 * sink, runs the batch, commits the connection on success or rolls it back on failure, and then
 * restores auto-commit. The other calls forward to the sink unchanged.
 */
package GardeZa;

/**
 * Forwards batch calls to the first DataSink found in the connection's provider chain. When none is
 * found, every call does nothing and returns an empty or zero result.
 */
public class BatchExecutor2 implements DataSink
{
	/**
	 * Supplies the batch setting and receives the progress reports and the commit and rollback
	 * calls.
	 */
	private AbstractCsvConnection connection;

	private DataSink batch;

	/**
	 * Starts at 1 and grows by one after every executeBatch call, whether the call succeeds or
	 * fails.
	 */
	int batchCount = 1;

	public BatchExecutor2(AbstractCsvConnection conn)
	{
		this.connection = conn;
		// Any exception during the search leaves batch null, so the executor then does nothing.
		try
		{
			this.batch = findBatch(conn);
		}
		catch (Exception e) {}
	}

	@Override
	public void addBatch(ParsedStatement command) throws Exception
	{
		if (this.batch != null)
			this.batch.addBatch(command);
	}

	@Override
	public void addBatch(ParsedStatement command, ExecutionContext context)
			throws Exception
	{
		if (this.batch != null)
			this.batch.addBatch(command, context);
	}

	@Override
	public void clearBatch() throws Exception
	{
		if (this.batch != null)
			this.batch.clearBatch();
	}

	@Override
	public int[] executeBatch() throws Exception
	{
		boolean autoCommited = false;
		try
		{
			// The property defaults to true; isAutoCommit is false for a sink that is not
			// ConnectionProperties, so only such sinks are switched.
			if ((this.connection.getBooleanProperty("DisableAutoCommitInBatch",
					true)) && (isAutoCommit()))
			{
				autoCommited = setAutoCommit(false);
			}
		}
		catch (Exception ex)
		{
			// A failure here is reported at progress level 2, and the batch still runs.
			this.connection.onProgress(ex.getMessage(), 2);
		}

		try
		{
			if (this.batch != null)
			{
				int[] ret = this.batch.executeBatch();

				// Commit happens only when a sink exists; with none, an empty array is returned
				// and nothing is committed.
				this.connection.commit();
				return ret;
			}
			return new int[0];
		}
		catch (Exception e2)
		{
			this.connection.rollback();
			// After rollback, the cause is rethrown inside an ApiException2 labelled "Batch".
			throw new ApiException2("Batch", ErrorUtil.getMessage(e2));
		}
		finally
		{
			this.batchCount += 1;
			// autoCommited is true only when auto-commit was switched off above, so the sink's
			// setting is restored only in that case.
			if (autoCommited)
				setAutoCommit(true);
		}
	}

	@Override
	public int getState(int batch)
	{
		if (this.batch != null)
			return this.batch.getState(batch);
		return 0;
	}

	@Override
	public Exception getError(int batch)
	{
		if (this.batch != null)
			return this.batch.getError(batch);
		return null;
	}

	@Override
	public int count()
	{
		if (this.batch != null)
			return this.batch.count();
		return 0;
	}

	/**
	 * Walks the provider chain through getNext and returns the first DataSink, or null at the
	 * chain's end.
	 */
	private static DataSink findBatch(AbstractCsvConnection command)
			throws Exception
	{
		ConnectionProperties provider = command.getProvider();

		while (provider != null)
		{
			if ((provider instanceof DataSink))
			{
				return (DataSink) provider;
			}
			provider = provider.getNext();
		}
		return null;
	}

	private boolean isAutoCommit() throws Exception
	{
		if ((this.batch instanceof ConnectionProperties))
		{
			return ((ConnectionProperties) this.batch).getAutoCommit();
		}
		return false;
	}

	private boolean setAutoCommit(boolean autoCommit) throws Exception
	{
		if ((this.batch instanceof ConnectionProperties))
		{
			((ConnectionProperties) this.batch).setAutoCommit(autoCommit);
			return true;
		}
		return false;
	}
}
