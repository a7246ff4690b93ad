package GardeZa;

import java.sql.PreparedStatement;

/**
 *
 * Class for executing "Upsert" (Update/Merge and insertion in batch of rows
 * transferred from another provider source
 *
 *
 */
class UpsertExecutor extends BatchCacheWriter {

	public UpsertExecutor(AbstractJdbcConnection session, ValueSink logger) {
		super(session, logger);
	}

	/**
	 * Holds the session connection lock while the statement is prepared and filled, and always
	 * closes the statement.
	 */
	@Override
	public BulkResult execute(ResultCursor rs, TableRef tname, Column[] cols, CacheSettings settings) throws Exception {
		PreparedStatement pstmt = null;
		BulkResult result = null;
		try {
			synchronized (session.getConnection()) {
				pstmt = this.prepare(tname, rs.getRows());
				// The clamped copy is the one passed to cacheRows.
				CacheSettings adjusted = settings.clone();
				if (adjusted.transactionSize < 0)
					adjusted.transactionSize = 0;
				result = this.cacheRows(pstmt, rs, cols, adjusted);
			}
		} finally {
			if (pstmt != null)
				pstmt.close();
		}
		// Returns an empty BulkResult rather than null.
		if (result == null)
			result = new BulkResult();
		return result;
	}

	/**
	 * Builds the SQL statement for the bulk transaction
	 * 
	 * @param tname The TableRef
	 * @param cols  The columns
	 * @return The SQL statement
	 * @throws Exception .
	 */
	@Override
	protected String buildSql(TableRef tname, Column[] cols) throws Exception {
		return null;
	}

	/**
	 * Prepares the statement for the bulk transaction
	 * 
	 * @param tname The TableRef
	 * @param cols  The columns
	 * @return The prepared statement
	 * @throws Exception .
	 */
	@Override
	protected PreparedStatement prepare(TableRef tname, Column[] cols) throws Exception {
		if (logger != null)
			logger.addText(4, "", "Preparing upsert statement.");
		return this.session.prepareUpsert(tname, cols);
	}
}
