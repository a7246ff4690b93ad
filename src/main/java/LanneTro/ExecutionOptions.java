package LanneTro;

public class ExecutionOptions {

  /**
   * Bit flags combined in optionMask.
   */
  public static final int OPTION_ACCESS_READ = 1;
  public static final int OPTION_ACCESS_WRITE = 2;
  public static final int OPTION_ACCESS_EXEC = 4;

  /**
   * Bit flags combined in queryMask.
   */
  public static final int MODE_ONE = 1;
  public static final int MODE_TWO = 2;
  public static final int MODE_THREE = 4;
  public static final int MODE_FOUR = 8;
  public static final int MODE_FIVE = 16;
  public static final int MODE_SIX = 32;

  public static final int LEVEL_ONE = 1;
  public static final int LEVEL_TWO = 2;
  public static final int LEVEL_THREE = 4;

  public static final int SCOPE_ONE = 1;
  public static final int SCOPE_TWO = 2;

  /**
   * Default is read plus write, i.e. 3.
   */
  public int optionMask;

  public int flagMask;

  public int queryMask;

  public boolean ignoreErrors;

  public int retryCount;

  public int batchSize;

  public int timeout;

  public int pollInterval;

  public String connectionString;

  public String schema;

  public boolean autoCommit;

  public int maxRows;

  public boolean useCache;

  public boolean verbose;

  /**
   * Default constructor.
   */
  public ExecutionOptions() {
    optionMask = OPTION_ACCESS_READ | OPTION_ACCESS_WRITE;
    flagMask = 0;

    // Default is 2 | 8 | 16 = 26.
    queryMask = MODE_TWO | MODE_FOUR | MODE_FIVE;

    ignoreErrors = false;
    retryCount = 0;
    batchSize = 100;
    // -1 is the default for both timeout and maxRows.
    timeout = -1;
    pollInterval = 300;

    connectionString = null;
    schema = null;

    autoCommit = false;
    maxRows = -1;

    useCache = true;
    verbose = false;
  }

  /**
   * Checks if the specified option bit is set.
   *
   * @param option
   *   the option bit value.
   * @return
   *   true if the option bit is set; false if not.
   */
  public boolean hasOption(int option) {
    // A multi-bit argument counts as set when any of its bits is set. The sign bit makes the
    // result negative, so it never tests as set.
    return ((optionMask & option) > 0);
  }

  public boolean hasQueryFlag(int mode) {
    return ((queryMask & mode) > 0);
  }

  public boolean hasFlag(int flag) {
    return ((flagMask & flag) > 0);
  }

  /**
   * Creates a new copy of this instance.
   *
   * @return
   *   a new instance of ExecutionOptions that is an exact copy of this instance.
   */
  @Override
  public ExecutionOptions clone() {
    // Fields are copied one by one; a field added to the class must be added here as well.
    ExecutionOptions copy = new ExecutionOptions();
    copy.optionMask = optionMask;
    copy.flagMask = flagMask;
    copy.queryMask = queryMask;
    copy.ignoreErrors = ignoreErrors;
    copy.retryCount = retryCount;
    copy.batchSize = batchSize;
    copy.timeout = timeout;
    copy.pollInterval = pollInterval;
    copy.connectionString = connectionString;
    copy.schema = schema;
    copy.autoCommit = autoCommit;
    copy.maxRows = maxRows;
    copy.useCache = useCache;
    copy.verbose = verbose;
    return copy;
  }

}
