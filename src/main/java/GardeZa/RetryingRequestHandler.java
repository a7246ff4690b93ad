/*
 * Runs a delegate RequestOperation and retries after each ConditionException until it succeeds or
 * the attempt limit is reached; other exceptions propagate at once. The wait and the limit come
 * from the connection's RetryWaitTime and MaximumRequestRetries properties, else from provider
 * capabilities, else from the defaults. Failures are collected in errors, which is cleared on
 * success and left filled when the limit is hit. In that case run and fetch return without
 * throwing.
 */
package GardeZa;

import java.util.ArrayList;
import java.util.List;

/**
 * Retries an operation until it succeeds or until the configured retry limit is exhausted.
 */
public class RetryingRequestHandler implements RequestOperation {
  public static final int DEFAULT_WAIT_MILLIS = 2000;
  public static final int DEFAULT_MAX_RETRIES = 4;

  private RemoteFileService config;
  private RequestOperation delegate;
  private List<ConditionException> errors;
  /**
   * Counts failures for the life of the instance. It is never reset, so later calls share the same
   * limit.
   */
  private int attempts;
  private int waitMillis;
  private int maxRetries;

  public RetryingRequestHandler(RemoteFileService config, RequestOperation delegate) {
    this.config = config;
    this.delegate = delegate;
    this.errors = new ArrayList<ConditionException>();
    this.attempts = 0;
    this.waitMillis = computeWaitMillis();
    this.maxRetries = computeMaxRetries();
  }

  @Override
  public void run() throws Exception {
    boolean ok = false;
    // The sleep uses the current wait before recordError doubles it. With 2000 ms and 4 retries,
    // the failed attempts sleep 2000, 4000, 8000 and 16000 ms before the loop ends.
    while (!isExhausted()) {
      try {
        delegate.run();
        ok = true;
        break;
      } catch (ConditionException error) {
        delay();
        recordError(error);
      }
    }
    if (ok) {
      errors.clear();
    }
  }

  /**
   * Performs one attempt without retrying.
   */
  public void runOnce() throws Exception {
    delegate.run();
  }

  @Override
  public List<ConnectionSettings4> fetch() throws Exception {
    boolean ok = false;
    List<ConnectionSettings4> result = null;
    while (!isExhausted()) {
      try {
        result = delegate.fetch();
        ok = true;
        break;
      } catch (ConditionException error) {
        delay();
        recordError(error);
        runOnce();
      }
    }
    if (ok) {
      errors.clear();
    }
    return result;
  }

  /**
   * Returns the errors collected during retry attempts.
   * 
   * @return the collected errors
   */
  public List<ConditionException> getErrors() {
    return errors;
  }

  private boolean isExhausted() {
    return attempts >= maxRetries;
  }

  private void recordError(ConditionException error) {
    attempts++;
    waitMillis = waitMillis * 2;
    errors.add(error);
    // Progress is reported only when the config is an AbstractCsvConnection.
    if (config instanceof AbstractCsvConnection) {
      AbstractCsvConnection connection = (AbstractCsvConnection)config;
      connection.onProgress(MessageCatalog.format("Retrying the request attempt number [{0}] after finding error: {1}", Integer.valueOf(attempts), StringUtil.describe(error)), 2);
    }
  }

  private int computeWaitMillis() {
    int result = 0;
    try {
      int configuredWait = StringUtil.toIntOrDefault(config.getProperty("RetryWaitTime"), -1);
      result = configuredWait;
    } catch (ApiException e) {
      result = -1;
    }
    // Any non-negative configured value wins, including 0, which doubling keeps at zero, so no
    // attempt waits.
    if (result > -1) {
      return result;
    }
    if (CsvProviderRegistry.capabilities.getInt(ConnectionProperty.RetryWaitTime) > -1) {
      result = CsvProviderRegistry.capabilities.getInt(ConnectionProperty.RetryWaitTime);
    } else {
      result = DEFAULT_WAIT_MILLIS;
    }
    return result;
  }

  private int computeMaxRetries() {
    int result = 0;
    try {
      int configuredRetries = StringUtil.toIntOrDefault(config.getProperty("MaximumRequestRetries"), -1);
      result = configuredRetries;
    } catch (ApiException e) {
      result = -1;
    }
    if (result > -1) {
      // A configured or provider value of 0 is raised to 1, so at least one attempt is made.
      return (result <= 0) ? 1 : result;
    }
    if (CsvProviderRegistry.capabilities.getInt(ConnectionProperty.MaximumRequestRetries) > -1) {
      result = CsvProviderRegistry.capabilities.getInt(ConnectionProperty.MaximumRequestRetries);
    } else {
      result = DEFAULT_MAX_RETRIES;
    }
    return (result <= 0) ? 1 : result;
  }

  private void delay() {
    try {
      Thread.sleep(waitMillis);
    } catch (InterruptedException _interruptedException) {
    }
  }
}
