package LanneTro;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a {@link RecordSource} and retries failed calls.
 * <p>
 * When the wrapped source raises a {@link ComparisonError}, the error is saved, the
 * source waits and tries again, doubling the wait time after each failure.
 * <p>
 * The initial wait time and the number of attempts come from the RetryWaitTime and
 * MaximumRequestRetries settings of the session, falling back to the global defaults.
 * 
 */
public class RetryingRecordSource implements RecordSource {
	/**
	 * Wait is in milliseconds and doubles after each failure. For example, 2000, then 4000, then
	 * 8000.
	 */
	public static final int DEFAULT_RETRY_WAIT = 2000;
	public static final int DEFAULT_MAX_RETRIES = 4;

	private List<ComparisonError> errors;
	private int attempts;
	private int waitTime;
	private int maxRetries;
	private RedisSession session;
	private RecordSource delegate;

	/**
	 * Creates a new {@link RetryingRecordSource}.
	 */
	public RetryingRecordSource(RedisSession internalSession, RecordSource delegateRecordSource) {
		this.session = internalSession;
		this.delegate = delegateRecordSource;
		this.errors = new ArrayList<ComparisonError>();
		this.attempts = 0;

		this.waitTime = readRetryWait();
		this.maxRetries = readMaxRetries();
	}

	/**
	 * Runs the underlying {@link RecordSource}, saving any errors until the call succeeds
	 * or the attempts are exhausted.
	 */
	@Override
	public void open() throws Exception {
		boolean success = false;
		// Only ComparisonError is retried; other exceptions propagate at once. If every attempt
		// fails, the method returns normally and the errors stay in getErrors.
		while (!isExhausted()) {
			try {
				delegate.open();
				success = true;
				
				//Since we succeeded, break out of our loop
				break;
			} catch (ComparisonError error) {
				try {
					// An interrupt ends the sleep early and is swallowed, and the retry still
					// happens.
					Thread.sleep(waitTime);
				} catch (InterruptedException ex) { }
				recordError(error);
				
				//Continue with attempts whether we expect more or not...
			}
		}
		
		// Errors from earlier failed attempts are cleared only after a success.
		if (success)
			errors.clear();
	}
	
	/**
	 * Re-runs the underlying RecordSource.
	 */
	public void runDelegate() throws Exception
	{
		delegate.open();
	}

	/**
	 * Like open, but after each failure the delegate is reopened before reading again. Returns
	 * null when all attempts fail.
	 */
	@Override
	public List<MetadataRow> readRecords() throws Exception
	{
		boolean success = false;
		List<MetadataRow> results = null;
		while (!isExhausted()) {
			try {
				results = delegate.readRecords();
				success = true;
				break;
			} catch (ComparisonError error) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException ex) { }
				recordError(error);
				
				//Re-run the delegate before the next attempt
				runDelegate();
			}
		}
		
		if (success)
			errors.clear();

		return results;
	}
	
	/**
	 * Gets the errors raised during execution
	 * @return The list of errors raised by the underlying {@link RecordSource}.
	 *
	 */
	public List<ComparisonError> getErrors() { return errors; }

	/**
	 * Determines whether the request has exhausted all available attempts.
	 * <p>
	 * The attempt count is incremented with each error hit.  Once it reaches the maximum number of retries,
	 * isExhausted returns true.
	 * <p>
	 * @return <c>true</c> if the request has exhausted its retry attempts
	 *
	 */
	private boolean isExhausted() {
		// attempts is never reset, so retries are counted across open and readRecords on one
		// instance.
		return attempts >= maxRetries;
	}

	private void recordError(ComparisonError error) {
		attempts = attempts + 1;
		// waitTime is an int, so enough doublings overflow to a negative value and make
		// Thread.sleep throw IllegalArgumentException.
		waitTime = waitTime * 2;
		errors.add(error);
		
		if (this.session instanceof RedisConnection2)
			((RedisConnection2)this.session).logMessage(
				MessageCatalog.format(
					"Retrying the request attempt number [{0}] after finding error: {1}", 
					attempts, 
					StringUtil.describeError(error)), 
				2);
	}
	
	private int readRetryWait() {
		int session_retry_wait_ms = 0;
		
		try {
			session_retry_wait_ms = StringUtil.parseIntOrDefault(session.quoteIdentifier("RetryWaitTime"), -1);
		} catch (RuntimeException ex) { session_retry_wait_ms = -1; }
		// A session value of -1 or an unparsable value falls back to the global default and then
		// the constant. 0 is kept as a zero wait.
		if (session_retry_wait_ms > -1)
			return session_retry_wait_ms;
		else if (ClassCache.defaults.getIntValue(ConfigKey.RetryWaitTime) > -1)
			return ClassCache.defaults.getIntValue(ConfigKey.RetryWaitTime);
		
		return DEFAULT_RETRY_WAIT;
	}
	
	private int readMaxRetries() {
		int session_max_retry_count = 0;
		
		try {
			session_max_retry_count = StringUtil.parseIntOrDefault(session.quoteIdentifier("MaximumRequestRetries"), -1);
		} catch (RuntimeException ex) { session_max_retry_count = -1; }
		int retries;
		if (session_max_retry_count > -1)
			retries = session_max_retry_count;
		else if (ClassCache.defaults.getIntValue(ConfigKey.MaximumRequestRetries) > -1)
			retries = ClassCache.defaults.getIntValue(ConfigKey.MaximumRequestRetries);
		else
			retries = DEFAULT_MAX_RETRIES;
		
		// at least one attempt is always made
		if (retries <= 0)
			return 1;
		return retries;
	}
}
