package LanneTro;

/**
 * Encapsulates and manages multiple statements
 */
public class MultiStatement extends BaseStatement {
	private BaseStatement[] statements;
	private MultiResultSet2 resultSet;
	private int index = -1;

	/**
	 * Creates a statement that runs the given statements one after another.
	 */
	public MultiStatement(RedisConnection2 connection, BaseStatement[] statements) throws Exception {
		super();
		this.connection = connection;
		this.statements = statements;

		// Default items
		this.resultSet = null;
		// Starts at 0 so execute works at once; getNormalizationOptions moves on first, reaching
		// index 1.
		this.index = 0;
	}

	/**
	 * Runs the current statement and wraps its result
	 */
	@Override
	public QueryResult execute(ParameterList p) throws Exception {
		this.parameters = p;
		// Execute the current statement
		BaseStatement currentStatement = this.currentStatement();

		// Make sure it's a valid statement
		if (currentStatement == null) {
			throw new FunctionException("CDataStatement", Messages2.localize("No statement to execute."));
		}
		// Each call runs only the current statement; getNormalizationOptions moves to the next
		// one.
		QueryResult r = currentStatement.execute(this.parameters);
		// Create multi resultset to reference
		this.resultSet = new MultiResultSet2(this, r);
		return this.resultSet;
	}

	@Override
	protected QueryResult executeStatement() throws Exception {
		return null;
	}

	@Override
	public void close() throws Exception {
		Exception lastException = null;

		if (this.statements != null) {
			// Closes every statement even if one fails, then throws the first failure.
			for (BaseStatement st : this.statements) {
				try {
					st.close();
				} catch (Exception e) {
					if (lastException == null) {
						lastException = e;
					}
				}
			}

			index = -1;
			this.statements = null;
			this.query = null;
		}

		if (lastException != null) {
			throw lastException;
		}
	}

	/**
	 * Moves to the next statement and takes over its query, flags and timeout.
	 *
	 * @return false when there are no more statements
	 */
	protected boolean getNormalizationOptions() {
		++index;

		if (index > -1 && index < statements.length) {
			BaseStatement st = currentStatement();
			this.query = st.getQuery();
			this.flags = st.getFlags();
			this.timeoutSeconds = st.getTimeoutSeconds();
			return true;
		} else {
			this.query = null;
			// Sets index to -2, so a later call reaches -1 and still fails the range check.
			index = -2;
			return false;
		}
	}

	public BaseStatement currentStatement() {
		if (statements == null) {
			return null;
		}
		if (index < statements.length && index >= 0) {
			return statements[index];
		} else {
			return null;
		}
	}
}
