package GardeZa;

/**
 * The settings of one transfer of rows into the cache: what is synchronized, how the table may be
 * changed, how the data is written, and the batch and transaction sizes. CacheStatement fills them
 * from the connection's settings; the bulk transfer and the schema synchronizer read them.
 */
public class CacheSettings {

	/** Action bits: 1 synchronizes the table structure, 2 the data. Default is both, i.e. 3. */
	public int queryKind;

	/** Data bits: 1 truncates, 2 cuts strings to fit, 4 stores invalid dates as null. */
	public int options;

	/** Schema bits: 1 drops an existing table; the others allow the table to be altered. */
	public int lockFlags;

	/** Column names are compared ignoring case. */
	public boolean flagDeferred;

	/** Identifier case: 1 upper, 2 lower, 0 as it is. */
	public int dateMode;

	public int batchSize;

	public int transactionSize;

	public int commandTimeout;

	public String rowFilterName;

	public boolean includeVowels;

	public int columnNameMaxSize;

	public boolean inTransaction;

	/** The table state is kept for the next transfer. */
	public boolean keepState;

	public String tableName;

	public boolean hasMore;

	public String idColumnName;

	public CacheSettings() {
		queryKind = 3;
		options = 0;
		// Default is 2 | 8 | 16 = 26.
		lockFlags = 2 | 8 | 16;
		flagDeferred = false;
		dateMode = 0;
		batchSize = 100;
		// -1 is the default for both the transaction size and the column name size.
		transactionSize = -1;
		commandTimeout = 300;
		rowFilterName = null;
		includeVowels = false;
		columnNameMaxSize = -1;
		inTransaction = true;
		keepState = false;
	}

	public boolean hasAction(int action) {
		return (queryKind & action) > 0;
	}

	public boolean hasSchemaOption(int option) {
		return (lockFlags & option) > 0;
	}

	public boolean hasDataOption(int option) {
		return (options & option) > 0;
	}

	/**
	 * A copy of these settings; a field added to the class must be added here as well.
	 */
	@Override
	public CacheSettings clone() {
		CacheSettings copy = new CacheSettings();
		copy.queryKind = queryKind;
		copy.options = options;
		copy.lockFlags = lockFlags;
		copy.flagDeferred = flagDeferred;
		copy.dateMode = dateMode;
		copy.batchSize = batchSize;
		copy.transactionSize = transactionSize;
		copy.commandTimeout = commandTimeout;
		copy.rowFilterName = rowFilterName;
		copy.includeVowels = includeVowels;
		copy.columnNameMaxSize = columnNameMaxSize;
		copy.inTransaction = inTransaction;
		copy.keepState = keepState;
		copy.tableName = tableName;
		copy.hasMore = hasMore;
		copy.idColumnName = idColumnName;
		return copy;
	}
}
