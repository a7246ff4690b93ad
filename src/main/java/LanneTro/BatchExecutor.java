package LanneTro;

/**
 * Forwards batch operations to the first batch-capable connection
 * in the source's connection chain.
 */
public class BatchExecutor implements ProtocolChannel {

	private RedisConnection2 source;
	private ProtocolChannel delegate;
	/**
	 * Incremented in the finally block of readColumnTypes, so every batch run counts it, whether
	 * it succeeds or fails.
	 */
	int nestingCount = 1;
	
	public BatchExecutor(RedisConnection2 caller) {
		this.source = caller;
		
		// Attempt to find a delegated batch-capable connection.
		try {
			// If the lookup throws, delegate stays null and every forwarded call does nothing or
			// returns an empty or zero result.
			delegate = findBatchDelegate(caller);
		}
		catch (Exception e) {
			// Ignored; without a delegate the operations do nothing.
		}
	}

	@Override
	public void execute(SqlStatement pstmt) throws Exception {
		if (delegate != null)
			delegate.execute(pstmt);
	}

	@Override
	public void execute(SqlStatement pstmt, ParameterList ccbre) throws Exception {
		if (delegate != null)
			delegate.execute(pstmt, ccbre);
	}

	/**
	 * Forwards the clearBatch call to the delegate, if any.
	 */
	@Override
	public void clearBatch() throws Exception {
		if (delegate != null)
			delegate.clearBatch();
	}

	/*
	 * Executes the batch on the delegate, turning auto-commit off
	 * while it runs when configured to do so.
	 */
	@Override
	public int[] readColumnTypes() throws Exception {
		// True only when auto-commit was actually switched off here, so the finally block restores
		// it only in that case.
		boolean oncePrivate = false;

		// Check if we can and should disable autocommits before batching commands.
		try
		{
			if (source.getBooleanProperty("DisableAutoCommitInBatch", true)) {
				// Auto-commit is switched off only when the delegate is a Connection3 that is
				// currently in auto-commit mode.
				if (supportsAutoCommit()) { 
					oncePrivate = setAutoCommit(false);
				}
			}
		}
		catch (Exception e)
		{
			// Logged and otherwise ignored.
			source.log(e.getMessage(), 2);
		}

		try {
			if (delegate != null) {
				int[] result = delegate.readColumnTypes();
				// Commit and rollback go through the source connection, not the delegate.
				source.commit();
				return result;
			}
			return new int[0];
		} catch (Exception e) {
			// On failure the source is rolled back and the error is rethrown as a
			// FunctionException carrying the original message.
			source.rollback();
			throw new FunctionException("Batch", ServiceException.messageOf(e));
		} finally {
			nestingCount++;
			if (oncePrivate)
				setAutoCommit(true);
		}
	}

	@Override
	public int getFieldLength(int i) {
		if (delegate != null)
			return delegate.getFieldLength(i);
		else
			return 0;
	}

	@Override
	public Exception errorFor(int i) {
		if (delegate != null)
			return delegate.errorFor(i);
		return null;
	}

	@Override
	public int getFieldCount() {
		if (delegate != null)
			return delegate.getFieldCount();
		return 0;
	}

	// Find a delegate in this instance's delegate chain which can be used for batching.
	private static ProtocolChannel findBatchDelegate(RedisConnection2 delegate) throws Exception {
		Connection3 current = delegate.getConnection();

	    while (current != null) {
	    	if (current instanceof ProtocolChannel) {
	    		return (ProtocolChannel) current;
	    	}
	    	current = current.getDelegate();
	    }
		return null;
	}

	private boolean supportsAutoCommit() throws Exception {
		if (delegate instanceof Connection3) {
			return ((Connection3) delegate).isAutoCommit();
		}
		return false;
	}

	private boolean setAutoCommit(boolean enable) throws Exception {
		if (delegate instanceof Connection3) {
			((Connection3) delegate).setAutoCommit(enable);
			return true;
		}
		return false;
	}
}
