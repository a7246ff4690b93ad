package GardeZa;

/**
 * Runs several statements one after another. Each execute runs the current statement only; the
 * MultipleResultSetWrapper it returns moves on to the next one through hasMoreResults.
 */
public class CompositeStatement extends AbstractDataStatement {
	private AbstractDataStatement[] statements;
	private MultipleResultSetWrapper resultSet;
	private int index = -1;

	/**
	 * Creates a statement that runs the given statements one after another.
	 */
	public CompositeStatement(AbstractCsvConnection connection, AbstractDataStatement[] statements) {
		super();
		this.connection = connection;
		this.statements = statements;
		this.resultSet = null;
		// Starts at 0 so execute works at once; hasMoreResults moves on first, reaching index 1.
		this.index = 0;
	}

	/**
	 * Runs the current statement and wraps its result.
	 */
	@Override
	public ResultCursor execute(ExecutionContext params) throws Exception {
		this.parameters = params;
		return runQuery();
	}

	@Override
	protected ResultCursor runQuery() throws Exception {
		AbstractDataStatement current = nextStatement();
		if (current == null) {
			throw new ApiException2("CDataStatement", ErrorFactory2.localize("No statement to execute."));
		}
		ResultCursor r = current.execute(this.parameters);
		this.resultSet = new MultipleResultSetWrapper(this, r);
		return this.resultSet;
	}

	/**
	 * Closes every statement even if one fails, then throws the first failure.
	 */
	@Override
	public void close() throws Exception {
		Exception lastException = null;
		if (this.statements != null) {
			for (AbstractDataStatement st : this.statements) {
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
			this.query2 = null;
		}
		if (lastException != null) {
			throw lastException;
		}
	}

	/**
	 * Moves to the next statement and takes over its query and options.
	 *
	 * @return false when there are no more statements
	 */
	public boolean hasMoreResults() {
		++index;
		if (statements != null && index > -1 && index < statements.length) {
			AbstractDataStatement st = nextStatement();
			this.query2 = st.getQuery();
			this.queryOptions = st.getQueryOptions();
			return true;
		} else {
			this.query2 = null;
			// Sets index to -2, so a later call reaches -1 and still fails the range check.
			index = -2;
			return false;
		}
	}

	/**
	 * The statement at the current position, or null past the end.
	 */
	public AbstractDataStatement nextStatement() {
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
